package obvetra.application.evvolin.backend.api;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import obvetra.application.evvolin.EvvoLinUtils;
import obvetra.application.evvolin.backend.model.ActivityRecord;
import obvetra.application.evvolin.backend.model.ActivityRecordListParams;
import obvetra.application.evvolin.backend.model.ActivityRecordListResult;
import obvetra.application.evvolin.backend.model.ActivityRecordResult;
import obvetra.application.evvolin.backend.model.Image;
import obvetra.application.evvolin.backend.model.OptionBath;
import obvetra.application.evvolin.backend.model.OptionBreastFeeding;
import obvetra.application.evvolin.backend.model.OptionDiaper;
import obvetra.application.evvolin.backend.model.OptionDriedMilk;
import obvetra.application.evvolin.backend.model.OptionEtc;
import obvetra.application.evvolin.backend.model.OptionHospital;
import obvetra.application.evvolin.backend.model.OptionMedicine;
import obvetra.application.evvolin.backend.model.OptionPlay;
import obvetra.application.evvolin.backend.model.OptionPumpedMilk;
import obvetra.application.evvolin.backend.model.OptionPumping;
import obvetra.application.evvolin.backend.model.OptionSleep;
import obvetra.application.evvolin.backend.model.OptionSnack;
import obvetra.application.evvolin.backend.model.OptionTemperature;
import obvetra.application.evvolin.backend.model.OptionWeaning;
import obvetra.application.evvolin.backend.model.RecentActivityRecord;
import obvetra.application.evvolin.backend.model.RecentActivityRecordParams;
import obvetra.application.evvolin.backend.model.RecentActivityRecordResult;
import obvetra.application.evvolin.data.DailyRecordItem;

/**
 * Converts server activity records into local DailyRecordItem rows, pages recent data down from
 * the server, and keeps per-baby widget info in memory and in the key-value store.
 */
public class ActivityRecordSyncManager {
    /**
     * Keyed by baby id. A null value records that the store had nothing when this id was looked
     * up. The whole map is replaced when the store is read.
     */
    HashMap<String, WidgetInfo> mWidgetInfoCacheMap = new HashMap<>();

    /**
     * A negative numSuccess marks a failed request. nextTimestamp is in seconds, since callers
     * multiply it by 1000 before comparing it with millis.
     */
    public static class DownSyncResult {
        public int numSuccess;
        public double nextTimestamp;
        public String nextKey;
        public BackendError backendError;

        public DownSyncResult(int numSuccess) {
            this.numSuccess = numSuccess;
        }
    }

    public static class SyncResult {
        public int numSuccess;
        public BackendError backendError;
        public SyncResult(int numSuccess) {
            this.numSuccess = numSuccess;
        }

        /**
         * Failure is numSuccess below zero or any backend error; -1 is the value used for failure.
         */
        public boolean isOK() {
            return (this.numSuccess >= 0 && backendError == null);
        }

        public String getErrorCode() {
            if(backendError != null) return backendError.getCode();
            return null;
        }
        public String getErrorMessage() {
            if(backendError != null) return backendError.getMessage();
            return null;
        }
    }

    public static class DailyActivitySyncResult {
        public long targetMillis;
        public BackendError backendError;

        /**
         * Failure is a negative targetMillis or any backend error.
         */
        public boolean isOk() {
            return (this.targetMillis >= 0 && backendError == null);
        }

        public String getErrorCode() {
            if(backendError != null) return backendError.getCode();
            return null;
        }
        public String getErrorMessage() {
            if(backendError != null) return backendError.getMessage();
            return null;
        }
        public BackendError getBackendError() { return backendError; }
    }

