/*
 * Hosts one fragment area whose screen is picked by an integer index from the launching intent;
 * fragmentReplace turns each index into a fragment through getFragment and swaps it in. A back
 * press goes first to a listener that a fragment can register, then to goBack, which pops the
 * fragment back stack or finishes the activity. Activity results for the image picker and the
 * user-profile request are handled here, then passed on to a registered result listener. Static
 * helpers keep a draft BabyProfile as JSON in shared preferences, next to a temporary image file.
 */
package obvetra.application.evvolin;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import evvolin.imagepicker.ImagePicker;

import com.google.gson.Gson;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;

import java.io.File;
import java.util.ArrayList;

import obvetra.application.evvolin.backend.api.BabyListManager;
import obvetra.application.evvolin.backend.api.BackendApi;
import obvetra.application.evvolin.backend.api.ImageApi;
import obvetra.application.evvolin.backend.model.BabyProfile;
import obvetra.application.evvolin.fragment.BabyProfileFragment;
import obvetra.application.evvolin.fragment.ConfirmBabyFragment;
import obvetra.application.evvolin.fragment.CreateBabyProfileFragment;
import obvetra.application.evvolin.fragment.EditBabyProfileFragment;
import obvetra.application.evvolin.fragment.EditUserProfileFragment;
import obvetra.application.evvolin.fragment.InviteFragment;
import obvetra.application.evvolin.fragment.ReissuePasswordFragment;
import obvetra.application.evvolin.fragment.UserProfileFragment;
import obvetra.application.evvolin.fragment.WasBornCheckFragment;
import obvetra.application.evvolin.ui.thread.PhotoAlbumManager;

public class ProfileActivity extends BaseActivity {
    private final String TAG = "ProfileActivity";
    public static final String TRANSITION_NAME = "profile_picture";
    public static final String EXTRA_FRAGMENT_ID = "extra_fragment_id";
    /**
     * Boolean intent extra read into isRegistMode by onCreate and onNewIntent; it defaults to
     * false when absent.
     */
    public static final String EXTRA_IS_REGIST_MODE = "extra_regist_node";

    public static final String ARG_ID = "arg_id";
    /**
     * Bundle key under which the three-argument fragmentReplace stores the caller's string in the
     * new fragment's arguments.
     */
    public static final String ARG_STRING_OBJECT = "arg_baby_profile";

    // 개인 프로파일 화면
    public static final int FRAGMENT_USER_PROFILE = 0;
    /**
     * Several indexes share one fragment class, and getFragment passes the index to that class's
     * newInstance so it can tell the variants apart: 1, 2 and 12 go to InviteFragment, 4 and 5 to
     * CreateBabyProfileFragment, and 6, 7, 8 and 14 to ConfirmBabyFragment.
     */
    public static final int FRAGMENT_INVITE_CODE_EXIST = 1;
    public static final int FRAGMENT_INVITE_CODE_INPUT = 2;
    public static final int FRAGMENT_WAS_BORN_CHECK = 3;
    public static final int FRAGMENT_CREATE_BEFORE_BABY = 4;
    public static final int FRAGMENT_CREATE_BABY = 5;

    public static final int FRAGMENT_CREATE_CONFIRM_BABY = 6;
    public static final int FRAGMENT_INVITE_CONFIRM_BABY = 7;
    public static final int FRAGMENT_DISCONNECT_BABY = 8;

    public static final int FRAGMENT_FORGOT_PASSWORD = 9;
    public static final int FRAGMENT_EDIT_BABY_PROFILE = 10;
    public static final int FRAGMENT_BABY_PROFILE = 11;
    public static final int FRAGMENT_INVITE_CAREGIVER = 12;
    public static final int FRAGMENT_EDIT_USER_PROFILE = 13;
    public static final int FRAGMENT_INVITE_SELECT_CAREGIVER = 14;


    public static final String PREF_KEY_INVITE_CODE = "invite_code";
    /**
     * Shared preferences key for the Gson JSON of the draft profile.
     * putBabyProfileTempForCreateBaby writes it, getBabyProfileTempForCreateBaby reads it and
     * removeBabyProfileTempForCreateBaby deletes it.
     */
    public static final String PREF_KEY_CREATE_BABY_PROFILE = "pref_key_temp_create_baby_profile";

