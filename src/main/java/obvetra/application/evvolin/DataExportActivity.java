/*
 * Lets the user export one kind of baby data (daily record, daily statistics or growth diary) for
 * a chosen month, and saves it as a file in a folder on external storage. The screen has two
 * panels: a data-type picker and a month picker. isTypeSelectionShown decides whether back and
 * toolbar navigation close the screen or return to the type picker. showDataMonthSelection fills
 * mMonthList, wires the month, folder and export buttons, and starts DataExportTask. That task
 * calls BackendApi.exportData off the main thread and then shows a result dialog, which on success
 * offers to share the file by email. Storage permission is requested on create, and a denial
 * closes the screen.
 */
package obvetra.application.evvolin;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v4.content.FileProvider;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import obvetra.application.evvolin.backend.api.BabyListManager;
import obvetra.application.evvolin.backend.api.BackendApi;
import obvetra.application.evvolin.backend.api.BackendResult;
import obvetra.application.evvolin.backend.model.BabyProfileResult;
import obvetra.application.evvolin.backend.model.DataExportParams;
import obvetra.application.evvolin.backend.model.DataExportResult;
import obvetra.application.evvolin.model.BabyListItem;

public class DataExportActivity extends BaseActivityWithToolbar {
    public static final String TAG = "DataExportActivity";
    /**
     * Export type chosen on the type panel; set by showDataMonthSelection and cleared back to null
     * by showDataTypeSelection.
     */
    private DataExportParams.ExportDataType mDataType;
    /**
     * SystemClock.elapsedRealtime of the last accepted Download confirmation; used to drop
     * repeated taps that come within one second.
     */
    private long mLastClickTime = 0;
    /**
     * Index into mMonthList of the month to export; 0 is the current month, and it is reset to 0
     * each time the month panel is built.
     */
    private int mIndexOfSelectedMonth;
    /**
     * Months available for export, newest first, rebuilt on every entry to the month panel.
     */
    private ArrayList<MonthInfo> mMonthList;

