/*
 * An Android activity that exercises the diary-record backend from a row of buttons, one backend
 * call per button. Each call runs in its own AsyncTask subclass, and each task writes its status
 * and result into the tvResult text view. The tasks share state through the activity's fields.
 * currentBabyId comes from BabyListManager in onCreate and is later replaced by SelectBabyTask or
 * GetDiaryRecordTask. Create, update and get store a record in lastUsedDiaryRecord, which delete
 * and change-scope read. A baby id must exist before most buttons do anything, and delete or
 * change-scope need a record created or fetched first.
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
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.LazyHeaders;

import java.io.File;
import java.util.Date;

import obvetra.application.evvolin.R;
import obvetra.application.evvolin.Util;
import obvetra.application.evvolin.backend.api.BabyListManager;
import obvetra.application.evvolin.backend.api.BackendApi;
import obvetra.application.evvolin.backend.api.BackendResult;
import obvetra.application.evvolin.backend.api.Diary;
import obvetra.application.evvolin.backend.api.DiaryRecordSyncManager;
import obvetra.application.evvolin.backend.api.ImageApi;
import obvetra.application.evvolin.backend.api.User;
import obvetra.application.evvolin.backend.model.BabyProfileResult;
import obvetra.application.evvolin.backend.model.DiaryRecord;
import obvetra.application.evvolin.backend.model.DiaryRecordListResult;
import obvetra.application.evvolin.backend.model.DiaryRecordResult;
import obvetra.application.evvolin.backend.model.GrowthChartDataResult;
import obvetra.application.evvolin.backend.model.GrowthData;
import obvetra.application.evvolin.backend.model.Image;
import obvetra.application.evvolin.backend.model.PublicDiaryRecordListResult;
import obvetra.application.evvolin.backend.model.PublicDiaryRecordResult;

/**
 * The tasks are inner (non-static) classes, so each one reaches findViewById and the activity's
 * fields directly. Every task instance is created fresh in onButtonClick, because an AsyncTask can
 * be executed only once.
 */
public class DiaryRecordTestActivity extends AppCompatActivity {
    public static final String TAG = "DiaryRecordTest";

    /**
     * Static, so the value is shared by every task and kept across activity instances in the same
     * process. It stays null until BabyListManager or SelectBabyTask supplies an id, and most
     * buttons check it before starting work.
     */
    private static String currentBabyId;
    /**
     * A counter that steps 0, 1, 2, 0, … on each GrowthChartDataTask run, choosing height, weight
     * or head in turn.
     */
    private static int growthDataTypeNum = 0;
    /**
     * Null until the picker returns. Then it holds either a file path or the literal
     * "no_filename_for_delete". UpdateDiaryRecordTask reads it to decide what to do with the
     * record's images.
     */
    private String photoPath;

