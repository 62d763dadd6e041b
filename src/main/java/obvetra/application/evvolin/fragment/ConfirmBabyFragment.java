/*
 * Shows one baby profile for one of four flows, chosen by an integer id passed in the fragment
 * arguments: confirming a newly created baby, confirming a baby joined through an invite code,
 * confirming a disconnection from a baby, and picking a caregiver relation before creating a share
 * code. initData must run before onCreateView, because the view code reads fragmentId and
 * mBabyProfile, which initData sets. onCreateView inflates the layout for that id and fills it
 * from the profile. Each confirm button starts an AsyncTask that calls the backend and refreshes
 * BabyListManager off the main thread. On the main thread, the task then either finishes the
 * activity or shows the error and re-enables the button. The invite code is kept in shared
 * preferences under "invite_code".
 */
package obvetra.application.evvolin.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.signature.StringSignature;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import jp.wasabeef.glide.transformations.CropCircleTransformation;

import obvetra.application.evvolin.EvvoLinUtils;
import obvetra.application.evvolin.ModeChangeActivity;
import obvetra.application.evvolin.ProfileActivity;
import obvetra.application.evvolin.R;
import obvetra.application.evvolin.SettingsUtil;
import obvetra.application.evvolin.UnitUtils;
import obvetra.application.evvolin.Util;
import obvetra.application.evvolin.backend.api.Baby;
import obvetra.application.evvolin.backend.api.BabyListManager;
import obvetra.application.evvolin.backend.api.BackendApi;
import obvetra.application.evvolin.backend.api.BackendResult;
import obvetra.application.evvolin.backend.api.ImageApi;
import obvetra.application.evvolin.backend.api.User;
import obvetra.application.evvolin.backend.model.BabyProfile;
import obvetra.application.evvolin.backend.model.Image;
import obvetra.application.evvolin.model.BabyListItem;
import obvetra.application.evvolin.ui.CustomBitmapPool;

public class ConfirmBabyFragment extends ProfileFragment {
    private static final String TAG = "ConfirmBabyFragment";

    private Button mBtYes;
    private Button mBtSelectRelation;
    private Button mBtCreateShareCode;

    private BabyProfile mBabyProfile;
    private BabyListItem mCurrentBaby;

    private ImageView ivPicture;
    private TextView tvName;
    private TextView tvBirthday;
    private ImageView ivGender;
    private TextView tvWeight;
    private TextView tvRelation;
    private String mSelectedInviteRelation;

    private SettingsUtil mSettingsUtil;

    /**
     * Holds the flow this instance serves. It is read from the arguments in initData and stays 0
     * when there are no arguments.
     */
    private int fragmentId;