    /**
     * Returns null for a null record. Times arrive in seconds and are stored in millis. Durations
     * arrive in seconds and are stored as whole minutes.
     */
    public DailyRecordItem getDailyRecordItem(ActivityRecord activity) {
        if(activity == null) return null;
        DailyRecordItem dri = new DailyRecordItem();

        // Activity
        long start = (long) (activity.getStarted_at() * 1000);
        // A fractional-second timestamp keeps millisecond precision before truncation, e.g.
        // 1700000000.25 s becomes 1700000000250 ms.
        long end = (long) (activity.getEnded_at() * 1000);

        Date dateFrom = new Date(start); Date dateTo = new Date(end);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd HH:mm:ss");
        new StringBuilder().append("getDailyRecordItem:start:").append(formatter.format(dateFrom)).append(", end:").append(formatter.format(dateTo)).toString();

        String type = activity.getType();
        String tags = null;
        long duration_left = 0;
        long duration_right = 0;
        String pos = "";
        float amount = 0;
        String unit = "";
        float amount_std = 0;
        String sub_type = "";
        String diaper_type = "";
        String poo_color = "";
        String desc = activity.getDesc();
        String activity_id = activity.get_id();
        String temp_id = activity.getTemp_id();
        String baby_oid = activity.getBaby_oid();
        String sleep_type = "";
        String target_date = "";
        String hospital_type = "";
        String visit_reason = "";
        String hospital_details = "";
        String image_id = null;

        String[] arr_tags = activity.getTags();
        // One "null" or "[null]" tag empties the whole list rather than dropping just that entry.
        // A null array or a null element throws here; the catch then leaves the array unchanged.
        try {
            int size = arr_tags.length;
            for (int i = 0; i < size; i++) {
                String tag = arr_tags[i];
                if (tag.equals("null") || tag.contains("[null]")) {
                    arr_tags = new String[0]; // set empty string array
                    break;
                }
            }
        } catch (Exception ex) {
            Log.getStackTraceString(ex);
        }

        // tags stays null for a missing or empty list; otherwise it becomes a JSON array string
        // such as ["a","b"].
        if(arr_tags != null && arr_tags.length > 0) {
            Gson gson = new Gson();
            Type listType = new TypeToken<String[]>() {}.getType();
            tags = gson.toJson(arr_tags, listType);
        }

        Image[] images = activity.getImages();
        if(images != null && images.length > 0) {
            // Only the first image's id is kept; any others are not carried into the item.
            image_id = images[0].get_id();   // only for the first one
        }
        // Seconds to millis, like start and end.
        long updated_at = (long)(activity.getUpdated_at()*1000);

        if("breast_feeding".equals(type)) {
            // Feeding
            OptionBreastFeeding obj = (OptionBreastFeeding)activity.getOption();
            if(obj != null) {
                pos = obj.getDirection();
                // "U" puts the single total duration in the left slot; the right slot stays 0.
                if("U".equals(pos)) {
                    duration_left = (int)obj.getDuration();
                    // Narrowed to int, then integer-divided, so the remainder is dropped: 125 s
                    // becomes 2 min, and 59 s becomes 0.
                    duration_left = (long)(duration_left/60);
                } else if("L".equals(pos)) {
                    duration_left = (int)obj.getLeft_duration();
                    duration_left = (long)(duration_left/60);
                } else if("R".equals(pos)) {
                    duration_right = (int)obj.getRight_duration();
                    duration_right = (long)(duration_right/60);
                } else if("B".equals(pos) ||
                        "LTR".equals(pos) ||
                        "RTL".equals(pos)) {
                    duration_left = (int)obj.getLeft_duration();
                    duration_right = (int)obj.getRight_duration();
                    duration_left = (long)(duration_left/60);
                    duration_right = (long)(duration_right/60);
                }
            }
        } else if("pumping".equals(type)) {
            // Pumping
            OptionPumping obj = (OptionPumping)activity.getOption();
            if(obj != null) {
                pos = obj.getDirection();
                if ("U".equals(pos)) {
                    duration_left = (int) obj.getDuration();
                    duration_left = (long) (duration_left / 60);
                } else if ("L".equals(pos)) {
                    duration_left = (int) obj.getLeft_duration();
                    duration_left = (long) (duration_left / 60);
                } else if ("R".equals(pos)) {
                    duration_right = (int) obj.getRight_duration();
                    duration_right = (long) (duration_right / 60);
                } else if ("B".equals(pos) ||
                        "LTR".equals(pos) ||
                        "RTL".equals(pos) ||
                        "BL=R".equals(pos)) {
                    duration_left = (int) obj.getLeft_duration();
                    duration_right = (int) obj.getRight_duration();
                    duration_left = (long) (duration_left / 60);
                    duration_right = (long) (duration_right / 60);
                }
                amount = obj.getAmount();
                // unit comes from the legacy getter, while amount_std carries the standard amount
                // separately.
                unit = obj.getUnitLegacy();
                amount_std = obj.getAmount_std();
            }
        } else if("pumped_milk".equals(type)) {
            // Pumped milk
            OptionPumpedMilk obj = (OptionPumpedMilk)activity.getOption();
            if(obj != null) {
                duration_left = (int)obj.getDuration();
                duration_left = (long)(duration_left/60);
                amount = obj.getAmount();
                unit = obj.getUnitLegacy();
                amount_std = obj.getAmount_std();
            }
        } else if("dried_milk".equals(type)) {
            // Dried Milk(분유)
            OptionDriedMilk obj = (OptionDriedMilk)activity.getOption();
            if(obj != null) {
                duration_left = (int)obj.getDuration();
                duration_left = (long)(duration_left/60);
                amount = obj.getAmount();
                unit = obj.getUnitLegacy();
                amount_std = obj.getAmount_std();
            }
        } else if("weaning".equals(type)) {
            // Weaning
            OptionWeaning obj = (OptionWeaning)activity.getOption();
            if(obj != null) {
                duration_left = (int)obj.getDuration();
                duration_left = (long)(duration_left/60);
                amount = obj.getAmount();
                unit = obj.getUnitLegacy();
                amount_std = obj.getAmount_std();
                sub_type = obj.getWeaning_name();
            }
        } else if("diaper".equals(type)) {
            // Diaper
            OptionDiaper obj = (OptionDiaper)activity.getOption();
            if(obj != null) {
                diaper_type = obj.getDiaper_type();
                poo_color = obj.getPoo_color();
            }
        } else if("sleep".equals(type)) {
            // Sleep
            OptionSleep obj = (OptionSleep) activity.getOption();
            if(obj != null) {
                duration_left = (int) obj.getDuration();
                duration_left = (long) (duration_left / 60);
                sleep_type = obj.getSleep_type();
                target_date = obj.getTarget_date();
            }
        } else if("bath".equals(type)) {
            // Bath
            OptionBath obj = (OptionBath) activity.getOption();
            if(obj != null) {
                duration_left = (int) obj.getDuration();
                duration_left = (long) (duration_left / 60);
            }
        } else if("hospital".equals(type)) {
            // Hospital
            OptionHospital obj = (OptionHospital) activity.getOption();
            if(obj != null) {
                hospital_type = obj.getHospital_type();
                visit_reason = obj.getVisit_reason();
                Gson gson = new Gson();
                // Besides type and reason, the whole option is kept as JSON so every hospital
                // field survives the flattening.
                hospital_details = gson.toJson(obj, OptionHospital.class);
            }
        } else if("temperature".equals(type)) {
            // Temperature
            OptionTemperature obj = (OptionTemperature) activity.getOption();
            if(obj != null) {
                // Temperature reuses the amount field, with its unit taken from getUnit rather
                // than the legacy getter.
                amount = obj.getTemperature();
                unit = obj.getUnit();
            }
        } else if("medicine".equals(type)) {
            // Medicine
            OptionMedicine obj = (OptionMedicine) activity.getOption();
            if(obj != null) {
                sub_type = obj.getMedicine_type();
            }
        } else if("snack".equals(type)) {
            // Snack
            OptionSnack obj = (OptionSnack) activity.getOption();
            if(obj != null) {
                sub_type = obj.getSnack_type();
                duration_left = (int) obj.getDuration();
                duration_left = (long) (duration_left / 60);
            }
        } else if("play".equals(type)) {
            // Play
            OptionPlay obj = (OptionPlay) activity.getOption();
            if(obj != null) {
                sub_type = obj.getPlay_type();
                duration_left = (int) obj.getDuration();
                duration_left = (long) (duration_left / 60);
            }
        } else if("etc".equals(type)) {
            // Etc
            OptionEtc obj = (OptionEtc) activity.getOption();
            if(obj != null) {
                duration_left = (int) obj.getDuration();
                duration_left = (long) (duration_left / 60);
                sub_type = obj.getEtc_name();
            }
        } else {
            // Strange!! : unknown activity type!!!
            Log.e("ActivitySyncMgr", "Unknown type in downSync : " + type);
        }

        // Minute durations are narrowed back to int to match setData.
        dri.setData(start, end, type, (int)duration_left, (int)duration_right, pos, amount, sub_type, diaper_type, desc, sleep_type, unit);
        dri.setActivityId(activity_id);
        dri.setTempId(temp_id);
        dri.setBabyOid(baby_oid);
        dri.setTags(tags);
        dri.setImageId(image_id);
        dri.setAmountStd(amount_std);
        dri.setTargetDate(target_date);
        dri.setUpdatedAt(updated_at);
        // Items built from server records start with dirty set to 0.
        dri.setDirty(0);
        dri.setPooColor(poo_color);
        dri.setHospitalType(hospital_type);
        dri.setVisitReason((visit_reason));
        dri.setHospitalDetails(hospital_details);

        return dri;
    }


