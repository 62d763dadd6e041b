package obvetra.application.evvolin.backend.api;

import android.content.Context;
import android.util.Log;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import obvetra.application.evvolin.EvvoLinUtils;
import obvetra.application.evvolin.SettingsUtil;
import obvetra.application.evvolin.StatInfo;
import obvetra.application.evvolin.backend.model.ActivityRecordListParams;
import obvetra.application.evvolin.backend.model.ActivityRecordListResult;
import obvetra.application.evvolin.backend.model.ActivityRecordResult;
import obvetra.application.evvolin.backend.model.DailyActivityRecordListResult;
import obvetra.application.evvolin.backend.model.GrowthChartDataResult;
import obvetra.application.evvolin.backend.model.GrowthData;
import obvetra.application.evvolin.backend.model.Summary;
import obvetra.application.evvolin.backend.model.Thread.Tag;
import obvetra.application.evvolin.backend.model.Thread.UploadThreadParams;
import obvetra.application.evvolin.data.DailyRecordItem;
import obvetra.application.evvolin.db.ActivityRecordDatabaseHelper;
import obvetra.application.evvolin.model.ImageInfo;

public class ActivityRecordSyncManager {

    /**
     * Context shared by all instances and used only to reach ActivityRecordDatabaseHelper.
     */
    private static Context mCtx;

    /**
     * Maps a yyyyMMdd day key to the wall-clock millis when that day was last fetched. An entry
     * counts as fresh for 10 minutes (600000 ms). An entry of 0 marks the day as invalidated,
     * because now minus 0 is always past the window.
     */
    private HashMap<String, Long> mPatternModeCacheMap;

    /**
     * Result of syncing one day. targetMillis is -1 when the request failed, 0 when the server had
     * no day to return, and otherwise the day that was loaded or found fresh in the cache.
     */
    public static class DailyActivitySyncResult {
        public long targetMillis;
        public BackendError backendError;

        public boolean isOk() {
            return targetMillis >= 0 && backendError == null;
        }

        public String getErrorCode() {
            if (backendError != null) {
                return backendError.getCode();
            } else {
                return null;
            }
        }

        public String getErrorMessage() {
            if (backendError != null) {
                return backendError.getMessage();
            } else {
                return null;
            }
        }

        public BackendError getBackendError() {
            return backendError;
        }
    }

    /**
     * numSuccess starts at -1, which reads as failure in isOK(); each path sets it to 0 or more
     * only once it succeeds.
     */
    public static class SyncResult {
        public int numSuccess;
        public BackendError backendError;

        public SyncResult(int numSuccess) {
            this.numSuccess = numSuccess;
        }

        public boolean isOK() {
            return numSuccess >= 0 && backendError == null;
        }

        public String getErrorCode() {
            if (backendError != null) {
                return backendError.getCode();
            } else {
                return null;
            }
        }

        public String getErrorMessage() {
            if (backendError != null) {
                return backendError.getMessage();
            } else {
                return null;
            }
        }
    }

    public interface OnSyncFinishListener {
        void done(SyncResult result);
    }

    public interface OnSyncWithDataFinishListener {
        void done(SyncResult syncResult, Object data);
    }

