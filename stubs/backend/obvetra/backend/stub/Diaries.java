/*
 * Part of the backend stand-in (see BackendStub): growth diaries (/v1/diary...), growth data
 * (/v1/diary/growth/..., /v1/growth/create), public diaries and the diary export zip
 * (/v1/export/diary).
 */
package obvetra.backend.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import static obvetra.backend.stub.BackendStub.Fail;
import static obvetra.backend.stub.BackendStub.Reply;
import static obvetra.backend.stub.BackendStub.Req;
import static obvetra.backend.stub.BackendStub.body;
import static obvetra.backend.stub.BackendStub.isoDate;
import static obvetra.backend.stub.BackendStub.isoSeconds;
import static obvetra.backend.stub.BackendStub.num;
import static obvetra.backend.stub.BackendStub.obj;
import static obvetra.backend.stub.BackendStub.str;
import static obvetra.backend.stub.BackendStub.zone;

/**
 * Serves diary, growth and export requests in memory. handle dispatches on path and method, and
 * diaries live in BackendStub's mDiaries map. Deleting a diary only adds its id to
 * mDeletedDiaries, which live and sorted then skip. Changes to a baby's diaries call touch to
 * store the current time in mDiaryTimestamps, and /v1/diary/recent compares that time with the
 * client's timestamp to answer CHANGED or NO_CHANGED. sorted orders diaries by their ISO date,
 * newest first; the growth, public-growth and export code walk that list backwards to go oldest
 * first. Public views count a baby's age in days from its birthday plus birth_base_day, and
 * share_type decides whether the text or the images are hidden. createGrowth merges positive
 * height, weight and head values into the diary of that day, making a new diary when none exists.
 * export builds a CSV of the chosen days or month, zipped by Records, and fails with HAS_NO_DATA
 * when no row fits.
 */
class Diaries {
    private static final String[] DIARY_FIELDS = {"date", "shared_scope", "desc", "images", "share_type", "growth",
            "birth_base_day", "from_legacy"};
    private static final String[] GROWTH_TYPES = {"height", "weight", "head"};

    private final BackendStub mStub;

    Diaries(BackendStub stub) {
        mStub = stub;
    }

    Reply handle(Req r) {
        String p = r.path;
        String m = r.method;
        if (p.equals("/v1/diary/public") && m.equals("GET")) {
            return publicList(r);
        }
        if (p.equals("/v1/diary/growth/public") && m.equals("GET")) {
            return publicGrowth(r);
        }
        if (p.equals("/v1/diary")) {
            if (m.equals("GET")) {
                return list(r);
            }
            if (m.equals("DELETE")) {
                JsonObject diary = ownDiary(r, r.q("_id"), r.q("baby_oid"));
                mStub.mDeletedDiaries.add(str(diary, "_id"));
                return mStub.ok(null, touch(str(diary, "baby_oid")));
            }
            JsonObject b = body(r);
            if (m.equals("POST")) {
                String babyId = str(b, "baby_oid");
                mStub.permittedBaby(r, babyId);
                if (str(b, "date") == null || Double.isNaN(isoSeconds(str(b, "date")))) {
                    throw new Fail("INVALID_PARAMETER", "date must be ISO-8601");
                }
                JsonObject diary = newDiary(r, babyId);
                copy(b, diary);
                return mStub.ok(diary.deepCopy(), touch(babyId));
            }
            if (m.equals("PUT")) {
                JsonObject diary = ownDiary(r, str(b, "_id"), str(b, "baby_oid"));
                copy(b, diary);
                diary.addProperty("updated_at", mStub.now());
                return mStub.ok(diary.deepCopy(), touch(str(diary, "baby_oid")));
            }
        }
        if (p.equals("/v1/diary/shared") && m.equals("PUT")) {
            JsonObject b = body(r);
            JsonObject diary = ownDiary(r, str(b, "_id"), str(b, "baby_oid"));
            String scope = str(b, "shared_scope");
            if (!"family".equals(scope) && !"public".equals(scope)) {
                throw new Fail("INVALID_PARAMETER", "shared_scope must be family or public");
            }
            diary.addProperty("shared_scope", scope);
            if (str(b, "share_type") != null) {
                diary.addProperty("share_type", str(b, "share_type"));
            }
            diary.addProperty("updated_at", mStub.now());
            return mStub.ok(null, touch(str(diary, "baby_oid")));
        }
        if (p.equals("/v1/diary/recent") && m.equals("POST")) {
            JsonObject b = body(r);
            String babyId = str(b, "baby_oid");
            mStub.permittedBaby(r, babyId);
            double t = stamp(babyId);
            JsonObject data = new JsonObject();
            data.addProperty("status", t > num(b, "timestamp", 0) ? "CHANGED" : "NO_CHANGED");
            data.addProperty("timestamp", t);
            return mStub.ok(data, t);
        }
        if (p.equals("/v1/diary/growth/data") && m.equals("GET")) {
            return growthData(r);
        }
        if (p.equals("/v1/growth/create") && m.equals("POST")) {
            return createGrowth(r, body(r));
        }
        if (p.equals("/v1/diary/admin/find") && m.equals("GET")) {
            admin(r);
            JsonObject diary = live(r.q("diary_id"));
            if (diary == null) {
                throw new Fail("INVALID_PARAMETER", "no such diary");
            }
            return mStub.ok(diary.deepCopy());
        }
        if (p.equals("/v1/diary/admin/change_scope") && m.equals("POST")) {
            admin(r);
            JsonObject b = body(r);
            JsonObject diary = live(str(b, "diary_id"));
            if (diary == null) {
                throw new Fail("INVALID_PARAMETER", "no such diary");
            }
            diary.addProperty("shared_scope", str(b, "shared_scope"));
            return mStub.ok(null, touch(str(diary, "baby_oid")));
        }
        if (p.equals("/v1/export/diary") && m.equals("POST")) {
            return export(r, body(r));
        }
        return BackendStub.notFound();
    }

