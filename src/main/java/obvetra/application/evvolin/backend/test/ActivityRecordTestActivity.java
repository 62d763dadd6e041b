/*
 * A test screen for the activity-record backend. Each button click in onButtonClick starts an
 * AsyncTask: it sets a status text first, calls a backend API in doInBackground, and writes the
 * result or the backend error message to tvResult in onPostExecute. Two static fields link the
 * tasks. currentBabyId scopes most requests. lastUsedActivityRecord is set by the list, create,
 * update and bulk tasks and reused by the update and delete buttons. A photo picked through the
 * album intent is stored in photoPath and uploaded by the next update. The two sync tasks also
 * show a progress dialog and a closing alert.
 */
package obvetra.application.evvolin.backend.test;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import obvetra.application.evvolin.EvvoLinUtils;
import obvetra.application.evvolin.R;
import obvetra.application.evvolin.Util;
import obvetra.application.evvolin.backend.api.ActivityRecordSyncManager;
import obvetra.application.evvolin.backend.api.BabyListManager;
import obvetra.application.evvolin.backend.api.BackendApi;
import obvetra.application.evvolin.backend.api.BackendResult;
import obvetra.application.evvolin.backend.api.ImageApi;
import obvetra.application.evvolin.backend.api.Statistic;
import obvetra.application.evvolin.backend.model.ActivityRecord;
import obvetra.application.evvolin.backend.model.ActivityRecordListParams;
import obvetra.application.evvolin.backend.model.ActivityRecordListResult;
import obvetra.application.evvolin.backend.model.ActivityRecordResult;
import obvetra.application.evvolin.backend.model.BulkActivityRecords;
import obvetra.application.evvolin.backend.model.BulkActivityRecordsResult;
import obvetra.application.evvolin.backend.model.Image;
import obvetra.application.evvolin.backend.model.OptionBath;
import obvetra.application.evvolin.backend.model.OptionBreastFeeding;
import obvetra.application.evvolin.backend.model.OptionDiaper;
import obvetra.application.evvolin.backend.model.OptionHospital;
import obvetra.application.evvolin.backend.model.OptionSleep;
import obvetra.application.evvolin.backend.model.RecentActivityRecord;
import obvetra.application.evvolin.backend.model.RecentActivityRecordParams;
import obvetra.application.evvolin.backend.model.RecentActivityRecordResult;
import obvetra.application.evvolin.backend.model.StatisticResult;

public class ActivityRecordTestActivity extends AppCompatActivity {

    /**
     * Log tag shared by the activity and every inner task.
     */
    public static final String TAG = "ActivityRecord";

    /**
     * Holds the most recent record returned by the server, so a later Update or Delete click can
     * target it. It is static, so it survives recreation of the activity. It is written from
     * background threads by several tasks, and the last one to finish wins.
     */
    private static ActivityRecord lastUsedActivityRecord;
    /**
     * Baby id that scopes list, statistic, create, update, delete and bulk requests. It is read in
     * onCreate and refreshed by SelectBabyTask; the guarded buttons refuse to run while it is
     * null.
     */
    private static String currentBabyId = null;
    /**
     * Index 0 to 5 into the six activity types that GetStatisticTask cycles through. Each
     * statistic request advances it by one.
     */
    private static int activityTypeNum = 0;
    /**
     * Request code that ties the album pick intent to its result in onActivityResult.
     */
    private static final int REQUEST_IMAGE_ALBUM = 2;

    /**
     * Path of the photo to attach on the next update. It stays null until the album returns; after
     * a cancel it holds a placeholder name instead.
     */
    private String photoPath;

