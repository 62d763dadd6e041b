package obvetra.application.evvolin.backend.api;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import java.util.ArrayList;
import java.util.HashMap;

import obvetra.application.evvolin.EvvoLinUtils;
import obvetra.application.evvolin.R;
import obvetra.application.evvolin.StatInfo;
import obvetra.application.evvolin.Util;
import obvetra.application.evvolin.backend.model.ActivityRecordResult;
import obvetra.application.evvolin.backend.model.OptionBreastFeeding;
import obvetra.application.evvolin.backend.model.OptionDiaper;
import obvetra.application.evvolin.backend.model.OptionDriedMilk;
import obvetra.application.evvolin.backend.model.OptionSleep;
import obvetra.application.evvolin.backend.model.RecentActivityRecord;
import obvetra.application.evvolin.data.DailyRecordItem;
import obvetra.application.evvolin.db.ActivityRecordDatabaseHelper;
import obvetra.application.evvolin.db.LastEventInfo;

public class ActivityRecordSyncManager {

    private static Context mCtx;

    public static class SyncResult {
        public BackendError backendError;
        public int numSuccess;

        public SyncResult(int numSuccess) {
            this.numSuccess = numSuccess;
        }

        /**
         * A result counts as success only when numSuccess is non-negative and no backend error is
         * attached.
         */
        public boolean isOK() {
            return (numSuccess >= 0) && (backendError == null);
        }

        /**
         * Returns null when there is no backend error, including when only numSuccess is negative.
         */
        public String getErrorCode() {
            if (backendError != null) {
                return backendError.getCode();
            }
            return null;
        }

        public String getErrorMessage() {
            if (backendError != null) {
                return backendError.getMessage();
            }
            return null;
        }
    }

    public interface OnSyncWithDataFinishListener {
        void done(SyncResult result, Object data);
    }

    public interface OnSyncFinishListener {
        void done(SyncResult result);
    }

    // AsyncTaskを使って一括でデータを取ってきつつ、最終の中身を使いたい場合・・
    static class HealthSyncTask extends AsyncTask<Long, String, SyncResult> {
        private Activity activity;
        private String currentBabyId;
        private ProgressDialog progressDialog;
        private OnSyncWithDataFinishListener onSyncFinishListener;

        HashMap<String, ArrayList<DailyRecordItem>> mHealthActivityMap;

