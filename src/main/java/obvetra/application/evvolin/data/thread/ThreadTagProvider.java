/*
 * Holds one shared set of available tags and one set of the user's own tags, plus which tag is
 * selected in each. Selections are stored as ids and looked up again in the current array on every
 * read. As a result, replacing an array keeps a selection only if a tag with the same id is still
 * present, and otherwise the getter returns null. Each lookup returns null until its array has
 * been set.
 */
package obvetra.application.evvolin.data.thread;

import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import obvetra.application.evvolin.backend.model.Thread.Tag;

public class ThreadTagProvider {
    /**
     * Created lazily by getInstance and shared by every caller.
     */
    private static ThreadTagProvider sInstance;

    private Tag[] mAvailableTags;
    private Tag[] mMineTags;

    private String mCurrentTagId;
    private String mcurrentMineTagType;

    private ThreadTagProvider() {
    }

    /**
     * Synchronized so that two first calls cannot both create an instance.
     */
    public static synchronized ThreadTagProvider getInstance() {
        if (sInstance == null) {
            sInstance = new ThreadTagProvider();
        }
        return  sInstance;
    }

    public Tag[] getAvailableTags() {
        return mAvailableTags;
    }

    public void setAvailableTags(Tag[] tags) {
        this.mAvailableTags = tags;
    }

    /**
     * Returns null when no tags are loaded, and an empty list when tags are loaded but none is a
     * default.
     */
    public List<String> getDefaultTags() {
        if (mAvailableTags == null) {
            return null;
        }
        List<String> defaultTags = new ArrayList<>();
        for (Tag tag : mAvailableTags) {
            if (tag.isDefault()) {
                defaultTags.add(tag.get_id());
            }
        }
        return defaultTags;
    }

    public Tag getTag(@NonNull String id) {
        if (mAvailableTags == null) {
            return null;
        }
        for (Tag tag : mAvailableTags) {
            if (id.equals(tag.get_id())) {
                return tag;
            }
        }
        return null;
    }

    /**
     * Returns null if nothing is selected or the selected id is not in the current array.
     */
    public Tag getCurrentTag() {
        if (TextUtils.isEmpty(mCurrentTagId)) {
            return null;
        }
        return getTag(mCurrentTagId);
    }

    public void setCurrentTag(@NonNull Tag tag) {
        this.mCurrentTagId = tag.get_id();
    }

    public Tag[] getMineTags() {
        return mMineTags;
    }

    public void setMineTags(Tag[] mineTags) {
        this.mMineTags = mineTags;
    }

    public void setCurrentMineTag(@NonNull Tag tag) {
        this.mcurrentMineTagType = tag.get_id();
    }

    /**
     * With nothing selected, falls back to the first of the user's tags, or null if there are
     * none.
     */
    public Tag getCurrentMineTag() {
        if (TextUtils.isEmpty(mcurrentMineTagType)) {
            if (mMineTags != null && mMineTags.length > 0) {
                return mMineTags[0];
            }
            return null;
        }
        return getMineTag(mcurrentMineTagType);
    }

    public Tag getMineTag(@NonNull String id) {
        if (mMineTags == null) {
            return null;
        }
        for (Tag tag : mMineTags) {
            if (id.equals(tag.get_id())) {
                return tag;
            }
        }
        return null;
    }
}