    /*==============================================================================================
     * Storage
     */

    private double touch(String babyId) {
        double t = mStub.now();
        mStub.mDiaryTimestamps.put(babyId, t);
        return t;
    }

    private double stamp(String babyId) {
        Double t = mStub.mDiaryTimestamps.get(babyId);
        return t == null ? 0 : t;
    }

    private JsonObject live(String id) {
        if (id == null || mStub.mDeletedDiaries.contains(id)) {
            return null;
        }
        return mStub.mDiaries.get(id);
    }

    private static void copy(JsonObject from, JsonObject to) {
        for (String k : DIARY_FIELDS) {
            if (from.has(k) && !from.get(k).isJsonNull()) {
                to.add(k, from.get(k).deepCopy());
            }
        }
    }

    private JsonObject newDiary(Req r, String babyId) {
        JsonObject diary = new JsonObject();
        String id = mStub.newId();
        double t = mStub.now();
        diary.addProperty("_id", id);
        diary.addProperty("baby_oid", babyId);
        diary.addProperty("shared_scope", "family");
        diary.addProperty("created_by", r.userId());
        diary.addProperty("created_at", t);
        diary.addProperty("updated_at", t);
        mStub.mDiaries.put(id, diary);
        return diary;
    }

    /** A live diary of a baby the user cares for (and of babyId when given). */
    private JsonObject ownDiary(Req r, String id, String babyId) {
        JsonObject diary = live(id);
        if (diary == null || babyId != null && !babyId.equals(str(diary, "baby_oid"))) {
            throw new Fail("INVALID_PARAMETER", "no such diary");
        }
        mStub.permittedBaby(r, str(diary, "baby_oid"));
        return diary;
    }

    private static void admin(Req r) {
        if (!BackendStub.hasRole(r.user, BackendStub.ROLE_ADMIN)) {
            throw new Fail("PERMISSION_ERROR", "admins only");
        }
    }

