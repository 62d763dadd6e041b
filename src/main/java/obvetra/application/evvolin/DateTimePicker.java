/*
 * A compound date-and-time picker that keeps a single Calendar in step with a DatePicker and a
 * TimePicker shown one at a time in a ViewSwitcher. Picker callbacks write the chosen fields into
 * the Calendar and then refresh a two-digit-year summary line and a countdown hint, so the summary
 * and hint follow every change. initMode picks the label and which extra widgets show, and may
 * open on the date page. The "adjust spent time" checkbox is saved to shared preferences on every
 * toggle, so its last state is restored the next time a picker is built.
 */
package obvetra.application.evvolin;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ViewSwitcher;

import java.util.Calendar;

public class DateTimePicker extends RelativeLayout implements
        View.OnClickListener, DatePicker.OnDateChangedListener,
        TimePicker.OnTimeChangedListener  {
	private static final String TAG = "DateTimePicker";
	private static final int CURRENT_VIEW_TIME = 0;
	private static final int CURRENT_VIEW_DATE = 1;
	/**
	 * Tracks which page is showing so updateDateTimeView knows which toggle button to hide; it
	 * starts on the time page, matching child index 0.
	 */
	private int mCurrentSetView = CURRENT_VIEW_TIME;
	
	public static final int MODE_GENERAL_PICKER = 0;
	public static final int MODE_ALARM_PICKER = 1;
	public static final int MODE_START_TIME_PICKER = 2;
	public static final int MODE_START_TIME_PICKER_WITH_DATE = 3;
	public static final int MODE_END_TIME_PICKER = 4;
	public static final int MODE_VACCINE_TIME_PICKER = 5;
	
	private ViewSwitcher mViewSwitcher;
	private DatePicker mDatePicker;
	private TimePicker mTimePicker;
	private Calendar mCalendar;
	private TextView mTvTimeGuideName;
	private CheckBox mCbAdjustSpentTimeAlso;
	private LinearLayout mLayoutTimeDiffGuide;
	private Context mContext;
	
	public DateTimePicker(Context context) {
		this(context, null);
    }
	
	public DateTimePicker(Context context, AttributeSet attrs) {
	    this(context, attrs, 0);
	}

	public DateTimePicker(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mContext = context;
		// The date and time pages are inflated without a parent and only attached to the switcher
		// at the end of the constructor, so their views are reached through their own layouts
		// rather than this view's findViewById.
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		inflater.inflate(R.layout.datetimepicker, this, true);
		
		//Setup time guide info text view
		mTvTimeGuideName = (TextView) findViewById(R.id.tvTimeGuideName);
		mLayoutTimeDiffGuide = (LinearLayout) findViewById(R.id.TimeDiffGuide);

		mCbAdjustSpentTimeAlso = (CheckBox) findViewById(R.id.cbAdjustSpentTimeAlso);
		// The stored choice defaults to true when nothing has been saved yet, and the listener
		// below writes every change back under the same key.
		mCbAdjustSpentTimeAlso.setChecked(mContext
					.getSharedPreferences("evvolin_pref", 0).getBoolean("sync_spent_time_in_date_time_picker", true));
		mCbAdjustSpentTimeAlso.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				mContext.getSharedPreferences("evvolin_pref", 0).edit().putBoolean("sync_spent_time_in_date_time_picker", isChecked).apply();
			}
		});

		LinearLayout mLayout1 = (LinearLayout) inflater.inflate(
				R.layout.datepicker, null);
		LinearLayout mLayout2 = (LinearLayout) inflater.inflate(
				R.layout.timepicker, null);

		// Seconds and milliseconds of this instant are never cleared by the picker callbacks, so
		// getTimeInMillis carries them along with the chosen minute.
		mCalendar = Calendar.getInstance();

		mViewSwitcher = (ViewSwitcher) findViewById(R.id.DateTimePickerVS);

		mDatePicker = (DatePicker) mLayout1.findViewById(R.id.DatePicker);
		mDatePicker.init(mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH),
				mCalendar.get(Calendar.DAY_OF_MONTH), this);

		mTimePicker = (TimePicker) mLayout2.findViewById(R.id.TimePicker);
		mTimePicker.setOnTimeChangedListener(this);

		// set on click listener for switch view
		findViewById(R.id.SwitchToTime).setOnClickListener(this);
		findViewById(R.id.SwitchToDate).setOnClickListener(this);
		findViewById(R.id.ResetTime).setOnClickListener(this);
		findViewById(R.id.RefreshDiffTime).setOnClickListener(this);

		// Time is added at index 0 and date at index 1; with two children, showNext and
		// showPrevious in updateDateTimeView each flip to the other page.
		mViewSwitcher.addView(mLayout2, CURRENT_VIEW_TIME);
		mViewSwitcher.addView(mLayout1, CURRENT_VIEW_DATE);
	}
	
	/**
	 * Only the listed modes are matched; MODE_GENERAL_PICKER and any other value fall through to
	 * the plain time label with both extra widgets hidden. Call it after construction, because the
	 * two date-first modes flip the switcher from its starting time page.
	 */
	public void initMode(int mode){
		if(mode == MODE_ALARM_PICKER){
			mTvTimeGuideName.setText(mContext.getString(R.string.scheduled));
			mLayoutTimeDiffGuide.setVisibility(View.VISIBLE);
			mCbAdjustSpentTimeAlso.setVisibility(View.GONE);
		}
		else if(mode == MODE_START_TIME_PICKER){
			mTvTimeGuideName.setText(mContext.getString(R.string.start));
			mLayoutTimeDiffGuide.setVisibility(GONE);
			mCbAdjustSpentTimeAlso.setVisibility(GONE);
		}
		else if(mode == MODE_START_TIME_PICKER_WITH_DATE){
			mTvTimeGuideName.setText(mContext.getString(R.string.start));
			mLayoutTimeDiffGuide.setVisibility(GONE);
			mCbAdjustSpentTimeAlso.setVisibility(GONE);

			mCurrentSetView = CURRENT_VIEW_DATE;
			updateDateTimeView();
		}
		else if(mode == MODE_END_TIME_PICKER){
			mTvTimeGuideName.setText(mContext.getString(R.string.end));
			mLayoutTimeDiffGuide.setVisibility(GONE);
			mCbAdjustSpentTimeAlso.setVisibility(View.VISIBLE);
		}
		else if(mode == MODE_VACCINE_TIME_PICKER){
			mTvTimeGuideName.setText("");
			mLayoutTimeDiffGuide.setVisibility(GONE);
			mCbAdjustSpentTimeAlso.setVisibility(GONE);

			mCurrentSetView = CURRENT_VIEW_DATE;
			updateDateTimeView();
		}
		else {
			mTvTimeGuideName.setText(mContext.getString(R.string.time));
			mLayoutTimeDiffGuide.setVisibility(GONE);
			mCbAdjustSpentTimeAlso.setVisibility(GONE);
		}
	}

	public void onDateChanged(DatePicker view, int year, int month, int day) {
		// Calendar.set with five fields keeps the current hour and minute and leaves seconds and
		// milliseconds unchanged.
		mCalendar.set(year, month, day, mCalendar.get(Calendar.HOUR_OF_DAY),
				mCalendar.get(Calendar.MINUTE));
		updateTimeGuide();
	}

	public void onTimeChanged(TimePicker view, int hour, int minute) {
		mCalendar.set(mCalendar.get(Calendar.YEAR),
				mCalendar.get(Calendar.MONTH),
				mCalendar.get(Calendar.DAY_OF_MONTH), hour, minute);
		updateTimeGuide();
	}
	
	/**
	 * Looks up the summary view on each call, and always ends with updateDiffTime, so every date
	 * or time change also refreshes the countdown hint.
	 */
	private void updateTimeGuide(){
		TextView mTvTriggerTime = (TextView) findViewById(R.id.tvTriggerTime);
		mTvTriggerTime
				.setText(String.format(mContext.getString(R.string.n_year_n_month_n_day_n_hour_n_min),
						(mCalendar.get(Calendar.YEAR) % 100), mCalendar.get(Calendar.MONTH) + 1, mCalendar
										.get(Calendar.DAY_OF_MONTH),
								mCalendar.get(Calendar.HOUR_OF_DAY), mCalendar.get(Calendar.MINUTE) ));
		updateDiffTime();
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.SwitchToDate:
			mCurrentSetView = CURRENT_VIEW_DATE;
			updateDateTimeView();
			break;
		case R.id.SwitchToTime:
			mCurrentSetView = CURRENT_VIEW_TIME;
			updateDateTimeView();
			break;
		case R.id.ResetTime:
			reset();
			break;
		case R.id.RefreshDiffTime:
			updateDiffTime();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Flips the switcher instead of selecting a child index, so it assumes the page being
	 * requested is not already showing; the toggle buttons enforce this by hiding the one for the
	 * current page. From time at index 0, showPrevious wraps to date at index 1; from date,
	 * showNext wraps back to 0.
	 */
	private void updateDateTimeView(){
		if(mCurrentSetView == CURRENT_VIEW_DATE){
			findViewById(R.id.SwitchToDate).setEnabled(false);
			findViewById(R.id.SwitchToDate).setVisibility(GONE);
			findViewById(R.id.SwitchToTime).setEnabled(true);
			findViewById(R.id.SwitchToTime).setVisibility(View.VISIBLE);
			mViewSwitcher.showPrevious();
		}
		else{
			findViewById(R.id.SwitchToTime).setEnabled(false);
			findViewById(R.id.SwitchToTime).setVisibility(GONE);
			findViewById(R.id.SwitchToDate).setEnabled(true);
			findViewById(R.id.SwitchToDate).setVisibility(View.VISIBLE);
			mViewSwitcher.showNext();
		}
	}
	
	/**
	 * Targets no more than 20 seconds ahead, including past ones, keep the generic "set alarm
	 * time" hint.
	 */
	private void updateDiffTime(){
		long diffTimeMillis = mCalendar.getTimeInMillis() - System.currentTimeMillis();
		String strDiffTimeHintMsg = mContext.getString(R.string.set_alarm_time);
		if(diffTimeMillis > 20 *1000){ // Over 20 second
			// Adding 30 seconds rounds to the nearest minute. For example, 1 h 1 min 40 s is
			// 3,700,000 ms, which becomes 3,730,000; that gives 1 hour, and the remaining 130,000
			// ms give 2 minutes.
			long mDiffHours = ((diffTimeMillis + 30 * 1000) / (60 * 60 * 1000));
			long mDiffMinutes = ((diffTimeMillis + 30 * 1000) - (mDiffHours * 60 * 60 * 1000)) / (60 * 1000);
			
			if(mDiffHours > 0)
				strDiffTimeHintMsg = String.format(mContext.getString(R.string.alarm_plan_to_n_hour_n_minute), mDiffHours, mDiffMinutes);
			else
				strDiffTimeHintMsg = String.format(mContext.getString(R.string.alarm_plan_to_n_minute), mDiffMinutes);
		}
		TextView tvDiffTimeHint = (TextView)findViewById(R.id.tvDiffTimeHint);
		tvDiffTimeHint.setText(strDiffTimeHintMsg);
	}

	public boolean getSyncSpentTime(){
		return mCbAdjustSpentTimeAlso.isChecked();
	}
	
	public int get(int field) {
		return mCalendar.get(field);
	}

	public long getTimeInMillis() {
		return mCalendar.getTimeInMillis();
	}

	/**
	 * Sets the Calendar first and then pushes its fields into both pickers. Their change callbacks
	 * write the same fields back, and each update call refreshes the summary again.
	 */
	public void setTimeInMillis(long timeMillis) {
		mCalendar.setTimeInMillis(timeMillis);
		updateDate(mCalendar.get(Calendar.YEAR), mCalendar.get(Calendar.MONTH),
				mCalendar.get(Calendar.DAY_OF_MONTH));
		updateTime(mCalendar.get(Calendar.HOUR_OF_DAY),
				mCalendar.get(Calendar.MINUTE));
		updateTimeGuide();
	}
	
	/**
	 * Pushes the current moment into the pickers without touching mCalendar directly, so mCalendar
	 * only changes through the picker change callbacks, and seconds and milliseconds remain those
	 * from before.
	 */
	public void reset(){
		Calendar mResetCalendar = Calendar.getInstance();
		updateDate(mResetCalendar.get(Calendar.YEAR), mResetCalendar.get(Calendar.MONTH),
				mResetCalendar.get(Calendar.DAY_OF_MONTH));
		updateTime(mResetCalendar.get(Calendar.HOUR_OF_DAY), mResetCalendar.get(Calendar.MINUTE));
		updateTimeGuide();
	}
	
	/**
	 * Returns the same value as getTimeInMillis.
	 */
	public long getDateTimeMillis() {
		return mCalendar.getTimeInMillis();
	}

	public void setIs24HourView(boolean is24HourView) {
		mTimePicker.setIs24HourView(is24HourView);
	}

	public boolean is24HourView() {
		return mTimePicker.is24HourView();
	}

	/**
	 * Month is zero-based, as in Calendar.
	 */
	public void updateDate(int year, int month, int dayOfMonth) {
		mDatePicker.updateDate(year, month, dayOfMonth);
		updateTimeGuide();
	}

	/**
	 * Hour and minute are set separately, so a time-change callback can see the new hour paired
	 * with the old minute before the second call lands.
	 */
	public void updateTime(int hourOfDay, int minuteOfHour) {
		mTimePicker.setCurrentHour(hourOfDay);
		mTimePicker.setCurrentMinute(minuteOfHour);
		updateTimeGuide();
	}
}
