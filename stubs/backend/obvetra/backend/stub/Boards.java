/*
 * Part of the backend stand-in (see BackendStub): the community board - tags, threads, likes,
 * comments and the "mine" lists (/v1/thread..., /v1/comment...).
 */
package obvetra.backend.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static obvetra.backend.stub.BackendStub.Fail;
import static obvetra.backend.stub.BackendStub.Reply;
import static obvetra.backend.stub.BackendStub.Req;
import static obvetra.backend.stub.BackendStub.arr;
import static obvetra.backend.stub.BackendStub.body;
import static obvetra.backend.stub.BackendStub.num;
import static obvetra.backend.stub.BackendStub.str;
import static obvetra.backend.stub.BackendStub.strings;

/**
 * Serves the community-board requests in memory. handle matches the request path and method in
 * turn, then reads or changes the thread, like and comment maps held by BackendStub. The three
 * tags live in mTags, and only notice has acl_desc set, so only admins may attach it to a thread.
 * Thread lists reverse the iteration order of the stub's thread map and are paged by start and
 * size through threadView, which recounts likes, and comments with status 0, on each call. A reply
 * to a reply is stored with depth 2 under the top comment, so comment lists come out flat: each
 * top comment is followed by its replies. Deleting a comment only sets its status to 10, while
 * deleting a thread also drops its likes and comments. Bad input, unknown ids and other users'
 * posts end in a thrown Fail rather than a returned reply.
 */
class Boards {
    static final int STATUS_OK = 0;
    static final int STATUS_DELETED = 10;

    private final BackendStub mStub;
    /** The board's tags: id -> {name, default, acl_desc}. "notice" is writable by admins only. */
    private final Map<String, JsonObject> mTags = new LinkedHashMap<>();

    Boards(BackendStub stub) {
        mStub = stub;
        addTag("free", "Free talk", true, null);
        addTag("question", "Questions", false, null);
        addTag("notice", "Notice", false, "admins only");
    }

    private void addTag(String id, String name, boolean isDefault, String acl) {
        JsonObject t = new JsonObject();
        t.addProperty("_id", id);
        t.addProperty("name", name);
        t.addProperty("default", isDefault);
        t.addProperty("acl_desc", acl);
        mTags.put(id, t);
    }

