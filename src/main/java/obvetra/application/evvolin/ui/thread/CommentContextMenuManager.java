package obvetra.application.evvolin.ui.thread;

import android.view.View;

import obvetra.application.evvolin.backend.model.Thread.CommentItem;

/**
 * Keeps at most one comment menu open at a time, app-wide.
 */
public class CommentContextMenuManager {
    private static final String TAG = "CommentContextMenu";

    private static CommentContextMenuManager sInstance;

    private CommentContextMenu mContextMenu;

    private CommentContextMenuManager() {
    }

    public static synchronized CommentContextMenuManager getInstance() {
        if (sInstance == null) {
            sInstance = new CommentContextMenuManager();
        }
        return sInstance;
    }

    public boolean isShow() {
        return mContextMenu != null && mContextMenu.isShow();
    }

    public void hideContextMenu() {
        if (mContextMenu != null) {
            mContextMenu.hide();
            mContextMenu = null;
        }
    }

    /**
     * A second tap on the anchor of the open menu closes it. Otherwise the open menu, if any, is
     * closed and a new one opens at the anchor.
     */
    public void toggleContextMenuFromView(View anchor, boolean mineOrAdmin, boolean isReply, boolean validStatus,
                                          CommentItem item, CommentContextMenu.OnCommentContextMenuListener listener) {
        if (isShow() && mContextMenu.getAnchor() == anchor) {
            hideContextMenu();
            return;
        }
        hideContextMenu();

        mContextMenu = new CommentContextMenu(anchor, mineOrAdmin, isReply, validStatus, item, listener);
        mContextMenu.show();
    }
}