        public HealthSyncTask(Activity activity, String currenBabyId) {
            this.activity = activity;
            this.currentBabyId = currenBabyId;

            progressDialog = new ProgressDialog(activity);
            onSyncFinishListener = null;
        }
        public HealthSyncTask(Activity activity, String currenBabyId, OnSyncWithDataFinishListener li) {
            this.activity = activity;
            this.currentBabyId = currenBabyId;

            progressDialog = new ProgressDialog(activity);
            onSyncFinishListener = li;
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage(activity.getString(R.string.doing_sync));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected ActivityRecordSyncManager.SyncResult doInBackground(Long... l) {
            long start = l[0];
            long end = l[1];
            // Takes three arguments: start, end and an optional hospital option; a null third
            // value falls back to 0. Start and end are unboxed, so they must not be null.
            int hospitalOption = l[2] == null ? 0 : (int) l[2].longValue();
            String dateString;
            ActivityRecordSyncManager.SyncResult result
                    = new ActivityRecordSyncManager.SyncResult(-1);
            ActivityRecordSyncManager syncManager =
                    ActivityRecordSyncManager.getInstance();

            // Set before the day loop, so a failed day returns with this empty map and the
            // listener gets an empty map, not null.
            mHealthActivityMap = new HashMap<String, ArrayList<DailyRecordItem>>();

            long current = start;
            while (current < end) {
                dateString = ActivityRecordSyncManager.getDateString(current);
                publishProgress(activity.getString(R.string.getting_s_data, dateString));

                result = syncManager.syncPatternDataOfDay(currentBabyId, dateString);
                if (!result.isOK()) {
                    return result;
                }
                current = EvvoLinUtils.getNextDayStartMillis(current);
            }

            // The helper comes from the static mCtx, not from the task's activity.
            ActivityRecordDatabaseHelper helper = ActivityRecordDatabaseHelper.getInstance(mCtx);

            // health
            ActivityRecordResult[] healthResult
                    = syncManager.downloadHospitalRecords(currentBabyId, hospitalOption);
            // This replaces the map created above with whatever the helper returns, which may be
            // null. Only a null map is reported in onPostExecute.
            mHealthActivityMap = helper.getHealthRecordItem(
                    activity.getApplicationContext(), currentBabyId, start, end, false);

            if ((healthResult != null) && (healthResult.length > 0)) {
                ArrayList<DailyRecordItem> itemList = new ArrayList<DailyRecordItem>();
                for (ActivityRecordResult r : healthResult) {
                    itemList.add(syncManager.getDailyRecordItem(r.toActivityRecord()));
                }
                // Downloaded hospital records go under the "hospital" key, replacing any list the
                // helper put there.
                mHealthActivityMap.put("hospital", itemList);
            }

            // Returns the result of the last synced day; the hospital download does not change it.
            return result;
        }

        @Override
        protected void onProgressUpdate(String... messages) {
            progressDialog.setMessage(messages[0]);
        }

        @Override
        protected void onPostExecute(final ActivityRecordSyncManager.SyncResult result) {
            // activity死んでいたらTask来なければいい
            if (!Util.isActivityAlive(activity)) return;

            if ((progressDialog != null) && progressDialog.isShowing()) {
                // Dismissing can throw if the window is already detached; the failure is only
                // logged so the listener still runs.
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    Log.w("ActivitySyncMgr", Log.getStackTraceString(e));
                }
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            // An error dialog is shown, but the listener is still called below with the same
            // result, so callers must check isOK themselves.
            if (!result.isOK() || (mHealthActivityMap == null)) {
                builder.setMessage(
                        Util.getStringFailedToSync(this.activity, result.getErrorCode()));
                builder.show();
            }

            if (onSyncFinishListener != null) {
                onSyncFinishListener.done(result, mHealthActivityMap);
            }
        }
    }

    // AsyncTaskを使って一括でデータを取ってきつつ、最終の中身を使いたい場合・・
    static class GroupPatternStatTask extends AsyncTask<Long, String, SyncResult> {
        private Activity activity;
        private String currentBabyId;
        private ProgressDialog progressDialog;
        private OnSyncWithDataFinishListener onSyncFinishListener;

        ArrayList<StatInfo> infoList;