    /**
     * Loads the pattern data of one day relative to targetMillis. A targetMillis of 0 skips the
     * cache check and sends time 0 with base unchanged.
     */
    public DailyActivitySyncResult syncDailyActivityOfDay(String babyId, long targetMillis, String base,
                                                          String timezone_str) {
        // base : "prev"/"next"/"today"

        DailyActivitySyncResult result = new DailyActivitySyncResult();
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        sdf.setTimeZone(TimeZone.getTimeZone(timezone_str));
        if(targetMillis != 0) {
            long alreadyGotMillis = 0;
            // The cache key must name the day the server will return: "prev" is the day before,
            // "next" the day after, and anything else is the target day itself.
            switch(base) {
                case "prev":
                    alreadyGotMillis = EvvoLinUtils.getPrevDayStartMillis(targetMillis);
                    break;
                case "next":
                    alreadyGotMillis = EvvoLinUtils.getNextDayStartMillis(targetMillis);
                    break;
                default:
                    alreadyGotMillis = targetMillis;
                    break;
            }
            // This key is formatted in timezone_str. getDateString formats its keys in the
            // device's default zone, so keys from the two paths match only when the zones agree.
            String requestDate = sdf.format(new Date(alreadyGotMillis));
            if(mPatternModeCacheMap.containsKey(requestDate)) {
                long lastFetched = mPatternModeCacheMap.get(requestDate).longValue();
                // A day fetched less than 10 minutes ago is answered from the local table without
                // a request. The result carries no error, so isOk() is true.
                if (System.currentTimeMillis() - lastFetched < 10 * 60 * 1000L) {
                    DailyActivitySyncResult alreadyGotResult = new DailyActivitySyncResult();
                    alreadyGotResult.targetMillis = alreadyGotMillis;
                    return alreadyGotResult;
                }
            }
        }

        ActivityRecordDatabaseHelper ardbHelper = ActivityRecordDatabaseHelper.getInstance(mCtx);

        double targetTime = 0;
        String req_base = base;
        if (targetMillis != 0) {
            // "today" is sent as "prev" relative to the start of the next day. The server then
            // returns the target day itself and not the day before.
            if( "today".equals(base) ) {
                targetMillis = EvvoLinUtils.getNextDayStartMillis(targetMillis);
                req_base = "prev";
            }
            // This is long division before widening to double, so sub-second millis are dropped.
            // For example, 1700000000999 ms becomes 1700000000.0 s.
            targetTime = targetMillis / 1000;
            Date date = new Date(targetMillis);
            SimpleDateFormat sdf2 = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
            sdf2.setTimeZone(TimeZone.getTimeZone(timezone_str));
            String DebugOut = "request time ["+sdf2.format(date)+"], long["+targetMillis;
        }
        // Request data from server.
        BackendResult<DailyActivityRecordListResult> dailyActivityRecordsResult =
                Activity.getDailyActivityRecords(babyId, targetTime, req_base, null, timezone_str);

        if (dailyActivityRecordsResult.isOk()) {
            DailyActivityRecordListResult aData = dailyActivityRecordsResult.getData();
            // A date of 0 in the response means there is no day to show. The local table and the
            // cache are left untouched.
            if (aData.getDate() == 0) {
                result.targetMillis = 0;
                return result;
            } else {
                // The server date is in seconds. For example, 1700000000 becomes 1700000000000 ms.
                long responseMillis = (long) (aData.getDate() * 1000);
                Date date = new Date(responseMillis);
                sdf.setTimeZone(TimeZone.getTimeZone(timezone_str));
                String response_date = sdf.format(date);

                // The day is cleared before the insert so that records deleted on the server
                // disappear locally. The clear also sets the day's cache entry to 0. The timestamp
                // must therefore be stored after this call, or it would be overwritten.
                deletePatternDataOfDay(babyId, response_date); // clear only pattern data of that day

                SimpleDateFormat sdf2 = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
                sdf2.setTimeZone(TimeZone.getTimeZone(timezone_str));
                String DebugOut = "response Date detail :"+sdf2.format(date);

                ActivityRecordResult[] list = aData.getActivityRecordResults();
                ArrayList<DailyRecordItem> items = new ArrayList<DailyRecordItem>();
                // Each id is checked only against rows already in the table, because nothing is
                // inserted until the loop ends. Two records with the same id in one response are
                // both kept. On an empty list nothing is inserted, but the day is still cleared
                // and marked as fetched.
                if (list != null && list.length > 0) {
                    for(int i = 0; i < list.length; i++) {
                        String s = String.format("list[%02d]: %s", i, list[i].toString());

                        String out = String.format("activity[%02d]: %s", i, list[i].toString());

                        // Exclude records already existing in pattern data.
                        if (!ardbHelper.isExistInPatternData(babyId, list[i].get_id())) {
                            items.add(getDailyRecordItem(list[i].toActivityRecord()));
                        } else {
                            Log.w("ActivitySyncMgr",
                                    Log.getStackTraceString(new Exception("Duplicated Data")));
                        }
                    }
                    ardbHelper.bulkInsertToPatternData(items);
                }

                // The cache timestamp is stored under the day the server returned, not the
                // requested one.
                result.targetMillis = responseMillis;

                // remember when this day was fetched
                mPatternModeCacheMap.put(response_date, System.currentTimeMillis());
            }
        } else { // If request not OK
            result.targetMillis = -1;
            result.backendError = dailyActivityRecordsResult.getBackendError();
        }

        return result;
    }

