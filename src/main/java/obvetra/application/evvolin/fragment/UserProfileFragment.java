/*
 * Collects the user's nickname and birthday, checks them, saves them to the backend and then moves
 * the profile flow to the next screen. initData loads the cached profile, and onCreateView wires
 * the name field, the birthday picker and the Next button. setDataFromExistUser then fills the
 * fields from that profile, or creates an empty one when there is none. The picker writes the
 * chosen date into mBirthCalendar; the Next button formats it as yyyyMMdd, rejects an unpicked
 * value or an age under 14, and uploads it. When the upload task completes, goNextAction picks the
 * next fragment from the temporary baby profile held by ProfileActivity.
 */
package obvetra.application.evvolin.fragment;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import obvetra.application.evvolin.EvvoLinUtils;
import obvetra.application.evvolin.ProfileActivity;
import obvetra.application.evvolin.R;
import obvetra.application.evvolin.Util;
import obvetra.application.evvolin.backend.api.BackendApi;
import obvetra.application.evvolin.backend.api.BackendResult;
import obvetra.application.evvolin.backend.api.User;
import obvetra.application.evvolin.backend.model.BabyProfile;
import obvetra.application.evvolin.backend.model.UserProfile;
import obvetra.application.evvolin.ui.StepView;

public class UserProfileFragment extends ProfileFragment {

    private static final String TAG = "UserProfileFragment";

    /**
     * Year the birthday picker opens on before any birthday is known; the month and day stay
     * today's.
     */
    private static final int BASE_YEAR = 1980;

    /**
     * Profile being edited; it comes from the user cache in initData, and setDataFromExistUser
     * replaces a null with a new empty profile so the Next button has an object to write into.
     */
    private UserProfile mUserProfile;
    private View mainContent;
    private EditText etName;
    private TextView tvBirthday;
    /**
     * Birthday the user picked, with the time reset to the start of the day; until a date is
     * picked it holds the moment the view was created, which the Next button treats as no
     * birthday.
     */
    private Calendar mBirthCalendar;
    /**
     * Date the picker dialog opens on: BASE_YEAR with today's month and day, the stored birthday
     * when it parses, or the last picked date.
     */
    private Calendar mBirthCalendarInit;
    private InputMethodManager mImManager;

    private StepView stepView;

    public UserProfileFragment() {
        super();
    }

    @Override
    public void setActivityToolbar() {
        mCallerActivity.showBackButton(false);
    }

