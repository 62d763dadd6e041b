/*
 * Holds one page of CommentItem entries plus an int next value; list stays null and next 0 until
 * set.
 */
package obvetra.application.evvolin.backend.model.Thread;

public class CommentListResult {
    int next;
    CommentItem[] list;

    public void setNext(int next) {
        this.next = next;
    }

    public void setList(CommentItem[] list) {
        this.list = list;
    }

    public int getNext() {
        return next;
    }

    public CommentItem[] getList() {
        return list;
    }
}