    /**
     * Fetches and replaces the pattern data of one yyyyMMdd day. It returns 0 on a cache hit, the
     * number of records received on success, and -1 with an error otherwise.
     */
    private  SyncResult syncPatternDataOfDay(String babyId, String toSyncDate)
    {
        SyncResult result = new SyncResult(-1);

        if(mPatternModeCacheMap.containsKey(toSyncDate)
            && System.currentTimeMillis() - mPatternModeCacheMap.get(toSyncDate).longValue() < 10 * 60 * 1000L )
        {
            result.numSuccess = 0;
            return result;
        }

        long startMillis = 0;
        long endMillis = 0;
        // The day is parsed in the device's default zone. A malformed date returns a "ParseError"
        // result without any request.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        try {
            Date date = sdf.parse(toSyncDate);
            startMillis = EvvoLinUtils.getStartMillisFromDayMillis(date.getTime());
            endMillis = EvvoLinUtils.getEndMillisFromDayMillis(date.getTime());
        } catch (ParseException pe) {
            Log.getStackTraceString(pe);
            result.backendError = new BackendError("ParseError", "Error while parsing SimpleDateFormat");
            return result;
        }

        ActivityRecordDatabaseHelper ardbHelper = ActivityRecordDatabaseHelper.getInstance(mCtx);

        ActivityRecordListParams activityRecordListParams = new ActivityRecordListParams(babyId);
        // The backend expects seconds as doubles. For example, 1700000000000 ms is sent as
        // 1700000000.0.
        double s_dts = startMillis;
        activityRecordListParams.setStart_dts(s_dts / 1000);
        double e_dts = endMillis;
        activityRecordListParams.setEnd_dts(e_dts / 1000);

        BackendResult<ActivityRecordListResult> arResult
                = Activity.getActivityRecord(activityRecordListParams, false);

        if (arResult.isOk()) {

            deletePatternDataOfDay(babyId, toSyncDate); // clear only pattern data of that day

            ActivityRecordListResult arResultList = arResult.getData();
            String out = "last id:" + arResultList.getNextId() + ", ts:" + arResultList.getNextTs();

            ActivityRecordResult[] list = arResultList.getActivityRecordResults();
            ArrayList<DailyRecordItem> items = new ArrayList<DailyRecordItem>();
            if (list != null && list.length > 0) {

                for(int i = 0; i < list.length; i++) {
                    String s = String.format("activity[%02d]: %s", i, list[i].toString());

                    // Exclude records already existing in pattern data.
                    if (!ardbHelper.isExistInPatternData(babyId, list[i].get_id())) {
                        items.add(getDailyRecordItem(list[i].toActivityRecord()));
                    } else {
                        Log.w("ActivitySyncMgr",
                                Log.getStackTraceString(new Exception("Duplicated Data")));
                    }
                }
                ardbHelper.bulkInsertToPatternData(items);
                // This counts every record received, including those skipped as already present.
                result.numSuccess = list.length;
            } else {
                result.numSuccess = 0;
            }
            // remember when this day was fetched
            mPatternModeCacheMap.put(toSyncDate, System.currentTimeMillis());
        } else {
            result.backendError = arResult.getBackendError();
        }