    /**
     * The record that delete and change-scope act on. Create, update and get set it, and it is
     * never cleared here, so it keeps the last id even after a delete.
     */
    private static DiaryRecord lastUsedDiaryRecord = null;
    /**
     * Request code sent with the picker intent and matched again in onActivityResult.
     */
    private static final int REQUEST_IMAGE_ALBUM = 2;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diary_record_test);
        // Called on every creation, before any button can start a backend task.
        BackendApi.connectSsl();

        BabyListManager manager = BabyListManager.getInstance();
        // May be null if the manager has no current baby. In that case Get, Update, Delete and
        // Change Scope only log an error, and Create does nothing.
        currentBabyId = manager.getCurrentBabyId();
    }


    /**
     * Opens the system image picker on external storage. The chosen item comes back through
     * onActivityResult under REQUEST_IMAGE_ALBUM.
     */
    void getPhoto() {
        Intent intent = new Intent(Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        startActivityForResult(intent, REQUEST_IMAGE_ALBUM);
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(resultCode == Activity.RESULT_OK) { // 사진 선택 완료
            if(requestCode == REQUEST_IMAGE_ALBUM) { // 사진 선택한 경우
                // On RESULT_OK the returned intent is used without a null check, so its data URI
                // is expected to be present.
                Uri photoUri = data.getData();
                // The content URI is turned into a file-system path, because UpdateDiaryRecordTask
                // later builds a java.io.File from photoPath.
                photoPath = Util.getPathFromUri(getApplicationContext(), photoUri);
                Log.i(TAG, "photo path: " + photoPath);
                final TextView textView = (TextView) findViewById(R.id.tvResult);
                textView.setText(photoPath);
           }
        } else {
            if(requestCode == REQUEST_IMAGE_ALBUM) { // 사진을 선택하지 않은 경우
                final TextView textView = (TextView) findViewById(R.id.tvResult);
                textView.setText("photo is not selected!");
                // A path that no file is expected to have. The next update then takes the
                // image.exists() == false branch and sends an empty image array. Images are left
                // untouched only while photoPath is still null.
                photoPath = "no_filename_for_delete";
            }
        }
    }

    /**
     * Dispatches on the clicked view's id. Each branch either changes local UI or starts a new
     * task, and unknown ids fall through to default and are ignored.
     */
    public void onButtonClick(View view) throws Throwable {

        switch (view.getId()) {
            case R.id.btSelectPicture:
                getPhoto();
                break;

            case R.id.btImportLegacyDatabase:
                (new ImportDiaryRecordsTask()).execute();
                break;

            case R.id.btDownSync:
                (new DownSyncTask(this)).execute();
                break;

            case R.id.btUpSync:
                (new UpSyncTask(this)).execute();
                break;

            case R.id.btSelectBaby:
                (new SelectBabyTask()).execute();
                break;

            // Builds a fixed test record for the current baby: current date, public scope, share
            // type "T" and a weight of 9.2 kg. CreateDiaryRecordTask stores the server-assigned id
            // on this same object.
            case R.id.btCreate:
                if(currentBabyId != null) {
                    DiaryRecord diaryRecord = new DiaryRecord();
                    diaryRecord.setBaby_oid(currentBabyId);
                    diaryRecord.setDateAsISO8601(new Date());
                    diaryRecord.setDesc("잘놀고 잘먹음");
                    diaryRecord.setShared_scope("public");
                    diaryRecord.setShare_type("T");

                    GrowthData growth = new GrowthData();
                    growth.setWeight(new GrowthData.ValueWithUnit(9.2f, "kg"));
                    diaryRecord.setGrowth(growth);

                    // 이미지 없는 상태로 우선 일기 기록 부터 올린다.
                    (new CreateDiaryRecordTask()).execute(diaryRecord);
                }
                break;

            // Prefers lastUsedDiaryRecord so the update targets a real server id. With none
            // available, it sends a new record carrying the literal id "unknown id for test", so
            // the update call still runs before anything has been created or fetched.
            case R.id.btUpdate:
                if(currentBabyId != null) {
                    DiaryRecord diaryRecord = null;
                    if(lastUsedDiaryRecord != null) {
                        diaryRecord = lastUsedDiaryRecord;
                    } else {
                        diaryRecord = new DiaryRecord();
                        diaryRecord.set_id("unknown id for test");
                        diaryRecord.setBaby_oid(currentBabyId);
                        diaryRecord.setDateAsISO8601(new Date());
                        diaryRecord.setDesc("잘 크는 중.");
                    }

                    (new UpdateDiaryRecordTask()).execute(diaryRecord);
                } else {
                    Log.e(TAG, "currentBabyId is null!");
                }
                break;

            // Delete needs the id of lastUsedDiaryRecord. The inner break leaves the switch early
            // when no record has been created or fetched yet.
            case R.id.btDelete:
                if(currentBabyId != null) {
                    if(lastUsedDiaryRecord == null) {
                        Log.e(TAG, "lastUsedDiaryRecord is null!");
                        break;
                    }
                    String id = lastUsedDiaryRecord.get_id();
                    (new DeleteDiaryRecordTask()).execute(id);
                } else {
                    Log.e(TAG, "currentBabyId is null!");
                }
                break;

            // Checked here because ChangeScopeTask dereferences lastUsedDiaryRecord in the
            // background without its own null check.
            case R.id.btChangeScope:
                if(currentBabyId != null) {
                    if(lastUsedDiaryRecord == null) {
                        Log.e(TAG, "lastUsedDiaryRecord is null!");
                        break;
                    }
                    (new ChangeScopeTask()).execute();
                } else {
                    Log.e(TAG, "currentBabyId is null!");
                }
                break;

            case R.id.btGet:
                if(currentBabyId != null) {
                    (new GetDiaryRecordTask()).execute();
                } else {
                    Log.e(TAG, "currentBabyId is null!");
                }
                break;

            case R.id.btPublic:
                (new PublicDiaryRecordTask()).execute();
                break;

            case R.id.btGrowthChartData:
                (new GrowthChartDataTask()).execute();
                break;

            // Hides the result picture. DeleteDiaryRecordTask, GetDiaryRecordTask and
            // PublicDiaryRecordTask also trigger this through performClick, to clear the previous
            // image.
            case R.id.btResetImage:
                ((ImageView)findViewById(R.id.ivResultPicture)).setVisibility(View.GONE);
                break;

            default:
                break;
        }
    }


    /**
     * Pulls diary records from the server page by page through DiaryRecordSyncManager. A blocking,
     * non-cancelable spinner is shown meanwhile, and an alert reports the outcome.
     */
    class DownSyncTask extends AsyncTask<Void, Integer, Boolean> {
        private Activity activity;
        private ProgressDialog progressDialog;

        /**
         * The dialog is built against the passed activity at construction time. onButtonClick
         * always runs on the UI thread, so the dialog is created there.
         */
        public DownSyncTask(Activity activity) {
            this.activity = activity;
            this.progressDialog = new ProgressDialog(activity);
        }

        @Override
        protected void onPreExecute() {
            final TextView textView = (TextView) findViewById(R.id.tvResult);
            textView.setText("Down Sync 중");

            long startTime = System.currentTimeMillis();

            progressDialog.setMessage("Down Sync 중");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            long startTime = System.currentTimeMillis();

            int numTotalSuccess = 0;
            DiaryRecordSyncManager syncManager = DiaryRecordSyncManager.getInstance();
            // keeps pulling pages until at least 10 records have been synced
            while(numTotalSuccess < 10) {
                DiaryRecordSyncManager.DownSyncResult result = null;
                if(numTotalSuccess == 0) {
                    result = syncManager.downSyncRefresh(currentBabyId, 10);
                } else {
                    result = syncManager.downSyncNext(currentBabyId);
                }

                if(result.numSuccess > 0) {
                    numTotalSuccess += result.numSuccess;
                } else if(result.numSuccess == 0 && numTotalSuccess == 0) {
                    return true;
                } else if(result.numSuccess >= 0 && result.numSuccess < 3) {
                    return true;
                } else {
                    Log.e(TAG, "downSync failed!");
                    return false;
                }
            }

            long endTime = System.currentTimeMillis();
            Log.i(TAG, "time : "+(endTime-startTime));
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The text view is updated before the liveness check, so the status line changes even
            // when no dialog is shown.
            final TextView textView = (TextView) findViewById(R.id.tvResult);
            textView.setText(result ? "OK. down-sync finished." : "Failed to do down-sync");

            // When Util reports the activity as no longer alive, the method stops here and neither
            // dismisses the spinner nor builds an alert on it.
            if(!Util.isActivityAlive(activity)) {
                return;
            }

            if(progressDialog != null && progressDialog.isShowing()) {
                // A failure while dismissing is logged as a warning, so it cannot crash the
                // callback before the alert is shown.
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    Log.w(TAG, Log.getStackTraceString(e));
                }
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            // Both outcomes use the same title; only the message tells success from failure.
            if(result) {
                builder.setTitle("Down Sync Completed!");
                builder.setMessage("Success!");
            } else {
                builder.setTitle("Down Sync Completed!");
                builder.setMessage("Failed!");
            }

            builder.show();
        }
    }

    /**
     * Pushes local diary changes to the server through DiaryRecordSyncManager.upSync and shows a
     * horizontal progress bar fed by upSync's progress callback.
     */
    class UpSyncTask extends AsyncTask<Void, Integer, Boolean> {
        private Activity activity;
        private ProgressDialog progressDialog;

        public UpSyncTask(Activity activity) {
            this.activity = activity;
            this.progressDialog = new ProgressDialog(activity);
        }

        @Override
        protected void onPreExecute() {
            final TextView textView = (TextView) findViewById(R.id.tvResult);
            textView.setText("Up Sync 중");

            long startTime = System.currentTimeMillis();

            progressDialog.setMessage("Up Sync 중");
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setIndeterminate(false);
            progressDialog.setCancelable(false);
            // The bar spans 0 to 100, so a callback value of 50 fills half of it.
            progressDialog.setMax(100);
            progressDialog.show();
        }


        @Override
        protected Boolean doInBackground(Void... params) {

            long startTime = System.currentTimeMillis();

            // The callback calls publishProgress, which hands each value to onProgressUpdate on
            // the UI thread, wherever upSync invokes it. The second argument is passed as null.
            DiaryRecordSyncManager.SyncResult ret = DiaryRecordSyncManager.getInstance().upSync(
                    new DiaryRecordSyncManager.ProgressCallback() {
                        @Override
                        public void onProgressUpdate(int progress) {
                            publishProgress(progress);
                        }
                    }, null);

            long endTime = System.currentTimeMillis();
            Log.i(TAG, "time : "+(endTime-startTime));
            return ret.isOK();
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            Log.v(TAG, "onProgressUpdate: "+progress[0]);
            progressDialog.setProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            final TextView textView = (TextView) findViewById(R.id.tvResult);
            textView.setText(result ? "OK. up-sync finished." : "Failed to do up-sync");

            if(!Util.isActivityAlive(activity)) {
                return;
            }

            if(progressDialog != null && progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (Exception e) {
                    Log.w(TAG, Log.getStackTraceString(e));
                }
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });

            if(result) {
                builder.setTitle("Up Sync Completed!");
                builder.setMessage("Success!");
            } else {
                builder.setTitle("Up Sync Completed!");
                builder.setMessage("Failed!");
            }

            builder.show();
        }
    }

    /**
     * Runs the legacy-database import in the background and turns its boolean outcome into a
     * status line.
     */
    class ImportDiaryRecordsTask extends AsyncTask<Void, String, String> {

        @Override
        protected void onPreExecute() {
            final TextView textView = (TextView) findViewById(R.id.tvResult);
            textView.setText("DB 변환 중");

            long startTime = System.currentTimeMillis();
        }


        @Override
        protected String doInBackground(Void... params) {

            long startTime = System.currentTimeMillis();

            // The elapsed time is logged whether the import succeeds or fails.
            boolean ret = DiaryRecordSyncManager.getInstance().importLegacyDiaryDatabase();

            long endTime = System.currentTimeMillis();
            Log.i(TAG, "time : "+(endTime-startTime));

            String message = null;
            if(ret) {
                message = "OK. Legacy db was imported.";
            } else {
                message = "Failed to import legacy db.";
            }
            return message;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            final TextView textView = (TextView) findViewById(R.id.tvResult);
            textView.setText(values[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            final TextView textView = (TextView) findViewById(R.id.tvResult);
            textView.setText(result);
        }
    }

    /**
     * Fetches the user's baby list and makes the first baby current for the other buttons.
     */
    class SelectBabyTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            final TextView textView = (TextView) findViewById(R.id.tvResult);
            textView.setText("아기 선택 실행중");
        }

        @Override
        protected String doInBackground(Void... params) {
            String result = "unknown";

            BackendResult apiResult = User.getBabyList();
            if(apiResult.isOk()) {
                BabyProfileResult[] babyList = (BabyProfileResult[]) apiResult.getData();
                // The id changes only for a non-empty list. An empty or null list keeps the
                // previous currentBabyId, and the result text then shows that old value, possibly
                // "babyOid = null".
                if(babyList != null && babyList.length > 0) {
                    currentBabyId = babyList[0].get_id();
                }
            }

            if(apiResult.isOk()) {
                result = "babyOid = " + currentBabyId;
            } else {
                result = apiResult.getBackendError().getMessage();
            }

            return result;
        }


        @Override
        protected void onPostExecute(String result) {
            final TextView textView = (TextView) findViewById(R.id.tvResult);
            textView.setText(result);
        }

    }

    /**
     * Uploads a new record and, on success, keeps that same object as lastUsedDiaryRecord, stamped
     * with the id the server returned.
     */
    class CreateDiaryRecordTask extends AsyncTask<DiaryRecord, Void, String> {

        @Override
        protected void onPreExecute() {
            final TextView textView = (TextView) findViewById(R.id.tvResult);
            textView.setText("일일기록 생성 실행중");
        }

        @Override
        protected String doInBackground(DiaryRecord... params) {
            DiaryRecord diaryRecord = params[0];
            String result = "unknown";

            BackendResult<String> apiResult = Diary.createDiaryRecord(diaryRecord);
            if(apiResult.isOk()) {
                String diaryId = apiResult.getData();
                // Assigned only on success, so a failed create leaves the previously used record
                // in place for update, delete and change-scope.
                lastUsedDiaryRecord = diaryRecord;
                lastUsedDiaryRecord.set_id(diaryId);
            }

            if(apiResult.isOk()) {
                // On success the displayed result is the new record's id string.
                result = apiResult.getData().toString();
            } else {
                result = apiResult.getBackendError().getMessage();
            }

            return result;
        }


        @Override
        protected void onPostExecute(String result) {
            final TextView textView = (TextView) findViewById(R.id.tvResult);
            textView.setText(result);
        }
    }

    /**
     * Optionally uploads the picked photo, attaches it to the record, then sends the record as an
     * update, showing each step in tvResult through publishProgress.
     */
    class UpdateDiaryRecordTask extends AsyncTask<DiaryRecord, String, String> {

        @Override
        protected void onPreExecute() {
            final TextView textView = (TextView) findViewById(R.id.tvResult);
            textView.setText("일기 수정 실행중");
        }

        @Override
        protected String doInBackground(DiaryRecord... params) {
            DiaryRecord diaryRecord = params[0];
            String result = "unknown";

            // Three image cases. photoPath null leaves the record's images untouched. An existing
            // file is uploaded and becomes the only image. A missing file, including the cancel
            // value, sets an empty array. A failed upload only logs and keeps the current images.
            if(photoPath != null) {
                publishProgress("첨부용 사진 읽는 중..");
                File image = new File(photoPath);
                if(image.exists()) {
                    publishProgress("첨부용 사진 올리는 중..");
                    BackendResult apiImageFileResult = ImageApi.uploadDiaryImage(image);
                    if(apiImageFileResult.isOk()) {
                        Image img = (Image) apiImageFileResult.getData();
                        Log.i(TAG, "OK: _id="+img.get_id());
                        // setImages changes the passed object, which is lastUsedDiaryRecord itself
                        // when one exists, even if the update call below then fails.
                        diaryRecord.setImages(new Image[] {img});
                    } else {
                        Log.e(TAG, "upload image error! "+apiImageFileResult.getBackendError().getMessage());
                    }
                } else {
                    diaryRecord.setImages(new Image[] {});
                }
            }

            publishProgress("기록 수정중..");
            BackendResult<Void> apiResult = Diary.updateDiaryRecord(diaryRecord);
            if(apiResult.isOk()) {
                publishProgress("기록 수정 완료.");
                // Only a successful update replaces lastUsedDiaryRecord; with the placeholder-id
                // record this makes that record the current one.
                lastUsedDiaryRecord = diaryRecord;
                Log.v(TAG, "lastUsedDiaryRecord id="+lastUsedDiaryRecord.get_id());
            }

            if(apiResult.isOk()) {
                result = "true";
            } else {
                result = apiResult.getBackendError().getMessage();
            }

            return result;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            final TextView textView = (TextView) findViewById(R.id.tvResult);
            textView.setText(values[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            final TextView textView = (TextView) findViewById(R.id.tvResult);
            textView.setText(result);
        }
    }

    /**
     * Switches the shared scope of lastUsedDiaryRecord between two values and reports "true" or
     * the backend's error message.
     */
    class ChangeScopeTask extends AsyncTask<Void, String, String> {

        @Override
        protected void onPreExecute() {
            final TextView textView = (TextView) findViewById(R.id.tvResult);
            textView.setText("일기 공유범위 수정 실행중");
        }

        @Override
        protected String doInBackground(Void... params) {
            String result = "unknown";

            String scope = "public";
            // The scope depends on the parity of the clock in milliseconds. A reading ending in 4
            // sends "family"; one ending in 7 sends "public". Repeated presses therefore do not
            // strictly alternate.
            if((System.currentTimeMillis() % 2) == 0) {
                scope = "family";
            }

            publishProgress("공유범위 수정중..");
            // Both the record id and currentBabyId are sent, and the fourth argument is passed as
            // null.
            BackendResult<Void> apiResult = Diary.changeSharedScope(lastUsedDiaryRecord.get_id(), currentBabyId, scope, null);
            if(apiResult.isOk()) {
                publishProgress("공유범위 수정 완료.");
                Log.v(TAG, "lastUsedDiaryRecord id="+lastUsedDiaryRecord.get_id());
            }

            if(apiResult.isOk()) {
                result = "true";
            } else {
                result = apiResult.getBackendError().getMessage();
            }

            return result;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            final TextView textView = (TextView) findViewById(R.id.tvResult);
            textView.setText(values[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            final TextView textView = (TextView) findViewById(R.id.tvResult);
            textView.setText(result);
        }
    }

    /**
     * Deletes a record by the id given to execute, scoped to currentBabyId, then hides the result
     * picture.
     */
    class DeleteDiaryRecordTask extends AsyncTask<String, Void, String> {

        @Override
        protected void onPreExecute() {
            final TextView textView = (TextView) findViewById(R.id.tvResult);
            textView.setText("Diary 삭제 실행중");
        }

        @Override
        protected String doInBackground(String... params) {
            String diaryId = params[0];
            String result = "unknown";

            BackendResult<Void> apiResult = Diary.deleteDiaryRecord(diaryId, currentBabyId);
            if(apiResult.isOk()) {
                // Logs the id still held in lastUsedDiaryRecord, which stays set after deletion,
                // so pressing Delete again resends the same id.
                Log.v(TAG, "lastUsedDiaryRecord id="+lastUsedDiaryRecord.get_id());
            }

            if(apiResult.isOk()) {
                result = "delete ok!";
            } else {
                result = apiResult.getBackendError().getMessage();
            }

            return result;
        }


        @Override
        protected void onPostExecute(String result) {
            final TextView textView = (TextView) findViewById(R.id.tvResult);
            textView.setText(result);
            // Clearing the picture through the reset button keeps the hiding logic in one place,
            // in onButtonClick.
            findViewById(R.id.btResetImage).performClick();
        }
    }

    /**
     * Fetches the current baby's diary list, keeps the last entry as lastUsedDiaryRecord,
     * downloads one small image and shows it. The three fields carry data from doInBackground to
     * onPostExecute.
     */
    class GetDiaryRecordTask extends AsyncTask<Void, Void, String> {
        /**
         * Chooses how onPostExecute loads the picture. When false, a file downloaded through
         * ImageApi is used. When true, Glide fetches the image URL itself.
         */
        boolean use3rdPartyDownloader = false;
        String imageId = null;
        File downloadedImageFile = null;

        @Override
        protected void onPreExecute() {
            final TextView textView = (TextView) findViewById(R.id.tvResult);
            textView.setText("일기 목록 실행중");

            findViewById(R.id.btResetImage).performClick();
        }

        @Override
        protected String doInBackground(Void... params) {
            String result = "unknown";

            // Re-reads the baby id from BabyListManager, which overrides any id chosen earlier by
            // SelectBabyTask.
            currentBabyId = BabyListManager.getInstance().getCurrentBabyId();

            // Requests the list with 20 as the second argument and null as the third.
            BackendResult<DiaryRecordListResult> apiResult = Diary.getDiaryRecord(currentBabyId, 20, null);
            if(apiResult.isOk()) {
                DiaryRecordListResult diaryRecordListResult = apiResult.getData();
                Log.i(TAG, "last id:"+diaryRecordListResult.getNextId());

                DiaryRecordResult[] diaryRecordResults = diaryRecordListResult.getDiaryRecordResults();
                // After the loop, lastUsedDiaryRecord is the final entry. imageId is the first
                // image of the last record that has any: if records 0 and 2 have images and record
                // 1 has none, record 2's image is used.
                for(int i=0; i<diaryRecordResults.length; i++) {
                    String diaryRecordString = String.format("diary[%02d]: %s", i, diaryRecordResults[i].toString());
                    DiaryRecord diaryRecord = diaryRecordResults[i].toDiaryRecord();
                    lastUsedDiaryRecord = diaryRecordResults[i].toDiaryRecord();

                    Image[] images = diaryRecord.getImages();
                    if(images != null && images.length > 0) {
                        imageId = images[0].get_id();
                    }
                }

                if(imageId != null) {
                    // Only one image is downloaded, in the small size, and failure just logs, so
                    // onPostExecute hides the picture view.
                    BackendResult<File> imageFileResult = ImageApi.downloadImage(imageId, Image.SIZE_TYPE_SMALL);
                    if(imageFileResult.isOk()) {
                        downloadedImageFile = imageFileResult.getData();
                    } else {
                        Log.e(TAG, "image download error!");
                    }
                }

                if(lastUsedDiaryRecord != null) {
                    Log.v(TAG, "lastUsedDiaryRecord id="+lastUsedDiaryRecord.get_id());
                }
            }

            if(apiResult.isOk()) {
                // The whole list result's toString is shown, not the per-entry strings built in
                // the loop.
                result = apiResult.getData().toString();
            } else {
                result = apiResult.getBackendError().getMessage();
            }

            return result;
        }


        @Override
        protected void onPostExecute(String result) {
            final TextView textView = (TextView) findViewById(R.id.tvResult);
            textView.setText(result);

            ImageView imageView = ((ImageView)findViewById(R.id.ivResultPicture));
            // The local-file branch resizes to 600×600 and shows a grey color resource if Glide
            // fails to decode or load the file.
            if(!use3rdPartyDownloader && downloadedImageFile != null) {
                imageView.setVisibility(View.VISIBLE);
                Glide.with(DiaryRecordTestActivity.this)
                        .load(downloadedImageFile)
                        .override(600, 600)
                        .error(R.color.md_grey_400)
                        .into(imageView);
            } else if (use3rdPartyDownloader && imageId != null) {
                imageView.setVisibility(View.VISIBLE);

                String imageUrl = ImageApi.getImageUrlWithImageId(imageId, Image.SIZE_TYPE_SMALL);

                // The stored access token is sent as a "token" cookie header through LazyHeaders,
                // so Glide's own request is authenticated like the backend calls.
                String accessToken = BackendApi.getAccessTokenFromStore();
                GlideUrl glideUrl = new GlideUrl(imageUrl, new LazyHeaders.Builder()
                                .addHeader("Cookie", "token=" + accessToken)
                                .build()
                );

                Glide.with(DiaryRecordTestActivity.this)
                        .load(glideUrl)
                        .override(600, 600)
                        .into(imageView);
            } else {
                imageView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Lists public diaries for a day count typed by the user and shows the small image of one of
     * them.
     */
    class PublicDiaryRecordTask extends AsyncTask<Void, Void, String> {
        boolean use3rdPartyDownloader = false;
        String imageId = null;
        File downloadedImageFile = null;
        int dayNum = 1;

        @Override
        protected void onPreExecute() {
            final TextView textView = (TextView) findViewById(R.id.tvResult);
            textView.setText("공개 일기 목록 실행중");

            findViewById(R.id.btResetImage).performClick();
            EditText editText = ((EditText) findViewById(R.id.etTargetDays));

            // Falls back to 1 on text that is not an integer: "7" gives 7, while "" or "abc" give
            // 1. The value is read on the UI thread, before doInBackground needs it.
            try {
                dayNum = Integer.parseInt(editText.getText().toString());
            } catch (NumberFormatException e) {
                dayNum = 1;
            }
        }

        @Override
        protected String doInBackground(Void... params) {
            String result = "unknown";

            // Passes the day count plus 10, 3 and null. Each request fails or succeeds as a whole,
            // and only the successful path touches images.
            BackendResult<PublicDiaryRecordListResult> apiResult = Diary.getPublicDiaryRecord(dayNum, 10, 3, null);
            if(apiResult.isOk()) {
                PublicDiaryRecordListResult listResult = apiResult.getData();
                Log.i(TAG, "last id:"+listResult.getNextId());

                PublicDiaryRecordResult[] results = listResult.getPublicDiaries();
                // As in GetDiaryRecordTask, imageId ends as the first image of the last entry that
                // has images, and none of these entries become lastUsedDiaryRecord.
                for(int i=0; i<results.length; i++) {
                    String diaryRecordString = String.format("public diary[%02d]: %s", i, results[i].toString());
                    Image[] images = results[i].getImages();
                    if(images != null && images.length > 0) {
                        imageId = images[0].get_id();
                    }
                }

                if(imageId != null) {
                    BackendResult<File> imageFileResult = ImageApi.downloadImage(imageId, Image.SIZE_TYPE_SMALL);
                    if(imageFileResult.isOk()) {
                        downloadedImageFile = imageFileResult.getData();
                    } else {
                        Log.e(TAG, "image download error!");
                    }
                }
            }

            if(apiResult.isOk()) {
                result = apiResult.getData().toString();
            } else {
                result = apiResult.getBackendError().getMessage();
            }

            return result;
        }


        @Override
        protected void onPostExecute(String result) {
            final TextView textView = (TextView) findViewById(R.id.tvResult);
            textView.setText(result);

            ImageView imageView = ((ImageView)findViewById(R.id.ivResultPicture));
            // Only a downloaded file is shown. Without one, the view is hidden in the default
            // configuration.
            if(!use3rdPartyDownloader && downloadedImageFile != null) {
                imageView.setVisibility(View.VISIBLE);
                Glide.with(DiaryRecordTestActivity.this)
                        .load(downloadedImageFile)
                        .override(600, 600)
                        .error(R.color.md_grey_400)
                        .into(imageView);
            } else if (use3rdPartyDownloader && imageId != null) {
                imageView.setVisibility(View.VISIBLE);
            } else {
                imageView.setVisibility(View.GONE);
            }
        }
    }


    /**
     * Requests growth-chart data for the current baby, one measurement type per press, and lists a
     * legend line for each returned entry.
     */
    class GrowthChartDataTask extends AsyncTask<Void, Void, String> {

        @Override
        protected void onPreExecute() {
            final TextView textView = (TextView) findViewById(R.id.tvResult);
            textView.setText("성장도표 데이터 실행중");
        }

        @Override
        protected String doInBackground(Void... params) {
            String result = "unknown";

            // The default also covers counter values outside 0 to 2, which then request height.
            String type = "height";
            if(growthDataTypeNum == 0) {
                type = "height";
            } else if(growthDataTypeNum == 1) {
                type = "weight";
            } else if(growthDataTypeNum == 2) {
                type = "head";
            }

            // The counter advances before the request, so a failed call still moves on. Presses
            // one to four request height, weight, head, then height again.
            growthDataTypeNum++;
            if(growthDataTypeNum > 2) {
                growthDataTypeNum = 0;
            }


            BackendResult apiResult = Diary.getGrowthChartData(currentBabyId, type);
            result = "Growth Chart Data: "+type;

            if(apiResult.isOk()) {
                GrowthChartDataResult[] growthChartDataResults = (GrowthChartDataResult[]) apiResult.getData();
                Log.d(TAG, "growthChartDataResults length = "+ growthChartDataResults.length);
                for(int i=0; i<growthChartDataResults.length; i++) {
                    // Each legend comes from a format resource filled with the entry's index and
                    // toString. Two entries add two lines under the "Growth Chart Data: type"
                    // header.
                    String legend = getString(R.string.format_growth_chart_legend_type, i, growthChartDataResults[i].toString());
                    result += "\n" + legend;

                    String diaryRecordString = String.format("growth chart data[%02d]: %s", i, growthChartDataResults[i].toString());
                    Log.i(TAG, diaryRecordString);
                }
            }

            // On failure the header and any legends are replaced by the backend's error message.
            if(!apiResult.isOk()) {
                result = apiResult.getBackendError().getMessage();
            }

            return result;
        }


        @Override
        protected void onPostExecute(String result) {
            final TextView textView = (TextView) findViewById(R.id.tvResult);
            textView.setText(result);
        }
    }

}