    /** Diaries sorted by date, newest first (ties by id); deleted ones too when withDeleted. */
    private List<JsonObject> sorted(String babyId, boolean withDeleted) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject d : mStub.mDiaries.values()) {
            if ((babyId == null || babyId.equals(str(d, "baby_oid")))
                    && (withDeleted || !mStub.mDeletedDiaries.contains(str(d, "_id")))) {
                list.add(d);
            }
        }
        list.sort((a, b) -> {
            int c = Double.compare(seconds(b), seconds(a));
            return c != 0 ? c : str(b, "_id").compareTo(str(a, "_id"));
        });
        return list;
    }

    private static double seconds(JsonObject diary) {
        double s = isoSeconds(str(diary, "date"));
        return Double.isNaN(s) ? 0 : s;
    }

    /** Days from the baby's birthday to the diary's date (birthday = 0), or -1 when unknown. */
    static int daysFromBirth(JsonObject baby, JsonObject diary) {
        double birth = Records.birthSeconds(baby);
        LocalDate d = isoDate(str(diary, "date"));
        if (Double.isNaN(birth) || d == null) {
            return -1;
        }
        LocalDate b = Records.localDate(birth, zone(str(baby, "tz")));
        return (int) (d.toEpochDay() - b.toEpochDay());
    }

    /*==============================================================================================
     * Lists
     */

    private Reply list(Req r) {
        String babyId = r.q("baby_oid");
        mStub.permittedBaby(r, babyId);
        double start = r.q("start_date") == null ? Double.NEGATIVE_INFINITY : isoSeconds(r.q("start_date"));
        double end = r.q("end_date") == null ? Double.POSITIVE_INFINITY : isoSeconds(r.q("end_date"));
        if (Double.isNaN(start) || Double.isNaN(end)) {
            throw new Fail("INVALID_PARAMETER", "dates must be ISO-8601");
        }
        int size = r.q("size") == null ? 0 : (int) Double.parseDouble(r.q("size"));
        String nextKey = r.q("next_key");
        List<JsonObject> all = sorted(babyId, true);
        int from = 0;
        if (nextKey != null) {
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
            JsonObject d = all.get(i);
            double s = seconds(d);
            if (mStub.mDeletedDiaries.contains(str(d, "_id")) || s < start || s > end) {
                continue;
            }
            out.add(d.deepCopy());
            last = d;
        }
        JsonObject data = new JsonObject();
        data.add("diaries", out);
        if (last != null) {
            JsonObject next = new JsonObject();
            next.addProperty("_id", str(last, "_id"));
            data.add("next", next);
        }
        return mStub.ok(data, stamp(babyId));
    }

    /** Public diaries of all babies, newest first; target = age in days (-1/absent: any). */
    private Reply publicList(Req r) {
        int target = r.q("target") == null ? -1 : Integer.parseInt(r.q("target"));
        int size = r.q("size") == null ? 20 : Integer.parseInt(r.q("size"));
        int start = r.q("start") == null ? 0 : Integer.parseInt(r.q("start"));
        String nextKey = r.q("next_key");
        List<JsonObject> matching = new ArrayList<>();
        for (JsonObject d : sorted(null, false)) {
            JsonObject baby = mStub.mBabies.get(str(d, "baby_oid"));
            if (baby == null || !"public".equals(str(d, "shared_scope"))) {
                continue;
            }
            if (target >= 0 && publicDays(baby, d) != target) {
                continue;
            }
            matching.add(d);
        }
        int from = start;
        if (nextKey != null) {
            for (int i = 0; i < matching.size(); i++) {
                if (nextKey.equals(str(matching.get(i), "_id"))) {
                    from = i + 1;
                }
            }
        }
        JsonArray out = new JsonArray();
        JsonObject last = null;
        for (int i = from; i < matching.size() && out.size() < size; i++) {
            JsonObject d = matching.get(i);
            out.add(publicView(mStub.mBabies.get(str(d, "baby_oid")), d));
            last = d;
        }
        JsonObject data = new JsonObject();
        data.add("diaries", out);
        if (last != null) {
            JsonObject next = new JsonObject();
            next.addProperty("_id", str(last, "_id"));
            data.add("next", next);
        }
        return mStub.ok(data);
    }

    private static int publicDays(JsonObject baby, JsonObject diary) {
        int days = daysFromBirth(baby, diary);
        return days < 0 ? -1 : days + (int) num(diary, "birth_base_day", 0);
    }

    /** PublicDiaryRecordResult; share_type T hides the images, I hides the text. */
    private static JsonObject publicView(JsonObject baby, JsonObject d) {
        JsonObject v = new JsonObject();
        v.addProperty("_id", str(d, "_id"));
        v.addProperty("baby_oid", str(d, "baby_oid"));
        v.addProperty("name", str(baby, "name"));
        v.addProperty("gender", str(baby, "gender"));
        v.addProperty("date", str(d, "date"));
        v.addProperty("days", publicDays(baby, d));
        String shareType = str(d, "share_type");
        if (!"I".equals(shareType)) {
            v.addProperty("desc", str(d, "desc"));
        }
        if (!"T".equals(shareType) && d.has("images")) {
            v.add("images", d.get("images").deepCopy());
        }
        if (d.has("growth")) {
            v.add("growth", d.get("growth").deepCopy());
        }
        return v;
    }

    /** The public growth entries of one baby, oldest first. Babies have no legacy gid here. */
    private Reply publicGrowth(Req r) {
        JsonArray out = new JsonArray();
        JsonObject baby = r.q("baby_oid") == null ? null : mStub.mBabies.get(r.q("baby_oid"));
        if (baby == null && r.q("baby_gid") == null) {
            throw new Fail("INVALID_PARAMETER", "baby_oid or baby_gid needed");
        }
        if (baby != null) {
            List<JsonObject> list = sorted(str(baby, "_id"), false);
            for (int i = list.size() - 1; i >= 0; i--) {
                JsonObject d = list.get(i);
                JsonObject growth = obj(d, "growth");
                if (!"public".equals(str(d, "shared_scope")) || growth == null || growth.size() == 0) {
                    continue;
                }
                JsonObject g = growth.deepCopy();
                g.addProperty("days", publicDays(baby, d));
                g.addProperty("date", str(d, "date"));
                out.add(g);
            }
        }
        return mStub.ok(out);
    }

    static double standardValue(String type, JsonObject valueWithUnit) {
        double v = num(valueWithUnit, "value", -1);
        String unit = str(valueWithUnit, "unit");
        if (type.equals("weight")) {
            return Records.weightKg(valueWithUnit);
        }
        if ("in".equals(unit) || "inch".equals(unit)) {
            return v * 2.54;
        }
        return v;
    }

    private Reply growthData(Req r) {
        String babyId = r.q("baby_oid");
        mStub.permittedBaby(r, babyId);
        String type = r.q("type");
        if (!"height".equals(type) && !"weight".equals(type) && !"head".equals(type)) {
            throw new Fail("INVALID_PARAMETER", "type must be height, weight or head");
        }
        JsonArray out = new JsonArray();
        List<JsonObject> list = sorted(babyId, false);
        for (int i = list.size() - 1; i >= 0; i--) {
            JsonObject d = list.get(i);
            JsonObject vu = obj(obj(d, "growth"), type);
            if (vu == null || num(vu, "value", -1) <= 0) {
                continue;
            }
            JsonObject o = new JsonObject();
            o.addProperty("date", str(d, "date"));
            o.addProperty("value", num(vu, "value", 0));
            o.addProperty("unit", str(vu, "unit"));
            o.addProperty("std", standardValue(type, vu));
            out.add(o);
        }
        return mStub.ok(out);
    }

    /** Adds a measurement to the baby's diary of that date (a new diary when there is none). */
    private Reply createGrowth(Req r, JsonObject b) {
        String babyId = str(b, "baby_oid");
        mStub.permittedBaby(r, babyId);
        String date = str(b, "date");
        LocalDate day = date == null ? null : isoDate(date);
        JsonObject growth = obj(b, "growth");
        if (day == null || growth == null) {
            throw new Fail("INVALID_PARAMETER", "date and growth needed");
        }
        JsonObject diary = null;
        for (JsonObject d : sorted(babyId, false)) {
            if (day.equals(isoDate(str(d, "date")))) {
                diary = d;
                break;
            }
        }
        if (diary == null) {
            diary = newDiary(r, babyId);
            diary.addProperty("date", date);
            diary.add("growth", new JsonObject());
        }
        JsonObject target = obj(diary, "growth");
        if (target == null) {
            target = new JsonObject();
            diary.add("growth", target);
        }
        for (String t : GROWTH_TYPES) {
            JsonObject vu = obj(growth, t);
            if (vu != null && num(vu, "value", -1) > 0) {
                target.add(t, vu.deepCopy());
            }
        }
        diary.addProperty("updated_at", mStub.now());
        touch(babyId);
        JsonObject data = new JsonObject();
        data.addProperty("_id", str(diary, "_id"));
        return mStub.ok(data);
    }

    /*==============================================================================================
     * Export
     */

    private Reply export(Req r, JsonObject b) {
        JsonObject baby = mStub.exportBaby(r, b);
        ZoneId tz = zone(str(b, "timezone"));
        double startDays = num(b, "start_days", Double.NaN);
        double endDays = num(b, "end_days", Double.NaN);
        double[] range = Double.isNaN(startDays) || Double.isNaN(endDays) ? Records.monthRange(b, tz) : null;
        int base = (int) num(b, "birth_base_day", 0);
        List<JsonObject> list = sorted(str(baby, "_id"), false);
        StringBuilder csv = new StringBuilder("date,days,height,height_unit,weight,weight_unit,head,head_unit,shared_scope,memo\n");
        int rows = 0;
        for (int i = list.size() - 1; i >= 0; i--) {
            JsonObject d = list.get(i);
            int days = daysFromBirth(baby, d);
            if (range != null) {
                double s = seconds(d);
                if (s < range[0] || s > range[1]) {
                    continue;
                }
            } else if (days < startDays || days > endDays) {
                continue;
            }
            LocalDate day = isoDate(str(d, "date"));
            csv.append(day == null ? "" : day.format(DateTimeFormatter.ISO_LOCAL_DATE))
                    .append(',').append(days < 0 ? "" : Integer.toString(days + base));
            for (String t : GROWTH_TYPES) {
                JsonObject vu = obj(obj(d, "growth"), t);
                boolean has = vu != null && num(vu, "value", -1) > 0;
                csv.append(',').append(has ? String.format(Locale.US, "%.2f", num(vu, "value", 0)) : "")
                        .append(',').append(has ? Records.cell(str(vu, "unit")) : "");
            }
            csv.append(',').append(Records.cell(str(d, "shared_scope")))
                    .append(',').append(Records.cell(str(d, "desc"))).append('\n');
            rows++;
        }
        if (rows == 0) {
            throw new Fail("HAS_NO_DATA", "no diary in this month");
        }
        String ym = str(b, "ym") == null ? "" : str(b, "ym");
        return Records.zip("Diary_" + ym + ".csv", csv.toString());
    }
}
