/*
 * Moves a user of the old on-device activity and growth databases to cloud mode, through one
 * screen with register, upload, uploading, finished and error steps. initViewsByStep draws each
 * step, rewires the single action button to the next step and saves the step in the "evvolin_pref"
 * preferences, from which onResume rebuilds the screen. The register step opens LoginIntroActivity
 * for a result and starts a one-time LegacyDbBackupTask copy. The uploading step runs
 * ModeChangeTask, which backs up, imports and uploads activity data and then diary data, deletes
 * the old files and turns cloud mode on. Per-stage preference flags let a failed run resume.
 */
package obvetra.application.evvolin;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import obvetra.application.evvolin.backend.api.ActivityRecordSyncManager;
import obvetra.application.evvolin.backend.api.BabyListManager;
import obvetra.application.evvolin.backend.api.BackendApi;
import obvetra.application.evvolin.backend.api.BackendError;
import obvetra.application.evvolin.backend.api.BackendResult;
import obvetra.application.evvolin.backend.api.DiaryRecordSyncManager;
import obvetra.application.evvolin.backend.api.StatusCheckManager;
import obvetra.application.evvolin.backend.model.BabyProfile;
import obvetra.application.evvolin.db.EvvoLinDBOpenHelper;
import obvetra.application.evvolin.db.GrowthDBOpenHelper;
import obvetra.application.evvolin.db.LastEventInfo;
import obvetra.application.evvolin.model.BabyListItem;

/**
 * 레거시 DB를 이용하던 사용자가 클라우드 모드로 이전하기 위한 Activity
 *
 */
public class ModeChangeActivity extends StandaloneBaseActivity {
    /**
     * Also passed as the analytics screen name in onCreate and used as the log tag by both inner
     * tasks.
     */
    private static final String TAG = "ModeChangeActivity";
    /**
     * Key in "evvolin_pref" holding the last drawn step. It exists only while a mode change is
     * under way, because drawing STEP_4_FINISHED removes it, and isDoing only tests whether it is
     * present.
     */
    public static final String PREF_KEY_MODE_CHANGE_STEP = "PrefKeyModeChangeStep";

    /**
     * 클라우드 버전으로의 데이터 변경 과정의 단계.
     *
     * 먼저 레거시 DB를 백업하고 로그인을 한다.<br/>
     * [데이터전송] 이전의 기록을 변환하여 전송한다.<br/>
     * [완료] 변경이 끝난다.<br/>
     */
    public static final int STEP_1_REGISTER = 1;
    /**
     * onResume reads saved steps back by these numbers, so renumbering them would make an already
     * stored step restore a different screen.
     */
    public static final int STEP_2_DATA_UPLOAD = 2;
    public static final int STEP_3_DATA_UPLOADING = 3;
    public static final int STEP_4_FINISHED = 4;
    /**
     * Error screen drawn after a failed ModeChangeTask. Its button goes back to
     * STEP_3_DATA_UPLOADING, where stages whose flags are already saved are skipped, so a retry
     * does not redo finished work.
     */
    public static final int STEP_2_DATA_UPLOAD_ERROR = 5;

    // 레거시 백업 파일을 어디다 했는지 알려줄 디렉토리
    private static String legacyDbBackupFolder = "baby_time" + File.separator + "ConvertBackup";

    /**
     * Request code used when LoginIntroActivity is started from STEP_1, and matched in
     * onActivityResult.
     */
    public static final int ACTIVITY_RESULT_MODE_CHANGE = 100;
    /**
     * Inside this class RESULT_OK hides the Activity constant of the same name and means 101.
     * onActivityResult therefore moves on only when the returned result code is 101.
     */
    public static final int RESULT_OK = 101;
    public static final int RESULT_FAIL = 102;
    public static final int RESULT_BACK = 103;
    /**
     * Intent extra whose text onActivityResult shows as a short toast when the result code is
     * RESULT_FAIL.
     */
    public static final String EXTRA_ERR_MESSAGE = "extra_err_message";


    /**
     * init hides this button and onBackPressed does nothing, so while the flow runs there is no
     * back route out of the screen.
     */
    private ImageButton mBtBack;

    // 컨텐츠 출력부
    private ImageView ivHeadImage;
    private TextView tvTitle;
    private TextView tvDescription;
    private TextView tvHelp;

    // 버튼
    private Button btDo;

    /**
     * Progress area shown only during STEP_3_DATA_UPLOADING, in place of the action button.
     * updatePercent writes to its bar and label.
     */
    private LinearLayout lyProgressContent;
    private ProgressBar pbUpdating;
    private TextView tvUploadingRate;

    /**
     * elapsedRealtime of the last accepted button click. Any click within one second of it is
     * dropped.
     */
    private long mLastClickTime = 0;

    /**
     * The activity itself, set in onCreate. Both inner tasks reach database paths and the database
     * helpers through it.
     */
    Context mContext;

    /**
     * Guards backupLegacyDbIfNeeded against starting a second backup while one runs, because
     * STEP_1 is redrawn on every resume.
     */
    private boolean mIsDoingLastLegacyBackup = false;
    /**
     * Last upload task started. Keeping it lets a redraw of STEP_3 during an upload leave the
     * running task alone, and lets onDestroy cancel it.
     */
    private ModeChangeTask mModeChangeTask;
    /**
     * Written once LegacyDbBackupTask has copied both old databases. After that, drawing STEP_1 no
     * longer starts a backup.
     */
    private static final String PREF_KEY_LEGACY_DB_INITIAL_BACKUP_DONE = "pref_key_legacy_db_initial_backup_done";



