/*
 * Represents one comment in a thread: id, text, author id and nickname, depth, status, parent
 * comment id, creation time and thread id. It is Serializable and declares Cloneable, and setItem
 * refreshes an existing object in place from another carrying the same _id, so references already
 * held to this object see the new values.
 */
package obvetra.application.evvolin.backend.model.Thread;

import java.io.Serializable;

public class CommentItem implements Serializable, Cloneable {
    private String _id;                 // <objectid>,
    private String content;             // comment string
    private String user_oid;            // author id
    private String nickname;            // author nickname
    private int depth;
    private int status;
    private String parent_oid;          // <comment _id> or null // null: top comment
    private double created_at;          // <unix time stamp>
    /**
     * Has a setter but no constructor argument; setItem also copies it.
     */
    private String thread_oid;

    public void set_id(String _id) {
        this._id = _id;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setUser_oid(String user_oid) {
        this.user_oid = user_oid;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setDepth(int depth) {
        this.depth = depth;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setParent_oid(String parent_oid) {
        this.parent_oid = parent_oid;
    }

    public void setCreated_at(double created_at) {
        this.created_at = created_at;
    }

    public String get_id() {
        return _id;
    }

    public String getContent() {
        return content;
    }

    public String getUser_oid() {
        return user_oid;
    }

    public String getNickname() {
        return nickname;
    }

    public int getDepth() {
        return depth;
    }

    public int getStatus() {
        return status;
    }

    public String getParent_oid() {
        return parent_oid;
    }

    public double getCreated_at() {
        return created_at;
    }

    public String getThread_oid() {
        return thread_oid;
    }

    public void setThread_oid(String thread_oid) {
        this.thread_oid = thread_oid;
    }

    /**
     * Overwrites every field except _id with the values from item, but only when both carry the
     * same _id; on a mismatch it returns without changing anything. This object's _id must be
     * non-null or the equals call throws NullPointerException, and a null item throws as well.
     * Example: with _id "a" and item._id "b", nothing is copied.
     */
    public void setItem(CommentItem item) {
        if( _id.equals(item.get_id()) == false)
            return;

        this.content = item.getContent();
        this.user_oid = item.getUser_oid();
        this.nickname = item.getNickname();
        this.depth = item.getDepth();
        this.status = item.getStatus();
        this.parent_oid = item.getParent_oid();
        this.created_at = item.getCreated_at();
        this.thread_oid = item.getThread_oid();
    }

}
