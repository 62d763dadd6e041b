/*
 * Holds a CommentReply array and an int next, settable but with no getters.
 */
package obvetra.application.evvolin.backend.model.Thread;

public class CommentReplyListResult {
    int next;
    CommentReply[] list;

    public void setNext(int next) {
        this.next = next;
    }

    public void setList(CommentReply[] list) {
        this.list = list;
    }
}
