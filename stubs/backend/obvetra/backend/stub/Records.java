/*
 * Part of the backend stand-in (see BackendStub): activity records (/v1/activity...,
 * /ext/count/activity), statistics computed per day and type from the stored records
 * (/v1/statistic), grouping of babies of the same sex (/v1/grouping/weight) and the activity and
 * stat export zips (/v1/export/activity, /v1/export/stat).
 */
package obvetra.backend.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static obvetra.backend.stub.BackendStub.Fail;
import static obvetra.backend.stub.BackendStub.Reply;
import static obvetra.backend.stub.BackendStub.Req;
import static obvetra.backend.stub.BackendStub.arr;
import static obvetra.backend.stub.BackendStub.body;
import static obvetra.backend.stub.BackendStub.num;
import static obvetra.backend.stub.BackendStub.obj;
import static obvetra.backend.stub.BackendStub.str;
import static obvetra.backend.stub.BackendStub.strings;
import static obvetra.backend.stub.BackendStub.yyyymmddSeconds;
import static obvetra.backend.stub.BackendStub.zone;

class Records {
    static final Set<String> FEEDING_TYPES = new HashSet<>(Arrays.asList(
            "breast_feeding", "pumped_milk", "dried_milk", "weaning"));
    static final double ML_PER_FL_OZ = 29.5735;
    static final double G_PER_OZ = 28.3495;
    /** Breast milk per minute of feeding, used when no pumping record gives a measured rate. */
    static final double DEFAULT_BREAST_ML_PER_MINUTE = 10;
    static final DateTimeFormatter DAY_KEY = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    private final BackendStub mStub;

    Records(BackendStub stub) {
        mStub = stub;
    }

    Reply handle(Req r) {
        String p = r.path;
        String m = r.method;
        if (p.equals("/ext/count/activity") && m.equals("GET")) {
            JsonObject env = new JsonObject();
            env.addProperty("result", true);
            env.addProperty("count", mStub.mActivities.size() - mStub.mDeletedActivities.size());
            return mStub.json(env);
        }
        if (p.equals("/v1/activity") && m.equals("DELETE")) {
            String id = r.q("_id");
            JsonObject rec = id == null ? null : mStub.mActivities.get(id);
            if (rec == null || mStub.mDeletedActivities.contains(id)) {
                throw new Fail("INVALID_PARAMETER", "no such activity record");
            }
            String babyId = str(rec, "baby_oid");
            mStub.permittedBaby(r, babyId);
            mStub.mDeletedActivities.add(id);
            return mStub.ok(null, touch(babyId));
        }
        if (!m.equals("POST") && !(p.equals("/v1/activity") && m.equals("PUT"))) {
            return BackendStub.notFound();
        }
        JsonObject b = body(r);
        if (p.equals("/v1/statistic")) {
            return statistic(r, b);
        }
        if (p.equals("/v1/grouping/weight")) {
            return grouping(r, b);
        }
        if (p.equals("/v1/export/activity") || p.equals("/v1/export/stat")) {
            return export(r, b, p.endsWith("/stat"));
        }
        String babyId = str(b, "baby_oid");
        mStub.permittedBaby(r, babyId);
        switch (p) {
            case "/v1/activity": {
                JsonObject rec;
                if (m.equals("POST")) {
                    rec = insert(b, babyId);
                } else {
                    String id = str(b, "_id");
                    rec = id == null ? null : mStub.mActivities.get(id);
                    if (rec == null || mStub.mDeletedActivities.contains(id) || !babyId.equals(str(rec, "baby_oid"))) {
                        throw new Fail("INVALID_PARAMETER", "no such activity record");
                    }
                    replace(rec, b);
                }
                return mStub.ok(rec.deepCopy(), touch(babyId));
            }
            case "/v1/activity/bulk":
                return bulk(b, babyId);
            case "/v1/activity/list":
                return list(b, babyId);
            case "/v1/activity/simple_list":
                return simpleList(b, babyId);
            case "/v1/activity/recent":
            case "/v1/activity/recent_status":
                return recent(b, babyId, p.endsWith("recent_status"));
            case "/v1/activity/list/daily":
                return daily(b, babyId);
            default:
                return BackendStub.notFound();
        }
    }

    /*==============================================================================================
     * Storage
     */

    private double touch(String babyId) {
        double t = mStub.now();
        mStub.mActivityTimestamps.put(babyId, t);
        return t;
    }

