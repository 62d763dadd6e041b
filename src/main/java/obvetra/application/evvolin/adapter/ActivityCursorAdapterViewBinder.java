/*
 * Binds rows of an activity-record cursor to the views of a list row for a SimpleCursorAdapter.
 * The type icon cell picks a title, color and icon for each activity type and shows markers for
 * dirty rows and rows with images; the memo and second-info cells show their text or collapse. The
 * time cell does most of the work: it formats start and end times, shows the gap to the row above,
 * and on the first row of each day scans the cursor to total that day's amounts and, in interval
 * mode, to record the day's activity ids in mDailyActivityMap so each row can show its number
 * within the day. Every scan moves the cursor and puts it back at the row being bound before
 * returning. setAnimationRow and setExistNextKey take effect on the next binding.
 */
package obvetra.application.evvolin.adapter;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

import obvetra.application.evvolin.EvvoLinUtils;
import obvetra.application.evvolin.R;
import obvetra.application.evvolin.SettingsUtil;
import obvetra.application.evvolin.UnitUtils;
import obvetra.application.evvolin.Util;
import obvetra.application.evvolin.backend.api.BabyListManager;
import obvetra.application.evvolin.backend.api.BackendUtil;
import obvetra.application.evvolin.db.ActivityRecordDatabaseHelper;
import obvetra.application.evvolin.model.PatternHelper;

public class ActivityCursorAdapterViewBinder implements SimpleCursorAdapter.ViewBinder {
  private static final String TAG = "ActivityViewBinder";

  private PatternHelper mPatternHelper;
  private boolean mIsIntervalPattern = false;
  /**
   * Maps a day string from getDayString to the activity ids (or temp ids) of that day in cursor
   * order. It is filled when the day's header row is bound and read by every row of that day to
   * compute its number.
   */
  private HashMap<String, ArrayList<String>> mDailyActivityMap;

  private Activity mActivity;
  private Context mContext;
  private CursorAdapter mCursorAdapter;
  private ActivityRecordDatabaseHelper mDbHelper;
  private String mCurrentBabyId;

  /**
   * Cursor position to blink once; -1 means none. It is reset as soon as the animation is queued,
   * so rebinding the same row later does not replay it.
   */
  private int mAnimationRowId = -1;
  /**
   * When true, more pages may follow, so a day that runs to the end of the cursor may be
   * incomplete and its id list is emptied, which hides that day's numbers.
   */
  private boolean mIsExistNextKey = false;
  /**
   * Read once at construction, so a change of the system time format shows only in a new binder.
   */
  private boolean mIs24hFormat = false;

  public ActivityCursorAdapterViewBinder(Activity activity,
                                         boolean isIntervalPattern,
                                         PatternHelper patternHelper,
                                         CursorAdapter adapter) {
    mActivity = activity;
    // Resources and the database helper use the application context; mActivity is still needed for
    // runOnUiThread.
    mContext = mActivity.getApplicationContext();
    mDbHelper = ActivityRecordDatabaseHelper.getInstance(mContext);
    mCursorAdapter = adapter;
    mIsIntervalPattern = isIntervalPattern;
    mPatternHelper = patternHelper;
    mDailyActivityMap = new HashMap<String, ArrayList<String>>();
    mCurrentBabyId = BabyListManager.getInstance().getCurrentBabyId();
    mIsExistNextKey = false;
    mIs24hFormat = Util.is24Format(mContext);
  }

  public boolean is24hFormat(){
    return mIs24hFormat;
  }

  public void setAnimationRow(int rowId) {
    mAnimationRowId = rowId;
  }

  public void setExistNextKey(boolean existNextKey) {
    mIsExistNextKey = existNextKey;
  }