    /**
     * When a result with this request code comes back as RESULT_OK, onActivityResult sets the
     * baby-list update flag.
     */
    public static final int REQUEST_CODE_FOR_USER_PROFILE = 300;

    /**
     * Holds the index last read from the intent; fragmentReplace does not update it.
     */
    int mCurrentFragmentIndex;
    LinearLayout mFragmentLayout;

    TextView mtvTitle;
    ImageButton mbtnBack, mbtnNext;

    /**
     * Stays in effect until it is replaced; while null, a back press goes straight to goBack.
     */
    private onBackPressedListener mOnBackPressedListener;
    private onActivityResultListener mOnActivityResultListener;

    private String mCurrentPhotoPath;

    /**
     * Read through isNeedUpdateBabyList. It is set true by a RESULT_OK result for
     * REQUEST_CODE_FOR_USER_PROFILE and otherwise changes only through setNeedUpdateBabyList.
     */
    private boolean isUpdateBabyList = false;
    private boolean isRegistMode = false;
    private boolean isFinishAfterUpdateBabyList = false;

    public interface onBackPressedListener {
        /**
         * 처리를 했으면 true, 처리할 일이 없다면 retuen false
         * @return 처리를 했다면 true 처리할 일이 없다면 retuen false
         */
        boolean onBack();
    }

    public interface onActivityResultListener {
        void onActivityResultListener(int requestCode, int resultCode, Intent data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.profile_activity);

        mtvTitle = (TextView) findViewById(R.id.tvTitle);