    /**
     * The window feature has to be requested before setContentView. The permission check asks for
     * external storage read access. A denial finishes the screen, while a grant needs no action
     * because onResume draws the current step either way.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mContext = this;

        // supportRequestWindowFeature must run before setContentView, or the platform rejects the
        // feature request.
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        // 화면 밖을 터치해도 닫히지 않게 하기
        setFinishOnTouchOutside(false);
        setContentView(R.layout.dialog_modechange);

        Util.sendGAScreenName(getApplication(), TAG);

        // Looks up the views before onResume, because every initViewsByStep call writes to these
        // fields.
        init();

        PermissionListener permissionlistener = new PermissionListener() {

            @Override
            public void onPermissionGranted() {
            }

            @Override
            public void onPermissionDenied(ArrayList<String> deniedPermissions) {

                finish();
            }

        };

        TedPermission.with(this)
                .setPermissionListener(permissionlistener)
                .setRationaleMessage(getString(R.string.permission_access_old_db_title))
                .setDeniedMessage(getString(R.string.permission_access_denied_message))
                .setPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
                .check();

        Answers.getInstance().logCustom(new CustomEvent("ModeChangeStart"));
    }

    /**
     * Binds the view fields once. The texts, images and click listeners for each step are set
     * later by initViewsByStep.
     */
    private void init() {

        mBtBack = findViewById(R.id.btBack);
        mBtBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        mBtBack.setVisibility(View.GONE);

        ivHeadImage = findViewById(R.id.head_image);
        tvTitle = findViewById(R.id.title);
        tvDescription = findViewById(R.id.description);

        tvHelp = findViewById(R.id.help);
        // Initial help text. The STEP_1 branch of initViewsByStep replaces it with the more-info
        // link text and its dialog listener.
        tvHelp.setText(Html.fromHtml(getString(R.string.modechange_step_1_help)));

        btDo = findViewById(R.id.btnNext);

        lyProgressContent = findViewById(R.id.lyProgress);
        pbUpdating = findViewById(R.id.pbUploadingProgress);
        tvUploadingRate = findViewById(R.id.tvUploadingRate);

    }


    /**
     * STEP_x 에 정의된 상수에 맞추어 View를 설정한다.
     * @param step 진행과정
     */
    private void initViewsByStep(final int step) {
        initViewsByStep(step, null);
    }