    /**
     * Runs one refresh, then pages with downSyncNext while the server has more data and the next
     * page is newer than two days back. The reported count is the refresh count only; later pages
     * never add to it.
     */
    public static SyncResult downSyncMinimum2DaysData(String currentBabyId) {
        SyncResult syncResult = new SyncResult(-1);
        ActivityRecordSyncManager manager = getInstance();

        long prevDay2 = System.currentTimeMillis();
        for(int i=0; i<2; i++) {
            // Applied twice, stepping two days back from the current time.
            prevDay2 = EvvoLinUtils.getPrevDayStartMillis(prevDay2);
        }

        long baseTimestamp = prevDay2;

        int downloadedCount = -1;
        int tryCount = 0;
        DownSyncResult result = manager.downSyncRefresh(currentBabyId);
        if(result.numSuccess >= 0) {
            downloadedCount = result.numSuccess;
            syncResult.numSuccess = downloadedCount;
        } else {
            syncResult.numSuccess = -1;
            syncResult.backendError = result.backendError;
            return syncResult;
        }
        while(true) {
            if(manager.hasNextData(currentBabyId)) {
                // result is reassigned by each downSyncNext call, so this moves forward with every
                // page.
                double lastSyncedTimestampOfServer = result.nextTimestamp;
                // Seconds times 1000 gives millis, comparable with baseTimestamp. Paging stops
                // once the server reaches data older than the cutoff.
                if (lastSyncedTimestampOfServer * 1000 > baseTimestamp) {
                    // Allows at most 5 downSyncNext calls after the refresh. Stopping here keeps
                    // the result successful.
                    if (++tryCount > 5) {  // 종료조건 추가 : downSyncRefresh()로 읽어들인 수량이 너무 많고, tryCount가 5보다 큰 경우!?
                        Log.w("ActivitySyncMgr", "tryCount exceeds max value! Stop calling downSyncNext()");
                        break;
                    }
                    new StringBuilder().append("try[").append(tryCount).append("] downSyncNext()");
                    result = manager.downSyncNext(currentBabyId);
                    // A failed page turns the whole result into a failure, even though the refresh
                    // already stored data.
                    if(result.numSuccess < 0) {
                        // error
                        syncResult.numSuccess = -1;
                        syncResult.backendError = result.backendError;
                        break;
                    }
                    // A page with no records ends the loop even if hasNextData is still true.
                    if (result.numSuccess == 0) {
                        break;
                    }
                } else {
                    break;
                }
            } else {
                break;
            }
        }

        return syncResult;
    }

