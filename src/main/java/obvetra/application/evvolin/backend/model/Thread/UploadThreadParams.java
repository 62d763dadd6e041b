/*
 * Collects the title, content, images, tag names and manner_photo flag for uploading a thread.
 * Tags can be replaced from an array or a list, or appended one at a time or in bulk; each
 * list-based change builds a fresh tags array.
 */
package obvetra.application.evvolin.backend.model.Thread;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import obvetra.application.evvolin.backend.model.Image;

public class UploadThreadParams {
    private String title;
    private String content;
    private Image[] images;
    private String[] tags;
    private boolean manner_photo;

    public void setTitle(String title) {
        this.title = title;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setImages(Image[] images) {
        this.images = images;
    }

    public void setTags(String[] tags) {
        this.tags = tags;
    }

    /**
     * Copies the list into a new array sized to it; a null list throws NullPointerException.
     */
    public void setTags(List<String> tags_list) {
        tags = new String[tags_list.size()];
        tags_list.toArray(tags);
    }

    /**
     * Appends the existing tags after the given ones and stores the result, so tags_list itself is
     * modified and the caller's list gains the old tags. Example: tags [a] and list [b] give [b,
     * a]. With no existing tags it just copies the list.
     */
    public void addTags(List<String> tags_list) {
        if( tags != null && tags.length > 0 ) {
            tags_list.addAll(Arrays.asList(tags));
            tags = new String[tags_list.size()];
            tags_list.toArray(tags);
        }
        else {
            tags = new String[tags_list.size()];
            tags_list.toArray(tags);
        }
    }

    /**
     * A null tags array becomes a one-element array; otherwise the tag is appended at the end,
     * duplicates included.
     */
    public void addTag(String tag) {
        if( tags == null ) {
            tags = new String[]{tag};
        }
        else {
            // copy into a growable list; Arrays.asList is fixed-size
            List<String> tags_list = new ArrayList<>(Arrays.asList(tags));
            tags_list.add(tag);
            tags = new String[tags_list.size()];
            tags_list.toArray(tags);
        }

    }

    public void setManner_photo(boolean manner_photo) {
        this.manner_photo = manner_photo;
    }
}
