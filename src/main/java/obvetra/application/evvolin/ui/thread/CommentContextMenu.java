package obvetra.application.evvolin.ui.thread;

import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.PopupMenu;

import obvetra.application.evvolin.R;

/**
 * The actions of one comment, shown as a popup next to the comment's anchor view: reply to every
 * comment in normal status (a reply to a reply goes to its top comment), edit and remove for the
 * author or an admin.
 */
public class CommentContextMenu {
    public static final int MENU_REPLY = 0;
    public static final int MENU_EDIT = 1;
    public static final int MENU_REMOVE = 2;

    private final View mAnchor;
    private final PopupMenu mPopupMenu;
    private boolean mIsShow = false;

    /**
     * id is MENU_REPLY, MENU_EDIT or MENU_REMOVE; obj is the comment the menu was opened for.
     * onClose is called when the menu closes without a choice.
     */
    public interface OnCommentContextMenuListener {
        void onMenuSelected(View v, int id, Object obj);
        void onClose();
    }

    public CommentContextMenu(final View anchor, boolean mineOrAdmin, boolean isReply, boolean validStatus,
                              final Object item, final OnCommentContextMenuListener listener) {
        mAnchor = anchor;
        mPopupMenu = new PopupMenu(anchor.getContext(), anchor);

        Menu menu = mPopupMenu.getMenu();
        if (validStatus) {
            menu.add(Menu.NONE, MENU_REPLY, MENU_REPLY, R.string.reply);
            if (mineOrAdmin) {
                menu.add(Menu.NONE, MENU_EDIT, MENU_EDIT, R.string.edit);
                menu.add(Menu.NONE, MENU_REMOVE, MENU_REMOVE, R.string.delete);
            }
        }

        mPopupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // A choice is not a close: the dismiss that follows does not call onClose.
                mIsShow = false;
                if (listener != null) {
                    listener.onMenuSelected(anchor, menuItem.getItemId(), item);
                }
                return true;
            }
        });
        mPopupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu menu) {
                boolean wasShown = mIsShow;
                mIsShow = false;
                if (wasShown && listener != null) {
                    listener.onClose();
                }
            }
        });
    }

    public View getAnchor() {
        return mAnchor;
    }

    public void show() {
        if (mPopupMenu.getMenu().size() == 0) {
            return;
        }
        mIsShow = true;
        mPopupMenu.show();
    }

    public boolean isShow() {
        return mIsShow;
    }

    public void hide() {
        mIsShow = false;
        mPopupMenu.dismiss();
    }
}