    /**
     * Returns null for an empty id, a failed request, or a response without an activities map. A
     * returned value is stamped with the current time.
     */
    public WidgetInfo getWidgetInfo(String currentBabyId) {
        WidgetInfo widgetInfo = null;
        if(TextUtils.isEmpty(currentBabyId)) {
            Log.e("ActivitySyncMgr", "getWidgetInfo() currentBabyId is null!");
            return widgetInfo;
        }
        RecentActivityRecordParams recentActivityRecordParams = new RecentActivityRecordParams(currentBabyId);
        String filters[] = new String[3];
        filters[0] = "feeding";
        filters[1] = "diaper";
        filters[2] = "sleep";
        recentActivityRecordParams.setFilters(filters);
        recentActivityRecordParams.setTimestamp((double)(0.0));

        boolean sync = true;
        BackendResult<RecentActivityRecordResult> result = Activity.getRecentActivityRecord(recentActivityRecordParams, sync);
        if(result.isOk()) {
            RecentActivityRecordResult rarr = result.getData();
            HashMap<String, RecentActivityRecord> recentActivityRecordMap = rarr.getActivities();
            if(recentActivityRecordMap != null) {
                widgetInfo = new WidgetInfo(System.currentTimeMillis());
                widgetInfo.activityRecordMap = recentActivityRecordMap;

                String summary = widgetInfo.toString();

                new StringBuilder().append("summary: ").append(summary);
            } else {
                Log.w("ActivitySyncMgr", "Empty WidgetInfo!");
            }
        } else {
            Log.e("ActivitySyncMgr", "Failed to get WidgetInfo!");
        }

        return widgetInfo;
    }