    @Override
    public void initData() {
        mUserProfile = User.getCurrentUserFromCache();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup containner, Bundle saveInstanceState) {
        super.onCreateView(inflater, containner, saveInstanceState);

        View root = inflater.inflate(R.layout.userprofile, containner,
                false);

        mImManager = (InputMethodManager) mCallerActivity.getSystemService(Context.INPUT_METHOD_SERVICE);

        // Disable that intro screen will receive a touch and show keyboard
        mainContent = root.findViewById(R.id.main_contents);
        // Taking focus away from the name field here triggers its focus listener, which hides the
        // keyboard.
        mainContent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mainContent.requestFocus();
            }
        });

        etName = (EditText) root.findViewById(R.id.etName);
        etName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    mImManager.hideSoftInputFromWindow(etName.getWindowToken(), 0);
                }
            }
        });
        etName.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Done on the keyboard moves focus off the field the same way, so the keyboard
                // closes; returning true marks the action as handled.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    mainContent.requestFocus();
                    return true;
                }
                return false;
            }
        });

        mBirthCalendar = Calendar.getInstance();
        /** Birthday DatePicker Dialog */
        mBirthCalendarInit = Calendar.getInstance();
        // Keeps today's month and day but moves the year to BASE_YEAR, so the picker does not
        // start in the current year.
        mBirthCalendarInit.set(BASE_YEAR, mBirthCalendarInit.get(Calendar.MONTH), mBirthCalendarInit.get(Calendar.DAY_OF_MONTH));

        tvBirthday = (TextView) root.findViewById(R.id.tvBirthday);
        tvBirthday.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Context context = Util.getSafeContextForDatePicker(mCallerActivity);
                DatePickerDialog dpd = new DatePickerDialog(context,
                        new DatePickerDialog.OnDateSetListener() {
                            public void onDateSet(DatePicker view,
                                                  int year,
                                                  int monthOfYear,
                                                  int dayOfMonth) {
                                StringBuilder strDate = new StringBuilder();
                                strDate.append("year=").append(year)
                                        .append(", month=").append(monthOfYear)
                                        .append(", dayOfMonth=").append(dayOfMonth);

                                Calendar calendar = Calendar.getInstance();
                                calendar.set(year, monthOfYear, dayOfMonth);

                                // Keep only the date, reset the time of day to its minimum
                                int initHour = mBirthCalendar.getActualMinimum(Calendar.HOUR_OF_DAY);
                                int initMinute = mBirthCalendar.getActualMinimum(Calendar.MINUTE);
                                int initSecond = mBirthCalendar.getActualMinimum(Calendar.SECOND);
                                int initMillisecond = mBirthCalendar.getActualMinimum(Calendar.MILLISECOND);
                                // Zeroing the time fields makes two picks of the same day give the
                                // same millis and keeps the age check below based on whole days.
                                mBirthCalendar.set(year, monthOfYear, dayOfMonth);
                                mBirthCalendar.set(Calendar.HOUR_OF_DAY, initHour);
                                mBirthCalendar.set(Calendar.MINUTE, initMinute);
                                mBirthCalendar.set(Calendar.SECOND, initSecond);
                                mBirthCalendar.set(Calendar.MILLISECOND, initMillisecond);

                                String fullDateStr = EvvoLinUtils.getFullDateStringFromMillis(mCallerActivity.getApplicationContext(), mBirthCalendar.getTimeInMillis());
                                tvBirthday.setText(fullDateStr);

                                // For dates after the epoch the picker's start date becomes the
                                // very same Calendar object as mBirthCalendar, so reopening the
                                // dialog shows the last picked day.
                                if (mBirthCalendar.getTimeInMillis() > 0) {
                                    mBirthCalendarInit = mBirthCalendar;
                                }
                                tvBirthday.setTextColor(mCallerActivity.getResources().getColor(R.color.textBlack));

                            }
                        },
                        mBirthCalendarInit.get(Calendar.YEAR),
                        mBirthCalendarInit.get(Calendar.MONTH),
                        mBirthCalendarInit.get(Calendar.DAY_OF_MONTH));
                dpd.show();
            }
        });

        Button btNext = (Button) root.findViewById(R.id.btNext);
        btNext.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // check emptyString
                String userName = etName.getText().toString();
                if (userName != null) {
                    // Trimming makes a name made only of spaces count as empty below.
                    userName = userName.trim();
                }
                String inputBirthday = null;
                Calendar todayDate = Calendar.getInstance();

                // Today and the birthday are compared as yyyyMMdd strings, the same format that is
                // sent to the backend.
                SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
                String todayStr = formatter.format(todayDate.getTimeInMillis());
                inputBirthday = formatter.format(mBirthCalendar.getTimeInMillis());

                if (TextUtils.isEmpty(userName)) {
                    Util.showToastDefaultMessage(mCallerActivity, getString(R.string.tr_generic_userName));
                } else if (inputBirthday == null || todayStr == null || inputBirthday.equals(todayStr)) {
                    Util.showToastDefaultMessage(mCallerActivity, getString(R.string.tr_generic_birthday));
                } else {
                    // 14세 이상만 가입
                    todayDate.add(Calendar.YEAR, -14);
                    // Example: for a birthday on the same calendar day fourteen years ago,
                    // mBirthCalendar sits at midnight while todayDate keeps the current time of
                    // day, so after() is false and the user passes; a birthday one day later is
                    // after the cutoff and gets the under-14 dialog.
                    if (mBirthCalendar.after(todayDate)) {
                        showDialogFailUnder14();
                        return;
                    }

                    // save to server
                    mUserProfile.setNickname(userName);
                    // Stored in the same yyyyMMdd form that setDataFromExistUser parses back.
                    mUserProfile.setBirthday(inputBirthday);
                    // goNextAction runs once the task reports completion; the result is not
                    // inspected here.
                    BackendApi.runUpdateUserProfileTask(
                            mUserProfile,
                            mCallerActivity,
                            true,
                            new BackendApi.UpdateUserProfileTask.OnTaskCompleted() {
                                @Override
                                public void onUserProfileUpdateComplete(BackendResult result) {
                                    goNextAction();
                                }
                    });
                }
            }
        });

        setDataFromExistUser(root);
        return root;
    }

    /**
     * Fills the name and birthday views from mUserProfile. A stored birthday is parsed as yyyyMMdd
     * only when it has at least eight characters. On success it becomes the picker's start date
     * and the label text; a parse failure leaves both as they were. mBirthCalendar is not set
     * here, so a loaded birthday alone does not pass the Next button's check.
     */
    private void setDataFromExistUser(View view) {
		/* set userData */
        if (mUserProfile != null) {
            String currentUserName = mUserProfile.getNickname();
            etName.setText(currentUserName);

            String currentBirthdayStr = mUserProfile.getBirthday(); // YYYYMMDD format

            if (currentBirthdayStr != null && currentBirthdayStr.length() >= 8) {
                try {
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd");
                    Date date = formatter.parse(currentBirthdayStr);
                    mBirthCalendarInit.setTimeInMillis(date.getTime());

                    String fullDateStr = EvvoLinUtils.getFullDateStringFromMillis(mCallerActivity.getApplicationContext(), date.getTime());
                    tvBirthday.setText(fullDateStr);
                } catch (ParseException ex) {
                    ex.printStackTrace();
                }
            }
        } else {
            mUserProfile = new UserProfile();
        }
    }

    @Override
    public boolean onBack() {
        return true;
    }

    /**
     * Chooses the next screen from the baby data that earlier steps left in ProfileActivity's
     * temporary profile. With no temporary profile, or one with neither birthday nor due date, it
     * goes to the invite-code screen. Otherwise was_born chooses between the born-baby and the
     * expecting-baby creation screens. Returns true in every case.
     */
    public boolean goNextAction() {
        // set fabric user info
        UserProfile currentUser = User.getCurrentUserFromCache();
        if (currentUser != null) {
            String userShortId = currentUser.getShort_id();
            String userEmail = currentUser.getEmail();
            // Crash reports get the identifier "shortId / deviceUUID" and the user's email, but
            // only when a cached user exists.
            Crashlytics.setUserIdentifier(userShortId + " / " + Util.getDeviceUUID(getActivity().getApplicationContext()));
            Crashlytics.setUserEmail(userEmail);
        }

        BabyProfile baby = ProfileActivity.getBabyProfileTempForCreateBaby();
        String babyBirthday = null;
        String babyDueDate = null;
        boolean isBabyWasBorn = false;

        boolean skipToDelBabyProfile = false;
        if (baby == null) {
            skipToDelBabyProfile = true;
        } else {
            babyBirthday = baby.getBirthday();
            babyDueDate = baby.getDue_date();
            if (babyBirthday == null && babyDueDate == null) {
                skipToDelBabyProfile = true;
            } else {
                isBabyWasBorn = baby.isWas_born();
            }
        }

        if (skipToDelBabyProfile) {
            mCallerActivity.fragmentReplace(ProfileActivity.FRAGMENT_INVITE_CODE_EXIST, true);
        } else {
            if (isBabyWasBorn) {
                mCallerActivity.fragmentReplace(ProfileActivity.FRAGMENT_CREATE_BABY, true);
            } else {
                mCallerActivity.fragmentReplace(ProfileActivity.FRAGMENT_CREATE_BEFORE_BABY, true);
            }
        }

        return true;
    }

    /**
     * Shows a one-button dialog whose title carries the under-14 message with the body hidden; the
     * button, relabelled to go back, only dismisses it, leaving the user on this screen to change
     * the birthday.
     */
    private void showDialogFailUnder14() {
        Dialog dialog;
        dialog = new Dialog(getActivity(), R.style.customDialogThemeWithBackgroundTransparent);
        dialog.setContentView(R.layout.dialog_onebutton_buttonstyle);
        TextView dialog_title = (TextView) dialog.findViewById(R.id.dialog_title);
        TextView dialog_msg = (TextView) dialog.findViewById(R.id.dialog_msg);

        dialog_title.setText(getString(R.string.fail_register_under_14_message));
        dialog_msg.setVisibility(View.GONE);

        ((Button) dialog.findViewById(R.id.btOk_button)).setText(getString(R.string.goBack));
        ((Button) dialog.findViewById(R.id.btOk_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
