/*
 * Holds the backend state and the request code shared by the app's backend features. init opens a
 * private preferences store and the managers; every static helper then reads mPref, so init must
 * run first. Each request goes through openConnection (URL remapping and timeouts), then the token
 * cookie or bearer header, an optional body and readReply, which records the status, saves any
 * returned token and fills an HttpResult or a file. An IOException becomes a result with errorCode
 * -1. Export and legacy upload wrap these calls into BackendResult objects. The error helpers send
 * an invalid token to CheckLoginTask, which picks the next setup screen on a worker thread and
 * opens it on the main thread.
 */
package obvetra.application.evvolin.backend.api;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;

import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import obvetra.application.evvolin.Constant;
import obvetra.application.evvolin.EvvoLinUtils;
import obvetra.application.evvolin.LoginIntroActivity;
import obvetra.application.evvolin.ModeChangeActivity;
import obvetra.application.evvolin.ProfileActivity;
import obvetra.application.evvolin.R;
import obvetra.application.evvolin.Util;
import obvetra.application.evvolin.backend.model.BabyProfileResult;
import obvetra.application.evvolin.backend.model.DataExportParams;
import obvetra.application.evvolin.backend.model.DataExportResult;
import obvetra.application.evvolin.backend.model.ErrorResult;
import obvetra.application.evvolin.backend.model.UserProfile;
import obvetra.application.evvolin.backend.model.UserProfileResult;

/**
 * The app's HTTP client and backend store. Every request sends the stored token as the cookie
 * "token", and a "token" cookie set by any reply replaces the stored one. Calls are synchronous,
 * so callers run them off the main thread.
 *
 * The system property "evvolin.backend.url" (e.g. "http://127.0.0.1:43210") replaces the scheme
 * and host of every URL requested here and of every image URL built by ImageApi, keeping path and
 * query. Without it the URLs stay as written.
 */
public class BackendApi {
    private static final String TAG = "BackendApi";

    /**
     * mapUrl reads this property again on every request, so setting it at run time redirects later
     * requests without a restart.
     */
    public static final String BACKEND_URL_PROPERTY = "evvolin.backend.url";

    /**
     * exportData appends the lower-cased export type name to this prefix to build its URL.
     */
    static final String EXPORT_DATA_ENDPOINT = "https://backend.example/v1/export/";
    /**
     * uploadLegacyDbFile appends the caller's kind string as is, so the kind becomes the last path
     * segment.
     */
    static final String UPLOAD_LEGACY_DB_ENDPOINT = "https://backend.example/v1/legacy/";

    static final String PREF_NAME = "evvolin_backend_pref";
    static final String PREF_KEY_ACCESS_TOKEN = "pref_key_access_token";
    /**
     * It is written in the same edit as the token, so both change together, but it is removed on
     * its own by clearAccessTokenUpdateTime.
     */
    static final String PREF_KEY_ACCESS_TOKEN_UPDATE_TIME = "pref_key_access_token_update_time";
    static final String PREF_KEY_DEVICE_TOKEN = "pref_key_device_token";

    /**
     * Server error code for a token the server no longer accepts.
     */
    public static final String ERROR_CODE_INVALID_TOKEN = "INVALID_TOKEN";
    /**
     * This client-side code marks a request that failed at the HTTP level: no reply at all, or a
     * non-2xx status in the export and upload paths. defaultCheckErrorAndToast swaps its text for
     * a localized message, and CheckLoginTask stops without opening a screen when a profile call
     * returns it.
     */
    static final String ERROR_CODE_CLIENT_NETWORK_ERROR = "ERROR_CODE_CLIENT_NETWORK_ERROR";

    /**
     * The same name is used for the outgoing Cookie header and for matching Set-Cookie replies in
     * saveTokenFromReply.
     */
    private static final String TOKEN_COOKIE_NAME = "token";
    /**
     * openConnection applies both timeouts to every connection: 15 s to connect and 60 s per read
     * of the reply. Running past either ends in an IOException and an errorCode of -1.
     */
    private static final int CONNECT_TIMEOUT_MILLIS = 15000;
    private static final int READ_TIMEOUT_MILLIS = 60000;

