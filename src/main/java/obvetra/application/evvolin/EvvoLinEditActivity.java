/*
 * Edits one daily record in a fragment hosted under a custom toolbar. onCreate reads the record
 * and a day count from the intent, then builds an EvvoLinEditFragment from a clone of the record
 * plus a shared PhotoAlbumManager. It also decides whether to show a dismissible tip. onPostCreate
 * adds the record type's icon to the toolbar and routes the back arrow to the fragment's doCancel.
 * Images chosen in the image picker return through onActivityResult to the same PhotoAlbumManager,
 * and the picked file is deleted on the next pick or when the activity is destroyed.
 */
package obvetra.application.evvolin;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;

import evvolin.imagepicker.ImagePicker;

import java.io.File;
import java.util.ArrayList;

import obvetra.application.evvolin.data.DailyRecordItem;
import obvetra.application.evvolin.db.ActivityRecordDatabaseHelper;
import obvetra.application.evvolin.ui.thread.PhotoAlbumManager;

/**
 * Hosts a single EvvoLinEditFragment that edits the DailyRecordItem passed in the
 * "DailyRecordItem" extra; that extra must be present.
 */
public class EvvoLinEditActivity extends BaseActivity {

    private final static String TAG = "EvvoLinEditActivity";
    /**
     * Created once in onCreate and shared by the fragment and onActivityResult, which hands it the
     * picked image path.
     */
    PhotoAlbumManager mPhotoAlbumManager;

    private Toolbar mToolbar;

    private EvvoLinEditFragment mCurrentFragment;
    private int mDays = 0;
    private DailyRecordItem mDailyRecordItem;

    /**
     * Time in milliseconds of the last back press that showed the confirmation toast; its starting
     * value of zero means the first press always shows the toast.
     */
    private long backKeyPressedTime = 0;
    /**
     * Path of the most recently picked image; the file is deleted when a new image replaces it or
     * in onDestroy.
     */
    File tempImageFile = null;

    /**
     * Relies on onCreate having already set mToolbar and mDailyRecordItem, since the platform
     * calls onPostCreate after onCreate. The toolbar layout is inflated into mToolbar, and its
     * icon is looked up from the record type. The back arrow cancels through the fragment instead
     * of finishing the activity directly.
     */
    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        ActivityRecordDatabaseHelper db = ActivityRecordDatabaseHelper.getInstance(this);
        final View toolbarContainer = getLayoutInflater().inflate(R.layout.activity_edit_toolbar,
                mToolbar);

        ImageView ivActivityIcon = (ImageView) toolbarContainer.findViewById(R.id.activityIcon);
        ivActivityIcon.setImageResource(db.getResIdByKey(getApplicationContext(), mDailyRecordItem.getType()));

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        mToolbar.setNavigationIcon(R.drawable.ic_arrow_back_white);
        mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCurrentFragment != null) {
                    mCurrentFragment.doCancel();
                }
            }
        });
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        inflateContents(R.layout.evvolin_edit);
        setAdsContainer(R.id.ads_in);
        findViewById(R.id.adsLayout_out).setVisibility(View.GONE);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);

        setSupportActionBar(mToolbar);
        mPhotoAlbumManager = new PhotoAlbumManager(this, 3);
        Intent intent = getIntent();

        mDays = intent.getIntExtra("days", 0);
        // The record extra is required: the tip check and getFragment call its methods without a
        // null check.
        mDailyRecordItem = (DailyRecordItem) intent.getSerializableExtra("DailyRecordItem");
        mCurrentFragment = getFragment();
        pushFragment(mCurrentFragment);

        SharedPreferences pref = getSharedPreferences("evvolin_pref", MODE_PRIVATE);

        boolean hideFlag = pref.getBoolean("hide_tip_msg_in_edit_activity", false);
        // The tip is shown only when the record type is neither diaper nor hospital and the user
        // has not dismissed it before. Dismissing it stores the flag in evvolin_pref, so the tip
        // stays hidden in later edits.
        boolean showFlag = false;
        if ("diaper".equals(mDailyRecordItem.getType()) ||
                "hospital".equals(mDailyRecordItem.getType())) {
            // keep hiding view
            showFlag = false;
        } else {
            if (hideFlag) {
                showFlag = false;
            } else {
                showFlag = true;
            }
        }
        if (!showFlag) {
            findViewById(R.id.tvTipMsgLayout).setVisibility(View.GONE);
        }
        findViewById(R.id.ibCloseTipMsg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences pref = getSharedPreferences("evvolin_pref", MODE_PRIVATE);
                SharedPreferences.Editor editor = pref.edit();
                editor.putBoolean("hide_tip_msg_in_edit_activity", true).apply();
                findViewById(R.id.tvTipMsgLayout).setVisibility(View.GONE);
            }
        });

        getDrawerLayout().setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    @Override
    public void onDestroy() {

        if (tempImageFile != null && tempImageFile.exists()) {
            tempImageFile.delete();
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (getDrawerLayout().isDrawerOpen(Gravity.LEFT)) {
            getDrawerLayout().closeDrawer(Gravity.LEFT);
        } else {
            // Two presses within 2000 ms are needed to cancel. A press at time 10000 only records
            // the time and shows a toast; a second press at 11500 falls within 12000 and cancels
            // through the fragment, while a press at 12500 would start the cycle again with a new
            // toast.
            if (System.currentTimeMillis() > backKeyPressedTime + 2000) {
                backKeyPressedTime = System.currentTimeMillis();
                Util.showToast(this, getString(R.string.press_back_key_once_more_to_finish_editing));

                return;
            }

            if (System.currentTimeMillis() <= backKeyPressedTime + 2000) {
                mCurrentFragment.doCancel();
                Util.cancelToast(this);
            }
        }
    }


    private EvvoLinEditFragment getFragment() {
        EvvoLinEditFragment fragment = new EvvoLinEditFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("days", mDays);
        try {
            // The fragment gets the object returned by the record's clone method. If cloning
            // throws, the error is only logged and the bundle carries the day count without a
            // record.
            bundle.putSerializable("DailyRecordItem", (DailyRecordItem) mDailyRecordItem.clone());
        } catch (CloneNotSupportedException e) {
            Log.e(TAG, "Error: " + Log.getStackTraceString(e));
        }
        fragment.setArguments(bundle);
        // The manager is set on the fragment instance rather than placed in the bundle.
        fragment.setPhotoAlbumManager(mPhotoAlbumManager);
        return fragment;
    }

    private void pushFragment(Fragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Replacing removes any fragment already in fragment_area and tags the new one with its
        // class name.
        transaction.replace(R.id.fragment_area, fragment, fragment.getClass().getName());
        transaction.commit();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only successful image picker results are handled, and only the first returned path is
        // used. The previous temp file is deleted before it is replaced, so at most one picked
        // file is tracked at a time.
        if (resultCode == Activity.RESULT_OK) {
            // result of the image picker
            if (requestCode == ImagePicker.REQUEST_GET_IMAGE_PICKER) {

                ArrayList<String> images = data.getStringArrayListExtra(ImagePicker.getResultExtra());

                if (images != null && images.size() > 0) {

                    if (tempImageFile != null && tempImageFile.exists()) {
                        tempImageFile.delete();
                        tempImageFile = null;
                    }
                    tempImageFile = new File(images.get(0));

                    mPhotoAlbumManager.sendFinish(images.get(0));
                }
            }
        }
    }

    @Override
    protected int getCurrentNavItemID() {
        return -1;
    }
}
