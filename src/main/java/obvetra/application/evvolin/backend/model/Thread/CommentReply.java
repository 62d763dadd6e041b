package obvetra.application.evvolin.backend.model.Thread;

/**
 * Element type of CommentReplyListResult. No caller reads a member of it.
 */
public class CommentReply {
}