    // Same values as the request codes in StatusCheckManager.
    private static final int REQUEST_CONVERT = 1;
    /**
     * These values double as the request codes that CheckLoginTask.onPostExecute passes to
     * startActivityForResult.
     */
    private static final int REQUEST_REGISTER = 2;
    private static final int REQUEST_LOGIN = 3;
    private static final int REQUEST_USER_PROFILE = 4;
    private static final int REQUEST_BABY_PROFILE = 5;
    private static final int REQUEST_DISCONNECT_BABY = 7;

    /**
     * Only init sets these. Every store helper dereferences mPref, so calling one before init
     * throws a NullPointerException.
     */
    private static Context mCtx;
    private static SharedPreferences mPref;

    /**
     * Opens the backend store, then the managers that read it. BabyListManager comes before the
     * record sync managers, whose constructors ask it for the current baby.
     */
    public static void init(Context context) {
        mCtx = context;
        mPref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

        StatusCheckManager.init(context);
        BabyListManager.init(context);
        BabyApiManager.init(context);
        ActivityRecordSyncManager.init(context);
        DiaryRecordSyncManager.init(context);
        QuickNoteRecordSyncManager.init(context);
        VaccineRecordSyncManager.init(context);
    }

    public static Context getContext() {
        return mCtx;
    }

    /*======================================================================================================================
     * Store
     */
    public static SharedPreferences getSharedPreferences() {
        return mPref;
    }

    public static String getStringFromStore(String key) {
        // Returns null for a missing key.
        return mPref.getString(key, null);
    }

