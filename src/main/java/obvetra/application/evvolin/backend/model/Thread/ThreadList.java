/*
 * Holds the fields of one thread entry: id, created and updated unix timestamps, title, like and
 * comment counts, author id and nickname, content, attached images and the manner_photo flag.
 * ThreadItem extends it with detail fields, and set copies the changeable fields from a ThreadItem
 * into this entry so a list entry can be brought up to date with the detail data. Being
 * Serializable, entries can be stored or passed whole.
 */
package obvetra.application.evvolin.backend.model.Thread;

import java.io.Serializable;

import obvetra.application.evvolin.backend.model.Image;

public class ThreadList implements Serializable, Cloneable {
    protected String _id;               // <objectid>
    protected double created_at;        // <unix time stamp>
    protected double updated_at;        // <unix time stamp>
    protected String title;             // "string"
    protected int like_count;           // 0
    protected int comment_count;        // 0
    protected String user_oid;          // <user _id>,
    protected String nickname;          // "nickname"
    protected String content;           // "string"
    protected Image[] images;           // 쓰레드 본문에 첨부된 사진 URL
    protected boolean manner_photo;     // true, false: 쓰레드 본문에 첨부된 사진이 매너사진 여부

    /**
     * Stores every argument as given; images is kept by reference and may be null.
     */
    public ThreadList(String id, double created_at, double updated_at, String title, int like_count, int comment_count, String user_oid, String nickname, String content, Image[] images, boolean manner_photo) {
        this._id = id;
        this.created_at = created_at;
        this.updated_at = updated_at;
        this.title = title;
        this.like_count = like_count;
        this.comment_count = comment_count;
        this.user_oid = user_oid;
        this.nickname = nickname;
        this.content = content;
        this.images = images;
        this.manner_photo = manner_photo;
    }

    public String get_id() {
        return _id;
    }

    public double getCreated_at() {
        return created_at;
    }

    public double getUpdated_at() {
        return updated_at;
    }

    public String getTitle() {
        return title;
    }

    public int getLike_count() {
        return like_count;
    }

    public int getComment_count() {
        return comment_count;
    }

    public String getUser_oid() {
        return user_oid;
    }

    public String getNickname() {
        return nickname;
    }

    public String getContent() {
        return content;
    }

    public Image[] getImages() {
        return images;
    }

    public boolean getManner_photo() {
        return manner_photo;
    }

    /**
     * Copies updated_at, title, like and comment counts, content, images and manner_photo from
     * threadItem, leaving _id, created_at, user_oid and nickname untouched. It does not compare
     * ids, so the caller must pass the same thread. images is shared by reference, so changes to
     * that array show in both objects. Example: if the detail's like_count is 3 and this entry
     * holds 2, this entry becomes 3.
     */
    public void set(ThreadItem threadItem) {
        this.updated_at = threadItem.getUpdated_at();
        this.title = threadItem.getTitle();
        this.like_count = threadItem.getLike_count();
        this.comment_count = threadItem.getComment_count();
        this.content = threadItem.getContent();
        this.images = threadItem.getImages();
        this.manner_photo = threadItem.getManner_photo();
    }
}
