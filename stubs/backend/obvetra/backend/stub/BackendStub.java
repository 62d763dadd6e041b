/*
 * Stand-in for the app's REST backend (the real servers cannot be had here).
 *
 * A small working replacement, started in-process by the start command and the tests: the JDK's
 * com.sun.net.httpserver.HttpServer on 127.0.0.1 and a free port, Gson, all state in memory.
 * It serves the endpoints the app's backend classes call (obvetra.application.evvolin.backend.api)
 * and does the real work on what the app sends: accounts and cookie tokens, users, babies,
 * caregiver relations with share codes, activity records (bulk, paging, recent, daily),
 * statistics and grouping computed from the stored records, diaries and growth data, board
 * threads/comments/likes, quick notes, vaccinations, images, the notice file, export zips and the
 * legacy DB upload.
 *
 * Wire contract (as the app reads it):
 *  - Every URL of the app keeps its path and query; only scheme+host are replaced by baseUrl().
 *    No two hosts of the app share a path, so the plain path selects the endpoint.
 *  - JSON replies are HTTP 200 with {"result":true,"data":...,"timestamp":<s>} or
 *    {"result":false,"error":{"code":...,"message":...}}. Times are epoch seconds (doubles).
 *  - Sign-in / sign-up replies set "Set-Cookie: token=<random>"; every other call must carry
 *    "Cookie: token=<that>", else result:false with code INVALID_TOKEN. Open without a token:
 *    the sign-in/sign-up/e-mail check calls, /v1/users/password/mail, /notification.json,
 *    GET /v1/image/..., /v1/diary/public and /v1/diary/growth/public.
 *  - Image upload: POST /upload/{baby|activity|diary|thread}, multipart/form-data with a part
 *    named "image"; data = {"_id": id}. GET /v1/image/{id}/{sizeType} returns the stored bytes.
 *  - Export (path chosen here, not in the app): POST /v1/export/{activity|stat|diary} with the
 *    Gson of DataExportParams; success = HTTP 200, Content-Type application/zip, a zip holding one
 *    CSV of the asked month; failure = the JSON envelope with result:false and a
 *    DataExportResult.ErrorCode name (HAS_NO_DATA, INVALID_BABY, PERMISSION_ERROR,
 *    INVALID_PARAMETER).
 *  - Legacy DB upload (path chosen here): POST /v1/legacy/{kind}, multipart/form-data with one
 *    file part (any name); the bytes are stored; reply {"result":true,"data":null}.
 *  - Store receipt validation always answers data false (unpaid).
 *  - The social provider's profile call GET /v1/nid/me answers, without the envelope, the bearer
 *    token as the provider user id.
 *
 * Replaces: the servers behind https://backend.example, https://api.nurseryapp.example,
 * https://api.babycare.example, https://api.service.example, https://service.example and
 * https://notice.example, and the provider profile API behind https://openapi.naver.com.
 */
