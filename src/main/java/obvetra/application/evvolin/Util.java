/*
 * Static helpers shared by screens and the home-screen widget. They cover a single shared toast,
 * alert and custom dialogs, analytics hits, device and locale checks, unit and colour conversion,
 * feeding-total text, the HTTP response cache and file work under a folder on external storage.
 * The only mutable static state is sToast, which only the toast methods touch. Most file helpers
 * log failures and return null or false instead of throwing; deleteHttpResponseCache is the
 * exception.
 */
package obvetra.application.evvolin;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.http.HttpResponseCache;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.format.DateUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.Patterns;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import obvetra.application.evvolin.backend.api.Report;
import obvetra.application.evvolin.backend.api.User;
import obvetra.application.evvolin.backend.model.UserProfile;
import obvetra.application.evvolin.dialog.ReportFeedbackDialog;
import obvetra.application.evvolin.widget.EvvoLinWidget;

/**
 * App-wide static helpers: toasts, dialogs, formatting, files and analytics.
 */
public class Util {
    private static final String TAG = "Util";

    /** Folder on external storage that holds the app's pictures, backups and exports. */
    private static final String APP_FOLDER = "baby_time";

    private static final String PREF_KEY_DEVICE_UUID = "pref_key_device_uuid";

    /** One toast is shared, so a new message replaces the one on screen. */
    private static Toast sToast;

    // ----- toasts and dialogs -----

    public static void showToast(Activity activity, String message) {
        // A long duration is the default.
        showToast(activity, message, Toast.LENGTH_LONG);
    }

    public static void showToast(Activity activity, String message, int duration) {
        // The old toast is cancelled before the new one is made, so two quick errors show only the
        // second. The toast is built on the application context, so the static field never holds
        // the activity.
        cancelToast(activity);
        sToast = Toast.makeText(activity.getApplicationContext(), message, duration);
        sToast.show();
    }