    Reply handle(Req r) {
        String m = r.method;
        String[] s = r.seg;
        String p = r.path;
        if (p.equals("/v1/thread/tag/list") && m.equals("GET")) {
            JsonArray out = new JsonArray();
            for (JsonObject t : mTags.values()) {
                JsonObject v = t.deepCopy();
                int count = 0;
                for (JsonObject th : mStub.mThreads.values()) {
                    if (strings(arr(th, "tags")).contains(str(t, "_id"))) {
                        count++;
                    }
                }
                v.addProperty("thread_count", count);
                out.add(v);
            }
            return mStub.ok(out);
        }
        if (p.equals("/v1/thread/mine/tag") && m.equals("GET")) {
            JsonArray out = new JsonArray();
            String[][] mine = {{"thread", "My posts"}, {"comment", "My comments"}, {"like", "Liked"}};
            for (String[] t : mine) {
                JsonObject v = new JsonObject();
                v.addProperty("_id", t[0]);
                v.addProperty("name", t[1]);
                v.addProperty("thread_count", mineThreads(r, t[0]).size());
                out.add(v);
            }
            return mStub.ok(out);
        }
        if (p.equals("/v1/thread/list") && m.equals("POST")) {
            JsonObject b = body(r);
            List<String> tags = strings(arr(b, "tags"));
            List<JsonObject> list = new ArrayList<>();
            for (JsonObject th : newestFirst(mStub.mThreads.values())) {
                if (tags.isEmpty() || !Collections.disjoint(tags, strings(arr(th, "tags")))) {
                    list.add(th);
                }
            }
            return mStub.ok(page(list, b));
        }
        if (p.equals("/v1/thread/mine") && m.equals("POST")) {
            JsonObject b = body(r);
            return mStub.ok(page(mineThreads(r, str(b, "mine_type")), b));
        }
        if (p.equals("/v1/thread/like") && m.equals("POST")) {
            JsonObject b = body(r);
            JsonObject th = thread(str(b, "thread_oid"));
            Set<String> likes = mStub.mLikes.get(str(th, "_id"));
            if (likes == null) {
                likes = new HashSet<>();
                mStub.mLikes.put(str(th, "_id"), likes);
            }
            int status = (int) num(b, "status", -1);
            if (status == 0) {
                likes.add(r.userId());
            } else if (status == 10) {
                likes.remove(r.userId());
            } else {
                throw new Fail("INVALID_PARAMETER", "status must be 0 or 10");
            }
            return mStub.ok(null);
        }
        if (p.equals("/v1/thread") && (m.equals("POST") || m.equals("PUT"))) {
            return saveThread(r, body(r), m.equals("PUT"));
        }
        if (s.length == 3 && s[1].equals("thread")) {
            JsonObject th = thread(s[2]);
            if (m.equals("GET")) {
                JsonObject v = threadView(th);
                Set<String> likes = mStub.mLikes.get(s[2]);
                v.addProperty("like", likes != null && likes.contains(r.userId()));
                v.add("tags", arr(th, "tags").deepCopy());
                return mStub.ok(v);
            }
            if (m.equals("DELETE")) {
                author(r, th);
                mStub.mThreads.remove(s[2]);
                mStub.mLikes.remove(s[2]);
                mStub.mComments.values().removeIf(c -> s[2].equals(str(c, "thread_oid")));
                return mStub.ok(null);
            }
        }
        if (p.equals("/v1/comment") && m.equals("POST")) {
            JsonObject b = body(r);
            JsonObject th = thread(str(b, "thread_oid"));
            String content = str(b, "content");
            if (content == null || content.trim().isEmpty()) {
                throw new Fail("INVALID_PARAMETER", "content missing");
            }
            String parentId = str(b, "parent_oid");
            // The app draws depth 1 as a comment and depth 2 as a reply.
            int depth = 1;
            if (parentId != null) {
                JsonObject parent = mStub.mComments.get(parentId);
                if (parent == null || !str(th, "_id").equals(str(parent, "thread_oid"))) {
                    throw new Fail("INVALID_PARAMETER", "no such parent comment");
                }
                depth = 2;
                // Replies hang under the top comment.
                if (str(parent, "parent_oid") != null) {
                    parentId = str(parent, "parent_oid");
                }
            }
            JsonObject c = new JsonObject();
            String id = mStub.newId();
            c.addProperty("_id", id);
            c.addProperty("content", content);
            c.addProperty("user_oid", r.userId());
            c.addProperty("nickname", mStub.nickname(r.userId()));
            c.addProperty("depth", depth);
            c.addProperty("status", STATUS_OK);
            c.addProperty("parent_oid", parentId);
            c.addProperty("created_at", mStub.now());
            c.addProperty("thread_oid", str(th, "_id"));
            mStub.mComments.put(id, c);
            return mStub.ok(null);
        }
        if (p.equals("/v1/comment") && m.equals("PUT")) {
            JsonObject b = body(r);
            JsonObject c = comment(str(b, "comment_oid"));
            author(r, c);
            String content = str(b, "content");
            if (content == null || content.trim().isEmpty()) {
                throw new Fail("INVALID_PARAMETER", "content missing");
            }
            c.addProperty("content", content);
            return mStub.ok(null);
        }
        if (s.length == 3 && s[1].equals("comment") && m.equals("DELETE")) {
            JsonObject c = comment(s[2]);
            author(r, c);
            c.addProperty("status", STATUS_DELETED);
            return mStub.ok(null);
        }
        if (p.equals("/v1/comment/list") && m.equals("POST")) {
            JsonObject b = body(r);
            JsonObject th = thread(str(b, "thread_oid"));
            boolean older = num(b, "sort", 1) >= 0;
            List<JsonObject> tops = new ArrayList<>();
            for (JsonObject c : mStub.mComments.values()) {
                if (str(th, "_id").equals(str(c, "thread_oid")) && str(c, "parent_oid") == null) {
                    tops.add(c);
                }
            }
            if (!older) {
                Collections.reverse(tops);
            }
            List<JsonObject> flat = new ArrayList<>();
            for (JsonObject top : tops) {
                flat.add(top);
                flat.addAll(replies(str(top, "_id")));
            }
            return mStub.ok(slice(flat, b));
        }
        if (p.equals("/v1/comment/replay/list") && m.equals("POST")) {
            JsonObject b = body(r);
            List<JsonObject> list = replies(str(comment(str(b, "parent_oid")), "_id"));
            if (num(b, "sort", -1) < 0) {
                Collections.reverse(list);
            }
            JsonObject data = new JsonObject();
            data.add("list", slice(list, b));
            return mStub.ok(data);
        }
        return BackendStub.notFound();
    }

    private JsonObject thread(String id) {
        JsonObject th = id == null ? null : mStub.mThreads.get(id);
        if (th == null) {
            throw new Fail("INVALID_PARAMETER", "no such thread");
        }
        return th;
    }

    private JsonObject comment(String id) {
        JsonObject c = id == null ? null : mStub.mComments.get(id);
        if (c == null || num(c, "status", 0) == STATUS_DELETED) {
            throw new Fail("INVALID_PARAMETER", "no such comment");
        }
        return c;
    }

    /** Only the writer (or an admin) may change or delete a thread or comment. */
    private static void author(Req r, JsonObject item) {
        if (!r.userId().equals(str(item, "user_oid")) && !BackendStub.hasRole(r.user, BackendStub.ROLE_ADMIN)) {
            throw new Fail("PERMISSION_ERROR", "not your post");
        }
    }

