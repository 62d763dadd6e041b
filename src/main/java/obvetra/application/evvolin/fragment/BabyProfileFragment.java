/*
 * Shows the profile of the currently selected baby (picture, name, birth or due date, gender,
 * connected caregivers and upcoming anniversaries) and lets the user change the picture, invite
 * caregivers, cut relations, delete the baby or unregister. Data comes from BabyListManager's
 * current item, is copied into mBabyProfile, and is drawn by setDataFromExistUser and setList;
 * parents get the editing controls and other users mostly see the data read-only. Server calls run
 * in AsyncTasks that show a progress dialog, work on a worker thread, and then either redraw from
 * the refreshed current item or finish the activity through goNextAction. Deleting the baby and
 * disconnecting oneself both need the baby's name typed exactly, followed by a second
 * confirmation.
 */
package obvetra.application.evvolin.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import evvolin.imagepicker.ImagePicker;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

import obvetra.application.evvolin.EvvoLinUtils;
import obvetra.application.evvolin.ProfileActivity;
import obvetra.application.evvolin.R;
import obvetra.application.evvolin.SettingsActivity;
import obvetra.application.evvolin.Util;
import obvetra.application.evvolin.backend.api.Baby;
import obvetra.application.evvolin.backend.api.BabyListManager;
import obvetra.application.evvolin.backend.api.BackendApi;
import obvetra.application.evvolin.backend.api.BackendResult;
import obvetra.application.evvolin.backend.api.ImageApi;
import obvetra.application.evvolin.backend.api.User;
import obvetra.application.evvolin.backend.model.BabyProfile;
import obvetra.application.evvolin.backend.model.BabyProfileResult;
import obvetra.application.evvolin.backend.model.Image;
import obvetra.application.evvolin.backend.model.Relation;
import obvetra.application.evvolin.backend.model.UserProfile;
import obvetra.application.evvolin.data.anniversary.AnniversaryHelper;
import obvetra.application.evvolin.data.anniversary.AnniversaryItem;
import obvetra.application.evvolin.dialog.AnniversaryListDialog;
import obvetra.application.evvolin.iab_util.product.UnlockCaregiverProduct;
import obvetra.application.evvolin.model.BabyListItem;
import obvetra.application.evvolin.ui.CustomBitmapPool;

/**
 * Relies on mCallerActivity from ProfileFragment for navigation (fragmentReplace, finish), the
 * baby-list update flag and resources, and overrides the initData, setActivityToolbar and
 * onActivityResultListener hooks.
 */
public class BabyProfileFragment extends ProfileFragment {
    private static final String TAG = "BabyProfileFragment";

    /**
     * Current baby list entry; read in initData and read again from BabyListManager after
     * refreshes (goNextAction_changeImage, DeleteRelationTask), so later code draws the latest
     * server data.
     */
    private BabyListItem mCurrentBaby;

    /**
     * Built in onCreateView; setList refills the caregiver adapter and setButtonInviteCaregiver
     * reads its row count.
     */
    CaregiverListAdapter mCaregiverAdapter;
    AnniversaryListAdapter mAnniversaryListAdapter;

    private InputMethodManager mImManager;

    private View mainContent;


    private ListView lvCaregiver;
    private ListView lvAnniversary;
    private ImageView ivPicture;
    private View ly_inviteCaregiver;
    private Button btInviteCaregiver;
    private TextView tvAnniversaryMore;
    private View ly_anniversary;

    /**
     * Picture chosen in the image picker; set in onActivityResultListener, uploaded by
     * UpdateBabyProfileTask when the file exists, and deleted in onDestroy.
     */
    File tempBabyImageFile;

    /**
     * Editable copy converted from the current item's BabyProfileResult; UpdateBabyProfileTask
     * sends it and setDataFromExistUser draws it. It stays null when there is no current baby, and
     * setDataFromExistUser then returns without drawing.
     */
    private BabyProfile mBabyProfile;
    private UserProfile mUserProfile;

    /**
     * Tells UpdateBabyProfileTask to change the image list as well; set when a picture is picked
     * or removed, and cleared in goNextAction.
     */
    boolean isImageChanged = false;

    /**
     * True when the current user is a parent of this baby; it decides which edit, delete, invite
     * and per-row disconnect controls appear.
     */
    boolean isParent = false;

    /**
     * Caregiver caps read from integer resources in initData; the zero values hold only until
     * then. setButtonInviteCaregiver compares the caregiver row count against them.
     */
    private int MAX_INVITE_MEMBER_FOR_FREE = 0;
    private int MAX_INVITE_MEMBER_FOR_UNLOCKED = 0;

    @Override
    public void setActivityToolbar() {
        mCallerActivity.showBackButton(true);
    }