  /**
   * Dispatches on the view id: returns true for ivType, tvMemo, tv2ndInfo and tvTime to mark them
   * as bound here, and false for any other view so SimpleCursorAdapter applies its default
   * binding.
   */
  @Override
  public boolean setViewValue(View view, Cursor cursor, int columnIndex){
    if(view.getId() == R.id.ivType){
      String activityType = cursor.getString(cursor.getColumnIndex("type"));

      int titleResId = 0;
      String titleStr = "";
      int textColor;
      int imageResId = R.drawable.daily_buttons_etc;

      ImageView ivType = (ImageView)view;
      // Depends on the row layout: ivType's grandparent has, as its second child, a group holding
      // the title text, the image marker and the state marker at indexes 0, 1 and 2. Reordering
      // those views breaks these casts.
      View mainTextView = ((ViewGroup)ivType.getParent().getParent()).getChildAt(1);
      TextView textView = (TextView)((ViewGroup)mainTextView).getChildAt(0);
      ImageView ivImage = (ImageView)((ViewGroup)mainTextView).getChildAt(1);
      ImageView ivState = (ImageView)((ViewGroup)mainTextView).getChildAt(2);

      // Each branch sets a color, an icon and a title; a non-empty titleStr takes precedence over
      // titleResId when the text is set below.
      if("breast_feeding".equals(activityType)) {
        textColor = mContext.getResources().getColor(R.color.breast_feeding);
        String subType = cursor.getString(cursor.getColumnIndex("position"));

        if ("L".equals(subType)) {
          titleResId = R.string.mother_milk_left;
        } else if ("R".equals(subType)) {
          titleResId = R.string.mother_milk_right;
        } else if ("LTR".equals(subType) || "RTL".equals(subType) || "B".equals(subType)) {
          titleResId = R.string.mother_milk_both;
        } else {
          titleStr = "";
          titleResId = R.string.mother_milk;
        }
        imageResId = R.drawable.daily_buttons_breast_feeding;
      }else if("pumped_milk".equals(activityType)){
        textColor = mContext.getResources().getColor(R.color.pumped);
        titleStr = "";
        titleResId = R.string.mother_milk_bottle;
        imageResId = R.drawable.daily_buttons_pumped;
      }else if ("pumping".equals(activityType)){
        textColor = mContext.getResources().getColor(R.color.pumping);
        String subType = cursor.getString(cursor.getColumnIndex("position"));

        if ("L".equals(subType)) {
          titleResId = R.string.mother_milk_pump_left;
        } else if ("R".equals(subType)) {
          titleResId = R.string.mother_milk_pump_right;
        } else if ("LTR".equals(subType) || "RTL".equals(subType) || "B".equals(subType)) {
          titleResId = R.string.mother_milk_pump_both;
        } else if ("BL=R".equals(subType)) {
          titleResId = R.string.mother_milk_pump_both_at_once;
        } else {
          titleResId = R.string.mother_milk_pump;
        }

        titleStr = "";
        imageResId = R.drawable.daily_buttons_pumping;
      } else if ("dried_milk".equals(activityType)){
        textColor = mContext.getResources().getColor(R.color.dry_milk);
        titleResId = R.string.dry_milk;
        imageResId = R.drawable.daily_buttons_dry;
      } else if ("weaning".equals(activityType)){
        textColor = mContext.getResources().getColor(R.color.weaning);
        titleResId = R.string.food;
        imageResId = R.drawable.daily_buttons_weaning;
      } else if ("diaper".equals(activityType)) {
        textColor = mContext.getResources().getColor(R.color.diaper);

        String subType = cursor.getString(cursor.getColumnIndex("diaper_type"));
        if (!TextUtils.isEmpty(subType)) {
          if(subType.equals("pee")){
            titleResId = R.string.urine;
          }else if(subType.equals("poo")){
            titleResId = R.string.feces;
          }else if(subType.equals("both")){
            titleResId = R.string.both_urine_and_feces_title;
          }
        }

        // An empty or unrecognised diaper_type leaves titleResId at 0, so the generic diaper title
        // is used.
        if (titleResId == 0) {
          titleStr = "";
          titleResId = R.string.diaper;
        }
        imageResId = R.drawable.daily_buttons_diaper;
      } else if ("sleep".equals(activityType)) {
        textColor = mContext.getResources().getColor(R.color.sleep);
        String subType = cursor.getString(cursor.getColumnIndex("sleep_type"));
        if (!TextUtils.isEmpty(subType)) {
          if(subType.equals("day")){
            titleResId = R.string.day_of_sleep_type;
          }else if(subType.equals("night")){
            titleResId = R.string.night_of_sleep_type_title;
          }
        }
        if (titleResId == 0) {
          titleStr = "";
          titleResId = R.string.sleep;
        }
        imageResId = R.drawable.daily_buttons_sleeping;
      } else if ("bath".equals(activityType)){
        textColor = mContext.getResources().getColor(R.color.bath);
        titleResId = R.string.bath;
        imageResId = R.drawable.daily_buttons_bath;
      } else if ("hospital".equals(activityType)){
        textColor = mContext.getResources().getColor(R.color.hospital);
        String subType = cursor.getString(cursor.getColumnIndex("visit_reason"));
        // A non-empty visit_reason switches to a composed title, but the text in brackets comes
        // from hospital_type, looked up through getStringByKey.
        if (!TextUtils.isEmpty(subType)) {
          String hospitalType = cursor.getString(cursor.getColumnIndex("hospital_type"));
          String subTypeStr = mDbHelper.getStringByKey(mContext, hospitalType);
          titleStr = mContext.getString(R.string.hospital)
              + " (" + subTypeStr + ")";
        } else {
          titleStr = "";
          titleResId = R.string.hospital;
        }

        imageResId = R.drawable.daily_buttons_hospital;
      } else if ("temperature".equals(activityType)){
        textColor = mContext.getResources().getColor(R.color.temperature);
        titleResId = R.string.temperature;
        imageResId = R.drawable.daily_buttons_temperature;
      } else if ("medicine".equals(activityType)){
        textColor = mContext.getResources().getColor(R.color.medicine);
        titleResId = R.string.medicine;
        imageResId = R.drawable.daily_buttons_medicine;
      } else if ("snack".equals(activityType)){
        textColor = mContext.getResources().getColor(R.color.snack);
        titleResId = R.string.snack;
        imageResId = R.drawable.daily_buttons_snack;
      } else if ("play".equals(activityType)) {
        textColor = mContext.getResources().getColor(R.color.play);
        titleResId = R.string.play;
        imageResId = R.drawable.daily_buttons_play;
      } else if ("etc".equals(activityType)){
        textColor = mContext.getResources().getColor(R.color.etc);
        String subType = cursor.getString(cursor.getColumnIndex("food"));
        // A non-empty food value is added to the generic title through the bracket format
        // resource.
        if (!TextUtils.isEmpty(subType)) {
          titleStr = mContext.getString(R.string.format_string_and_bracket_string_with_space, mContext.getString(R.string.etc),
              subType);
        } else {
          titleStr = "";
          titleResId = R.string.etc;
        }
        imageResId = R.drawable.daily_buttons_etc;
      } else {
        textColor = mContext.getResources().getColor(R.color.etc);
        titleStr = "";
        titleResId = R.string.etc;
        imageResId = R.drawable.daily_buttons_etc;
      }

      if(!TextUtils.isEmpty(titleStr)){
        textView.setText(titleStr);
      }else{
        if(titleResId != 0) {
          textView.setText(titleResId);
        }
      }
      textView.setTextColor(textColor);
      ivType.setImageDrawable(mContext.getResources().getDrawable(imageResId));

      // A positive dirty value shows the state marker; zero or less hides it.
      if(cursor.getInt(cursor.getColumnIndex("dirty")) > 0) {
        ivState.setVisibility(View.VISIBLE);
      }else{
        ivState.setVisibility(View.GONE);
      }

      // The image marker appears only when image_id is non-empty.
      if(TextUtils.isEmpty(cursor.getString(cursor.getColumnIndex("image_id")))) {
        ivImage.setVisibility(View.GONE);
      }else{
        ivImage.setVisibility(View.VISIBLE);
      }

      // Fires when binding reaches the requested position. The item view is three levels above
      // ivType. With a repeat count of 3 in reverse mode the fade from 1.0 to 0.4 plays four 300
      // ms passes, about 1.2 s, ending at full opacity.
      if (mAnimationRowId >= 0 && cursor.getPosition() == mAnimationRowId) {
        mAnimationRowId = -1;
        final ViewGroup itemView = (ViewGroup)ivType.getParent().getParent().getParent();
        if (itemView != null) {
          mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
              AlphaAnimation alpha = new AlphaAnimation(1.0f, 0.4f);
              alpha.setDuration(300);
              alpha.setRepeatCount(3);
              alpha.setRepeatMode(Animation.REVERSE);
              itemView.startAnimation(alpha);
            }
          });
        }
      }

      return true;
    } else if (view.getId() == R.id.tvMemo) {
      TextView textView = (TextView)view;
      String memoStr = cursor.getString(cursor.getColumnIndex("desc"));

      if(!TextUtils.isEmpty(memoStr)){
        textView.setText(memoStr);
        textView.setVisibility(View.VISIBLE);
      }else{
        textView.setVisibility(View.GONE);
      }
      return true;
    } else if (view.getId() == R.id.tv2ndInfo) {
      TextView textView = (TextView)view;
      String secondInfo = cursor.getString(cursor.getColumnIndex("second_info"));

      if(!TextUtils.isEmpty(secondInfo)){
        textView.setText(secondInfo);
        textView.setVisibility(View.VISIBLE);
      }else{
        textView.setVisibility(View.GONE);
      }
      return true;
    } else if (view.getId() == R.id.tvTime) {
      TextView textView = (TextView)view;
      ViewGroup mainTextView = (ViewGroup)(view.getParent());
      ViewGroup interListView = (ViewGroup)((ViewGroup)mainTextView.getParent()).getParent();
      ViewGroup detailTextView = (ViewGroup)interListView.getChildAt(1);
      TextView tv24hModeView = (TextView)mainTextView.getChildAt(1);

      String activityId = cursor.getString(cursor.getColumnIndex("activity_id"));
      // Rows without a server activity_id fall back to temp_id; this is the key that is stored in
      // and looked up from mDailyActivityMap.
      String activityIdKey = TextUtils.isEmpty(activityId) ? cursor.getString(cursor.getColumnIndex("temp_id")) : activityId;

      long timeMillis = cursor.getLong(cursor.getColumnIndex("millis"));
      long temMillis = cursor.getLong(cursor.getColumnIndex("end_millis"));
      int minute = cursor.getInt(cursor.getColumnIndex("spent_time"));
      int minute2 = cursor.getInt(cursor.getColumnIndex("spent_time2"));

      long currentMillis = System.currentTimeMillis();

      String viewType = cursor.getString(cursor.getColumnIndex("type"));

      // only types with a duration keep an end time; a missing end is derived from the spent minutes
      if(!(viewType.equals("sleep") || viewType.equals("breast_feeding") ||
          viewType.equals("pumped_milk") || viewType.equals("pumping") ||
          viewType.equals("dried_milk") || viewType.equals("weaning") ||
          viewType.equals("etc") || viewType.equals("bath") ||
          viewType.equals("snack") || viewType.equals("play"))){
        temMillis = 0L;
      } else if (temMillis < timeMillis) {
        // Example: start 10:00, spent_time 20 and spent_time2 10 give an end of 10:00 + 30 × 60000
        // ms = 10:30.
        temMillis = (minute+minute2)*60000+timeMillis;
      }

      Calendar calendar = Calendar.getInstance();
      calendar.setTimeInMillis(timeMillis);
      textView.setText(EvvoLinUtils.getTimeDigitalClockString(mContext, calendar, mIs24hFormat));
      // In 12-hour mode the AM/PM marker goes in its own view; in 24-hour mode that view is
      // emptied so a recycled row keeps no stale marker.
      if(!mIs24hFormat) {
        tv24hModeView.setText(EvvoLinUtils.getTimeAmPm(mContext, calendar));
      }else {
        tv24hModeView.setText("");
      }

      ViewGroup durationLayout = (ViewGroup)detailTextView.getChildAt(0);
      TextView durationTextView = (TextView)durationLayout.getChildAt(0);
      // The "~end" time shows only when the end is at least a minute after the start; for example,
      // a 10:00:00 start with a 10:00:40 end hides it.
      if(temMillis >= (timeMillis+60000)){
        Calendar temCalendar = Calendar.getInstance();
        temCalendar.setTimeInMillis(temMillis);

        durationTextView.setText("~"+String.valueOf(EvvoLinUtils.getTimeDigitalClockString(mContext, temCalendar, mIs24hFormat)));
        durationTextView.setVisibility(View.VISIBLE);
      }else{
        durationTextView.setVisibility(View.GONE);

        if (temMillis > 0L) {
          Calendar temCalendar = Calendar.getInstance();
          temCalendar.setTimeInMillis(temMillis);
        }
      }

      // The day string is both the key into mDailyActivityMap and the value compared with the
      // previous row to decide whether this row starts a new day.
      String timeString = EvvoLinUtils.getDayString(mContext, timeMillis);

      long preTimeMillis = 0;
      String preTimeString = null;
      // The first row measures its gap against the current time, and its preTimeString stays null,
      // so it always gets a day header.
      if (cursor.getPosition() <= 0){
        preTimeMillis = currentMillis;
      }else if (cursor.moveToPrevious()) {
        preTimeMillis = cursor.getLong(cursor.getColumnIndex("millis"));
        preTimeString = EvvoLinUtils.getDayString(mContext, preTimeMillis);
        cursor.moveToNext();
      }

      // the interval is measured from the end only for sleep and for feeds counted by duration
      if (viewType.equals("sleep")) {
        // Sleep with no spent minutes, or with an end not after its start, is measured from its
        // start.
        if (minute <= 0 || timeMillis >= temMillis) {
          temMillis = timeMillis;
        }
      } else if (!(viewType.equals("breast_feeding") ||
          viewType.equals("pumped_milk") || viewType.equals("dried_milk") ||
          viewType.equals("weaning")) ||
          SettingsUtil.getInstance().getWidgetFeedBaseInt() != SettingsUtil.FEED_BASE_END_TIME ||
          (minute + minute2) <= 0 || timeMillis >= temMillis) {
        // Feeds are measured from their end only when the feed-base setting is FEED_BASE_END_TIME,
        // the duration is positive and the end is after the start; every other case uses the start
        // time.
        temMillis = timeMillis;
      }

      ViewGroup underLayout = (ViewGroup)((ViewGroup)interListView.getParent()).getChildAt(0);
      ViewGroup diffHourLayout = (ViewGroup)((ViewGroup)interListView.getParent()).getChildAt(1);
      ViewGroup diffHourTextView = (ViewGroup)diffHourLayout.getChildAt(0);
      TextView diffTimeTextView = (TextView)diffHourTextView.getChildAt(0);

      final String compareBaseDayString = "E";
      TextView dateTextView = (TextView)underLayout.getChildAt(0);
      TextView counterTextView = (TextView)underLayout.getChildAt(1);

      if (mIsIntervalPattern) {
        // Both times are cut to whole minutes before subtracting. Example: a previous row at
        // 12:30:45 and an end at 10:15:10 give 12:30:00 − 10:15:00 = 8,100,000 ms, shown as 2 h 15
        // min.
        long hourDiff = (preTimeMillis - (preTimeMillis%60000)) - (temMillis - (temMillis%60000));

        // The gap shows only when the row above is later and its time is non-zero; equal or
        // reversed times hide it.
        if (hourDiff > 0L && preTimeMillis > 0L) {
          diffHourLayout.setVisibility(View.VISIBLE);

          diffTimeTextView.setText(
              EvvoLinUtils.getTimeIntervalStringFromMillis(mContext, hourDiff));
        } else {
          diffHourLayout.setVisibility(View.GONE);
        }
      } else {
        diffHourLayout.setVisibility(View.GONE);
      }

      // A header is drawn when this row's day differs from the row above, or when there is no row
      // above (preTimeString is null).
      if(!timeString.equals(preTimeString)){
        underLayout.setVisibility(View.VISIBLE);
        dateTextView.setVisibility(View.VISIBLE);

        // The pattern "E" gives the short weekday name in the default locale.
        SimpleDateFormat sdf = new SimpleDateFormat(compareBaseDayString, Locale.getDefault());
        String dayString = sdf.format(timeMillis);
        Calendar birthdayCalendar = BackendUtil.getBirthdayCalendar();
        long startMillis = birthdayCalendar.getTimeInMillis();
        dateTextView.setText(String.format("%1$s (%2$s, %3$s)", timeString, dayString,
                EvvoLinUtils.getDaysBasedOnTotalDaysString(mContext, startMillis, timeMillis)));

        // The scans below move the cursor, so the bound row's position is saved here and restored
        // after each scan.
        int protectPos = cursor.getPosition();
        long startTimeMillis = EvvoLinUtils.getStartMillisFromDayMillis(timeMillis);
        long endTimeMillis = EvvoLinUtils.getEndMillisFromDayMillis(timeMillis);

        HashMap<String, Float> totalAmount = new HashMap<String, Float>();
        float amountTypeValue = 0;
        String temAmountType = UnitUtils.getVolumeUnit(mContext);

        // The list for this day is reused and emptied, so binding the header again does not add
        // duplicate ids.
        ArrayList<String> todayItems = mDailyActivityMap.get(timeString);
        if (todayItems == null) {
          todayItems = new ArrayList<String>();
          mDailyActivityMap.put(timeString, todayItems);
        } else {
          todayItems.clear();
        }

        boolean dayChanged = !mIsExistNextKey; // false when pages exist
        // Walks forward from the header row while millis stays within this day's start-to-end
        // range. It stops at the first row of another day, which proves the day is complete, or at
        // the end of the cursor.
        do {
          timeMillis = cursor.getLong(cursor.getColumnIndex("millis"));

          if (timeMillis >= startTimeMillis && timeMillis <= endTimeMillis) {
            String subType;
            if (mIsIntervalPattern) {
              subType = cursor.getString(cursor.getColumnIndex("activity_id"));
              if (TextUtils.isEmpty(subType)) {
                subType = cursor.getString(cursor.getColumnIndex("temp_id"));
              }
              // Duplicate ids are skipped, so each activity gets one number.
              if (!todayItems.contains(subType)) {
                todayItems.add(subType);
              }
            }

            subType = cursor.getString(cursor.getColumnIndex("type"));
            // Breast feeding adds its minutes (spent_time + spent_time2). Pumped and dried milk
            // add their amounts converted by convertVolumeUnitValue, and weaning adds its amount
            // converted by convertWeaningUnitValue; negative amounts count as 0.
            if ("breast_feeding".equals(subType)) {
              amountTypeValue = (float)cursor.getInt(cursor.getColumnIndex("spent_time"))
                  + cursor.getInt(cursor.getColumnIndex("spent_time2"));
            } else if ("pumped_milk".equals(subType)
                || "dried_milk".equals(subType)) {
              temAmountType = cursor.getString(cursor.getColumnIndex("amount_unit"));
              amountTypeValue = cursor.getFloat(cursor.getColumnIndex("amount"));
              if (amountTypeValue < 0) {
                amountTypeValue = 0;
              }
              amountTypeValue = UnitUtils.convertVolumeUnitValue(amountTypeValue, temAmountType);
            } else if ("weaning".equals(subType)) {
              temAmountType = cursor.getString(cursor.getColumnIndex("amount_unit"));
              amountTypeValue = cursor.getFloat(cursor.getColumnIndex("amount"));
              if (amountTypeValue < 0) {
                amountTypeValue = 0;
              }
              amountTypeValue = UnitUtils.convertWeaningUnitValue(amountTypeValue, temAmountType);
            }

            // Totals are keyed by activity type, and each row adds to the running value for its
            // type.
            Float amount = totalAmount.get(subType);
            if (amount != null) {
              amountTypeValue += amount;
            }
            totalAmount.put(subType, amountTypeValue);
          } else {
            dayChanged = true;
            break;
          }

          if(!cursor.moveToNext()){
            break;
          }
        }while(true);

        cursor.moveToPosition(protectPos);

        // If the scan reached the cursor's end while more pages may follow, the day may continue
        // on the next page, so its id list is emptied and no numbers are shown for it.
        if(!dayChanged){
          todayItems.clear();
        }

        // If the previous row's day has no id list yet, it is built by walking up from this row
        // and collecting rows whose millis are no later than the end of that day, stopping at the
        // first later row.
        if (!TextUtils.isEmpty(preTimeString) && mIsIntervalPattern) {
          ArrayList<String> prevDayItems = mDailyActivityMap.get(preTimeString);
          if (prevDayItems == null || prevDayItems.size() <= 0) {
            prevDayItems = new ArrayList<String>();
            mDailyActivityMap.put(preTimeString, prevDayItems);

            timeMillis = EvvoLinUtils.getEndMillisFromDayMillis(preTimeMillis);
            long temTimeMillis;
            String subType;

            while(cursor.moveToPrevious()){
              temTimeMillis = cursor.getLong(cursor.getColumnIndex("millis"));
              if(temTimeMillis>timeMillis) {
                break;
              }else{
                subType = cursor.getString(cursor.getColumnIndex("activity_id"));
                if (TextUtils.isEmpty(subType)) {
                  subType = cursor.getString(cursor.getColumnIndex("temp_id"));
                }
                if (!prevDayItems.contains(subType)) {
                  prevDayItems.add(subType);
                }
              }
            }

            // Ids were gathered in reverse cursor order; reversing puts them in the same order as
            // the forward scan used for other days.
            if (prevDayItems.size() > 1) {
              Collections.reverse(prevDayItems);
            }

            cursor.moveToPosition(protectPos);

            if (prevDayItems.size() > 0) {
              // Rebinds the rows already on screen so rows of the previous day can pick up their
              // numbers from the new list.
              mCursorAdapter.notifyDataSetChanged();
            }
          }
        }

        counterTextView.setVisibility(View.VISIBLE);
        if(totalAmount.size()>0){
          // The per-type totals are turned into HTML by getStringOfNursingHash; "0" is shown only
          // when no total was recorded.
          counterTextView.setText(Html.fromHtml(Util.getStringOfNursingHash(mContext, totalAmount)));
        }else{
          counterTextView.setText("0");
        }
      }else{
        underLayout.setVisibility(View.GONE);
      }

      // interListView is reused here to point at the third child of the row container, which holds
      // the number view.
      interListView = (ViewGroup)((ViewGroup)interListView.getParent()).getChildAt(2);
      ViewGroup idLayout = (ViewGroup)((ViewGroup)interListView.getChildAt(0)).getChildAt(1);
      TextView cntTextView = (TextView)idLayout.getChildAt(3);

      if (mIsIntervalPattern) {
        int pos = 0;

        ArrayList<String> todayItems = mDailyActivityMap.get(timeString);
        if (todayItems != null && todayItems.size() > 0) {
          // The number is size − index, so numbering counts down in cursor order. Example: for ids
          // [a, b, c], a gets 3, b gets 2 and c gets 1.
          pos = todayItems.indexOf(activityIdKey) + 1;
          pos = todayItems.size() - pos + 1 ;
        }

        cntTextView.setVisibility(View.VISIBLE);

        // A pos of 0 means the day has no id list (not interval mode, or a possibly incomplete
        // day), and the number view is hidden.
        if (pos > 0) {
          cntTextView.setText(mContext.getString(R.string.format_int_digit_2, pos));
        } else {
          cntTextView.setVisibility(View.GONE);
        }
      } else {
        cntTextView.setVisibility(View.GONE);
      }


      return true;
    } else {
      return false;
    }
  }


}