        public GroupPatternStatTask(Activity activity, String currenBabyId) {
            this.activity = activity;
            this.currentBabyId = currenBabyId;

            progressDialog = new ProgressDialog(activity);
            onSyncFinishListener = null;
        }
        public GroupPatternStatTask(Activity activity, String currenBabyId, OnSyncWithDataFinishListener li) {
            this.activity = activity;
            this.currentBabyId = currenBabyId;

            progressDialog = new ProgressDialog(activity);
            onSyncFinishListener = li;
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage(activity.getString(R.string.doing_sync));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected ActivityRecordSyncManager.SyncResult doInBackground(Long... l) {
            long start = l[0];
            long end = l[1];
            String dateString;
            ActivityRecordSyncManager.SyncResult result
                    = new ActivityRecordSyncManager.SyncResult(-1);
            ActivityRecordSyncManager syncManager =
                    ActivityRecordSyncManager.getInstance();

            long current = start;
            while (current < end) {
                dateString = ActivityRecordSyncManager.getDateString(current);
                publishProgress(activity.getString(R.string.getting_s_data, dateString));

                result = syncManager.syncPatternDataOfDay(currentBabyId, dateString);
                // On failure the list is cleared, so the listener receives null data along with
                // the error.
                if (!result.isOK()) {
                    infoList = null;
                    return result;
                }
                current = EvvoLinUtils.getNextDayStartMillis(current);
            }

            ActivityRecordDatabaseHelper helper = ActivityRecordDatabaseHelper.getInstance(mCtx);

            ArrayList<StatInfo> statArray = new ArrayList<>();
            current = start;
            while (current < end) {
                StatInfo stat = helper.getDailyStatInfo(mCtx, EvvoLinUtils.getStartMillisFromDayMillis(current));
                statArray.add(stat);
                current = EvvoLinUtils.getNextDayStartMillis(current);
            }
            int dataInsize = statArray.size();
            StatInfo groupStatInfo = new StatInfo(activity.getApplicationContext());
            // The list is empty only when start is not before end, and then the day loop never ran
            // and result still holds -1.
            if (dataInsize > 0) {
                for (StatInfo stat : statArray) {
                    groupStatInfo.MMTotalTime += stat.MMTotalTime;
                    groupStatInfo.DMTotalAmount += stat.DMTotalAmount;
                    groupStatInfo.FDTotalAmount += stat.FDTotalAmount;
                }
                // Each total becomes a per-day mean over the days in the range. For example, 30,
                // 60 and 90 over three days sum to 180 and divide to 60.
                groupStatInfo.MMTotalTime /= dataInsize;
                groupStatInfo.DMTotalAmount /= dataInsize;
                groupStatInfo.FDTotalAmount /= dataInsize;
            }
            infoList = new ArrayList<>();
            infoList.add(groupStatInfo);
            // The same object is added twice, so the list has two entries that are one instance; a
            // change made through either entry shows in both.
            infoList.add(groupStatInfo);
            return result;
        }

        @Override
        protected void onProgressUpdate(String... messages) {
            progressDialog.setMessage(messages[0]);
        }

        @Override
        protected void onPostExecute(final ActivityRecordSyncManager.SyncResult result) {
            // activity死んでいたらTask来なければいい
            if (!Util.isActivityAlive(activity)) return;

            if ((progressDialog != null) && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    Log.w("ActivitySyncMgr", Log.getStackTraceString(e));
                }
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            if (!result.isOK()) {
                builder.setMessage(Util.getStringFailedToSync(this.activity, result.getErrorCode()));
                builder.show();
            }

            if (onSyncFinishListener != null) {
                onSyncFinishListener.done(result, infoList);
            }
        }
    }

    // AsyncTaskを使って一括でデータを取ってきつつ、最終の中身を使いたい場合・・
    static class PatternSyncTaskForDailyStat extends AsyncTask<Long, String, SyncResult> {
        private Activity activity;
        private String currentBabyId;
        private ProgressDialog progressDialog;
        private OnSyncWithDataFinishListener onSyncFinishListener;

        ArrayList<StatInfo> infoList;

        public PatternSyncTaskForDailyStat(Activity activity, String currenBabyId) {
            this.activity = activity;
            this.currentBabyId = currenBabyId;

            progressDialog = new ProgressDialog(activity);
            onSyncFinishListener = null;
        }
        public PatternSyncTaskForDailyStat(Activity activity, String currenBabyId, OnSyncWithDataFinishListener li) {
            this.activity = activity;
            this.currentBabyId = currenBabyId;

            onSyncFinishListener = li;
        }

        @Override
        protected void onPreExecute() {
            // The dialog is created here rather than in the constructor, so the constructor taking
            // a listener works without one.
            progressDialog = EvvoLinUtils.showCircleProgressDialog(activity);
        }

        @Override
        protected ActivityRecordSyncManager.SyncResult doInBackground(Long... l) {
            long start = l[0];
            long end = l[1];
            String dateString;
            ActivityRecordSyncManager.SyncResult result
                    = new ActivityRecordSyncManager.SyncResult(-1);
            ActivityRecordSyncManager syncManager =
                    ActivityRecordSyncManager.getInstance();

            // This is the only sync task without progress messages; the circle dialog from
            // onPreExecute keeps its initial look while days are fetched.
            for (long current = start; current < end; current = EvvoLinUtils.getNextDayStartMillis(current)) {
                dateString = ActivityRecordSyncManager.getDateString(current);

                result = syncManager.syncPatternDataOfDay(currentBabyId, dateString);
                if (!result.isOK()) {
                    infoList = null;
                    return result;
                }
            }

            ActivityRecordDatabaseHelper helper = ActivityRecordDatabaseHelper.getInstance(mCtx);

            StatInfo currentStatInfo;
            // Stats are read for the day containing end and for the day before it, whatever start
            // was. The list order is past first, then current.
            long current = EvvoLinUtils.getStartMillisFromDayMillis(end);
            currentStatInfo = helper.getDailyStatInfo(mCtx, current);
            StatInfo pastStatInfo;
            long past = EvvoLinUtils.getPrevDayStartMillis(current);
            pastStatInfo = helper.getDailyStatInfo(mCtx, past);

            infoList = new ArrayList<>();
            infoList.add(pastStatInfo);
            infoList.add(currentStatInfo);
            return result;
        }

