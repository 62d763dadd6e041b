/*
 * Static client for a discussion board backend: thread tags, thread lists, single threads, likes,
 * comments and replies, plus one dismissal flag kept in shared preferences. Each request method
 * follows the same path. It builds an optional JSON body, sends it through BackendApi.httpRequest,
 * then reads a JSON envelope whose "result" string chooses between a "data" payload for setOk and
 * an "error" object for setBackendErrorWithJsonString. Transport failures become an
 * ERROR_CODE_CLIENT_NETWORK_ERROR BackendError, and a body that can't be built becomes
 * JSON_CONVERT_ERROR. List methods page by offset and return the next start as start plus the
 * number of items received.
 */
package obvetra.application.evvolin.backend.api;

import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Arrays;

import javax.annotation.Nonnull;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import obvetra.application.evvolin.backend.model.Thread.CommentItem;
import obvetra.application.evvolin.backend.model.Thread.CommentListResult;
import obvetra.application.evvolin.backend.model.Thread.CommentReply;
import obvetra.application.evvolin.backend.model.Thread.CommentReplyListResult;
import obvetra.application.evvolin.backend.model.Thread.Tag;
import obvetra.application.evvolin.backend.model.Thread.ThreadItem;
import obvetra.application.evvolin.backend.model.Thread.ThreadList;
import obvetra.application.evvolin.backend.model.Thread.ThreadListResult;
import obvetra.application.evvolin.backend.model.Thread.UploadThreadParams;

/**
 * Every member is static, so callers never create an instance; the only mutable state is
 * sCloseInfomation, which mirrors one preference entry.
 */
public class Board {

    private static final String TAG = "Board";

    /**
     * Sent as the "sort" field of comment and reply list requests; getCommentList defaults to
     * SORT_OLDER and getCommentReplyList defaults to SORT_RECENT.
     */
    public static final int SORT_RECENT = -1;
    public static final int SORT_OLDER = 1;

    /**
     * Page sizes sent as the "size" field. Both thread list calls always ask for THREAD_LIST_SIZE.
     * COMMENT_LIST_SIZE is the default for comment lists and the only size reply lists use.
     */
    public static final int THREAD_LIST_SIZE = 20;
    public static final int COMMENT_LIST_SIZE = 500;
    public static final int DETAIL_VIEW_COMMENT_LIST_SIZE = 10;

    /**
     * Thread and comment single-item calls use the base URL directly: create and update post or
     * put to the base, while fetch and delete append "/" and the object id.
     */
    static final String API_THREAD_BASE_URL = "https://backend.example/v1/thread";
    static final String API_COMMENT_BASE_URL = "https://backend.example/v1/comment";

    /**
     * The two tag list endpoints are fetched with GET and no body; the list endpoints take a POST
     * with a JSON body that carries the paging fields.
     */
    static final String GET_THREAD_TAG_LIST_ENDPOINT = API_THREAD_BASE_URL + "/tag/list";
    static final String GET_THREAD_LIST_ENDPOINT = API_THREAD_BASE_URL + "/list";
    static final String GET_THREAD_MINE_TAG_LIST_ENDPOINT = API_THREAD_BASE_URL + "/mine/tag";
    static final String GET_THREAD_MINE_LIST_ENDPOINT = API_THREAD_BASE_URL + "/mine";
    static final String GET_THREAD_LIKE_ENDPOINT = API_THREAD_BASE_URL + "/like";
    static final String GET_COMMENT_LIST_ENDPOINT = API_COMMENT_BASE_URL + "/list";
    static final String GET_COMMENT_REPLY_LIST_ENDPOINT = API_COMMENT_BASE_URL + "/replay/list";


    public static final int STATUS_OK = 0;

    public static final int STATUS_DELETED = 10;
    public static final int STATUS_BLOCKED_MANAGER = 30;
    public static final int STATUS_BLOCKED_USER = 20;

