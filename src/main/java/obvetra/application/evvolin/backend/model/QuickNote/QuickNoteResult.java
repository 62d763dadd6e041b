package obvetra.application.evvolin.backend.model.QuickNote;

public class QuickNoteResult {
    String _id;
    String content;

    public QuickNoteResult() {}

    /**
     * A null source is allowed and leaves both fields null.
     */
    public QuickNoteResult(QuickNoteResult obj) {
        if(obj != null) {
            _id = obj._id;
            content = obj.content;
        }
    }

    public String get_id() {
        return _id;
    }

    public String getContent() {
        return content;
    }
}
