/*
 * Carries a quick note's _id and content text.
 */
package obvetra.application.evvolin.backend.model.QuickNote;

public class QuickNoteParams {
    String _id;
    String content;

    public QuickNoteParams() {}

    public QuickNoteParams(String _id, String content) {
        this._id = _id;
        this.content = content;
    }

    /**
     * Copy constructor: a null source leaves both fields null instead of throwing.
     */
    public QuickNoteParams(QuickNoteParams obj) {
        if(obj != null) {
            _id = obj._id;
            content = obj.content;
        }
    }

    public String get_id() {
        return _id;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    /**
     * Renders as "_id:<id>, content:<text>"; a null field prints as the word null.
     */
    @Override
    public String toString() {
        return "_id:" + _id + ", content:" + content;
    }
}