    /**
     * Draws the screen for step and saves the step. errorCode is used only by the error step,
     * where it is appended to the description. Each call installs a new button listener that
     * captures this step, so the button always acts on the step drawn last.
     */
    private void initViewsByStep(final int step, String errorCode) {

        btDo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Debounce example: after a click accepted at 10,000 ms, a click at 10,600 ms is
                // dropped and one at 11,000 ms is accepted. This keeps a double tap from starting
                // the login screen or a step change twice.
                if (SystemClock.elapsedRealtime() - mLastClickTime < 1000){
                    Log.w(TAG, "skip because of rapid duplicated click");
                    return;
                }

                mLastClickTime = SystemClock.elapsedRealtime();

                switch (step) {
                    case STEP_1_REGISTER:
                        // When checkStatusAllOk reports false, a baby profile is first prepared
                        // from the old settings and then the login screen is opened. A returned
                        // 101 leads to STEP_2 through onActivityResult. When the checks already
                        // pass, login is skipped and STEP_2 is drawn directly.
                        if (!StatusCheckManager.getInstance().checkStatusAllOk()) {
                            changeBabyProfileTempForCreateFromOldPreference();
                            Intent intent = new Intent(ModeChangeActivity.this, LoginIntroActivity.class);
                            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            intent.putExtra("extra_modechange", true);
                            startActivityForResult(intent, ACTIVITY_RESULT_MODE_CHANGE);

                        } else {
                            initViewsByStep(STEP_2_DATA_UPLOAD);
                        }
                        break;
                    case STEP_2_DATA_UPLOAD:
                        initViewsByStep(STEP_3_DATA_UPLOADING);
                        break;

                    // Retrying after an error draws STEP_3 again, which starts a new
                    // ModeChangeTask. That task skips every stage whose flag was saved by the
                    // failed run.
                    case STEP_2_DATA_UPLOAD_ERROR:
                        initViewsByStep(STEP_3_DATA_UPLOADING);
                        break;
                    case STEP_4_FINISHED:
                        // Logs the end event and opens the main screen with the top-clearing flags
                        // once the user confirms the finished step.
                        Answers.getInstance().logCustom(new CustomEvent("ModeChangeEnd"));
                        Intent bt = new Intent(ModeChangeActivity.this, EvvoLin.class);
                        bt.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        startActivity(bt);

                        break;
                    default:
                        break;
                }
            }
        });

        //[ANALYTICS]
        Answers.getInstance().logCustom(new CustomEvent("ModeChange")
            .putCustomAttribute("Step", step)
            .putCustomAttribute("StepName", getStringOfStep(step)));

        // Uses commit, a synchronous write, so the step is stored before the screen changes.
        // Drawing STEP_4 further down removes the key again in the same call.
        SharedPreferences pref = getSharedPreferences("evvolin_pref", 0);
        pref.edit().putInt(PREF_KEY_MODE_CHANGE_STEP, step).commit();

        // While uploading, the button is hidden so the step cannot be advanced or retried until
        // the task reports back.
        if (step == STEP_3_DATA_UPLOADING) {
            lyProgressContent.setVisibility(View.VISIBLE);
            btDo.setVisibility(View.GONE);
        } else {
            lyProgressContent.setVisibility(View.GONE);
            btDo.setVisibility(View.VISIBLE);
        }


        if (step == STEP_1_REGISTER) {
            btDo.setText(getResources().getString(R.string.modechange_button_step_1_register));

            tvHelp.setVisibility(View.VISIBLE);
            tvHelp.setText(R.string.modechange_button_step1_moreinfo);
            tvHelp.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(ModeChangeActivity.this);

                    builder.setTitle(R.string.help);

                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int proportion) {
                            dialog.dismiss();
                        }
                    });

                    // The folder path is first put into the folder string resource, and that
                    // result is then placed into the help message.
                    String backupFolder = getString(R.string.legacy_db_backup_folder_s, legacyDbBackupFolder);
                    builder.setMessage(getString(R.string.modechange_step_1_help_message, backupFolder));

                    builder.show();
                }
            });

            // Called on every draw of STEP_1, including each resume. backupLegacyDbIfNeeded
            // returns early once the initial backup is done or while a backup is in progress.
            backupLegacyDbIfNeeded();

        } else if (step == STEP_2_DATA_UPLOAD) {

            btDo.setText(getResources().getString(R.string.modechange_button_step_2_sync));
            tvTitle.setText(R.string.modechange_step_2_title);
            tvDescription.setText(R.string.modechange_step_2_description);

            tvHelp.setVisibility(View.GONE);
            ivHeadImage.setImageResource(R.drawable.img_cloud);

        } else if (step == STEP_3_DATA_UPLOADING) {


            tvTitle.setText(R.string.modechange_step_3_title);
            tvDescription.setText(R.string.modechange_step_3_description);

            tvHelp.setVisibility(View.GONE);
            ivHeadImage.setImageResource(R.drawable.img_cloud);

            // Starts a task only when none exists or the previous one has finished. The current
            // baby id is read here and stays fixed for the whole run.
            if (mModeChangeTask == null || mModeChangeTask.getStatus() == AsyncTask.Status.FINISHED) {
                String targetBabyId = BabyListManager.getInstance().getCurrentBabyId();
                ModeChangeTask task = new ModeChangeTask(this.getApplicationContext(), targetBabyId);
                mModeChangeTask = task;
                task.execute();
            }

        } else if (step == STEP_4_FINISHED) {
            btDo.setText(R.string.modechange_button_step_3_complete);
            tvTitle.setText(R.string.modechange_step_finish_title);
            tvDescription.setText(R.string.modechange_step_finish_description);
            tvHelp.setVisibility(View.GONE);

            ivHeadImage.setImageResource(R.drawable.img_cloud_finished);

            // The put earlier in this method has already run, so after this line the key is absent
            // and isDoing returns false.
            pref = getSharedPreferences("evvolin_pref", 0);
            pref.edit().remove(PREF_KEY_MODE_CHANGE_STEP).commit();
        } else if (step == STEP_2_DATA_UPLOAD_ERROR) {
            btDo.setText(R.string.modechange_button_error);
            tvTitle.setText(R.string.modechange_err_title);
            String errMessage = getString(R.string.modechange_err_description);
            // With errorCode "E1", the description becomes the error text followed by " (E1)". A
            // null or empty code adds nothing.
            if (!TextUtils.isEmpty(errorCode)) {
                errMessage += " (" + errorCode + ")";
            }
            tvDescription.setText(errMessage);
            ivHeadImage.setImageResource(R.drawable.img_cloud_error);

            tvHelp.setVisibility(View.VISIBLE);
            tvHelp.setText(R.string.modechange_button_error_moreinfo);
            tvHelp.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(ModeChangeActivity.this);

                    builder.setTitle(R.string.help);

                    builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog,
                                            int proportion) {
                            dialog.dismiss();
                        }
                    });

                    builder.setNeutralButton(R.string.send_email, new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog,
                                            int proportion) {
                            // Offers a way to contact support by email from the error help dialog,
                            // then closes the dialog.
                            Util.sendEmailIntent(ModeChangeActivity.this);
                            dialog.dismiss();
                        }
                    });

                    builder.setMessage(String.format(getString(R.string.modechange_err_help)));

                    builder.show();
                }
            });
        }
    }


    /**
     * Back is ignored on every step, so the screen stays up until the flow itself moves on.
     */
    @Override
    public void onBackPressed() {
        return;
    }


    @Override
    public void onStart() {
        super.onStart();

        //[ANALYTICS]
        Util.reportAnalyticsActivityStart(this);
    }

    /**
     * Cloud mode already being enabled takes priority over any saved step and sends the screen
     * straight to the finished state. Otherwise the saved step is used, defaulting to
     * STEP_1_REGISTER on first entry.
     */
    @Override
    public void onResume() {

        // 소프트키보드가 자동으로 뜨지 않게 한다.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        super.onResume();

        int step;
        if (StatusCheckManager.isCloudModeEnabled()) {
            step = STEP_4_FINISHED;
        } else {
            SharedPreferences pref = getSharedPreferences("evvolin_pref", 0);
            step = pref.getInt(PREF_KEY_MODE_CHANGE_STEP, STEP_1_REGISTER);
        }

        // Every resume rebuilds the screen from the saved step. A saved STEP_3_DATA_UPLOADING
        // starts a new ModeChangeTask unless this screen's task is still running, and the
        // per-stage flags let it skip finished stages.
        initViewsByStep(step);

    }

    @Override
    public void onStop() {
        //[ANALYTICS]
        Util.reportAnalyticsActivityStop(this);

        super.onStop();
    }

    /**
     * cancel(false) does not interrupt the worker thread, and doInBackground does not check
     * isCancelled, so the stages keep running. AsyncTask then calls onCancelled instead of
     * onPostExecute, so neither the finished screen nor the error screen is drawn for that run.
     */
    @Override
    public void onDestroy() {
        if (mModeChangeTask != null) {
            mModeChangeTask.cancel(false);
        }
        super.onDestroy();
    }

    /**
     * Only a result code of 101 advances to STEP_2. A failure that carries a message shows a toast
     * and leaves STEP_1 on screen, and any other code does nothing. onResume follows and redraws
     * from the step that was just saved.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case ACTIVITY_RESULT_MODE_CHANGE:
                if (resultCode == RESULT_OK) {
                    initViewsByStep(STEP_2_DATA_UPLOAD);

                } else if (resultCode == RESULT_FAIL && data != null){
                    String errorMessage = data.getStringExtra(EXTRA_ERR_MESSAGE);
                    if (errorMessage != null) {
                        Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * True from the first drawn step until STEP_4_FINISHED is drawn, or while no step has been
     * saved yet. Reads only whether the key is present, not its value.
     */
    public static boolean isDoing(Context context) {
        SharedPreferences pref = context.getSharedPreferences("evvolin_pref", 0);

        return pref.contains(PREF_KEY_MODE_CHANGE_STEP);
    }

    /**
     * Runs the conversion off the main thread and reports back through publishProgress and
     * onPostExecute. As an inner class it calls outer members such as updatePercent,
     * initViewsByStep and mContext, so it holds the activity for as long as it runs.
     */
    class ModeChangeTask extends AsyncTask<Void, Integer, Boolean> {

        /**
         * Baby to which the activity import and upload are tied. It is taken when the task is
         * built and does not change during the run.
         */
        private String targetBabyId;
        Context context;

         /**
          * Code shown on the error screen. It starts empty and is overwritten by the failing
          * stage. It stays empty when a stage fails without giving a code, for example when the
          * old file was never uploaded because it is missing.
          */
         private String errorCode;

        public ModeChangeTask(
                Context context,
                String targetBabyId) {
            this.context = context;
            this.targetBabyId = targetBabyId;
            this.pref = context.getSharedPreferences("evvolin_pref", 0);

            errorCode = "";
        }

        /**
         * Same "evvolin_pref" file the activity uses for the step key, so stage flags and the step
         * share one store.
         */
        SharedPreferences pref;

        @Override
        protected void onPreExecute() {
            // Resets the bar to 0 percent, because a retry reuses the same views that a failed run
            // left partly filled.
            updatePercent(0);
        }

        /**
         * One completion flag per stage. Each is written with apply as soon as its stage succeeds,
         * so a later run reads it and skips that stage.
         */
        private static final String PREF_KEY_LEGACY_ACTIVITY_DB_CONVERTED = "pref_key_legacy_activity_db_converted";
        private static final String PREF_KEY_LEGACY_DIARY_DB_CONVERTED = "pref_key_legacy_diary_db_converted";
        private static final String PREF_KEY_LEGACY_ACTIVITY_DB_UPLOADED = "pref_key_legacy_activity_db_uploaded";
        private static final String PREF_KEY_CONVERTED_ACTIVITY_DB_UPLOADED = "pref_key_converted_activity_db_uploaded";
        private static final String PREF_KEY_CONVERTED_DIARY_DB_UPLOADED = "pref_key_converted_diary_db_uploaded";
        /**
         * In-memory copies of the flags, loaded at the start of doInBackground and not re-read
         * during the run.
         */
        boolean legacyActivityDbConverted = false;
        boolean legacyDiaryDbConverted = false;
        boolean legacyActivityDbUploaded = false;
        boolean convertedActivityDbUploaded = false;
        boolean convertedDiaryDbUploaded = false;


        /**
         * Every stage is resumable: each completed stage sets its own flag in "evvolin_pref", so
         * a retry from the error screen skips work already done. The order is fixed: back up,
         * import activity, upload activity, import diary, upload diary, delete the legacy files.
         * Each later stage runs only if `result` is still true.
         */
        @Override
        protected Boolean doInBackground(Void... params) {

            // Returns true without touching any data, so onPostExecute draws the finished screen.
            if (StatusCheckManager.isCloudModeEnabled()) {
                // Already done.
                return true;
            }

            legacyActivityDbConverted = pref.getBoolean(PREF_KEY_LEGACY_ACTIVITY_DB_CONVERTED, false);
            legacyDiaryDbConverted = pref.getBoolean(PREF_KEY_LEGACY_DIARY_DB_CONVERTED, false);
            legacyActivityDbUploaded = pref.getBoolean(PREF_KEY_LEGACY_ACTIVITY_DB_UPLOADED, false);
            convertedActivityDbUploaded = pref.getBoolean(PREF_KEY_CONVERTED_ACTIVITY_DB_UPLOADED, false);
            convertedDiaryDbUploaded = pref.getBoolean(PREF_KEY_CONVERTED_DIARY_DB_UPLOADED, false);

            ///////////////////////////////////////////////////////////////////////

            // 먼저 레거시 백업 파일이 있다면 백업 파일을 복사
             CustomEvent event = new CustomEvent("ModeChangeSync");

            // A backup copy named with AutoSave_DB is attempted only while the activity import is
            // not done. A failed or thrown copy is reported to analytics but does not stop the
            // run.
            event.putCustomAttribute("Step", "Copy Legacy Activity DB");
            if (!legacyActivityDbConverted) {
                try {
                    File activityDbFile = mContext.getDatabasePath("baby_time.db");
                    if (activityDbFile.exists()) {
                        EvvoLinDBOpenHelper dbHelper = EvvoLinDBOpenHelper.getInstance(mContext);

                        LastEventInfo lastEventInfo = dbHelper.getLastItemTime(null);
                        // Copies only when the last-item lookup returned no error and a positive
                        // time, so a database file with no readable records is not copied.
                        if (lastEventInfo != null && !lastEventInfo.hasError() && lastEventInfo.millis > 0) {
                            String backupFileName = Util.saveDailyDB(getApplicationContext(), "ConvertBackup", "AutoSave_DB", false);
                            if (backupFileName == null) {
                                Log.e(TAG, "Error: Failed to copy activity DB file!");
                                event.putCustomAttribute("Success", "false");
                            } else {
                                event.putCustomAttribute("Success", "true");
                            }
                        }
                    }
                } catch (Throwable t) {
                    Log.w(TAG, Log.getStackTraceString(t));
                    event.putCustomAttribute("Success", "false");
                }
            } else {
                event.putCustomAttribute("Success", "skip");
            }
            Answers.getInstance().logCustom(event);

            event = new CustomEvent("ModeChangeSync");

            event.putCustomAttribute("Step", "Copy Legacy Diary DB");
            // Mirrors the activity backup, but is gated on the diary import flag and on
            // isDataExist instead of the last-item time.
            if (!legacyDiaryDbConverted) {
                try {
                    File diaryDbFile = mContext.getDatabasePath("baby_time_growth.db");
                    if (diaryDbFile.exists()) {
                        GrowthDBOpenHelper growthDbhelper = GrowthDBOpenHelper.getInstance(mContext);

                        if (growthDbhelper.isDataExist()) {
                            String backupFileName = Util.saveGrowthDB(getApplicationContext(), "ConvertBackup", "AutoSave_DB", false);
                            if (backupFileName == null) {
                                Log.e(TAG, "Error: Failed to copy growth DB file!");
                                event.putCustomAttribute("Success", "false");
                            } else {
                                event.putCustomAttribute("Success", "true");
                            }
                        }
                    }
                } catch (Throwable t) {
                    Log.w(TAG, Log.getStackTraceString(t));
                    event.putCustomAttribute("Success", "false");
                }
            } else {
                event.putCustomAttribute("Success", "skip");
            }
            Answers.getInstance().logCustom(event);


            ///////////////////////////////////////////////////////////////////////

            // 다음으로는 레거시 DB를 새로운 DB로 옮긴다.
            boolean result = false;
            event = new CustomEvent("ModeChangeSync");
            event.putCustomAttribute("Step", "Import Legacy Activity DB");
            // From here on, result carries each stage's outcome to the next stage. A stage skipped
            // because its flag is set counts as success.
            if (!legacyActivityDbConverted) {

                long start = System.currentTimeMillis();
                // Imports the old activity records under targetBabyId. The flag is saved only when
                // the import reports true.
                result = ActivityRecordSyncManager.getInstance().importLegacyActivityDatabase(targetBabyId);
                if (result) {
                    pref.edit().putBoolean(PREF_KEY_LEGACY_ACTIVITY_DB_CONVERTED, true).apply();
                    event.putCustomAttribute("Success", "true");

                    CustomEvent eventActivity = new CustomEvent("ModeChange_ConvertLegacyActivity");
                    eventActivity.putCustomAttribute("time", (System.currentTimeMillis() - start)/1000);
                    Answers.getInstance().logCustom(eventActivity);
                } else {
                    event.putCustomAttribute("Success", "false");
                }
            } else {
                result = true;
                event.putCustomAttribute("Success", "skip");
            }
            Answers.getInstance().logCustom(event);

            ///////////////////////////////////////////////////////////////////////

            // 새로옮겨진 DB를 업로드
            if (result) {
                event = new CustomEvent("ModeChangeSync");
                event.putCustomAttribute("Step", "Upload ActivityRecords");
                // Records are uploaded only after the old activity database file itself has been
                // uploaded. canUpSync becomes true when that file upload succeeds now or already
                // succeeded in an earlier run.
                if (!convertedActivityDbUploaded) {

                    boolean canUpSync = false;

                    // 레거시 DB 파일을 먼저 서버에 업로드해야 기록을 전송할 수 있다.
                    if (!legacyActivityDbUploaded) {
                        try {
                            File activityDbFile = mContext.getDatabasePath("baby_time.db");
                            // If the file no longer exists and was never uploaded, canUpSync stays
                            // false and this stage fails.
                            if (activityDbFile.exists()) {
                                BackendResult<Void> uploadResult
                                        = (BackendApi.uploadLegacyDbFile("activity", activityDbFile));
                                if (uploadResult.isOk()) {
                                    canUpSync = true;
                                    pref.edit().putBoolean(PREF_KEY_LEGACY_ACTIVITY_DB_UPLOADED, true).apply();

                                    CustomEvent backupEvent = new CustomEvent("ModeChange_BackupDb");
                                    backupEvent.putCustomAttribute("success", "true");
                                    Answers.getInstance().logCustom(backupEvent);

                                } else {
                                    // A backend code, when present, becomes the shown error code.
                                    // A thrown exception in the catch below leaves errorCode
                                    // unchanged.
                                    BackendError be = uploadResult.getBackendError();
                                    if (be != null && be.getCode() != null) {
                                        errorCode = be.getCode();
                                        Log.e(TAG, "uploadLegacyDbFile error! " + be.getCode());
                                    } else {
                                        Log.e(TAG, "uploadLegacyDbFile error!");
                                    }

                                    CustomEvent backupEvent = new CustomEvent("ModeChange_BackupDb");
                                    backupEvent.putCustomAttribute("success", "false");
                                    Answers.getInstance().logCustom(backupEvent);
                                }
                            }
                        } catch (Exception e) {
                            Log.w(TAG, Log.getStackTraceString(e));
                            CustomEvent backupEvent = new CustomEvent("ModeChange_BackupDb");
                            backupEvent.putCustomAttribute("success", "false");
                            Answers.getInstance().logCustom(backupEvent);
                        }
                    } else {
                        canUpSync = true;
                        CustomEvent backupEvent = new CustomEvent("ModeChange_BackupDb");
                        backupEvent.putCustomAttribute("success", "skip");
                        Answers.getInstance().logCustom(backupEvent);
                    }


                    // Reset so that a skipped upSync, which happens when canUpSync is false,
                    // counts as a failure.
                    result = false;

                    ActivityRecordSyncManager arSyncManager = ActivityRecordSyncManager.getInstance();
                    // The sync manager is told the records are legacy data before the upload and
                    // told again once this upload stage ends.
                    arSyncManager.setUploadingLegacyData(true);

                    long start = System.currentTimeMillis();
                    if (canUpSync) {

                        ActivityRecordSyncManager.SyncResult arSyncResult =
                                arSyncManager.upSync(targetBabyId, new ActivityRecordSyncManager.ProgressCallback() {
                                    @Override
                                    public void onProgressUpdate(int progress) {
                                        // The activity upload fills the first half of the bar:
                                        // progress 60 gives (0 + 60) / 2 = 30 percent.
                                        int total = (0 * 100 + progress) / 2;
                                        publishProgress(total);
                                    }
                                }, null);
                        result = arSyncResult.isOK();
                        if (result) {
                            pref.edit().putBoolean(PREF_KEY_CONVERTED_ACTIVITY_DB_UPLOADED, true).apply();
                            event.putCustomAttribute("Success", "true");

                            CustomEvent eventActivity = new CustomEvent("ModeChange_UploadActivity");
                            eventActivity.putCustomAttribute("time", (System.currentTimeMillis() - start)/1000);
                            eventActivity.putCustomAttribute("count", arSyncResult.numSuccess);

                            Answers.getInstance().logCustom(eventActivity);

                        } else {
                            // Takes the sync manager's error code. A null code prints nothing
                            // extra on the error screen.
                            errorCode = arSyncResult.getErrorCode();
                            event.putCustomAttribute("Success", "false");
                        }
                    }
                    arSyncManager.setUploadingLegacyData(false);
                } else {
                    result = true;
                    event.putCustomAttribute("Success", "skip");
                }
                Answers.getInstance().logCustom(event);
            } else {
                // Reached when the activity import failed. The diary stages and the deletion below
                // are then skipped.
                errorCode = "FAILED_TO_CONVERT_ACTIVITY_DB";
            }


            ///////////////////////////////////////////////////////////////////////

            if (result) {
                event = new CustomEvent("ModeChangeSync");
                event.putCustomAttribute("Step", "Import Legacy Diary DB");
                if (!legacyDiaryDbConverted) {

                    long start = System.currentTimeMillis();
                    // Unlike the activity import, this takes no baby id.
                    result = DiaryRecordSyncManager.getInstance().importLegacyDiaryDatabase();
                    if (result) {
                        pref.edit().putBoolean(PREF_KEY_LEGACY_DIARY_DB_CONVERTED, true).apply();
                        event.putCustomAttribute("Success", "true");

                        CustomEvent eventActivity = new CustomEvent("ModeChange_ConvertLegacyDiary");
                        eventActivity.putCustomAttribute("time", (System.currentTimeMillis() - start)/1000);
                        Answers.getInstance().logCustom(eventActivity);

                    } else {
                        event.putCustomAttribute("Success", "false");
                    }
                } else {
                    result = true;
                    event.putCustomAttribute("Success", "skip");
                }
                Answers.getInstance().logCustom(event);


                ///////////////////////////////////////////////////////////////////////

                // 새로옮겨진 DB를 업로드
                if (result) {
                    event = new CustomEvent("ModeChangeSync");
                    event.putCustomAttribute("Step", "Upload DiaryRecords");
                    if (!convertedDiaryDbUploaded) {

                        DiaryRecordSyncManager dailySyncManager = DiaryRecordSyncManager.getInstance();
                        dailySyncManager.setUploadingLegacyData(true);

                        long start = System.currentTimeMillis();
                        DiaryRecordSyncManager.SyncResult drsyncResult =
                                dailySyncManager.upSync(new DiaryRecordSyncManager.ProgressCallback() {
                                    @Override
                                    public void onProgressUpdate(int progress) {
                                        // The diary upload fills the second half of the bar:
                                        // progress 60 gives (100 + 60) / 2 = 80 percent.
                                        int total = (1 * 100 + progress) / 2;
                                        publishProgress(total);
                                    }
                                }, null);
                        dailySyncManager.setUploadingLegacyData(false);
                        result = drsyncResult.isOK();
                        if (result) {
                            pref.edit().putBoolean(PREF_KEY_CONVERTED_DIARY_DB_UPLOADED, true).apply();
                            event.putCustomAttribute("Success", "true");

                            CustomEvent eventDiary = new CustomEvent("ModeChange_UploadDiary");
                            eventDiary.putCustomAttribute("time", (System.currentTimeMillis() - start)/1000);
                            eventDiary.putCustomAttribute("count", drsyncResult.numSuccess);

                            Answers.getInstance().logCustom(eventDiary);

                        } else {
                            errorCode = drsyncResult.getErrorCode();
                            event.putCustomAttribute("Success", "false");
                        }
                    } else {
                        result = true;
                        event.putCustomAttribute("Success", "skip");
                    }
                    Answers.getInstance().logCustom(event);
                } else {
                    // Reached when the diary import failed, so the diary upload and the deletion
                    // are skipped.
                    errorCode = "FAILED_TO_CONVERT_DIARY_DB";
                }

            }



            ///// 레거시 DB 삭제

            if (result) {
                // Deletion runs only after every earlier stage succeeded or was skipped. A failed
                // delete is only reported to analytics and does not change result.
                event = new CustomEvent("ModeChangeSync");
                event.putCustomAttribute("Step", "Delete legacy Activity DB");
                boolean deled = false;
                File activityDB = mContext.getDatabasePath("baby_time.db");
                if (activityDB.exists()) {
                    if (activityDB.delete()) {
                        deled = true;
                    }
                    event.putCustomAttribute("Success", deled ? "true" : "false");
                } else {
                    event.putCustomAttribute("Success", "skip");
                }

                Answers.getInstance().logCustom(event);

                event = new CustomEvent("ModeChangeSync");
                event.putCustomAttribute("Step", "Delete legacy Diary DB");
                boolean diaryDeled = false;
                File diaryDB = mContext.getDatabasePath("baby_time_growth.db");
                if (diaryDB.exists()) {
                    if (diaryDB.delete()) {
                        diaryDeled = true;
                    }
                    event.putCustomAttribute("Success", diaryDeled ? "true" : "false");
                } else {
                    event.putCustomAttribute("Success", "skip");
                }
                Answers.getInstance().logCustom(event);

            }


            if (result) {
                // Clears the import flags and the converted-upload flags so their keys no longer
                // linger, then records cloud mode. Later onResume calls and task runs then go
                // straight to the finished state.
                pref.edit()
                        .remove(PREF_KEY_LEGACY_ACTIVITY_DB_CONVERTED)
                        .remove(PREF_KEY_CONVERTED_ACTIVITY_DB_UPLOADED)
                        .remove(PREF_KEY_LEGACY_DIARY_DB_CONVERTED)
                        .remove(PREF_KEY_CONVERTED_DIARY_DB_UPLOADED)
                        .apply();

                StatusCheckManager.setCloudModeEnabled(true);
            }
            return result;
        }

        /**
         * Updates the progress bar with the progress published by the worker thread
         * @param values
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
            // Runs on the main thread with the percentage sent by publishProgress.
            updatePercent(values[0]);
        }

        @Override
        protected void onPostExecute(Boolean doSuccess) {
            // Draws the finished screen or the error screen. Because initViewsByStep saves the
            // step, a restart after a failure reopens the error screen, and a retry resumes from
            // the saved flags.
            if (doSuccess) {
                initViewsByStep(STEP_4_FINISHED);
            } else {
                Log.e(TAG, "Error while mode change!");
                initViewsByStep(STEP_2_DATA_UPLOAD_ERROR, errorCode);
            }
        }
    }

    /**
     * Sets the bar and its label, so 30 shows as "30%". It is called from onPreExecute and
     * onProgressUpdate on the main thread.
     */
    private void updatePercent(int percentage) {
        pbUpdating.setProgress(percentage);
        tvUploadingRate.setText(percentage + "%");
    }


    /**
     * The guard is set before the file check. When neither old file exists, no task runs and the
     * guard stays set, so later calls in this activity instance return at once.
     */
    private void backupLegacyDbIfNeeded() {
        if (mIsDoingLastLegacyBackup) return;
        SharedPreferences pref = mContext.getSharedPreferences("evvolin_pref", 0);
        if (pref.getBoolean(PREF_KEY_LEGACY_DB_INITIAL_BACKUP_DONE, false)) return;

        mIsDoingLastLegacyBackup = true;

        File activityDbFile = mContext.getDatabasePath("baby_time.db");
        File growthDbFile = mContext.getDatabasePath("baby_time_growth.db");

        if (activityDbFile.exists() || growthDbFile.exists()) {
            LegacyDbBackupTask task = new LegacyDbBackupTask(this);
            task.execute();
        }
    }

    /**
     * One-time copy of both old databases, made with the Legacy_DB name and shown behind a
     * progress dialog. It is marked done in PREF_KEY_LEGACY_DB_INITIAL_BACKUP_DONE only when both
     * copies succeed.
     */
    class LegacyDbBackupTask extends AsyncTask<Void, Integer, Boolean> {

        private ProgressDialog dialog;
        private Activity activity;
        Context context;
        SharedPreferences pref;

        public LegacyDbBackupTask(Activity act) {
            this.activity = act;
            dialog = new ProgressDialog(act);
            this.context = act.getApplicationContext();
            pref = context.getSharedPreferences("evvolin_pref", 0);
        }

        @Override
        protected void onPreExecute() {
            dialog.setMessage(activity.getString(R.string.doing_legacy_db));
            dialog.show();
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            boolean activityDbSucc = false;
            try {
                // Success is assumed up front, so a missing file or one without records counts as
                // backed up. Only a null file name or a thrown error turns it false.
                activityDbSucc = true;

                File activityDbFile = mContext.getDatabasePath("baby_time.db");
                if (activityDbFile.exists()) {
                    EvvoLinDBOpenHelper dbHelper = EvvoLinDBOpenHelper.getInstance(mContext);

                    LastEventInfo lastEventInfo = dbHelper.getLastItemTime(null);
                    if (lastEventInfo != null && !lastEventInfo.hasError() && lastEventInfo.millis > 0) {
                        String backupFileName = Util.saveDailyDB(getApplicationContext(), "ConvertBackup", "Legacy_DB", false);
                        if (backupFileName == null) {
                            activityDbSucc = false;
                            Log.e(TAG, "Error: Failed to copy activity DB file!");
                        }
                    }
                }
            } catch (Throwable t) {
                Log.w(TAG, Log.getStackTraceString(t));
                activityDbSucc = false;
            }

            boolean saveDiaryDbResult = false;
            try {
                saveDiaryDbResult = true;
                File diaryDbFile = mContext.getDatabasePath("baby_time_growth.db");
                if (diaryDbFile.exists()) {
                    GrowthDBOpenHelper growthDbhelper = GrowthDBOpenHelper.getInstance(mContext);

                    if (growthDbhelper.isDataExist()) {
                        String backupFileName = Util.saveGrowthDB(getApplicationContext(), "ConvertBackup", "Legacy_DB", false);
                        if (backupFileName == null) {
                            saveDiaryDbResult = false;
                            Log.e(TAG, "Error: Failed to copy growth DB file!");
                        }
                    }
                }
            } catch (Throwable t) {
                Log.w(TAG, Log.getStackTraceString(t));
                saveDiaryDbResult = false;
            }

            // Both copies must succeed for the done flag to be written. Otherwise the next draw of
            // STEP_1 tries the whole backup again.
            if (!activityDbSucc || !saveDiaryDbResult) {
                return false;
            }

            // commit writes synchronously on this worker thread, so the flag is stored before
            // onPostExecute runs.
            pref.edit().putBoolean(PREF_KEY_LEGACY_DB_INITIAL_BACKUP_DONE, true).commit();

            return true;
        }

        @Override
        protected void onPostExecute(Boolean doSuccess) {
            // Cleared before the liveness check, so the guard is released even when the activity
            // is no longer alive.
            mIsDoingLastLegacyBackup = false;

            if (!Util.isActivityAlive(activity)) {
                return;
            }

            // Any exception from dismiss is only logged, so the failure alert below can still be
            // shown.
            if (dialog != null && dialog.isShowing()) {
                try {
                    dialog.dismiss();
                } catch (Exception e) {
                    Log.w(TAG, Log.getStackTraceString(e));
                }
            }

            // A failure is only shown to the user. The flow itself is not blocked, and the backup
            // is retried on a later STEP_1 draw.
            if (!doSuccess) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.setMessage(R.string.failed_to_backup_legacy_db);
                builder.show();
            }
        }

    }

    /**
     * Builds a baby profile from the old settings and hands it to ProfileActivity for the baby
     * created after login. Dates become year, month and day digits in the device time zone. When
     * both dates are set, the birthday branch runs second, so was_born ends true and both dates
     * are filled.
     */
    private void changeBabyProfileTempForCreateFromOldPreference() {
        BabyProfile babyProfile = new BabyProfile();
        SettingsUtil su = SettingsUtil.getInstance();
        babyProfile.setName(su.getBabyName());
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");

        boolean birthdaySet = su.getBirthdayMillisSet();
        boolean duedateSet = su.getDueDateMillisSet();
        if (birthdaySet || duedateSet) {
            if (duedateSet) {
                babyProfile.setWas_born(false);
                babyProfile.setDue_date(format.format(new Date(su.getDueDateMillis())));
            }
            if (birthdaySet) {
                babyProfile.setWas_born(true);
                babyProfile.setBirthday(format.format(
                        new Date(su.getBirthdayMillis())));
            }
        }

        // The old stored sex value is converted by BabyListItem into the form the profile expects.
        babyProfile.setGender(BabyListItem.getBabySexFromPref(su.getBabySex()));

        ProfileActivity.putBabyProfileTempForCreateBaby(babyProfile);
    }

    /**
     * Maps step numbers to names for the analytics event. A value outside the five steps gives
     * "Unknown Step".
     */
    private String getStringOfStep(int step) {
        switch (step) {
            case STEP_1_REGISTER: return "STEP_1_REGISTER";
            case STEP_2_DATA_UPLOAD: return "STEP_2_DATA_UPLOAD";
            case STEP_2_DATA_UPLOAD_ERROR: return "STEP_2_DATA_UPLOAD_ERROR";
            case STEP_3_DATA_UPLOADING: return "STEP_3_DATA_UPLOADING";
            case STEP_4_FINISHED: return "STEP_4_FINISHED";
            default: return "Unknown Step";
        }
    }

}
