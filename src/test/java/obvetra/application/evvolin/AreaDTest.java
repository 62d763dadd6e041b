/*
 * Robolectric tests drive the board, the growth diary, the image picker, the admin diary tools and
 * the file chooser through their real activities, clicking views and menu items as a user would,
 * then check both the screen and the backend API's answers. Before each test, newProcess clears
 * static state that Robolectric keeps between tests and calls TestApp.freshInstall; most tests
 * then sign up a user with a baby and open screens through the home activity's drawer. Helpers
 * build each activity from the intent its caller started, hand results back with receiveResult,
 * and poll with settle and waitFor from AreaC1Test, because the app's loads and uploads finish
 * asynchronously. openBoard sets mBoard, and startEditor and post then move that controller
 * through pause, stop, restart and resume, so both need openBoard to have run first.
 */
package obvetra.application.evvolin;

import android.Manifest;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.ListPopupWindow;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.yalantis.ucrop.UCrop;
import com.yalantis.ucrop.UCropActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import evvolin.imagepicker.ImagePicker;
import evvolin.imagepicker.ImagePickerActivity;
import obvetra.application.evvolin.backend.api.Auth;
import obvetra.application.evvolin.backend.api.BabyListManager;
import obvetra.application.evvolin.backend.api.BackendApi;
import obvetra.application.evvolin.backend.api.Board;
import obvetra.application.evvolin.backend.api.Diary;
import obvetra.application.evvolin.backend.api.ImageApi;
import obvetra.application.evvolin.backend.api.User;
import obvetra.application.evvolin.backend.model.DiaryRecord;
import obvetra.application.evvolin.backend.model.DiaryRecordResult;
import obvetra.application.evvolin.backend.model.Image;
import obvetra.application.evvolin.backend.model.Thread.CommentItem;
import obvetra.application.evvolin.backend.model.Thread.Tag;
import obvetra.application.evvolin.backend.model.Thread.ThreadItem;
import obvetra.application.evvolin.backend.model.Thread.ThreadList;
import obvetra.application.evvolin.backend.model.Thread.UploadThreadParams;
import obvetra.application.evvolin.backend.test.DiaryRecordAdminActivity;
import obvetra.application.evvolin.backend.test.DiaryRecordTestActivity;
import obvetra.application.evvolin.data.FileInfo;
import obvetra.application.evvolin.data.thread.ThreadCommentAdapter;
import obvetra.application.evvolin.data.thread.ThreadTagProvider;
import obvetra.application.evvolin.db.DiaryDatabaseHelper;
import obvetra.application.evvolin.ui.FileChooserActivity;
import obvetra.application.evvolin.ui.thread.CommentContextMenuManager;
import obvetra.application.evvolin.ui.thread.ThreadImageView;

import static obvetra.application.evvolin.AreaC1Test.settle;
import static obvetra.application.evvolin.AreaC1Test.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Area D: the board, diary sync, the image picker and the diary tools. */
@RunWith(RobolectricTestRunner.class)
public class AreaDTest {
    /** Robolectric keeps static fields between tests: the app's singletons start over. */
    @Before
    public void newProcess() {
        // Clearing sInstance makes the comment menu manager start over in this test, and zeroing
        // the other three fields keeps Board's close flag and Diary's two timestamps from carrying
        // over from an earlier test in the same run.
        ReflectionHelpers.setStaticField(CommentContextMenuManager.class, "sInstance", null);
        ReflectionHelpers.setStaticField(Board.class, "sCloseInfomation", 0L);
        ReflectionHelpers.setStaticField(Diary.class, "sLocalTimestampByServer", 0d);
        ReflectionHelpers.setStaticField(Diary.class, "sTimestampUpdatedInServer", 0d);
        TestApp.freshInstall();
    }

    /**
     * Controller of the board that openBoard built in the current test. It is null until openBoard
     * runs, and startEditor and post drive its lifecycle, so they may only run after openBoard.
     */
    private ActivityController<ThreadActivity> mBoard;

    /** Opens the board the way a user does: the launcher, then the drawer item. */
    ThreadActivity openBoard() throws Exception {
        // The home activity is built first because the board is reached only through its drawer.
        // The drawer item does not start a live activity in this host; it records an intent, which
        // is read back so the board gets the same extras the home screen gives it.
        EvvoLin home = Robolectric.buildActivity(EvvoLin.class).setup().get();
        settle();
        NavigationView nav = home.findViewById(R.id.base_nav_view);
        nav.getMenu().performIdentifierAction(R.id.thread, 0);
        mBoard = Robolectric.buildActivity(ThreadActivity.class, shadowOf(home).getNextStartedActivity()).setup();
        ThreadActivity board = mBoard.get();
        // Lets queued main-looper work and background loads finish before the list is used.
        settle();
        // On a device the first layout focuses the list; this host keeps its own focus field.
        shadowOf(board).setCurrentFocus(board.findViewById(R.id.recycler_thread));
        return board;
    }