    /**
     * Stores the id under "arg_id", the key initData reads back. Keeping it in the arguments
     * Bundle lets the id survive when the framework recreates the fragment.
     */
    public static ConfirmBabyFragment newInstance(final int fragmentId) {
        final ConfirmBabyFragment fragment = new ConfirmBabyFragment();
        final Bundle args = new Bundle();
        args.putInt("arg_id", fragmentId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void setActivityToolbar() {
        // Only the disconnect flow hides the back button. This depends on fragmentId, so it gives
        // the right result only after initData has read the arguments.
        if (this.fragmentId == ProfileActivity.FRAGMENT_DISCONNECT_BABY) {
            mCallerActivity.showBackButton(false);
        } else {
            mCallerActivity.showBackButton(true);
        }
    }

    @Override
    protected void initData() {
        final Bundle args = getArguments();
        if (args != null) {
            // Bundle.getInt returns 0 when "arg_id" is absent.
            fragmentId = args.getInt("arg_id");
        }

        mSettingsUtil = SettingsUtil.getInstance();
        // mCurrentBaby must be assigned before the next line, because the disconnect and
        // caregiver-select cases of getBabyProfileByFragmentId read it.
        this.mCurrentBaby = BabyListManager.getInstance().getCurrentBabyListItem();
        this.mBabyProfile = getBabyProfileByFragmentId();
    }

    //=================================================================================================
    // Fragment LifeCycle
    //=================================================================================================
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        // For an unknown id the view is null. mBabyProfile is then null as well, so
        // setDataFromBaby returns before touching any view.
        View view = getViewFromFragmentId(inflater, container, savedInstanceState);
        setDataFromBaby(view);

        return view;
    }

    /**
     * The create and invite confirmations share one layout. Disconnect reuses the same layout with
     * different text, and caregiver selection has its own layout. Any other id yields null.
     */
    private View getViewFromFragmentId(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;
        switch (this.fragmentId) {
            case ProfileActivity.FRAGMENT_CREATE_CONFIRM_BABY:
            case ProfileActivity.FRAGMENT_INVITE_CONFIRM_BABY:
                view = getViewConfirmBaby(inflater, container, savedInstanceState);
                break;

            case ProfileActivity.FRAGMENT_DISCONNECT_BABY:
                view = getViewDisconnectBaby(inflater, container, savedInstanceState);
                break;

            case ProfileActivity.FRAGMENT_INVITE_SELECT_CAREGIVER:
                view = getViewInviteCaregiverSelect(inflater, container, savedInstanceState);
                break;

            default:
                view = null;
        }
        return view;
    }

    private View getViewConfirmBaby(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.confirmbabyprofile, container, false);
        this.ivPicture = view.findViewById(R.id.ivBabyPicture);
        this.tvName = view.findViewById(R.id.tvName);
        this.tvBirthday = view.findViewById(R.id.tvBirthday);
        this.ivGender = view.findViewById(R.id.ivGender);
        this.tvWeight = view.findViewById(R.id.tvWeight);
        this.tvRelation = view.findViewById(R.id.tvRelation);
        mBtYes = view.findViewById(R.id.btYes);
        mBtYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabling the button stops a second tap from starting a second task. Each task
                // re-enables it only on failure.
                mBtYes.setEnabled(false);
                if (fragmentId == ProfileActivity.FRAGMENT_CREATE_CONFIRM_BABY) {
                    new CreateBabyInfoTask().execute(mBabyProfile);
                } else if (fragmentId == ProfileActivity.FRAGMENT_INVITE_CONFIRM_BABY) {
                    new InviteRegistTask().execute(mBabyProfile);
                }
            }
        });
        return view;
    }

    /**
     * Uses the same layout as the confirm screen, but changes the title and button text and starts
     * with the weight line hidden.
     */
    private View getViewDisconnectBaby(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.confirmbabyprofile, container, false);
        this.ivPicture = view.findViewById(R.id.ivBabyPicture);
        this.tvName = view.findViewById(R.id.tvName);
        this.tvBirthday = view.findViewById(R.id.tvBirthday);
        this.ivGender = view.findViewById(R.id.ivGender);
        this.tvWeight = view.findViewById(R.id.tvWeight);
        this.tvRelation = view.findViewById(R.id.tvRelation);

        this.tvWeight.setVisibility(View.GONE);
        TextView tvTitle = view.findViewById(R.id.tvTitle);
        tvTitle.setText(R.string.tr_notification_disconnect);

        mBtYes = view.findViewById(R.id.btYes);
        mBtYes.setText(R.string.ok);
        mBtYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mBtYes.setEnabled(false);
                // The delete call receives the id of the displayed baby profile.
                new DeleteRelationConfirmTask().execute(mBabyProfile.get_id());
            }
        });
        return view;
    }

    /**
     * This layout has no weight or relation views, so tvWeight and tvRelation stay null here and
     * setDataFromBaby skips those lines.
     */
    private View getViewInviteCaregiverSelect(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.invite_caregiver_select, container, false);
        this.ivPicture = view.findViewById(R.id.ivBabyPicture);
        this.tvName = view.findViewById(R.id.tvName);
        this.tvBirthday = view.findViewById(R.id.tvBirthday);
        this.ivGender = view.findViewById(R.id.ivGender);
        mBtSelectRelation = view.findViewById(R.id.btSelectRelation);
        mBtSelectRelation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BabyListItem item = mCurrentBaby;
                item.getMyRelation();

                item.getBabyProfileResult().getRelations();
                User.getCurrentUserFromCache().get_id();

                // The four on-screen relation labels are in a fixed order, so the index the dialog
                // reports maps straight back into this list.
                final ArrayList<String> selecteRels = new ArrayList();
                selecteRels.add(BabyListItem.getRelationForScreen(mCallerActivity, "mom"));
                selecteRels.add(BabyListItem.getRelationForScreen(mCallerActivity, "dad"));
                selecteRels.add(BabyListItem.getRelationForScreen(mCallerActivity, "family"));
                selecteRels.add(BabyListItem.getRelationForScreen(mCallerActivity, "sitter"));

                final CharSequence[] items2 = selecteRels.toArray(new CharSequence[selecteRels.size()]);

                AlertDialog.Builder builder = new AlertDialog.Builder(mCallerActivity);
                builder.setTitle(R.string.tr_profile_inviteCaregiverRelationshipWithBaby);
                // Passing -1 leaves no item checked when the dialog opens.
                builder.setSingleChoiceItems(items2, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The stored value is the on-screen label returned by
                        // getRelationForScreen, not the raw key such as "mom".
                        BackendApi.getSharedPreferences().edit().putString("pref_key_selected_caregiver", selecteRels.get(which)).apply();
                        mBtSelectRelation.setText(selecteRels.get(which));
                        // The share code button stays disabled until a relation has been chosen
                        // here.
                        mBtCreateShareCode.setEnabled(true);
                        dialog.dismiss();
                    }
                }).show();
            }
        });

        mBtCreateShareCode = view.findViewById(R.id.btCreateShareCode);
        mBtCreateShareCode.setEnabled(false);
        mBtCreateShareCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Moves to the invite caregiver screen through the hosting activity.
                mCallerActivity.fragmentReplace(ProfileActivity.FRAGMENT_INVITE_CAREGIVER, true);
            }
        });
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    //=================================================================================================
    // Data
    //=================================================================================================
    private BabyProfile getBabyProfileByFragmentId() {
        // The create and invite flows use the temporary profile held by ProfileActivity. The
        // disconnect and select flows convert the current baby's profile result. The method
        // returns null when there is no current baby or the id is unknown, and setDataFromBaby
        // then fills nothing.
        BabyListItem babyItem;
        switch (this.fragmentId) {
            case ProfileActivity.FRAGMENT_CREATE_CONFIRM_BABY:
            case ProfileActivity.FRAGMENT_INVITE_CONFIRM_BABY:
                return ProfileActivity.getBabyProfileTempForCreateBaby();

            case ProfileActivity.FRAGMENT_DISCONNECT_BABY:
            case ProfileActivity.FRAGMENT_INVITE_SELECT_CAREGIVER:
                babyItem = this.mCurrentBaby;
                if (babyItem != null) {
                    return babyItem.getBabyProfileResult().toBabyProfile();
                }
                break;
        }
        return null;
    }

    /**
     * The create and invite flows read the temporary image saved while creating the baby. Every
     * other id uses the icon image downloaded for the current baby.
     */
    private File getBabyImageByFragmentId() {
        switch (this.fragmentId) {
            case ProfileActivity.FRAGMENT_CREATE_CONFIRM_BABY:
            case ProfileActivity.FRAGMENT_INVITE_CONFIRM_BABY:
                return ImageApi.getTempImageFileCreateBaby(mCallerActivity);
            default:
                return mCurrentBaby.getDownloadedImageForIcon();
        }
    }

    private void setDataFromBaby(View view) {
        // A null profile means there is nothing to show, so all views keep their layout defaults.
        if (this.mBabyProfile == null) {
            return;
        }

        File babyImage = getBabyImageByFragmentId();
        // A missing or absent file falls back to the default profile icon, cropped to a circle
        // like a real photo.
        if ((babyImage == null) || !babyImage.exists()) {
            Glide.with(getActivity())
                    .load(R.drawable.icn_profile_default)
                    .bitmapTransform(new CropCircleTransformation(new CustomBitmapPool()))
                    .into(this.ivPicture);
        } else {
            // Using the file's last-modified time as the Glide signature changes the cache key
            // whenever the file is rewritten, so a new image at the same path is loaded instead of
            // a cached one.
            Glide.with(getActivity())
                    .load(babyImage)
                    .bitmapTransform(new CropCircleTransformation(new CustomBitmapPool()))
                    .signature(new StringSignature(String.valueOf(babyImage.lastModified())))
                    .into(this.ivPicture);
        }
        this.tvName.setText(this.mBabyProfile.getName());

        this.ivGender.setImageResource(BabyListItem.getBabySexDrawable(this.mBabyProfile.getGender()));

        Date bday = null;
        String bdayString;
        String suffix;
        // Birthday and due date strings are parsed as eight digits: year, month, then day.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
        try {
            // A born baby shows the birthday with the birth suffix. An unborn baby shows the due
            // date with the before-birth suffix.
            if (this.mBabyProfile.isWas_born()) {
                bday = formatter.parse(this.mBabyProfile.getBirthday());
                bdayString = EvvoLinUtils.getFullDateStringFromMillis(this.mCallerActivity.getApplicationContext(), bday.getTime());
                suffix = this.mCallerActivity.getResources().getString(R.string.tr_generic_birth);
            } else {
                bday = formatter.parse(this.mBabyProfile.getDue_date());
                bdayString = EvvoLinUtils.getFullDateStringFromMillis(this.mCallerActivity.getApplicationContext(), bday.getTime());
                suffix = this.mCallerActivity.getResources().getString(R.string.tr_generic_before_birth);
            }
            this.tvBirthday.setText(bdayString + suffix);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // This is null in the caregiver-select layout, which has no weight view.
        if (this.tvWeight != null) {
            float weight = this.mBabyProfile.getGrowthDataWeight();
            // A weight of zero or less counts as not recorded, and the line is hidden.
            if (weight > 0.0f) {
                // Passes the profile's stored unit to convertWeightValue. The label then takes its
                // unit text from UnitUtils.getWeightUnit for the current context.
                weight = UnitUtils.convertWeightValue(weight, this.mBabyProfile.getGrowthDataWeightUnit());
                this.tvWeight.setVisibility(View.VISIBLE);
                this.tvWeight.setText(getString(R.string.growth_report_weight_label) + " : " + getString(R.string.format_float_value_and_unit_d_point_2, weight, UnitUtils.getWeightUnit(getContext())));
            } else {
                this.tvWeight.setVisibility(View.GONE);
            }
        }

        // This is null in the caregiver-select layout. Otherwise it shows the profile's relation
        // key turned into its screen label.
        if (this.tvRelation != null) {
            this.tvRelation.setText(this.mCallerActivity.getResources().getString(R.string.tr_generic_relationshipWithMe)
                    + " : " + BabyListItem.getRelationForScreen(this.mCallerActivity, this.mBabyProfile.getRelation()));
        }
    }

    //=================================================================================================
    // Action
    //=================================================================================================
    private void goNextAction_createBaby() {
        // After a successful creation, clears the old-version profile and the temporary create
        // profile. It then reports RESULT_OK to the caller and closes the activity.
        mSettingsUtil.removeOldVersionBabyProfile(mCallerActivity);
        ProfileActivity.removeBabyProfileTempForCreateBaby(mCallerActivity);
        mCallerActivity.setResult(ModeChangeActivity.RESULT_OK);
        mCallerActivity.finish();
    }

    private void goNextAction_inviteBaby() {
        ProfileActivity.removeBabyProfileTempForCreateBaby(mCallerActivity);
        // The invite code is removed once it has been registered.
        BackendApi.getSharedPreferences().edit().remove("invite_code").apply();
        mCallerActivity.setResult(ModeChangeActivity.RESULT_OK);
        mCallerActivity.finish();
    }

    private void goNextAction_disconnect_relation() {
        // Runs the activity's back handling before finishing it.
        mCallerActivity.doOnBackPressed();
        mCallerActivity.finish();
    }

    //=================================================================================================
    // Network
    //=================================================================================================
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The stored invite code is removed whenever this fragment is destroyed, whether or not
        // the invite succeeded.
        BackendApi.getSharedPreferences().edit().remove("invite_code").apply();
    }

    /**
     * Uploads the optional picture, creates the baby on the backend, and on success makes the new
     * baby current and leaves the activity.
     */
    class CreateBabyInfoTask extends AsyncTask<BabyProfile, Void, BackendResult<String>> {
        ProgressDialog progress;

        @Override
        protected void onPreExecute() {
            // The progress dialog is shown on the main thread before the background work starts,
            // and onPostExecute dismisses it.
            progress = EvvoLinUtils.showCircleProgressDialog(mCallerActivity);
        }

        @Override
        protected BackendResult<String> doInBackground(BabyProfile... params) {
            final BabyProfile babyProfile = params[0];

            // In the create flow this resolves to the temporary image saved while creating the
            // baby.
            final File imageFile = getBabyImageByFragmentId();
            if (imageFile.exists()) {
                BackendResult<Image> result = ImageApi.uploadBabyImage(imageFile);
                // A failed upload does not stop creation. The baby is created with an empty image
                // array, just as when no picture was chosen.
                if (result.isOk()) {
                    Image image = result.getData();
                    (new StringBuilder()).append("OK: _id=").append(image.get_id());
                    babyProfile.setImages(new Image[]{image});
                } else {
                    babyProfile.setImages(new Image[]{});
                }
                // The temporary image is deleted after any upload attempt, whether it succeeded or
                // not.
                imageFile.delete();
            } else {
                babyProfile.setImages(new Image[]{});
            }

            // The list is refreshed in the background only on success, so the new baby is present
            // before onPostExecute makes it current. The "CreateBaby" event records success as
            // "true" or "false".
            final BackendResult<String> result = Baby.createBabyInfo(babyProfile);
            if (result.isOk()) {
                Answers.getInstance().logCustom(new CustomEvent("CreateBaby")
                        .putCustomAttribute("success", "true"));
                BabyListManager.getInstance().refresh();
            } else {
                Answers.getInstance().logCustom(new CustomEvent("CreateBaby")
                        .putCustomAttribute("success", "false"));
            }
            // On success the result's data is the new baby's id, which onPostExecute passes to
            // setCurrentBabyId.
            return result;
        }

        @Override
        protected void onPostExecute(BackendResult<String> result) {
            progress.dismiss();
            // On success, the baby becomes current, the activity finishes, and a toast is shown
            // through the calling activity. On failure, the backend error is shown and the confirm
            // button is enabled again for a retry.
            if (result.isOk()) {
                // 서버에 저장한 baby id 셋팅
                BabyListManager.getInstance().setCurrentBabyId(result.getData());

                goNextAction_createBaby();

                Util.showToast(mCallerActivity, getResources().getString(R.string.success_create_baby));
            } else {
                BackendApi.defaultCheckErrorAndToast(mCallerActivity, result.getBackendError());
                mBtYes.setEnabled(true);
            }
        }
    }

    /**
     * Registers the stored invite code and, on success, makes the invited baby current.
     */
    class InviteRegistTask extends AsyncTask<BabyProfile, Void, BackendResult<Void>> {
        ProgressDialog progress;

        /**
         * Saved in doInBackground so onPostExecute can select this baby after the registration
         * succeeds.
         */
        String babyId;

        @Override
        protected void onPreExecute() {
            progress = EvvoLinUtils.showCircleProgressDialog(mCallerActivity);
        }

        @Override
        protected BackendResult<Void> doInBackground(BabyProfile... babyProfile) {
            this.babyId = babyProfile[0].get_id();

            // When no code has been stored, an empty string is sent.
            BackendResult<Void> result = Baby.registerShareCode(BackendApi.getSharedPreferences().getString("invite_code", ""));
            if (result.isOk()) {
                // The list is refreshed before returning, so the invited baby exists in
                // BabyListManager when onPostExecute selects it by id.
                BabyListManager.getInstance().refresh();
            }

            return result;
        }

        @Override
        protected void onPostExecute(BackendResult<Void> result) {
            progress.dismiss();

            // Success shows the same toast text as the create flow.
            if (result.isOk()) {
                // 초대된 baby id 셋팅
                BabyListManager.getInstance().setCurrentBabyId(this.babyId);

                goNextAction_inviteBaby();

                Util.showToast(mCallerActivity, getResources().getString(R.string.success_create_baby));
            } else {
                BackendApi.defaultCheckErrorAndToast(mCallerActivity, result.getBackendError());
                mBtYes.setEnabled(true);
            }
        }
    }

    /**
     * Sends the disconnect request and, on success, shows a notice whose OK button leaves the
     * screen.
     */
    class DeleteRelationConfirmTask extends AsyncTask<String, Void, BackendResult<Void>> {
        ProgressDialog progress;

        @Override
        protected void onPreExecute() {
            progress = EvvoLinUtils.showCircleProgressDialog(mCallerActivity);
        }

        @Override
        protected BackendResult<Void> doInBackground(String... relationId) {
            BackendResult<Void> result = Baby.deleteRelationConfirm(relationId[0]);
            if (result.isOk()) {
                // The list is refreshed only when the server confirmed the deletion.
                BabyListManager.getInstance().refresh();
            }
            return result;
        }

        @Override
        protected void onPostExecute(BackendResult<Void> result) {
            progress.dismiss();

            if (result.isOk()) {
                // The notice cannot be cancelled by back press or an outside touch. Its OK button
                // is the only way out, and it dismisses the dialog before leaving through
                // goNextAction_disconnect_relation.
                final Dialog d = new Dialog(mCallerActivity, R.style.customDialogTheme);
                d.setContentView(R.layout.dialog_onebutton_notice);
                d.setCancelable(false);

                final TextView dialogTitle = d.findViewById(R.id.dialog_title);
                final TextView dialogMessage = d.findViewById(R.id.dialog_msg);
                dialogTitle.setText(R.string.tr_notification_disconnect);
                // Only the title is shown, because the message view is hidden.
                dialogMessage.setVisibility(View.GONE);

                d.setCancelable(false);
                d.setCanceledOnTouchOutside(false);
                d.findViewById(R.id.btOk).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        d.dismiss();
                        goNextAction_disconnect_relation();
                    }
                });
                d.show();
            } else {
                // On failure no dialog appears. The error is shown and the button is enabled again
                // so the user can retry.
                BackendApi.defaultCheckErrorAndToast(mCallerActivity, result.getBackendError());
                mBtYes.setEnabled(true);
            }
        }
    }
}
