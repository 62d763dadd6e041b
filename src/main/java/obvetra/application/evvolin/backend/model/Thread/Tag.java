/*
 * Describes a thread tag: id, name, thread count, a default flag and an optional acl_desc text.
 * Gson maps the JSON key "default" onto isDefault, since default is a Java keyword and cannot be a
 * field name. MyTag builds a tag without acl_desc and with isDefault always false.
 */
package obvetra.application.evvolin.backend.model.Thread;

import com.google.gson.annotations.SerializedName;

public class Tag {
    private String _id;
    private String name;
    private int thread_count;
    @SerializedName("default")
    private boolean isDefault;
    private String acl_desc;

    public Tag(String _id, String name, int thread_count, boolean isDefault) {
        this._id = _id;
        this.name = name;
        this.thread_count = thread_count;
        this.isDefault = isDefault;
    }

    /**
     * Delegates to the four-argument constructor, then adds acl_desc, which the shorter form
     * leaves null.
     */
    public Tag(String _id, String name, int thread_count, boolean isDefault, String acl_desc) {
        this(_id, name, thread_count, isDefault);
        this.acl_desc = acl_desc;
    }

    public String get_id() {
        return _id;
    }

    public String getName() {
        return name;
    }

    /**
     * Widens the stored int to long; the value itself stays within int range because the field and
     * setter are int.
     */
    public long getThread_count() {
        return thread_count;
    }

    public boolean isDefault() {
        return isDefault;
    }

    public String getAcl_desc() {
        return acl_desc;
    }

    public void setThread_count(int thread_count) {
        this.thread_count = thread_count;
    }

    public static class MyTag extends Tag {

        public MyTag(String _id, String name, int thread_count) {
            super(_id, name, thread_count, false);
        }
    }
}