    @Override
    public void initData() {
        // Cached user; its id is matched against Relation user ids to find the user's own row in
        // setList and to spot a self-disconnect in DeleteRelationTask.
        mUserProfile = User.getCurrentUserFromCache();
        mCurrentBaby = BabyListManager.getInstance().getCurrentBabyListItem();
        if (mCurrentBaby != null) {
            // The parent flag and the profile copy come from the same list item, so they describe
            // the same baby.
            isParent = mCurrentBaby.isParent();
            //set old profile
            mBabyProfile = mCurrentBaby.getBabyProfileResult().toBabyProfile();
        }

        // Read from resources here, so both caps are set before onCreateView builds the invite
        // button.
        MAX_INVITE_MEMBER_FOR_FREE = mCallerActivity.getResources().getInteger(R.integer.max_invite_member_for_free);
        MAX_INVITE_MEMBER_FOR_UNLOCKED = mCallerActivity.getResources().getInteger(R.integer.max_invite_member_for_unlocked);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Uses isParent and mCurrentBaby from initData, which must already have run.
        View root = inflater.inflate(R.layout.babyprofile, container, false);

        mImManager = (InputMethodManager) mCallerActivity.getSystemService(Context.INPUT_METHOD_SERVICE);

        mainContent = root.findViewById(R.id.main_contents);
        // Tapping the background moves focus onto the content container, taking it away from any
        // focused view.
        mainContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainContent.requestFocus();
            }
        });


        ivPicture = (ImageView) root.findViewById(R.id.ivBabyPicture);
        ImageView ivPictureEdit = (ImageView) root.findViewById(R.id.ivBabyPictureEdit);


        //초기 데이터 설정.
        if (isParent) {
            // Only parents get a clickable picture area that opens the photo menu; other users
            // also lose the edit badge over the picture.
            View v = root.findViewById(R.id.layout_picture);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showPhotoSettingDialog();
                }
            });
        } else {
            ivPictureEdit.setVisibility(View.GONE);
        }


        // Draws picture, name, date line and gender from mBabyProfile before the lists below are
        // built.
        setDataFromExistUser(root);

        //기본 정보 수정 버튼.
        Button btEditBabyProfile = (Button) root.findViewById(R.id.btEditBabyProfile);
        // Editing the basic profile is open to parents only and replaces this fragment with the
        // edit fragment, keeping it on the back stack.
        if (!isParent) {
            btEditBabyProfile.setVisibility(View.GONE);
        } else {
            btEditBabyProfile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mCallerActivity.fragmentReplace(ProfileActivity.FRAGMENT_EDIT_BABY_PROFILE, true);
                }
            });
        }

        //삭제 버튼.
        final Relation[] relations = mCurrentBaby.getBabyProfileResult().getRelations();
        Button btDeleteBaby = (Button) root.findViewById(R.id.btDeleteBaby);
        // Only parents see the delete button. Which dialog it opens is decided at click time from
        // the relations array captured when the view was built.
        if (!isParent) {
            btDeleteBaby.setVisibility(View.GONE);
        } else {
            btDeleteBaby.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //나와의 연결이 아닌 연결이 한개 이상일 때
                    int count = 0;
                    // Counts every allowed relation, the user's own included. Example: relations
                    // [me allowed, grandma allowed, sitter not allowed] give 2, so the
                    // cannot-delete notice appears; with only the user's own allowed relation the
                    // count is 1 and the typed-name delete flow starts.
                    for (Relation r : relations) {
                        count += r.isAllowed() ? 1 : 0;
                    }

                    if (count > 1) {
                        showDialogCannotDeleteBaby();
                    } else {
                        showDialogDeleteBaby();
                    }
                }
            });
        }

        //나와 연결 끊기. ( 엄마 아빠가 나밖에 없으면 안됨 )
        int countParents = 0;
        // Counts relations whose type is exactly "mom" or "dad", whether or not they are allowed.
        for (Relation r : relations) {
            if ("mom".equals(r.getType()) || "dad".equals(r.getType()))
                countParents++;
        }
        Button btDisconnectBaby = (Button) root.findViewById(R.id.btDisconnectBaby);
        // A parent who is the only mom or dad loses the disconnect button, so a sole parent cannot
        // cut their own link here; non-parents always keep it. Example: one "mom" and one "dad"
        // relation give 2, so a parent sees the button.
        if (countParents <= 1 && isParent) {
            btDisconnectBaby.setVisibility(View.GONE);
        } else {
            btDisconnectBaby.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //나와 연결 끊기.
                    showDialogDisconnectRelationWithMe();
                }
            });
        }


        //보호자 routine.
        lvCaregiver = (ListView) root.findViewById(R.id.list_caregiver);
        // setList must come after the adapter is attached, because it fills mCaregiverAdapter and
        // notifies it.
        mCaregiverAdapter = new CaregiverListAdapter();
        lvCaregiver.setAdapter(mCaregiverAdapter);
        setList(relations);

        //보호자 초대
        ly_inviteCaregiver = root.findViewById(R.id.ly_inviteCaregiver);
        btInviteCaregiver = (Button) ly_inviteCaregiver.findViewById(R.id.inviteCaregiver);
        // The invite block is shown only to parents; non-parents get it hidden.
        if (isParent) {
            ly_inviteCaregiver.setVisibility(View.VISIBLE);

            // Runs after setList because it decides the button text and enabled state from the
            // adapter's row count.
            setButtonInviteCaregiver();

            // Set after setButtonInviteCaregiver, so this listener takes the place of the one
            // chosen there until the next setButtonInviteCaregiver call from onStart or
            // DeleteRelationTask.
            btInviteCaregiver.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mCallerActivity.fragmentReplace(ProfileActivity.FRAGMENT_INVITE_SELECT_CAREGIVER,true);
                }
            });
        } else {
            ly_inviteCaregiver.setVisibility(View.GONE);
        }

        // sync
        mCallerActivity.setNeedUpdateBabyList(true);


        //기념일 routine.
        ly_anniversary = (LinearLayout) root.findViewById(R.id.lyAnniversary);
        lvAnniversary = (ListView) ly_anniversary.findViewById(R.id.list_anniversary);
        // The adapter computes its anniversary list while it is constructed, from the current
        // baby's birth time; nothing in this fragment reloads it afterwards.
        mAnniversaryListAdapter = new AnniversaryListAdapter();
        lvAnniversary.setAdapter(mAnniversaryListAdapter);

        TextView tvAnniversaryMore = (TextView) ly_anniversary.findViewById(R.id.tvAnniversaryMore);
        // The "more" link opens the full anniversary dialog for this baby's id.
        tvAnniversaryMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialogAnniversaryList();
            }
        });
        // Hides the whole anniversary block when the adapter has no entries.
        updateAnniversaryViews();

        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        // onCreateView always sets this flag, so the first onStart after building the view
        // triggers a refresh. The purchase path in setButtonInviteCaregiver also sets it, so
        // coming back from settings refreshes again.
        if (mCallerActivity.isNeedUpdateBabyList()) {
            final ProgressDialog dialog = EvvoLinUtils.showCircleProgressDialog(mCallerActivity);
            // done() may be called off the main thread, so only the flag is cleared there and all
            // view work is posted with runOnUiThread.
            BabyListManager.getInstance().refreshInBackground(new BabyListManager.Callback() {
                @Override
                public void done() {
                    mCallerActivity.setNeedUpdateBabyList(false);//완료

                    mCallerActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Log.w(TAG, "synced! update ListView!");
                            // The refresh can finish after the activity is gone or the fragment is
                            // detached; in that case no views are touched and the progress dialog
                            // is not dismissed here.
                            if (!Util.isActivityAlive(mCallerActivity) || isDetached())
                                return;

                            if (dialog != null && dialog.isShowing())
                                dialog.dismiss();

                            // Reads mCurrentBaby and mBabyProfile again before anything else, so
                            // the text fields and caregiver rows below come from the refreshed
                            // data.
                            goNextAction_changeImage();

                            //데이터 업데이트 이후에 추가
                            setDataFromExistUser(mainContent);

                            //보호자 리스트 뷰 업데이트
                            Relation[] relations = mCurrentBaby.getBabyProfileResult().getRelations();
                            // Rebuilds caregiver rows from the refreshed relations; the invite
                            // button is redone only for parents, matching its visibility in
                            // onCreateView.
                            setList(relations);
                            if (isParent) {
                                setButtonInviteCaregiver();
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Rebuilds caregiver rows: the user's own relation first, whatever its allowed state, then
     * every other allowed relation in array order. getItemViewType treats position 0 as the user's
     * own row, so this order decides which row gets the own-account layout. Example: [sitter
     * allowed, me, grandpa not allowed] yields rows me, sitter.
     */
    private void setList(Relation[] relations) {
        //보호자 리스트 뷰
        mCaregiverAdapter.clear();
        // Set before any row is drawn, because getView reads it for permission tips and disconnect
        // buttons.
        mCaregiverAdapter.isParent(isParent);

        //나와 연결
        for (Relation r : relations) {
            if (r.getUser_oid().equals(mUserProfile.get_id())) {
                mCaregiverAdapter.addItem(r);
                // Stops at the first match, so a second relation with the same user id is not
                // added in this pass.
                break;
            }
        }

        for (Relation r : relations) {
            //나와 연결이 아닌 것만
            if (!r.getUser_oid().equals(mUserProfile.get_id())
                    && r.isAllowed()) {
                mCaregiverAdapter.addItem(r);
            }
        }

        // Without this notify the ListView would keep drawing the old rows after clear and
        // addItem.
        mCaregiverAdapter.notifyDataSetChanged();
    }

    /**
     * Chooses one of three button states from the row count, which includes the user's own row.
     * With a free cap of 3 and an unlocked cap of 6 as example values: 3 rows without the unlock
     * purchase send the user to the purchase settings; 6 rows with the purchase disable the button
     * with a full message; 4 rows with the purchase keep the normal invite flow.
     */
    private void setButtonInviteCaregiver() {

        if (mCaregiverAdapter.getCount() >= MAX_INVITE_MEMBER_FOR_FREE && !UnlockCaregiverProduct.hasBabyWithUnlockCaregiver()) {
            //무료 인원 이상 초대. 이때는 결제할 수 있게 설정화면으로 이동.
            btInviteCaregiver.setEnabled(true);
            // The free cap is put into the message, so the text names how many caregivers are
            // allowed without the purchase.
            btInviteCaregiver.setText(getString(R.string.info_full_caregiver_with_n_persons_for_free, MAX_INVITE_MEMBER_FOR_FREE));
            btInviteCaregiver.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens SettingsActivity with PREFERENCE_SCREEN_KEY set to the in-app purchase
                    // screen key, and flags the baby list for refresh so onStart reloads it on
                    // return.
                    Context context = getActivity().getApplicationContext();
                    Intent intent = new Intent(context, SettingsActivity.class);
                    intent.putExtra("PREFERENCE_SCREEN_KEY", getActivity().getString(R.string.pref_key_screen_for_iab));
                    startActivity(intent);
                    mCallerActivity.setNeedUpdateBabyList(true);
                }
            });
        } else if (mCaregiverAdapter.getCount() >= MAX_INVITE_MEMBER_FOR_UNLOCKED) {
            //구매 했음에도 불구 최대 인원 이상 초대. 문구와 버튼비활성화.
            btInviteCaregiver.setEnabled(false);
            btInviteCaregiver.setText(getString(R.string.info_full_caregiver_with_n_persons_for_unlocked, MAX_INVITE_MEMBER_FOR_UNLOCKED));
            // The listener is removed to match the disabled state, and the message names the
            // unlocked cap.
            btInviteCaregiver.setOnClickListener(null);
        } else {
            btInviteCaregiver.setEnabled(true);
            btInviteCaregiver.setText(R.string.tr_profile_detailParentsInviteCaregiver);
            btInviteCaregiver.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Below both caps the button leads to the caregiver invitation fragment,
                    // keeping this one on the back stack.
                    mCallerActivity.fragmentReplace(ProfileActivity.FRAGMENT_INVITE_SELECT_CAREGIVER,true);
                }
            });
        }
    }

    /**
     * Draws into views looked up under the given root. onStart passes mainContent, so tvName,
     * tvBirthday and ivGender must sit inside main_contents for the refreshed values to show.
     */
    private void setDataFromExistUser(View root) {
        if (mBabyProfile == null) {
            return;
        }

        boolean useDefaultIcon = true;
        //이미지 데이터 설정
        File defaultIcon = mCurrentBaby.getDownloadedImageForIcon();
        if (defaultIcon != null && defaultIcon.exists()) {
            Glide.with(this).load(defaultIcon)
                    .bitmapTransform(new CropCircleTransformation(new CustomBitmapPool()))
                    .signature(new StringSignature(String.valueOf(defaultIcon.lastModified())))
                    .into(ivPicture);
            useDefaultIcon = false;
        }

        // With no downloaded file, or one that no longer exists, the default icon is loaded, also
        // cropped to a circle.
        if (useDefaultIcon) {
            Glide.with(this).load(R.drawable.icn_profile_default)
                    .bitmapTransform(new CropCircleTransformation(new CustomBitmapPool()))
                    .into(ivPicture);
        }


        ((TextView) root.findViewById(R.id.tvName)).setText(mBabyProfile.getName());

        TextView tvBirthday = (TextView) root.findViewById(R.id.tvBirthday);
        // Dates arrive as yyyyMMdd strings; for example "20210315" parses to 15 March 2021 at
        // local midnight, and getBirthDateFormatForPref formats those millis.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd");
        try {
            // Babies that are born show the birthday with the birth suffix; unborn babies show the
            // due date with the before-birth suffix.
            if (mBabyProfile.isWas_born())
                tvBirthday.setText(BabyListItem.getBirthDateFormatForPref(dateFormat.parse(mBabyProfile.getBirthday()).getTime())
                        + " " + mCallerActivity.getResources().getString(R.string.tr_generic_birth));
            else {
                tvBirthday.setText(BabyListItem.getBirthDateFormatForPref(dateFormat.parse(mBabyProfile.getDue_date()).getTime())
                        + " " + mCallerActivity.getResources().getString(R.string.tr_generic_before_birth));
            }
        } catch (ParseException e) {
            // On a parse failure the raw birthday text is shown, even when it was the due date
            // that failed to parse.
            e.printStackTrace();
            tvBirthday.setText(mBabyProfile.getBirthday());
        }
        ((ImageView) root.findViewById(R.id.ivGender))
                .setImageResource(BabyListItem.getBabySexDrawable(mBabyProfile.getGender()));
    }

    /**
     * Item 0 asks the host ProfileActivity to fetch a photo, and the result comes back through
     * onActivityResultListener; item 1 removes the current picture. The cast requires the fragment
     * to be hosted by ProfileActivity.
     */
    private void showPhotoSettingDialog() {
        AlertDialog.Builder ab = new AlertDialog.Builder(mCallerActivity);
        ab.setTitle(R.string.photo_setting);
        ab.setSingleChoiceItems(R.array.photo_setting, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                switch (whichButton) {
                    case 0:
                        ((ProfileActivity)getActivity()).getPhoto();
                        break;
                    case 1:
                        removePhoto();
                        break;
                }
                // Dismissed after either choice, so the single-choice list never stays open with a
                // checked item.
                dialog.dismiss();
            }
        });
        ab.show();
    }

    /**
     * Clears the picture locally first so the default icon shows at once, then sends the profile
     * with isImageChanged set. When no temp file exists at that point, UpdateBabyProfileTask sends
     * an empty image array.
     */
    private void removePhoto() {
        ImageApi.removeTempImageFileCreateBaby(mCallerActivity);
        Util.showToast(mCallerActivity, getString(R.string.removed));

        // Clearing the cached icon and images keeps a later redraw from the list item from showing
        // the old picture before the server answers.
        mCurrentBaby.setDownloadedImageForIcon(null);
        mCurrentBaby.getBabyProfileResult().setImages(null);
        Glide.with(this).load(R.drawable.icn_profile_default)
                .bitmapTransform(new CropCircleTransformation(new CustomBitmapPool()))
                .into(ivPicture);

        isImageChanged = true;
        UpdateBabyProfileTask task = new UpdateBabyProfileTask();
        task.execute(mBabyProfile);
    }

    /**
     * Confirms cutting another caregiver's relation; relation.id is that caregiver's user id,
     * which DeleteRelationTask takes as its second argument.
     */
    private void showDialogDisconnectRelation(final RelationItem relation) {
        final Dialog dialog = new Dialog(mCallerActivity, R.style.customDialogTheme);
        dialog.setContentView(R.layout.dialog_twobutton_warning);
        TextView tvTitle = (TextView) dialog.findViewById(R.id.dialog_title);
        TextView tvMsg = (TextView) dialog.findViewById(R.id.dialog_msg);
        tvTitle.setText(getResources().getString(R.string.tr_notification_discoonect_dialog_title, relation.name));
        tvMsg.setText(R.string.tr_notification_discoonect_dialog_message);
        ImageButton btCancel = (ImageButton) dialog.findViewById(R.id.btCancel);
        ImageButton btOk = (ImageButton) dialog.findViewById(R.id.btOk);


        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        btOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                DeleteRelationTask deleteRelationTask = new DeleteRelationTask();
                // DeleteRelationTask expects the baby id first and the user id second.
                deleteRelationTask.execute(mBabyProfile.get_id(), relation.id);
            }
        });
        dialog.show();
    }

    /**
     * Second, non-cancelable confirmation for cutting the user's own relation. It swaps the
     * image-button row for the text-button row of the shared warning layout.
     */
    private void showDialogReallyDisconnect() {
        final Dialog dialog = new Dialog(mCallerActivity, R.style.customDialogTheme);
        dialog.setContentView(R.layout.dialog_twobutton_warning);
        dialog.setCancelable(false);
        TextView tvTitle = (TextView) dialog.findViewById(R.id.dialog_title);
        TextView tvMsg = (TextView) dialog.findViewById(R.id.dialog_msg);
        tvTitle.setText(getString(R.string.disconnect_req, mBabyProfile.getName()));
        tvMsg.setVisibility(View.GONE);

        //imagebutton hide
        dialog.findViewById(R.id.ly_imagebutton).setVisibility(View.GONE);
        //button show
        dialog.findViewById(R.id.ly_button).setVisibility(View.VISIBLE);
        Button btCancel = (Button) dialog.findViewById(R.id.btCancel_button);
        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        Button btOk = (Button) dialog.findViewById(R.id.btOk_button);
        btOk.setText(R.string.disconnect);
        btOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                DeleteRelationTask deleteRelationTask = new DeleteRelationTask();
                // Passes the user's own id, which DeleteRelationTask recognises and answers by
                // finishing the activity.
                deleteRelationTask.execute(mBabyProfile.get_id(), mUserProfile.get_id());
            }
        });
        dialog.show();
    }

    /**
     * First step of a self-disconnect: the user must type the baby's exact name (case-sensitive,
     * not trimmed) before the final confirmation. A mismatch only shows a toast and keeps this
     * dialog open.
     */
    private void showDialogDisconnectRelationWithMe() {

        final String disconnectCondition = mBabyProfile.getName();

        final Dialog dialog = new Dialog(mCallerActivity, R.style.customDialogTheme);
        dialog.setContentView(R.layout.dialog_twobutton_delete);
        TextView tvTitle = (TextView) dialog.findViewById(R.id.dialog_title);
        tvTitle.setText(getResources().getString(R.string.tr_notification_disconnect_me_dialog_title, disconnectCondition));

        TextView tvMsg = (TextView) dialog.findViewById(R.id.dialog_msg);
        // Users for whom doesCurrentUserHaveRole is true get a different warning text.
        if (UnlockCaregiverProduct.doesCurrentUserHaveRole()) {
            tvMsg.setText(R.string.tr_notification_disconnect_me_dialog_message_for_unlocked);
        } else {
            tvMsg.setText(R.string.tr_notification_discoonect_me_dialog_message);
        }
        final EditText babyNameEdit = (EditText) dialog.findViewById(R.id.etDelete);
        // The hint shows the name to type, so the user sees exactly what must be entered.
        babyNameEdit.setHint(disconnectCondition);
        ((TextView) dialog.findViewById(R.id.text_action)).setText(R.string.edittext_disconnect_baby);
        ((TextView) dialog.findViewById(R.id.dialog_info)).setText(R.string.input_baby_name_for_disconnect);
        Button btCancel = (Button) dialog.findViewById(R.id.btCancel);
        Button btOk = (Button) dialog.findViewById(R.id.btOk);

        btOk.setText(R.string.disconnect);

        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        btOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String babyname = babyNameEdit.getText().toString();
                // The length check rejects empty input even when the baby's name is itself empty,
                // which equals alone would accept.
                if (babyname.length() > 0 && disconnectCondition.equals(babyname)) {
                    dialog.dismiss();
                    showDialogReallyDisconnect();
                } else {
                    Util.showToast(mCallerActivity, getResources().getString(R.string.not_inputed_baby_name, disconnectCondition));
                }
            }
        });
        dialog.show();
    }

    /**
     * First step of deleting the baby: the exact name must be typed before showDialogReallyDelete.
     * It uses the same delete layout as the self-disconnect dialog, with its default texts.
     */
    private void showDialogDeleteBaby() {

        final String deleteCondition = mBabyProfile.getName();

        final Dialog dialog = new Dialog(mCallerActivity, R.style.customDialogTheme);
        dialog.setContentView(R.layout.dialog_twobutton_delete);
        TextView tvTitle = (TextView) dialog.findViewById(R.id.dialog_title);
        tvTitle.setText(getResources().getString(R.string.tr_notification_delete_baby_dialog_title, deleteCondition));
        final EditText babyNameEdit = (EditText) dialog.findViewById(R.id.etDelete);
        babyNameEdit.setHint(deleteCondition);
        Button btCancel = (Button) dialog.findViewById(R.id.btCancel);
        Button btOk = (Button) dialog.findViewById(R.id.btOk);

        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        btOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String babyname = babyNameEdit.getText().toString();
                // As in the disconnect dialog, empty input never passes, and a wrong name shows a
                // toast naming the expected text.
                if (babyname.length() > 0 && deleteCondition.equals(babyname)) {
                    dialog.dismiss();
                    showDialogReallyDelete();
                } else {
                    Util.showToast(mCallerActivity, getResources().getString(R.string.not_inputed_baby_name, deleteCondition));
                }
            }
        });
        dialog.show();
    }

    /**
     * Final, non-cancelable confirmation before DeleteBabyProfileTask runs; it uses the
     * text-button row of the warning layout.
     */
    private void showDialogReallyDelete() {
        final Dialog dialog = new Dialog(mCallerActivity, R.style.customDialogTheme);
        dialog.setContentView(R.layout.dialog_twobutton_warning);
        dialog.setCancelable(false);
        TextView tvTitle = (TextView) dialog.findViewById(R.id.dialog_title);
        TextView tvMsg = (TextView) dialog.findViewById(R.id.dialog_msg);
        tvTitle.setText(getString(R.string.delete_req, mBabyProfile.getName()));
        tvMsg.setVisibility(View.GONE);

        //imagebutton hide
        dialog.findViewById(R.id.ly_imagebutton).setVisibility(View.GONE);
        //button show
        dialog.findViewById(R.id.ly_button).setVisibility(View.VISIBLE);
        Button btCancel = (Button) dialog.findViewById(R.id.btCancel_button);
        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        Button btOk = (Button) dialog.findViewById(R.id.btOk_button);
        btOk.setText(R.string.delete);
        btOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                DeleteBabyProfileTask task = new DeleteBabyProfileTask();
                // DeleteBabyProfileTask takes no arguments; it reads the baby id from
                // mCurrentBaby.
                task.execute();
            }
        });
        dialog.show();
    }

    /**
     * Tells a parent the baby cannot be deleted while other allowed relations exist; it has only a
     * single OK button.
     */
    private void showDialogCannotDeleteBaby() {
        final Dialog dialog = new Dialog(mCallerActivity, R.style.customDialogTheme);
        dialog.setContentView(R.layout.dialog_onebutton_notice);
        TextView tvTitle = (TextView) dialog.findViewById(R.id.dialog_title);
        TextView tvMsg = (TextView) dialog.findViewById(R.id.dialog_msg);
        tvTitle.setText(getResources().getString(R.string.tr_notification_disconnect_cant));
        tvMsg.setVisibility(View.GONE);
        ImageButton btOk = (ImageButton) dialog.findViewById(R.id.btOk);
        btOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void showErrorToast(View focusedView, String message) {
        Toast toast = Toast.makeText(mCallerActivity, message, Toast.LENGTH_SHORT);
        toast.show();
        focusedView.hasFocus();
    }


    /**
     * The null check covers calls made before the adapter exists; zero entries hide the block.
     */
    private void updateAnniversaryViews() {
        if (mAnniversaryListAdapter != null && mAnniversaryListAdapter.getCount() > 0) {
            ly_anniversary.setVisibility(View.VISIBLE);
        } else {
            ly_anniversary.setVisibility(View.GONE);
        }
    }

    private void showDialogAnniversaryList() {
        // The dialog gets only the baby id and loads its own list.
        AnniversaryListDialog.Builder builder = new AnniversaryListDialog.Builder(getActivity());
        builder.setBabyId(mCurrentBaby.getBabyId())
                .show();
    }

    /**
     * Shown after the last baby has been deleted, and cannot be cancelled. The left button,
     * labelled as entering baby info, just finishes the activity through goNextAction; the right
     * one opens the unregister dialog and passes this dialog along so both can close together.
     */
    private void showNoBabySelectMenuDialog() {
        final Dialog dialog = new Dialog(getActivity(), R.style.customDialogThemeWithBackgroundTransparent);
        dialog.setContentView(R.layout.dialog_twobutton_buttonstyle);
        dialog.setCancelable(false);
        TextView tvTitle = (TextView) dialog.findViewById(R.id.dialog_title);
        TextView tvMsg = (TextView) dialog.findViewById(R.id.dialog_msg);
        tvTitle.setText(getString(R.string.dialog_notConnectedBaby));
        tvMsg.setVisibility(View.GONE);
        Button btCancel = (Button) dialog.findViewById(R.id.btCancel_button);
        btCancel.setText(getString(R.string.input_baby_info));
        // getColor(int) on Resources is the older call without a theme parameter, deprecated on
        // newer platform levels.
        btCancel.setTextColor(getResources().getColor(R.color.text_clickable_primaryblue));
        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                goNextAction();
            }
        });
        Button btOk = (Button) dialog.findViewById(R.id.btOk_button);
        btOk.setText(getString(R.string.unregister));
        (dialog.findViewById(R.id.btOk_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showUnregisterDialog(dialog);
            }
        });
        dialog.show();
    }

    /**
     * Unregistering requires typing the keyword string exactly. afterTextChanged enables OK only
     * on an exact match, and the click handler checks again before starting UnregisterTask.
     */
    private void showUnregisterDialog(final Dialog beforeDialog) {

        final String deleteCondition = getString(R.string.delete_account_check_keyword);

        final Dialog dialog = new Dialog(mCallerActivity, R.style.customDialogTheme);
        dialog.setContentView(R.layout.dialog_twobutton_unregister);
        TextView tvInfo = (TextView) dialog.findViewById(R.id.dialog_info);
        tvInfo.setText(getString(R.string.unregister_dialog_input_delete, getString(R.string.delete_account_check_keyword)));
        final Button btCancel = (Button) dialog.findViewById(R.id.btCancel);
        final Button btOk = (Button) dialog.findViewById(R.id.btOk);

        // Starts disabled, so OK cannot be pressed before anything has been typed.
        btOk.setEnabled(false);

        final EditText editText = (EditText) dialog.findViewById(R.id.etDelete);
        editText.setHint(deleteCondition);
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after every edit, so deleting one character from a matching text disables
                // OK again.
                if (deleteCondition.equals(editText.getText().toString())) {
                    btOk.setEnabled(true);
                } else {
                    btOk.setEnabled(false);
                }
            }
        });


        btCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        btOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String inputText = editText.getText().toString();
                if (inputText.length() > 0 && deleteCondition.equals(inputText)) {
                    // UnregisterTask gets this dialog and the menu dialog so it can close both on
                    // success; after a failure both stay open.
                    final UnregisterTask task = new UnregisterTask(dialog, beforeDialog);
                    task.execute(mUserProfile);
                }
            }
        });
        dialog.show();
    }

    /**
     * Holds RelationItem rows and renders two layouts: the user's own row, with a button that
     * opens the user's account editor, and rows of other caregivers, with an account-info popup
     * and, for parents, a disconnect button.
     */
    class CaregiverListAdapter extends BaseAdapter {
        private ArrayList<RelationItem> caregivers = new ArrayList<RelationItem>();
        public static final int TYPE_ME = 0;
        public static final int TYPE_OTHER = 1;
        public static final int TYPE_MAX = 2;
        /**
         * Copied from the fragment's isParent by setList.
         */
        boolean isParent;

        public CaregiverListAdapter() {
        }

        public void isParent(boolean isP) {
            isParent = isP;
        }

        @Override
        public int getCount() {
            return caregivers.size();
        }

        /**
         * Two view types make the ListView keep separate recycle pools, so a recycled row always
         * has the layout of its type.
         */
        @Override
        public int getViewTypeCount() {
            return TYPE_MAX;
        }

        @Override
        public int getItemViewType(int position) {
            // Position 0 is always the user's own row, which setList guarantees by adding it
            // first.
            if (position == 0)
                return CaregiverListAdapter.TYPE_ME;
            else
                return CaregiverListAdapter.TYPE_OTHER; //other person
        }

        @Override
        public Object getItem(int position) {
            return caregivers.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        // 지정한 위치(position)에 있는 데이터 리스트 출력을 위한 View를 생성하여 반환
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Context context = parent.getContext();

            RelationItem item = caregivers.get(position);
            int type = getItemViewType(position);

            ViewHolder holder;
            // A new row gets its listeners here; the recycled branch below only resets the
            // disconnect button.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                holder = new ViewHolder();
                switch (type) {
                    case TYPE_ME:
                        convertView = inflater.inflate(R.layout.caregiver_list_item_me, parent, false);
                        holder.tvName = (TextView) convertView.findViewById(R.id.tvName);
                        holder.tvRelation = (TextView) convertView.findViewById(R.id.tvRelation);
                        holder.btAccountInfo = (Button) convertView.findViewById(R.id.btAccountInfo);

                        holder.btAccountInfo.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Opens ProfileActivity on the user-profile editing fragment and
                                // waits for a result under REQUEST_CODE_FOR_USER_PROFILE, received
                                // by the hosting activity.
                                Intent intent = new Intent(getActivity(), ProfileActivity.class);
                                intent.putExtra("extra_fragment_id", ProfileActivity.FRAGMENT_EDIT_USER_PROFILE);
                                getActivity().startActivityForResult(intent, ProfileActivity.REQUEST_CODE_FOR_USER_PROFILE);
                            }
                        });
                        break;
                    case TYPE_OTHER:
                        convertView = inflater.inflate(R.layout.caregiver_list_item, parent, false);
                        holder.tvName = (TextView) convertView.findViewById(R.id.tvName);
                        holder.tvRelation = (TextView) convertView.findViewById(R.id.tvRelation);
                        holder.btAccountInfo = (Button) convertView.findViewById(R.id.btAccountInfo);

                        //account info
                        String accountInfoMessage = null;
                        // Maps the provider code to a login label; any other code leaves the
                        // message null, so no info listener is attached to that row.
                        if (item.providerAccount != null) {
                            switch (item.providerAccount) {
                                case "facebook":
                                    accountInfoMessage = getString(R.string.s_account_type_is_s, item.name, getString(R.string.facebook_login));
                                    break;
                                case "naver":
                                    accountInfoMessage = getString(R.string.s_account_type_is_s, item.name, getString(R.string.naver_login));
                                    break;
                                case "email":
                                    accountInfoMessage = getString(R.string.s_account_type_is_s, item.name, getString(R.string.email_login));
                                    break;
                            }
                            if (!TextUtils.isEmpty(accountInfoMessage)) {
                                // Parents viewing the row also get a permission tip: one for
                                // parent relations, or one for a relation type of "family" or
                                // "sitter"; other types get no tip.
                                if (isParent) {
                                    if (item.relTypeParent) {//parent
                                        accountInfoMessage += "\n\n" + getString(R.string.tip_about_relation_permission_for_parent);
                                    } else if ("family".equals(item.relationCode)) {
                                        accountInfoMessage += "\n\n" + getString(R.string.tip_about_relation_permission_for_family);
                                    } else if ("sitter".equals(item.relationCode)) {
                                        accountInfoMessage += "\n\n" + getString(R.string.tip_about_relation_permission_for_sitter);
                                    }
                                }

                                // A final copy is needed because the anonymous listener can only
                                // capture final or effectively final locals.
                                final String finalAccountInfoMessage = accountInfoMessage;
                                holder.btAccountInfo.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                        builder.setTitle(R.string.account_info);
                                        builder.setMessage(finalAccountInfoMessage);
                                        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                dialog.dismiss();
                                            }
                                        });
                                        builder.show();
                                    }
                                });
                            }
                        }


                        //연결끊기 : 나와의 연결, 부모는 제외.
                        Button btDisconnect = (Button) convertView.findViewById(R.id.btDisconnect);
                        // Parents can disconnect caregivers who are not parents. The RelationItem
                        // rides on the button tag so one shared listener serves every row.
                        if (isParent && !item.relTypeParent) {
                            btDisconnect.setTag(item);
                            btDisconnect.setOnClickListener(mRelationDisconnectListener);
                        } else {
                            btDisconnect.setVisibility(View.GONE);
                        }
                        break;
                }
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
                // A recycled row for another caregiver may have shown a different person, so the
                // tag and visibility are set again. A cleared tag makes the shared listener ignore
                // clicks.
                if (type == TYPE_OTHER) {
                    Button btDisconnect = (Button) convertView.findViewById(R.id.btDisconnect);
                    if (isParent && !item.relTypeParent) {
                        btDisconnect.setTag(item);
                        btDisconnect.setOnClickListener(mRelationDisconnectListener);
                        btDisconnect.setVisibility(View.VISIBLE);
                    } else {
                        btDisconnect.setTag(null);
                        btDisconnect.setVisibility(View.GONE);
                    }
                }
            }
            //owner
            holder.tvName.setText(item.name);
            // Name and relation label are set on every call, for new and recycled rows alike.
            holder.tvRelation.setText(item.relationView);

            return convertView;
        }

        /**
         * Copies only what the rows need; the relation type gives both the localized label and the
         * parent flag through BabyListItem.
         */
        public void addItem(Relation r) {
            RelationItem i = new RelationItem();
            i.name = r.getName();
            i.id = r.getUser_oid();
            i.relationCode = r.getType();
            i.providerAccount = r.getAccount_provider();
            i.relationView = BabyListItem.getRelationCaregiver(mCallerActivity, r.getType());
            i.relTypeParent = BabyListItem.isParent(r.getType());
            caregivers.add(i);
        }

        public void clear() {
            caregivers.clear();
        }


    }


    /**
     * Shared by all disconnect buttons; a null tag, as set on hidden buttons, makes the click do
     * nothing.
     */
    private View.OnClickListener mRelationDisconnectListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            RelationItem relation = (RelationItem) v.getTag();
            if (relation != null)
                showDialogDisconnectRelation(relation);
        }
    };

    /**
     * Caches a row's views and is stored as the row tag, so recycled rows skip findViewById.
     * AnniversaryListAdapter declares its own nested ViewHolder, which hides this one inside that
     * class.
     */
    public static class ViewHolder {
        public TextView tvName;
        public TextView tvRelation;
        public Button btAccountInfo;
    }


    /**
     * Sends the given profile to the server, first uploading or clearing the picture when
     * isImageChanged is set, and on success shows the refreshed icon.
     */
    class UpdateBabyProfileTask extends AsyncTask<BabyProfile, String, BackendResult<BabyProfileResult>> {
        ProgressDialog progress;

        @Override
        protected void onPreExecute() {
            // The progress dialog is kept in a field so onPostExecute can dismiss it on both
            // success and error.
            progress = EvvoLinUtils.showCircleProgressDialog(mCallerActivity);
        }

        @Override
        protected BackendResult<BabyProfileResult> doInBackground(BabyProfile... params) {
            BabyProfile baby = params[0];

            if (isImageChanged) {
                //이미지 업로드.
                if (tempBabyImageFile != null && tempBabyImageFile.exists()) {
                    BackendResult<Image> iRet = ImageApi.uploadBabyImage(tempBabyImageFile);
                    if (iRet.isOk()) {
                        Image img = iRet.getData();

                        baby.setImages(new Image[]{img});
                    } else {
                        // A failed upload skips the profile update and its error is returned.
                        return (BackendResult) iRet;
                    }
                } else {
                    baby.setImages(new Image[0]);
                }
            }


            // The profile update runs only after a successful upload or when no image change is
            // pending.
            BackendResult<BabyProfileResult> ret = Baby.updateBabyProfile(baby);
            // The list is refreshed on the worker thread, so goNextAction_changeImage in
            // onPostExecute reads updated data without blocking the UI.
            if (ret.isOk()) {
                //Update

                BabyListManager.getInstance().refresh();
            }
            return ret;
        }

        @Override
        protected void onProgressUpdate(String... values) {
        }

        @Override
        protected void onPostExecute(BackendResult<BabyProfileResult> ret) {
            progress.dismiss();
            // On success the icon is redrawn from the refreshed item; otherwise BackendApi shows
            // its default error toast.
            if (ret.isOk()) {
                goNextAction_changeImage();
            } else {
                BackendApi.defaultCheckErrorAndToast(mCallerActivity, ret.getBackendError());
            }
        }
    }

    /**
     * Deletes the user's account on the server; on success it clears local data and shows a final
     * notice whose OK closes the activity.
     */
    class UnregisterTask extends AsyncTask<UserProfile, Void, BackendResult<Void>> {
        Dialog firstDialog;
        Dialog secondDialog;
        ProgressDialog progress;

        public UnregisterTask(Dialog first, Dialog second) {
            firstDialog = first;
            secondDialog = second;
        }

        @Override
        protected void onPreExecute() {
            progress = EvvoLinUtils.showCircleProgressDialog(mCallerActivity);
        }

        @Override
        protected BackendResult<Void> doInBackground(UserProfile... params) {
            // The call gets its user from elsewhere, not from the task argument.
            return User.unRegister();
        }

        @Override
        protected void onPostExecute(BackendResult<Void> ret) {
            progress.dismiss();
            if (ret.isOk()) {
                // Both dialogs are closed only after the server confirms the account deletion.
                firstDialog.dismiss();
                secondDialog.dismiss();

                // 탈퇴 버튼 누른 횟수 측정.
                Answers.getInstance().logCustom(new CustomEvent("DeleteAccount"));

                // Clears locally stored user and baby data through BackendApi with all four flags
                // set, before the done notice appears.
                BackendApi.deleteUserAndBabyDatas(mCallerActivity.getApplicationContext(), true, true, true, true);
                final Dialog dialog = new Dialog(mCallerActivity, R.style.customDialogTheme);
                dialog.setContentView(R.layout.dialog_onebutton_notice);
                dialog.setCancelable(false);
                TextView tvTitle = (TextView) dialog.findViewById(R.id.dialog_title);
                TextView tvMsg = (TextView) dialog.findViewById(R.id.dialog_msg);
                tvTitle.setText(R.string.unregister_done);
                // The message line is blanked, so the notice shows only its title.
                tvMsg.setText("");
                ImageButton btOk = (ImageButton) dialog.findViewById(R.id.btOk);
                btOk.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                        goNextAction();
                    }
                });
                dialog.show();
            } else {
                BackendApi.defaultCheckErrorAndToast(mCallerActivity, ret.getBackendError());
            }
        }
    }

    /**
     * Expects params[0] as the baby id and params[1] as the user id of the relation to cut.
     */
    class DeleteRelationTask extends AsyncTask<String, Void, BackendResult<Void>> {
        ProgressDialog progress;
        String disconnectId;

        @Override
        protected void onPreExecute() {
            progress = EvvoLinUtils.showCircleProgressDialog(mCallerActivity);
        }

        @Override
        protected BackendResult<Void> doInBackground(String... params) {
            // Kept for onPostExecute, which decides between closing the screen and redrawing the
            // list.
            disconnectId = params[1];

            BackendResult<Void> ret = Baby.deleteRelation(params[0], params[1]);
            // The list is refreshed only after a successful delete, so on error the current item
            // still holds the old relations.
            if (ret.isOk()) {
                //Updating...
                BabyListManager.getInstance().refresh();
            }
            return ret;
        }

        @Override
        protected void onPostExecute(BackendResult<Void> ret) {
            progress.dismiss();
            if (ret.isOk()) {

                //삭제한 사용자가 나인지 아닌지에 따라 완료 후처리가 달라진다.

                if (disconnectId.equals(mUserProfile.get_id())) {
                    // The user cut their own link to this baby, so the screen closes.
                    goNextAction();
                } else {
                    //보호자 리스트 갱신
                    mCurrentBaby = BabyListManager.getInstance().getCurrentBabyListItem();
                    // Reads the refreshed current item and rebuilds the rows and the invite button
                    // from its relations.
                    Relation[] relations = mCurrentBaby.getBabyProfileResult().getRelations();
                    setList(relations);
                    setButtonInviteCaregiver();
                }
            } else {
                //error
                BackendApi.defaultCheckErrorAndToast(mCallerActivity, ret.getBackendError());
            }
        }
    }

    /**
     * Deletes the current baby on the server, then either closes the screen or, if no babies
     * remain, offers to enter a baby or to unregister.
     */
    class DeleteBabyProfileTask extends AsyncTask<BabyProfile, Void, BackendResult<Void>> {
        ProgressDialog progress;

        @Override
        protected void onPreExecute() {
            progress = EvvoLinUtils.showCircleProgressDialog(mCallerActivity);
        }

        @Override
        protected BackendResult<Void> doInBackground(BabyProfile... params) {

            // Uses mCurrentBaby's id instead of params; the refresh below runs whether the delete
            // succeeded or not.
            BackendResult<Void> ret = Baby.deleteBabyProfile(mCurrentBaby.getBabyId());
            //삭제하고 새로 갱신.
            BabyListManager.getInstance().refresh();
            return ret;
        }

        @Override
        protected void onPostExecute(BackendResult<Void> ret) {
            progress.dismiss();
            if (ret.isOk()) {
                // Tells the host activity that the current baby info must be reloaded.
                mCallerActivity.needUpdateCurrentBabyInfo();

                // With babies left, a removal notice leads to goNextAction; with none, the no-baby
                // menu opens instead.
                if (BabyListManager.getInstance().isExistBabies()) {
                    final Dialog dialog = new Dialog(mCallerActivity, R.style.customDialogTheme);
                    dialog.setContentView(R.layout.dialog_onebutton_notice);
                    dialog.setCancelable(false);
                    TextView tvTitle = (TextView) dialog.findViewById(R.id.dialog_title);
                    TextView tvMsg = (TextView) dialog.findViewById(R.id.dialog_msg);
                    tvTitle.setText(R.string.removed);
                    tvMsg.setText("");
                    ImageButton btOk = (ImageButton) dialog.findViewById(R.id.btOk);
                    btOk.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            goNextAction();
                        }
                    });
                    dialog.show();
                } else {
                    showNoBabySelectMenuDialog();
                }
            } else {
                //error
                BackendApi.defaultCheckErrorAndToast(mCallerActivity, ret.getBackendError());
            }
        }
    }

    /**
     * Shows the anniversaries AnniversaryHelper returns for this baby. Its fields are set during
     * construction, so mCurrentBaby and a context must be available when it is created.
     */
    class AnniversaryListAdapter extends BaseAdapter {

        /**
         * The helper is obtained for this baby's birth time in the current timezone.
         */
        private AnniversaryHelper helper = AnniversaryHelper.getInstance(getContext(),
                mCurrentBaby.getBabyProfileResult().getBirthMillisInCurrentTimezone());
        /**
         * Asks for the next anniversaries from the current time with a count of 2, so the result
         * is fixed at the moment the adapter is built.
         */
        private ArrayList<AnniversaryItem> anniversaryList = helper.getNextAnniversaries(System.currentTimeMillis(), 2);

        boolean isParent;

        public AnniversaryListAdapter() {
        }

        @Override
        public int getCount() {
            // A null list counts as empty, which makes updateAnniversaryViews hide the block.
            if (anniversaryList == null)
                return 0;
            return anniversaryList.size();
        }

        @Override
        public Object getItem(int position) {
            if (anniversaryList == null)
                return null;
            return anniversaryList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        // 지정한 위치(position)에 있는 데이터 리스트 출력을 위한 View를 생성하여 반환
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            Context context = parent.getContext();

            // Uses the nested ViewHolder with day and date views, not the caregiver one.
            AnniversaryItem item = anniversaryList.get(position);

            ViewHolder holder;
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.list_item_anniversary_short, parent, false);
                holder = new ViewHolder();
                holder.tvDays = (TextView) convertView.findViewById(R.id.tvDays);
                holder.tvDate = (TextView) convertView.findViewById(R.id.tvDate);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            //data
            if (item != null) {
                holder.tvDays.setText(item.title);
                holder.tvDate.setText(item.date);
            }


            return convertView;
        }

        /**
         * Empties the list in place; the ListView only sees the change after notifyDataSetChanged.
         */
        public void clear() {
            if (anniversaryList != null) {
                anniversaryList.clear();
            }
        }

        class ViewHolder {
            public TextView tvDays;
            public TextView tvDate;
        }
    }

    /**
     * Row data for the caregiver list: id is the user's id, relationCode the raw relation type,
     * relationView its localized label, providerAccount the login provider code and relTypeParent
     * whether that type counts as a parent.
     */
    class RelationItem {
        public String id;
        public String name;
        public String relationCode;
        public String relationView;
        public String providerAccount;
        public boolean relTypeParent;
    }

    /**
     * Only an OK result from the image picker is handled here; other request codes and cancelled
     * results change nothing.
     */
    @Override
    public void onActivityResultListener(int requestCode, int resultCode, Intent data) {
        super.onActivityResultListener(requestCode, resultCode, data);
        if (resultCode != Activity.RESULT_OK)
            return;
        switch (requestCode) {
            case ImagePicker.REQUEST_GET_IMAGE_PICKER:
                isImageChanged = true;
                // Reads the file the picker wrote and previews it at once, then uploads it with
                // the profile. On success goNextAction_changeImage replaces the preview with the
                // downloaded icon.
                tempBabyImageFile = ImageApi.getTempImageFileCreateBaby(mCallerActivity);
                setBabyImage(tempBabyImageFile);
                UpdateBabyProfileTask task = new UpdateBabyProfileTask();
                task.execute(mBabyProfile);
                break;
        }
    }

    /**
     * Loads the file as a circle, with its lastModified as the cache signature; a null or missing
     * file shows the default icon.
     */
    private void setBabyImage(File imgFile) {
        if (imgFile != null && imgFile.exists()) {
            Glide.with(this).load(imgFile)
                    .bitmapTransform(new CropCircleTransformation(new CustomBitmapPool()))
                    .signature(new StringSignature(String.valueOf(imgFile.lastModified())))
                    .into(ivPicture);
        } else {
            Glide.with(this).load(R.drawable.icn_profile_default)
                    .bitmapTransform(new CropCircleTransformation(new CustomBitmapPool()))
                    .into(ivPicture);
        }
    }

    /**
     * Clears the pending image flag and finishes the hosting activity; every exit path of this
     * screen goes through here.
     */
    public void goNextAction() {
        isImageChanged = false;
        mCallerActivity.finish();
    }

    /**
     * Reads the current baby and profile again from BabyListManager and redraws only the picture;
     * callers redraw the text fields and rows themselves.
     */
    public void goNextAction_changeImage() {
        mCurrentBaby = BabyListManager.getInstance().getCurrentBabyListItem();
        mBabyProfile = mCurrentBaby.getBabyProfileResult().toBabyProfile();
        File imgFile = mCurrentBaby.getDownloadedImageForIcon();
        setBabyImage(imgFile);
    }

    /**
     * The picked temp file is deleted when the fragment is destroyed, uploaded or not.
     */
    @Override
    public void onDestroy() {
        if (tempBabyImageFile != null && tempBabyImageFile.exists()) {
            tempBabyImageFile.delete();
        }
        super.onDestroy();
    }
}