        return result;
    }

    /**
     * Fetches the whole range in one request. Only the trailing run of fresh days is dropped from
     * the end. Fresh days before the first stale one are fetched again.
     */
    private SyncResult syncPatternDataOfSeveralDays(String babyId, long startDayMillis, long endDayMillis)
    {
        SyncResult result = new SyncResult(-1);

        // skip the latest days that were fetched recently
        long dayMillis_backward = endDayMillis;
        while(dayMillis_backward >= startDayMillis)
        {
            String day_str = getDateString(dayMillis_backward);
            if(mPatternModeCacheMap.containsKey(day_str) &&
                    System.currentTimeMillis() - mPatternModeCacheMap.get(day_str).longValue() < 10 * 60 * 1000L )
            {
                dayMillis_backward = EvvoLinUtils.getPrevDayStartMillis(dayMillis_backward);
            }
            else
                break;
        }

        // every day of the range is already cached
        if((dayMillis_backward < startDayMillis)) {
            result.numSuccess = 1;
            return result;
        }

        ActivityRecordDatabaseHelper ardbHelper = ActivityRecordDatabaseHelper.getInstance(mCtx);

        ActivityRecordListParams activityRecordListParams = new ActivityRecordListParams(babyId);
        double s_dts = startDayMillis;
        activityRecordListParams.setStart_dts(s_dts / 1000);
        // The request ends at the last day that is not fresh.
        double e_dts = dayMillis_backward;
        activityRecordListParams.setEnd_dts(e_dts / 1000);

        BackendResult<ActivityRecordListResult> arResult
                = Activity.getActivityRecord(activityRecordListParams, false);

        if (arResult.isOk()) {
            // clear old data first
            long dayMillis = dayMillis_backward;
            while(dayMillis >= startDayMillis) {
                String day_str = getDateString(dayMillis);
                deletePatternDataOfDay(babyId, day_str); // clear only pattern data of that day
                dayMillis = EvvoLinUtils.getPrevDayStartMillis(dayMillis);
            }

            ActivityRecordListResult arResultList = arResult.getData();
            String out = "last id:" + arResultList.getNextId() + ", ts:" + arResultList.getNextTs();

            ActivityRecordResult[] list = arResultList.getActivityRecordResults();
            ArrayList<DailyRecordItem> items = new ArrayList<DailyRecordItem>();
            if (list != null && list.length > 0) {

                for(int i = 0; i < list.length; i++) {
                    String s = String.format("activity[%02d]: %s", i, list[i].toString());

                    // Exclude records already existing in pattern data.
                    if (!ardbHelper.isExistInPatternData(babyId, list[i].get_id())) {
                        items.add(getDailyRecordItem(list[i].toActivityRecord()));
                    } else {
                        Log.w("ActivitySyncMgr",
                                Log.getStackTraceString(new Exception("Duplicated Data")));
                    }
                }
                ardbHelper.bulkInsertToPatternData(items);
                result.numSuccess = list.length;
            } else {
                result.numSuccess = 0;
            }
            // remember when these days were fetched
            putPatternSeveralDays(startDayMillis, dayMillis_backward);
        } else {
            result.backendError = arResult.getBackendError();
        }

        return result;
    }

    /**
     * Deletes the stored pattern rows of one yyyyMMdd day, parsed in the default zone, and
     * invalidates its cache entry. A malformed date deletes nothing and leaves the cache as it is.
     */
    private void deletePatternDataOfDay(String babyId, String toUpdateDate)
    {
        long startT = 0;
        long endT = 0;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        try {
            Date date = sdf.parse(toUpdateDate);
            startT = EvvoLinUtils.getStartMillisFromDayMillis(
                    date.getTime());
            endT = EvvoLinUtils.getEndMillisFromDayMillis(
                    date.getTime());
        } catch (ParseException pe) {
            Log.getStackTraceString(pe);
            return;
        }

        ActivityRecordDatabaseHelper ardbHelper = ActivityRecordDatabaseHelper.getInstance(mCtx);
        int removed_count = ardbHelper.deletePatternModeCacheByPeriod(babyId, startT, endT);
        // A negative count means the delete failed. The cache entry is still invalidated below.
        if (removed_count < 0) {
            Log.e("ActivitySyncMgr", Log.getStackTraceString(new Exception("Cannot delete pattern cache")));
        } else {
            String count = "remove count : " + removed_count + " items deleted";
        }
        removePatternData(toUpdateDate);
    }

    /**
     * Formats in the device's default time zone.
     */
    public static String getDateString(long atMillis) {
        Calendar calForDate_ = Calendar.getInstance();
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
        calForDate_.setTimeInMillis(atMillis);
        return df.format(calForDate_.getTime());
    }

    /**
     * Forgets all fetch times and empties the pattern table, so every day is requested again.
     */
    public void clearPatternData() {
        mPatternModeCacheMap.clear();
        ActivityRecordDatabaseHelper ardbHelper = ActivityRecordDatabaseHelper.getInstance(mCtx);
        ardbHelper.clearTableForPatterModeCache();
    }

    /**
     * This goes further than clearPatternData. It drops the whole record table and also removes
     * the last-check time, the saved next keys and the first-sync flags.
     */
    public void clearActivityAndPatternCacheData() {
        removeLastTimeForCheckingNewData();
        mPatternModeCacheMap.clear();
        ActivityRecordDatabaseHelper ardbHelper = ActivityRecordDatabaseHelper.getInstance(mCtx);
        ardbHelper.dropTable();
        removeSavedNextKeyAll();
        removeFirstSyncDoneAll();
    }

    public void runPatternSyncTask(android.app.Activity act, String babyid, long startDayMillis, long endDayMillis,
                                  ActivityRecordSyncManager.OnSyncFinishListener listener) {

        PatternSyncTask syncTask = new PatternSyncTask(act, babyid, listener);
        syncTask.execute(startDayMillis, endDayMillis);
    }

    public void runPatternSyncTaskForDailyStat(android.app.Activity act, String babyid, long startDayMillis, long endDayMillis,
                                   ActivityRecordSyncManager.OnSyncWithDataFinishListener listener) {

        PatternSyncTaskForDailyStat syncTask = new PatternSyncTaskForDailyStat(act, babyid, listener);
        syncTask.execute(startDayMillis, endDayMillis);
    }

    private void putPatternSeveralDays(long startDayMillis, long endDayMillis)
    {
        long currentTime = System.currentTimeMillis();
        while(startDayMillis <= endDayMillis)
        {
            String datetime = getDateString(startDayMillis);
            mPatternModeCacheMap.put(datetime, currentTime);
            startDayMillis = EvvoLinUtils.getNextDayStartMillis(startDayMillis);
        }
    }

    private void removePatternData(String toRemoveDate)
    {
        // Uses 0 rather than removing the key. The day then reads as stale in every freshness
        // check.
        mPatternModeCacheMap.put(toRemoveDate, Long.valueOf(0L));
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
        try {
            Date date = sdf.parse(toRemoveDate);
            EvvoLinUtils.getStartMillisFromDayMillis(
                    date.getTime());
        } catch (ParseException pe) {

        }
    }

    public void runGroupPatternStatTask(android.app.Activity act, String babyid,
                                        long startDayMillis, long endDayMillis,
                                   ActivityRecordSyncManager.OnSyncWithDataFinishListener listener) {

        GroupPatternStatTask syncTask = new GroupPatternStatTask(act, babyid, listener);
        syncTask.execute(startDayMillis, endDayMillis);
    }

    public void runHealthSyncTask(android.app.Activity act, String babyid, long startItem,
                                  long endItem, int order,
                                  ActivityRecordSyncManager.OnSyncWithDataFinishListener listener) {
        HealthSyncTask syncTask = new HealthSyncTask(act, babyid, listener);
        // AsyncTask parameters are all Long here, so the order is widened to be the third value.
        syncTask.execute(startItem, endItem, (long) order);
    }

    public void runGrowthChartDataTask(android.app.Activity act, String babyid, int type,
                                       ActivityRecordSyncManager.OnSyncWithDataFinishListener listener) {

        GrowthChartDataTask growthChartDataTask = new GrowthChartDataTask(act, babyid, type, listener);
        // Runs on the thread pool, so it does not wait behind tasks started with execute().
        growthChartDataTask.executeOnExecutor(android.os.AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Keys each result by the growth-day position of its date. Results that map to the same
     * position overwrite earlier ones, so the last one wins. Without a birthday every result lands
     * on position 0. A failed request gives an empty map.
     */
    public HashMap<Integer, GrowthChartDataResult> getChartData(String from, String to) {
        HashMap<Integer, GrowthChartDataResult> chartDataResultHashMap = new HashMap<Integer, GrowthChartDataResult>();
        BackendResult<GrowthChartDataResult[]> growthChartDataResults = Diary.getGrowthChartData(from, to);
        if (growthChartDataResults.isOk()) {
            GrowthChartDataResult[] results = growthChartDataResults.getData();
            int length = results.length;
            String card = "growthChartDataResults length = " + length;
            SettingsUtil settingUtil = SettingsUtil.getInstance();
            for (int i = 0; i < length; i++) {
                String s = String.format("getChartData[%02d]: %s", i, results[i].toString());
                Date date = BackendUtil.getDateFromISO8601String(results[i].getDate());
                int position;
                if (BackendUtil.isBirthdaySet()) {
                    long startMillis = BackendUtil.getBirthdayCalendar().getTimeInMillis();
                    long endMillis = date.getTime();
                    int day = (int) EvvoLinUtils.getDaysBetween(startMillis, endMillis);
                    position = settingUtil.getGrowthDay(day);
                } else {
                    position = 0;
                }
                chartDataResultHashMap.put(position, results[i]);
            }
        }
        return chartDataResultHashMap;
    }

    public void runGroupingTask(android.app.Activity act, String babyid, int grouping,
                                GroupingTask.OnGroupingFinishListener listener) {

        GroupingTask groupingTask = new GroupingTask(act, babyid, listener);
        groupingTask.execute(grouping);
    }

    // Averages the daily stats of the given number of days ending on the given growth day.
    private Summary getSummary(String babyId, int growthDay, int days) {
        ActivityRecordDatabaseHelper ardbHelper = ActivityRecordDatabaseHelper.getInstance(mCtx);
        ArrayList<StatInfo> statInfoList = new ArrayList<StatInfo>();
        long birthdayMillis = BackendUtil.getBirthdayCalendar().getTimeInMillis();
        boolean birthdaySet = BackendUtil.isBirthdaySet();
        Calendar birthdayCal = Calendar.getInstance();
        if (!birthdaySet) {
            return null;
        }
        birthdayCal.setTimeInMillis(birthdayMillis);
        Calendar startCal = Calendar.getInstance();
        Calendar endCal = Calendar.getInstance();
        endCal.setTimeInMillis(birthdayCal.getTimeInMillis());
        // Growth day 1 is the birthday itself. For example, growthDay 10 with days 7 covers
        // birthday+3 through birthday+9.
        Calendar lastDayCal = EvvoLinUtils.setDaysAfter(endCal, growthDay - 1);
        startCal.setTimeInMillis(lastDayCal.getTimeInMillis());
        Calendar firstDayCal = EvvoLinUtils.setDaysBefore(startCal, days - 1);
        long dayMillis = EvvoLinUtils.getStartOfDay(firstDayCal);
        long endOfDay = EvvoLinUtils.getEndOfDay(lastDayCal);
        // The sync starts one day before the first day of the window.
        if (!syncPatternDataOfSeveralDays(babyId, EvvoLinUtils.setDaysBefore(firstDayCal, 1).getTimeInMillis(), endOfDay)
                .isOK()) {
            return null;
        }
        while (dayMillis < endOfDay) {
            statInfoList.add(ardbHelper.getDailyStatInfo(mCtx, EvvoLinUtils.getStartMillisFromDayMillis(dayMillis)));
            dayMillis = EvvoLinUtils.getNextDayStartMillis(dayMillis);
        }
        if (statInfoList.size() > 0) {
            Summary summary = new Summary();
            for (StatInfo info : statInfoList) {
                // Values of zero or below are skipped rather than subtracted.
                if (info.MMTotalTime > 0) {
                    summary.breast_feeding += (float) info.MMTotalTime;
                }
                if (info.DMTotalAmount > 0) {
                    summary.dried_milk += info.DMTotalAmount;
                }
                if (info.MMBTotalAmount > 0) {
                    summary.pumped_milk += info.MMBTotalAmount;
                }
                if (info.FDTotalAmount > 0) {
                    summary.weaning += info.FDTotalAmount;
                }
                if (info.SLTotalNapTime > 0) {
                    summary.sleep_day += (float) info.SLTotalNapTime;
                }
                if (info.SLTotalSleepTime > 0) {
                    summary.sleep_night += (float) info.SLTotalSleepTime;
                }
                if (info.DPSmallCount > 0) {
                    summary.pee += (float) info.DPSmallCount;
                }
                if (info.DPLargeCount > 0) {
                    summary.poo += (float) info.DPLargeCount;
                }
            }
            // The sums are divided by the requested day count, not by the number of days read.
            // Days without data therefore lower the average as zeros.
            float dayCount = days;
            summary.breast_feeding /= dayCount;
            summary.dried_milk /= dayCount;
            summary.pumped_milk /= dayCount;
            summary.weaning /= dayCount;
            summary.sleep_day /= dayCount;
            summary.sleep_night /= dayCount;
            summary.pee /= dayCount;
            summary.poo /= dayCount;
            return summary;
        }
        return null;
    }

    public void runSendFeedback(android.app.Activity act, String babyid, String category, int rate, String content,
                                ActivityRecordSyncManager.OnSyncFinishListener listener) {

        SendFeedbackTask sendFeedbackTask = new SendFeedbackTask(act, babyid, category, rate, content, listener);
        sendFeedbackTask.execute();
    }

    public void runCreateGrowthTask(android.app.Activity act, String babyid,
                                    int position,
                                    GrowthData growthData,
                                    ActivityRecordSyncManager.OnSyncFinishListener listener) {

        CreateGrowthTask creategrowthTask = new CreateGrowthTask(act, babyid, growthData, listener);
        creategrowthTask.execute(position);
    }

    public void runGetThreadListTask(android.app.Activity act, Tag[] tags, int page,
                                     GetThreadListTask.OnThreadListener listener) {
        // Same as the full overload with isRefresh set to false.
        runGetThreadListTask(act, tags, page, false, listener);
    }

    public void runGetThreadListTask(android.app.Activity act, Tag[] tags, int page, boolean isRefresh,
                                     GetThreadListTask.OnThreadListener listener) {

        GetThreadListTask getThreadListTask = new GetThreadListTask(act, tags, isRefresh, listener);
        getThreadListTask.execute(page);
    }

    public void runUploadThread(android.app.Activity act, List<ImageInfo> images, UploadThreadParams params,
                                ActivityRecordSyncManager.OnSyncWithDataFinishListener listener) {
        // Same as the full overload with a null thread id.
        runUploadThread(act, images, null, params, listener);
    }

    public void runUploadThread(android.app.Activity act, List<ImageInfo> images, String threadId,
                                UploadThreadParams params,
                                ActivityRecordSyncManager.OnSyncWithDataFinishListener listener) {

        UploadThreadTask uploadThreadTask = new UploadThreadTask(act, threadId, params, listener);
        uploadThreadTask.execute(images);
    }

    public void runDetailThreadTask(android.app.Activity act, String threadId,
                                    ActivityRecordSyncManager.OnSyncWithDataFinishListener listener) {

        ThreadDetailTask threadDetailTask = new ThreadDetailTask(act, listener);
        threadDetailTask.execute(threadId);
    }

    public void runLikeTask(android.app.Activity act, String threadId, boolean like,
                            ActivityRecordSyncManager.OnSyncWithDataFinishListener listener) {

        ThreadLikeTask threadLikeTask = new ThreadLikeTask(act, threadId, listener);
        threadLikeTask.execute(like);
    }
}
