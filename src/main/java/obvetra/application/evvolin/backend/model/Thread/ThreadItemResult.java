/*
 * Pairs one ThreadItem with a CommentListResult so both can be handed over together. Both are set
 * through the constructor and can be replaced through setters; nothing checks for null.
 */
package obvetra.application.evvolin.backend.model.Thread;

public class ThreadItemResult {

    ThreadItem threadDetail;
    CommentListResult commentListResult;

    public ThreadItemResult(ThreadItem threadDetail, CommentListResult commentListResult) {
        this.threadDetail = threadDetail;
        this.commentListResult = commentListResult;
    }

    public ThreadItem getThreadDetail() {
        return threadDetail;
    }

    public CommentListResult getCommentListResult() {
        return commentListResult;
    }

    public void setThreadDetail(ThreadItem threadDetail) {
        this.threadDetail = threadDetail;
    }

    public void setCommentListResult(CommentListResult commentListResult) {
        this.commentListResult = commentListResult;
    }
}
