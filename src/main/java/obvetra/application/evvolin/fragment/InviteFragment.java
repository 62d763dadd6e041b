/*
 * Runs three screens of the baby-sharing flow inside ProfileActivity, chosen by the integer given
 * to newInstance. The first asks whether the user has an invite code. The second takes a six-digit
 * code and checks it with the backend. The third requests a new share code for the current baby
 * and lets the user send it. Backend calls run in AsyncTasks that show a progress dialog and
 * handle their result back on the UI thread. Two Handlers delay the code request and refresh the
 * remaining-minutes label every five seconds until the code expires.
 */
package obvetra.application.evvolin.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;

import obvetra.application.evvolin.EvvoLinUtils;
import obvetra.application.evvolin.ProfileActivity;
import obvetra.application.evvolin.R;
import obvetra.application.evvolin.Util;
import obvetra.application.evvolin.backend.api.Baby;
import obvetra.application.evvolin.backend.api.BabyListManager;
import obvetra.application.evvolin.backend.api.BackendApi;
import obvetra.application.evvolin.backend.api.BackendResult;
import obvetra.application.evvolin.backend.api.ImageApi;
import obvetra.application.evvolin.backend.model.BabyProfile;
import obvetra.application.evvolin.backend.model.BabyShareCodeCheckResult;
import obvetra.application.evvolin.backend.model.BabyShareCodeResult;
import obvetra.application.evvolin.backend.model.Image;
import obvetra.application.evvolin.model.BabyListItem;

public class InviteFragment extends ProfileFragment {
	@SuppressWarnings("unused")
	private static final String TAG = "InviteFragment";

	/**
	 * Screen selector read from the "arg_id" argument in initData; it picks the layout, the
	 * back-button state and whether onBack consumes the key.
	 */
	private int fragmentId;
	private InputMethodManager mImManager;

	private View mMainContent;
	private EditText etCode;
	private TextView tvCode;
	private TextView tvRemain;
	private TextView tvDescription;

	/**
	 * Creation time of the current share code in epoch milliseconds, taken from the server's
	 * seconds value in CreateShareCodeTask.
	 */
	private long mCreateMilli;
	/**
	 * Expiry time in epoch milliseconds; it stays 0 until a code is created, and getRemainTime
	 * treats 0 as "show the default lifetime".
	 */
	private long mWillExpiredMilli;
	/**
	 * Delay in milliseconds between refreshes of the remaining-time label.
	 */
	private int duration = 5000;

	/**
	 * The id is stored under "arg_id" and read back by initData, which runs from
	 * ProfileFragment.onCreateView.
	 */
	public static InviteFragment newInstance(int id) {
		InviteFragment fragment = new InviteFragment();
		Bundle args = new Bundle();
		args.putInt("arg_id", id);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void setActivityToolbar() {
		// The back button is hidden only on the start screen, and there only when the baby list is
		// null or empty; every other case shows it.
		if (fragmentId == ProfileActivity.FRAGMENT_INVITE_CODE_EXIST) {
			BabyListManager blm = BabyListManager.getInstance();
			if (blm.getBabyListItems() == null || blm.getBabyListItems().size() <= 0) {
				mCallerActivity.showBackButton(false);
			} else {
				mCallerActivity.showBackButton(true);
			}
		} else {
			mCallerActivity.showBackButton(true);
		}
	}

	@Override
	public void initData() {
		if (getArguments() != null) {
			fragmentId = getArguments().getInt("arg_id");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// super runs initData, registers this fragment's back and result listeners and sets the
		// toolbar, so fragmentId is already set when the layout is chosen below.
		super.onCreateView(inflater, container, savedInstanceState);
		View view = getViewFromFragmentId(inflater, container, savedInstanceState);
		return view;
	}

	@Override
	public void onDestroy() {
		// Passing null removes every pending timer message, so the refresh loop cannot touch
		// tvRemain after the fragment is destroyed.
		mCodeRemainTimerHandler.removeCallbacksAndMessages(null);
		super.onDestroy();
	}

	/**
	 * An id that matches none of the three cases leaves view null, and null is returned as the
	 * fragment's view.
	 */
	private View getViewFromFragmentId(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = null;
		switch (fragmentId) {
			// 아기공유초대코드 시작페이지
			case ProfileActivity.FRAGMENT_INVITE_CODE_EXIST:
				view = getViewInviteCode(inflater, container, savedInstanceState);
				break;
			// 아기공유초대코드 입력
			case ProfileActivity.FRAGMENT_INVITE_CODE_INPUT:
				view = getViewInviteCodeInput(inflater, container, savedInstanceState);
				break;
			case ProfileActivity.FRAGMENT_INVITE_CAREGIVER:
				view = getViewInviteCodeCreate(inflater, container, savedInstanceState);
				break;
		}
		return view;
	}

	public View getViewInviteCode(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		// Start screen; it is kept in mMainContent like the other layouts.
		mMainContent = inflater.inflate(R.layout.invitecode, container, false);

		TextView tvUserSetting = (TextView)mMainContent.findViewById(R.id.tvUserSetting);
		// The user-profile link appears only when no babies exist; it opens ProfileActivity in a
		// new task on the user-profile edit screen.
		if(BabyListManager.getInstance().isExistBabies()) {
			tvUserSetting.setVisibility(View.GONE);
		} else {
			tvUserSetting.setVisibility(View.VISIBLE);
			tvUserSetting.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent i = new Intent(getActivity(), ProfileActivity.class);
					i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					i.putExtra("extra_fragment_id", ProfileActivity.FRAGMENT_EDIT_USER_PROFILE);
					getActivity().startActivity(i);
				}
			});
		}

