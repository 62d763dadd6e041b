/*
 * Lets a user ask the backend to reset a password by entering an email address, prefilled from the
 * cached current user. The address is checked locally first and then sent in a ChangePasswordTask.
 * On success a one-button notice is shown, and OK returns through the activity's back handling. On
 * failure focus returns to the email field, and the error is shown as a general backend error, a
 * no-email toast or a default toast.
 */
package obvetra.application.evvolin.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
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

import obvetra.application.evvolin.EvvoLinUtils;
import obvetra.application.evvolin.R;
import obvetra.application.evvolin.Util;
import obvetra.application.evvolin.backend.api.BackendApi;
import obvetra.application.evvolin.backend.api.BackendError;
import obvetra.application.evvolin.backend.api.BackendResult;
import obvetra.application.evvolin.backend.api.User;
import obvetra.application.evvolin.backend.model.UserProfile;

public class ReissuePasswordFragment extends ProfileFragment {
	@SuppressWarnings("unused")
	private static final String TAG = "ReissuePasswordFragment";

	private int fragmentId;
	private InputMethodManager mImManager;

	private EditText etEmail;
	private UserProfile mUserProfile;

	public static ReissuePasswordFragment newInstance(int id) {
		ReissuePasswordFragment fragment = new ReissuePasswordFragment();
		Bundle args = new Bundle();
		args.putInt("arg_id", id);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void setActivityToolbar() {
		mCallerActivity.showBackButton(true);
	}

	@Override
	public void initData() {
		if (getArguments() != null) {
			fragmentId = getArguments().getInt("arg_id");
		}
		// The cached user profile may be null, in which case setDataFromExist leaves the email
		// field empty.
		mUserProfile = User.getCurrentUserFromCache();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View view = inflater.inflate(R.layout.reissue_password, container, false);

		// The input method manager is used by the email field's focus listener to hide the
		// keyboard.
		mImManager = (InputMethodManager)mCallerActivity.getSystemService(Context.INPUT_METHOD_SERVICE);

		final View viewMain = view.findViewById(R.id.main_contents);
		// Tapping the surrounding content takes focus from etEmail, whose focus listener then
		// hides the keyboard.
		viewMain.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				viewMain.requestFocus();
			}
		});

		etEmail = (EditText)view.findViewById(R.id.etEmail);

		etEmail.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View view, boolean hasFocus) {
				if (!hasFocus) {
					mImManager.hideSoftInputFromWindow(etEmail.getWindowToken(), 0);
				}
			}
		});
		etEmail.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId,	KeyEvent event) {
				switch (actionId) {
					case EditorInfo.IME_ACTION_DONE:
						// On Done, focus moves off the field first, hiding the keyboard, before
						// the request starts; the Next button skips that step.
						viewMain.requestFocus();
						doReissuePassword();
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
				doReissuePassword();
			}
		});

		setDataFromExist();

		return view;
	}

	private void setDataFromExist() {
		if(mUserProfile !=null)  {
			etEmail.setText(mUserProfile.getEmail());
		}
	}

	private void doReissuePassword() {
		// Empty and malformed addresses show the same invalid-email toast; only an address that
		// passes Util.isEmailValid starts the request.
		if(etEmail.getText().toString().length() <=0) {
			Util.showToast(mCallerActivity, getResources().getString(R.string.err_invalid_email_address));
		} else if(!Util.isEmailValid(etEmail.getText().toString())) {
			Util.showToast(mCallerActivity, getResources().getString(R.string.err_invalid_email_address));
		} else {	//password 변경을 요청한다.
			ChangePasswordTask task = new ChangePasswordTask();
			task.execute(etEmail.getText().toString());
		}
	}

	/**
	 *
	 * SUCCESS
	 */
	private void goNextAction() {
		// The dialog cannot be cancelled, so its OK button is the only way out, and it leaves the
		// screen through doOnBackPressed.
		final Dialog dialog = new Dialog(mCallerActivity, R.style.customDialogTheme);
		dialog.setContentView(R.layout.dialog_onebutton_notice);
		dialog.setCancelable(false);
		TextView dialog_title = (TextView)dialog.findViewById(R.id.dialog_title);
		TextView dialog_msg = (TextView)dialog.findViewById(R.id.dialog_msg);
		dialog_title.setText(R.string.tr_signIn_forgotPasswordAlret_detail);
		dialog_msg.setVisibility(View.GONE);
		ImageButton okButton = (ImageButton)dialog.findViewById(R.id.btOk);
		okButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				mCallerActivity.doOnBackPressed();
			}
		});
		dialog.show();
	}

	class ChangePasswordTask extends AsyncTask<String, Void, BackendResult<Void>> {
		ProgressDialog progress;
		@Override
		protected void onPreExecute() {
			progress = EvvoLinUtils.showCircleProgressDialog(mCallerActivity);
		}

		@Override
		protected BackendResult<Void> doInBackground(String... arg0) {
			// Runs off the UI thread, sending the address for a password reset.
			return User.requestToChangePassword(arg0[0]);
		}

		@Override
		protected void onPostExecute(BackendResult<Void> result) {
			// Once the screen is left, the result is ignored, the progress dialog included.
			if (!Util.isActivityAlive(mCallerActivity) || isDetached()) return;
			progress.dismiss();
			if (result.isOk()) {
				goNextAction();
			} else {
				// Focus returns to the email field so the user can correct the address.
				etEmail.requestFocus();
				BackendError error = result.getBackendError();
				// A "HAS_NO_EMAIL" code gets its own toast; any other error that
				// handleGeneralError leaves unhandled goes to the default error toast.
				if(!BackendApi.handleGeneralError(mCallerActivity, error)) {
					Context context = getActivity().getApplicationContext();
					if("HAS_NO_EMAIL".equals(error.getCode())) {
						Util.showToast(mCallerActivity, context.getResources().getString(R.string.has_no_email), Toast.LENGTH_SHORT);
					} else {
						BackendApi.defaultCheckErrorAndToast(mCallerActivity, result.getBackendError());
					}
				}
			}
		}
	}
}