    private double stamp(String babyId) {
        Double t = mStub.mActivityTimestamps.get(babyId);
        return t == null ? 0 : t;
    }

    private JsonObject insert(JsonObject in, String babyId) {
        JsonObject rec = in.deepCopy();
        String id = mStub.newId();
        rec.addProperty("_id", id);
        rec.addProperty("baby_oid", babyId);
        if (num(rec, "updated_at", 0) <= 0) {
            rec.addProperty("updated_at", mStub.now());
        }
        // temp_id only pairs the reply with the sender's row; it is not kept.
        JsonObject stored = rec.deepCopy();
        stored.remove("temp_id");
        mStub.mActivities.put(id, stored);
        return rec;
    }

    private static void replace(JsonObject rec, JsonObject in) {
        String id = str(rec, "_id");
        String babyId = str(rec, "baby_oid");
        List<String> keys = new ArrayList<>();
        for (Map.Entry<String, JsonElement> e : rec.entrySet()) {
            keys.add(e.getKey());
        }
        for (String k : keys) {
            rec.remove(k);
        }
        for (Map.Entry<String, JsonElement> e : in.entrySet()) {
            rec.add(e.getKey(), e.getValue().deepCopy());
        }
        rec.addProperty("_id", id);
        rec.addProperty("baby_oid", babyId);
        rec.remove("temp_id");
    }