    public static void putStringToStore(String key, String value) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a read right after this sees the new value.
        mPref.edit().putString(key, value).apply();
    }

    public static boolean containsKeyInStore(String key) {
        return mPref.contains(key);
    }

    public static String getAccessTokenFromStore() {
        return mPref.getString(PREF_KEY_ACCESS_TOKEN, null);
    }

    /**
     * The update time is kept with the token; StatusCheckManager expires a token 30 days after it.
     */
    public static void putAccessTokenToStore(String token) {
        // saveTokenFromReply calls this whenever a reply sets a non-empty token cookie, so each
        // token the server returns also resets the update time.
        mPref.edit().putString(PREF_KEY_ACCESS_TOKEN, token)
                .putLong(PREF_KEY_ACCESS_TOKEN_UPDATE_TIME, System.currentTimeMillis()).apply();
    }

    public static void clearAccessTokenFromStore() {
        mPref.edit().remove(PREF_KEY_ACCESS_TOKEN).apply();
    }

    /**
     * Returns 0 when no token time was ever stored or after it was cleared.
     */
    public static long getAccessTokenUpdateTime() {
        return mPref.getLong(PREF_KEY_ACCESS_TOKEN_UPDATE_TIME, 0);
    }

    public static void clearAccessTokenUpdateTime() {
        mPref.edit().remove(PREF_KEY_ACCESS_TOKEN_UPDATE_TIME).apply();
    }

    /**
     * A random id made on first use and kept in the store.
     */
    public static String getDeviceToken() {
        String deviceToken = mPref.getString(PREF_KEY_DEVICE_TOKEN, null);
        // The first call generates a random UUID string and stores it. Later calls return that
        // same value until the preferences are wiped.
        if (deviceToken == null) {
            deviceToken = UUID.randomUUID().toString();
            mPref.edit().putString(PREF_KEY_DEVICE_TOKEN, deviceToken).apply();
        }
        return deviceToken;
    }

    /**
     * Clears what the flags name: the token and user cache, the baby caches, the activity
     * database, the diary database.
     */
    public static void deleteUserAndBabyDatas(Context context, boolean isDeleteUser, boolean isDeleteBaby,
                                              boolean isDeleteActivity, boolean isDeleteDiary) {
        Log.w(TAG, "deleteUserAndBabyDatas(): user=" + isDeleteUser + ", baby=" + isDeleteBaby
                + ", activity=" + isDeleteActivity + ", diary=" + isDeleteDiary);
        // Each flag is handled on its own, so callers can combine any subset. Clearing the user
        // removes both the token and its time, so the next request sends no token cookie.
        if (isDeleteUser) {
            clearAccessTokenFromStore();
            clearAccessTokenUpdateTime();
            User.clearCurrentUserToCache();
            User.setEmptyEmailChecked(false);
            QuickNoteRecordSyncManager.getInstance().clear();
        }

        // Baby data covers the stored baby list, the current baby selection, the in-memory list
        // manager and the vaccine records.
        if (isDeleteBaby) {
            User.clearBabyProfileResultsToCache();
            BabyListManager.clearBabyListItemToStore();
            BabyListManager.clearCurrentBabyListItemToStore();
            BabyListManager.getInstance().clear();
            VaccineRecordSyncManager.getInstance().clear();
        }

        if (isDeleteActivity) {
            ActivityRecordSyncManager.getInstance().clearActivityAndPatternCacheData();
        }

        if (isDeleteDiary) {
            DiaryRecordSyncManager.getInstance().clearDiaryData();
        }
    }

    /*======================================================================================================================
     * HTTP
     */
    public static class HttpResult {
        /**
         * True only for a 2xx status; false for any other status and when the request threw.
         */
        public boolean isOK;
        /**
         * Holds the UTF-8 text of the 2xx body when no file destination was given, or the error
         * body on other statuses. It stays null for a successful download and when no reply came.
         */
        public String body;
        /**
         * HTTP status, or -1 when no reply came.
         */
        public int errorCode;
        public String errorMessage;
    }

    /**
     * Replaces scheme and host of url with the value of BACKEND_URL_PROPERTY, keeping path and
     * query. Returns url unchanged when the property is not set.
     */
    public static String mapUrl(String url) {
        String base = System.getProperty(BACKEND_URL_PROPERTY);
        if (url == null || TextUtils.isEmpty(base)) {
            return url;
        }

        // For example, with base B and a url whose part after the host is /v1/export/diary,
        // hostStart finds the ://, pathStart finds the slash after the host, and the result is B
        // plus /v1/export/diary.
        int hostStart = url.indexOf("://");
        // A url without :// is returned unchanged rather than mapped.
        if (hostStart < 0) {
            return url;
        }
        int pathStart = url.indexOf('/', hostStart + 3);
        // A url with no slash after the host maps to the bare base.
        String path = (pathStart < 0) ? "" : url.substring(pathStart);
        // One trailing slash is dropped from the base, so joining it with a path that starts with
        // / does not give //.
        if (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return base + path;
    }

    // The default https handling of HttpURLConnection is kept; nothing to install.
    public static void connectSsl() {
    }

    /**
     * body is a JSON string, or null to send none.
     */
    public static HttpResult httpRequest(String url, String body, String method) {
        return request(url, body, method, false);
    }

    /**
     * For the provider's profile API: the stored token goes out as a bearer token, not a cookie.
     */
    public static HttpResult httpRequestForNaver(String url, String body, String method) {
        return request(url, body, method, true);
    }

    /**
     * Shared by httpRequest and the bearer variant: open, authenticate, write the optional body,
     * read the reply. Any IOException in these steps becomes a no-reply result, and a connection
     * that was opened is disconnected in finally.
     */
    private static HttpResult request(String url, String body, String method, boolean isBearer) {
        HttpResult result = new HttpResult();
        HttpURLConnection conn = null;
        try {
            conn = openConnection(url, method);
            if (isBearer) {
                conn.setRequestProperty("Authorization", "Bearer " + getAccessTokenFromStore());
            } else {
                setTokenCookie(conn);
            }
            conn.setRequestProperty("Accept", "application/json");
            // GET carries no body; setDoOutput would turn it into a POST.
            if (body != null && !"GET".equals(method)) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream out = conn.getOutputStream();
                // The body is encoded as UTF-8 to match the charset declared in Content-Type.
                out.write(body.getBytes("UTF-8"));
                out.close();
            }
            // No file destination is passed, so a 2xx body is read into result.body.
            readReply(conn, result, null);
        } catch (IOException e) {
            setNoReply(result, e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return result;
    }

    /**
     * Sends data as one multipart/form-data part named fieldName. fileName may be null.
     */
    public static HttpResult httpUpload(String url, String fieldName, String fileName, String method, byte[] data) {
        // For example, fieldName photo with a null fileName gives the part filename photo.jpg. The
        // content type is image/jpeg whatever the data holds.
        if (fileName == null) {
            fileName = fieldName + ".jpg";
        }
        return upload(url, fieldName, fileName, "image/jpeg", method, new ByteArrayInputStream(data));
    }

    /**
     * Builds a single-part multipart/form-data body by hand: the opening boundary and part
     * headers, the raw data stream, then the closing boundary. Closing data is left to the caller;
     * it is read to the end here.
     */
    private static HttpResult upload(String url, String fieldName, String fileName, String contentType,
                                     String method, InputStream data) {
        HttpResult result = new HttpResult();
        HttpURLConnection conn = null;
        // The boundary includes the current time in milliseconds, so it is unlikely to match bytes
        // in the data.
        String boundary = "----EvvoLinBoundary" + System.currentTimeMillis();
        try {
            conn = openConnection(url, method);
            setTokenCookie(conn);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
            OutputStream out = conn.getOutputStream();
            String head = "--" + boundary + "\r\n"
                    + "Content-Disposition: form-data; name=\"" + fieldName + "\"; filename=\"" + fileName + "\"\r\n"
                    + "Content-Type: " + contentType + "\r\n\r\n";
            out.write(head.getBytes("UTF-8"));
            copy(data, out);
            // The closing delimiter starts on a new line after the data and ends with -- to mark
            // the last part.
            out.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));
            out.close();
            readReply(conn, result, null);
        } catch (IOException e) {
            setNoReply(result, e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return result;
    }

    /**
     * GETs url and writes the reply body to dest. Only a 2xx reply is written.
     */
    public static HttpResult httpDownload(String url, File dest) {
        HttpResult result = new HttpResult();
        HttpURLConnection conn = null;
        try {
            conn = openConnection(url, "GET");
            setTokenCookie(conn);
            // A file destination is passed, so a 2xx body goes to dest and result.body stays null.
            // On other statuses dest is not written and the error body goes to result.body.
            readReply(conn, result, dest);
        } catch (IOException e) {
            setNoReply(result, e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return result;
    }

    private static HttpURLConnection openConnection(String url, String method) throws IOException {
        String mappedUrl = mapUrl(url);
        Log.d(TAG, method + " " + mappedUrl);
        // mapUrl runs here for every request, upload, download and export. A malformed mapped URL
        // makes new URL throw MalformedURLException, an IOException, which the callers turn into a
        // no-reply result.
        HttpURLConnection conn = (HttpURLConnection) new URL(mappedUrl).openConnection();
        conn.setRequestMethod(method);
        conn.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
        conn.setReadTimeout(READ_TIMEOUT_MILLIS);
        // Turns off the HTTP cache so a stored reply is not reused.
        conn.setUseCaches(false);
        return conn;
    }

    /**
     * Sends the stored token as the cookie "token"; nothing is sent when no token is stored.
     */
    private static void setTokenCookie(HttpURLConnection conn) {
        String token = getAccessTokenFromStore();
        if (token != null) {
            // setRequestProperty replaces any Cookie header already set on this connection, so
            // only this one cookie goes out.
            conn.setRequestProperty("Cookie", TOKEN_COOKIE_NAME + "=" + token);
        }
    }

    /**
     * Fills result from the reply and keeps a returned token. A 2xx body goes to dest when dest is
     * given, otherwise into result.body.
     */
    private static void readReply(HttpURLConnection conn, HttpResult result, File dest) throws IOException {
        // getResponseCode sends the request and waits for the status. A failure to connect or read
        // throws IOException to the caller's no-reply handling.
        int code = conn.getResponseCode();
        // The token is saved before the status is checked, so a Set-Cookie on an error reply still
        // replaces the stored token.
        saveTokenFromReply(conn);

        result.errorCode = code;
        result.isOK = (code >= 200 && code < 300);
        if (result.isOK) {
            InputStream in = conn.getInputStream();
            if (dest != null) {
                // FileOutputStream truncates an existing dest. If copying fails partway, finally
                // deletes the partial file, and the exception still goes to the caller.
                OutputStream out = new FileOutputStream(dest);
                boolean copied = false;
                try {
                    copy(in, out);
                    copied = true;
                } finally {
                    out.close();
                    if (!copied) {
                        dest.delete();
                    }
                }
            } else {
                result.body = readString(in);
            }
            in.close();
        } else {
            result.errorMessage = "HTTP " + code + " " + conn.getResponseMessage();
            // getErrorStream can be null when the server sent no body; body then stays null.
            InputStream err = conn.getErrorStream();
            if (err != null) {
                result.body = readString(err);
                err.close();
            }
            Log.e(TAG, "request failed: " + result.errorMessage);
        }
    }

    /**
     * errorCode -1 sets a no-reply result apart from any HTTP status, and errorMessage holds the
     * exception's text.
     */
    private static void setNoReply(HttpResult result, IOException e) {
        Log.e(TAG, Log.getStackTraceString(e));
        result.isOK = false;
        result.errorCode = -1;
        result.errorMessage = e.toString();
    }

    /**
     * Stores the value of a "token" cookie from any Set-Cookie header. An empty value is ignored.
     */
    private static void saveTokenFromReply(HttpURLConnection conn) {
        for (Map.Entry<String, List<String>> header : conn.getHeaderFields().entrySet()) {
            // HttpURLConnection lists the status line under a null key, so null keys are skipped.
            // Header names are compared ignoring case.
            if (header.getKey() == null || !"Set-Cookie".equalsIgnoreCase(header.getKey())) {
                continue;
            }
            for (String cookie : header.getValue()) {
                // Only the name=value part before the first semicolon is used. For example,
                // token=abc; Path=/ gives the pair token=abc and stores abc, while tokenX=1 does
                // not match because the prefix includes the =. If several cookies carry a token,
                // the last one read wins.
                String pair = cookie.split(";", 2)[0].trim();
                if (pair.startsWith(TOKEN_COOKIE_NAME + "=")) {
                    String token = pair.substring(TOKEN_COOKIE_NAME.length() + 1);
                    // An empty value such as token= is skipped, so it never clears the stored
                    // token.
                    if (!TextUtils.isEmpty(token)) {
                        putAccessTokenToStore(token);
                    }
                }
            }
        }
    }

    private static String readString(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(in, out);
        // The whole body is decoded as UTF-8, whatever charset the reply declares.
        return out.toString("UTF-8");
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        // Copies in 8 KB chunks until read reports the end of the stream. Neither stream is closed
        // here.
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
    }

    /*======================================================================================================================
     * Export and legacy upload
     */

    /**
     * POSTs the params to the export URL of their type. A zip reply is written to dest; an error
     * reply gives a result that is not ok and holds a DataExportResult with the server's code.
     */
    public static BackendResult<DataExportResult> exportData(DataExportParams params, File dest) {
        BackendResult<DataExportResult> result = new BackendResult<>();
        // For example, a type named FOO_BAR gives the export prefix plus foo_bar. Locale.US keeps
        // the lower-casing the same whatever the device language.
        String url = EXPORT_DATA_ENDPOINT + params.getExportDataType().name().toLowerCase(Locale.US);
        // Gson serializes the params object's fields into the JSON request body.
        String body = new Gson().toJson(params);

        HttpURLConnection conn = null;
        try {
            conn = openConnection(url, "POST");
            setTokenCookie(conn);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            OutputStream out = conn.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();

            // getContentType reads the reply headers, so the body must be written and closed
            // first. The content type then chooses between the file path and the JSON path.
            String contentType = conn.getContentType();
            if (contentType != null && contentType.startsWith("application/zip")) {
                HttpResult httpResult = new HttpResult();
                readReply(conn, httpResult, dest);
                // On the zip path the DataExportResult carries no error code. dest is attached
                // whether or not readReply wrote it.
                DataExportResult exportResult = new DataExportResult(httpResult.isOK, null);
                exportResult.setDownloadedFile(dest);
                if (httpResult.isOK) {
                    result.setOk(exportResult);
                } else {
                    result.setBackendError(new BackendError(ERROR_CODE_CLIENT_NETWORK_ERROR, httpResult.errorMessage));
                }
                return result;
            }

            HttpResult httpResult = new HttpResult();
            readReply(conn, httpResult, null);
            // A non-2xx status without a zip body gives a network backend error plus a
            // CLIENT_COMMUNICATION_ERROR data object, the same pair as an IOException below.
            if (!httpResult.isOK) {
                result.setBackendError(new BackendError(ERROR_CODE_CLIENT_NETWORK_ERROR, httpResult.errorMessage));
                result.setData(new DataExportResult(false, DataExportResult.ErrorCode.CLIENT_COMMUNICATION_ERROR));
                return result;
            }

            try {
                JSONObject json = new JSONObject(httpResult.body);
                // The server reports failure with a result other than the string true plus an
                // error object. A JSON parse failure is only logged and leaves the result with
                // neither data nor error.
                if (!"true".equals(json.getString("result"))) {
                    ErrorResult errorResult = new Gson().fromJson(json.getJSONObject("error").toString(), ErrorResult.class);
                    result.setBackendError(errorResult);
                    DataExportResult.ErrorCode errorCode;
                    try {
                        // The server's code string is matched by enum constant name. A code with
                        // no matching constant, or a null code, makes valueOf throw, and the code
                        // falls back to UNKNOWN_ERROR; for example, an unlisted code becomes
                        // UNKNOWN_ERROR.
                        errorCode = DataExportResult.ErrorCode.valueOf(errorResult.getCode());
                    } catch (Exception e) {
                        errorCode = DataExportResult.ErrorCode.UNKNOWN_ERROR;
                    }
                    result.setData(new DataExportResult(false, errorCode));
                } else {
                    Log.e(TAG, "exportData(): no zip in the reply");
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        } catch (IOException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            result.setBackendError(new BackendError(ERROR_CODE_CLIENT_NETWORK_ERROR, e.toString()));
            result.setData(new DataExportResult(false, DataExportResult.ErrorCode.CLIENT_COMMUNICATION_ERROR));
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return result;
    }

    /**
     * Uploads an old SQLite file as the multipart part "file" to the legacy URL of its kind.
     */
    public static BackendResult<Void> uploadLegacyDbFile(String kind, File dbFile) {
        BackendResult<Void> result = new BackendResult<>();
        HttpResult httpResult;
        try {
            // Only opening or closing the file can throw here. Read errors during the upload are
            // caught inside upload and come back as a failed httpResult.
            InputStream in = new FileInputStream(dbFile);
            // The part keeps the file's own name and is sent with the database MIME type from
            // Constant.
            httpResult = upload(UPLOAD_LEGACY_DB_ENDPOINT + kind, "file", dbFile.getName(),
                    Constant.DB_MIME_TYPE, "POST", in);
            in.close();
        } catch (IOException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            result.setBackendError(new BackendError("FILE_READ_ERROR", "Cannot read db file"));
            return result;
        }

        if (httpResult.isOK) {
            try {
                JSONObject json = new JSONObject(httpResult.body);
                // Success needs both a 2xx status and a result equal to the string true; otherwise
                // the error object becomes the backend error.
                if ("true".equals(json.getString("result"))) {
                    result.setOk(null);
                } else {
                    result.setBackendErrorWithJsonString(json.getJSONObject("error").toString());
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        } else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ": " + httpResult.errorMessage);
            result.setBackendError(new BackendError(ERROR_CODE_CLIENT_NETWORK_ERROR, httpResult.errorMessage));
        }
        return result;
    }

    /*======================================================================================================================
     * Error handling
     */

    /**
     * Toasts the error's text, unless handleGeneralError takes care of it.
     */
    public static void defaultCheckErrorAndToast(Activity activity, BackendError error) {
        // Nothing is shown for a null error, or for an error that handleGeneralError handled
        // because the login check takes over.
        if (error == null || handleGeneralError(activity, error)) {
            return;
        }

        String message;
        // The client-side network code carries the exception text rather than a server message, so
        // a localized message is shown instead.
        if (ERROR_CODE_CLIENT_NETWORK_ERROR.equals(error.getCode())) {
            message = activity.getString(R.string.client_communication_error);
        } else {
            message = error.getMessageString(activity);
        }
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns true when the error was handled here: an invalid token sends the user to login.
     */
    public static boolean handleGeneralError(Activity activity, BackendError error) {
        if (error == null) {
            return false;
        }
        return handleGeneralError(activity, error.getCode(), error.getMessage());
    }

    public static boolean handleGeneralError(Activity activity, String code, String message) {
        // Only the invalid-token code is handled. Any other code returns false, leaving the caller
        // to show or handle it.
        if (ERROR_CODE_INVALID_TOKEN.equals(code)) {
            Log.w(TAG, "handleGeneralError(): " + code + ": " + message);
            // The login check runs in the background, so true is returned before it finishes.
            runCheckLoginTask(activity);
            return true;
        }
        return false;
    }

    /*======================================================================================================================
     * Login check
     */
    public static void runCheckLoginTask(Activity activity) {
        runCheckLoginTask(activity, null);
    }

    public static void runCheckLoginTask(Activity activity, CheckLoginTask.OnTaskCompleted listener) {
        // AsyncTask.execute must be called on the main thread.
        new CheckLoginTask(activity, listener).execute();
    }

    /**
     * Walks the setup steps in StatusCheckManager's order and opens the screen of the first one
     * still missing: mode change, login, user profile, baby profile; then tells of a cancelled
     * relation to the current baby. The profile callbacks run on the worker thread.
     */
    public static class CheckLoginTask extends AsyncTask<Void, Void, Integer> {
        /**
         * onModeChangeStarted is the only callback made on the main thread, from onPostExecute
         * just before the mode-change screen opens.
         */
        public interface OnTaskCompleted {
            void onModeChangeStarted();

            void onBabyProfilesCompleted(BackendResult result);

            void onUserProfileCompleted(BackendResult result);
        }

        /**
         * Returned when no screen should open, either because every step is done or because a
         * profile request failed for lack of network. onPostExecute ignores it through its default
         * branch.
         */
        private static final int STEP_NONE = 0;

        private Activity mActivity;
        /**
         * May be null; each callback is guarded.
         */
        private OnTaskCompleted mListener;

        public CheckLoginTask(Activity activity, OnTaskCompleted listener) {
            mActivity = activity;
            mListener = listener;
        }

        /**
         * Each check returns as soon as it finds a missing step, so later steps are skipped. The
         * user profile and baby list requests run only after the convert, register and login
         * checks pass.
         */
        @Override
        protected Integer doInBackground(Void... ignore) {
            StatusCheckManager statusManager = StatusCheckManager.getInstance();
            if (statusManager.needConvert()) {
                return REQUEST_CONVERT;
            }
            if (statusManager.needRegister()) {
                return REQUEST_REGISTER;
            }
            if (statusManager.needLogin(true)) {
                return REQUEST_LOGIN;
            }

            // onUserProfileCompleted receives the result before the offline check, so it also gets
            // failed results.
            BackendResult<UserProfileResult> userResult = User.getUserProfile();
            if (mListener != null) {
                mListener.onUserProfileCompleted(userResult);
            }
            // Offline, the cached state is kept and no screen is opened.
            if (!userResult.isOk() && ERROR_CODE_CLIENT_NETWORK_ERROR.equals(userResult.getBackendError().getCode())) {
                return STEP_NONE;
            }
            if (statusManager.needUserProfile()) {
                return REQUEST_USER_PROFILE;
            }

            BackendResult<BabyProfileResult[]> babyResult = BabyListManager.getInstance().refresh();
            if (!babyResult.isOk() && ERROR_CODE_CLIENT_NETWORK_ERROR.equals(babyResult.getBackendError().getCode())) {
                return STEP_NONE;
            }
            // onBabyProfilesCompleted is reached only once the baby profile step is done; the
            // offline and missing-baby cases return before it.
            if (statusManager.needBabyProfile()) {
                return REQUEST_BABY_PROFILE;
            }
            if (mListener != null) {
                mListener.onBabyProfilesCompleted(babyResult);
            }
            if (statusManager.needShowDisconnectBaby()) {
                return REQUEST_DISCONNECT_BABY;
            }
            return STEP_NONE;
        }

        @Override
        protected void onPostExecute(Integer step) {
            // The activity may have finished while the worker ran. In that case nothing is started
            // from it.
            if (!Util.isActivityAlive(mActivity)) {
                return;
            }

            Intent intent;
            // For example, a missing login returns 3, which opens LoginIntroActivity with request
            // code 3. Register and login share this screen, and FLAG_ACTIVITY_SINGLE_TOP reuses it
            // if it is already on top.
            switch (step) {
                case REQUEST_CONVERT:
                    if (mListener != null) {
                        mListener.onModeChangeStarted();
                    }
                    intent = new Intent(mActivity, ModeChangeActivity.class);
                    break;
                case REQUEST_REGISTER:
                case REQUEST_LOGIN:
                    intent = new Intent(mActivity, LoginIntroActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    break;
                case REQUEST_USER_PROFILE:
                    intent = new Intent(mActivity, ProfileActivity.class);
                    intent.putExtra(ProfileActivity.EXTRA_FRAGMENT_ID, ProfileActivity.FRAGMENT_USER_PROFILE);
                    intent.putExtra(ProfileActivity.EXTRA_IS_REGIST_MODE, true);
                    break;
                // The baby step opens the invite-code fragment of the same profile screen, also in
                // register mode.
                case REQUEST_BABY_PROFILE:
                    intent = new Intent(mActivity, ProfileActivity.class);
                    intent.putExtra(ProfileActivity.EXTRA_FRAGMENT_ID, ProfileActivity.FRAGMENT_INVITE_CODE_EXIST);
                    intent.putExtra(ProfileActivity.EXTRA_IS_REGIST_MODE, true);
                    break;
                case REQUEST_DISCONNECT_BABY:
                    // The relation notice shows its own confirmation and returns, so no activity
                    // is started for a result here.
                    Util.showDeleteRelationConfirmActivity(mActivity);
                    return;
                default:
                    return;
            }
            Log.w(TAG, "CheckLoginTask: request " + step);
            // The step value is the request code, so the calling activity's onActivityResult can
            // tell which setup step returned.
            mActivity.startActivityForResult(intent, step);
        }
    }

    /*======================================================================================================================
     * User profile update
     */
    public static void runUpdateUserProfileTask(UserProfile userProfile, Activity activity, boolean showProgress,
                                                UpdateUserProfileTask.OnTaskCompleted listener) {
        // Must be called on the main thread like any AsyncTask. The progress dialog appears in
        // onPreExecute, before the worker starts.
        new UpdateUserProfileTask(userProfile, activity, showProgress, listener).execute();
    }

    /**
     * Sends the profile, then reloads it from the server into the user cache. The listener gets
     * the update's result on the main thread.
     */
    public static class UpdateUserProfileTask extends AsyncTask<Void, Void, BackendResult<Void>> {
        public interface OnTaskCompleted {
            void onUserProfileUpdateComplete(BackendResult result);
        }

        private UserProfile mUserProfile;
        private Activity mActivity;
        private boolean mShowProgress;
        private OnTaskCompleted mListener;
        /**
         * Null when showProgress was false; checked before dismissing.
         */
        private ProgressDialog mProgressDialog;

        public UpdateUserProfileTask(UserProfile userProfile, Activity activity, boolean showProgress, OnTaskCompleted listener) {
            mUserProfile = userProfile;
            mActivity = activity;
            mShowProgress = showProgress;
            mListener = listener;
        }

        @Override
        protected void onPreExecute() {
            if (mShowProgress) {
                mProgressDialog = EvvoLinUtils.showCircleProgressDialog(mActivity);
            }
        }

        @Override
        protected BackendResult<Void> doInBackground(Void... ignore) {
            // The profile is reloaded only after a successful update. A failed reload is only
            // logged and does not change the returned result.
            BackendResult<Void> result = User.updateUserProfile(mUserProfile);
            if (result.isOk()) {
                BackendResult<UserProfileResult> profileResult = User.getUserProfile();
                if (!profileResult.isOk()) {
                    Log.e(TAG, "UpdateUserProfileTask: profile reload failed");
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(BackendResult<Void> result) {
            // dismiss can throw once the activity's window is gone, so the failure is logged
            // instead.
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                try {
                    mProgressDialog.dismiss();
                } catch (Exception ex) {
                    Log.w(TAG, Log.getStackTraceString(ex));
                }
            }

            // The listener also receives failed update results.
            if (mListener != null) {
                mListener.onUserProfileUpdateComplete(result);
            }
        }
    }
}