    public static Intent newIntent(Activity activity) {
        Intent intent = new Intent(activity, DataExportActivity.class);
        // SINGLE_TOP reuses an instance already at the top of the task instead of stacking a
        // second export screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return intent;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Util.sendGAScreenName(getApplication(), getClass().getSimpleName());
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(R.string.pref_export_data_category_title);
        Toolbar toolbar = getToolbar();
        if (toolbar != null) {
            // Toolbar navigation mirrors onBackPressed: it leaves only from the type panel, and
            // otherwise returns to it.
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(isTypeSelectionShown == true) {
                        finish();
                    } else{
                        showDataTypeSelection();
                    }
                }
            });
        }
        // Start on the type panel so that mDataType is null and isTypeSelectionShown is true
        // before any button can be tapped.
        showDataTypeSelection();

        findViewById(R.id.btDailyRecord).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDataMonthSelection(DataExportParams.ExportDataType.ACTIVITY);
            }
        });
        findViewById(R.id.btDailyStat).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDataMonthSelection(DataExportParams.ExportDataType.STAT);
            }
        });
        findViewById(R.id.btGrowthDiary).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDataMonthSelection(DataExportParams.ExportDataType.DIARY);
            }
        });



        // Granting needs no action because the buttons are already wired; denial finishes the
        // activity, since the export folder lives on external storage.
        PermissionListener permissionlistener = new PermissionListener() {
            @Override
            public void onPermissionGranted() {
            }

            @Override
            public void onPermissionDenied(ArrayList<String> deniedPermissions) {
                finish();
            }
        };

        // Requests read and write external storage, with a rationale message and a shortcut to the
        // settings screen if the user refuses.
        TedPermission.with(this)
                .setPermissionListener(permissionlistener)
                .setRationaleMessage(getString(R.string.permission_access_data_export_title))
                .setDeniedMessage(getString(R.string.permission_access_denied_message))
                .setPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .setGotoSettingButtonText(R.string.settings)
                .check();
    }

    @Override
    public void onStart() {
        super.onStart();
        Util.reportAnalyticsActivityStart(this);
    }

    @Override
    public void onStop() {
        Util.reportAnalyticsActivityStop(this);
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        // From the month panel, back returns to the type panel instead of leaving the activity.
        if(isTypeSelectionShown == true) {
            super.onBackPressed();
        } else{
            showDataTypeSelection();
        }
    }

    /**
     * True while the type panel is visible; toggled only by showDataTypeSelection and
     * showDataMonthSelection.
     */
    private boolean isTypeSelectionShown;

    private void showDataTypeSelection () {
        findViewById(R.id.lySelectDataType).setVisibility(View.VISIBLE);
        findViewById(R.id.lySelectDataMonth).setVisibility(View.GONE);
        // Clearing the type means a stale choice can't leak into the next month panel.
        mDataType = null;
        isTypeSelectionShown = true;
    }

    /**
     * Maps an export type to its display-name string resource; it returns -1 for any type other
     * than the three handled. It is static so DataExportTask can call it too.
     */
    private static int getTypeNameResId(DataExportParams.ExportDataType type) {
        int typeNameResId = -1;
        switch (type) {
            case ACTIVITY:
                typeNameResId = R.string.daily_record;
                break;
            case STAT:
                typeNameResId = R.string.daily_stat;
                break;
            case DIARY:
                typeNameResId = R.string.growth_diary;
                break;
        }
        return typeNameResId;
    }

    private void showDataMonthSelection (final DataExportParams.ExportDataType type) {
        mDataType = type;
        isTypeSelectionShown = false;
        mMonthList = new ArrayList();
        mIndexOfSelectedMonth = 0;
        findViewById(R.id.lySelectDataType).setVisibility(View.GONE);
        findViewById(R.id.lySelectDataMonth).setVisibility(View.VISIBLE);
        int typeNameResId = getTypeNameResId(type);
        // The export always targets the baby currently selected in BabyListManager.
        final BabyListItem babyListItem = BabyListManager.getInstance().getCurrentBabyListItem();
        String selectedDataType = String.format(getString(R.string.s_of_s), babyListItem.getBabyName(), getString(typeNameResId));
        ((TextView)findViewById(R.id.tvSelectedDataType)).setText(selectedDataType);


        final BabyProfileResult babyProfileResult = babyListItem.getBabyProfileResult();
        if(babyProfileResult != null) {
            Calendar calendarBirth = Calendar.getInstance();
            // Birth time is moved to the start of its day and then to the first of its month; a
            // birth on 17 March becomes 1 March at day start.
            calendarBirth.setTimeInMillis(EvvoLinUtils.getStartMillisFromDayMillis(babyProfileResult.getBirthMillisInCurrentTimezone()));
            calendarBirth.set(Calendar.DAY_OF_MONTH, 1);
            Log.d(TAG, "calendarBirth:" + EvvoLinUtils.getTimeStringFromMillis(getApplicationContext(), calendarBirth.getTimeInMillis(), false));

            Calendar calendarNow = Calendar.getInstance();
            // Today is normalized the same way, so both calendars compare whole months.
            calendarNow.setTimeInMillis(EvvoLinUtils.getStartMillisFromDayMillis(System.currentTimeMillis()));
            calendarNow.set(Calendar.DAY_OF_MONTH, 1);
            // A birth month later than the current month can't give a month range, so the user is
            // told to check the birthday and sent back to the type panel.
            if(calendarBirth.after(calendarNow)) {// user entered wrong birthday
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.check_birthday);
                builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
                builder.show();
                showDataTypeSelection();
                return;
            }

            Util.sendGAEvent(getApplication(), TAG, "Click Button", type.toString());
            // Build the month list from the current month back to the baby's birth month

            for(int count = 0; count < 72             //          //72 months , maximum 6 years
                        && calendarNow.getTimeInMillis() >= calendarBirth.getTimeInMillis()
                        ; ++count) {
                // Each pass adds the month label and then steps back one month. It stops after 72
                // entries or once the month falls before the birth month. Because both dates are
                // on day 1, the birth month itself is included: with birth in March and now in
                // May, the list is May, April, March. The check above makes sure the list has at
                // least one entry.
                String yyyymm = new SimpleDateFormat("MMM yyyy").format(calendarNow.getTime());
                // Since count equals the current size, add(count, ...) simply appends.
                mMonthList.add(count, new MonthInfo(calendarNow.getTimeInMillis(), yyyymm));
                calendarNow.add(Calendar.MONTH, -1);
            }
            final Button btSelectDataExportMonth = (Button) findViewById(R.id.btSelectDataExportMonth);
            // The button starts on the newest month, matching mIndexOfSelectedMonth = 0.
            btSelectDataExportMonth.setText(mMonthList.get(0).yyyymm);
            btSelectDataExportMonth.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Util.sendGAEvent(getApplication(), TAG, "Click Button", "Select Month");
                    // Labels are rebuilt on each tap, and the dialog pre-checks the month
                    // currently stored in mIndexOfSelectedMonth.
                    String [] items = new String[mMonthList.size()];
                    for (int index = 0; index < mMonthList.size(); ++index) {
                        items[index] = mMonthList.get(index).yyyymm;
                    }
                    AlertDialog.Builder builder = new AlertDialog.Builder(DataExportActivity.this);
                    builder.setTitle(getString(R.string.select_month_to_export_data));
                    builder.setSingleChoiceItems(items, mIndexOfSelectedMonth, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int item) {
                            Log.d(TAG, "Clicked: [" + item + "] " + mMonthList.get(item));
                            btSelectDataExportMonth.setText(mMonthList.get(item).yyyymm);
                            // Storing the index is what lets the export button pick up this choice
                            // later.
                            mIndexOfSelectedMonth = item;
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                }
            });
            // Files go under baby_time/Export/<type name> on external storage. The mkdirs result
            // is ignored, and the folder is created again before it is opened.
            final String downloadFolder = Environment.getExternalStorageDirectory() + File.separator + "baby_time" + File.separator + "Export" + File.separator + mDataType.toString();
            File fileFolder = new File(downloadFolder);
            fileFolder.mkdirs();

            TextView tvDownloadFolder = (TextView)findViewById(R.id.tvDownloadFolder);
            tvDownloadFolder.setText(getString(R.string.download_folder__s, downloadFolder));
            tvDownloadFolder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Asks any app that handles the "resource/folder" type to show the folder; if
                    // none exists, the ActivityNotFoundException becomes a toast.
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    Uri mydir = Uri.parse(downloadFolder);
                    intent.setDataAndType(mydir, "resource/folder");
                    try {
                        File fileFolder = new File(downloadFolder);
                        fileFolder.mkdirs();
                        startActivity(intent);
                    } catch (ActivityNotFoundException ex) {
                        Util.showToast(DataExportActivity.this, getString(R.string.no_activity_found_error));
                    }
                }
            });

            // The export asks for confirmation naming the baby and the month before doing any
            // work.
            findViewById(R.id.btExportData).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Util.sendGAEvent(getApplication(), TAG, "Click Button", "Start Download");
                    String yyyymm = mMonthList.get(mIndexOfSelectedMonth).yyyymm;
                    String yyyymmDownloadDataStr = String.format(getString(R.string.do_you_want_to_download_data_s_of_s), babyListItem.getBabyName(), yyyymm);
                    AlertDialog.Builder builder = new AlertDialog.Builder(DataExportActivity.this);
                    builder.setMessage(yyyymmDownloadDataStr);
                    builder.setPositiveButton(R.string.download, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Debounce: a confirmation accepted at 5000 ms makes one at 5600 ms
                            // (600 ms gap) be skipped, while one at 6100 ms passes.
                            final long MIN_CLICK_INTERVAL = 1000;
                            long currentClickTime = SystemClock.elapsedRealtime();
                            long elapsedTime = currentClickTime - mLastClickTime;
                            if (elapsedTime < MIN_CLICK_INTERVAL) {
                                Log.w(TAG, "skip because of rapid duplicated click");
                                return;
                            }
                            mLastClickTime = currentClickTime;
                            Util.sendGAEvent(getApplication(), TAG, "Click Button", "Start Download Task");

                            // The range runs from the start of the birth day to the first-of-month
                            // millis of the chosen month.
                            long startMillis = EvvoLinUtils.getStartMillisFromDayMillis(babyProfileResult.getBirthMillisInCurrentTimezone());
                            DataExportParams param = new DataExportParams(mDataType, babyListItem.getBabyId(), startMillis, mMonthList.get(mIndexOfSelectedMonth).millis);
                            param.setTimezone(Util.getDefaultTimezoneId()); // send current phone timezone.
                            param.setLang(getResources().getConfiguration().locale.getLanguage());
                            // Only diary exports carry the birth-base-day setting.
                            if (mDataType == DataExportParams.ExportDataType.DIARY) {
                                param.setBirthBaseDay(SettingsUtil.getInstance().getBirthBaseDayInt());
                            }
                            String babyNameCleaned = babyListItem.getBabyName();
                            // Each entry is a regex pattern for replaceAll. "\\\\" matches one
                            // backslash, and the bracketed forms make *, ? and | literal. Every
                            // match becomes "_", so "A/B:C" turns into "A_B_C".
                            final String [] FORBIDDEN_FILENAME_CHARARRS = {"\\\\", "/", ":", "[*]", "[?]", "\"","<", ">", "[|]"};    //\ / : * ? " < > |
                            for (String forbiddenChar: FORBIDDEN_FILENAME_CHARARRS) {
                                babyNameCleaned = babyNameCleaned.replaceAll(forbiddenChar, "_");
                            }
                            // The file name is the type prefix, the cleaned name, "_", the param's
                            // year-month and the type extension, placed in the download folder.
                            String filenameNew = mDataType.getPrefix() + babyNameCleaned + "_" + param.getYm() + mDataType.getExtension();
                            File file = new File(downloadFolder, filenameNew);

                            // A new task runs for each accepted confirmation, and it writes into
                            // the file chosen here.
                            new DataExportTask(DataExportActivity.this, file).execute(param);
                        }
                    });
                    builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                }
            });
        } else {
            Log.e(TAG, "babyProfileResult is null!", new Exception());
        }
    }

     @Override
    protected int getLayoutResId() {
        return R.layout.activity_data_export;
    }

    /**
     * One selectable month: millis is the start of its first day, and yyyymm holds the "MMM yyyy"
     * label shown to the user.
     */
    class MonthInfo {
        public long millis;
        public String yyyymm;

        public MonthInfo(long millis, String yyyymm) {
            this.millis = millis;
            this.yyyymm = yyyymm;
        }
    }

    /**
     * Runs one export in the background behind a progress dialog, then reports success or failure
     * in an alert on the activity it was given.
     */
    static class DataExportTask extends AsyncTask<DataExportParams, Integer, Boolean> {
        private Activity activity;
        private Context context;
        private ProgressDialog dialog;
        private File file;
        private String typeName;
        private String errorMessage;

        public DataExportTask(Activity activity, File file) {
            this.activity = activity;
            // The progress dialog is built from the activity at construction, which happens on the
            // UI thread before execute.
            this.dialog = new ProgressDialog(activity);
            this.context = this.activity.getApplicationContext();
            this.file = file;
        }

        @Override
        protected void onPreExecute() {
            dialog.setMessage(activity.getString(R.string.downloading));
            dialog.show();
        }

        @Override
        protected Boolean doInBackground(DataExportParams... variableParams) {
            // Only the first parameter is used; the activity always passes exactly one.
            DataExportParams params = variableParams[0];
            // The backend call is given the target file, and its result decides the Boolean
            // returned to onPostExecute.
            BackendResult<DataExportResult> backendResult = BackendApi.exportData(params, file);
            int typeNameResId = getTypeNameResId(params.getExportDataType());
            // The type name is resolved here so the email subject built later can use it.
            typeName = activity.getApplicationContext().getString(typeNameResId);
            if (backendResult.isOk()) {
                return Boolean.TRUE;
            } else {
                // A failure with a result body is shown as the error code's message resource;
                // without one, the raw backend error code string is shown.
                DataExportResult result = backendResult.getData();
                if (result != null) {
                    Log.d(TAG, "ErrorCode=" + result.getErrorCode());
                    errorMessage = context.getString(result.getErrorCode().getMessageResId());
                } else {
                    errorMessage = backendResult.getBackendError().getCode();
                }
                return Boolean.FALSE;
            }
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // If the activity is gone by the time the export finishes, no dialogs are shown.
            if (Util.isActivityAlive(activity) == false) {
                return;
            }
            if (dialog != null && dialog.isShowing()) {
                // A failure to dismiss the progress dialog is logged instead of propagated, so the
                // result dialog still appears.
                try {
                    dialog.dismiss();
                } catch (Exception ex) {
                    Log.w(TAG, Log.getStackTraceString(ex));
                }
            }
            String resultMessage = "";
            if (success) {
                resultMessage = String.format(context.getString(R.string.download_completed_and_file_path_s), file.getAbsolutePath());
                // Scanning the new file adds it to the media store so other apps can see it.
                MediaScannerConnection.scanFile(activity.getApplicationContext(), new String[]{file.getAbsolutePath()}, null, null);
                Util.sendGAEvent(activity.getApplication(), TAG, "Click Button", "Show Download Success");
            } else {
                resultMessage = String.format(context.getString(R.string.download_failed_and_error_message_s), errorMessage);
                Util.sendGAEvent(activity.getApplication(), TAG, "Click Button", "Show Download Fail");
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
            builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.dismiss();
                }
            });
            if (success) {
                // The email option appears only after success, since only then does the file exist
                // to attach.
                builder.setNeutralButton(activity.getString(R.string.send_email), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                        intent.putExtra(Intent.EXTRA_SUBJECT, activity.getApplicationContext().getString(R.string._evvolin_share_) + " " + typeName + " " + file.getName());
                        intent.putExtra(Intent.EXTRA_TEXT, activity.getApplicationContext().getString(R.string.attached_file) + ": " + file.getAbsolutePath());
                        // The file is shared through a content URI from the app's FileProvider;
                        // the authority string must match the provider declared in the manifest.
                        Uri fileUri = FileProvider.getUriForFile(activity,
                                "obvetra.application.evvolin.fileprovider", file);
                        // Gives the chosen mail app temporary read access to the attached URI.
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        intent.putExtra(Intent.EXTRA_STREAM, fileUri);
                        intent.setType("text/plain");
                        // A chooser lets the user pick the mail app to send with.
                        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.select_gmail_app)));
                    }
                });
            }
            builder.setMessage(resultMessage);
            builder.show();

        }
    }

}