        @Override
        protected void onPostExecute(final ActivityRecordSyncManager.SyncResult result) {
            // activity死んでいたらTask来なければいい
            if (!Util.isActivityAlive(activity)) return;

            if ((progressDialog != null) && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    Log.w("ActivitySyncMgr", Log.getStackTraceString(e));
                }
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            if (!result.isOK()) {
                builder.setMessage(Util.getStringFailedToSync(this.activity, result.getErrorCode()));
                builder.show();
            }

            if (onSyncFinishListener != null) {
                onSyncFinishListener.done(result, infoList);
            }
        }
    }



    // AsyncTaskを使って一括でデータを取ってきたい場合・・
    static class PatternSyncTask extends AsyncTask<Long, String, SyncResult> {
        private Activity activity;
        private String currentBabyId;
        private ProgressDialog progressDialog;
        private OnSyncFinishListener onSyncFinishListener;

        public PatternSyncTask(Activity activity, String currenBabyId) {
            this.activity = activity;
            this.currentBabyId = currenBabyId;

            progressDialog = new ProgressDialog(activity);
            onSyncFinishListener = null;
        }

        public PatternSyncTask(Activity activity, String currenBabyId, OnSyncFinishListener li) {
            this.activity = activity;
            this.currentBabyId = currenBabyId;

            progressDialog = new ProgressDialog(activity);
            onSyncFinishListener = li;
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setMessage(activity.getString(R.string.doing_sync));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected SyncResult doInBackground(Long... l) {
            long start = l[0];
            long end = l[1];
            String dateString;
            SyncResult result = new SyncResult(-1);
            ActivityRecordSyncManager syncManager =
                    ActivityRecordSyncManager.getInstance();

            long current = start;
            while (current < end) {
                dateString = ActivityRecordSyncManager.getDateString(current);
                publishProgress(activity.getString(R.string.getting_s_data, dateString));

                result = syncManager.syncPatternDataOfDay(currentBabyId, dateString);
                if (!result.isOK()) {
                    return result;
                }
                current = EvvoLinUtils.getNextDayStartMillis(current);
            }

            return result;
        }

        @Override
        protected void onProgressUpdate(String... messages) {
            progressDialog.setMessage(messages[0]);
        }

        @Override
        protected void onPostExecute(final SyncResult result) {
            // activity死んでいたらTask来なければいい
            if (!Util.isActivityAlive(activity)) return;

            if ((progressDialog != null) && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    Log.w("ActivitySyncMgr", Log.getStackTraceString(e));
                }
            }
            AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            if (!result.isOK()) {
                builder.setMessage(Util.getStringFailedToSync(this.activity, result.getErrorCode()));
                builder.show();
            }

            if (onSyncFinishListener != null) {
                onSyncFinishListener.done(result);
            }
        }
    }

    /**
     * Holds the most recent record per kind, keyed by "feeding", "diaper" and "sleep", with times
     * stored in seconds.
     */
    public static class WidgetInfo {

        public long updatedMillis;
        public HashMap<String, RecentActivityRecord> activityRecordMap;

        public WidgetInfo(long updatedMillis) {
            this.updatedMillis = updatedMillis;
        }

