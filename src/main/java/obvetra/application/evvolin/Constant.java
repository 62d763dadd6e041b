/*
 * Gathers app-wide constants in static members: a shared HTTP transport and a per-platform JSON
 * factory for Google API client calls, an audience string built from the web client id, preference
 * and intent-extra key strings, time spans in milliseconds, folder and file name prefixes, and
 * alarm and notification ids. The only members with runtime behaviour are the transport, built
 * once when the class loads, and the factory method, which checks the SDK level on each call.
 * Everything else is a compile-time literal or a value derived from another constant here.
 */
package obvetra.application.evvolin;

import android.os.Build;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.extensions.android.json.AndroidJsonFactory;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;

public class Constant {

    /**
     * A single transport is created at class initialisation and the same instance is handed to
     * every caller that reads this field.
     */
    public static final HttpTransport HTTP_TRANSPORT = AndroidHttp.newCompatibleTransport();

    /**
     * Returns a new factory on every call rather than caching one. On API level 11 (Honeycomb) or
     * later it uses the Android JSON factory; on older devices it falls back to the Gson-based
     * factory.
     */
    public static final JsonFactory getJsonFactory() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            return new AndroidJsonFactory();
        } else {
            return new GsonFactory();
        }
    }

    public static final String WEB_CLIENT_ID = "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com";
    /**
     * Built by concatenation from WEB_CLIENT_ID, so changing the client id changes the audience
     * too; the result is the "server:client_id:" prefix followed by the full id.
     */
    public static final String AUDIENCE = "server:client_id:" + WEB_CLIENT_ID;

    public static final String PREF_KEY_LAST_ITEM_MILLIS = "last_item_millis";
    public static final String PREF_KEY_LAST_ITEM_TYPE = "last_item_type";
    public static final String PREF_KEY_LAST_MOTHER_MILK_BOTTLE_FEED_MILLIS = "last_mother_milk_bottle_feed_millis";
    public static final String PREF_KEY_LAST_DRY_MILK_FEED_MILLIS = "last_dry_milk_feed_millis";

    /**
     * The L suffix keeps each product in long arithmetic: a minute is 60,000, an hour 3,600,000
     * and a day 86,400,000 milliseconds.
     */
    public static final long TIME_MIN_MILLIS = 60 * 1000L;
    public static final long TIME_HOUR_MILLIS = TIME_MIN_MILLIS * 60L;
    public static final long TIME_DAY_MILLIS = TIME_HOUR_MILLIS * 24L;
    /**
     * The month length is a fixed literal, not a multiple of TIME_DAY_MILLIS. The year is twelve
     * of these months, so TIME_YEAR_MILLIS = 31,556,925,972.
     */
    public static final long TIME_MONTH_MILLIS = 2629743831L;
    public static final long TIME_YEAR_MILLIS = TIME_MONTH_MILLIS * 12L;

    public static final float TOOLBAR_SHOW_THRESHOLD = 70.0f;
    public static final float TOOLBAR_HIDE_THRESHOLD = 10.0f;

    public static final String PKG_NAME_OF_1ST_APP = "obvetra.application.evvolin";
    public static final String PKG_NAME_OF_2ND_APP = "obvetra.application.evvolin_2nd";

    public static final String GROWTH_MODE_PAST = "mode_past";
    public static final String GROWTH_MODE_TODAY = "mode_today";
    public static final String GROWTH_TYPE_CREATE = "type_create";
    public static final String GROWTH_TYPE_EDIT = "type_edit";
    public static final String GROWTH_TYPE_DETAIL = "type_detail";
    public static final String GROWTH_TYPE_OTHER = "type_other";
    public static final String EXTRA_DAYS = "days";
    public static final String EXTRA_GROWTH_MODE = "extra_mode";
    public static final String EXTRA_GROWTH_TYPE = "extra_type";
    public static final String EXTRA_VACCINE_ID = "extra_vaccine_id";
    public static final String EXTRA_VACCINE_INDEX = "extra_vaccine_index";
    public static final String EXTRA_VACCINE_TOTAL_INDEX = "extra_vaccine_total_index";
    public static final String EXTRA_VACCINE_NAME = "extra_vaccine_name";
    public static final String EXTRA_THREAD_OID = "extra_thread_oid";
    public static final String EXTRA_THREAD_WRITE_MODE = "extra_thread_write_mode";
    public static final String EXTRA_BABY_ID = "extra_baby_id";

    public static final String APP_FOLDER_PREFIX = "baby_time";
    public static final String APP_IMAGE_PREFIX = "image";
    public static final String APP_FILE_PREFIX = "evvolin";

    public static final String FOLDER_FOR_IMAGES = "Images";
    public static final String FOLDER_FOR_AUTO_BACKUP = "AutoBackup";
    public static final String FOLDER_FOR_DIARY_BACKUP = "DiaryBackup";
    public static final String FOLDER_FOR_CONVERT_BACKUP = "ConvertBackup";
    public static final String FOLDER_FOR_EXPORT = "Export";
    public static final String FOLDER_FOR_BABY_PROFILE_IMAGE_CACHE = "BabyProfileImage";
    public static final String FOLDER_FOR_TEMP = "Temp";

    public static final String ALARM_MSG_KEY = "alarm_msg_type";
    public static final int ALARM_MSG_KEY_VACCINE_COMPLETE = 100;
    public static final int ALARM_MSG_KEY_VACCINE_MODIFY_CANCEL = 101;

    /**
     * All ids in this block are distinct ints; a new notification id should not reuse any of them.
     */
    public static final int NOTIFICATION_ID_BASE_FOR_WIDGET_HUNGRY_NOTIFICATION = 30001;
    public static final int NOTIFICATION_ID_FOR_TIME_ALARM_COMPLETED = 30010;
    public static final int NOTIFICATION_ID_FOR_TIME_ALARM_ADDED = 30011;
    public static final int NOTIFICATION_ID_FOR_VACCINE_ALARM_ADDED = 40104;
    public static final int NOTIFICATION_ID_FOR_WIDGET_REFRESH = 40103;

    public static final String DEFAULT_NOTIFICATION_CHANNEL_ID = "default_notification_channel_id";
    public static final String DEFAULT_NOTIFICATION_CHANNEL_NAME = "EvvoLin";

    /**
     * A FileProvider builds content URIs only for an authority that matches the provider declared
     * in the manifest.
     */
    public static final String FILE_PROVIDOR_AUTHORITY = "obvetra.application.evvolin.fileprovider";
    public static final String CAFE_URL = "http://cafe.example/community";
    public static final String CAFE_URL_OLD = "http://forum.example/community";

    public static final String DB_MIME_TYPE = "application/x-sqlite3";
}