    /**
     * The toast appears at the top, moved down by yOffset pixels.
     */
    public static void showToastOnTop(Activity activity, String message, int yOffset, int duration) {
        cancelToast(activity);
        sToast = Toast.makeText(activity.getApplicationContext(), message, duration);
        // yOffset is in pixels from the top edge; callers working in dp can convert with dpToPx.
        sToast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, yOffset);
        sToast.show();
    }

    public static void cancelToast(Activity activity) {
        // Does nothing when no toast is held. Clearing the field lets the next call start fresh.
        if (sToast != null) {
            sToast.cancel();
            sToast = null;
        }
    }

    /**
     * "Please enter <field>."
     */
    public static void showToastDefaultMessage(Activity activity, String field) {
        showToast(activity, activity.getString(R.string.util_please_enter_s, field));
    }

    public static void showFailedToSyncToast(Activity activity, String errorCode) {
        showToast(activity, getStringFailedToSync(activity, errorCode));
    }

    /**
     * Takes any context (the widget service passes the application context), so it does not use
     * the shared toast.
     */
    public static void showFailedToSyncToastWithMessage(Context context, String message) {
        Toast.makeText(context.getApplicationContext(),
                getStringFailedToSyncWithMessage(context, message), Toast.LENGTH_LONG).show();
    }

    public static String getStringFailedToSync(Context context, String errorCode) {
        // A null or empty code gives the plain message; otherwise a format string joins that
        // message with the code.
        if (TextUtils.isEmpty(errorCode)) {
            return context.getString(R.string.failed_to_sync);
        }
        return context.getString(R.string.util_failed_to_sync_with_code,
                context.getString(R.string.failed_to_sync), errorCode);
    }

    public static String getStringFailedToSyncWithMessage(Context context, String message) {
        if (TextUtils.isEmpty(message)) {
            return context.getString(R.string.failed_to_sync);
        }
        // The detail message goes on a second line under the standard text.
        return context.getString(R.string.failed_to_sync) + "\n" + message;
    }

    public static void showErrorDefaultDialog(Activity activity, String message) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.error)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    public static void showSyncInfoDialog(Activity activity) {
        showMessageDialog(activity, activity.getString(R.string.sync_help),
                activity.getString(R.string.util_sync_info_message));
    }

    public static void showAppInfoDialog(Activity activity) {
        showMessageDialog(activity, activity.getString(R.string.help),
                activity.getString(R.string.util_app_info_message,
                        activity.getString(R.string.app_name), getVersionName(activity)));
    }

    public static void showOpensourceDialog(Activity activity) {
        showMessageDialog(activity, activity.getString(R.string.util_opensource_title),
                activity.getString(R.string.util_opensource_message));
    }

    public static void showCclDialog(Activity activity) {
        showMessageDialog(activity, activity.getString(R.string.util_ccl_title),
                activity.getString(R.string.util_ccl_message));
    }

    private static void showMessageDialog(Activity activity, String title, String message) {
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .show();
    }

    /**
     * On OK every "pref_key_" setting of the settings file is removed, so each one reads its
     * default again. Other keys of that file (purchase flags, migration state) stay. With
     * recreate, the calling screen is rebuilt to show the defaults.
     */
    public static void showResetPreferencesDialog(final Activity activity, final boolean recreate) {
        new AlertDialog.Builder(activity)
                .setTitle(R.string.util_reset_preferences_title)
                .setMessage(R.string.util_reset_preferences_message)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.reset, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SharedPreferences pref = activity.getSharedPreferences(SettingsUtil.SETTINGS_PREF, Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = pref.edit();
                        // The keys are copied into a list, so the loop does not walk the
                        // preferences map itself while removals are queued on the editor.
                        for (String key : new ArrayList<>(pref.getAll().keySet())) {
                            if (key.startsWith("pref_key_")) {
                                editor.remove(key);
                            }
                        }
                        // commit writes synchronously, so the removals are saved before recreate
                        // rebuilds the screen and reads the defaults.
                        editor.commit();
                        Log.i(TAG, "settings were reset");
                        if (recreate) {
                            activity.recreate();
                        }
                    }
                })
                .show();
    }

    /**
     * A 0..100 % slider; OK stores the value and reloads the home-screen widgets.
     */
    public static void showWidgetBgAlphaSettingDialog(final Activity activity) {
        final SettingsUtil settings = SettingsUtil.getInstance();
        final TextView tvValue = new TextView(activity);
        final SeekBar seekBar = new SeekBar(activity);
        seekBar.setMax(100);
        // The slider starts at the stored percentage, and its 0..100 range matches the percent
        // scale.
        seekBar.setProgress(settings.getWidgetBgAlphaPercent());
        tvValue.setText(seekBar.getProgress() + "%");
        tvValue.setGravity(Gravity.CENTER);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The label follows the slider live, but nothing is stored until OK is tapped.
                tvValue.setText(progress + "%");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        android.widget.LinearLayout layout = new android.widget.LinearLayout(activity);
        layout.setOrientation(android.widget.LinearLayout.VERTICAL);
        // 16 dp of padding on three sides, with none at the bottom because the dialog buttons sit
        // below.
        int padding = (int) dpToPx(activity, 16);
        layout.setPadding(padding, padding, padding, 0);
        layout.addView(tvValue);
        layout.addView(seekBar);

        new AlertDialog.Builder(activity)
                .setTitle(R.string.util_widget_bg_alpha_title)
                .setView(layout)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        settings.setWidgetBgAlphaPercent(seekBar.getProgress());
                        // An explicit broadcast to the widget provider with the reload action
                        // makes the widgets redraw with the new alpha.
                        Intent intent = new Intent(activity, EvvoLinWidget.class);
                        intent.setAction(EvvoLinWidget.ACTION_RELOAD);
                        activity.sendBroadcast(intent);
                    }
                })
                .show();
    }

    /**
     * Shows the change log once per new version.
     */
    public static void showChangeLog(Activity activity) {
        ChangeLog changeLog = new ChangeLog(activity);
        if (changeLog.isFirstRun()) {
            changeLog.getLogDialog(activity).show();
        }
    }

    public static void showChangeLogForce(Activity activity) {
        // Unlike showChangeLog, this shows the log whether or not this is the version's first run.
        new ChangeLog(activity).getLogDialog(activity).show();
    }

    /**
     * Asks for a reason and sends the report of a "diary" or "thread" item in the background.
     */
    public static void showReportDialog(final Activity activity, final String targetId, final String reportType) {
        final ReportFeedbackDialog dialog = new ReportFeedbackDialog(activity);
        dialog.setCancelClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setSendReportClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The reason and the note are read before dismissing, and then the report call
                // runs on its own thread, off the UI thread.
                final String reason = dialog.getReportReason().getKey();
                final String note = dialog.getOpinionString();
                dialog.dismiss();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        final boolean ok = Report.sendReport(reportType, targetId, reason, note).isOk();
                        // The result is posted back to the UI thread. The activity may have
                        // finished while the request ran, so the toast is shown only if it is
                        // still alive.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (isActivityAlive(activity)) {
                                    showToast(activity, activity.getString(ok ? R.string.util_report_sent : R.string.fail_send));
                                }
                            }
                        });
                    }
                }).start();
            }
        });
        dialog.show();
    }

    // ----- profile screens -----

    public static void showBabyProfileActivity(Activity activity) {
        showProfileActivity(activity, ProfileActivity.FRAGMENT_BABY_PROFILE);
    }

    public static void showUserProfileActivity(Activity activity) {
        showProfileActivity(activity, ProfileActivity.FRAGMENT_EDIT_USER_PROFILE);
    }

    /**
     * The "your relation to this baby was cancelled" confirmation.
     */
    public static void showDeleteRelationConfirmActivity(Activity activity) {
        showProfileActivity(activity, ProfileActivity.FRAGMENT_DISCONNECT_BABY);
    }

    private static void showProfileActivity(Activity activity, int fragmentId) {
        Intent intent = new Intent(activity, ProfileActivity.class);
        // ProfileActivity reads this extra to choose which fragment to show.
        intent.putExtra(ProfileActivity.EXTRA_FRAGMENT_ID, fragmentId);
        activity.startActivity(intent);
    }

    public static void sendEmailIntent(Activity activity) {
        // ACTION_SENDTO with a mailto URI matches only apps that handle e-mail.
        Intent intent = new Intent(Intent.ACTION_SENDTO,
                Uri.parse("mailto:" + activity.getString(R.string.util_developer_email)));
        intent.putExtra(Intent.EXTRA_SUBJECT,
                activity.getString(R.string.util_email_subject, activity.getString(R.string.app_name)));
        // The body starts with two blank lines for the user's text, followed by the app name,
        // version, Android release and device model.
        intent.putExtra(Intent.EXTRA_TEXT, "\n\n" + activity.getString(R.string.app_name) + " "
                + getVersionName(activity) + " / Android " + Build.VERSION.RELEASE + " / " + Build.MODEL);
        try {
            activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.select_gmail_app)));
        } catch (Exception e) {
            Log.w(TAG, Log.getStackTraceString(e));
            showToast(activity, activity.getString(R.string.no_activity_found_error));
        }
    }

    // ----- analytics -----

    private static Tracker getTracker(Application application) {
        // The cast needs the running Application to be MyApplication.
        return ((MyApplication) application).getTracker(MyApplication.TrackerName.APP_TRACKER);
    }

    public static void sendGAEvent(Application application, String category, String action, String label) {
        getTracker(application).send(new HitBuilders.EventBuilder()
                .setCategory(category).setAction(action).setLabel(label).build());
    }

    public static void sendGAEvent(Application application, String category, String action, String label, long value) {
        getTracker(application).send(new HitBuilders.EventBuilder()
                .setCategory(category).setAction(action).setLabel(label).setValue(value).build());
    }

    public static void sendGAScreenName(Application application, String screenName) {
        Tracker tracker = getTracker(application);
        // A screen name set on the tracker stays there and goes with later hits from the same
        // tracker too.
        tracker.setScreenName(screenName);
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    public static void reportAnalyticsActivityStart(Activity activity) {
        GoogleAnalytics.getInstance(activity).reportActivityStart(activity);
    }

    public static void reportAnalyticsActivityStop(Activity activity) {
        GoogleAnalytics.getInstance(activity).reportActivityStop(activity);
    }

    // ----- device, locale and account -----

    public static boolean isActivityAlive(Activity activity) {
        // null, finishing and destroyed activities all count as not alive.
        return activity != null && !activity.isFinishing() && !activity.isDestroyed();
    }

    public static boolean is24Format(Context context) {
        return DateFormat.is24HourFormat(context);
    }

    public static boolean isKoreanUser(Context context) {
        Locale locale = context.getResources().getConfiguration().locale;
        // Only the language is compared, so any Korean region matches.
        return "ko".equals(locale.getLanguage());
    }

    public static String getDefaultTimezoneId() {
        return TimeZone.getDefault().getID();
    }

    /**
     * A random id made on the first call and kept in the local preferences.
     */
    public static String getDeviceUUID(Context context) {
        SharedPreferences pref = context.getSharedPreferences(EvvoLin.PREF_LOCAL, Context.MODE_PRIVATE);
        String uuid = pref.getString(PREF_KEY_DEVICE_UUID, null);
        // The first call makes an id and saves it with apply, which writes in the background. The
        // value is returned at once, and later calls read back the same id.
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            pref.edit().putString(PREF_KEY_DEVICE_UUID, uuid).apply();
        }
        return uuid;
    }

    /**
     * True when the cached user profile has the admin role.
     */
    public static boolean isAdmin() {
        UserProfile profile = User.getCurrentUserFromCache();
        if (profile == null || profile.getRoles() == null) {
            return false;
        }
        for (Long role : profile.getRoles()) {
            // Null roles are skipped, because unboxing a null Long for the comparison would throw.
            if (role != null && role == User.ROLE_ID_FOR_ADMIN) {
                return true;
            }
        }
        return false;
    }

    public static boolean isEmailValid(String email) {
        // Null or empty input is rejected before the pattern is tried.
        return !TextUtils.isEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    private static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (Exception e) {
            // On failure the version text is simply blank.
            return "";
        }
    }

    // ----- units, colours and views -----

    public static float dpToPx(Context context, float dp) {
        // On a screen with density 2.0, 16 dp gives 32 px.
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
                context.getResources().getDisplayMetrics());
    }

    public static float spToPx(Context context, float sp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, sp,
                context.getResources().getDisplayMetrics());
    }

    public static int getStatusBarHeight(Resources resources) {
        // The system dimension is looked up by name, and 0 is returned when it does not exist.
        int resId = resources.getIdentifier("status_bar_height", "dimen", "android");
        return resId > 0 ? resources.getDimensionPixelSize(resId) : 0;
    }

    /**
     * "#RRGGBB" in upper case, without alpha.
     */
    public static String getColorHexString(int color) {
        // The mask drops the alpha byte and %06X pads to six digits, so 0x800000FF becomes
        // "#0000FF".
        return String.format("#%06X", 0xFFFFFF & color);
    }

    /**
     * alpha is 0..1.
     */
    public static int getColorWithAlpha(float alpha, int color) {
        // The colour's own alpha is replaced. alpha 0.5 gives round(127.5) = 128.
        int a = Math.round(alpha * 255);
        return Color.argb(a, Color.red(color), Color.green(color), Color.blue(color));
    }

    public static Drawable getTintedDrawable(Resources resources, int drawableResId, int colorResId) {
        // mutate gives this drawable its own state, so the colour filter does not tint other
        // drawables loaded from the same resource.
        Drawable drawable = resources.getDrawable(drawableResId).mutate();
        drawable.setColorFilter(resources.getColor(colorResId), PorterDuff.Mode.SRC_IN);
        return drawable;
    }

    /**
     * A disabled button shows its icon greyed out.
     */
    public static void setImageButtonEnabled(Context context, boolean enabled, ImageButton button, int iconResId) {
        button.setEnabled(enabled);
        // A fresh mutated icon is loaded on each call, so re-enabling the button shows the icon
        // without the grey filter.
        Drawable icon = context.getResources().getDrawable(iconResId).mutate();
        if (!enabled) {
            icon.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
        }
        button.setImageDrawable(icon);
    }

    /**
     * Some Samsung builds of Android 5.0/5.1 crash in the material date picker, so there the
     * picker gets a Holo dialog theme.
     */
    public static Context getSafeContextForDatePicker(Context context) {
        // Only API levels 21 and 22 get the wrapped theme; all other levels use the context as
        // given.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP
                || Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1) {
            return new ContextThemeWrapper(context, android.R.style.Theme_Holo_Light_Dialog);
        }
        return context;
    }

    public static void setTextViewHTML(Activity activity, TextView textView, String html) {
        textView.setText(Html.fromHtml(html));
        // The movement method makes links in the HTML tappable.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public static String getDateDifferFromUtcDate(Context context, long utcMillis, boolean abbrev) {
        // With abbrev the unit words are shortened. The minute resolution means spans are counted
        // in whole minutes at the smallest.
        int flags = abbrev ? DateUtils.FORMAT_ABBREV_RELATIVE : 0;
        return DateUtils.getRelativeTimeSpanString(utcMillis, System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS, flags).toString();
    }

    public static int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        int halfHeight = options.outHeight / 2;
        int halfWidth = options.outWidth / 2;
        // options must already hold the image's size from a bounds-only decode. The factor doubles
        // while both halved sides, divided by it, still reach the requested size. For a 4000x3000
        // image and a 1000x750 request, the halves are 2000x1500: factor 1 passes, 2 passes (750
        // >= 750, 1000 >= 1000), 4 fails, so 4 is returned.
        while ((halfHeight / inSampleSize) >= reqHeight && (halfWidth / inSampleSize) >= reqWidth) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

    // ----- amounts -----

    public static String getStringOfAmount(float amount, String unit) {
        // A null unit gives the number alone.
        return UnitUtils.getStandardValueString(amount) + (unit == null ? "" : unit);
    }

    /**
     * One HTML line per feeding type: breast feeding in minutes, bottles in the volume unit and
     * weaning food in the weaning unit.
     */
    public static String getStringOfNursingHash(Context context, HashMap<String, Float> totals) {
        return TextUtils.join("<br>", getNursingParts(context, totals, true));
    }

    /**
     * The same totals on one line, without labels.
     */
    public static String getStringOfNursingHashSmall(Context context, HashMap<String, Float> totals) {
        return TextUtils.join(" / ", getNursingParts(context, totals, false));
    }

    /**
     * The parts always follow this fixed order, whatever the map's order, and absent keys are
     * skipped. An empty map gives an empty list, which joins to "".
     */
    private static ArrayList<String> getNursingParts(Context context, Map<String, Float> totals, boolean withLabel) {
        ArrayList<String> parts = new ArrayList<>();
        Float value = totals.get("breast_feeding");
        if (value != null) {
            parts.add(label(context, R.string.mother_milk, withLabel)
                    + context.getString(R.string.n_minutes, Math.round(value)));
        }
        value = totals.get("pumped_milk");
        if (value != null) {
            parts.add(label(context, R.string.mother_milk_bottle, withLabel)
                    + UnitUtils.getStringOfValueOfVolume(value) + UnitUtils.getVolumeUnit(context));
        }
        value = totals.get("dried_milk");
        if (value != null) {
            parts.add(label(context, R.string.dry_milk, withLabel)
                    + UnitUtils.getStringOfValueOfVolume(value) + UnitUtils.getVolumeUnit(context));
        }
        value = totals.get("weaning");
        if (value != null) {
            parts.add(label(context, R.string.food, withLabel)
                    + UnitUtils.getStringOfValueOfWeaning(value) + UnitUtils.getWeaningUnit(context));
        }
        return parts;
    }

    private static String label(Context context, int resId, boolean withLabel) {
        // A bold label followed by a space, which renders as bold only when the text goes through
        // Html.fromHtml.
        return withLabel ? "<b>" + context.getString(resId) + "</b> " : "";
    }

    // ----- notifications and HTTP cache -----

    public static void createDefaultNotificationChannel(Context context) {
        NotificationHelper.createChannel(context, Constant.DEFAULT_NOTIFICATION_CHANNEL_ID,
                context.getString(R.string.notification));
    }

    public static void installHttpResponseCache(File cacheDir, long maxSize) {
        try {
            // The cache lives in an "http" subfolder; if installing it fails, the app runs on
            // without a cache.
            HttpResponseCache.install(new File(cacheDir, "http"), maxSize);
        } catch (IOException e) {
            Log.w(TAG, "HTTP response cache installation failed: " + e);
        }
    }

    public static void deleteHttpResponseCache() throws IOException {
        // getInstalled returns null when no cache was installed, and then nothing is deleted.
        HttpResponseCache cache = HttpResponseCache.getInstalled();
        if (cache != null) {
            cache.delete();
        }
    }

    // ----- files -----

    private static File getAppFolder() {
        return new File(Environment.getExternalStorageDirectory(), APP_FOLDER);
    }

    /**
     * Keeps the gallery from listing the pictures in the app's folder.
     */
    public static void createNoMediaFile() {
        try {
            File dir = getAppFolder();
            // createNewFile leaves an existing .nomedia file untouched.
            dir.mkdirs();
            new File(dir, ".nomedia").createNewFile();
        } catch (Exception e) {
            Log.w(TAG, "createNoMediaFile failed: " + e);
        }
    }

    public static void copyFile(Context context, File source, File target) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(source);
            out = new FileOutputStream(target);
            byte[] buffer = new byte[8192];
            int read;
            // The loop stops when read returns -1 at the end of the source.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            // A failure is only logged and the caller is not told, which is why saveDB compares
            // sizes afterwards.
            Log.e(TAG, "copyFile failed: " + Log.getStackTraceString(e));
        } finally {
            // Both streams are closed even if opening one of them failed; null streams are
            // skipped.
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                Log.w(TAG, e.toString());
            }
        }
    }

    public static boolean deleteFile(String path) {
        // Null or empty paths give false, as do files that do not exist.
        return !TextUtils.isEmpty(path) && new File(path).delete();
    }

    /**
     * Deletes the files in dir, and in its sub folders too with recursive. The folders stay.
     */
    public static void deleteAllFiles(File dir, boolean recursive) {
        File[] files = dir.listFiles();
        // listFiles returns null when dir is not a folder or cannot be read.
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                if (recursive) {
                    // The sub folder's files are removed, but the folder itself stays.
                    deleteAllFiles(file, true);
                }
            } else {
                file.delete();
            }
        }
    }

    /**
     * Writes into <app folder>/subFolder/fileName and returns the file path, or null on failure.
     */
    public static String writeBytesToFile(byte[] bytes, String subFolder, String fileName) {
        File dir = new File(getAppFolder(), subFolder);
        // The folder is created first, so opening the file does not fail on a missing path.
        dir.mkdirs();
        File file = new File(dir, fileName);
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write(bytes);
            // The path is returned only after the write succeeds; the stream is closed in finally
            // in both cases.
            return file.getAbsolutePath();
        } catch (IOException e) {
            Log.e(TAG, "writeBytesToFile failed: " + Log.getStackTraceString(e));
            return null;
        } finally {
            closeQuietly(out);
        }
    }

    public static String getPathFromUri(Context context, Uri uri) {
        // Content URIs are resolved through the MediaStore data column. Other schemes, or a query
        // that finds no row, fall back to the URI's own path.
        if ("content".equals(uri.getScheme())) {
            Cursor cursor = context.getContentResolver().query(uri,
                    new String[]{MediaStore.Images.Media.DATA}, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        return cursor.getString(0);
                    }
                } finally {
                    // The cursor is closed even when the method returns from inside the try.
                    cursor.close();
                }
            }
        }
        return uri.getPath();
    }

    /**
     * Copies the legacy daily-record database to <app folder>/subFolder.
     * @return the backup file name, or null if it could not be written
     */
    public static String saveDailyDB(Context context, String subFolder, String name, boolean withTime) {
        return saveDB(context, "baby_time.db", subFolder, name, withTime);
    }

    public static String saveGrowthDB(Context context, String subFolder, String name, boolean withTime) {
        return saveDB(context, "baby_time_growth.db", subFolder, name, withTime);
    }

    private static String saveDB(Context context, String dbName, String subFolder, String name, boolean withTime) {
        File source = context.getDatabasePath(dbName);
        // Without a source database nothing is written and null is returned.
        if (!source.exists()) {
            return null;
        }
        String fileName = name + "_" + dbName;
        if (withTime) {
            // The time prefix comes first, so name "backup" gives
            // "yyyyMMdd_HHmmss_backup_baby_time.db".
            fileName = new SimpleDateFormat("yyyyMMdd_HHmmss_", Locale.US).format(new Date()) + fileName;
        }
        File dir = new File(getAppFolder(), subFolder);
        dir.mkdirs();
        File target = new File(dir, fileName);
        copyFile(context, source, target);
        // copyFile does not report errors, so the copy counts as good only if it exists and
        // matches the source in length.
        if (!target.exists() || target.length() != source.length()) {
            Log.e(TAG, "saveDB failed: " + target.getAbsolutePath());
            return null;
        }
        // Returns the file name alone, not the full path.
        return fileName;
    }
}