    /**
     * Sets up the layout and calls BackendApi.connectSsl before any button can start a request. It
     * also takes the current baby id from BabyListManager, so guarded buttons work without
     * pressing Select Baby first.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_activity_record_test);
        BackendApi.connectSsl();
        currentBabyId = BabyListManager.getInstance().getCurrentBabyId();
    }

    /**
     * Opens the system picker over external images; the chosen item comes back through
     * onActivityResult with REQUEST_IMAGE_ALBUM.
     */
    void getPhoto() {
        //앨범 열기
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, REQUEST_IMAGE_ALBUM);
    }

    /**
     * Only results carrying REQUEST_IMAGE_ALBUM are handled; results for any other request code
     * are ignored whether they succeed or not.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(resultCode == Activity.RESULT_OK) {
            //이미지를 하나 골랐을때
            if(requestCode == REQUEST_IMAGE_ALBUM) {
                // On RESULT_OK the picked content Uri is turned into a file path by
                // Util.getPathFromUri, because UpdateActivityRecordTask opens the photo as a File.
                Uri photoUri = data.getData();

                photoPath = Util.getPathFromUri(getApplicationContext(), photoUri);
                Log.d(TAG, "photo path: " + photoPath);

                TextView tv = (TextView) findViewById(R.id.tvResult);
                tv.setText(photoPath);
            }
        }
        else {
            //취소 버튼 또는 잘못된 결과
            if(requestCode == REQUEST_IMAGE_ALBUM) {
                TextView tv = (TextView) findViewById(R.id.tvResult);
                tv.setText("photo is not selected!");
                // The placeholder is non-null, so the next update still enters the photo branch.
                // Unless a file by that name exists, that branch sends an empty image array, which
                // replaces the record's images with none.
                photoPath = "no_filename_for_delete";
            }
        }
    }


    /**
     * Routes every button by view id. Most backend actions check the static currentBabyId first
     * and only log an error when it is null.
     */
    public void onButtonClick(View v) {
        switch (v.getId()) {
            case R.id.btSelectBaby: {
                (new SelectBabyTask()).execute();
            } break;

            // The sync tasks read the baby id from BabyListManager at click time rather than from
            // the static field, and receive this activity to own their dialogs.
            case R.id.btUpSync: {
                (new UpSyncTask(this, BabyListManager.getInstance().getCurrentBabyId())).execute();
            } break;

            case R.id.btDownSync: {
                (new DownSyncTask(this, BabyListManager.getInstance().getCurrentBabyId())).execute();
            } break;

            case R.id.btImportLegacyDatabase: {
                (new ImportActivityRecordsTask()).execute();
            } break;

            case R.id.btGet: {
                // A null baby id only logs here, so the screen's text stays unchanged; the same
                // guard repeats for the other list and statistic buttons.
                if (currentBabyId == null) {
                    Log.e(TAG, "currentBabyId is null!");
                } else {
                    (new GetActivityRecordTask()).execute();
                }
            } break;

            case R.id.btGetYesterdayList: {
                if (currentBabyId == null) {
                    Log.e(TAG, "currentBabyId is null!");
                } else {
                    (new GetYesterdayActivityRecordTask()).execute();
                }
            } break;

            case R.id.btGetYesterdayStat: {
                if (currentBabyId == null) {
                    Log.e(TAG, "currentBabyId is null!");
                } else {
                    (new GetStatisticTask()).execute();
                }
            } break;

            case R.id.btRecent: {
                if (currentBabyId == null) {
                    Log.e(TAG, "currentBabyId is null!");
                } else {
                    (new GetRecentActivityRecordTask()).execute();
                }
            } break;

            case R.id.btCreate: {
                if (currentBabyId != null) {
                    // Timestamps are sent as seconds in a double, for example 1,700,000,000,123 ms
                    // becomes 1,700,000,000.123. Start and end are equal, so the record spans no
                    // time.
                    double now = System.currentTimeMillis();
                    double ts = now / 1000;

                    ActivityRecord activityRecord = new ActivityRecord();
                    activityRecord.setBaby_oid(currentBabyId);
                    activityRecord.setType("breast_feeding");
                    activityRecord.setStarted_at(ts);
                    activityRecord.setEnded_at(ts);
                    // The temp_id is the current millisecond count as a string, which sets records
                    // created at different milliseconds apart.
                    activityRecord.setTemp_id("" + System.currentTimeMillis());
                    activityRecord.setDesc("잘먹음");

                    // The remainder of the clock by 10 gives 0 to 9, so duration is a value from
                    // 20 to 29 before scaling.
                    long duration = 20 + (System.currentTimeMillis() % 10);
                    OptionBreastFeeding opt = new OptionBreastFeeding();
                    opt.setDuration(duration * 3600);
                    opt.setDirection("U");
                    activityRecord.setOption(opt);

                    (new CreateActivityRecordTask()).execute(activityRecord);
                }
            } break;

            case R.id.btUpdate: {
                if (currentBabyId == null) {
                    Log.e(TAG, "currentBabyId is null!");
                } else {
                    // This reuses the shared record object itself, so the changes below also
                    // change lastUsedActivityRecord. With no earlier record, a placeholder with a
                    // made-up id is built.
                    ActivityRecord rec = lastUsedActivityRecord;
                    if(rec == null) {
                        rec = new ActivityRecord();
                        rec.set_id("unknown id for test");
                        rec.setBaby_oid(currentBabyId);
                        rec.setType("breast_feeding");
                        double now = System.currentTimeMillis();
                        double ts = now / 1000;
                        rec.setStarted_at(ts);
                        rec.setOption(new OptionBreastFeeding());
                    }
                    // The end time is set 15 minutes ahead: 15 * 60000 = 900000 ms, which is 900
                    // seconds after now once divided by 1000.
                    double now = System.currentTimeMillis() + 15*60000;
                    double ts = now / 1000;
                    rec.setEnded_at(ts);
                    // The option is cast to OptionBreastFeeding only after the type check, so
                    // records of other types keep their option untouched.
                    if("breast_feeding".equals(rec.getType())) {
                        OptionBreastFeeding opt = (OptionBreastFeeding)rec.getOption();
                        // The remainder by 17 gives 0 to 16, so duration is 20 to 36 minutes.
                        // Multiplied by 60 it is 1200 to 2160 seconds; a remainder of 5 gives 25
                        // minutes, or 1500.
                        long duration = (System.currentTimeMillis() % 17)+20;
                        opt.setDuration(duration * 60);
                        rec.setOption(opt);
                    }

                    (new UpdateActivityRecordTask()).execute(rec);
                }
            } break;

            case R.id.btDelete: {
                if (currentBabyId == null) {
                    Log.e(TAG, "currentBabyId is null!");
                } else {
                    // Delete needs an id, so it is refused until some task has stored a record in
                    // lastUsedActivityRecord.
                    if (lastUsedActivityRecord == null) {
                        Log.e(TAG, "lastUsedActivityRecord is null!");
                    } else {
                        (new DeleteActivityRecordTask()).execute(lastUsedActivityRecord.get_id());
                    }
                }
            } break;

            case R.id.btSelectPicture: {
                getPhoto();
            } break;

            // Only hides the result image; the downloaded file and photoPath are left as they are.
            case R.id.btResetImage: {
                ImageView iv = (ImageView)findViewById(R.id.ivResultPicture);;
                iv.setVisibility(View.GONE);
            } break;

            ///////////////////////////////////////////
            //create multiple activity records
            case R.id.btBulk: {
                if (currentBabyId == null) {
                    Log.e(TAG, "currentBabyId is null!");
                } else {
                    (new BulkActivityRecordsTask()).execute();
                }
            } break;
        }
    }

    /**
     * Reloads the current baby id from BabyListManager off the UI thread and shows it. This is the
     * only task that rewrites the static currentBabyId.
     */
    class SelectBabyTask extends AsyncTask<Void, Void, String> {

        private SelectBabyTask() {}

        @Override
        protected void onPreExecute() {
            TextView tv = (TextView)findViewById(R.id.tvResult);
            tv.setText("아기 선택 실행중");
        }

        @Override
        protected String doInBackground(Void... params) {
            // Writes the shared static field, so tasks started after this one finishes use the new
            // baby.
            currentBabyId = BabyListManager.getInstance().getCurrentBabyId();
            return "babyOid = " + currentBabyId;
        }

        @Override
        protected void onPostExecute(String text) {
            TextView tv = (TextView)findViewById(R.id.tvResult);
            tv.setText(text);
        }
    }

    /**
     * Fetches the first page of activity records for the current baby and shows the page's
     * toString. The records are also walked so lastUsedActivityRecord ends on the last one.
     */
    class GetActivityRecordTask extends AsyncTask<Void, Void, String> {

        private GetActivityRecordTask() {}

        @Override
        protected void onPreExecute() {
            TextView tv = (TextView)findViewById(R.id.tvResult);
            tv.setText("일일기록 목록 실행중");
        }

        @Override
        protected String doInBackground(Void... params) {
            ActivityRecordListParams param = new ActivityRecordListParams(currentBabyId);
            // Limits the page to five records; the next id and timestamp returned with the page
            // are only logged.
            param.setSize(5);
            BackendResult<ActivityRecordListResult> result = obvetra.application.evvolin.backend.api.Activity.getActivityRecord(param, true);

            if(result.isOk()) {
                ActivityRecordListResult data = result.getData();
                Log.d(TAG, "last id:" + data.getNextId() + ", ts:" + data.getNextTs());
                ActivityRecordResult[] ar = data.getActivityRecordResults();
                int acCount = ar.length;
                // Each pass overwrites lastUsedActivityRecord, so after the loop it holds the last
                // record in the array. An empty page leaves the previous value in place.
                for(int i = 0; i<acCount; i++) {
                    Log.d(TAG, String.format("activity[%02d]: %s", i, ar[i].toString()));
                    lastUsedActivityRecord = ar[i].toActivityRecord();
                }
                if(lastUsedActivityRecord != null) {
                    Log.d(TAG, "lastUsedActivityRecord id=" + lastUsedActivityRecord.get_id());
                }
            }

            // The UI text is either the whole page's toString or the backend error message.
            if(result.isOk()) {
                return result.getData().toString();
            }
            else {
                return  result.getBackendError().getMessage();
            }
        }

        @Override
        protected void onPostExecute(String text) {
            TextView tv = (TextView)findViewById(R.id.tvResult);
            tv.setText(text);
        }
    }

    /**
     * Same flow as GetActivityRecordTask, but the list is bounded to yesterday by start and end
     * timestamps instead of a page size.
     */
    class GetYesterdayActivityRecordTask extends AsyncTask<Void, Void, String> {

        private GetYesterdayActivityRecordTask() {}

        @Override
        protected void onPreExecute() {
            TextView tv = (TextView)findViewById(R.id.tvResult);
            tv.setText("어제 일일기록 목록 실행중");
        }

        @Override
        protected String doInBackground(Void... params) {
            ActivityRecordListParams param = new ActivityRecordListParams(currentBabyId);

            // Yesterday's window comes from EvvoLinUtils. The start of the previous day is
            // computed from now, and the end of that same day from that start.
            long timestamp = System.currentTimeMillis();
            long startMillis = EvvoLinUtils.getPrevDayStartMillis(timestamp);
            long endMillis = EvvoLinUtils.getEndMillisFromDayMillis(startMillis);
            // Dividing by 1000.0 keeps the millisecond fraction, so 1,700,000,000,500 ms becomes
            // 1,700,000,000.5 seconds.
            double startDts = startMillis / 1000.0;
            double endDts = endMillis / 1000.0;

            String msg = String.format("startDts = %.3f, endDts = %.3f", startDts, endDts);


            // Both bounds are set in seconds, matching the units of started_at and ended_at
            // elsewhere in this screen.
            param.setStart_dts(startDts);
            param.setEnd_dts(endDts);

            BackendResult<ActivityRecordListResult> result = obvetra.application.evvolin.backend.api.Activity.getActivityRecord(param, true);

            if(result.isOk()) {
                ActivityRecordListResult data = result.getData();
                Log.d(TAG, "last id:" + data.getNextId() + ", ts:" + data.getNextTs());
                ActivityRecordResult[] ar = data.getActivityRecordResults();
                int acCount = ar.length;
                for(int i = 0; i<acCount; i++) {
                    Log.d(TAG, String.format("activity[%02d]: %s", i, ar[i].toString()));
                    lastUsedActivityRecord = ar[i].toActivityRecord();
                }
                if(lastUsedActivityRecord != null) {
                    Log.d(TAG, "lastUsedActivityRecord id=" + lastUsedActivityRecord.get_id());
                }
            }

            if(result.isOk()) {
                return result.getData().toString();
            }
            else {
                return  result.getBackendError().getMessage();
            }
        }

        @Override
        protected void onPostExecute(String text) {
            TextView tv = (TextView)findViewById(R.id.tvResult);
            tv.setText(text);
        }
    }

    /**
     * Requests daily statistics for one activity type over the last several days and formats each
     * entry into a text. The type advances on every run, so repeated clicks walk all six types in
     * turn.
     */
    class GetStatisticTask extends AsyncTask<Void, Void, String> {

        private GetStatisticTask() {}

        @Override
        protected void onPreExecute() {
            TextView tv = (TextView)findViewById(R.id.tvResult);
            tv.setText("통계 실행중");
        }

        @Override
        protected String doInBackground(Void... params) {
            // All statistic parameters are filled from local values below; the baby id is read
            // from BabyListManager rather than the static field.
            StatisticResult.StatisticParams param = new StatisticResult.StatisticParams();
            String babyOid = BabyListManager.getInstance().getCurrentBabyId();
            // The window runs from the day start that EvvoLinUtils gives for a calendar moved
            // back six days, through now. Both ends are converted from milliseconds to seconds.
            double ts1 = EvvoLinUtils.getPrevDayStartMillis(
                    EvvoLinUtils.setDaysBefore(Calendar.getInstance(), 6).getTimeInMillis());
            ts1 /= 1000;
            double ts2 = System.currentTimeMillis();
            ts2 /= 1000;
            String activityType = "breast_feeding";
            // Maps activityTypeNum to a type name: 0 breast_feeding, 1 dried_milk, 2 pumped_milk,
            // 3 weaning, 4 sleep, 5 diaper. The default before the chain also gives
            // breast_feeding.
            if(activityTypeNum == 0) {
                activityType = "breast_feeding";
            } else if(activityTypeNum == 1) {
                activityType = "dried_milk";
            } else if(activityTypeNum == 2) {
                activityType = "pumped_milk";
            } else if(activityTypeNum == 3) {
                activityType = "weaning";
            } else if(activityTypeNum == 4) {
                activityType = "sleep";
            } else if(activityTypeNum == 5) {
                activityType = "diaper";
            }


            // The counter wraps after 5, so the seventh click asks for breast_feeding again.
            // Because the field is static, the cycle continues across new instances of this
            // screen.
            activityTypeNum++;
            if(activityTypeNum > 5) activityTypeNum = 0;

            String interval = "daily";
            param.setBaby_oid(babyOid);
            param.setActivity_type(activityType);
            param.setStarted_at(ts1);
            param.setEnded_at(ts2);
            param.setInterval(interval);

            // The result type uses Object values, so each switch branch below casts entries to the
            // stat class for the requested type.
            BackendResult<StatisticResult<Object>> result = Statistic.getStatistic(param);
            String message = "";

            if(result.isOk()) {
                StatisticResult<Object> data = result.getData();
                HashMap<String, Object> statisticMap = data.getStatistic();
                // A successful response with no statistic map returns a fixed "no data" text
                // before any formatting.
                if(statisticMap == null) {
                    return "통계자료 없음.";
                }
                Log.d(TAG, "hash map size:"+data.getStatistic().size());

                // Each case appends a header and one line per map key. The map's values must be of
                // the stat class matching activityType, since every branch casts them directly.
                switch (activityType) {
                    case "breast_feeding": {
                        message += "breastFeedingStat:\n";
                        for (String key : statisticMap.keySet()) {
                            // Breast feeding is the only branch that also prints a field directly,
                            // count_left, next to the stat's toString.
                            StatisticResult.BreastFeedingStat stat = (StatisticResult.BreastFeedingStat)statisticMap.get(key);
                            message += key+", "+stat.toString()+", count_left="+stat.count_left+"\n";
                            Log.d(TAG, "breastFeedingStat: "+key+", "+stat.toString()+", count_left="+stat.count_left);
                        }
                    } break;
                    case "sleep": {
                        message += "sleepStat:\n";
                        for (String key : statisticMap.keySet()) {
                            StatisticResult.SleepStat stat = (StatisticResult.SleepStat) statisticMap.get(key);
                            message += key+", "+stat.toString()+"\n";
                            Log.d(TAG, "sleepStat: "+key+", "+stat.toString());
                        }
                    } break;
                    case "diaper": {
                        message += "diaperStat:\n";
                        for (String key : statisticMap.keySet()) {
                            StatisticResult.DiaperStat stat = (StatisticResult.DiaperStat) statisticMap.get(key);
                            message += key+", "+stat.toString()+"\n";
                            Log.d(TAG, "diaperStat: "+key+", "+stat.toString());
                        }
                    } break;
                    case "weaning": {
                        message += "weaningStat:\n";
                        for (String key : statisticMap.keySet()) {
                            StatisticResult.WeaningStat stat = (StatisticResult.WeaningStat) statisticMap.get(key);
                            message += key+", "+stat.toString()+"\n";
                            Log.d(TAG, "weaningStat: "+key+", "+stat.toString());
                        }
                    } break;
                    case "pumped_milk": {
                        message += "pumpedMilkStat:\n";
                        for (String key : statisticMap.keySet()) {
                            StatisticResult.PumpedMilkStat stat = (StatisticResult.PumpedMilkStat) statisticMap.get(key);
                            message += key+", "+stat.toString()+"\n";
                            Log.d(TAG, "pumpedMilkStat: "+key+", "+stat.toString());
                        }
                    } break;
                    case "dried_milk": {
                        message += "driedMilkStat:\n";
                        for (String key : statisticMap.keySet()) {
                            StatisticResult.DriedMilkStat stat = (StatisticResult.DriedMilkStat) statisticMap.get(key);
                            message += key+", "+stat.toString()+"\n";
                            Log.d(TAG, "driedMilkStat: "+key+", "+stat.toString());
                        }
                    } break;

                }
            }

            if(result.isOk()) {
                return message;
            }
            else {
                return  result.getBackendError().getMessage();
            }
        }

        @Override
        protected void onPostExecute(String text) {
            TextView tv = (TextView)findViewById(R.id.tvResult);
            tv.setText(text);
        }
    }

    /**
     * Asks for the latest record of each of three categories and shows each start time as a date
     * string, or "none" when that category has no entry.
     */
    class GetRecentActivityRecordTask extends AsyncTask<Void, Void, String> {

        private GetRecentActivityRecordTask() {}

        @Override
        protected void onPreExecute() {
            TextView tv = (TextView)findViewById(R.id.tvResult);
            tv.setText("최근 항목들 보기 실행중");
        }

        @Override
        protected String doInBackground(Void... params) {
            RecentActivityRecordParams param = new RecentActivityRecordParams(currentBabyId);
            // The filter names are the same keys read from the returned map below, so a name
            // changed here must also change there.
            param.setFilters(new String[]{"feeding", "diaper", "sleep"});
            param.setTimestamp(0);

            BackendResult<RecentActivityRecordResult> result = obvetra.application.evvolin.backend.api.Activity.getRecentActivityRecord(param, true);

            if (result.isOk()) {
                HashMap<String, RecentActivityRecord> map = result.getData().getActivities();
                if (map != null) {
                    RecentActivityRecord rFeeding = map.get("feeding");
                    RecentActivityRecord rDiaper = map.get("diaper");
                    RecentActivityRecord rSleep = map.get("sleep");

                    String msg = "";

                    // started_at is in seconds. Casting it to long before multiplying drops the
                    // fraction, so 1,700,000,000.75 becomes 1,700,000,000,000 ms. A key missing
                    // from the map is shown as "none".
                    msg += "feeding: " + (rFeeding == null ? "none" : EvvoLinUtils.getDateTimeNumberStringFromMillis(getApplicationContext(), (long)rFeeding.getStarted_at() * 1000)) + ", ";
                    msg += "diaper: " + (rDiaper == null ? "none" : EvvoLinUtils.getDateTimeNumberStringFromMillis(getApplicationContext(), (long)rDiaper.getStarted_at() * 1000)) + ", ";
                    msg += "sleep: " + (rSleep == null ? "none" : EvvoLinUtils.getDateTimeNumberStringFromMillis(getApplicationContext(), (long)rSleep.getStarted_at() * 1000));

                    return msg;
                }
            }

            return result.getBackendError().getMessage();
        }

        @Override
        protected void onPostExecute(String text) {
            TextView tv = (TextView)findViewById(R.id.tvResult);
            tv.setText(text);
        }
    }

    /**
     * Sends the record built by the Create button and, on success, stores the server's copy as
     * lastUsedActivityRecord for later Update and Delete clicks.
     */
    class CreateActivityRecordTask extends AsyncTask<ActivityRecord, Void, String> {

        private CreateActivityRecordTask() {}

        @Override
        protected void onPreExecute() {
            TextView tv = (TextView)findViewById(R.id.tvResult);
            tv.setText("일일기록 생성 실행중");
        }

        @Override
        protected String doInBackground(ActivityRecord... params) {
            ActivityRecord acRecord = params[0];
            BackendResult<ActivityRecordResult> result = obvetra.application.evvolin.backend.api.Activity.createActivityRecord(acRecord);

            if(result.isOk()) {
                // The server's version carries the assigned _id that Update and Delete need; the
                // locally built record only has a temp_id.
                lastUsedActivityRecord = result.getData().toActivityRecord();
                Log.d(TAG, "lastUsedActivityRecord id=" + lastUsedActivityRecord.get_id());
            }

            if(result.isOk()) {
                return result.getData().toString();
            }
            else {
                return  result.getBackendError().getMessage();
            }
        }

        @Override
        protected void onPostExecute(String text) {
            TextView tv = (TextView)findViewById(R.id.tvResult);
            tv.setText(text);
        }
    }

    /**
     * Optionally uploads the picked photo and attaches it, updates the record on the server, and
     * then downloads the first returned image as a small size for display. Progress strings go to
     * tvResult through publishProgress while this runs.
     */
    class UpdateActivityRecordTask extends AsyncTask<ActivityRecord, String, String> {

        /**
         * Chooses how onPostExecute shows the image. When false, the file downloaded in
         * doInBackground is loaded; when true, Glide fetches the image URL itself, sending the
         * access token as a cookie.
         */
        boolean use3rdPartyDownloader = false;
        /**
         * Id of the first image on the updated record, kept for the URL-based display path.
         */
        String imageId = null;
        /**
         * File returned by ImageApi.downloadImage; it stays null when there are no images or the
         * download fails.
         */
        File downloadedImageFile = null;

        private UpdateActivityRecordTask() {}

        @Override
        protected void onPreExecute() {
            TextView tv = (TextView)findViewById(R.id.tvResult);
            tv.setText("일일기록 수정 실행중");
        }

        @Override
        protected String doInBackground(ActivityRecord... params) {
            // The record is changed in place. It is usually the shared lastUsedActivityRecord, so
            // attached images show up there too.
            ActivityRecord acRecord = params[0];

            // A null photoPath skips the image step entirely and leaves the record's images as
            // they were.
            if(photoPath != null) {
                publishProgress("첨부용 사진 읽는 중..");
                File f = new File(photoPath);
                // Only an existing file is uploaded. A missing file, such as the cancel
                // placeholder, sends an empty image array instead.
                if (f.exists()) {
                    publishProgress("첨부용 사진 올리는 중..");
                    //upload file to server
                    BackendResult imageResult = ImageApi.uploadActivityImage(f);
                    //check result
                    if (imageResult.isOk()) {
                        // On a successful upload the record gets exactly one image, replacing any
                        // list it had. A failed upload is logged and the update still goes ahead
                        // with the old images.
                        Image image = (Image) imageResult.getData();
                        Log.d(TAG, "OK: _id=" + image.get_id());
                        Image[] images = new Image[1];
                        images[0] = image;
                        //Add to attached images
                        acRecord.setImages(images);
                    } else {
                        Log.e(TAG, "upload image error! " + imageResult.getBackendError().getMessage());
                    }
                } else {
                    // An empty array rather than null, so the update carries an explicit empty
                    // image list.
                    acRecord.setImages(new Image[0]);
                }
            }

            publishProgress("기록 수정중..");
            // The update runs whatever happened in the photo step; only its own result decides the
            // final text.
            BackendResult<ActivityRecordResult> result = obvetra.application.evvolin.backend.api.Activity.updateActivityRecord(acRecord);

            if(result.isOk()) {
                publishProgress("기록 수정 완료.");
                ActivityRecordResult record = result.getData();
                ActivityRecord updatedActivityRecord = record.toActivityRecord();
                // toActivityRecord is called a second time, so the shared field gets its own
                // converted object rather than the one used for the image download below.
                lastUsedActivityRecord = record.toActivityRecord();
                Log.d(TAG, "lastUsedActivityRecord id=" + lastUsedActivityRecord.get_id());

                if (updatedActivityRecord != null) {
                    //Downloading image from server
                    Image[] images = updatedActivityRecord.getImages();
                    // Only the first image is downloaded, at Image.SIZE_TYPE_SMALL, and only after
                    // the update succeeds.
                    if (images != null && images.length > 0) {
                        imageId = images[0].get_id(); // saves id

                        publishProgress("사진 다운로드중..");
                        //In test, download right after upload. image size type for thumbnail: SIZE_TYPE_SMALL
                        BackendResult<File> fileResult = ImageApi.downloadImage(images[0].get_id(), Image.SIZE_TYPE_SMALL);
                        // A failed download is only logged, so onPostExecute finds a null file and
                        // hides the image view unless the URL path is on.
                        if (fileResult.isOk()) {
                            downloadedImageFile = fileResult.getData();
                        } else {
                            Log.e(TAG, "image download error!");
                        }
                    }
                }
            }

            if(result.isOk()) {
                return result.getData().toString();
            }
            else {
                return  result.getBackendError().getMessage();
            }
        }
        @Override
        protected void onProgressUpdate(String... text) {
            TextView tv = (TextView)findViewById(R.id.tvResult);
            tv.setText(text[0]);
        }

        /**
         * Shows the final text, then picks the image source. A downloaded file is used by default,
         * a URL with a token cookie when use3rdPartyDownloader is set, and otherwise the view is
         * hidden.
         */
        @Override
        protected void onPostExecute(String text) {
            TextView tv = (TextView)findViewById(R.id.tvResult);
            tv.setText(text);

            ImageView iv = (ImageView)findViewById(R.id.ivResultPicture);
            // Glide scales the image to 600 by 600 and shows the md_grey_400 color if loading
            // fails.
            if(!use3rdPartyDownloader && downloadedImageFile != null) {
                iv.setVisibility(View.VISIBLE);
                Glide.with(ActivityRecordTestActivity.this).load(downloadedImageFile)
                        .override(600, 600)
                        .error(R.color.md_grey_400)
                        .into(iv);
            }
            else if(use3rdPartyDownloader && imageId != null) {
                iv.setVisibility(View.VISIBLE);

                // The URL is built for the same small size as the file download, so both display
                // paths show the same size.
                String imagePath = ImageApi.getImageUrlWithImageId(imageId, Image.SIZE_TYPE_SMALL);
                // The access token is read from the store when the task finishes and sent as a
                // "token" cookie header with the image request.
                GlideUrl url1 = new GlideUrl(imagePath, new LazyHeaders.Builder()
                        .addHeader("Cookie", "token=" + BackendApi.getAccessTokenFromStore())
                        .build());
                Glide.with(ActivityRecordTestActivity.this).load(url1)
                        .override(600, 600)
                        .into(iv);

            }
            else {
                iv.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Deletes the record whose id was passed from the click, scoped by the static currentBabyId.
     * The record stays in lastUsedActivityRecord afterwards, so a later Delete or Update still
     * targets the same id.
     */
    class DeleteActivityRecordTask extends AsyncTask<String, Void, String> {

        private DeleteActivityRecordTask() {}

        @Override
        protected void onPreExecute() {
            TextView tv = (TextView)findViewById(R.id.tvResult);
            tv.setText("일일기록 삭제 실행중");
        }

        @Override
        protected String doInBackground(String... params) {
            // Takes the id from params[0] rather than reading the shared field again, so the id is
            // the one captured at click time.
            BackendResult<Void> result = obvetra.application.evvolin.backend.api.Activity.deleteActivityRecord(params[0], currentBabyId);

            if(result.isOk()) {
                Log.d(TAG, "lastUsedActivityRecord id=" + lastUsedActivityRecord.get_id());
            }

            // The success text is fixed; the server returns no data for a delete.
            if(result.isOk()) {
                return "delete ok!";
            }
            else {
                return  result.getBackendError().getMessage();
            }
        }

        @Override
        protected void onPostExecute(String text) {
            TextView tv = (TextView)findViewById(R.id.tvResult);
            tv.setText(text);
        }
    }

    /**
     * Runs ActivityRecordSyncManager's legacy database import for the current baby and reports
     * success or failure as a fixed text. The wall-clock time of the import is logged.
     */
    class ImportActivityRecordsTask extends AsyncTask<Void, String, String> {

        private ImportActivityRecordsTask() {}

        @Override
        protected void onPreExecute() {
            TextView tv = (TextView)findViewById(R.id.tvResult);
            tv.setText("DB 변환 중");

            long currentTime = System.currentTimeMillis();
        }

        @Override
        protected String doInBackground(Void... params) {
            long startTime = System.currentTimeMillis();

            // The call is blocking and returns only a boolean; failure details, if any, stay
            // inside the sync manager.
            boolean result = ActivityRecordSyncManager.getInstance().importLegacyActivityDatabase(currentBabyId);

            long endTime = System.currentTimeMillis();

            Log.d(TAG, "time : " + (endTime - startTime));

            if(result) {
                return "OK. Legacy db was imported.";
            }
            else {
                return  "Failed to import legacy db.";
            }
        }
        @Override
        protected void onProgressUpdate(String... text) {
            TextView tv = (TextView)findViewById(R.id.tvResult);
            tv.setText(text[0]);
        }

        @Override
        protected void onPostExecute(String text) {
            TextView tv = (TextView)findViewById(R.id.tvResult);
            tv.setText(text);
        }
    }

    /**
     * Pushes local records for one baby to the server through ActivityRecordSyncManager.upSync. A
     * horizontal progress dialog is fed by the manager's callback, and the task closes with an
     * alert saying success or failure.
     */
    class UpSyncTask extends AsyncTask<Void, Integer, Boolean> {
        private Activity activity;
        private ProgressDialog progressDialog;
        /**
         * Shadows the activity's static field, so this task uses the id captured when it was built
         * even if Select Baby changes the static one later.
         */
        private String currentBabyId = null;

        /**
         * The dialog is created here with the given activity as its context and is shown later in
         * onPreExecute.
         */
        public UpSyncTask(Activity activity, String babyOid) {
            this.activity = activity;
            this.currentBabyId = babyOid;
            progressDialog = new ProgressDialog(activity);
        }

        @Override
        protected void onPreExecute() {
            TextView tv = (TextView)findViewById(R.id.tvResult);
            tv.setText("Up Sync 중");

            long currentTime = System.currentTimeMillis();

            // The bar runs from 0 to 100 and cannot be cancelled, so the user waits for the sync
            // to finish.
            progressDialog.setMessage("Up Sync 중");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            progressDialog.setMax(100);
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            long startTime = System.currentTimeMillis();

            // The callback runs from inside the background call and hands each value to
            // publishProgress, which delivers it to onProgressUpdate on the UI thread.
            ActivityRecordSyncManager.SyncResult result = ActivityRecordSyncManager.getInstance().upSync(
                    this.currentBabyId,
                    new ActivityRecordSyncManager.ProgressCallback() {
                        @Override
                        public void onProgressUpdate(int progress) {
                            publishProgress(progress);
                        }
                    },
                    null
            );

            long endTime = System.currentTimeMillis();

            Log.d(TAG, "time : " + (endTime - startTime));

            // Only the result's OK flag reaches onPostExecute; other details of SyncResult are
            // dropped.
            return result.isOK();
        }
        /**
         * Each progress value is logged and set on the bar; values are taken as given against the
         * maximum of 100.
         */
        @Override
        protected void onProgressUpdate(Integer... progress) {
            Log.d(TAG, "onProgressUpdate: " + progress[0]);
            progressDialog.setProgress(progress[0]);
        }

        /**
         * The status text is set before the liveness check, and the dialog and alert only after
         * it. If the activity is gone, the task returns without dismissing the progress dialog or
         * showing the alert.
         */
        @Override
        protected void onPostExecute(Boolean text) {
            TextView tv = (TextView)findViewById(R.id.tvResult);
            tv.setText(text?"OK. up-sync finished.":"Failed to do up-sync");


            // Util.isActivityAlive guards the dialog work against an activity that is already
            // gone.
            if(!Util.isActivityAlive(activity)) return;

            // Dismissal is wrapped in try/catch and any exception is only logged as a warning, so
            // the alert below still shows.
            if (progressDialog != null && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                }
                catch (Exception e) {
                    Log.w(TAG, Log.getStackTraceString(e));
                }
            }

            // The alert has a single OK button that just closes it; its title is the same either
            // way and only the message tells success from failure.
            AlertDialog.Builder alertBox = new AlertDialog.Builder(activity);
            alertBox.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            if(text) {
                alertBox.setTitle("Up Sync Completed!");
                alertBox.setMessage("Success!");
            }
            else {
                alertBox.setTitle("Up Sync Completed!");
                alertBox.setMessage("Failed!");
            }

            alertBox.show();
        }
    }

    /**
     * Pulls records for one baby from the server in pages through ActivityRecordSyncManager, with
     * an indeterminate spinner. The closing alert matches the up-sync one.
     */
    class DownSyncTask extends AsyncTask<Void, Integer, Boolean> {
        private Activity activity;
        private ProgressDialog progressDialog;
        private String currentBabyId = null;

        public DownSyncTask(Activity activity, String babyOid) {
            this.activity = activity;
            this.currentBabyId = babyOid;
            progressDialog = new ProgressDialog(activity);
        }

        @Override
        protected void onPreExecute() {
            TextView tv = (TextView)findViewById(R.id.tvResult);
            tv.setText("Down Sync 중");

            long currentTime = System.currentTimeMillis();

            progressDialog.setMessage("Down Sync 중");
            // The spinner is indeterminate because the loop below reports no progress.
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            long startTime = System.currentTimeMillis();

            // The first pass calls downSyncRefresh with 10; later passes call downSyncNext. The
            // loop stops once at least 10 records have arrived in total.
            ActivityRecordSyncManager.DownSyncResult result = null;
            ActivityRecordSyncManager syncManager = ActivityRecordSyncManager.getInstance();
            int sum = 0;
            // keep fetching until at least 10 records were received
            while(sum < 10) {
                // sum is 0 only before any record has arrived, so the refresh call runs on the
                // first pass. It can run again only if that pass returns no records, and then the
                // method returns at once.
                if(sum == 0) {
                    result = syncManager.downSyncRefresh(this.currentBabyId, 10);
                }
                else {
                    result = syncManager.downSyncNext(this.currentBabyId);
                }
                // Positive counts are added up. For example, passes returning 6 and then 5 give a
                // sum of 11 and end the loop.
                if(result.numSuccess > 0) {
                    sum += result.numSuccess;
                }
                else {
                    // Here numSuccess is at most 0. Zero returns true, both on the first pass and
                    // after earlier pages, such as 6 then 0. A negative count logs an error and
                    // returns false.
                    if(result.numSuccess == 0 && sum == 0) {
                        return true;
                    }
                    else if(result.numSuccess >= 0 && result.numSuccess < 3) {
                        return true;
                    }
                    else {
                        Log.e(TAG, "downSync failed!");
                        return false;
                    }
                }

            }

            // The elapsed time is logged only when the loop ends by reaching 10 records; the early
            // returns above skip it.
            long endTime = System.currentTimeMillis();

            Log.d(TAG, "time : " + (endTime - startTime));

            return true;
        }

        @Override
        protected void onPostExecute(Boolean text) {
            TextView tv = (TextView)findViewById(R.id.tvResult);
            tv.setText(text?"OK. down-sync finished.":"Failed to do down-sync");



            if(!Util.isActivityAlive(activity)) return;

            if (progressDialog != null && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                }
                catch (Exception e) {
                    Log.w(TAG, Log.getStackTraceString(e));
                }
            }

            AlertDialog.Builder alertBox = new AlertDialog.Builder(activity);
            alertBox.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            if(text) {
                alertBox.setTitle("Down Sync Completed!");
                alertBox.setMessage("Success!");
            }
            else {
                alertBox.setTitle("Down Sync Completed!");
                alertBox.setMessage("Failed!");
            }

            alertBox.show();
        }
    }



    /**
     * Creates five records of different types one by one, then sends a single bulk request. That
     * request inserts two new records, updates the first two created and deletes the other three.
     * The bulk result's toString or the error message is shown.
     */
    class BulkActivityRecordsTask extends AsyncTask<Void, String, String> {

        private BulkActivityRecordsTask() {}

        @Override
        protected void onPreExecute() {
            TextView tv = (TextView)findViewById(R.id.tvResult);
            tv.setText("Bulk 작업 시작");
        }

        @Override
        protected String doInBackground(Void... params) {
            // Five creates feed two updates and three deletes, so createCount must equal
            // updateCount + deleteCount for the index mapping below to fill both arrays.
            int createCount = 5;
            int insertCount = 2;
            int updateCount = 2;
            int deleteCount = 3;
            ActivityRecord[] insert = new ActivityRecord[insertCount];
            ActivityRecord[] update = new ActivityRecord[updateCount];
            BulkActivityRecords.DeleteActivityRecordInfo[] delete = new BulkActivityRecords.DeleteActivityRecordInfo[deleteCount];
            // Loop index picks the type: 0 breast_feeding, 1 sleep, 2 diaper, 3 bath, 4 hospital.
            // Each record is created on the server at once so the bulk request can refer to real
            // ids.
            for(int i = 0; i<createCount; i++) {
                double now = System.currentTimeMillis();
                double ts = now / 1000;

                ActivityRecord activityRecord = new ActivityRecord();
                activityRecord.setUpdated_at(System.currentTimeMillis() / 1000.0 - (60 * 5 * 1000));
                activityRecord.setBaby_oid(currentBabyId);
                activityRecord.setStarted_at(ts);
                activityRecord.setEnded_at(ts);
                activityRecord.setTemp_id("" + System.currentTimeMillis());

                // The 10 ms pause comes after temp_id is set, so the next record's
                // millisecond-based temp_id is at least 10 ms later and differs.
                SystemClock.sleep(10);

                // Left and right durations come from the clock's remainder by 12 and by 7. They
                // are 20 to 31 and 20 to 26 minutes, stored as seconds after multiplying by 60.
                if(i == 0) {
                    activityRecord.setType("breast_feeding");
                    OptionBreastFeeding opt = new OptionBreastFeeding();
                    long duration1 = 20 + (System.currentTimeMillis() % 12);
                    long duration2 = 20 + (System.currentTimeMillis() % 7);
                    opt.setLeft_duration(duration1 * 60);
                    opt.setRight_duration(duration2 * 60);
                    opt.setDirection("LTR");
                    activityRecord.setOption(opt);
                }
                else if(i == 1) {
                    activityRecord.setType("sleep");
                    activityRecord.setDesc("땀 많이 흘림");
                    // The sleep end time is 22:00 tomorrow, keeping the current minutes and
                    // seconds. For example, at 09:41 it becomes 22:41 on the next day.
                    Calendar c = Calendar.getInstance();
                    c.set(Calendar.HOUR_OF_DAY, 22);
                    c.add(Calendar.DATE, 1);
                    Date end = c.getTime();
                    // The remainder by 20 gives 10 to 29 minutes; 17 minutes becomes 1020 seconds
                    // in the sleep option.
                    long duration = 10 + (System.currentTimeMillis() % 20);
                    activityRecord.setOption(new OptionSleep("night", duration*60, end));
                }
                else if(i == 2) {
                    activityRecord.setType("diaper");
                    activityRecord.setOption(new OptionDiaper("poo", "FFFF00"));
                    activityRecord.setDesc("변비가 있음!");
                }
                else if(i == 3) {
                    activityRecord.setType("bath");
                    activityRecord.setOption(new OptionBath());
                }
                else {
                    activityRecord.setType("hospital");
                    OptionHospital opt = new OptionHospital();
                    opt.setHospital_type("checkup");
                    opt.setHospital_name("한빛병원");
                    String[] atcCodes = new String[] {"N02BE01", "J01CA01"};
                    opt.setMedications(atcCodes);
                    activityRecord.setOption(opt);
                }

                publishProgress("["+i+"] 기록 생성중... " + activityRecord.getType());

                BackendResult<ActivityRecordResult> result = obvetra.application.evvolin.backend.api.Activity.createActivityRecord(activityRecord);

                // A failed create is only logged and leaves its slot in the update or delete array
                // null; the bulk request is still sent.
                if(result.isOk()) {
                    lastUsedActivityRecord = result.getData().toActivityRecord();
                    // Indices 0 and 1 fill update[0] and update[1] with a changed description.
                    // Indices 2, 3 and 4 fill delete[0] to delete[2] with the id and the server's
                    // updated_at, for example i = 4 goes to delete[2].
                    if(i < 2) {
                        lastUsedActivityRecord.setDesc("변경완료");
                        update[i] = lastUsedActivityRecord;
                    }
                    else {
                        // The delete entry takes updated_at from the server's copy, not from the
                        // local value set before the create.
                        delete[i - 2] = new BulkActivityRecords.DeleteActivityRecordInfo(lastUsedActivityRecord.get_id(), lastUsedActivityRecord.getUpdated_at());
                    }
                    Log.d(TAG, "ActivityRecord["+i+"] created!");
                }
                else {
                    Log.e(TAG, "create activity error!");
                }
            }

            // The inserts are built locally and never created one by one. They reach the server
            // only through the bulk request, each with its own temp_id.
            for(int i = 0; i<insertCount; i++) {
                double now = System.currentTimeMillis();
                double ts = now / 1000;

                ActivityRecord activityRecord = new ActivityRecord();

                activityRecord.setBaby_oid(currentBabyId);
                activityRecord.setType("breast_feeding");
                activityRecord.setStarted_at(ts);
                activityRecord.setEnded_at(ts);
                activityRecord.setTemp_id("" + System.currentTimeMillis());

                OptionBreastFeeding opt = new OptionBreastFeeding();
                // Even indices get separate left and right durations with direction LTR and a
                // description. Odd indices get a single duration with direction U. With
                // insertCount 2 there is one of each.
                if(i % 2 == 0) {
                    long duration1 = 20 + (System.currentTimeMillis() % 9);
                    long duration2 = 20 + (System.currentTimeMillis() % 13);
                    opt.setLeft_duration(duration1 * 60);
                    opt.setRight_duration(duration2 * 60);
                    opt.setDirection("LTR");
                    activityRecord.setOption(opt);
                    activityRecord.setDesc("깨물었음!");
                }
                else {
                    long duration = 20 + (System.currentTimeMillis() % 15);
                    opt.setDuration(duration * 60);
                    opt.setDirection("U");
                    activityRecord.setOption(opt);
                }

                insert[i] = activityRecord;
            }

            // One request carries the baby id and all three arrays, so inserts, updates and
            // deletes are sent in a single call.
            BulkActivityRecords bulkActivityRecords = new BulkActivityRecords();
            bulkActivityRecords.setBaby_oid(currentBabyId);
            bulkActivityRecords.setInsert(insert);
            bulkActivityRecords.setUpdate(update);
            bulkActivityRecords.setDelete(delete);

            publishProgress("Bulk 작업중...");

            // The shared lastUsedActivityRecord is left at the last record created in the loop;
            // the bulk result does not change it.
            BackendResult<BulkActivityRecordsResult> result = obvetra.application.evvolin.backend.api.Activity.bulkActivityRecords(bulkActivityRecords);

            if(result.isOk()) {
                result.getData();
            }

            if(result.isOk()) {
                return result.getData().toString();
            }
            else {
                return  result.getBackendError().getMessage();
            }
        }
        /**
         * Shows each progress string from the create loop and the bulk step in tvResult as it is
         * published.
         */
        @Override
        protected void onProgressUpdate(String... text) {
            TextView tv = (TextView)findViewById(R.id.tvResult);
            tv.setText(text[0]);
        }

        @Override
        protected void onPostExecute(String text) {
            TextView tv = (TextView)findViewById(R.id.tvResult);
            tv.setText(text);
        }
    }
}