    /**
     * Values sent as "status" in a like request; like and cancelLike pass the same numbers, 0 and
     * 10, as literals.
     */
    public static final int STATUS_LIKE = 0;
    public static final int STATUS_LIKE_CANCEL = 10;



    /**
     * The preference key's presence is what marks the information as closed; sCloseInfomation
     * caches the last value put in this process and starts at 0.
     */
    private static final String PREF_KEY_THREAD_INFORMATION_CLOSE = "pref_key_thread_information_close";
    private static long sCloseInfomation;

    /**
     * Returns true if a positive value was put during this process, otherwise falls back to the
     * stored preference. For example, after a restart sCloseInfomation is 0, but a key written
     * earlier still makes this return true.
     */
    public static boolean isCloseInformation() {
        if (sCloseInfomation > 0) {
            return true;
        }
        // contains tests only for presence, so a stored value of 0 or a negative number still
        // counts as closed.
        if (BackendApi.getSharedPreferences().contains(PREF_KEY_THREAD_INFORMATION_CLOSE)) {
            return true;
        }
        return false;
    }

    /**
     * Updates the cached field and the preference; apply writes asynchronously, and
     * isCloseInformation sees the new state at once through the field or through the editor's
     * in-memory update.
     */
    public static void putCloseInformation(long value) {
        sCloseInfomation = value;
        BackendApi.getSharedPreferences().edit().putLong(PREF_KEY_THREAD_INFORMATION_CLOSE, value).apply();
    }

    /**
     * Resets both the field and the preference entry, so isCloseInformation returns false until
     * the next putCloseInformation.
     */
    public static void clearGroupFromStore() {
        sCloseInfomation = 0;
        BackendApi.getSharedPreferences().edit().remove(PREF_KEY_THREAD_INFORMATION_CLOSE).apply();
    }
    /**
     * Fetches all thread tags; the "data" array of the envelope is mapped by Gson straight onto
     * Tag objects.
     */
    public static BackendResult<Tag[]> getTags() {
        BackendResult<Tag[]> res = new BackendResult<Tag[]>();

        // A null body with GET means the request carries only the URL.
        BackendApi.HttpResult result = BackendApi.httpRequest(GET_THREAD_TAG_LIST_ENDPOINT, null, "GET");
        if (result.isOK) {
            String resString = result.body;
            try {
                // getString throws a JSONException when "result" is absent; that lands in the
                // catch below rather than in the null branch.
                JSONObject object = new JSONObject(resString);
                String resultString = object.getString("result");
                if ( resultString != null ) {
                    // Only the exact string "true" means success; getString also turns a JSON
                    // boolean true into "true", so either form passes.
                    if ( "true".equals(resultString) ) {    // Success
                        JSONArray tagsArray = object.getJSONArray("data");
                        Gson gson = new Gson();
                        Tag[] tags =  gson.fromJson(tagsArray.toString(), Tag[].class);
                        res.setOk(tags);
                    } else {    // Fail. result is false.
                        // On failure the whole "error" object is passed on as a JSON string for
                        // BackendResult to interpret; if "error" is missing the exception path is
                        // taken instead.
                        JSONObject data = object.getJSONObject("error");
                        String error = data.toString();
                        res.setBackendErrorWithJsonString(error);
                    }
                } else {
                    Log.e(TAG, "result is null");
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        } else {
            // Transport failure: the client-side error code is fixed and the message comes from
            // the HTTP layer.
            Log.e(TAG, "httpRequest Failed! errorCode = " + result.errorCode + ": " + result.errorMessage);
            res.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR"
                    , result.errorMessage));
        }

        return res;
    }

