/*
 * Shows a full-screen, non-cancelable dialog where the user picks a measurement date and types
 * weight, height and head size for one baby, then uploads them through ActivityRecordSyncManager.
 * The caller must set the baby with setBabyId, which the Builder always does, so that
 * birthCalendar holds the birth time. Every day count the dialog shows or sends is the days
 * between that birth time and selectedCalendar, which the date picker updates. Tapping Done hides
 * the keyboard, ignores repeat taps, validates with checkInput, builds a GrowthData and hands it
 * to runSync, whose callback reports to the listener and closes the dialog only on success.
 */
package obvetra.application.evvolin.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.SystemClock;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.Calendar;

import obvetra.application.evvolin.EvvoLinUtils;
import obvetra.application.evvolin.R;
import obvetra.application.evvolin.UnitUtils;
import obvetra.application.evvolin.Util;
import obvetra.application.evvolin.backend.api.ActivityRecordSyncManager;
import obvetra.application.evvolin.backend.api.BabyListManager;
import obvetra.application.evvolin.backend.model.GrowthData;
import obvetra.application.evvolin.model.BabyListItem;
import obvetra.application.evvolin.ui.SettingLayout;

public class GrowthInputDialog {

    /**
     * Minimum gap in milliseconds between two accepted Done taps, measured with
     * SystemClock.elapsedRealtime, which does not jump when the wall clock changes.
     */
    private static long NOT_TOUCH_TIME_MILLI = 1000;
    /**
     * elapsedRealtime of the last accepted Done tap; the starting zero lets the first tap through.
     */
    private long mLastClickTime = 0;
    private final Dialog mDialog;
    /**
     * Application context, used for strings, resources, animations and the input service; the
     * Activity is kept separately for the Dialog, the focus lookup and toasts.
     */
    final Context mContext;
    private Activity activity;
    private TextView selectedDate;
    private SettingLayout tDate;
    private DatePicker datePicker;
    private ViewGroup datePickerLayout;
    private InputMethodManager imm;
    private SettingLayout etWeight;
    private SettingLayout etHeight;
    private SettingLayout etHead;
    private String babyId;
    /**
     * Birth time of the baby, set by setBabyId; until then it holds the construction time.
     */
    private Calendar birthCalendar;
    /**
     * Date chosen in the picker, starting at the current time; the picker only changes year, month
     * and day, so the time of day stays that of construction.
     */
    private Calendar selectedCalendar;

    OnGrowthInputListener listener;

    /**
     * Builds the Dialog, wires its views through initView and sizes its window; nothing appears
     * until show is called.
     */
    public GrowthInputDialog(Activity activity) {
        mContext = activity.getApplicationContext();
        imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        this.activity = activity;
        birthCalendar = Calendar.getInstance();
        selectedCalendar = Calendar.getInstance();

        final Dialog dialog = new Dialog(activity, R.style.customDialogTheme);
        dialog.setContentView(R.layout.dialog_growth_input);
        dialog.setCancelable(false);
        // The transparent window background, together with the MATCH_PARENT width and height set
        // below, lets the layout itself fill and decorate the whole screen.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        initView(dialog.findViewById(R.id.dialog_layout));

        WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
        lp.copyFrom(dialog.getWindow().getAttributes());
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;

        lp.gravity = Gravity.CENTER;
        dialog.getWindow().setAttributes(lp);

        mDialog = dialog;
    }


