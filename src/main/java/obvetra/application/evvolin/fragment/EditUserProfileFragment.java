/*
 * Account-settings screen that lets the signed-in user edit nickname and birthday, change the
 * password when signed in by email, log out, or delete the account. Edits are held in the labels
 * and mBirthCalendar, and isChanged marks that there are edits; the profile is sent to the server
 * only from onBack or from the retry dialog. Each network action is an AsyncTask subclass: it
 * shows a progress dialog, calls the backend off the UI thread, then in onPostExecute shows
 * dialogs, updates caches, finishes the activity or restarts EvvoLin. The click handlers use views
 * bound in onCreateView and the profile loaded in initData.
 */
package obvetra.application.evvolin.fragment;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import obvetra.application.evvolin.EvvoLin;
import obvetra.application.evvolin.EvvoLinUtils;
import obvetra.application.evvolin.R;
import obvetra.application.evvolin.Util;
import obvetra.application.evvolin.backend.api.Auth;
import obvetra.application.evvolin.backend.api.BabyListManager;
import obvetra.application.evvolin.backend.api.BackendApi;
import obvetra.application.evvolin.backend.api.BackendResult;
import obvetra.application.evvolin.backend.api.User;
import obvetra.application.evvolin.backend.model.UserProfile;

/**
 * Hosted through the inherited mCallerActivity, which supplies the toolbar, the activity result
 * and finish for this screen.
 */
public class EditUserProfileFragment extends ProfileFragment {

	private final static String TAG = "EditUserProfileFragment";

	private View mainContent;
	private InputMethodManager mImManager;
	
	/**
	 * Cached current user, possibly null; doUpdateUserProfile writes the edited name and birthday
	 * into it before sending, and on success it is written back to the user cache.
	 */
	private UserProfile mUserProfile;
	private TextView tvName;
	private TextView tvBirthday;
	private TextView tvEmail;
	private TextView tvShortID;
	
	private View ly_email;
	private View ly_changePassword;
	private View ly_provider;
	
	String mChangedPassword;

	/**
	 * Set by the name dialog and the date picker and never cleared here; onBack uses it to decide
	 * whether leaving triggers a save.
	 */
	boolean isChanged = false;
	
	/**
	 * Starts at the current time in onCreateView and is replaced by the stored birthday only when
	 * one parses. If none is stored, it keeps the current time, so saving a name change alone
	 * fails the under-14 check in doUpdateUserProfile.
	 */
	private Calendar mBirthCalendar;

	@Override
	public void setActivityToolbar() {
		mCallerActivity.showBackButton(true);
		mCallerActivity.showTitle(true, R.string.tr_settings_accountSettings_title);
	}