    /** The showing dialog that has the given view. */
    static Dialog shownDialogWith(int viewId) {
        // Goes through every dialog shown so far and keeps the last one that is still showing and
        // contains the view, so when several match, the newest wins.
        Dialog found = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d.isShowing() && d.findViewById(viewId) != null) {
                found = d;
            }
        }
        // Fails the test here instead of returning null to a caller that would click on it.
        assertTrue("no dialog with the view", found != null);
        return found;
    }

    /**
     * Casts the found view to TextView, so a missing id or a view that is not a TextView throws
     * and fails the test at this point.
     */
    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Writes a thread through the API as the currently signed-in user, bypassing the editor
     * screen. The content is derived from the title and there is one tag, and the thread id comes
     * back from the response data, for example for Board.getThreadItem.
     */
    static String postThread(String title, String tagId) {
        UploadThreadParams params = new UploadThreadParams();
        params.setTitle(title);
        params.setContent(title + " content");
        params.setTags(new String[] {tagId});
        return Board.uploadThread(params).getData();
    }

    /*==============================================================================================
     * D1 board list
     */

    /**
     * D1: the notice shows until closed; a tap on a tag chip lists that tag's threads (one written
     * with the tag among them), 20 a page with the next page at the end of the list; a pull
     * refreshes; the menu switches to "my threads".
     */
    @Test
    public void d1_boardListTagsPagingRefreshMine() throws Exception {
        // Twenty-one threads are one more than a page of 20, so the tag's list needs a second page
        // to show them all.
        TestApp.signUpWithBaby("d1@test.example", "Mia");
        for (int i = 1; i <= 21; i++) {
            postThread("Question " + i, "question");
        }

        final ThreadActivity a = openBoard();
        // The notice dialog appears when the board opens; its close button sets the flag asserted
        // next.
        shownDialogWith(R.id.btClose).findViewById(R.id.btClose).performClick();
        assertTrue(Board.isCloseInformation());

        final ViewGroup tags = a.findViewById(R.id.tagGroup);
        // Waits for the tag chips to be built; index 1 is the questions chip.
        waitFor(() -> tags.getChildCount() == 3);
        // Other tests of this run may have written to the tag too.
        String chip = ((TextView) tags.getChildAt(1)).getText().toString();
        // The count must be in the twenties because other tests of this run may also have posted
        // questions. Stripping the non-digits turns "Questions (23)" into 23.
        assertTrue(chip, chip.matches("Questions \\(2\\d\\)"));
        final int count = Integer.parseInt(chip.replaceAll("\\D", ""));
        tags.getChildAt(1).performClick();
        final RecyclerView rv = a.findViewById(R.id.recycler_thread);
        // Position 0 of the list is a header row that shows the tag name, so 21 items means the
        // header plus the first page of 20 threads.
        waitFor(() -> "question".equals(ThreadTagProvider.getInstance().getCurrentTag().get_id())
                && rv.getAdapter().getItemCount() == 21);
        assertEquals("Questions", text(rv.findViewHolderForAdapterPosition(0).itemView, R.id.tag));
        assertEquals("Question 21", text(rv.findViewHolderForAdapterPosition(1).itemView, R.id.tvTitle));

        // The end of the list loads the next page.
        rv.scrollBy(0, 1000000);
        // Reaching the end loads the rest. With a count of 23 the list settles at 24 items: the
        // header plus every thread on the tag.
        waitFor(() -> rv.getAdapter().getItemCount() == 1 + count);

        // A pull to refresh shows a thread written meanwhile on top.
        postThread("Question 22", "question");
        // The pull gesture ends in the layout's refresh listener; the host does not run the
        // gesture's animation, so the listener is called directly.
        SwipeRefreshLayout.OnRefreshListener pull = ReflectionHelpers.getField(a.findViewById(R.id.contentView), "mListener");
        // The refresh listener is read from the layout's private field mListener because no
        // gesture is simulated.
        pull.onRefresh();
        // A refresh reloads only the first page, so the count drops back to 21, with the newest
        // thread at position 1.
        waitFor(() -> rv.getAdapter().getItemCount() == 21);
        // findViewHolderForAdapterPosition returns null for rows that are not laid out, so the
        // list is scrolled to the top before position 1 is read.
        rv.scrollToPosition(0);
        settle();
        assertEquals("Question 22", text(rv.findViewHolderForAdapterPosition(1).itemView, R.id.tvTitle));

        // My threads: the first "mine" tag, no write button.
        shadowOf(a).clickMenuItem(R.id.ID_VIEW_MODE);
        // In "my threads" mode the first page again holds 20 threads, since this user wrote 22, so
        // with the header row the count is 21.
        waitFor(() -> ThreadTagProvider.getInstance().getCurrentMineTag() != null && rv.getAdapter().getItemCount() == 21);
        assertEquals("My posts", text(rv.findViewHolderForAdapterPosition(0).itemView, R.id.tag));
        // The write button is hidden while the list shows a mine tag.
        assertEquals(View.GONE, a.findViewById(R.id.btActionNew).getVisibility());
    }

    /** Opens the thread at the list position and returns the detail fragment once it shows the thread. */
    static ThreadDetailFragment openThread(final ThreadActivity a, int position, final String title) throws Exception {
        final RecyclerView rv = a.findViewById(R.id.recycler_thread);
        // Waits until the row exists; a position past the loaded items would give a null view
        // holder.
        waitFor(() -> rv.getAdapter().getItemCount() > position);
        // Advances the main looper's clock by one second before the tap, as the other taps on
        // posting and sending in this class also do.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        rv.findViewHolderForAdapterPosition(position).itemView.performClick();
        // Matching the title as well as the fragment type ties the wait to the chosen thread
        // rather than to any detail view.
        waitFor(() -> a.getActiveFragment() instanceof ThreadDetailFragment
                && title.equals(text(a.getActiveFragment().getView(), R.id.title)));
        // The cast holds because waitFor returned only after the instanceof check passed.
        return (ThreadDetailFragment) a.getActiveFragment();
    }

    /*==============================================================================================
     * D2 thread detail
     */

    /**
     * D2: another parent's thread: like (the count goes up on the server and on screen; a second
     * tap takes it back) and report; my own: delete.
     */
    @Test
    public void d2_likeReportDelete() throws Exception {
        TestApp.backend();
        // A second account signs up and in first, so the next thread is written by another parent.
        assertTrue(Auth.signUpByEmail("d2-other@test.example", "secret12").isOk());
        assertTrue(Auth.signInByEmail("d2-other@test.example", "secret12").isOk());
        final String otherId = postThread("Other's thread", "free");
        // Signing up the main user switches the current user, so the following thread and the
        // board belong to this account.
        TestApp.signUpWithBaby("d2@test.example", "Mia");
        final String mineId = postThread("My thread", "free");

        final ThreadActivity a = openBoard();
        shownDialogWith(R.id.btClose).dismiss();
        // Position 2 is the other parent's thread: position 0 is the tag header, and "My thread",
        // written later, sits at 1.
        ThreadDetailFragment detail = openThread(a, 2, "Other's thread");
        final View root = detail.getView();
        root.findViewById(R.id.like).performClick();
        // Waits for both the server's like count and the on-screen label, so the test checks that
        // the tap reached the backend and came back to the view.
        waitFor(() -> Board.getThreadItem(otherId).getData().getLike_count() == 1
                && text(root, R.id.like).endsWith(" 1"));
        assertTrue(Board.getThreadItem(otherId).getData().getLike());
        // A second tap takes the like back.
        root.findViewById(R.id.like).performClick();
        waitFor(() -> Board.getThreadItem(otherId).getData().getLike_count() == 0
                && text(root, R.id.like).endsWith(" 0"));
        // A third tap leaves the thread liked before the report step.
        root.findViewById(R.id.like).performClick();
        waitFor(() -> text(root, R.id.like).endsWith(" 1"));

        shadowOf(a).clickMenuItem(R.id.ID_REPORT_THREAD);
        Dialog report = shownDialogWith(R.id.btSendReport);
        ((RadioButton) report.findViewById(R.id.feedAds)).setChecked(true);
        report.findViewById(R.id.btSendReport).performClick();
        waitFor(() -> a.getString(R.string.util_report_sent).equals(ShadowToast.getTextOfLatestToast()));

        // Back returns from the detail to the list, where "My thread" is at position 1.
        a.onBackPressed();
        settle();
        openThread(a, 1, "My thread");
        shadowOf(a).clickMenuItem(R.id.ID_REMOVE);
        // Deleting needs a confirmation in the dialog that has btOk_button.
        shownDialogWith(R.id.btOk_button).findViewById(R.id.btOk_button).performClick();
        waitFor(() -> a.getString(R.string.thread_remove_completed).equals(ShadowToast.getTextOfLatestToast()));
        settle();
        assertTrue(a.getActiveFragment() instanceof ThreadListFragment);
        // getIndex returns -1 once the thread is gone from the activity's list, and the server no
        // longer answers for the id.
        assertEquals(-1, a.getIndex(mineId));
        assertFalse(Board.getThreadItem(mineId).isOk());
    }

    /** A small JPEG in the app's storage, as a camera or gallery leaves one. */
    static String photoFile(String name) throws Exception {
        // Writes a 64 by 48 red JPEG at quality 90 into the app's external files folder and
        // returns its path; calling it again with the same name overwrites the file.
        File f = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), name);
        Bitmap bitmap = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(f)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f.getPath();
    }

    /** Starts the editor the board asked for; the board goes to the background meanwhile. */
    ThreadEditActivity startEditor(ThreadActivity board) throws Exception {
        // The board is paused and stopped, as happens on a device when the editor covers it; post
        // later brings it back through mBoard.
        mBoard.pause().stop();
        // Uses the intent the board started for a result, so the editor gets the extras for a new
        // thread or for editing one.
        Intent intent = shadowOf(board).getNextStartedActivityForResult().intent;
        ThreadEditActivity edit = Robolectric.buildActivity(ThreadEditActivity.class, intent).setup().get();
        settle();
        // Gives the editor's title field the focus, as the first layout does on a device.
        shadowOf(edit).setCurrentFocus(edit.findViewById(R.id.title));
        return edit;
    }

    /** The editor's post item; its result goes back to the board, which comes to the front again. */
    void post(ThreadActivity board, ThreadEditActivity edit) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Posting through the menu item; the editor finishes only after the upload succeeds, so
        // the wait covers the network call.
        shadowOf(edit).clickMenuItem(R.id.ID_POST);
        waitFor(edit::isFinishing);
        // The editor's own intent stands for the request, and its result code and result intent
        // are delivered to the board as a device would deliver them.
        shadowOf(board).receiveResult(edit.getIntent(), shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
        // The board restarts and resumes after the result, in the order Android uses when the
        // editor closes.
        mBoard.restart().resume();
        settle();
    }

    /*==============================================================================================
     * D3 write / edit
     */

    /** D3: a new thread with two tags and three photos from the picker, then edited (title, a photo removed). */
    @Test
    public void d3_writeAndEditThreadWithTagsAndPhoto() throws Exception {
        // Storage and camera permissions are granted up front so that the photo slots can open the
        // picker.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        TestApp.signUpWithBaby("d3@test.example", "Mia");
        final ThreadActivity a = openBoard();
        shownDialogWith(R.id.btClose).dismiss();
        final RecyclerView rv = a.findViewById(R.id.recycler_thread);
        // Waits for at least the header row and for the write button to be shown, which the board
        // does only after loading.
        waitFor(() -> rv.getAdapter().getItemCount() >= 1 && a.findViewById(R.id.btActionNew).getVisibility() == View.VISIBLE);

        a.findViewById(R.id.btActionNew).performClick();
        ThreadEditActivity edit = startEditor(a);
        ((EditText) edit.findViewById(R.id.title)).setText("Sleep tips");
        ((EditText) edit.findViewById(R.id.content)).setText("What helps your baby sleep?");
        edit.findViewById(R.id.tags).performClick();
        Dialog tagDialog = shownDialogWith(R.id.listView);
        ListView tagList = tagDialog.findViewById(R.id.listView);
        // Checking item 1 and confirming gives the tags field "Free talk, Questions", so the
        // chosen tags are shown joined by a comma.
        shadowOf(tagList).performItemClick(1);
        tagDialog.findViewById(R.id.btOk_button).performClick();
        assertEquals("Free talk, Questions", text(edit.getWindow().getDecorView(), R.id.tags));

        // Each empty photo slot opens the picker in turn; it returns the chosen file's path.
        int[] slots = {R.id.imageView1, R.id.imageView2, R.id.imageView3};
        // Each slot starts the image picker for a result; the test answers for the picker with a
        // list holding one fresh file path under the picker's result key.
        for (int i = 0; i < slots.length; i++) {
            edit.findViewById(slots[i]).performClick();
            ShadowActivity.IntentForResult picker = shadowOf(edit).getNextStartedActivityForResult();
            assertEquals(ImagePickerActivity.class.getName(), picker.intent.getComponent().getClassName());
            Intent picked = new Intent().putStringArrayListExtra(ImagePicker.getResultExtra(),
                    new ArrayList<>(Arrays.asList(photoFile("d3-" + i + ".jpg"))));
            shadowOf(edit).receiveResult(picker.intent, android.app.Activity.RESULT_OK, picked);
            // A filled slot holds image info, which the editor uploads when posting.
            assertTrue(((ThreadImageView) edit.findViewById(slots[i])).getImageInfo() != null);
        }
        post(a, edit);

        // The board reloads and shows the new thread on top, with its photos.
        waitFor(() -> rv.getAdapter().getItemCount() >= 2 && "Sleep tips".equals(
                text(rv.findViewHolderForAdapterPosition(1).itemView, R.id.tvTitle)));
        // lyImage is shown for a thread that has photos.
        assertEquals(View.VISIBLE, rv.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.lyImage).getVisibility());
        // getAllList has no header row, so its index 0 is the thread shown at adapter position 1.
        String id = a.getAllList().get(0).get_id();
        ThreadItem onServer = Board.getThreadItem(id).getData();
        // The server keeps both chosen tags in the order given: free, then question.
        assertEquals(Arrays.asList("free", "question"), Arrays.asList(onServer.getTags()));
        assertEquals(3, onServer.getImages().length);

        // Edit: a new title, the first photo removed.
        openThread(a, 1, "Sleep tips");
        shadowOf(a).clickMenuItem(R.id.ID_EDIT);
        edit = startEditor(a);
        assertEquals("Sleep tips", text(edit.getWindow().getDecorView(), R.id.title));
        ((EditText) edit.findViewById(R.id.title)).setText("Sleep tips (edited)");
        ((ViewGroup) edit.findViewById(R.id.imageView1)).getChildAt(1).performClick();
        assertEquals(null, ((ThreadImageView) edit.findViewById(R.id.imageView3)).getImageInfo());
        post(a, edit);

        onServer = Board.getThreadItem(id).getData();
        assertEquals("Sleep tips (edited)", onServer.getTitle());
        // After the edit, the server holds the two remaining photos.
        assertEquals(2, onServer.getImages().length);
        // The board's local copy already shows the new title without another reload.
        assertEquals("Sleep tips (edited)", a.getItem(id).getTitle());
    }

    /** Types into a comment box and taps its send button. */
    static void writeComment(View box, String text) {
        ((EditText) box.findViewById(R.id.etReply)).setText(text);
        // One second of main-looper time passes before the send tap, matching the pause before
        // other taps here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Works on any view that contains both etReply and btSend, which is why it serves the
        // detail view's box, the full list's box and the reply and edit dialogs.
        box.findViewById(R.id.btSend).performClick();
    }

    /** Taps the comment row at the position and picks the menu entry (0 reply, 1 edit, 2 delete). */
    static void commentMenu(RecyclerView list, int position, int entry) {
        // A tap on a comment row opens a popup menu; its listener is called directly with the menu
        // item whose id equals entry.
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(entry));
    }

    /** The text of the comment row at the position, once the list holds a comment there. */
    static String shownComment(RecyclerView list, int position) {
        ThreadCommentAdapter adapter = (ThreadCommentAdapter) list.getAdapter();
        // Returns null until the adapter holds the comment and the row is laid out, so waitFor can
        // poll this without a null view holder throwing.
        if (adapter.getItem(position) == null || list.findViewHolderForAdapterPosition(position) == null) {
            return null;
        }
        return text(list.findViewHolderForAdapterPosition(position).itemView, R.id.tvComment);
    }

    /** The comment list shows its end-of-list footer: no more pages to load. */
    static boolean atEnd(RecyclerView list) {
        // The last adapter position holds the footer; the check is true only when that row is laid
        // out and its end_of_list view is visible.
        RecyclerView.ViewHolder footer = list.findViewHolderForAdapterPosition(list.getAdapter().getItemCount() - 1);
        return footer != null && footer.itemView.findViewById(R.id.end_of_list) != null
                && footer.itemView.findViewById(R.id.end_of_list).getVisibility() == View.VISIBLE;
    }

    static List<CommentItem> commentsOnServer(String threadId) {
        // Page 0, oldest first, up to 500 comments, so index 0 is the first comment written on the
        // thread.
        return Arrays.asList(Board.getCommentList(threadId, 0, Board.SORT_OLDER, 500).getData().getList());
    }

    /*==============================================================================================
     * D4 comments
     */

    /** D4: a comment from the detail view; the full list, another comment, sort; a reply, an edit, a deletion. */
    @Test
    public void d4_commentsWriteListSortReplyEditDelete() throws Exception {
        TestApp.signUpWithBaby("d4@test.example", "Mia");
        final String threadId = postThread("Comment me", "free");
        final ThreadActivity a = openBoard();
        shownDialogWith(R.id.btClose).dismiss();
        final ThreadDetailFragment detail = openThread(a, 1, "Comment me");

        // The detail view's own comment box, layout_write, sends the first comment.
        writeComment(detail.getView().findViewById(R.id.layout_write), "First!");
        waitFor(() -> a.getString(R.string.thread_comment_upload_completed).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("First!", commentsOnServer(threadId).get(0).getContent());
        // The comment counter on the detail view ends with the new total, " 1".
        assertTrue(text(detail.getView(), R.id.cnt_comment).endsWith(" 1"));

        // The full list: another comment, then newest first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The list also opens when no view has focus.
        shadowOf(a).setCurrentFocus(null);
        detail.getView().findViewById(R.id.cnt_comment).performClick();
        waitFor(() -> a.getActiveFragment() instanceof ThreadCommentListFragment);
        final View listView = a.getActiveFragment().getView();
        final RecyclerView list = listView.findViewById(R.id.recycler_comment);
        // (The list loads its next page when it reaches its end; the user writes once it is complete.)
        waitFor(() -> "First!".equals(shownComment(list, 0)) && atEnd(list));
        writeComment(listView.findViewById(R.id.layoutComment), "Second");
        waitFor(() -> "Second".equals(shownComment(list, 1)) && atEnd(list));
        ((RadioButton) listView.findViewById(R.id.recent)).setChecked(true);
        waitFor(() -> "Second".equals(shownComment(list, 0)) && "First!".equals(shownComment(list, 1)));

        // Reply to "First!" (now second in the list).
        commentMenu(list, 1, 0);
        Dialog reply = shownDialogWith(R.id.layoutComment);
        writeComment(reply.findViewById(R.id.layoutComment), "A reply");
        // The reply dialog closes when its send succeeds, and the server then holds three
        // comments.
        waitFor(() -> !reply.isShowing() && commentsOnServer(threadId).size() == 3);
        // In oldest-first order the server places the reply at index 1, right after its parent,
        // with the parent's id and a depth of 2.
        CommentItem replyItem = commentsOnServer(threadId).get(1);
        assertEquals("A reply", replyItem.getContent());
        assertEquals(commentsOnServer(threadId).get(0).get_id(), replyItem.getParent_oid());
        assertEquals(2, replyItem.getDepth());
        // On screen the reply follows its parent at position 2 and shows the reply marker.
        waitFor(() -> "A reply".equals(shownComment(list, 2)));
        assertEquals(View.VISIBLE, list.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.ivReply).getVisibility());

        // Edit "Second", delete the reply.
        commentMenu(list, 0, 1);
        Dialog edit = shownDialogWith(R.id.etReply);
        writeComment(edit.getWindow().getDecorView(), "Second, edited");
        // Index 2 of the oldest-first list is "Second", since the reply sits between it and
        // "First!".
        waitFor(() -> "Second, edited".equals(commentsOnServer(threadId).get(2).getContent()));
        waitFor(() -> "Second, edited".equals(shownComment(list, 0)));
        // Entry 2 deletes position 2, the reply, and the deletion needs a confirmation.
        commentMenu(list, 2, 2);
        shownDialogWith(R.id.btOk_button).findViewById(R.id.btOk_button).performClick();
        waitFor(() -> a.getString(R.string.thread_comment_remove_completed).equals(ShadowToast.getTextOfLatestToast()));
        // The server keeps the deleted reply in the list, marked with STATUS_DELETED.
        assertEquals(Board.STATUS_DELETED, commentsOnServer(threadId).get(1).getStatus());
    }

    /** Rows of diary_table for the baby, newest first: growth|diary_id|shared_scope|dirty. */
    static List<String> diaryRows(String babyId) {
        List<String> out = new ArrayList<>();
        // Reads the app's local diary database directly; rows flagged deleted are left out and the
        // newest date comes first.
        Cursor c = DiaryDatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getReadableDb().rawQuery(
                "select growth, diary_id, shared_scope, dirty from diary_table where baby_oid = ? and deleted = 0"
                        + " order by date_millis desc", new String[] {babyId});
        while (c.moveToNext()) {
            // Each row is flattened to text, for example "First steps|<id>|family|0", with dirty
            // read as an int so it prints as 0 or 1.
            out.add(c.getString(0) + "|" + c.getString(1) + "|" + c.getString(2) + "|" + c.getInt(3));
        }
        c.close();
        return out;
    }

    /** The growth diary, opened from the drawer. */
    static ActivityController<Growth> openGrowthDiary() throws Exception {
        // Opens the diary the way openBoard opens the board, through the home screen's drawer, but
        // returns the controller so tests can pause and resume it.
        EvvoLin home = Robolectric.buildActivity(EvvoLin.class).setup().get();
        settle();
        ((NavigationView) home.findViewById(R.id.base_nav_view)).getMenu().performIdentifierAction(R.id.growth_diary, 0);
        ActivityController<Growth> gc = Robolectric.buildActivity(Growth.class, shadowOf(home).getNextStartedActivity()).setup();
        settle();
        return gc;
    }

    /** The diary's add button: the entry form. */
    static GrowthDetail newDiaryEntry(ActivityController<Growth> gc) {
        gc.get().findViewById(R.id.btActionNew).performClick();
        // The add button records the intent for the entry form, and the form is built from it.
        Intent create = shadowOf(gc.get()).getNextStartedActivity();
        // The diary is paused while the entry form is in front, as on a device.
        gc.pause();
        return Robolectric.buildActivity(GrowthDetail.class, create).setup().get();
    }

    /*==============================================================================================
     * D5 diary sync
     */

    /**
     * D5: an entry written in the growth diary reaches the server and diary_table; after another
     * device of the family shares it and adds one, the diary's change check finds the change and
     * the down-sync brings both into diary_table.
     */
    @Test
    public void d5_diaryUpSyncChangeCheckDownSync() throws Exception {
        final String babyId = TestApp.signUpWithBaby("d5@test.example", "Mia");
        ActivityController<Growth> gc = openGrowthDiary();
        Growth g = gc.get();
        GrowthDetail d = newDiaryEntry(gc);
        // The form's intent is kept so that its result can be delivered back to the diary with the
        // same request.
        Intent create = d.getIntent();
        ((EditText) d.findViewById(R.id.etGrowth)).setText("First steps");
        d.findViewById(R.id.btSave).performClick();
        // The "item added" toast confirms the entry was saved before the form is closed.
        waitFor(() -> d.getString(R.string.growth_item_added).equals(ShadowToast.getTextOfLatestToast()));
        // Back closes the form and sets its result, which the next line delivers to the diary.
        d.onBackPressed();
        shadowOf(g).receiveResult(create, shadowOf(d).getResultCode(), shadowOf(d).getResultIntent());
        gc.resume();
        settle();
        DiaryRecordResult[] onServer = Diary.getDiaryRecord(babyId, 10, null).getData().getDiaryRecordResults();
        assertEquals(1, onServer.length);
        final String id = onServer[0].get_id();
        // One row with scope "family" and dirty 0 means the entry went to the server and the local
        // row records the server's id.
        assertEquals(Arrays.asList("First steps|" + id + "|family|0"), diaryRows(babyId));

        // Another device of the family shares the entry and writes one more.
        assertTrue(BackendApi.httpRequest("https://backend.example/v1/diary/shared",
                "{\"_id\":\"" + id + "\",\"baby_oid\":\"" + babyId + "\",\"shared_scope\":\"public\",\"share_type\":\"B\"}", "PUT").isOK);
        assertTrue(BackendApi.httpRequest("https://backend.example/v1/diary",
                "{\"baby_oid\":\"" + babyId + "\",\"date\":\"2099-01-01T00:00:00+0000\",\"desc\":\"Said mama\","
                        + "\"shared_scope\":\"family\",\"share_type\":\"B\"}", "POST").isOK);

        // Back on the diary: the change check finds the change and the sync brings it down.
        gc.pause().resume();
        waitFor(() -> diaryRows(babyId).size() == 2);
        // The older entry, now at index 1, comes down with the scope that the other device
        // changed.
        assertEquals("First steps|" + id + "|public|0", diaryRows(babyId).get(1));
        assertTrue(diaryRows(babyId).get(0).startsWith("Said mama|"));
        ListView list = g.findViewById(R.id.GrowthIndexList);
        // The list's adapter counts two rows besides the entries, so a count minus 2 equal to 2
        // means both entries are shown.
        waitFor(() -> list.getAdapter().getCount() - 2 == 2);
    }

    /** The device's gallery: the images of MediaStore, as the picker queries them. */
    public static class Gallery extends ContentProvider {
        /**
         * Static list of the files served as gallery images; cameraPhotos clears and refills it,
         * and a test may append more before the picker queries.
         */
        static final List<File> sImages = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The selection, arguments, sort order and URI are ignored, and every query returns
            // all images.
            MatrixCursor c = new MatrixCursor(projection);
            // Rows go out in reverse order of sImages, so the last file added comes first.
            for (int i = sImages.size() - 1; i >= 0; i--) {
                File f = sImages.get(i);
                // Values are placed by position, so they line up only with a projection whose
                // columns come in this order. For i = 0 the row is the path, the name, 1000,
                // "image/jpeg", the file length and 1.
                c.addRow(new Object[] {f.getPath(), f.getName(), 1000 + i, "image/jpeg", f.length(), i + 1});
            }
            return c;
        }

        @Override
        public String getType(Uri uri) {
            // Only query serves the picker, so the remaining operations answer with null or 0.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Two camera photos in the gallery. */
    static void cameraPhotos() throws Exception {
        // The photos go into the public DCIM folder's Camera directory, so the picker can group
        // them into a "Camera" folder.
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        dir.mkdirs();
        Gallery.sImages.clear();
        for (String name : new String[] {"IMG_1.jpg", "IMG_2.jpg"}) {
            File f = new File(dir, name);
            // Each photo is 2000 by 1500 pixels, larger than the picker's output width of 1280, so
            // its resizing can be checked.
            Bitmap bitmap = Bitmap.createBitmap(2000, 1500, Bitmap.Config.ARGB_8888);
            try (FileOutputStream out = new FileOutputStream(f)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            Gallery.sImages.add(f);
        }
        // Registers Gallery under MediaStore's authority, so the picker's image queries reach this
        // provider.
        Robolectric.setupContentProvider(Gallery.class, MediaStore.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
    }

    /** Starts the picker the caller asked for and waits for its grid (the camera tile and the photos). */
    static ActivityController<ImagePickerActivity> startPicker(android.app.Activity caller) throws Exception {
        ShadowActivity.IntentForResult request = shadowOf(caller).getNextStartedActivityForResult();
        // The caller must have asked for the picker with its own request code.
        assertEquals(ImagePicker.REQUEST_GET_IMAGE_PICKER, request.requestCode);
        ActivityController<ImagePickerActivity> pc = Robolectric.buildActivity(ImagePickerActivity.class, request.intent).setup();
        final GridView grid = pc.get().findViewById(evvolin.imagepicker.R.id.grid);
        // Three grid cells: the camera tile plus the two photos from cameraPhotos.
        waitFor(() -> grid.getAdapter().getCount() == 3);
        return pc;
    }

    /*==============================================================================================
     * D6 image picker and uCrop
     */

    /**
     * D6: the thread editor's photo slot opens the single picker; a tap on a photo sends a resized
     * copy to uCrop (square only), whose output path comes back to the editor. The diary's picker
     * takes several photos and returns resized copies.
     */
    @Test
    public void d6_pickerSingleWithCropAndMulti() throws Exception {
        cameraPhotos();
        TestApp.signUpWithBaby("d6@test.example", "Mia");
        ThreadActivity a = openBoard();
        shownDialogWith(R.id.btClose).dismiss();
        waitFor(() -> a.findViewById(R.id.btActionNew).getVisibility() == View.VISIBLE);
        a.findViewById(R.id.btActionNew).performClick();
        ThreadEditActivity edit = startEditor(a);
        edit.findViewById(R.id.imageView1).performClick();
        ImagePickerActivity picker = startPicker(edit).get();
        GridView grid = picker.findViewById(evvolin.imagepicker.R.id.grid);
        // Position 0 is the camera tile, so position 1 is the first photo.
        shadowOf(grid).performItemClick(1);

        ShadowActivity.IntentForResult crop = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(UCropActivity.class.getName(), crop.intent.getComponent().getClassName());
        Bundle options = crop.intent.getExtras();
        // A single aspect-ratio option means uCrop offers the square only.
        assertEquals(1, options.getParcelableArrayList(UCrop.Options.EXTRA_ASPECT_RATIO_OPTIONS).size());
        Uri source = options.getParcelable(UCrop.EXTRA_INPUT_URI);
        Bitmap resized = BitmapFactory.decodeFile(source.getPath());
        // The copy sent to uCrop is scaled to a width of 1280; from 2000 by 1500 that gives a
        // height of 960, which is why the 960-pixel square below fits.
        assertEquals(1280, resized.getWidth());
        // uCrop writes the cropped square to the output it was given.
        Uri output = options.getParcelable(UCrop.EXTRA_OUTPUT_URI);
        // The test does uCrop's part and writes the cropped square to the output URI the picker
        // chose.
        try (FileOutputStream out = new FileOutputStream(output.getPath())) {
            Bitmap.createBitmap(resized, 0, 0, 960, 960).compress(Bitmap.CompressFormat.JPEG, 100, out);
        }
        shadowOf(picker).receiveResult(crop.intent, android.app.Activity.RESULT_OK,
                new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output));
        assertTrue(picker.isFinishing());
        // Once the crop comes back, the picker deletes the resized source copy.
        assertFalse(new File(source.getPath()).exists());
        Intent result = shadowOf(picker).getResultIntent();
        // The picker's result holds only the cropped file's path, under its result key.
        assertEquals(Arrays.asList(output.getPath()), result.getStringArrayListExtra(ImagePicker.getResultExtra()));
        shadowOf(edit).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(), result);
        assertEquals(output.getPath(), ((ThreadImageView) edit.findViewById(R.id.imageView1)).getImageInfo().getLocalImagePath());

        // The diary entry's picker: both photos.
        GrowthDetail d = newDiaryEntry(openGrowthDiary());
        RecyclerView images = d.findViewById(R.id.imagesRecycler);
        // The first cell of the entry's image list opens the multi-select picker.
        images.getChildAt(0).findViewById(R.id.iv).performClick();
        ImagePickerActivity multi = startPicker(d).get();
        GridView multiGrid = multi.findViewById(evvolin.imagepicker.R.id.grid);
        shadowOf(multiGrid).performItemClick(1);
        shadowOf(multiGrid).performItemClick(2);
        // Saving returns both selected photos at once.
        multi.findViewById(evvolin.imagepicker.R.id.btSave).performClick();
        List<String> picked = shadowOf(multi).getResultIntent().getStringArrayListExtra(ImagePicker.getResultExtra());
        assertEquals(2, picked.size());
        for (String path : picked) {
            // Each returned copy is resized to a width of 1280, like the single picker's copy.
            assertEquals(1280, BitmapFactory.decodeFile(path).getWidth());
        }
        shadowOf(d).receiveResult(multi.getIntent(), shadowOf(multi).getResultCode(), shadowOf(multi).getResultIntent());
        // After the two photos arrive, the entry's image list holds three items.
        assertEquals(3, images.getAdapter().getItemCount());
    }

    /*==============================================================================================
     * D7 admin diary tool, diary test screen, file chooser
     */

    /**
     * D7: an admin looks up another family's public entry (its photo shown) and makes it family
     * only; the diary test screen creates, lists and deletes an entry.
     */
    @Test
    public void d7_adminToolAndDiaryTestScreen() throws Exception {
        String otherBaby = TestApp.signUpWithBaby("d7-other@test.example", "Lea");
        // The photo and the public entry are created as the other family's user, before the admin
        // signs up.
        Image photo = ImageApi.uploadDiaryImage(new File(photoFile("d7.jpg"))).getData();
        final String entryId = Diary.createDiaryRecord(new DiaryRecord(null, otherBaby, "2026-07-01T00:00:00+0000",
                "public", "Crawled", new Image[] {photo}, "B", null)).getData();
        TestApp.signUpWithBaby("d7-admin@test.example", "Mia");
        // The service's operator makes this account an admin.
        Map<String, JsonObject> users = ReflectionHelpers.getField(TestApp.backend(), "mUsers");
        users.get(User.getCurrentUserFromCache().get_id()).getAsJsonArray("roles").add(User.ROLE_ID_FOR_ADMIN);
        // Fetching the profile again carries the new role into the app, so Util.isAdmin becomes
        // true.
        assertTrue(User.getUserProfile().isOk());
        assertTrue(Util.isAdmin());

        final DiaryRecordAdminActivity admin = Robolectric.buildActivity(DiaryRecordAdminActivity.class).setup().get();
        ((EditText) admin.findViewById(R.id.etDiaryId)).setText(entryId);
        admin.findViewById(R.id.btGetDairy).performClick();
        // The lookup fills tvResult with text that starts with the entry's id.
        waitFor(() -> text(admin.getWindow().getDecorView(), R.id.tvResult).startsWith("_id: " + entryId));
        assertTrue(text(admin.getWindow().getDecorView(), R.id.tvResult).contains("desc: Crawled, images: 1"));
        // Picture slots follow the number of images: with one image, the first slot is shown and
        // the second stays gone.
        assertEquals(View.VISIBLE, admin.findViewById(R.id.ivResultPicture0).getVisibility());
        assertEquals(View.GONE, admin.findViewById(R.id.ivResultPicture1).getVisibility());
        admin.findViewById(R.id.btChangeScopeToFamily).performClick();
        // The screen reports the scope change, and the next line checks that the server now has
        // "family".
        waitFor(() -> "Changed to FAMILY!".equals(text(admin.getWindow().getDecorView(), R.id.tvResult)));
        assertEquals("family", Diary.getDiaryRecordById(entryId).getData().getShared_scope());

        final DiaryRecordTestActivity bench = Robolectric.buildActivity(DiaryRecordTestActivity.class).setup().get();
        final String babyId = BabyListManager.getInstance().getCurrentBabyId();
        bench.findViewById(R.id.btCreate).performClick();
        // The create button writes one entry for the current baby; the wait polls the server until
        // it appears.
        waitFor(() -> Diary.getDiaryRecord(babyId, 10, null).getData().getDiaryRecordResults().length == 1);
        final String id = Diary.getDiaryRecord(babyId, 10, null).getData().getDiaryRecordResults()[0].get_id();
        // The test screen shows the new entry's id, which the delete button then uses.
        waitFor(() -> id.equals(text(bench.getWindow().getDecorView(), R.id.tvResult)));
        bench.findViewById(R.id.btDelete).performClick();
        waitFor(() -> "delete ok!".equals(text(bench.getWindow().getDecorView(), R.id.tvResult)));
        assertEquals(0, Diary.getDiaryRecord(babyId, 10, null).getData().getDiaryRecordResults().length);
    }

    /** D7: the file chooser lists storage folders and files of the asked type; a file's path comes back. */
    @Test
    public void d7_fileChooser() throws Exception {
        // One .csv and one .txt file are placed in Download, so the filter has a file to show and
        // one to hide.
        File dir = new File(Environment.getExternalStorageDirectory(), "Download");
        dir.mkdirs();
        File csv = new File(dir, "backup.csv");
        new FileOutputStream(csv).close();
        new FileOutputStream(new File(dir, "notes.txt")).close();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileChooserActivity.class)
                .putStringArrayListExtra(FileChooserActivity.KEY_FILTER_FILES_EXTENSIONS, new ArrayList<>(Arrays.asList(".csv")))
                .putExtra(FileChooserActivity.KEY_SORT_TYPE, FileChooserActivity.SORT_BY_LAST_MODIFIED);
        FileChooserActivity chooser = Robolectric.buildActivity(FileChooserActivity.class, intent).setup().get();
        ListView files = chooser.findViewById(R.id.file_list);
        // Position 0 of the chooser's list is the help tip.
        assertEquals(chooser.getString(R.string.help), ((FileInfo) files.getItemAtPosition(0)).getName());
        int download = -1;
        // Finds the Download folder's row; with several matches the last one wins.
        for (int i = 0; i < files.getCount(); i++) {
            if (dir.getName().equals(((FileInfo) files.getItemAtPosition(i)).getName())) {
                download = i;
            }
        }
        shadowOf(files).performItemClick(download);
        // the tip, the parent folder, and the one .csv file
        assertEquals(3, files.getCount());
        assertEquals("backup.csv", ((FileInfo) files.getItemAtPosition(2)).getName());
        // Tapping a file finishes the chooser with RESULT_OK and the file's absolute path under
        // KEY_FILE_SELECTED.
        shadowOf(files).performItemClick(2);
        assertTrue(chooser.isFinishing());
        assertEquals(android.app.Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        assertEquals(csv.getAbsolutePath(), shadowOf(chooser).getResultIntent().getStringExtra(FileChooserActivity.KEY_FILE_SELECTED));
    }

    /*==============================================================================================
     * Rules the jobs rest on
     */

    /** The thread editor posts nothing without a title, nor with a link in the text. */
    @Test
    public void rules_threadEditorRefusesMissingTitleAndLinks() throws Exception {
        TestApp.signUpWithBaby("d-rules-edit@test.example", "Mia");
        final ThreadActivity a = openBoard();
        shownDialogWith(R.id.btClose).dismiss();
        waitFor(() -> a.findViewById(R.id.btActionNew).getVisibility() == View.VISIBLE);
        a.findViewById(R.id.btActionNew).performClick();
        ThreadEditActivity edit = startEditor(a);
        ((EditText) edit.findViewById(R.id.content)).setText("Anyone else?");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Posting with content but no title is refused with the missing-title toast.
        shadowOf(edit).clickMenuItem(R.id.ID_POST);
        assertEquals(edit.getString(R.string.thread_edit_fail_missing_title), ShadowToast.getTextOfLatestToast());

        ((EditText) edit.findViewById(R.id.title)).setText("Cheap toys");
        ((EditText) edit.findViewById(R.id.content)).setText("See HTTPS://toys.example now");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        shadowOf(edit).clickMenuItem(R.id.ID_POST);
        assertEquals(edit.getString(R.string.error_because_of_filter_words), ShadowToast.getTextOfLatestToast());
        settle();
        // After a refusal the editor stays open.
        assertFalse(edit.isFinishing());
        Tag free = ThreadTagProvider.getInstance().getTag("free");
        // Scans the first page of the "free" tag to check that the refused thread never reached
        // the server.
        for (ThreadList t : Board.getThreadList(new Tag[] {free}, 0).getData().getList()) {
            assertFalse(t.getTitle(), t.getTitle().equals("Cheap toys"));
        }
    }

    /** A reply longer than the limit is cut at the limit, with a note on top. */
    @Test
    public void rules_overLongReplyIsCut() throws Exception {
        TestApp.signUpWithBaby("d-rules-reply@test.example", "Mia");
        String threadId = postThread("Reply here", "free");
        // The comment is written through the API, so the detail view loads it from the server.
        assertTrue(Board.uploadComment(threadId, "Hello").isOk());
        final ThreadActivity a = openBoard();
        shownDialogWith(R.id.btClose).dismiss();
        ThreadDetailFragment detail = openThread(a, 1, "Reply here");
        final RecyclerView comments = detail.getView().findViewById(R.id.recycler_comment);
        waitFor(() -> "Hello".equals(shownComment(comments, 0)));
        // Entry 0 of the comment's menu opens the reply dialog.
        commentMenu(comments, 0, 0);
        Dialog reply = shownDialogWith(R.id.layoutComment);
        EditText box = reply.findViewById(R.id.etReply);
        int max = a.getResources().getInteger(R.integer.max_thread_comment_length);
        // A string of max + 1 'a' characters, built by replacing the NUL characters of a fresh
        // char array.
        box.setText(new String(new char[max + 1]).replace('\0', 'a'));
        // The box keeps exactly max characters; the extra one is cut.
        assertEquals(max, box.length());
        // The toast shows the limit, formatted into the thread_write_max text.
        assertEquals(a.getString(R.string.thread_write_max, max), ShadowToast.getTextOfLatestToast());
    }

    /** A public diary entry with a word of the filter is shared with the family only. */
    @Test
    public void rules_publicDiaryWithFilterWordStaysFamily() throws Exception {
        String babyId = TestApp.signUpWithBaby("d-rules-diary@test.example", "Mia");
        // The entry is created as family-only through the API, with a word of the filter in its
        // text.
        String id = Diary.createDiaryRecord(new DiaryRecord(null, babyId, "2026-07-01T00:00:00+0000",
                "family", "Free samples at shop .ME/ deals", new Image[0], "B", null)).getData();
        ActivityController<Growth> gc = openGrowthDiary();
        final ListView list = gc.get().findViewById(R.id.GrowthIndexList);
        // The adapter's count minus its two extra rows is 1, the one entry.
        waitFor(() -> list.getAdapter().getCount() - 2 == 1);
        // The entry's menu: share publicly, then agree to the sharing policy.
        list.getChildAt(list.getHeaderViewsCount()).findViewById(R.id.ibGrowthItemMenu).performClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 1 of the menu shares the entry publicly, which opens the sharing-policy dialog.
        menu.getListView().performItemClick(null, 1, 1);
        // Running the main looper lets that dialog show before its positive button is pressed.
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The sync toast confirms the request finished; the scope on the server is still "family"
        // because of the filter word.
        waitFor(() -> gc.get().getString(R.string.success_sync).equals(ShadowToast.getTextOfLatestToast()));
        DiaryRecordResult onServer = Diary.getDiaryRecord(babyId, 10, null).getData().getDiaryRecordResults()[0];
        assertEquals(id, onServer.get_id());
        assertEquals("family", onServer.getShared_scope());
    }

    /** Picks a folder in the picker's folder list. */
    static void pickFolder(ImagePickerActivity picker, String name) {
        // Tapping the title opens the folder list, a popup read from the picker's private
        // mGalleryListWindow field.
        picker.findViewById(evvolin.imagepicker.R.id.tvTitle).performClick();
        ListPopupWindow folders = ReflectionHelpers.getField(picker, "mGalleryListWindow");
        ListView list = folders.getListView();
        // Starts at 1, skipping the list's first entry, and clicks each folder whose name matches.
        for (int i = 1; i < list.getAdapter().getCount(); i++) {
            if (name.equals(((evvolin.imagepicker.model.Gallery) list.getAdapter().getItem(i)).name)) {
                list.performItemClick(null, i, i);
            }
        }
        // A short idle lets the grid reload for the chosen folder.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /** The picker's folders keep their photos when the user goes from one to another and back; a choice counts once. */
    @Test
    public void rules_pickerFoldersKeepPhotosAndChoiceCountsOnce() throws Exception {
        // Two camera photos plus one in Download make three images, so the grid for all images has
        // four cells with the camera tile.
        cameraPhotos();
        File downloads = new File(Environment.getExternalStorageDirectory(), "Download");
        downloads.mkdirs();
        File saved = new File(downloads, "IMG_3.jpg");
        try (FileOutputStream out = new FileOutputStream(saved)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Gallery.sImages.add(saved);
        TestApp.signUpWithBaby("d-rules-picker@test.example", "Mia");
        GrowthDetail d = newDiaryEntry(openGrowthDiary());
        ((RecyclerView) d.findViewById(R.id.imagesRecycler)).getChildAt(0).findViewById(R.id.iv).performClick();
        ShadowActivity.IntentForResult request = shadowOf(d).getNextStartedActivityForResult();
        final ImagePickerActivity picker = Robolectric.buildActivity(ImagePickerActivity.class, request.intent).setup().get();
        final GridView grid = picker.findViewById(evvolin.imagepicker.R.id.grid);
        waitFor(() -> grid.getAdapter().getCount() == 4);
        // Choosing one photo before switching folders; the final result must contain it once.
        shadowOf(grid).performItemClick(2);

        pickFolder(picker, "Camera");
        // The Camera folder shows its tile and two photos, the Download folder its tile and one,
        // and returning to Camera shows the same three cells again.
        assertEquals(3, grid.getAdapter().getCount());
        pickFolder(picker, "Download");
        assertEquals(2, grid.getAdapter().getCount());
        pickFolder(picker, "Camera");
        assertEquals(3, grid.getAdapter().getCount());
        picker.findViewById(evvolin.imagepicker.R.id.btSave).performClick();
        // After moving between folders and back, the saved result holds a single path for the one
        // choice.
        assertEquals(1, shadowOf(picker).getResultIntent().getStringArrayListExtra(ImagePicker.getResultExtra()).size());
    }
}