    /**
     * Fetches one page of threads filtered by tag ids. A null or empty tags array sends "tags":
     * [], and the tags given are stored on the result so the caller can request the next page with
     * the same filter.
     */
    public static BackendResult<ThreadListResult> getThreadList(@NonNull Tag[] tags, int start) {
        BackendResult<ThreadListResult> res = new BackendResult<ThreadListResult>();

        // Starts as an empty array so the request body always carries a "tags" array, even when no
        // filter is given.
        String[] tagsString = {};
        if (tags != null && tags.length > 0) {
            tagsString = new String[tags.length];
            for (int i = 0; i < tags.length; i++) {
                Tag tag = tags[i];
                // Only each tag's id goes on the wire; a null element in the array would throw
                // here, outside any catch.
                tagsString[i] = tag.get_id();
            }
        }
        JSONObject params = null;
        try {
            params = new JSONObject();
            // Arrays.asList wraps the id array so JSONArray can copy it into a JSON list of
            // strings.
            JSONArray tagsArray = new JSONArray(Arrays.asList(tagsString));
            params.put("tags", tagsArray);
            params.put("size", Board.THREAD_LIST_SIZE);
            params.put("start", start);
        } catch (JSONException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            res.setBackendError( new BackendError("JSON_CONVERT_ERROR"
                    , "Cannot convert activity list parameters  to json") );
            return res;
        }
        // The list call is a POST because its filter and paging parameters travel in the JSON
        // body.
        BackendApi.HttpResult result = BackendApi.httpRequest(GET_THREAD_LIST_ENDPOINT, params.toString(), "POST");

        if (result.isOK) {
            String resString = result.body;
            try {
                JSONObject object = new JSONObject(resString);
                String resultString = object.getString("result");
                if ( resultString != null ) {
                    if ( "true".equals(resultString) ) {    // Success
                        JSONArray dataArray = object.getJSONArray("data");
                        ThreadListResult threadListResult = new ThreadListResult();
                        Gson gson = new Gson();
                        ThreadList[] threadLists = gson.fromJson(dataArray.toString(), ThreadList[].class);
                        // Keeps the caller's array, null included, so the next page can reuse the
                        // same filter.
                        threadListResult.setTags(tags);
                        threadListResult.setList(threadLists);
                        // Next offset equals start plus the count returned. For example, start 40
                        // with 20 threads received gives 60; fewer than THREAD_LIST_SIZE items
                        // suggests the end of the list.
                        threadListResult.setNext(start+threadLists.length);
                        res.setOk(threadListResult);
                    } else {    // Fail. result is false.
                        JSONObject data = object.getJSONObject("error");
                        String error = data.toString();
                        res.setBackendErrorWithJsonString(error);
                    }
                } else {
                    Log.e(TAG, "result is null");
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        } else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + result.errorCode + ": " + result.errorMessage);
            res.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR"
                    , result.errorMessage));
        }

        return res;
    }

    /**
     * Fetches a single thread by id. The id is appended to the URL path as given, without
     * encoding, and "data" is a single object mapped onto ThreadItem.
     */
    public static BackendResult<ThreadItem> getThreadItem(@Nonnull String threadOid) {
        BackendResult<ThreadItem> res = new BackendResult<ThreadItem>();
        BackendApi.HttpResult result = BackendApi.httpRequest(API_THREAD_BASE_URL + "/" + threadOid, null, "GET");
        if (result.isOK) {
            String resString = result.body;
            try {
                JSONObject object = new JSONObject(resString);
                String resultString = object.getString("result");
                if ( resultString != null ) {
                    if ( "true".equals(resultString) ) {    // Success
                        JSONObject datObject = object.getJSONObject("data");
                        Gson gson = new Gson();
                        ThreadItem data = gson.fromJson(datObject.toString(), ThreadItem.class);
                        res.setOk(data);
                    } else {    // Fail. result is false.
                        JSONObject data = object.getJSONObject("error");
                        String error = data.toString();
                        res.setBackendErrorWithJsonString(error);
                    }
                } else {
                    Log.e(TAG, "result is null");
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        } else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + result.errorCode + ": " + result.errorMessage);
            res.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR"
                    , result.errorMessage));
        }

        return res;
    }

    /**
     * Creating a thread is the two-argument form with no id.
     */
    public static BackendResult<String> uploadThread(UploadThreadParams params) {
        return uploadThread(null, params);
    }
    /**
     * Creates or updates a thread depending on oid. A null or empty oid creates and returns the
     * server's new id; any other oid updates that thread and returns the same oid.
     */
    public static BackendResult<String> uploadThread(String oid, UploadThreadParams params) {
        BackendResult<String> res = new BackendResult<String>();

        boolean isUpdate = false;
        JSONObject baseObject = null;
        try {
            Gson gson = new Gson();
            // Gson serializes params into a JSON string, and org.json parses it again so the
            // optional "thread_oid" field can be added before sending.
            String json = gson.toJson(params);
            baseObject = new JSONObject(json);
            // TextUtils.isEmpty treats null and "" alike, so both lead to a create.
            if ( !TextUtils.isEmpty(oid) ) {
                isUpdate = true;
                baseObject.put("thread_oid", oid);
            }
        } catch (JSONException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            res.setBackendError(new BackendError("JSON_CONVERT_ERROR"
                    , "Cannot convert baby profile to json"));
            return res;
        }
        // Create and update share the same URL; only the HTTP method, PUT or POST, tells the
        // backend which operation is meant.
        BackendApi.HttpResult result = BackendApi.httpRequest(API_THREAD_BASE_URL, baseObject.toString(), isUpdate ? "PUT" : "POST");
        if (result.isOK) {
            String resString = result.body;
            try {
                JSONObject object = new JSONObject(resString);
                String resultString = object.getString("result");
                if ( resultString != null ) {
                    if ( "true".equals(resultString) ) {    // Success
                        // An update response isn't read for an id; a create must carry "data._id",
                        // or the exception path leaves the result unset.
                        if ( isUpdate ) {
                            res.setOk(oid);
                        } else {
                            JSONObject data = object.getJSONObject("data");
                            String newOid = data.getString("_id");
                            res.setOk(newOid);
                        }
                    } else {    // Fail. result is false.
                        JSONObject data = object.getJSONObject("error");
                        String error = data.toString();
                        res.setBackendErrorWithJsonString(error);
                    }
                } else {
                    Log.e(TAG, "result is null");
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        } else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + result.errorCode + ": " + result.errorMessage);
            res.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR"
                    , result.errorMessage));
        }

        return res;

    }

    /**
     * Likes a thread by sending status 0 through uploadLike.
     */
    public static BackendResult<Void> like(@NonNull String threadOid) {
        return uploadLike(threadOid, 0);
    }

    /**
     * Withdraws a like by sending status 10 through uploadLike.
     */
    public static BackendResult<Void> cancelLike(@NonNull String threadOid) {
        return uploadLike(threadOid, 10);
    }

    /**
     * Posts {thread_oid, status} to the like endpoint. Success carries no payload, so setOk(null)
     * is the only sign that the call worked.
     */
    public static BackendResult<Void> uploadLike(@NonNull String threadOid, int status) {
        BackendResult<Void> res = new BackendResult<Void>();

        JSONObject baseObject = null;
        try {
            Gson gson = new Gson();
            baseObject = new JSONObject();
            baseObject.put("thread_oid", threadOid);
            baseObject.put("status", status);
        } catch (JSONException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            res.setBackendError(new BackendError("JSON_CONVERT_ERROR"
                    , "Cannot convert baby profile to json"));
            return res;
        }
        BackendApi.HttpResult result = BackendApi.httpRequest(GET_THREAD_LIKE_ENDPOINT, baseObject.toString(), "POST");
        if (result.isOK) {
            String resString = result.body;
            try {
                JSONObject object = new JSONObject(resString);
                String resultString = object.getString("result");
                if ( resultString != null ) {
                    if ( "true".equals(resultString) ) {    // Success
                        res.setOk(null);
                    } else {    // Fail. result is false.
                        JSONObject data = object.getJSONObject("error");
                        String error = data.toString();
                        res.setBackendErrorWithJsonString(error);
                    }
                } else {
                    Log.e(TAG, "result is null");
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        } else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + result.errorCode + ": " + result.errorMessage);
            res.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR"
                    , result.errorMessage));
        }

        return res;
    }

    /**
     * Deletes a thread by sending DELETE to the base URL with the id appended; the success
     * envelope carries no data.
     */
    public static BackendResult<Void> deleteThread(@NonNull String threadOid) {
        BackendResult<Void> res = new BackendResult<Void>();

        BackendApi.HttpResult result = BackendApi.httpRequest(API_THREAD_BASE_URL + "/" + threadOid, null, "DELETE");
        if (result.isOK) {
            String resString = result.body;
            try {
                JSONObject object = new JSONObject(resString);
                String resultString = object.getString("result");
                if ( resultString != null ) {
                    if ( "true".equals(resultString) ) {    // Success
                        res.setOk(null);
                    } else {    // Fail. result is false.
                        JSONObject data = object.getJSONObject("error");
                        String error = data.toString();
                        res.setBackendErrorWithJsonString(error);
                    }
                } else {
                    Log.e(TAG, "result is null");
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        } else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + result.errorCode + ": " + result.errorMessage);
            res.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR"
                    , result.errorMessage));
        }

        return res;
    }

    /**
     * A top-level comment is a reply with no parent, so it shares uploadCommentReply's body and
     * response handling.
     */
    public static BackendResult<Void> uploadComment(@NonNull String threadOid, String content) {
        return uploadCommentReply(threadOid, null, content);
    }

    /**
     * Posts a new comment to the comment base URL. Passing a parentOid makes the comment a reply
     * to that comment.
     */
    public static BackendResult<Void> uploadCommentReply(@NonNull String threadOid, String parentOid, String content) {
        BackendResult<Void> res = new BackendResult<Void>();

        JSONObject baseObject = null;
        try {
            baseObject = new JSONObject();
            baseObject.put("thread_oid", threadOid);
            // org.json drops the key when the value is null, so a null content sends a body
            // without "content".
            baseObject.put("content", content);
            // "parent_oid" is left out for a null or empty parent, which is how a top-level
            // comment is told apart from a reply.
            if ( !TextUtils.isEmpty(parentOid) ) {
                baseObject.put("parent_oid", parentOid);
            }
        } catch (JSONException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            res.setBackendError(new BackendError("JSON_CONVERT_ERROR"
                    , "Cannot convert baby profile to json"));
            return res;
        }
        BackendApi.HttpResult result = BackendApi.httpRequest(API_COMMENT_BASE_URL, baseObject.toString(), "POST");
        if (result.isOK) {
            String resString = result.body;
            try {
                JSONObject object = new JSONObject(resString);
                String resultString = object.getString("result");
                if ( resultString != null ) {
                    if ( "true".equals(resultString) ) {    // Success
                        res.setOk(null);
                    } else {    // Fail. result is false.
                        JSONObject data = object.getJSONObject("error");
                        String error = data.toString();
                        res.setBackendErrorWithJsonString(error);
                    }
                } else {
                    Log.e(TAG, "result is null");
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        } else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + result.errorCode + ": " + result.errorMessage);
            res.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR"
                    , result.errorMessage));
        }

        return res;

    }

    /**
     * Replaces a comment's text with a PUT to the comment base URL; the target comment is named in
     * the body, not in the path.
     */
    public static BackendResult<Void> editComment(@NonNull String commentOid, String content) {
        BackendResult<Void> res = new BackendResult<Void>();

        JSONObject baseObject = null;
        try {
            baseObject = new JSONObject();
            baseObject.put("comment_oid", commentOid);
            baseObject.put("content", content);
        } catch (JSONException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            res.setBackendError(new BackendError("JSON_CONVERT_ERROR"
                    , "Cannot convert baby profile to json"));
            return res;
        }
        BackendApi.HttpResult result = BackendApi.httpRequest(API_COMMENT_BASE_URL, baseObject.toString(), "PUT");
        if (result.isOK) {
            String resString = result.body;
            try {
                JSONObject object = new JSONObject(resString);
                String resultString = object.getString("result");
                if ( resultString != null ) {
                    if ( "true".equals(resultString) ) {    // Success
                        res.setOk(null);
                    } else {    // Fail. result is false.
                        JSONObject data = object.getJSONObject("error");
                        String error = data.toString();
                        res.setBackendErrorWithJsonString(error);
                    }
                } else {
                    Log.e(TAG, "result is null");
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        } else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + result.errorCode + ": " + result.errorMessage);
            res.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR"
                    , result.errorMessage));
        }

        return res;

    }

    /**
     * Deletes a comment by id given in the path; success returns no data.
     */
    public static BackendResult<Void> deleteComment(@NonNull String commentOid) {
        BackendResult<Void> res = new BackendResult<Void>();

        BackendApi.HttpResult result = BackendApi.httpRequest(API_COMMENT_BASE_URL + "/" + commentOid, null, "DELETE");
        if (result.isOK) {
            String resString = result.body;
            try {
                JSONObject object = new JSONObject(resString);
                String resultString = object.getString("result");
                if ( resultString != null ) {
                    if ( "true".equals(resultString) ) {    // Success
                        res.setOk(null);
                    } else {    // Fail. result is false.
                        JSONObject data = object.getJSONObject("error");
                        String error = data.toString();
                        res.setBackendErrorWithJsonString(error);
                    }
                } else {
                    Log.e(TAG, "result is null");
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        } else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + result.errorCode + ": " + result.errorMessage);
            res.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR"
                    , result.errorMessage));
        }

        return res;
    }

    /**
     * Default comment page: oldest first, up to COMMENT_LIST_SIZE items.
     */
    public static BackendResult<CommentListResult> getCommentList(@NonNull String threadOid, int start) {
        return getCommentList(threadOid, start, SORT_OLDER, COMMENT_LIST_SIZE);
    }

    /**
     * Same as the four-argument form with the default page size.
     */
    public static BackendResult<CommentListResult> getCommentList(@NonNull String threadOid, int start, int sort) {
        return getCommentList(threadOid, start, sort, COMMENT_LIST_SIZE);
    }

    /**
     * Fetches one page of a thread's comments. start is an offset, size the maximum count, and
     * sort is one of the SORT constants passed through unchanged.
     */
    public static BackendResult<CommentListResult> getCommentList(@NonNull String threadOid, int start, int sort, int size) {
        BackendResult<CommentListResult> res = new BackendResult<CommentListResult>();

        JSONObject params = null;
        try {
            params = new JSONObject();
            params.put("thread_oid", threadOid);
            params.put("size", size);
            params.put("start", start);
            params.put("sort", sort);
        } catch (JSONException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            res.setBackendError( new BackendError("JSON_CONVERT_ERROR"
                    , "Cannot convert activity list parameters  to json") );
            return res;
        }
        BackendApi.HttpResult result = BackendApi.httpRequest(GET_COMMENT_LIST_ENDPOINT, params.toString(), "POST");

        if (result.isOK) {
            String resString = result.body;
            try {
                JSONObject object = new JSONObject(resString);
                String resultString = object.getString("result");
                if ( resultString != null ) {
                    if ( "true".equals(resultString) ) {    // Success
                        JSONArray dataArray = object.getJSONArray("data");
                        CommentListResult commentListResult = new CommentListResult();
                        Gson gson = new Gson();
                        CommentItem[] comments = gson.fromJson(dataArray.toString(), CommentItem[].class);
                        commentListResult.setList(comments);
                        // next counts the raw JSON array, which matches the Gson array length. For
                        // example, start 0 with 500 comments received gives next 500.
                        commentListResult.setNext(start+dataArray.length());
                        res.setOk(commentListResult);
                    } else {    // Fail. result is false.
                        JSONObject data = object.getJSONObject("error");
                        String error = data.toString();
                        res.setBackendErrorWithJsonString(error);
                    }
                } else {
                    Log.e(TAG, "result is null");
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        } else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + result.errorCode + ": " + result.errorMessage);
            res.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR"
                    , result.errorMessage));
        }

        return res;
    }

    /**
     * Replies default to newest first.
     */
    public static BackendResult<CommentReplyListResult> getCommentReplyList(@NonNull String commentOid, int start) {
        return getCommentReplyList(commentOid, start, SORT_RECENT);
    }

    /**
     * Fetches one page of replies to a comment, with the parent comment's id as "parent_oid" and
     * the size always COMMENT_LIST_SIZE.
     */
    public static BackendResult<CommentReplyListResult> getCommentReplyList(@NonNull String commentOid, int start, int sort) {
        BackendResult<CommentReplyListResult> res = new BackendResult<CommentReplyListResult>();

        JSONObject params = null;
        try {
            params = new JSONObject();
            params.put("parent_oid", commentOid);
            params.put("size", COMMENT_LIST_SIZE);
            params.put("start", start);
            params.put("sort", sort);
        } catch (JSONException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            res.setBackendError(new BackendError("JSON_CONVERT_ERROR"
                    , "Cannot convert activity list parameters  to json"));
            return res;
        }
        BackendApi.HttpResult result = BackendApi.httpRequest(GET_COMMENT_REPLY_LIST_ENDPOINT, params.toString(), "POST");

        if (result.isOK) {
            String resString = result.body;
            try {
                JSONObject object = new JSONObject(resString);
                String resultString = object.getString("result");
                if ( resultString != null ) {
                    if ( "true".equals(resultString) ) {    // Success
                        // Unlike the comment list, reply data is an object holding the array under
                        // "list", so a plain array in "data" fails here and reaches the catch.
                        JSONObject dataObject = object.getJSONObject("data");
                        JSONArray dataArray = dataObject.getJSONArray("list");
                        CommentReplyListResult itemResult = new CommentReplyListResult();
                        Gson gson = new Gson();
                        // The TypeToken gives the same array type as CommentReply[].class and
                        // tells Gson what to build.
                        Type listType = new TypeToken<CommentReply[]>() {
                        }.getType();
                        CommentReply[] items = gson.fromJson(dataArray.toString(), listType);
                        itemResult.setList(items);
                        // Next offset again equals start plus replies received, for example 500
                        // plus 12 gives 512.
                        itemResult.setNext(start+dataArray.length());
                        res.setOk(itemResult);
                    } else {    // Fail. result is false.
                        JSONObject data = object.getJSONObject("error");
                        String error = data.toString();
                        res.setBackendErrorWithJsonString(error);
                    }
                } else {
                    Log.e(TAG, "result is null");
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        } else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + result.errorCode + ": " + result.errorMessage);
            res.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR"
                    , result.errorMessage));
        }

        return res;
    }


    /**
     * Returns three fixed MyTag entries at once without any network call, always as a success
     * result.
     */
    public static BackendResult<Tag.MyTag[]> getMyTags_Test() {
        BackendResult<Tag.MyTag[]> res = new BackendResult<Tag.MyTag[]>();
        Tag.MyTag[] items = {new Tag.MyTag("thread", "thread", 10)
                , new Tag.MyTag("comment", "comment", 10)
                , new Tag.MyTag("like", "like", 10)};
        res.setOk(items);
        return res;
    }

    /**
     * Fetches the tags of the user's own threads; the envelope is handled like getTags, but "data"
     * is mapped onto Tag.MyTag.
     */
    public static BackendResult<Tag.MyTag[]> getMyTags() {
        BackendResult<Tag.MyTag[]> res = new BackendResult<Tag.MyTag[]>();

        BackendApi.HttpResult result = BackendApi.httpRequest(GET_THREAD_MINE_TAG_LIST_ENDPOINT, null, "GET");
        if (result.isOK) {
            String resString = result.body;
            try {
                JSONObject object = new JSONObject(resString);
                String resultString = object.getString("result");
                if ( resultString != null ) {
                    if ( "true".equals(resultString) ) {    // Success
                        JSONArray tagsArray = object.getJSONArray("data");
                        Gson gson = new Gson();
                        Tag.MyTag[] tags =  gson.fromJson(tagsArray.toString(), Tag.MyTag[].class);
                        res.setOk(tags);
                    } else {    // Fail. result is false.
                        JSONObject data = object.getJSONObject("error");
                        String error = data.toString();
                        res.setBackendErrorWithJsonString(error);
                    }
                } else {
                    Log.e(TAG, "result is null");
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        } else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + result.errorCode + ": " + result.errorMessage);
            res.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR"
                    , result.errorMessage));
        }

        return res;
    }

    /**
     * Fetches a page of the user's own threads of one kind. The kind is the given tag's id, and
     * paging works as in getThreadList.
     */
    public static BackendResult<ThreadListResult> getMyThreadList(@NonNull Tag mineTag, int start) {
        BackendResult<ThreadListResult> res = new BackendResult<ThreadListResult>();

        JSONObject params = null;
        try {
            params = new JSONObject();
            // mineTag must not be null, since its id is read here and a NullPointerException would
            // escape the JSONException catch.
            params.put("mine_type", mineTag.get_id());
            params.put("size", Board.THREAD_LIST_SIZE);
            params.put("start", start);
        } catch (JSONException e) {
            Log.e(TAG, Log.getStackTraceString(e));
            res.setBackendError( new BackendError("JSON_CONVERT_ERROR"
                    , "Cannot convert activity list parameters  to json") );
            return res;
        }
        BackendApi.HttpResult result = BackendApi.httpRequest(GET_THREAD_MINE_LIST_ENDPOINT, params.toString(), "POST");
        if (result.isOK) {
            String resString = result.body;
            try {
                JSONObject object = new JSONObject(resString);
                String resultString = object.getString("result");
                if ( resultString != null ) {
                    if ( "true".equals(resultString) ) {    // Success
                        JSONArray dataArray = object.getJSONArray("data");
                        ThreadListResult threadListResult = new ThreadListResult();
                        Gson gson = new Gson();
                        ThreadList[] threadLists = gson.fromJson(dataArray.toString(), ThreadList[].class);
                        // The result's tag filter is a one-element array holding mineTag, so a
                        // follow-up page can be requested with the same tag.
                        threadListResult.setTags(new Tag[]{ mineTag });
                        threadListResult.setList(threadLists);
                        // Next offset equals start plus threads received, for example start 20
                        // with 7 threads gives 27.
                        threadListResult.setNext(start+threadLists.length);
                        res.setOk(threadListResult);
                    } else {    // Fail. result is false.
                        JSONObject data = object.getJSONObject("error");
                        String error = data.toString();
                        res.setBackendErrorWithJsonString(error);
                    }
                } else {
                    Log.e(TAG, "result is null");
                }
            } catch (Exception e) {
                Log.e(TAG, Log.getStackTraceString(e));
            }
        } else {
            Log.e(TAG, "httpRequest Failed! errorCode = " + result.errorCode + ": " + result.errorMessage);
            res.setBackendError(new BackendError("ERROR_CODE_CLIENT_NETWORK_ERROR"
                    , result.errorMessage));
        }

        return res;
    }
}
