/*
 * Extends a thread list entry with a like flag and an array of tag names. DATA_NAME is a fixed
 * string constant for this type.
 */
package obvetra.application.evvolin.backend.model.Thread;

import obvetra.application.evvolin.backend.model.Image;

public class ThreadItem extends ThreadList {
    static public final String DATA_NAME = "ThreadItem";
    private boolean like;
    private String[] tags;      // array of strings

    /**
     * Passes the eleven shared fields to ThreadList in the same order and keeps like and tags
     * itself; the tags array is stored by reference, not copied.
     */
    public ThreadItem(String id, double created_at, double updated_at, String title, int like_count, int comment_count, String user_oid, String nickname, String content, Image[] images, boolean like, String[] tags, boolean manner_photo) {
        super(id, created_at, updated_at, title, like_count, comment_count, user_oid, nickname, content, images, manner_photo);
        this.like = like;
        this.tags = tags;
    }

    public boolean getLike() {
        return like;
    }

    public String[] getTags() {
        return tags;
    }
}