    /**
     * A null id is ignored. The store is rewritten from the in-memory map alone, so stored entries
     * for other babies survive only if the map was loaded from the store first.
     */
    public void saveWidgetInfoToStore(WidgetInfo widgetInfo, String currentBabyId) {
        if(currentBabyId == null) {
            Log.e("ActivitySyncMgr", "currentBabyId is null");
            return;
        }
        mWidgetInfoCacheMap.put(currentBabyId, widgetInfo);
        // save to store for later use
        String storeData = new Gson().toJson(mWidgetInfoCacheMap, new TypeToken<Map<String, WidgetInfo>>(){}.getType());
        BackendApi.putStringToStore("pref_key_map_of_widget_info_from_server", storeData);
    }

    /**
     * On a cache miss the store is read. If the store is empty, a null entry is cached so later
     * calls skip the read. If the store has data, the cache is replaced by the stored map,
     * dropping entries that exist only in memory.
     */
    public WidgetInfo getWidgetInfoFromStore(String currentBabyId) {
        WidgetInfo widgetInfo = null;
        if(!mWidgetInfoCacheMap.containsKey(currentBabyId)) {
            String data = BackendApi.getStringFromStore("pref_key_map_of_widget_info_from_server");
            if (data == null) {
                mWidgetInfoCacheMap.put(currentBabyId, null);
                return widgetInfo;
            }
            // deserialize into a HashMap so the result can be assigned to the cache field
            mWidgetInfoCacheMap = new Gson().fromJson(data, new TypeToken<HashMap<String, WidgetInfo>>(){}.getType());
        }
        // An id missing from the stored map is not cached, so each later miss reads the store
        // again.
        if(mWidgetInfoCacheMap.containsKey(currentBabyId)) {
            widgetInfo = mWidgetInfoCacheMap.get(currentBabyId);
        }
        return widgetInfo;
    }