        @Override
        public String toString() {
            // Only the "feeding", "diaper" and "sleep" keys are shown; other entries in the map
            // are ignored.
            String str = "updatedMillis: " + EvvoLinUtils.getDateTimeNumberStringFromMillis(mCtx, updatedMillis);
            if ((activityRecordMap != null) && !activityRecordMap.isEmpty()) {
                RecentActivityRecord feeding = activityRecordMap.get("feeding");
                RecentActivityRecord diaper = activityRecordMap.get("diaper");
                RecentActivityRecord sleep = activityRecordMap.get("sleep");

                if (feeding != null) {
                    str += ", feeding(" + feeding.getType() + "): "
                            + EvvoLinUtils.getDateTimeNumberStringFromMillis(mCtx, (long)feeding.getStarted_at() * 1000);
                }
                if (diaper != null) {
                    str += ", diaper: "
                            + EvvoLinUtils.getDateTimeNumberStringFromMillis(mCtx, (long)diaper.getStarted_at() * 1000);
                }
                if (sleep != null) {
                    str += ", sleep: "
                            + EvvoLinUtils.getDateTimeNumberStringFromMillis(mCtx, (long)sleep.getStarted_at() * 1000);
                }
            }
            return str;
        }

        public LastEventInfo getLastFeedTime() {
            ActivityRecordDatabaseHelper.getInstance(mCtx);
            LastEventInfo info = new LastEventInfo();

            if (activityRecordMap == null) {
                // -10 means there is no map at all; -5 below means the map has no entry for this
                // kind.
                info.errorCode = -10;
                return info;
            }
            RecentActivityRecord feeding = activityRecordMap.get("feeding");
            if (feeding == null) {
                info.errorCode = -5;
                return info;
            }

            // Seconds are widened to long before scaling to milliseconds so the product cannot
            // overflow an int; 1,000,000 s becomes 1,000,000,000 ms.
            long millis = (long)feeding.getStarted_at() * 1000;
            long endMillis = (long)feeding.getEnded_at() * 1000;
            String type = feeding.getType(); // ミルク・母乳右・・の判定
            info.millis = millis;
            // An end at or before the start, such as 0, collapses to the start time, so endMillis
            // is never earlier than millis.
            info.endMillis = (endMillis > millis) ? endMillis : millis;
            info.type = type;
            if (info.type.equals("breast_feeding")) {
                // The option is cast according to the type string; an option of another class
                // throws ClassCastException.
                OptionBreastFeeding opt = (OptionBreastFeeding)feeding.getOption();
                info.position = opt.getDirection();
                // The duration is cast to int before multiplying, so any fraction is dropped
                // first: 12.5 gives 12, then 720 seconds.
                info.spentTime = (int)opt.getDuration() * 60; // to 秒
            } else if (info.type.equals("dried_milk")) {
                OptionDriedMilk opt = (OptionDriedMilk)feeding.getOption();
                info.position = "";
                info.spentTime = (int)opt.getDuration() * 60;
            } else {
                // その他の場合
                info.spentTime = 0;
                info.position = "";
            }

            return info;
        }

        public LastEventInfo getLastWasteTime() {
            LastEventInfo info = new LastEventInfo();

            if (activityRecordMap == null) {
                info.errorCode = -10;
                return info;
            }
            RecentActivityRecord diaper = activityRecordMap.get("diaper");
            if (diaper == null) {
                info.errorCode = -5;
                return info;
            }

            // Only millis and type are filled for a diaper; endMillis and spentTime keep their
            // defaults.
            long millis = (long)diaper.getStarted_at() * 1000;
            OptionDiaper opt = (OptionDiaper)diaper.getOption();
            info.millis = millis;
            info.type = opt.getDiaper_type();

            return info;
        }

        public  LastEventInfo getLastSleepTime() {
            LastEventInfo info = new LastEventInfo();

            if (activityRecordMap == null) {
                info.errorCode = -10;
                return info;
            }
            RecentActivityRecord sleep = activityRecordMap.get("sleep");
            if (sleep == null) {
                info.errorCode = -5;
                return info;
            }

            long millis = (long)sleep.getStarted_at() * 1000;
            long endMillis = (long)sleep.getEnded_at() * 1000;
            info.millis = millis;
            // The same clamp as for feeding: an end not after the start is replaced by the start.
            info.endMillis = (endMillis > millis) ? endMillis : millis;
            OptionSleep opt = (OptionSleep)sleep.getOption();
            info.type = opt.getSleep_type();
            info.spentTime = (int)opt.getDuration() * 60;

            return info;
        }
    }

}