package obvetra.backend.stub;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackendStub {
    static final String TAG = "BackendStub";

    static final String INVALID_TOKEN = "INVALID_TOKEN";
    static final long ROLE_ADD_CAREGIVER = 20002;
    static final long ROLE_ADMIN = 30001;
    /** Share codes expire after this many minutes (the app counts down from created_at). */
    static final int SHARE_CODE_MINUTES = 30;

    /** The JSON file served at /notification.json (no envelope); tests may replace it. */
    public volatile JsonObject notice;

    final Gson mGson = new GsonBuilder().serializeNulls().create();
    final Object mLock = new Object();
    private final SecureRandom mRandom = new SecureRandom();
    private long mIdCounter;
    private long mLastMillis;

    private HttpServer mServer;
    private ExecutorService mExecutor;

    // Accounts
    final Map<String, JsonObject> mUsers = new LinkedHashMap<>();          // user id -> profile
    final Map<String, String> mPasswords = new HashMap<>();                 // user id -> password
    final Map<String, String> mProviderAccounts = new HashMap<>();          // "pt:puid" -> user id
    final Map<String, String> mTokens = new HashMap<>();                    // token -> user id
    final List<String> mPasswordMails = new ArrayList<>();                  // e-mails sent a reset
    // Babies
    final Map<String, JsonObject> mBabies = new LinkedHashMap<>();          // baby id -> baby (+relations)
    final Map<String, JsonObject> mShareCodes = new HashMap<>();            // code -> {baby_oid, relation, ...}
    // Records
    final Map<String, JsonObject> mActivities = new LinkedHashMap<>();      // id -> record
    final Set<String> mDeletedActivities = new HashSet<>();
    final Map<String, Double> mActivityTimestamps = new HashMap<>();        // baby id -> last change
    final Map<String, JsonObject> mDiaries = new LinkedHashMap<>();
    final Set<String> mDeletedDiaries = new HashSet<>();
    final Map<String, Double> mDiaryTimestamps = new HashMap<>();
    final Map<String, JsonObject> mQuickNotes = new LinkedHashMap<>();
    final Map<String, JsonObject> mVaccinations = new LinkedHashMap<>();    // baby|list|vaccine|index -> item
    // Board
    final Map<String, JsonObject> mThreads = new LinkedHashMap<>();
    final Map<String, JsonObject> mComments = new LinkedHashMap<>();
    final Map<String, Set<String>> mLikes = new HashMap<>();                // thread id -> user ids
    // Other
    final Map<String, byte[]> mImages = new HashMap<>();
    final Map<String, String> mImageTypes = new HashMap<>();
    final List<JsonObject> mReports = new ArrayList<>();
    final List<JsonObject> mFeedbacks = new ArrayList<>();
    final Map<String, byte[]> mLegacyUploads = new HashMap<>();             // user id/kind -> bytes

    private final Records mRecords = new Records(this);
    private final Diaries mDiaryApi = new Diaries(this);
    private final Boards mBoards = new Boards(this);

    public BackendStub() {
        double now = System.currentTimeMillis() / 1000.0;
        JsonObject n = new JsonObject();
        n.addProperty("message_id", "notice-1");
        n.addProperty("for_android", true);
        n.addProperty("android_build_min", 0);
        n.addProperty("android_build_max", Integer.MAX_VALUE);
        n.addProperty("android_period_timestamp_start", Math.floor(now - 86400));
        n.addProperty("android_period_timestamp_end", Math.floor(now + 30 * 86400));
        n.addProperty("android_title_ko", "공지");
        n.addProperty("android_message_ko", "로컬 백엔드에 연결되었습니다.");
        n.addProperty("android_target_url_ko", "");
        n.addProperty("android_title_en", "Notice");
        n.addProperty("android_message_en", "Connected to the local backend.");
        n.addProperty("android_target_url_en", "");
        notice = n;
    }

    /** Binds 127.0.0.1 on a free port and starts serving; returns the port. */
    public int start() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        mExecutor = Executors.newCachedThreadPool();
        mServer.setExecutor(mExecutor);
        mServer.start();
        return mServer.getAddress().getPort();
    }

    public void stop() {
        if (mServer != null) {
            mServer.stop(0);
            mServer = null;
        }
        if (mExecutor != null) {
            mExecutor.shutdownNow();
            mExecutor = null;
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    /*==============================================================================================
     * Request / reply plumbing
     */

    /** A server-side error that becomes result:false with the given code. */
    static class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final String code;

        Fail(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    static class Req {
        String method;
        String[] seg;                  // decoded path segments, without empty ones
        String path;
        Map<String, String> query = new HashMap<>();
        String contentType;
        byte[] raw = new byte[0];
        JsonObject body;               // null when there is no JSON object body
        String token;
        String bearer;                 // the Authorization bearer token, or null
        JsonObject user;               // the signed-in user, or null

        String q(String key) {
            String v = query.get(key);
            return (v == null || v.isEmpty()) ? null : v;
        }

        String userId() {
            return user.get("_id").getAsString();
        }
    }

    static class Reply {
        int status = 200;
        String contentType = "application/json; charset=utf-8";
        byte[] body = new byte[0];
        Map<String, String> headers = new LinkedHashMap<>();
    }

    private void serve(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Req r = readRequest(ex);
            synchronized (mLock) {
                try {
                    r.user = r.token == null ? null : mUsers.get(mTokens.get(r.token));
                    reply = route(r);
                } catch (Fail f) {
                    reply = fail(f.code, f.getMessage());
                } catch (NumberFormatException | IllegalStateException | ClassCastException e) {
                    // A number or object the app sent in the wrong shape.
                    reply = fail("INVALID_PARAMETER", String.valueOf(e));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            reply = new Reply();
            reply.status = 500;
            reply.contentType = "text/plain";
            reply.body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
        }
        for (Map.Entry<String, String> h : reply.headers.entrySet()) {
            ex.getResponseHeaders().add(h.getKey(), h.getValue());
        }
        ex.getResponseHeaders().set("Content-Type", reply.contentType);
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        if (reply.body.length > 0) {
            OutputStream os = ex.getResponseBody();
            os.write(reply.body);
            os.close();
        }
        ex.close();
    }

    private Req readRequest(HttpExchange ex) throws IOException {
        Req r = new Req();
        r.method = ex.getRequestMethod().toUpperCase();
        String rawPath = ex.getRequestURI().getRawPath();
        List<String> segs = new ArrayList<>();
        for (String s : rawPath.split("/")) {
            if (!s.isEmpty()) {
                segs.add(decode(s));
            }
        }
        r.seg = segs.toArray(new String[0]);
        r.path = "/" + String.join("/", segs);
        String rawQuery = ex.getRequestURI().getRawQuery();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                if (pair.isEmpty()) {
                    continue;
                }
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                String v = eq < 0 ? "" : pair.substring(eq + 1);
                r.query.put(decode(k), decode(v));
            }
        }
        r.contentType = ex.getRequestHeaders().getFirst("Content-Type");
        String authorization = ex.getRequestHeaders().getFirst("Authorization");
        if (authorization != null && authorization.startsWith("Bearer ")) {
            r.bearer = authorization.substring("Bearer ".length());
        }
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            bos.write(buf, 0, n);
        }
        r.raw = bos.toByteArray();
        boolean multipart = r.contentType != null && r.contentType.toLowerCase().startsWith("multipart/");
        if (!multipart && r.raw.length > 0) {
            try {
                JsonElement e = new JsonParser().parse(new String(r.raw, StandardCharsets.UTF_8));
                if (e.isJsonObject()) {
                    r.body = e.getAsJsonObject();
                }
            } catch (Exception e) {
                r.body = null;
            }
        }
        List<String> cookies = ex.getRequestHeaders().get("Cookie");
        if (cookies != null) {
            for (String line : cookies) {
                for (String c : line.split(";")) {
                    String t = c.trim();
                    if (t.startsWith("token=")) {
                        r.token = t.substring("token=".length());
                    }
                }
            }
        }
        return r;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    Reply json(JsonObject envelope) {
        Reply reply = new Reply();
        reply.body = mGson.toJson(envelope).getBytes(StandardCharsets.UTF_8);
        return reply;
    }

    Reply ok(JsonElement data) {
        JsonObject env = new JsonObject();
        env.addProperty("result", true);
        env.add("data", data == null ? JsonNull.INSTANCE : data);
        return json(env);
    }

    Reply ok(JsonElement data, double timestamp) {
        JsonObject env = new JsonObject();
        env.addProperty("result", true);
        env.add("data", data == null ? JsonNull.INSTANCE : data);
        env.addProperty("timestamp", timestamp);
        return json(env);
    }

    Reply fail(String code, String message) {
        JsonObject env = new JsonObject();
        env.addProperty("result", false);
        JsonObject err = new JsonObject();
        err.addProperty("code", code);
        err.addProperty("message", message == null ? code : message);
        env.add("error", err);
        return json(env);
    }

    static Reply notFound() {
        Reply reply = new Reply();
        reply.status = 404;
        reply.contentType = "text/plain";
        reply.body = "not found".getBytes(StandardCharsets.UTF_8);
        return reply;
    }

    private Reply route(Req r) {
        String p = r.path;
        String m = r.method;
        // Calls open without a token
        if (p.startsWith("/v1/auth/") && !p.equals("/v1/auth/validation/btoken") && !p.equals("/v1/auth/signout")) {
            return auth(r);
        }
        if (m.equals("POST") && p.equals("/v1/users/password/mail")) {
            return passwordMail(r);
        }
        if (m.equals("GET") && p.equals("/v1/nid/me")) {
            return naverProfile(r);
        }
        if (m.equals("GET") && p.equals("/notification.json")) {
            JsonObject n = notice;
            return n == null ? notFound() : json(n);
        }
        if (m.equals("GET") && r.seg.length == 4 && p.startsWith("/v1/image/")) {
            return image(r.seg[2]);
        }
        if (m.equals("GET") && (p.equals("/v1/diary/public") || p.equals("/v1/diary/growth/public"))) {
            return mDiaryApi.handle(r);
        }
        // Everything else needs a valid token
        if (r.user == null) {
            throw new Fail(INVALID_TOKEN, "missing or unknown token");
        }
        if (p.equals("/v1/auth/validation/btoken") && m.equals("GET")) {
            return ok(null);
        }
        if (p.equals("/v1/auth/signout") && m.equals("POST")) {
            mTokens.remove(r.token);
            return ok(null);
        }
        if (p.startsWith("/v1/users")) {
            return users(r);
        }
        if (p.startsWith("/v1/baby") || p.startsWith("/v1/relation")) {
            return babies(r);
        }
        if (p.startsWith("/v1/activity") || p.equals("/ext/count/activity") || p.equals("/v1/statistic")
                || p.equals("/v1/grouping/weight") || p.equals("/v1/export/activity") || p.equals("/v1/export/stat")) {
            return mRecords.handle(r);
        }
        if (p.startsWith("/v1/diary") || p.equals("/v1/growth/create") || p.equals("/v1/export/diary")) {
            return mDiaryApi.handle(r);
        }
        if (p.startsWith("/v1/thread") || p.startsWith("/v1/comment")) {
            return mBoards.handle(r);
        }
        if (p.startsWith("/v1/quicknote")) {
            return quickNotes(r);
        }
        if (p.startsWith("/v1/vaccination")) {
            return vaccinations(r);
        }
        if (m.equals("POST") && p.equals("/v1/report")) {
            return report(r);
        }
        if (m.equals("POST") && p.equals("/v1/feedback")) {
            JsonObject f = body(r).deepCopy();
            f.addProperty("sender", r.userId());
            f.addProperty("created_at", now());
            mFeedbacks.add(f);
            return ok(null);
        }
        if (m.equals("POST") && p.equals("/v1/appstore/receipt/validation")) {
            return receipt(r);
        }
        if (m.equals("POST") && r.seg.length == 2 && r.seg[0].equals("upload")) {
            return upload(r);
        }
        if (m.equals("POST") && r.seg.length == 3 && p.startsWith("/v1/legacy/")) {
            Multipart.Part part = Multipart.firstFile(r.contentType, r.raw);
            if (part == null) {
                throw new Fail("INVALID_PARAMETER", "no file part");
            }
            mLegacyUploads.put(r.userId() + "/" + r.seg[2], part.data);
            return ok(null);
        }
        return notFound();
    }

    /*==============================================================================================
     * Small helpers shared by the handlers
     */

    /** Epoch seconds (whole milliseconds), strictly increasing so change stamps always move. */
    double now() {
        long ms = Math.max(System.currentTimeMillis(), mLastMillis + 1);
        mLastMillis = ms;
        return ms / 1000.0;
    }

    /** A 24-hex id (time + counter), like the ones the app is used to. */
    String newId() {
        mIdCounter++;
        return String.format("%08x%016x", System.currentTimeMillis() / 1000, mIdCounter);
    }

    String newToken() {
        byte[] b = new byte[16];
        mRandom.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    static JsonObject body(Req r) {
        if (r.body == null) {
            throw new Fail("INVALID_PARAMETER", "JSON body expected");
        }
        return r.body;
    }

    static String str(JsonObject o, String key) {
        if (o == null) {
            return null;
        }
        JsonElement e = o.get(key);
        if (e == null || e.isJsonNull()) {
            return null;
        }
        if (e.isJsonPrimitive()) {
            return e.getAsString();
        }
        return e.toString();
    }

    static double num(JsonObject o, String key, double def) {
        if (o == null) {
            return def;
        }
        JsonElement e = o.get(key);
        if (e == null || e.isJsonNull() || !e.isJsonPrimitive()) {
            return def;
        }
        try {
            return e.getAsDouble();
        } catch (NumberFormatException ex) {
            return def;
        }
    }

    static boolean bool(JsonObject o, String key, boolean def) {
        if (o == null) {
            return def;
        }
        JsonElement e = o.get(key);
        if (e == null || e.isJsonNull() || !e.isJsonPrimitive()) {
            return def;
        }
        JsonPrimitive p = e.getAsJsonPrimitive();
        return p.isBoolean() ? p.getAsBoolean() : "true".equals(p.getAsString());
    }

    static JsonObject obj(JsonObject o, String key) {
        if (o == null) {
            return null;
        }
        JsonElement e = o.get(key);
        return (e != null && e.isJsonObject()) ? e.getAsJsonObject() : null;
    }

    /** The array under key, or null when absent or not an array. */
    static JsonArray arr(JsonObject o, String key) {
        if (o == null) {
            return null;
        }
        JsonElement e = o.get(key);
        return (e != null && e.isJsonArray()) ? e.getAsJsonArray() : null;
    }

    static List<String> strings(JsonArray a) {
        List<String> list = new ArrayList<>();
        if (a != null) {
            for (JsonElement e : a) {
                if (e != null && e.isJsonPrimitive()) {
                    list.add(e.getAsString());
                }
            }
        }
        return list;
    }

    static ZoneId zone(String id) {
        if (id == null || id.isEmpty()) {
            return ZoneId.systemDefault();
        }
        try {
            return ZoneId.of(id);
        } catch (Exception e) {
            return TimeZone.getTimeZone(id).toZoneId();
        }
    }

    private static final DateTimeFormatter ISO_IN =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss[.SSS][XXX][xx][X]");

    /** Epoch seconds of an ISO-8601 date as the app writes it (e.g. 2018-05-01T00:00:00+09:00). */
    static double isoSeconds(String iso) {
        if (iso == null || iso.isEmpty()) {
            return Double.NaN;
        }
        try {
            return ZonedDateTime.parse(iso.trim(), ISO_IN).toEpochSecond();
        } catch (Exception e) {
            try {
                return Instant.parse(iso.trim()).getEpochSecond();
            } catch (Exception e2) {
                return Double.NaN;
            }
        }
    }

    /** Local date of an ISO date string in its own offset. */
    static LocalDate isoDate(String iso) {
        try {
            return ZonedDateTime.parse(iso.trim(), ISO_IN).toLocalDate();
        } catch (Exception e) {
            return null;
        }
    }

    /** Epoch seconds of the start of a yyyyMMdd day in the given zone, 0 when unset. */
    static double yyyymmddSeconds(String day, ZoneId zone) {
        if (day == null || day.length() != 8) {
            return 0;
        }
        try {
            LocalDate d = LocalDate.parse(day, DateTimeFormatter.BASIC_ISO_DATE);
            return d.atStartOfDay(zone).toEpochSecond();
        } catch (Exception e) {
            return 0;
        }
    }

    static boolean hasRole(JsonObject user, long role) {
        JsonArray roles = arr(user, "roles");
        if (roles == null) {
            return false;
        }
        for (JsonElement e : roles) {
            if (e.getAsLong() == role) {
                return true;
            }
        }
        return false;
    }

    String nickname(String userId) {
        JsonObject u = mUsers.get(userId);
        String n = u == null ? null : str(u, "nickname");
        return n == null ? "" : n;
    }

    /*==============================================================================================
     * Auth (/v1/auth/...)
     */

    private static boolean validEmail(String email) {
        return email != null && email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    }

    private String userIdByEmail(String email) {
        for (JsonObject u : mUsers.values()) {
            if (email != null && email.equalsIgnoreCase(str(u, "email"))) {
                return str(u, "_id");
            }
        }
        return null;
    }

    private String createUser(String email, String provider) {
        String id = newId();
        JsonObject u = new JsonObject();
        u.addProperty("_id", id);
        u.addProperty("email", email);
        u.add("images", new JsonArray());
        u.addProperty("short_id", Long.toString(100000 + mRandom.nextInt(900000)));
        u.add("roles", new JsonArray());
        u.addProperty("account_provider", provider);
        u.addProperty("created_at", now());
        mUsers.put(id, u);
        return id;
    }

    /** LoginResult {status, _id, refresh_token} plus the token cookie. */
    private Reply loggedIn(String userId) {
        String token = newToken();
        mTokens.put(token, userId);
        JsonObject u = mUsers.get(userId);
        String status;
        if (str(u, "nickname") == null || str(u, "nickname").isEmpty()) {
            status = "need_profile";
        } else if (babiesOf(userId, false).isEmpty()) {
            status = "has_no_baby";
        } else {
            status = "ok";
        }
        JsonObject data = new JsonObject();
        data.addProperty("status", status);
        data.addProperty("_id", userId);
        data.addProperty("refresh_token", newToken());
        Reply reply = ok(data);
        reply.headers.put("Set-Cookie", "token=" + token + "; Path=/");
        return reply;
    }

    private Reply auth(Req r) {
        if (!r.method.equals("POST")) {
            return notFound();
        }
        JsonObject b = body(r);
        String p = r.path;
        if (p.equals("/v1/auth/validation/email")) {
            String email = str(b, "email");
            if (!validEmail(email)) {
                throw new Fail("NOT_AVAILABLE_EMAIL", "e-mail is not valid");
            }
            if (userIdByEmail(email) != null) {
                throw new Fail("ALREADY_EXIST_ACCOUNT", "account exists");
            }
            return ok(null);
        }
        if (p.equals("/v1/auth/signup/email")) {
            String email = str(b, "email");
            String password = str(b, "password");
            if (!validEmail(email)) {
                throw new Fail("NOT_AVAILABLE_EMAIL", "e-mail is not valid");
            }
            if (userIdByEmail(email) != null) {
                throw new Fail("ALREADY_EXIST_ACCOUNT", "account exists");
            }
            if (password == null || password.isEmpty()) {
                throw new Fail("INVALID_PARAMETER", "password missing");
            }
            String id = createUser(email, "email");
            mPasswords.put(id, password);
            return loggedIn(id);
        }
        if (p.equals("/v1/auth/signin/email")) {
            String id = userIdByEmail(str(b, "email"));
            if (id == null) {
                throw new Fail("NOT_REGISTERED_ACCOUNT", "no such account");
            }
            if (!mPasswords.containsKey(id)) {
                throw new Fail("INVALID_EMAIL_ACCOUNT", "account has no password");
            }
            if (!mPasswords.get(id).equals(str(b, "password"))) {
                throw new Fail("INCORRECT_PASSWORD", "wrong password");
            }
            return loggedIn(id);
        }
        if (p.equals("/v1/auth/signin/provider") || p.equals("/v1/auth/signup/provider")) {
            String pt = str(b, "pt");
            String puid = str(b, "puid");
            String at = str(b, "at");
            if (!"naver".equals(pt) && !"facebook".equals(pt) || puid == null || at == null || at.isEmpty()) {
                throw new Fail("INVALID_PARAMETER", "pt, puid and at are needed");
            }
            String key = pt + ":" + puid;
            String id = mProviderAccounts.get(key);
            if (p.endsWith("/signin/provider")) {
                if (id == null) {
                    throw new Fail("NOT_REGISTERED_ACCOUNT", "no such account");
                }
            } else {
                if (id != null) {
                    throw new Fail("ALREADY_EXIST_ACCOUNT", "account exists");
                }
                id = createUser(null, pt);
                mProviderAccounts.put(key, id);
            }
            return loggedIn(id);
        }
        return notFound();
    }

    /*==============================================================================================
     * Users (/v1/users...)
     */

    JsonObject userView(JsonObject u) {
        JsonObject v = new JsonObject();
        for (String k : new String[]{"_id", "nickname", "birthday", "gender", "email", "images", "short_id", "roles"}) {
            if (u.has(k)) {
                v.add(k, u.get(k).deepCopy());
            }
        }
        return v;
    }

    /**
     * The social provider's profile call (https://openapi.naver.com/v1/nid/me, no envelope): the
     * provider user id is the bearer token itself, so one token always means one account.
     */
    private Reply naverProfile(Req r) {
        JsonObject reply = new JsonObject();
        // The real Naver profile endpoint rejects access tokens it did not issue. This stub
        // accepts any non-empty bearer and returns only the id in response.
        if (r.bearer == null || r.bearer.isEmpty()) {
            reply.addProperty("resultcode", "024");
            reply.addProperty("message", "Authentication failed");
            Reply failed = json(reply);
            failed.status = 401;
            return failed;
        }
        JsonObject response = new JsonObject();
        response.addProperty("id", r.bearer);
        reply.addProperty("resultcode", "00");
        reply.addProperty("message", "success");
        reply.add("response", response);
        return json(reply);
    }

    private Reply passwordMail(Req r) {
        String email = str(body(r), "email");
        if (email == null || userIdByEmail(email) == null || !mPasswords.containsKey(userIdByEmail(email))) {
            throw new Fail("HAS_NO_EMAIL", "no account with this e-mail");
        }
        mPasswordMails.add(email);
        return ok(null);
    }

    private Reply users(Req r) {
        String p = r.path;
        String m = r.method;
        String me = r.userId();
        if (p.equals("/v1/users") && m.equals("GET")) {
            return ok(userView(r.user));
        }
        if (p.equals("/v1/users") && m.equals("DELETE")) {
            for (Iterator<Map.Entry<String, String>> it = mTokens.entrySet().iterator(); it.hasNext(); ) {
                if (it.next().getValue().equals(me)) {
                    it.remove();
                }
            }
            mProviderAccounts.values().remove(me);
            mPasswords.remove(me);
            mUsers.remove(me);
            for (JsonObject baby : new ArrayList<>(mBabies.values())) {
                removeRelation(baby, me);
                if (arr(baby, "relations").size() == 0) {
                    deleteBaby(str(baby, "_id"));
                }
            }
            return ok(null);
        }
        if (p.equals("/v1/users/profile") && m.equals("PUT")) {
            JsonObject b = body(r);
            for (JsonObject baby : babiesOf(me, false)) {
                JsonObject rel = relationOf(baby, me);
                if (rel != null && !bool(rel, "allowed", true)) {
                    throw new Fail("CANCELED_RELATION", "a caregiver relation was cancelled");
                }
            }
            String email = str(b, "email");
            if (email != null && !email.equalsIgnoreCase(str(r.user, "email"))) {
                String owner = userIdByEmail(email);
                if (!validEmail(email) || owner != null && !owner.equals(me)) {
                    throw new Fail("NOT_AVAILABLE_EMAIL", "e-mail is not available");
                }
            }
            for (String k : new String[]{"nickname", "birthday", "gender", "email", "images"}) {
                if (b.has(k) && !b.get(k).isJsonNull()) {
                    r.user.add(k, b.get(k).deepCopy());
                }
            }
            return ok(null);
        }
        if (p.equals("/v1/users/babies") && m.equals("GET")) {
            JsonArray list = new JsonArray();
            for (JsonObject baby : babiesOf(me, false)) {
                list.add(babyView(baby, me));
            }
            return ok(list);
        }
        if (p.equals("/v1/users/password/change/app") && m.equals("POST")) {
            JsonObject b = body(r);
            if (!mPasswords.containsKey(me)) {
                throw new Fail("UNABLE_TO_CHANGE_PASSWORD", "account has no password");
            }
            if (!mPasswords.get(me).equals(str(b, "old"))) {
                throw new Fail("INCORRECT_PASSWORD", "wrong password");
            }
            String np = str(b, "new");
            if (np == null || np.isEmpty()) {
                throw new Fail("UNABLE_TO_CHANGE_PASSWORD", "new password missing");
            }
            mPasswords.put(me, np);
            return ok(null);
        }
        return notFound();
    }

    /*==============================================================================================
     * Babies and relations (/v1/baby, /v1/relation)
     */

    static JsonObject relationOf(JsonObject baby, String userId) {
        for (JsonElement e : arr(baby, "relations")) {
            if (userId.equals(str(e.getAsJsonObject(), "user_oid"))) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static void removeRelation(JsonObject baby, String userId) {
        JsonArray rels = arr(baby, "relations");
        for (int i = rels.size() - 1; i >= 0; i--) {
            if (userId.equals(str(rels.get(i).getAsJsonObject(), "user_oid"))) {
                rels.remove(i);
            }
        }
    }

    /** Babies the user has a relation to (only allowed ones when allowedOnly). */
    List<JsonObject> babiesOf(String userId, boolean allowedOnly) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject baby : mBabies.values()) {
            JsonObject rel = relationOf(baby, userId);
            if (rel != null && (!allowedOnly || bool(rel, "allowed", true))) {
                list.add(baby);
            }
        }
        return list;
    }

    /** The baby when the user is an allowed caregiver of it, else PERMISSION_ERROR. */
    JsonObject permittedBaby(Req r, String babyId) {
        JsonObject baby = babyId == null ? null : mBabies.get(babyId);
        JsonObject rel = baby == null ? null : relationOf(baby, r.userId());
        if (rel == null || !bool(rel, "allowed", true)) {
            throw new Fail("PERMISSION_ERROR", "not a caregiver of this baby");
        }
        return baby;
    }

    /** The export's baby: INVALID_BABY when unknown, PERMISSION_ERROR when not a caregiver. */
    JsonObject exportBaby(Req r, JsonObject b) {
        String babyId = str(b, "baby_oid");
        if (babyId == null) {
            throw new Fail("INVALID_PARAMETER", "baby_oid missing");
        }
        if (!mBabies.containsKey(babyId)) {
            throw new Fail("INVALID_BABY", "unknown baby");
        }
        return permittedBaby(r, babyId);
    }

    /** BabyProfileResult as seen by the given user. */
    JsonObject babyView(JsonObject baby, String userId) {
        JsonObject v = new JsonObject();
        for (Map.Entry<String, JsonElement> e : baby.entrySet()) {
            if (!e.getKey().equals("relations")) {
                v.add(e.getKey(), e.getValue().deepCopy());
            }
        }
        ZoneId tz = zone(str(baby, "tz"));
        v.addProperty("birth_dts", yyyymmddSeconds(str(baby, "birthday"), tz));
        v.addProperty("due_dts", yyyymmddSeconds(str(baby, "due_date"), tz));
        if (!v.has("name") || v.get("name").isJsonNull()) {
            v.addProperty("name", "");
        }
        JsonArray rels = new JsonArray();
        String unlockUser = null;
        for (JsonElement e : arr(baby, "relations")) {
            JsonObject rel = e.getAsJsonObject();
            String uid = str(rel, "user_oid");
            JsonObject u = mUsers.get(uid);
            JsonObject out = rel.deepCopy();
            out.addProperty("name", nickname(uid));
            out.addProperty("account_provider", u == null ? null : str(u, "account_provider"));
            rels.add(out);
            if (u != null && bool(rel, "allowed", true) && hasRole(u, ROLE_ADD_CAREGIVER) && unlockUser == null) {
                unlockUser = uid;
            }
        }
        v.add("relations", rels);
        JsonObject mine = relationOf(baby, userId);
        v.addProperty("allowed", mine != null && bool(mine, "allowed", true));
        // Unlocked while one of its caregivers holds the purchased role; the app cannot set it.
        v.addProperty("unlock_caregiver_status", unlockUser != null);
        v.addProperty("unlock_caregiver_user", unlockUser);
        return v;
    }

    private static final String[] BABY_FIELDS = {"name", "gender", "birthday", "due_date", "was_born", "tz",
            "images", "human_race", "birth_body_info"};

    private void copyBabyFields(JsonObject from, JsonObject to) {
        for (String k : BABY_FIELDS) {
            if (from.has(k) && !from.get(k).isJsonNull()) {
                to.add(k, from.get(k).deepCopy());
            }
        }
    }

    private static boolean validRelationType(String t) {
        return "mom".equals(t) || "dad".equals(t) || "family".equals(t) || "sitter".equals(t);
    }

    private JsonObject newRelation(String type, String userId) {
        JsonObject rel = new JsonObject();
        rel.addProperty("type", type);
        rel.addProperty("allowed", true);
        rel.addProperty("user_oid", userId);
        rel.addProperty("created_at", now());
        return rel;
    }

    void deleteBaby(String babyId) {
        mBabies.remove(babyId);
        for (Iterator<JsonObject> it = mActivities.values().iterator(); it.hasNext(); ) {
            if (babyId.equals(str(it.next(), "baby_oid"))) {
                it.remove();
            }
        }
        for (Iterator<JsonObject> it = mDiaries.values().iterator(); it.hasNext(); ) {
            if (babyId.equals(str(it.next(), "baby_oid"))) {
                it.remove();
            }
        }
        for (Iterator<JsonObject> it = mVaccinations.values().iterator(); it.hasNext(); ) {
            if (babyId.equals(str(it.next(), "baby_oid"))) {
                it.remove();
            }
        }
        mShareCodes.values().removeIf(c -> babyId.equals(str(c, "baby_oid")));
    }

    private JsonObject liveShareCode(String code) {
        long n;
        try {
            n = Long.parseLong(code.trim());
        } catch (Exception e) {
            throw new Fail("INVALID_CODE", "unknown share code");
        }
        JsonObject c = mShareCodes.get(Long.toString(n));
        if (c == null || now() - num(c, "created_at", 0) > SHARE_CODE_MINUTES * 60
                || !mBabies.containsKey(str(c, "baby_oid"))) {
            throw new Fail("INVALID_CODE", "unknown or expired share code");
        }
        return c;
    }

    private Reply babies(Req r) {
        String m = r.method;
        String[] s = r.seg;
        String me = r.userId();
        if (s[1].equals("baby")) {
            if (s.length == 2 && m.equals("POST")) {
                JsonObject b = body(r);
                if (str(b, "name") == null) {
                    throw new Fail("INVALID_PARAMETER", "name missing");
                }
                String relation = str(b, "relation");
                if (!validRelationType(relation)) {
                    relation = "family";
                }
                JsonObject baby = new JsonObject();
                String id = newId();
                baby.addProperty("_id", id);
                copyBabyFields(b, baby);
                baby.addProperty("created_by", me);
                baby.addProperty("created_at", now());
                JsonArray rels = new JsonArray();
                rels.add(newRelation(relation, me));
                baby.add("relations", rels);
                mBabies.put(id, baby);
                return ok(babyView(baby, me));
            }
            if (s.length == 3) {
                JsonObject baby = permittedBaby(r, s[2]);
                if (m.equals("GET")) {
                    return ok(babyView(baby, me));
                }
                if (m.equals("PUT")) {
                    JsonObject b = body(r);
                    copyBabyFields(b, baby);
                    String relation = str(b, "relation");
                    if (validRelationType(relation)) {
                        relationOf(baby, me).addProperty("type", relation);
                    }
                    return ok(babyView(baby, me));
                }
                if (m.equals("DELETE")) {
                    for (JsonElement e : arr(baby, "relations")) {
                        JsonObject rel = e.getAsJsonObject();
                        if (!me.equals(str(rel, "user_oid")) && bool(rel, "allowed", true)) {
                            throw new Fail("PERMISSION_ERROR", "other caregivers are still connected");
                        }
                    }
                    deleteBaby(s[2]);
                    return ok(null);
                }
            }
            return notFound();
        }
        // /v1/relation...
        if (s.length == 3 && s[2].equals("confirm_cancel") && m.equals("POST")) {
            JsonObject baby = mBabies.get(str(body(r), "baby_oid"));
            JsonObject rel = baby == null ? null : relationOf(baby, me);
            if (rel == null || bool(rel, "allowed", true)) {
                throw new Fail("INVALID_PARAMETER", "no cancelled relation for this baby");
            }
            removeRelation(baby, me);
            return ok(null);
        }
        if (s.length == 5 && s[2].equals("remove") && m.equals("DELETE")) {
            JsonObject baby = permittedBaby(r, s[3]);
            JsonObject rel = relationOf(baby, s[4]);
            if (rel == null) {
                throw new Fail("INVALID_PARAMETER", "no such caregiver");
            }
            if (s[4].equals(me)) {
                removeRelation(baby, me);
            } else {
                // The removed caregiver sees the cancellation and confirms it (confirm_cancel).
                rel.addProperty("allowed", false);
            }
            return ok(null);
        }
        if (s.length == 3) {
            String codeOrBabyId = s[2];
            if (m.equals("POST") && mBabies.containsKey(codeOrBabyId) && r.body != null) {
                JsonObject baby = permittedBaby(r, codeOrBabyId);
                String relation = str(r.body, "relation");
                if (!validRelationType(relation)) {
                    throw new Fail("INVALID_PARAMETER", "relation must be mom, dad, family or sitter");
                }
                String code;
                do {
                    code = Integer.toString(mRandom.nextInt(1000000));
                } while (mShareCodes.containsKey(code));
                JsonObject c = new JsonObject();
                c.addProperty("baby_oid", str(baby, "_id"));
                c.addProperty("relation", relation);
                c.addProperty("created_by", me);
                c.addProperty("created_at", Math.floor(now()));
                mShareCodes.put(code, c);
                JsonObject data = new JsonObject();
                data.addProperty("code", Long.parseLong(code));
                data.addProperty("created_at", num(c, "created_at", 0));
                return ok(data);
            }
            if (m.equals("GET")) {
                JsonObject c = liveShareCode(codeOrBabyId);
                JsonObject baby = mBabies.get(str(c, "baby_oid"));
                JsonObject view = babyView(baby, me);
                JsonObject data = new JsonObject();
                for (String k : new String[]{"_id", "name", "tz", "birthday", "birth_dts", "due_date", "human_race",
                        "was_born", "images", "created_by", "created_at"}) {
                    if (view.has(k)) {
                        data.add(k, view.get(k));
                    }
                }
                data.addProperty("due_dts", (long) num(view, "due_dts", 0));
                data.addProperty("relation", str(c, "relation"));
                return ok(data);
            }
            if (m.equals("POST")) {
                JsonObject c = liveShareCode(codeOrBabyId);
                JsonObject baby = mBabies.get(str(c, "baby_oid"));
                removeRelation(baby, me);
                arr(baby, "relations").add(newRelation(str(c, "relation"), me));
                mShareCodes.remove(Long.toString(Long.parseLong(codeOrBabyId.trim())));
                return ok(null);
            }
        }
        return notFound();
    }

    /*==============================================================================================
     * Quick notes (/v1/quicknote), per user
     */

    private JsonObject ownNote(Req r, String id) {
        JsonObject note = id == null ? null : mQuickNotes.get(id);
        if (note == null) {
            throw new Fail("INVALID_PARAMETER", "no such quick note");
        }
        if (!r.userId().equals(str(note, "user_oid"))) {
            throw new Fail("PERMISSION_ERROR", "not your quick note");
        }
        return note;
    }

    private Reply quickNotes(Req r) {
        String m = r.method;
        String[] s = r.seg;
        if (s.length == 2 && m.equals("POST")) {
            JsonObject note = new JsonObject();
            String id = newId();
            double t = now();
            note.addProperty("_id", id);
            note.addProperty("content", str(body(r), "content"));
            note.addProperty("user_oid", r.userId());
            note.addProperty("created_at", t);
            note.addProperty("updated_at", t);
            mQuickNotes.put(id, note);
            return ok(note.deepCopy());
        }
        if (s.length == 2 && m.equals("PUT")) {
            JsonObject b = body(r);
            JsonObject note = ownNote(r, str(b, "_id"));
            note.addProperty("content", str(b, "content"));
            note.addProperty("updated_at", now());
            return ok(note.deepCopy());
        }
        if (s.length == 3 && s[2].equals("list") && m.equals("GET")) {
            List<JsonObject> mine = new ArrayList<>();
            for (JsonObject note : mQuickNotes.values()) {
                if (r.userId().equals(str(note, "user_oid"))) {
                    mine.add(note);
                }
            }
            mine.sort((a, b) -> Double.compare(num(b, "updated_at", 0), num(a, "updated_at", 0)));
            JsonArray list = new JsonArray();
            for (JsonObject note : mine) {
                list.add(note.deepCopy());
            }
            return ok(list);
        }
        if (s.length == 3 && m.equals("GET")) {
            return ok(ownNote(r, s[2]).deepCopy());
        }
        if (s.length == 3 && m.equals("DELETE")) {
            ownNote(r, s[2]);
            mQuickNotes.remove(s[2]);
            return ok(null);
        }
        return notFound();
    }

    /*==============================================================================================
     * Vaccinations (/v1/vaccination)
     */

    private Reply vaccinations(Req r) {
        if (!r.method.equals("POST")) {
            return notFound();
        }
        JsonObject b = body(r);
        String babyId = str(b, "baby_oid");
        permittedBaby(r, babyId);
        String listId = str(b, "vaccine_list_id");
        if (r.path.equals("/v1/vaccination/list")) {
            JsonArray list = new JsonArray();
            for (JsonObject item : mVaccinations.values()) {
                if (babyId.equals(str(item, "baby_oid")) && String.valueOf(listId).equals(str(item, "vaccine_list_id"))) {
                    list.add(vaccineView(item));
                }
            }
            return ok(list);
        }
        if (r.path.equals("/v1/vaccination")) {
            String vaccineId = str(b, "vaccine_id");
            if (vaccineId == null) {
                throw new Fail("INVALID_PARAMETER", "vaccine_id missing");
            }
            int index = (int) num(b, "vaccine_index", 0);
            String key = babyId + "|" + listId + "|" + vaccineId + "|" + index;
            JsonObject item = mVaccinations.get(key);
            if (item == null) {
                item = new JsonObject();
                item.addProperty("created_by", r.userId());
                item.addProperty("baby_oid", babyId);
                item.addProperty("vaccine_list_id", listId);
                item.addProperty("vaccine_id", vaccineId);
                item.addProperty("vaccine_index", index);
                mVaccinations.put(key, item);
            }
            item.addProperty("shot_millis", num(b, "shot_millis", 0));
            item.addProperty("alarm_millis", num(b, "alarm_millis", 0));
            item.addProperty("status", str(b, "status"));
            item.addProperty("memo", str(b, "memo"));
            item.addProperty("updated_at", now());
            item.addProperty("updated_by", r.userId());
            return ok(vaccineView(item));
        }
        return notFound();
    }

    private static JsonObject vaccineView(JsonObject item) {
        JsonObject v = item.deepCopy();
        v.remove("vaccine_list_id");
        return v;
    }

    /*==============================================================================================
     * Report, store receipt, images
     */

    private Reply report(Req r) {
        JsonObject b = body(r);
        String type = str(b, "report_type");
        String target = str(b, "target_id");
        boolean known = "thread".equals(type) && mThreads.containsKey(target)
                || "diary".equals(type) && mDiaries.containsKey(target) && !mDeletedDiaries.contains(target);
        if (!known) {
            throw new Fail("INVALID_PARAMETER", "unknown report target");
        }
        JsonObject rep = b.deepCopy();
        rep.addProperty("reporter", r.userId());
        rep.addProperty("created_at", now());
        mReports.add(rep);
        return ok(null);
    }

    private Reply receipt(Req r) {
        String receipt = str(body(r), "receipt");
        if (receipt == null) {
            throw new Fail("INVALID_PARAMETER", "receipt missing");
        }
        return ok(new JsonPrimitive(false));
    }

    private Reply upload(Req r) {
        Multipart.Part part = Multipart.find(r.contentType, r.raw, "image");
        if (part == null) {
            throw new Fail("INVALID_PARAMETER", "multipart part \"image\" missing");
        }
        String id = newId();
        mImages.put(id, part.data);
        mImageTypes.put(id, part.contentType == null ? "image/jpeg" : part.contentType);
        JsonObject data = new JsonObject();
        data.addProperty("_id", id);
        return ok(data);
    }

    private Reply image(String id) {
        byte[] data;
        String type;
        synchronized (mLock) {
            data = mImages.get(id);
            type = mImageTypes.get(id);
        }
        if (data == null) {
            return notFound();
        }
        Reply reply = new Reply();
        reply.contentType = type;
        reply.body = data;
        return reply;
    }
}
