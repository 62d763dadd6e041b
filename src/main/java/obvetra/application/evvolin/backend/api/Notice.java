/*
 * Fetches a single notice document by HTTP GET, turns it into a NoticeItem with Gson, and decides
 * whether that notice should be shown on this device. Shared preferences hold two values. The
 * first is the time of the last fetch attempt, which getNotice writes on every call whether it
 * succeeds or not, and which shouldWaitForIntervalToCheckNotice reads to throttle fetches. The
 * second is the id stored through putNoticeIdToStore, which needToShowNoticeDialog reads so that a
 * stored id is not shown again.
 */
package obvetra.application.evvolin.backend.api;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;

import org.json.JSONObject;

public class Notice {

    private static final String TAG = "Notice";

    // API Endpoint
    static final String API_NOTICE_BASE_URL = "https://notice.example/notification.json";

    // Keys for shared preference.
    private static final String PREF_SAVED_NOTICE_ID = "pref_notice_message_id";
    /**
     * In-memory copy of the stored notice id. getSavedNoticeId fills it lazily, and
     * putNoticeIdToStore overwrites it together with the preference, so repeated checks skip the
     * preference read.
     */
    private static String sSavedNoticeId;
    /**
     * Throttle window: 1000 * 60 * 30 = 1,800,000 ms.
     */
    private static final long CHECK_INTERVAL_MILLIS = (1000L * 60 * 30); // 30분
    private static final String PREF_KEY_LAST_NOTICE_CHECK_TIME = "LastNoticeCheckTime";


    private static String getSavedNoticeId() {
        // A null or empty cache triggers a preference read; if nothing was stored, the default
        // null comes back and the read repeats on the next call.
        if (TextUtils.isEmpty(sSavedNoticeId)) {
            sSavedNoticeId = BackendApi.getSharedPreferences().getString(PREF_SAVED_NOTICE_ID, null);
        }
        return sSavedNoticeId;
    }

    public static void putNoticeIdToStore(@NonNull final NoticeItem noticeItem) {
        Log.d(TAG, "putNoticeIdToStore() : " + noticeItem.message_id);
        sSavedNoticeId = noticeItem.message_id;
        // apply() writes the preference asynchronously, while the static field already holds the
        // new id for checks made in this process.
        BackendApi.getSharedPreferences().edit()
                .putString(PREF_SAVED_NOTICE_ID, noticeItem.message_id)
                .apply();
    }

    private static long getSavedLastCheckTime() {
        // Defaults to 0 when no fetch was ever recorded, which makes the elapsed time in
        // shouldWaitForIntervalToCheckNotice very large and lets a fetch go ahead.
        return BackendApi.getSharedPreferences().getLong(PREF_KEY_LAST_NOTICE_CHECK_TIME, 0);
    }


    public static void saveLastCheckTime(long checkMillis) {
        Log.d(TAG, "saveLastCheckTime(" + checkMillis + ")");
        BackendApi.getSharedPreferences().edit().putLong(PREF_KEY_LAST_NOTICE_CHECK_TIME, checkMillis).apply();
    }

    public static boolean shouldWaitForIntervalToCheckNotice() {
        long savedLastCheckTime = getSavedLastCheckTime();    // msec 값
        // Inclusive bound: a check saved 10 minutes ago gives 600,000 <= 1,800,000, so this
        // returns true and the caller should wait; one saved 31 minutes ago gives 1,860,000, so it
        // returns false.
        return (System.currentTimeMillis() - savedLastCheckTime) <= CHECK_INTERVAL_MILLIS;
    }