    /**
     * Returns null when the period is rejected or the request fails, and returns the array as
     * received, possibly empty, otherwise. Only one request of up to 500 records is made, with no
     * paging.
     */
    public ActivityRecordResult[] downloadSleepRecords(String currentBabyId, long startMillis, long endMillis) {
        ActivityRecordResult[] activityRecordResults = null;

        // check period
        long days = EvvoLinUtils.getDaysBetween(startMillis, endMillis);
        new StringBuilder().append("syncPatternData: startMillis=").append(startMillis).append(", endMillis=").append(endMillis).append(", periodDays=").append(days);
        // Accepts up to 32 days by this count: 32 passes and 33 is rejected.
        if(days - 1 > 31) {
            Log.e("ActivitySyncMgr", "ParameterError, Too long period!");
            return activityRecordResults;
        }

        String babyOid = currentBabyId;
        ActivityRecordListParams activityRecordListParams = new ActivityRecordListParams(babyOid);
        // The backend range is in seconds, kept as a double so millisecond fractions are not lost.
        activityRecordListParams.setStart_dts(((double)startMillis)/1000);
        activityRecordListParams.setEnd_dts(((double)endMillis)/1000);
        String[] filters = new String[1];
        filters[0] = "sleep";
        activityRecordListParams.setFilters(filters);
        activityRecordListParams.setSize(500);

        BackendResult<ActivityRecordListResult> activityRecordListResult = Activity.getActivityRecord(activityRecordListParams, false);
        if(activityRecordListResult.isOk()) {
            ActivityRecordListResult result = activityRecordListResult.getData();
            new StringBuilder().append("last id:").append(result.getNextId()).append(", ts:").append(result.getNextTs());
            activityRecordResults = result.getActivityRecordResults();
            if(activityRecordResults != null && activityRecordResults.length > 0) {
                for(int i=0; i<activityRecordResults.length; i++) {
                    new StringBuilder().append(String.format("activity[%02d]: %s",i, activityRecordResults[i].toString()));

                } // for
            } else {
                // empty of Activity record!
                Log.w("ActivitySyncMgr", "activityRecordResults[] is empty!");
            }
        } else {
            // Backend request failed
            Log.w("ActivitySyncMgr", "Error: getActivityRecord() is failed!");
        }
        return activityRecordResults;
    }

    /**
     * Unlike the sleep download, no time range is set; size is passed straight through and only
     * one request is made. Returns null on failure.
     */
    public ActivityRecordResult[] downloadHospitalRecords(String currentBabyId, int size) {
        ActivityRecordResult[] activityRecordResults = null;

        String babyOid = currentBabyId;
        ActivityRecordListParams activityRecordListParams = new ActivityRecordListParams(babyOid);
        String[] filters = new String[1];
        filters[0] = "hospital";
        activityRecordListParams.setFilters(filters);
        activityRecordListParams.setSize(size);

        BackendResult<ActivityRecordListResult> activityRecordListResult = Activity.getActivityRecord(activityRecordListParams, false);
        if(activityRecordListResult.isOk()) {
            ActivityRecordListResult result = activityRecordListResult.getData();
            new StringBuilder().append("last id:").append(result.getNextId()).append(", ts:").append(result.getNextTs());
            activityRecordResults = result.getActivityRecordResults();
            if(activityRecordResults != null && activityRecordResults.length > 0) {
                for(int i=0; i<activityRecordResults.length; i++) {
                    new StringBuilder().append(String.format("activity[%02d]: %s",i, activityRecordResults[i].toString()));

                } // for
            } else {
                // empty of Activity record!
                Log.w("ActivitySyncMgr", "activityRecordResults[] is empty!");
            }
        } else {
            // Backend request failed
            Log.w("ActivitySyncMgr", "Error: getActivityRecord() is failed!");
        }
        return activityRecordResults;
    }


    /**
     * Uses "prev" and the device's current default time-zone id, so the result follows whatever
     * zone is default at call time.
     */
    public DailyActivitySyncResult syncDailyActivityOfDay(String currentBabyId, long targetTimeMillis) {
        return syncDailyActivityOfDay(currentBabyId, targetTimeMillis, "prev", TimeZone.getDefault().getID());
    }
}