        mbtnBack = (ImageButton) findViewById(R.id.btBack);
        mbtnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doOnBackPressed();
            }
        });

        mFragmentLayout = (LinearLayout) findViewById(R.id.fragment_area);

        Intent i = getIntent();
        // A missing extra gives 0, which is FRAGMENT_USER_PROFILE. The first screen is not added
        // to the back stack, so backing out of it reaches goBack's finish branch.
        mCurrentFragmentIndex = i.getIntExtra(EXTRA_FRAGMENT_ID, 0);
        isRegistMode = i.getBooleanExtra(EXTRA_IS_REGIST_MODE, false);
        fragmentReplace(mCurrentFragmentIndex, false);
    }

    /**
     * Builds a new fragment for fragIndex and replaces the fragment area with it. With isBackStack
     * the entry is named "fragId_" plus the index, so index 5 gives "fragId_5".
     * commitAllowingStateLoss lets the commit run even after state has been saved, but such a
     * transaction can be missing when the activity is restored.
     */
    public void fragmentReplace(int fragIndex, boolean isBackStack) {
        Fragment newFragment = getFragment(fragIndex);

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_area, newFragment);
        if (isBackStack) {
            transaction.addToBackStack("fragId_" + fragIndex);
        }

        transaction.commitAllowingStateLoss();
    }

    /**
     * Same as the two-argument form, except that a non-null babyProfile string is stored under
     * ARG_STRING_OBJECT and the back-stack entry has no name. The fragment for fragIndex must
     * already carry an arguments Bundle, because args is used without a null check.
     */
    public void fragmentReplace(int fragIndex, boolean isBackStack, String babyProfile) {
        Fragment newFragment = getFragment(fragIndex);

        if (babyProfile != null) {
            Bundle args = newFragment.getArguments();
            args.putString(ARG_STRING_OBJECT, babyProfile);
            newFragment.setArguments(args);
        }

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.fragment_area, newFragment);
        if (isBackStack) {
            transaction.addToBackStack(null);
        }
        transaction.commitAllowingStateLoss();
    }

    /**
     * Creates a fresh fragment on every call. Each constant from 0 to 14 has a case, and any other
     * value returns null.
     */
    private Fragment getFragment(int fragIndex) {
        Fragment newFragment = null;
        switch (fragIndex) {
            case FRAGMENT_USER_PROFILE:
                newFragment = new UserProfileFragment();
                break;
            case FRAGMENT_INVITE_CODE_INPUT:
            case FRAGMENT_INVITE_CODE_EXIST:
            case FRAGMENT_INVITE_CAREGIVER:
                newFragment = InviteFragment.newInstance(fragIndex);
                break;
            case FRAGMENT_WAS_BORN_CHECK:
                newFragment = new WasBornCheckFragment();
                break;

            case FRAGMENT_CREATE_BEFORE_BABY:
            case FRAGMENT_CREATE_BABY:
                newFragment = CreateBabyProfileFragment.newInstance(fragIndex);
                break;

            case FRAGMENT_CREATE_CONFIRM_BABY:
            case FRAGMENT_INVITE_CONFIRM_BABY:
            case FRAGMENT_DISCONNECT_BABY:
            case FRAGMENT_INVITE_SELECT_CAREGIVER:
                newFragment = ConfirmBabyFragment.newInstance(fragIndex);
                break;
            case FRAGMENT_BABY_PROFILE:
                newFragment = new BabyProfileFragment();
                break;
            case FRAGMENT_FORGOT_PASSWORD:
                newFragment = new ReissuePasswordFragment();
                break;

            case FRAGMENT_EDIT_BABY_PROFILE:
                newFragment = new EditBabyProfileFragment();
                break;

            case FRAGMENT_EDIT_USER_PROFILE:
                newFragment = new EditUserProfileFragment();
                break;
        }

        return newFragment;
    }

    /**
     * Asks for storage and camera permissions through TedPermission. Only when they are granted
     * does it open a single-image picker with a circular crop, writing temp files to
     * PhotoAlbumManager's crop directory. The result comes back to onActivityResult under
     * REQUEST_GET_IMAGE_PICKER. A denial does nothing here.
     */
    public void getPhoto() {
        PermissionListener permissionlistener = new PermissionListener() {
            @Override
            public void onPermissionGranted() {

                ImagePicker.getInstance()
                        .single()
                        .circleCrop(true)
                        .setTempUriPath(PhotoAlbumManager.getCropTempDirPath())
                        .start(ProfileActivity.this, ImagePicker.REQUEST_GET_IMAGE_PICKER);

            }

            @Override
            public void onPermissionDenied(ArrayList<String> deniedPermissions) {
            }
        };

        TedPermission.with(this)
                .setPermissionListener(permissionlistener)
                .setRationaleMessage(getString(R.string.permission_access_get_image))
                .setDeniedMessage(getString(R.string.permission_access_denied_message))
                .setPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA)
                .setGotoSettingButtonText(R.string.settings)
                .check();
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }


    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        Log.w(TAG, "onNewIntent called!");
        // Reads getIntent() again to reload the fragment index and the registration mode.
        Intent i = getIntent();
        mCurrentFragmentIndex = i.getIntExtra(EXTRA_FRAGMENT_ID, 0);
        isRegistMode = i.getBooleanExtra(EXTRA_IS_REGIST_MODE, false);

        FragmentManager fm = getSupportFragmentManager();
        int i2 = fm.getBackStackEntryCount();
        if (i2 > 0) {
            // A null name with POP_BACK_STACK_INCLUSIVE removes every back-stack entry at once.
            // That leaves the screen that was committed without back stack, and no new fragment is
            // swapped in here.
            fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            Log.w(TAG, "clear Fragment BackStack");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if (!doOnBackPressed()) {
            super.onBackPressed();
        }
    }


    /**
     * The listener is asked first, and goBack runs only if it reports nothing handled. goBack
     * returns true in both of its branches, so this method returns true on every path.
     */
    public boolean doOnBackPressed() {
        boolean isHandled = false;
        if (mOnBackPressedListener != null) {
            isHandled = mOnBackPressedListener.onBack();
        }

        if (!isHandled) {
            isHandled = goBack();
        }
        return isHandled;
    }

    /**
     * popBackStack is asynchronous and removes only the top entry; with an empty stack the
     * activity finishes. Example: start on the profile screen, then call fragmentReplace(5, true).
     * The count is 1, so the first back press pops to the profile screen. The count is then 0, so
     * the next press finishes.
     */
    public boolean goBack() {
        FragmentManager fm = getSupportFragmentManager();
        int i = fm.getBackStackEntryCount();
        if (i > 0) {
            fm.popBackStack();
            return true;
        } else {
            finish();
            return true;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results get the built-in handling. Every result, including cancellations,
        // still reaches the listener below.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {

                case ImagePicker.REQUEST_GET_IMAGE_PICKER:

                    ArrayList<String> images = data.getStringArrayListExtra(ImagePicker.getResultExtra());

                    // Only the first path is used; the picker was opened in single mode.
                    if (images != null && images.size() > 0) {
                        File file = new File(images.get(0));

                        // Copies the picked image into the create-baby temp image file from
                        // ImageApi, which removeBabyProfileTempForCreateBaby deletes later.
                        Util.copyFile(this, file, ImageApi.getTempImageFileCreateBaby(this));

                        // The picked file is deleted only after the copy, so the copy is the image
                        // that remains.
                        file.delete();
                        mCurrentPhotoPath = null;
                    }
                    break;

                case REQUEST_CODE_FOR_USER_PROFILE:
                    setNeedUpdateBabyList(true);
                    break;

            }

        }

        if (mOnActivityResultListener != null) {
            mOnActivityResultListener.onActivityResultListener(requestCode, resultCode, data);
        }
    }

    /**
     * backKey 호출시 리스너 함수 호출
     * true를 리턴할 경우 아무런 처리를 하지 않으며 false 를 리턴할 경우 goBack() 처리를 수행한다.
     * 제거되기 전까지 유효
     * 기본적으로는 FragmentManager 를 통한 Stack 조작을 한다
     *
     * @param listener
     */
    public void setOnBackPressedListener(onBackPressedListener listener) {
        mOnBackPressedListener = listener;
    }

    /**
     * onActivityResult 호출시 리스너가 호출된다.
     * 제거 되기 전까지 유효하다
     *
     * @param listener
     */
    public void setOnActivityResultListener(onActivityResultListener listener) {
        mOnActivityResultListener = listener;
    }

    public void showBackButton(boolean show) {
        if (show) {
            mbtnBack.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the button's layout space, so the title does not
            // shift.
            mbtnBack.setVisibility(View.INVISIBLE);
        }
    }

    public void showTitle(boolean show, int resId) {
        if (show) {
            mtvTitle.setVisibility(View.VISIBLE);
            mtvTitle.setText(resId);
        } else {
            mtvTitle.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Serializes with Gson and saves with apply, which writes to disk asynchronously. The returned
     * string is the same JSON that was stored.
     */
    public static String putBabyProfileTempForCreateBaby(BabyProfile babyProfile) {
        Gson gson = new Gson();
        String jsonString = gson.toJson(babyProfile, BabyProfile.class);

        BackendApi.getSharedPreferences().edit().putString(PREF_KEY_CREATE_BABY_PROFILE, jsonString).apply();
        return jsonString;
    }

    /**
     * Returns null when nothing is stored; otherwise it returns a new BabyProfile parsed from the
     * stored JSON on each call.
     */
    public static BabyProfile getBabyProfileTempForCreateBaby() {
        BabyProfile r = null;
        String temp = BackendApi.getSharedPreferences().getString(PREF_KEY_CREATE_BABY_PROFILE, null);
        if (temp == null) {
            r = null;
        } else {
            Gson gson = new Gson();
            r = gson.fromJson(temp, BabyProfile.class);
        }

        return r;
    }

    /**
     * Clears both parts of the draft: the preference JSON and the temp image file.
     */
    public static void removeBabyProfileTempForCreateBaby(Context context) {
        BackendApi.getSharedPreferences().edit().remove(PREF_KEY_CREATE_BABY_PROFILE).apply();
        ImageApi.removeTempImageFileCreateBaby(context);
    }

    @Override
    protected int getCurrentNavItemID() {
        return -1;
    }

    public void needUpdateCurrentBabyInfo() {
        // Passes the BabyListManager singleton's current item to onBabySelected.
        onBabySelected(BabyListManager.getInstance().getCurrentBabyListItem());
    }

    public boolean isNeedUpdateBabyList() {
        return isUpdateBabyList;
    }

    public void setNeedUpdateBabyList(boolean updateBabyList) {
        isUpdateBabyList = updateBabyList;
    }
}