		Button btYes = (Button) mMainContent.findViewById(R.id.btYes);
		btYes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goNextAction_inviteCode(true);
			}
		});
		Button btNo = (Button) mMainContent.findViewById(R.id.btNo);
		btNo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				goNextAction_inviteCode(false);
			}
		});
		return mMainContent;
	}

	public View getViewInviteCodeInput(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		View view = inflater.inflate(R.layout.invitecode_input, container, false);

		// The input method manager is needed by the focus listener below to hide the keyboard.
		mImManager = (InputMethodManager)mCallerActivity.getSystemService(Context.INPUT_METHOD_SERVICE);

		mMainContent = view.findViewById(R.id.main_contents);
		// Tapping the surrounding content pulls focus away from etCode, and the field's focus
		// listener then hides the keyboard.
		mMainContent.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				mMainContent.requestFocus();
			}
		});

		etCode = (EditText)view.findViewById(R.id.etCode);
		etCode.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (!hasFocus) {
					mImManager.hideSoftInputFromWindow(etCode.getWindowToken() , 0) ;
				}
			}
		});
		// Done on the keyboard and the Next button both submit through doInviteCodeInput; other
		// editor actions return false and are left to the default handling.
		etCode.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,
										  KeyEvent event) {
				switch (actionId) {
					case EditorInfo.IME_ACTION_DONE:
						doInviteCodeInput();
						break;
					default:
						return false;
				}
				return true;
			}
		});
		Button btNext = (Button)view.findViewById(R.id.btNext);
		btNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doInviteCodeInput();
			}
		});

		return view;
	}

	/**
	 * Each message recomputes the minutes left. While that is above zero it rewrites the label and
	 * posts itself again after duration, so a single message keeps the loop alive. At zero the
	 * label shows the expired text and nothing is reposted. Built without a Looper argument, it
	 * runs on the looper of the thread that constructs the fragment.
	 */
	Handler mCodeRemainTimerHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int remainMinute = getRemainTime();
			if(remainMinute <= 0) {
				tvRemain.setText(R.string.code_expired);
				return ;
			}
			tvRemain.setText(getResources().getString(R.string.tr_profile_generateCodeExpirationTime, remainMinute));
			mCodeRemainTimerHandler.sendEmptyMessageDelayed(0, duration);
		}
	};

	/**
	 * Starts a CreateShareCodeTask when its message arrives; it is used both for the first request
	 * from the create screen and for retries from the error dialog.
	 */
	Handler mCodeCreateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			CreateShareCodeTask task = new CreateShareCodeTask();
			task.execute();
		}
	};

	public View getViewInviteCodeCreate(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		View view = mMainContent = inflater.inflate(R.layout.invitecode_create, container, false);

		tvCode = (TextView) mMainContent.findViewById(R.id.tvCode);
		tvRemain = (TextView) mMainContent.findViewById(R.id.tvRemain);
		// Before a code exists mWillExpiredMilli is 0, so this shows the default lifetime from
		// resources.
		tvRemain.setText(
				getResources().getString(R.string.tr_profile_generateCodeExpirationTime, getRemainTime()));
		BabyListItem babyItem = BabyListManager.getInstance().getCurrentBabyListItem();
		// The description naming the baby is filled only when a current baby item exists.
		if(babyItem!=null) {
			tvDescription = (TextView) mMainContent.findViewById(R.id.tvDescription);
			tvDescription.setText(getString(R.string.tr_profile_generateCodeDescription, babyItem.getBabyName()));
		}

		Button btNext = (Button)view.findViewById(R.id.btNext);
		btNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doInviteSend();
			}
		});

		// Request the share code after a short delay
		mCodeCreateHandler.sendEmptyMessageDelayed(0, 700);

		// Sets the activity's flag that its baby list needs updating.
		mCallerActivity.setNeedUpdateBabyList(true);
		return mMainContent;
	}

	public void doInviteCodeInput() {
		// Codes shorter than six characters only produce a toast. Otherwise focus moves to the
		// main content, which hides the keyboard through the field's focus listener, and the typed
		// text is passed to RegisterShareCodeTask.
		if (etCode.getText().length() < 6) {
			Util.showToast(mCallerActivity,
					getResources().getString(R.string.tr_signUp_inputCode_inputCodeDetail), Toast.LENGTH_SHORT);
		} else {
			mMainContent.requestFocus();
			RegisterShareCodeTask task = new RegisterShareCodeTask();
			task.execute(etCode.getText().toString());
		}
	}

	public void doInviteSend() {
		// The share text combines the current baby's name with whatever tvCode shows, and is sent
		// as plain text through the system chooser. The current baby item must exist here.
		BabyListItem current = BabyListManager.getInstance().getCurrentBabyListItem();
		String message = getResources().getString(R.string.code_share_message, current.getBabyName(), tvCode.getText());
		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.setType("text/plain");
		sendIntent.putExtra(Intent.EXTRA_TEXT, message);
		startActivity(Intent.createChooser(sendIntent, getResources().getString(R.string.code_share_dialog_title)));
	}

	//다음페이지 선택 액션
	public void goNextAction_inviteCode(boolean score){
		// true opens the code input screen and false the was-born check screen; both pass true as
		// the second fragmentReplace argument.
		if(score){ //Yes!!
			mCallerActivity.fragmentReplace(ProfileActivity.FRAGMENT_INVITE_CODE_INPUT, true);
		}else{ //No~ 코드입력안함!
			mCallerActivity.fragmentReplace(ProfileActivity.FRAGMENT_WAS_BORN_CHECK, true);
		}
	}


	public void goNextAction_invitecodeInput(){
		// Reached only after RegisterShareCodeTask has stored the shared baby's profile and the
		// invite code.
		mCallerActivity.fragmentReplace(ProfileActivity.FRAGMENT_INVITE_CONFIRM_BABY, true);
	}

	@Override
	public boolean onBack() {
		// Only the code-creation screen consumes back, opening the baby profile activity instead;
		// the other screens return false.
		switch (fragmentId) {
			case ProfileActivity.FRAGMENT_INVITE_CAREGIVER:
				Util.showBabyProfileActivity(getActivity());
				return true;
		}
		return false;
	}

	private int getRemainTime() {
		// 0 means no code has been created yet, so the default lifetime in minutes is returned
		// unchanged.
		if(mWillExpiredMilli == 0) {
			return getResources().getInteger(R.integer.share_code_remain_default_time);
		}
		long diffMilli = (mWillExpiredMilli - System.currentTimeMillis());
		// Integer division truncates. For example, 630000 ms left gives 10 minutes, and 59999 ms
		// gives 0, which the timer handler shows as expired.
		int diffMinute = (int)(diffMilli) / (60 * 1000);
		if(diffMinute < 0) {
			return 0;
		}
		return diffMinute;
	}

	/**
	 * Asks the backend for a share code for the current baby, then shows the zero-padded code and
	 * starts the expiry countdown.
	 */
	class CreateShareCodeTask extends AsyncTask<String, Void, BackendResult<BabyShareCodeResult>> {
		ProgressDialog progress;

		@Override
		protected void onPreExecute() {
			progress = EvvoLinUtils.showCircleProgressDialog(mCallerActivity);
		}

		@Override
		protected BackendResult<BabyShareCodeResult> doInBackground(String... arg0) {
			BabyListItem current = BabyListManager.getInstance().getCurrentBabyListItem();
			// The caregiver relation chosen on an earlier screen is read from shared preferences
			// and converted by BabyListItem before being sent with the baby id.
			String relation = BackendApi.getSharedPreferences().getString("pref_key_selected_caregiver", null);
			relation = BabyListItem.getRelationTypeFromScreen(mCallerActivity, relation);
			return Baby.createShareCode(current.getBabyId(), relation);
		}

		@Override
		protected void onPostExecute(BackendResult<BabyShareCodeResult> result) {
			// Once the activity is gone or the fragment is detached, the result is dropped before
			// any view is touched.
			if (!Util.isActivityAlive(mCallerActivity) || isDetached()) return;
			progress.dismiss();
			if (result.isOk()) {
				BabyShareCodeResult r = result.getData();

				// created_at is in seconds. For example, created_at 1000 with a 30-minute default
				// gives 1000000 + 1800000 = 2800000 ms as the expiry.
				mCreateMilli = ((long) r.getCreated_at()) * 1000;
				mWillExpiredMilli = mCreateMilli + getResources().getInteger(R.integer.share_code_remain_default_time) * 60 * 1000;

				// %06d pads to six digits, so code 4271 is shown as "004271", matching the
				// six-character minimum on the input screen.
				tvCode.setText(String.format("%06d", r.getCode()));
				tvRemain.setText(getResources().getString(R.string.tr_profile_generateCodeExpirationTime, getRemainTime()));
				mCodeRemainTimerHandler.sendEmptyMessageDelayed(0, duration);

				// The selected caregiver preference is removed only on success, so a retry after a
				// failure reads the same relation again.
				BackendApi.getSharedPreferences().edit().remove("pref_key_selected_caregiver").apply();
			} else {
				// Errors that handleGeneralError does not handle open a retry dialog. Cancel goes
				// back through the activity, and OK posts another request after 700 ms.
				if(!BackendApi.handleGeneralError(mCallerActivity, result.getBackendError())) {
					final Dialog dialog = new Dialog(mCallerActivity, R.style.customDialogTheme);
					dialog.setContentView(R.layout.dialog_twobutton_warning);
					dialog.setCancelable(false);
					TextView dialog_title = (TextView)dialog.findViewById(R.id.dialog_title);
					TextView dialog_msg = (TextView)dialog.findViewById(R.id.dialog_msg);
					dialog_title.setText("");
					dialog_msg.setText(R.string.code_create_error_retry);
					ImageButton btCancel = (ImageButton)dialog.findViewById(R.id.btCancel);
					ImageButton btOk = (ImageButton)dialog.findViewById(R.id.btOk);
					btCancel.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
							mCallerActivity.doOnBackPressed();
						}
					});
					btOk.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
							mCodeCreateHandler.sendEmptyMessageDelayed(0, 700);
						}
					});
					dialog.show();
				}
			}
		}
	}

	/**
	 * Checks a typed invite code. On success it stores the shared baby's profile and a local copy
	 * of its small image, then moves to the confirmation screen.
	 */
	class RegisterShareCodeTask extends AsyncTask<String, Void, BackendResult<BabyShareCodeCheckResult>> {
		ProgressDialog progress;

		private File downloadImageFile = null;

		@Override
		protected void onPreExecute() {
			progress = EvvoLinUtils.showCircleProgressDialog(mCallerActivity);
		}

		@Override
		protected BackendResult<BabyShareCodeCheckResult> doInBackground(String... arg0) {
			BackendResult<BabyShareCodeCheckResult> ret = Baby.checkShareCode(arg0[0]);
			// Only the first image's small size is downloaded. A failed download leaves
			// downloadImageFile null without failing the code check.
			if(ret.isOk()) {
				Image[] images = ret.getData().getImages();
				if(images!=null && images.length>0) {
					BackendResult<File> imageResult = ImageApi.downloadBabyProfileImage(images[0].get_id(), Image.SIZE_TYPE_SMALL);
					if(imageResult.isOk()) {
						downloadImageFile = imageResult.getData();
					}
				}
			}
			return ret;
		}

		@Override
		protected void onPostExecute(BackendResult<BabyShareCodeCheckResult> result) {
			if (!Util.isActivityAlive(mCallerActivity) || isDetached()) return;
			progress.dismiss();
			if (result.isOk()) {
				BabyShareCodeCheckResult r = result.getData();

				// The check result is copied field by field into a BabyProfile, which is kept
				// through ProfileActivity for the later baby-creation step.
				BabyProfile profile = new BabyProfile();
				profile.set_id(r.get_id());
				profile.setName(r.getName());
				profile.setBirthday(r.getBirthday());
				profile.setDue_date(r.getDue_date());
				profile.setHuman_race(r.getHuman_race());
				profile.setWas_born(r.isWas_born());
				profile.setTz(r.getTz());
				profile.setImages(r.getImages());
				profile.setRelation(r.getRelation());
				ProfileActivity.putBabyProfileTempForCreateBaby(profile);
				// The accepted code is saved under "invite_code" in the backend's shared
				// preferences.
				BackendApi.getSharedPreferences().edit().putString("invite_code", etCode.getText().toString()).apply();

				// The downloaded image is copied to the temporary file that baby creation reads;
				// without a download this step is skipped.
				if(downloadImageFile!=null) {
					File smallBabyImage = ImageApi.getTempImageFileCreateBaby(mCallerActivity);
					Util.copyFile(mCallerActivity, downloadImageFile, smallBabyImage);
				}

				goNextAction_invitecodeInput();
			} else {
				//인증 코드번호가 올바르지 않습니다.
				if(!BackendApi.handleGeneralError(mCallerActivity, result.getBackendError())) {
					Util.showErrorDefaultDialog(mCallerActivity, getResources().getString(R.string.tr_signUp_invaildCodeDetail));
				}
			}
		}
	}
}