    /** Live records of the baby, newest start first (ties by id). */
    private List<JsonObject> recordsOf(String babyId, boolean withDeleted) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject rec : mStub.mActivities.values()) {
            if (babyId.equals(str(rec, "baby_oid"))
                    && (withDeleted || !mStub.mDeletedActivities.contains(str(rec, "_id")))) {
                list.add(rec);
            }
        }
        list.sort((a, b) -> {
            int c = Double.compare(num(b, "started_at", 0), num(a, "started_at", 0));
            return c != 0 ? c : str(b, "_id").compareTo(str(a, "_id"));
        });
        return list;
    }

    static boolean matches(String type, List<String> filters) {
        if (filters.isEmpty()) {
            return true;
        }
        for (String f : filters) {
            if (f.equals(type) || ("feeding".equals(f) || "total_feeding_stat".equals(f)) && FEEDING_TYPES.contains(type)) {
                return true;
            }
        }
        return false;
    }

    /*==============================================================================================
     * Writes and lists
     */

    private Reply bulk(JsonObject b, String babyId) {
        JsonArray inserted = new JsonArray();
        JsonArray updated = new JsonArray();
        JsonArray deleted = new JsonArray();
        JsonArray rejected = new JsonArray();
        JsonArray ins = arr(b, "insert");
        if (ins != null) {
            for (JsonElement e : ins) {
                inserted.add(insert(e.getAsJsonObject(), babyId));
            }
        }
        JsonArray upd = arr(b, "update");
        if (upd != null) {
            for (JsonElement e : upd) {
                JsonObject in = e.getAsJsonObject();
                String id = str(in, "_id");
                JsonObject rec = id == null ? null : mStub.mActivities.get(id);
                // Last edit wins: an update older than the stored edit is rejected.
                if (rec == null || mStub.mDeletedActivities.contains(id) || !babyId.equals(str(rec, "baby_oid"))
                        || num(in, "updated_at", 0) < num(rec, "updated_at", 0)) {
                    rejected.add(rejectItem(id));
                    continue;
                }
                replace(rec, in);
                updated.add(id);
            }
        }
        JsonArray del = arr(b, "delete");
        if (del != null) {
            for (JsonElement e : del) {
                JsonObject in = e.getAsJsonObject();
                String id = str(in, "_id");
                JsonObject rec = id == null ? null : mStub.mActivities.get(id);
                if (rec == null || !babyId.equals(str(rec, "baby_oid"))
                        || num(in, "updated_at", 0) < num(rec, "updated_at", 0)) {
                    rejected.add(rejectItem(id));
                    continue;
                }
                mStub.mDeletedActivities.add(id);
                deleted.add(id);
            }
        }
        JsonObject data = new JsonObject();
        data.add("insert", inserted);
        data.add("update", updated);
        data.add("delete", deleted);
        data.add("reject", rejected);
        double t = inserted.size() + updated.size() + deleted.size() > 0 ? touch(babyId) : stamp(babyId);
        return mStub.ok(data, t);
    }

    private static JsonObject rejectItem(String id) {
        JsonObject o = new JsonObject();
        o.addProperty("_id", id);
        return o;
    }

    private Reply list(JsonObject b, String babyId) {
        List<String> filters = strings(arr(b, "filters"));
        double start = num(b, "start_dts", Double.NEGATIVE_INFINITY);
        double end = num(b, "end_dts", Double.POSITIVE_INFINITY);
        int size = (int) num(b, "size", 0);
        String nextKey = str(b, "next_key");
        List<JsonObject> all = recordsOf(babyId, true);
        int from = 0;
        if (nextKey != null && !nextKey.isEmpty()) {
            from = all.size();
            for (int i = 0; i < all.size(); i++) {
                if (nextKey.equals(str(all.get(i), "_id"))) {
                    from = i + 1;
                    break;
                }
            }
        }
        JsonArray out = new JsonArray();
        JsonObject last = null;
        for (int i = from; i < all.size() && (size <= 0 || out.size() < size); i++) {
            JsonObject rec = all.get(i);
            double s = num(rec, "started_at", 0);
            if (mStub.mDeletedActivities.contains(str(rec, "_id")) || s < start || s > end
                    || !matches(str(rec, "type"), filters)) {
                continue;
            }
            out.add(rec.deepCopy());
            last = rec;
        }
        JsonObject data = new JsonObject();
        data.add("activities", out);
        if (last != null) {
            JsonObject next = new JsonObject();
            next.addProperty("_id", str(last, "_id"));
            next.addProperty("ts", num(last, "started_at", 0));
            data.add("next", next);
        }
        return mStub.ok(data, stamp(babyId));
    }

    private Reply simpleList(JsonObject b, String babyId) {
        List<String> filters = strings(arr(b, "filters"));
        double start = num(b, "start_dts", Double.NEGATIVE_INFINITY);
        double end = num(b, "end_dts", Double.POSITIVE_INFINITY);
        boolean edge = BackendStub.bool(b, "include_edge", false);
        List<JsonObject> all = recordsOf(babyId, false);
        Collections.reverse(all);
        JsonArray out = new JsonArray();
        for (JsonObject rec : all) {
            double s = num(rec, "started_at", 0);
            double e = Math.max(s, num(rec, "ended_at", s));
            // include_edge also takes records that overlap the window borders.
            boolean in = edge ? (e >= start && s <= end) : (s >= start && s <= end);
            if (in && matches(str(rec, "type"), filters)) {
                out.add(rec.deepCopy());
            }
        }
        JsonObject data = new JsonObject();
        data.add("activities", out);
        return mStub.ok(data, stamp(babyId));
    }

    private Reply recent(JsonObject b, String babyId, boolean statusOnly) {
        double t = stamp(babyId);
        JsonObject data = new JsonObject();
        data.addProperty("status", t > num(b, "timestamp", 0) ? "CHANGED" : "NO_CHANGED");
        if (!statusOnly && !BackendStub.bool(b, "status_only", false)) {
            JsonObject acts = new JsonObject();
            List<JsonObject> all = recordsOf(babyId, false);
            for (String f : strings(arr(b, "filters"))) {
                for (JsonObject rec : all) {
                    if (matches(str(rec, "type"), Collections.singletonList(f))) {
                        acts.add(f, rec.deepCopy());
                        break;
                    }
                }
            }
            data.add("activities", acts);
        }
        return mStub.ok(data, t);
    }

    /** One whole day of records: prev = the day before the day of `date`, next = the day after it. */
    private Reply daily(JsonObject b, String babyId) {
        ZoneId tz = zone(str(b, "tz"));
        List<String> filters = strings(arr(b, "filters"));
        List<JsonObject> all = recordsOf(babyId, false);
        LocalDate day;
        double date = num(b, "date", 0);
        if (date == 0) {
            JsonObject latest = null;
            for (JsonObject rec : all) {
                if (matches(str(rec, "type"), filters)) {
                    latest = rec;
                    break;
                }
            }
            day = latest == null ? null : localDate(num(latest, "started_at", 0), tz);
        } else if ("next".equals(str(b, "direction"))) {
            day = localDate(date, tz).plusDays(1);
        } else {
            day = localDate(date, tz).minusDays(1);
        }
        JsonObject data = new JsonObject();
        JsonArray out = new JsonArray();
        if (day != null) {
            double s = day.atStartOfDay(tz).toEpochSecond();
            double e = day.plusDays(1).atStartOfDay(tz).toEpochSecond();
            for (int i = all.size() - 1; i >= 0; i--) {
                JsonObject rec = all.get(i);
                double st = num(rec, "started_at", 0);
                if (st >= s && st < e && matches(str(rec, "type"), filters)) {
                    out.add(rec.deepCopy());
                }
            }
            data.addProperty("date", s);
        } else {
            data.addProperty("date", 0);
        }
        data.add("list", out);
        return mStub.ok(data, stamp(babyId));
    }

    static LocalDate localDate(double seconds, ZoneId tz) {
        return Instant.ofEpochMilli((long) (seconds * 1000)).atZone(tz).toLocalDate();
    }

    /*==============================================================================================
     * Values of one record
     */

    static double durationSec(JsonObject rec) {
        JsonObject opt = obj(rec, "option");
        double d = num(opt, "duration", 0);
        if (d <= 0 && "breast_feeding".equals(str(rec, "type")) || d <= 0 && "pumping".equals(str(rec, "type"))) {
            d = num(opt, "left_duration", 0) + num(opt, "right_duration", 0);
        }
        if (d <= 0) {
            d = num(rec, "ended_at", 0) - num(rec, "started_at", 0);
        }
        return Math.max(0, d);
    }

    /** Amount in ml (weaning: g counted as ml). */
    static double amountMl(JsonObject rec) {
        JsonObject opt = obj(rec, "option");
        double std = num(opt, "amount_std", 0);
        if (std > 0) {
            return std;
        }
        double a = num(opt, "amount", 0);
        String unit = str(opt, "unit");
        if ("fl_oz".equals(unit)) {
            return a * ML_PER_FL_OZ;
        }
        if ("oz".equals(unit)) {
            return a * ("weaning".equals(str(rec, "type")) ? G_PER_OZ : ML_PER_FL_OZ);
        }
        return Math.max(0, a);
    }

    static boolean isDaySleep(JsonObject rec) {
        return "day".equals(str(obj(rec, "option"), "sleep_type"));
    }

    /*==============================================================================================
     * Statistic
     */

    private static void addStats(JsonObject stat, String suffix, List<Double> values) {
        double sum = 0;
        double max = 0;
        double min = 0;
        for (int i = 0; i < values.size(); i++) {
            double v = values.get(i);
            sum += v;
            max = i == 0 ? v : Math.max(max, v);
            min = i == 0 ? v : Math.min(min, v);
        }
        stat.addProperty("avg" + suffix, values.isEmpty() ? 0 : sum / values.size());
        stat.addProperty("count" + suffix, values.size());
        stat.addProperty("max" + suffix, max);
        stat.addProperty("min" + suffix, min);
        stat.addProperty("sum" + suffix, sum);
    }

    /** Mean gap in seconds between consecutive starts. */
    private static double interval(List<JsonObject> recs) {
        if (recs.size() < 2) {
            return 0;
        }
        double first = Double.POSITIVE_INFINITY;
        double last = Double.NEGATIVE_INFINITY;
        for (JsonObject rec : recs) {
            first = Math.min(first, num(rec, "started_at", 0));
            last = Math.max(last, num(rec, "started_at", 0));
        }
        return (last - first) / (recs.size() - 1);
    }

    /** The Stat object of one day for the given activity type, or null for an unknown type. */
    static JsonObject dayStat(String type, List<JsonObject> recs, boolean withInterval) {
        JsonObject stat = new JsonObject();
        switch (type) {
            case "breast_feeding": {
                List<Double> left = new ArrayList<>();
                List<Double> right = new ArrayList<>();
                List<Double> total = new ArrayList<>();
                for (JsonObject rec : recs) {
                    JsonObject opt = obj(rec, "option");
                    if (num(opt, "left_duration", 0) > 0) {
                        left.add(num(opt, "left_duration", 0));
                    }
                    if (num(opt, "right_duration", 0) > 0) {
                        right.add(num(opt, "right_duration", 0));
                    }
                    total.add(durationSec(rec));
                }
                addStats(stat, "_left", left);
                addStats(stat, "_right", right);
                addStats(stat, "_total", total);
                stat.addProperty("interval", withInterval ? interval(recs) : 0);
                return stat;
            }
            case "diaper": {
                int pee = 0;
                int poo = 0;
                for (JsonObject rec : recs) {
                    String d = str(obj(rec, "option"), "diaper_type");
                    if ("pee".equals(d) || "both".equals(d)) {
                        pee++;
                    }
                    if ("poo".equals(d) || "both".equals(d)) {
                        poo++;
                    }
                }
                stat.addProperty("pee", pee);
                stat.addProperty("poo", poo);
                stat.addProperty("total", recs.size());
                stat.addProperty("interval", withInterval ? interval(recs) : 0);
                return stat;
            }
            case "pumped_milk":
            case "dried_milk":
            case "weaning":
            case "pumping": {
                List<Double> amounts = new ArrayList<>();
                double durations = 0;
                for (JsonObject rec : recs) {
                    amounts.add(amountMl(rec));
                    durations += durationSec(rec);
                }
                addStats(stat, "", amounts);
                stat.addProperty("interval", withInterval ? interval(recs) : 0);
                if (type.equals("pumping")) {
                    stat.addProperty("duration_sum", durations);
                    stat.addProperty("duration_avg", recs.isEmpty() ? 0 : durations / recs.size());
                }
                return stat;
            }
            case "sleep": {
                List<Double> day = new ArrayList<>();
                List<Double> night = new ArrayList<>();
                List<Double> total = new ArrayList<>();
                List<JsonObject> dayRecs = new ArrayList<>();
                List<JsonObject> nightRecs = new ArrayList<>();
                for (JsonObject rec : recs) {
                    double d = durationSec(rec);
                    total.add(d);
                    if (isDaySleep(rec)) {
                        day.add(d);
                        dayRecs.add(rec);
                    } else {
                        night.add(d);
                        nightRecs.add(rec);
                    }
                }
                addStats(stat, "_day", day);
                addStats(stat, "_night", night);
                addStats(stat, "_total", total);
                stat.addProperty("interval_day", withInterval ? interval(dayRecs) : 0);
                stat.addProperty("interval_night", withInterval ? interval(nightRecs) : 0);
                stat.addProperty("interval_total", withInterval ? interval(recs) : 0);
                return stat;
            }
            case "total_feeding_stat": {
                double breast = 0;
                double weaning = 0;
                double dried = 0;
                double pumped = 0;
                for (JsonObject rec : recs) {
                    String t = str(rec, "type");
                    if ("breast_feeding".equals(t)) {
                        breast += durationSec(rec);
                    } else if ("weaning".equals(t)) {
                        weaning += amountMl(rec);
                    } else if ("dried_milk".equals(t)) {
                        dried += amountMl(rec);
                    } else if ("pumped_milk".equals(t)) {
                        pumped += amountMl(rec);
                    }
                }
                stat.addProperty("breast_feeding_duration_sum", breast);
                stat.addProperty("weaning_amount_sum", weaning);
                stat.addProperty("dried_milk_amount_sum", dried);
                stat.addProperty("pumped_milk_amount_sum", pumped);
                return stat;
            }
            default:
                return null;
        }
    }

    /** Records of the baby and type group whose start lies in [start, end). */
    private List<JsonObject> recordsIn(String babyId, String type, double start, double end) {
        List<JsonObject> list = new ArrayList<>();
        List<String> filter = type == null ? Collections.<String>emptyList() : Collections.singletonList(type);
        List<JsonObject> all = recordsOf(babyId, false);
        for (int i = all.size() - 1; i >= 0; i--) {
            JsonObject rec = all.get(i);
            double s = num(rec, "started_at", 0);
            if (s >= start && s < end && matches(str(rec, "type"), filter)) {
                list.add(rec);
            }
        }
        return list;
    }

    private Reply statistic(Req r, JsonObject b) {
        String babyId = str(b, "baby_oid");
        mStub.permittedBaby(r, babyId);
        String type = str(b, "activity_type");
        if (type == null || dayStat(type, new ArrayList<JsonObject>(), false) == null) {
            throw new Fail("INVALID_PARAMETER", "unknown activity_type");
        }
        ZoneId tz = zone(str(b, "timezone"));
        boolean withInterval = !strings(arr(b, "filters")).contains("all_without_interval");
        double startedAt = num(b, "started_at", 0);
        double endedAt = num(b, "ended_at", 0);
        JsonObject perDay = new JsonObject();
        LocalDate day = localDate(startedAt, tz);
        LocalDate last = localDate(endedAt, tz);
        for (int guard = 0; !day.isAfter(last) && guard < 3660; guard++, day = day.plusDays(1)) {
            double s = Math.max(startedAt, day.atStartOfDay(tz).toEpochSecond());
            double e = Math.min(endedAt, day.plusDays(1).atStartOfDay(tz).toEpochSecond());
            perDay.add(day.format(DAY_KEY), dayStat(type, recordsIn(babyId, type, s, e), withInterval));
        }
        LocalDate today = LocalDate.now(tz);
        JsonObject data = new JsonObject();
        data.add("statistic", perDay);
        data.add("today", dayStat(type, recordsIn(babyId, type, today.atStartOfDay(tz).toEpochSecond(),
                today.plusDays(1).atStartOfDay(tz).toEpochSecond()), withInterval));
        return mStub.ok(data);
    }

    /*==============================================================================================
     * Grouping: the babies of the same sex, compared by growth day (day 1 = birthday)
     */

    /** Birth day start in seconds, or NaN when the baby is not born or has no birthday. */
    static double birthSeconds(JsonObject baby) {
        double s = yyyymmddSeconds(str(baby, "birthday"), zone(str(baby, "tz")));
        return s > 0 && BackendStub.bool(baby, "was_born", true) ? s : Double.NaN;
    }

    static double weightKg(JsonObject valueWithUnit) {
        double v = num(valueWithUnit, "value", -1);
        if (v <= 0) {
            return -1;
        }
        String unit = str(valueWithUnit, "unit");
        if ("lb".equals(unit) || "lbs".equals(unit)) {
            return v * 0.45359237;
        }
        if ("g".equals(unit)) {
            return v / 1000;
        }
        return v;
    }

    private Reply grouping(Req r, JsonObject b) {
        String babyId = str(b, "baby_oid");
        JsonObject baby = mStub.permittedBaby(r, babyId);
        if (Double.isNaN(birthSeconds(baby))) {
            throw new Fail("HAS_NO_BORN_DATA", "the baby has no birth date");
        }
        JsonObject chart = obj(b, "chart");
        JsonObject summary = obj(b, "summary");
        int chartStart = (int) num(chart, "start", 0);
        int chartEnd = (int) num(chart, "end", 0);
        int sumStart = (int) num(summary, "start", 0);
        int sumEnd = (int) num(summary, "end", 0);
        if (chartStart <= 0 || chartEnd < chartStart || sumStart <= 0 || sumEnd < sumStart) {
            throw new Fail("INVALID_PARAMETER", "chart and summary need 0 < start <= end");
        }
        String gender = str(baby, "gender");
        List<JsonObject> group = new ArrayList<>();
        for (JsonObject other : mStub.mBabies.values()) {
            if (String.valueOf(gender).equals(String.valueOf(str(other, "gender")))
                    && !Double.isNaN(birthSeconds(other))) {
                group.add(other);
            }
        }
        // Chart: mean weight (kg) of the group per growth day that has a measurement.
        Map<Integer, double[]> weights = new LinkedHashMap<>();
        for (JsonObject other : group) {
            ZoneId tz = zone(str(other, "tz"));
            LocalDate birth = localDate(birthSeconds(other), tz);
            JsonObject birthInfo = obj(other, "birth_body_info");
            addWeight(weights, 1, weightKg(obj(birthInfo, "weight")), chartStart, chartEnd);
            for (JsonObject diary : mStub.mDiaries.values()) {
                if (!str(other, "_id").equals(str(diary, "baby_oid")) || mStub.mDeletedDiaries.contains(str(diary, "_id"))) {
                    continue;
                }
                LocalDate d = BackendStub.isoDate(str(diary, "date"));
                if (d != null) {
                    int growthDay = (int) (d.toEpochDay() - birth.toEpochDay()) + 1;
                    addWeight(weights, growthDay, weightKg(obj(obj(diary, "growth"), "weight")), chartStart, chartEnd);
                }
            }
        }
        List<Integer> days = new ArrayList<>(weights.keySet());
        Collections.sort(days);
        JsonArray chartOut = new JsonArray();
        for (int d : days) {
            JsonObject c = new JsonObject();
            c.addProperty("day", d);
            c.addProperty("weight", weights.get(d)[0] / weights.get(d)[1]);
            chartOut.add(c);
        }
        // Summary: per-day means over the summary days, averaged over the babies with records.
        double[] sums = new double[8];
        int babiesWithData = 0;
        double pumpedMl = 0;
        double pumpedMinutes = 0;
        int dayCount = sumEnd - sumStart + 1;
        for (JsonObject other : group) {
            ZoneId tz = zone(str(other, "tz"));
            LocalDate birth = localDate(birthSeconds(other), tz);
            double s = birth.plusDays(sumStart - 1).atStartOfDay(tz).toEpochSecond();
            double e = birth.plusDays(sumEnd).atStartOfDay(tz).toEpochSecond();
            List<JsonObject> recs = recordsIn(str(other, "_id"), null, s, e);
            if (recs.isEmpty()) {
                continue;
            }
            babiesWithData++;
            for (JsonObject rec : recs) {
                String t = str(rec, "type");
                if ("breast_feeding".equals(t)) {
                    sums[0] += durationSec(rec) / 60;
                } else if ("dried_milk".equals(t)) {
                    sums[1] += amountMl(rec);
                } else if ("pumped_milk".equals(t)) {
                    sums[2] += amountMl(rec);
                } else if ("weaning".equals(t)) {
                    sums[3] += amountMl(rec);
                } else if ("sleep".equals(t)) {
                    sums[isDaySleep(rec) ? 4 : 5] += durationSec(rec) / 60;
                } else if ("diaper".equals(t)) {
                    String d = str(obj(rec, "option"), "diaper_type");
                    if ("pee".equals(d) || "both".equals(d)) {
                        sums[6]++;
                    }
                    if ("poo".equals(d) || "both".equals(d)) {
                        sums[7]++;
                    }
                } else if ("pumping".equals(t)) {
                    pumpedMl += amountMl(rec);
                    pumpedMinutes += durationSec(rec) / 60;
                }
            }
        }
        double div = Math.max(1, babiesWithData) * dayCount;
        JsonObject sum = new JsonObject();
        sum.addProperty("breast_feeding", sums[0] / div);
        sum.addProperty("breast_feeding_apm", pumpedMinutes > 0 ? pumpedMl / pumpedMinutes : DEFAULT_BREAST_ML_PER_MINUTE);
        sum.addProperty("dried_milk", sums[1] / div);
        sum.addProperty("pumped_milk", sums[2] / div);
        sum.addProperty("weaning", sums[3] / div);
        // Weaning amounts are already amounts (ml), so the factors leave them unchanged.
        sum.addProperty("weaning_group", 1);
        sum.addProperty("weaning_individual", 1);
        sum.addProperty("weaning_coefficient", 0);
        sum.addProperty("sleep_day", sums[4] / div);
        sum.addProperty("sleep_night", sums[5] / div);
        sum.addProperty("pee", sums[6] / div);
        sum.addProperty("poo", sums[7] / div);
        JsonObject info = new JsonObject();
        info.addProperty("gender", gender);
        String word = "M".equals(gender) ? "Boys" : "F".equals(gender) ? "Girls" : "Babies";
        info.addProperty("title", word + " (" + group.size() + ")");
        JsonObject data = new JsonObject();
        data.add("chart", chartOut);
        data.add("info", info);
        data.add("summary", sum);
        return mStub.ok(data);
    }

    private static void addWeight(Map<Integer, double[]> weights, int day, double kg, int from, int to) {
        if (kg <= 0 || day < from || day > to) {
            return;
        }
        double[] acc = weights.get(day);
        if (acc == null) {
            acc = new double[2];
            weights.put(day, acc);
        }
        acc[0] += kg;
        acc[1] += 1;
    }

    /*==============================================================================================
     * Export zips
     */

    /** The [start, end] seconds of the asked month: start_ts/end_ts when given, else from ym. */
    static double[] monthRange(JsonObject b, ZoneId tz) {
        double s = num(b, "start_ts", Double.NaN);
        double e = num(b, "end_ts", Double.NaN);
        if (!Double.isNaN(s) && !Double.isNaN(e)) {
            return new double[]{s, e};
        }
        String ym = str(b, "ym");
        try {
            YearMonth month = YearMonth.parse(ym, DateTimeFormatter.ofPattern("yyyyMM"));
            return new double[]{month.atDay(1).atStartOfDay(tz).toEpochSecond(),
                    month.plusMonths(1).atDay(1).atStartOfDay(tz).toEpochSecond() - 0.001};
        } catch (Exception ex) {
            throw new Fail("INVALID_PARAMETER", "ym or start_ts/end_ts needed");
        }
    }

    private Reply export(Req r, JsonObject b, boolean stat) {
        JsonObject baby = mStub.exportBaby(r, b);
        String babyId = str(baby, "_id");
        ZoneId tz = zone(str(b, "timezone"));
        double[] range = monthRange(b, tz);
        List<JsonObject> recs = recordsIn(babyId, null, range[0], range[1] + 0.001);
        if (recs.isEmpty()) {
            throw new Fail("HAS_NO_DATA", "no records in this month");
        }
        DateTimeFormatter time = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm", Locale.US);
        StringBuilder csv = new StringBuilder();
        String ym = str(b, "ym") != null ? str(b, "ym") : localDate(range[0], tz).format(DateTimeFormatter.ofPattern("yyyyMM"));
        String name;
        if (!stat) {
            name = "Activity_" + ym + ".csv";
            csv.append("started_at,ended_at,type,duration_sec,amount_ml,detail,memo\n");
            for (JsonObject rec : recs) {
                String type = str(rec, "type");
                double amount = FEEDING_TYPES.contains(type) || "pumping".equals(type) ? amountMl(rec) : 0;
                csv.append(cell(ZonedDateTime.ofInstant(Instant.ofEpochSecond((long) num(rec, "started_at", 0)), tz).format(time)))
                        .append(',')
                        .append(num(rec, "ended_at", 0) > 0 ? cell(ZonedDateTime.ofInstant(
                                Instant.ofEpochSecond((long) num(rec, "ended_at", 0)), tz).format(time)) : "")
                        .append(',').append(cell(type))
                        .append(',').append(Math.round(durationSec(rec)))
                        .append(',').append(amount > 0 ? String.format(Locale.US, "%.1f", amount) : "")
                        .append(',').append(cell(detail(rec)))
                        .append(',').append(cell(str(rec, "desc")))
                        .append('\n');
            }
        } else {
            name = "Stat_" + ym + ".csv";
            csv.append("date,type,count,duration_sec,amount_ml\n");
            Map<String, double[]> rows = new LinkedHashMap<>();
            for (JsonObject rec : recs) {
                String key = localDate(num(rec, "started_at", 0), tz).format(DAY_KEY) + "," + str(rec, "type");
                double[] row = rows.get(key);
                if (row == null) {
                    row = new double[3];
                    rows.put(key, row);
                }
                row[0]++;
                row[1] += durationSec(rec);
                String type = str(rec, "type");
                row[2] += FEEDING_TYPES.contains(type) || "pumping".equals(type) ? amountMl(rec) : 0;
            }
            for (Map.Entry<String, double[]> e : rows.entrySet()) {
                double[] row = e.getValue();
                csv.append(e.getKey()).append(',').append((long) row[0]).append(',').append(Math.round(row[1]))
                        .append(',').append(String.format(Locale.US, "%.1f", row[2])).append('\n');
            }
        }
        return zip(name, csv.toString());
    }

    /** A short text of the record's option, e.g. "diaper_type=poo". */
    private static String detail(JsonObject rec) {
        JsonObject opt = obj(rec, "option");
        if (opt == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, JsonElement> e : opt.entrySet()) {
            if (e.getValue().isJsonNull()) {
                continue;
            }
            if (sb.length() > 0) {
                sb.append("; ");
            }
            JsonElement v = e.getValue();
            sb.append(e.getKey()).append('=').append(v.isJsonPrimitive() ? v.getAsString() : v.toString());
        }
        return sb.toString();
    }

    static String cell(String s) {
        if (s == null) {
            return "";
        }
        if (s.contains(",") || s.contains("\"") || s.contains("\n")) {
            return "\"" + s.replace("\"", "\"\"") + "\"";
        }
        return s;
    }

    static Reply zip(String entryName, String csv) {
        try {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ZipOutputStream zos = new ZipOutputStream(bos);
            zos.putNextEntry(new ZipEntry(entryName));
            zos.write(csv.getBytes(StandardCharsets.UTF_8));
            zos.closeEntry();
            zos.close();
            Reply reply = new Reply();
            reply.contentType = "application/zip";
            reply.body = bos.toByteArray();
            reply.headers.put("Content-Disposition", "attachment; filename=\"" + entryName.replace(".csv", ".zip") + "\"");
            return reply;
        } catch (IOException e) {
            throw new Fail("UNKNOWN_ERROR", e.toString());
        }
    }
}