	@Override
	public void initData() {
		// The cached user may be null; setDataFromExistUser and onBack both check for that before
		// using it.
		mUserProfile = User.getCurrentUserFromCache();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		super.onCreateView(inflater, container, savedInstanceState);
		View rootView = inflater.inflate(R.layout.edit_userprofile, container, false);

		// Used to show the keyboard when the name and password dialogs open and to hide it once
		// input is accepted.
		mImManager = (InputMethodManager) mCallerActivity.getSystemService(Context.INPUT_METHOD_SERVICE);

		mainContent = rootView.findViewById(R.id.main_contents);
		// Tapping empty content moves focus onto the container, taking it away from any focused
		// field.
		mainContent.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mainContent.requestFocus();
			}
		});

		rootView.findViewById(R.id.ly_profile_name).setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				showDialogForNameChange();
			}
		});
		tvName = (TextView) rootView.findViewById(R.id.tvName);
		
		// Must be created before setDataFromExistUser runs, since that method overwrites its time
		// with the parsed birthday.
		mBirthCalendar = Calendar.getInstance();

		rootView.findViewById(R.id.ly_profile_birthday).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDatePickerForBirthdayChange();
			}
		});
		tvBirthday = (TextView) rootView.findViewById(R.id.tvBirthday);

		ly_email = rootView.findViewById(R.id.ly_profile_email);
		tvEmail = (TextView) rootView.findViewById(R.id.tvEmail);

		ly_changePassword = rootView.findViewById(R.id.ly_profile_change_password);
		ly_changePassword.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showDialogForPasswordChange();
			}
		});

		ly_provider = rootView.findViewById(R.id.ly_profile_provider);
		
		tvShortID = (TextView) rootView.findViewById(R.id.tvShortId);
		// The typeface is loaded from the assets folder each time the view is created and is
		// applied only to the short ID label.
		Typeface font = Typeface.createFromAsset(mCallerActivity.getApplicationContext().getAssets(), "fonts/Baskerv1.ttf");
		tvShortID.setTypeface(font);

		Button btLogout = (Button) rootView.findViewById(R.id.btLogout);
		btLogout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				doLogout();
			}
		});

		Button btUnregister = (Button) rootView.findViewById(R.id.btUnregister);
		btUnregister.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) { doUnregister(); }
		});

		//Fill the user's data from storage.
		setDataFromExistUser(rootView);

		return rootView;
	}
	
	@Override
	public boolean onBack() {
		// Returning true consumes the back press while the save runs. The activity is finished
		// only when the update succeeds or the user declines a retry. With no edits or no cached
		// user, false lets normal back handling proceed without a request.
		if (isChanged && mUserProfile != null) {
			doUpdateUserProfile();
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * The cutoff is now minus 14 years. A birthday after the cutoff means the user is under 14, so
	 * a dialog is shown and nothing is sent. Because onBack has already returned true, the screen
	 * stays open with the edits. Example: a birthday 13 years and 11 months ago is after the
	 * cutoff and is blocked. A birthday on today's date 14 years ago is set to midnight, which is
	 * before the current time of the cutoff, so it passes.
	 */
	private void doUpdateUserProfile() {
		Calendar after14Year = Calendar.getInstance();
		after14Year.add(Calendar.YEAR, -14);
		
		if(mBirthCalendar.after(after14Year)){
			showDialogFailUnder14();
		}else {
			mUserProfile.setNickname(tvName.getText().toString());
			// Same eight-character pattern (four-digit year, two-digit month, two-digit day) that
			// setDataFromExistUser parses, so a saved birthday reads back unchanged.
			mUserProfile.setBirthday(new SimpleDateFormat("yyyyMMdd").format(mBirthCalendar.getTime()));
			// The edits are written into mUserProfile before the server confirms, so a retry from
			// showNotSavedDialog sends the same edited object again.
			new UpdateProfileTask().execute(mUserProfile);
		}
	}
	
	/**
	 * Only an email login sets isProviderSet, which reveals the email and change-password rows and
	 * fills the email label. Facebook and naver show only their provider badge; any other stored
	 * value shows no badge.
	 */
	private void setDataFromExistUser(View rootView) {
		
		String currentLoginProvider = Auth.getLoginMethodFromStore();
		boolean isProviderSet = false;
		if ("facebook".equals(currentLoginProvider)) {
			ly_provider.findViewById(R.id.lyProvider_facebook).setVisibility(View.VISIBLE);
		} else if ("naver".equals(currentLoginProvider)) {
			ly_provider.findViewById(R.id.lyProvider_naver).setVisibility(View.VISIBLE);
		} else if ("email".equals(currentLoginProvider)){
			isProviderSet = true;
			
			ly_email.setVisibility(View.VISIBLE);
			ly_changePassword.setVisibility(View.VISIBLE);
			
			ly_provider.findViewById(R.id.lyProvider_email).setVisibility(View.VISIBLE);
		}
		
		if (mUserProfile != null) {
			tvName.setText(mUserProfile.getNickname());
			tvShortID.setText(mUserProfile.getShort_id());

			String birthday = mUserProfile.getBirthday();

			// Strings shorter than eight characters are skipped, leaving the birthday label empty
			// and the calendar at the current time.
			if (birthday != null && birthday.length() >= 8) {
				try {
					// A parse failure is only printed, with the same result as a missing birthday.
					Date birthdayDate = new SimpleDateFormat("yyyyMMdd").parse(birthday);
					mBirthCalendar.setTimeInMillis(birthdayDate.getTime());
					String birthdayString = EvvoLinUtils.getFullDateStringFromMillis(mCallerActivity.getApplicationContext(), birthdayDate.getTime());
					tvBirthday.setText(birthdayString);
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}

			if (isProviderSet) {
				tvEmail.setText(mUserProfile.getEmail());
			}
		}
	}

	/**
	 * Asks for confirmation before logging out. The title is the sign-out text followed by a line
	 * naming the provider; an unrecognized provider gets no extra line.
	 */
	public void doLogout() {
		final Dialog dialog = new Dialog(mCallerActivity, R.style.customDialogTheme);
		dialog.setContentView(R.layout.dialog_twobutton_warning);
		
		TextView title = (TextView) dialog.findViewById(R.id.dialog_title);
		TextView msg = (TextView)dialog.findViewById(R.id.dialog_msg);

		String message = getString(R.string.tr_settings_signOut_title);

		String currentLoginProvider = Auth.getLoginMethodFromStore();

		if ("facebook".equals(currentLoginProvider)) {

			message += "\n(" + getString(R.string.login_type_provider) + ": "
					+ getString(R.string.facebook) + " " + getString(R.string.login) + ")";

		} else if ("naver".equals(currentLoginProvider)) {

			message += "\n(" + getString(R.string.login_type_provider) + ": "
					+ getString(R.string.naver) + " " + getString(R.string.login) + ")";

		} else if ("email".equals(currentLoginProvider)) {

			message += "\n(" + getString(R.string.login_type_provider) + ": "
					+ getString(R.string.email) + " " + getString(R.string.login) + ")";
		}
		title.setText(message);
		msg.setVisibility(View.GONE);
		
		ImageButton cancelButton = (ImageButton) dialog.findViewById(R.id.btCancel);
		ImageButton okButton = (ImageButton) dialog.findViewById(R.id.btOk);
		
		// if button is clicked, close the custom dialog
		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		okButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The confirm dialog is dismissed before the task starts, so the task's progress
				// dialog replaces it.
				dialog.dismiss();
				new LogoutTask().execute();
			}
		});

		dialog.show();
	}

	/**
	 * Runs only after a successful server update. It caches the edited profile, syncs it into the
	 * baby relation cache, then returns RESULT_OK and closes the screen.
	 */
	public void goNextAction_updateProfile() {
		User.setCurrentUserToCache(mUserProfile);
		//Sync the profile to the baby relation cache
		BabyListManager.getInstance().updateRelationCache(mCallerActivity, mUserProfile);
		mCallerActivity.setResult(Activity.RESULT_OK);
		mCallerActivity.finish();
	}
	
	public void goNextAction_logout() {
		Intent i = new Intent(mCallerActivity.getApplicationContext(), EvvoLin.class);
		// makeRestartActivityTask clears the current task and starts EvvoLin as its root, so back
		// cannot return to account screens after logout or unregister.
		startActivity(Intent.makeRestartActivityTask(i.getComponent()));
	}

	/**
	 * Same restart as after logout, used once the account has been deleted.
	 */
	public void goNextAction_unRegister() {
		Intent i = new Intent(mCallerActivity.getApplicationContext(), EvvoLin.class);
		startActivity(Intent.makeRestartActivityTask(i.getComponent()));
	}

	// ==========================================
	// Show Dialog

	private void showDialogForNameChange() {
		final Dialog dialog = new Dialog(mCallerActivity, R.style.customDialogTheme);
		dialog.setContentView(R.layout.dialog_name_input);
		
		// Asks the window to show the keyboard as soon as the dialog gets focus.
		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		
		final EditText etName = (EditText) dialog.findViewById(R.id.etName);
		etName.setText(tvName.getText());
		ImageButton cancelButton = (ImageButton) dialog.findViewById(R.id.btCancel);
		ImageButton okButton = (ImageButton) dialog.findViewById(R.id.btOk);

		cancelButton.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) { dialog.dismiss(); }
		});
		okButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mImManager.hideSoftInputFromWindow(etName.getWindowToken(), 0);

				// Input is trimmed, so whitespace-only text counts as empty; the dialog then stays
				// open and a toast is shown.
				String str = etName.getText().toString();
				if (str != null) {
					str = str.trim();
				}
				if (TextUtils.isEmpty(str)) {
					Util.showToastDefaultMessage(getActivity(), getString(R.string.tr_generic_userName));
				} else {
					// Only the label changes here; doUpdateUserProfile copies it into the profile
					// when the user leaves the screen.
					tvName.setText(str);
					isChanged = true;
					dialog.dismiss();
				}
			}
		});
		dialog.show();

		// Flag 1 is InputMethodManager.SHOW_IMPLICIT; it is requested after show() so the EditText
		// is attached to a window.
		mImManager.showSoftInput(etName, 1);
	}

	private void showDatePickerForBirthdayChange() {
		Context context = Util.getSafeContextForDatePicker(mCallerActivity);
		DatePickerDialog datePickerDialog = new DatePickerDialog(context, 
				new DatePickerDialog.OnDateSetListener() {
					public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        Calendar c = Calendar.getInstance();
                        c.set(year, monthOfYear, dayOfMonth);
                        // Sets the picked date, then clears the time fields so the stored calendar
                        // is midnight of that day. That keeps the age comparison and the yyyyMMdd
                        // output tied to the calendar date alone.
                        mBirthCalendar.set(year, monthOfYear, dayOfMonth);
                        mBirthCalendar.set(Calendar.HOUR_OF_DAY, mBirthCalendar.getActualMinimum(Calendar.HOUR_OF_DAY));
                        mBirthCalendar.set(Calendar.MINUTE, mBirthCalendar.getActualMinimum(Calendar.MINUTE));
                        mBirthCalendar.set(Calendar.SECOND, mBirthCalendar.getActualMinimum(Calendar.SECOND));
                        mBirthCalendar.set(Calendar.MILLISECOND, mBirthCalendar.getActualMinimum(Calendar.MILLISECOND));
                        
                        String birthdayString = EvvoLinUtils.getFullDateStringFromMillis(mCallerActivity.getApplicationContext(), mBirthCalendar.getTimeInMillis());
                		tvBirthday.setText(birthdayString);
                        isChanged = true;
					}
				},
	            // set initial date selection
                  mBirthCalendar.get(Calendar.YEAR),
	            mBirthCalendar.get(Calendar.MONTH),
	            mBirthCalendar.get(Calendar.DAY_OF_MONTH));
	    datePickerDialog.show();
	}

	private void showDialogForPasswordChange() {
		final Dialog dialog = new Dialog(mCallerActivity, R.style.customDialogTheme);
		dialog.setContentView(R.layout.dialog_password_input);

		dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

		final EditText etOldPass = (EditText) dialog.findViewById(R.id.etOldPassword);
		final EditText etNewPass = (EditText) dialog.findViewById(R.id.etNewPassword);
		final EditText etNewPassAgain = (EditText) dialog.findViewById(R.id.etNewPasswordAgain);
		
		// Only hides the keyboard once the confirmation matches a new password of at least 8
		// characters; the checks that block the request are in the OK handler.
		etNewPassAgain.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				if (etNewPass.length() >= 8) {
					String newPass = etNewPass.getText().toString();
					if (newPass.equals(etNewPassAgain.getText().toString())) {
						mImManager.hideSoftInputFromWindow(etNewPassAgain.getWindowToken(), 0);
					}
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {}
		});
		
		ImageButton cancelButton = (ImageButton) dialog.findViewById(R.id.btCancel);
		ImageButton okButton = (ImageButton) dialog.findViewById(R.id.btOk);

		cancelButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		okButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checks run in order and the first failure shows a toast and focuses that field,
				// keeping the dialog open. Example: an 8-character old password and a 3-character
				// new one fail at the not-enough check on the new field.
				if (etOldPass.length() <= 0) {
					showErrorToast(etOldPass, getResources().getString(R.string.err_password_not_inputed));
				} else if (etOldPass.length() < 8) {
					showErrorToast(etOldPass, getResources().getString(R.string.err_password_not_enough));
				} else if (etNewPass.length() <= 0) {
					showErrorToast(etNewPass, getResources().getString(R.string.err_password_not_inputed));
				} else if (etNewPass.length() < 8) {
					showErrorToast(etNewPass, getResources().getString(R.string.err_password_not_enough));
				} else if (!etNewPassAgain.getText().toString().equals(etNewPass.getText().toString())) {
					showErrorToast(etNewPassAgain, getResources().getString(R.string.err_password_not_match));
				} else {
					String oldPass = etOldPass.getText().toString();
					String newPass = etNewPass.getText().toString();

					etOldPass.hasFocus();
					mImManager.hideSoftInputFromWindow(etOldPass.getWindowToken(), 0);

					// The dialog is handed to the task so it closes only after a successful
					// change; after a failure it stays open for another try.
					ChangePasswordTask task = new ChangePasswordTask();
					task.setParentDialog(dialog);
					task.execute(oldPass, newPass);
				}
			}
		});

		dialog.show();
		mImManager.showSoftInput(etOldPass, 1);
	}
	
	private void showErrorToast(View currentFocusedView, String msg) {
		Toast.makeText(mCallerActivity, msg, Toast.LENGTH_SHORT).show();
		currentFocusedView.requestFocus();
	}

	/**
	 * Shown when a profile update fails. It cannot be dismissed by back or by tapping outside, so
	 * the user must either retry or leave without saving.
	 */
	public void showNotSavedDialog() {
		final Dialog dialog = new Dialog(mCallerActivity, R.style.customDialogTheme);
		dialog.setContentView(R.layout.dialog_twobutton_warning);
		
		// set data
		dialog.setCancelable(false);
		TextView dialogTitle = (TextView) dialog.findViewById(R.id.dialog_title);
		TextView dialogMessage = (TextView) dialog.findViewById(R.id.dialog_msg);
		
		dialogTitle.setText(R.string.fail_edit_profile_retry_title);
		dialogMessage.setText(R.string.fail_edit_profile_retry_message);
		
		ImageButton cancelButton = (ImageButton) dialog.findViewById(R.id.btCancel);
		ImageButton okButton = (ImageButton) dialog.findViewById(R.id.btOk);
		
		// if button is clicked, close the custom dialog
		cancelButton.setOnClickListener(new OnClickListener() {
			// Declining the retry finishes without caching the edited profile, since the server
			// update failed.
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				mCallerActivity.finish();
			}
		});

		okButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// Resends mUserProfile, which already holds the name and birthday applied by
				// doUpdateUserProfile.
				new UpdateProfileTask().execute(mUserProfile);
			}
		});

		dialog.show();
	}

	/**
	 * Calls Auth.logout off the UI thread. On success it logs the event, deletes local user and
	 * baby data and shows a notice whose button restarts the app. On failure it logs the event and
	 * shows the backend error toast, leaving the user on this screen.
	 */
	class LogoutTask extends AsyncTask<String, Void, BackendResult<Void>> {
		ProgressDialog progress;

		@Override
		protected void onPreExecute() {
			progress = EvvoLinUtils.showCircleProgressDialog(mCallerActivity);
		}

		@Override
		protected BackendResult<Void> doInBackground(String... params) {
			return Auth.logout();
		}

		@Override
		protected void onPostExecute(final BackendResult<Void> result) {
			progress.dismiss();
			if (result.isOk()) {

				Answers.getInstance().logCustom(new CustomEvent("Logout")
						.putCustomAttribute("success", "true"));

				// Local data is deleted only after the server confirms the logout, so a failed
				// logout keeps the session data.
				BackendApi.deleteUserAndBabyDatas(mCallerActivity.getApplicationContext(),
						true, true, true, true);

				// Not cancelable, so the only way out is the button that restarts the app without
				// the deleted data.
				final Dialog dialog = new Dialog(mCallerActivity, R.style.customDialogTheme);
				dialog.setContentView(R.layout.dialog_onebutton_notice);
				
				// set data
				dialog.setCancelable(false);
				TextView dialogTitle = (TextView) dialog.findViewById(R.id.dialog_title);
				TextView dialogMessage = (TextView) dialog.findViewById(R.id.dialog_msg);
				
				dialogTitle.setText(R.string.tr_settings_signOut_success);
				dialogMessage.setText("");
				
				// if button is clicked, close the custom dialog
				ImageButton okButton = (ImageButton) dialog.findViewById(R.id.btOk);
				okButton.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						dialog.dismiss();
						goNextAction_logout();
					}
				});

				dialog.show();
			} else {
				Answers.getInstance().logCustom(new CustomEvent("Logout")
						.putCustomAttribute("success", "false"));

				BackendApi.defaultCheckErrorAndToast(mCallerActivity, result.getBackendError());
			}
		}
	}

	/**
	 * On success, doInBackground also reloads the user profile and refreshes the baby list, so
	 * both finish off the UI thread before onPostExecute caches and closes.
	 */
	class UpdateProfileTask extends AsyncTask<UserProfile, Void, BackendResult<Void>> {
		ProgressDialog progress;

		@Override
		protected void onPreExecute() {
			progress = EvvoLinUtils.showCircleProgressDialog(mCallerActivity);
		}

		@Override
		protected BackendResult<Void> doInBackground(UserProfile... userProfiles) {
			BackendResult<Void> result = User.updateUserProfile(userProfiles[0]);
			if (result.isOk()) {
				User.getUserProfile();
				// and update local cache
				BabyListManager.getInstance().refresh(false);
			} else {
				Log.e(TAG, "Error: updateUserProfile");
			}
			return result;
		}

		@Override
		protected void onPostExecute(final BackendResult<Void> result) {
			progress.dismiss();
			if (result.isOk()) {
				goNextAction_updateProfile();
			} else {
				// The CANCELED_RELATION error code opens a separate confirmation activity instead
				// of the retry dialog.
				if("CANCELED_RELATION".equals(result.getBackendError().getCode())){
					Util.showDeleteRelationConfirmActivity(mCallerActivity);
				}else{
					//In normal case
					showNotSavedDialog();
				}
			}
		}
	}

	/**
	 * Params are the old then the new password. setParentDialog must be called before execute,
	 * because a successful result dismisses that dialog.
	 */
	class ChangePasswordTask extends AsyncTask<String, Void, BackendResult<Void>> {
		ProgressDialog progress;
		Dialog parentDialog;

		public void setParentDialog(Dialog dialog) {
			this.parentDialog = dialog;
		}

		@Override
		protected void onPreExecute() {
			progress = EvvoLinUtils.showCircleProgressDialog(mCallerActivity);
		}

		@Override
		protected BackendResult<Void> doInBackground(String... params) {
			return User.changePassword(params[0], params[1]);
		}

		@Override
		protected void onPostExecute(final BackendResult<Void> result) {
			progress.dismiss();
			if (result.isOk()) {
				parentDialog.dismiss();
				Toast.makeText(mCallerActivity, R.string.success_change_password, Toast.LENGTH_SHORT).show();
			} else {
				// On failure the password dialog stays open, so the user can correct the input and
				// press OK again.
				BackendApi.defaultCheckErrorAndToast(mCallerActivity, result.getBackendError());
			}
		}
	}

	// ==========================================
	// Unregister user from server.

	private void doUnregister() {
		// Deleting the account is refused while the baby list manager reports existing babies; the
		// user is only told to go back.
		if (BabyListManager.getInstance().isExistBabies()) {
			showCannotRegisterDialog();
		} else {
			// Print verification DIALOG
			showUnregisterDialog();
		}
	}

	private void showCannotRegisterDialog() {
		final Dialog dialog = new Dialog(getActivity(), R.style.customDialogThemeWithBackgroundTransparent);
		dialog.setContentView(R.layout.dialog_onebutton_buttonstyle);
		
		// set data
		TextView dialogTitle = (TextView) dialog.findViewById(R.id.dialog_title);
		TextView dialogMessage = (TextView) dialog.findViewById(R.id.dialog_msg);
		
		dialogTitle.setText(getString(R.string.unregister_dialog_beforeDeleteBabyRelation));
		dialogMessage.setVisibility(View.GONE);
				
		Button button = (Button) dialog.findViewById(R.id.btOk_button);
		button.setText(getString(R.string.goBack));
		
		// if button is clicked, close the custom dialog
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
            }
        });
		         
		dialog.show();
	}

	private void showUnregisterDialog() {
		// The keyword comes from a string resource. OK is enabled only while the typed text equals
		// it exactly, case included.
		final String deleteCondition = getString(R.string.delete_account_check_keyword);
		final Dialog dialog = new Dialog(mCallerActivity, R.style.customDialogTheme);
		dialog.setContentView(R.layout.dialog_twobutton_unregister);
		
        TextView tv = (TextView) dialog.findViewById(R.id.dialog_info);
        tv.setText(getString(R.string.unregister_dialog_input_delete, getString(R.string.delete_account_check_keyword)));
        
        Button cancelButton = (Button) dialog.findViewById(R.id.btCancel);
		final Button dialogButtonOk = (Button) dialog.findViewById(R.id.btOk);

		dialogButtonOk.setEnabled(false);

		final EditText etDelete = (EditText) dialog.findViewById(R.id.etDelete);
		etDelete.setHint(deleteCondition);
		etDelete.addTextChangedListener(new TextWatcher() {
			@Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
			@Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override
			public void afterTextChanged(Editable s) {
				if (deleteCondition.equals(etDelete.getText().toString())) {
					dialogButtonOk.setEnabled(true);
				} else {
					dialogButtonOk.setEnabled(false);
				}
			}
		});

		cancelButton.setOnClickListener(new OnClickListener() {
	        @Override
	        public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		dialogButtonOk.setOnClickListener(new OnClickListener() {
			@Override public void onClick(View v) {
				String text = etDelete.getText().toString();
				// Checks the keyword again on click, so the task starts only with an exact match
				// even if the button state is stale.
				if (text.length() > 0 && deleteCondition.equals(text)) {
					dialog.dismiss();
					new UnregisterTask().execute(mUserProfile);
				}
			}
		});
		
		dialog.show();
	}

	/**
	 * Only explains why the save was refused. Dismissing it leaves the screen open with the edits
	 * and isChanged still set, so the next back press checks the age again.
	 */
	private void showDialogFailUnder14() {
		final Dialog dialog = new Dialog(getActivity(), R.style.customDialogThemeWithBackgroundTransparent);
		dialog.setContentView(R.layout.dialog_onebutton_buttonstyle);
		
		// set data
		TextView dialogTitle = (TextView) dialog.findViewById(R.id.dialog_title);
		TextView dialogMessage = (TextView) dialog.findViewById(R.id.dialog_msg);
		
		dialogTitle.setText(getString(R.string.fail_register_under_14_message));
		dialogMessage.setVisibility(View.GONE);
				
		Button button = (Button) dialog.findViewById(R.id.btOk_button);
		button.setText(getString(R.string.goBack));
		
		// if button is clicked, close the custom dialog
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
            }
        });
		         
		dialog.show();
	}


	/**
	 * Calls User.unRegister off the UI thread. On success it logs the event, deletes local user
	 * and baby data and shows a notice that restarts the app. On failure it only shows the backend
	 * error toast.
	 */
	class UnregisterTask extends AsyncTask<UserProfile, Void, BackendResult<Void>> {
		ProgressDialog progress;

		@Override
		protected void onPreExecute() {
			progress = EvvoLinUtils.showCircleProgressDialog(mCallerActivity);
		}

		@Override
		protected BackendResult<Void> doInBackground(UserProfile... userProfiles) {
			return User.unRegister();
		}

		@Override
		protected void onPostExecute(final BackendResult<Void> result) {
			progress.dismiss();

			if (result.isOk()) {

				Answers.getInstance().logCustom(new CustomEvent("DeleteAccount"));

				// Local data is cleared only after the server confirms the deletion.
				BackendApi.deleteUserAndBabyDatas(mCallerActivity.getApplicationContext(), true, true, true, true);

				final Dialog dialog = new Dialog(mCallerActivity, R.style.customDialogTheme);
				dialog.setContentView(R.layout.dialog_onebutton_notice);
				
				dialog.setCancelable(false);
				TextView title = (TextView) dialog.findViewById(R.id.dialog_title);
				TextView msg = (TextView)dialog.findViewById(R.id.dialog_msg);
				
				title.setText(R.string.unregister_done);
				msg.setText("");
				
				ImageButton okButton = (ImageButton) dialog.findViewById(R.id.btOk);
				okButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
						dialog.dismiss();
						// Restarting with a cleared task means back cannot return to this deleted
						// account's screens.
						goNextAction_unRegister();
					}
				});
				
				dialog.show();
			} else {
				BackendApi.defaultCheckErrorAndToast(mCallerActivity, result.getBackendError());
			}
		}
	}
}