    /**
     * Binds the layout's views and listeners; the date picker starts hidden and the date row
     * toggles it.
     */
    private void initView(View view) {
        TextView info = view.findViewById(R.id.infoText);
        info.setText(Html.fromHtml(mContext.getString(R.string.growth_input_bottom)));
        tDate = view.findViewById(R.id.sDate);

        tDate.setOnSettingClickListener(new SettingLayout.OnSettingClickListener() {
            @Override
            public void onClick(View v) {
                // Visibility becomes GONE only after slideDown's animation ends, so a tap during
                // that animation runs slideDown again rather than slideUp.
                if (datePickerLayout.getVisibility() == View.GONE) {
                    slideUp(datePickerLayout);
                } else {
                    slideDown(datePickerLayout);
                }
            }
        });

        etWeight = view.findViewById(R.id.sWeight);
        etHeight = view.findViewById(R.id.sHeight);
        etHead = view.findViewById(R.id.sHead);

        // Each row shows the user's display unit as a label beside its input field.
        etWeight.setSettingText(UnitUtils.getWeightUnit(mContext));
        etHeight.setSettingText(UnitUtils.getLengthUnit(mContext));
        etHead.setSettingText(UnitUtils.getLengthUnit(mContext));

        Button btDone = view.findViewById(R.id.btDone);
        btDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden before the repeat-tap check, so even an ignored tap
                // closes it.
                View focus = activity.getCurrentFocus();
                if (focus != null) {
                    imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
                }
                // Ignore repeated taps within a short interval
                if (SystemClock.elapsedRealtime() - mLastClickTime < NOT_TOUCH_TIME_MILLI) {
                    return;
                }
                mLastClickTime = SystemClock.elapsedRealtime();
                // On failure checkInput has already shown a toast and nothing is sent.
                if (checkInput()) {
                    runSync(getGrowthData());
                }

            }
        });

        ImageButton ibCancel = view.findViewById(R.id.btCancel);
        ibCancel.setOnClickListener(cancelListener);


        datePickerLayout = view.findViewById(R.id.datePickerLayout);
        selectedDate = view.findViewById(R.id.selectedDate);
        datePicker = view.findViewById(R.id.datePicker);
        // The picker opens on today; each change copies year, month and day into selectedCalendar
        // and refreshes both date labels through updateUI.
        datePicker.init(selectedCalendar.get(Calendar.YEAR), selectedCalendar.get(Calendar.MONTH), selectedCalendar.get(Calendar.DATE), new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int year,
                                      int month, int day) {
                selectedCalendar.set(Calendar.YEAR, year);
                selectedCalendar.set(Calendar.MONTH, month);
                selectedCalendar.set(Calendar.DATE, day);
                updateUI();
            }
        });
        // The upper bound keeps future dates from being picked.
        datePicker.setMaxDate(System.currentTimeMillis());


        // Tapping the picker area confirms the date and closes the picker, unless the age check
        // below fails, which leaves it open and shows a toast.
        datePickerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Dates older than 15 days are rejected
                Calendar past = Calendar.getInstance();
                past.add(Calendar.DATE, -15);
                EvvoLinUtils.getStartOfDay(past);
                long pastTime = past.getTimeInMillis();

                if (selectedCalendar.getTimeInMillis() < pastTime) {
                    Util.showToast(activity, mContext.getString(R.string.fail_older_day, 15));
                    return;
                }
                slideDown(datePickerLayout);
            }
        });
        datePickerLayout.setVisibility(View.GONE);
    }

    /**
     * Plays bottom_down and sets the view GONE only when the animation ends, so the view stays
     * drawn while it slides out.
     */
    public void slideDown(final View view) {
        Animation animSlideDown = AnimationUtils.loadAnimation(mContext,
                R.anim.bottom_down);

        animSlideDown.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Hide the view after the animation has ended
                view.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

        });

        view.startAnimation(animSlideDown);
    }

    /**
     * Plays bottom_up and makes the view visible at once; no listener is needed, because nothing
     * waits for the animation to finish.
     */
    public void slideUp(View view) {
        Animation animSlideUp = AnimationUtils.loadAnimation(mContext,
                R.anim.bottom_up);
        view.startAnimation(animSlideUp);
        view.setVisibility(View.VISIBLE);
    }

    /**
     * Writes the selected date, as a day count since birth, into both the picker header and the
     * date row; the long from getDaysBetween is cast to int before formatting.
     */
    public void updateUI() {
        long diff = EvvoLinUtils.getDaysBetween(birthCalendar.getTimeInMillis(), selectedCalendar.getTimeInMillis());
        String date = EvvoLinUtils.getDDayString((int) diff);
        selectedDate.setText(date);
        tDate.setSettingText(date);

    }

    public GrowthInputDialog setListener(OnGrowthInputListener listener) {
        this.listener = listener;
        return this;
    }

    /**
     * Looks up the baby in BabyListManager, copies its birth time in the current timezone into
     * birthCalendar and refreshes the labels; an item must exist for babyId. Returns this for
     * chaining.
     */
    public GrowthInputDialog setBabyId(String babyId) {
        this.babyId = babyId;
        BabyListItem item = BabyListManager.getInstance().getBabyListItem(babyId);
        birthCalendar.setTimeInMillis(item.getBabyProfileResult().getBirthMillisInCurrentTimezone());

        updateUI();
        return this;
    }


    public void show() {
        mDialog.show();
    }


    public void dismiss() {
        mDialog.dismiss();
    }

    /**
     * Callbacks to the owner: the finish callback fires after every upload attempt with its
     * outcome, and the cancel callback fires after the dialog has been dismissed.
     */
    public interface OnGrowthInputListener {
        public void onGrowthInputFinishListener(GrowthInputDialog dialog, boolean isOk);

        public void onCancelClickListener(GrowthInputDialog dialog, View view);

    }


    /**
     * Sends the data together with the day count since birth, and the success toast shows that
     * same count. On failure the dialog stays open, so Done can be tapped again once the repeat
     * interval has passed.
     */
    private void runSync(GrowthData data) {

        final int day = (int) EvvoLinUtils.getDaysBetween(birthCalendar.getTimeInMillis(), selectedCalendar.getTimeInMillis());
        ActivityRecordSyncManager.getInstance().runCreateGrowthTask(activity, babyId, day, data, new ActivityRecordSyncManager.OnSyncFinishListener() {
            @Override
            public void done(ActivityRecordSyncManager.SyncResult result) {

                // The listener gets the result before the dialog is dismissed and before any toast
                // appears.
                if (listener != null) {
                    listener.onGrowthInputFinishListener(GrowthInputDialog.this, result.isOK());
                }
                if (result.isOK()) {
                    dismiss();
                    Util.showToast(activity, mContext.getString(R.string.group_input_growth_done_toast, day));
                } else {
                    Util.showToast(activity, mContext.getString(R.string.fail_send));
                }
            }
        });
    }

    /**
     * Turns the three fields into a GrowthData, clamping each value to the range from 0 to its max
     * resource; empty or unparseable text leaves the value at 0. For example, with a height
     * maximum M, a typed value above M sends M and a typed -3 sends 0.
     */
    private GrowthData getGrowthData() {
        int weightMax = mContext.getResources().getInteger(R.integer.max_weight);
        int heightMax = mContext.getResources().getInteger(R.integer.max_height);
        int headMax = mContext.getResources().getInteger(R.integer.max_head);

        // height holds only the parsed input; resultHeight is the clamped value that gets sent.
        float height = 0;
        float resultHeight = 0;
        float resultWeight = 0;
        float resultHead = 0;
        if (etHeight.getEditString().equals("")) {
            etHeight.setEditString("");
        } else {
            try {
                height = Float.parseFloat(etHeight.getEditString());
            } catch (Exception e) {
            }
        }
        if (height < 0) {
            resultHeight = 0;
        } else if (height > heightMax) {
            resultHeight = heightMax;
        } else {
            resultHeight = height;
        }

        float weight = 0;
        if (etWeight.getEditString().equals("")) {
            etWeight.setEditString("");
        } else {
            try {
                weight = Float.parseFloat(etWeight.getEditString());
            } catch (Exception e) {
            }
        }
        if (weight < 0) {
            resultWeight = 0;
        } else if (weight > weightMax) {
            resultWeight = weightMax;
        } else {
            resultWeight = weight;
        }

        float head = 0;
        if (etHead.getEditString().equals("")) {
            etHead.setEditString("");
        } else {
            try {
                head = Float.parseFloat(etHead.getEditString());
            } catch (Exception e) {
            }
        }
        if (head < 0) {
            resultHead = 0;
        } else if (head > headMax) {
            resultHead = headMax;
        } else {
            resultHead = head;
        }

        GrowthData data = new GrowthData();
        // Values are sent as typed, tagged with the system units from UnitUtils.
        data.setHead(new GrowthData.ValueWithUnit(resultHead, UnitUtils.getSystemLengthUnit(mContext)));
        data.setHeight(new GrowthData.ValueWithUnit(resultHeight, UnitUtils.getSystemLengthUnit(mContext)));
        data.setWeight(new GrowthData.ValueWithUnit(resultWeight, UnitUtils.getSystemWeightUnit(mContext)));

        return data;
    }

    /**
     * Only weight is required; height and head may be left empty, and each is then sent as 0.
     */
    private boolean checkInput() {

        // A null string passes this check; an empty one shows a toast and blocks sending.
        if (etWeight.getEditString() != null && etWeight.getEditString().length() <= 0) {
            Util.showToast(activity, mContext.getString(R.string.fail_not_input_weight), 0);
            return false;
        }
        return true;
    }


    /**
     * Dismisses first and then tells the listener, so the listener always sees a closed dialog.
     */
    View.OnClickListener cancelListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            dismiss();
            if (listener != null) {
                listener.onCancelClickListener(GrowthInputDialog.this, view);
            }
        }
    };

    /**
     * Collects the activity, baby id and listener, then creates the dialog in build, calling
     * setBabyId before setListener on each new dialog.
     */
    public static class Builder {

        private final Activity activity;
        private String babyId;
        private OnGrowthInputListener listener;
        private GrowthInputDialog dialog;

        public Builder(Activity activity) {
            this.activity = activity;
        }


        /**
         * Each call creates a new GrowthInputDialog, so the baby id must be set on the builder
         * first.
         */
        public GrowthInputDialog build() {
            return new GrowthInputDialog(activity).setBabyId(babyId).setListener(listener);
        }

        /**
         * Keeps the newly built dialog so that dismiss and getDialog reach it; each further show
         * builds and keeps another one.
         */
        public void show() {
            dialog = build();
            dialog.show();

        }

        /**
         * Does nothing if show was never called.
         */
        public void dismiss() {
            if (dialog != null) {
                dialog.dismiss();
            }
        }

        public Builder setListener(OnGrowthInputListener listener) {
            this.listener = listener;
            return this;
        }


        public Builder setBabyId(String babyId) {
            this.babyId = babyId;
            return this;
        }

        public GrowthInputDialog getDialog() {
            return dialog;
        }

    }

}