    private List<JsonObject> replies(String parentId) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject c : mStub.mComments.values()) {
            if (parentId.equals(str(c, "parent_oid"))) {
                list.add(c);
            }
        }
        return list;
    }

    private static JsonArray slice(List<JsonObject> list, JsonObject b) {
        int start = Math.max(0, (int) num(b, "start", 0));
        int size = (int) num(b, "size", 0);
        JsonArray out = new JsonArray();
        for (int i = start; i < list.size() && (size <= 0 || out.size() < size); i++) {
            out.add(list.get(i).deepCopy());
        }
        return out;
    }

    private static List<JsonObject> newestFirst(Iterable<JsonObject> threads) {
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject th : threads) {
            list.add(th);
        }
        Collections.reverse(list);
        return list;
    }

    /** Threads the user wrote ("thread"), commented on ("comment") or liked ("like"). */
    private List<JsonObject> mineThreads(Req r, String mineType) {
        String me = r.userId();
        List<JsonObject> list = new ArrayList<>();
        for (JsonObject th : newestFirst(mStub.mThreads.values())) {
            String id = str(th, "_id");
            boolean mine = false;
            if ("thread".equals(mineType)) {
                mine = me.equals(str(th, "user_oid"));
            } else if ("comment".equals(mineType)) {
                for (JsonObject c : mStub.mComments.values()) {
                    if (id.equals(str(c, "thread_oid")) && me.equals(str(c, "user_oid"))
                            && num(c, "status", 0) == STATUS_OK) {
                        mine = true;
                        break;
                    }
                }
            } else if ("like".equals(mineType)) {
                Set<String> likes = mStub.mLikes.get(id);
                mine = likes != null && likes.contains(me);
            } else {
                throw new Fail("INVALID_PARAMETER", "mine_type must be thread, comment or like");
            }
            if (mine) {
                list.add(th);
            }
        }
        return list;
    }

    private JsonArray page(List<JsonObject> threads, JsonObject b) {
        int start = Math.max(0, (int) num(b, "start", 0));
        int size = (int) num(b, "size", 20);
        JsonArray out = new JsonArray();
        for (int i = start; i < threads.size() && out.size() < size; i++) {
            out.add(threadView(threads.get(i)));
        }
        return out;
    }

    /** ThreadList fields of a stored thread. */
    private JsonObject threadView(JsonObject th) {
        String id = str(th, "_id");
        JsonObject v = new JsonObject();
        for (String k : new String[]{"_id", "created_at", "updated_at", "title", "user_oid", "content", "images",
                "manner_photo"}) {
            if (th.has(k)) {
                v.add(k, th.get(k).deepCopy());
            }
        }
        v.addProperty("nickname", mStub.nickname(str(th, "user_oid")));
        Set<String> likes = mStub.mLikes.get(id);
        v.addProperty("like_count", likes == null ? 0 : likes.size());
        int comments = 0;
        for (JsonObject c : mStub.mComments.values()) {
            if (id.equals(str(c, "thread_oid")) && num(c, "status", 0) == STATUS_OK) {
                comments++;
            }
        }
        v.addProperty("comment_count", comments);
        return v;
    }

    private Reply saveThread(Req r, JsonObject b, boolean update) {
        String title = str(b, "title");
        String content = str(b, "content");
        if (title == null || title.trim().isEmpty() || content == null || content.trim().isEmpty()) {
            throw new Fail("INVALID_PARAMETER", "title and content needed");
        }
        List<String> tags = strings(arr(b, "tags"));
        for (String t : tags) {
            JsonObject tag = mTags.get(t);
            if (tag == null) {
                throw new Fail("INVALID_PARAMETER", "unknown tag " + t);
            }
            if (str(tag, "acl_desc") != null && !BackendStub.hasRole(r.user, BackendStub.ROLE_ADMIN)) {
                throw new Fail("PERMISSION_ERROR", "tag " + t + " is for admins only");
            }
        }
        JsonObject th;
        double t = mStub.now();
        if (update) {
            th = thread(str(b, "thread_oid"));
            author(r, th);
        } else {
            th = new JsonObject();
            th.addProperty("_id", mStub.newId());
            th.addProperty("user_oid", r.userId());
            th.addProperty("created_at", t);
            mStub.mThreads.put(str(th, "_id"), th);
        }
        th.addProperty("updated_at", t);
        th.addProperty("title", title);
        th.addProperty("content", content);
        JsonArray images = arr(b, "images");
        th.add("images", images == null ? new JsonArray() : images.deepCopy());
        JsonArray tagArray = new JsonArray();
        for (String tag : tags) {
            tagArray.add(tag);
        }
        th.add("tags", tagArray);
        th.addProperty("manner_photo", BackendStub.bool(b, "manner_photo", false));
        JsonObject data = new JsonObject();
        data.addProperty("_id", str(th, "_id"));
        return mStub.ok(data);
    }
}