    /**
     * Notice를 가져온다.
     */
    public static BackendResult<NoticeItem> getNotice() {
        BackendResult<NoticeItem> backendResult = new BackendResult<>();

        BackendApi.HttpResult httpResult = BackendApi.httpRequest(API_NOTICE_BASE_URL, null, "GET");

        // 마지막으로 API 호출을 시도한 시간을 저장한다.
        // API 호출 성공 여부와 관계 없이 시간은 저장한다.
        saveLastCheckTime(System.currentTimeMillis());

        if (httpResult.isOK) {
            String rcvData = httpResult.body;

            try {
                // Parsing into a JSONObject first rejects a body that is not a JSON object; the
                // exception lands in the catch below and becomes a backend error instead of
                // reaching Gson.
                JSONObject jsonObject = new JSONObject(rcvData);

                backendResult.setOk(
                        new Gson().fromJson(jsonObject.toString(), NoticeItem.class));
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));

                Log.e(TAG, "httpRequest json fail");

                // 백엔드에서 데이터가 이상하다고 에러 처리해 버린다.
                backendResult.setBackendError(
                        new BackendError("ERROR_CODE_RCV_DATA_NOT_INVALID", "ERROR_CODE_RCV_DATA_NOT_INVALID"));
            }
        } else {
            // http request가 실패임 == 클라 오류
            Log.e(TAG, "httpRequest Failed! errorCode = " + httpResult.errorCode + ": " + httpResult.errorMessage );
            backendResult.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR", httpResult.errorMessage));
        }
        return backendResult;
    }

    @SuppressWarnings("unused")
    public static class NoticeItem {

        /**
         * Gson fills these final fields by reflection from JSON keys of the same names, so
         * renaming a field changes which key it reads; a missing key leaves the default value
         * (null, false or 0).
         */
        public final String message_id;
        public final boolean for_android;

        public final int android_build_min;
        public final int android_build_max;

        public final double android_period_timestamp_start;
        public final double android_period_timestamp_end;

        public final String android_title_ko;
        public final String android_message_ko;
        public final String android_target_url_ko;

        public final String android_title_en;
        public final String android_message_en;
        public final String android_target_url_en;

        public NoticeItem(String message_id, boolean for_android, int android_build_min, int android_build_max, double android_period_timestamp_start, double android_period_timestamp_end, String android_title_ko, String android_message_ko, String android_target_url_ko, String android_title_en, String android_message_en, String android_target_url_en) {
            this.message_id = message_id;
            this.for_android = for_android;
            this.android_build_min = android_build_min;
            this.android_build_max = android_build_max;
            this.android_period_timestamp_start = android_period_timestamp_start;
            this.android_period_timestamp_end = android_period_timestamp_end;
            this.android_title_ko = android_title_ko;
            this.android_message_ko = android_message_ko;
            this.android_target_url_ko = android_target_url_ko;
            this.android_title_en = android_title_en;
            this.android_message_en = android_message_en;
            this.android_target_url_en = android_target_url_en;
        }

        public long getNoticeStartMillis() {
            // The cast binds before the multiplication, so fractional seconds are dropped first:
            // 1.5 becomes 1 and then 1000 ms.
            return (long) android_period_timestamp_start * 1000L;
        }
        public long getNoticeEndMillis() {
            return (long) android_period_timestamp_end * 1000L;
        }

        /**
         * 노티 interval이 되었는지 검증하여, Notice dialog를 보여야 할지 판단한다.
         */
        public boolean needToShowNoticeDialog(@NonNull Context context) {
            if (!for_android) {
                return false;
            }
            // 이전에 이미 본 노티와 메시지 아이디가 같으면, 보지 않는다.
            if (message_id.equals(getSavedNoticeId())) {
                return false;
            }

            long now = System.currentTimeMillis();
            // 노티 interval이 아니면 보지 않음
            if (now < getNoticeStartMillis() || now > getNoticeEndMillis()) {
                return false;
            }
            // 스펙을 만족했으면, 현재 패키지의 버전코드 등에서 조건 일치 여부 판단
            try {
                int buildVersionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
                // Inclusive range: with min 10 and max 20, version codes 10 through 20 show the
                // notice and 21 does not.
                return buildVersionCode >= android_build_min && buildVersionCode <= android_build_max;
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
            // Reached only when the package lookup throws, so a lookup failure hides the notice.
            return false;
        }
    }


}
