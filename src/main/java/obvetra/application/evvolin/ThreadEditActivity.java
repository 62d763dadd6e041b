/*
 * Hosts the thread-editing screen: it reads a fragment type and a ThreadItem from the launching
 * Intent, then shows a ThreadEditFragment for that item in the fragment area. The back button goes
 * first to the active fragment; if that fragment does not consume it, the activity pops the
 * fragment back stack or finishes with a result. Fragments report their outcome through
 * setEditData and setCanceled. Image-picker results are passed on to the shared PhotoAlbumManager.
 */
package obvetra.application.evvolin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;

import evvolin.imagepicker.ImagePicker;

import java.util.ArrayList;

import obvetra.application.evvolin.backend.model.Thread.ThreadItem;
import obvetra.application.evvolin.ui.thread.PhotoAlbumManager;

public class ThreadEditActivity extends BaseActivity {
    private final String TAG = "thread";
    /**
     * callActivity passes this to startActivityForResult and returns it, so callers can match it
     * in their own onActivityResult.
     */
    public static final int REQUEST_CODE = 101;
    /**
     * Result code used on exit when no edit data is held and the exit was not cancelled.
     */
    public static final int RES_NEED_UPDATE = 110;

    public static final int FRAG_THREAD_EDIT = 0;
    private int fragType = FRAG_THREAD_EDIT;
    private ThreadItem mEditData;
    public boolean bResNeedUpdate = false;
    /**
     * Set through setCanceled; when true, exit returns RESULT_OK with the Intent instead of
     * RES_NEED_UPDATE.
     */
    private boolean mIsCancelExit = false;

    private PhotoAlbumManager mPhotoManager;

    public PhotoAlbumManager getPhotoManager(){
        return mPhotoManager;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 콘텐츠 넣기
        inflateContents(R.layout.thread_activity);
        // Created before the fragment is pushed, so fragments can reach it through
        // getPhotoManager.
        mPhotoManager = new PhotoAlbumManager(this, 1);
        // Intent 정보의 처리
        initIntent(getIntent());
        // Fragment 표시
        showFragment();
        findViewById(R.id.adArea).setVisibility(View.GONE);
    }

    private void initIntent(Intent intent){
        // Falls back to FRAG_THREAD_EDIT when the launching Intent has no "frag" extra.
        fragType = intent.getIntExtra("frag", FRAG_THREAD_EDIT);
    }
    @Override
    public void onResume() {
        super.onResume();

        runSync();
    }
    @Override
    protected int getCurrentNavItemID() {
        return -1;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public static int callActivityForEditThread(Activity activity, ThreadItem editData){
        return callActivity(activity, FRAG_THREAD_EDIT, editData);
    }

    private static int callActivity(Activity activity, int frag, ThreadItem editData) {
        Intent intent = new Intent(activity, ThreadEditActivity.class);
        // If this activity is already on top of the task, the existing instance is reused instead
        // of a new one being created.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("frag", frag);
        // Stored under the class name as key; showFragment reads it back under the same key.
        intent.putExtra(ThreadItem.class.getName(), editData);

        activity.startActivityForResult(intent, REQUEST_CODE);
        return REQUEST_CODE;
    }

    public void showFragment(){
        // Null when the caller passed no item; doBackPressed then returns RES_NEED_UPDATE unless
        // the edit was cancelled.
        mEditData = (ThreadItem) getIntent().getSerializableExtra(ThreadItem.class.getName());
        pushFragment(ThreadEditFragment.newInstance(mEditData));
    }

    @Override
    public void onBackPressed(){
        ThreadFragment frag = getActiveFragment();
        // The activity handles the back press itself only when there is no fragment or the
        // fragment returns false.
        if(frag==null || !(frag != null && frag.doOnBackPressed()))
            doBackPressed();
    }

    public void runSync(){
    }

    public ThreadFragment getActiveFragment(){
         // With an empty back stack, the first attached ThreadFragment is returned. Otherwise the
         // name of the top back-stack entry is used as the tag to look it up.
         if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
             for (Fragment frag: getSupportFragmentManager().getFragments()) {
                if (frag instanceof ThreadFragment) {
                    return (ThreadFragment)frag;
                }
            }
        }

        String tag = getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 1).getName();
        return (ThreadFragment) getSupportFragmentManager().findFragmentByTag(tag);
    }

    public void doBackPressed(){
        FragmentManager fragmentManager = getSupportFragmentManager();
        int backStackCount = fragmentManager.getBackStackEntryCount();
        // Back-stack entries are popped one at a time; the activity finishes only at the root.
        if(backStackCount>0){
            fragmentManager.popBackStack();
        }
        else{
            // For example, no edit data and no cancel gives RES_NEED_UPDATE. A set item, or a
            // cancel, gives RESULT_OK with the Intent holding mEditData.
            if(mEditData==null && !mIsCancelExit){
                setResult(RES_NEED_UPDATE);
            }
            else {
                Intent intent = getIntent();
                intent.putExtra(ThreadItem.class.getName(), mEditData);
                setResult(RESULT_OK, intent);
            }
            finish();
        }
    }

    public void pushFragment(ThreadFragment fragment){
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // Replace keeps a single fragment in fragment_area and tags it with its class name. It is
        // not added to the back stack.
        ft.replace(R.id.fragment_area, fragment, fragment.getClass().getName());
        ft.commit();
    }

    public void setEditData(ThreadItem editData){
        mEditData = editData;
    }

    public void setCanceled(boolean isCancel){
        mIsCancelExit = isCancel;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful image picker results are handled.
        if (resultCode == Activity.RESULT_OK && requestCode != 69 && requestCode == ImagePicker.REQUEST_GET_IMAGE_PICKER) {
            ArrayList<String> images = data.getStringArrayListExtra(ImagePicker.getResultExtra());
            // Only the first picked image is sent to the photo manager.
            if(images!=null && images.size()>0){
                String imageUrl = images.get(0);
                mPhotoManager.sendFinish(imageUrl);
            }
        }
    }
}
