/*
 * A mutable holder for a feedback submission: the user id, a type string, an integer opinion and
 * free text in etc, all set through plain setters.
 */
package obvetra.application.evvolin.backend.model;

public class FeedbackParams {
    String user_oid;
    String type;
    /**
     * Stays 0 when setOpinion is never called.
     */
    int opinion = 0;
    String etc;

    public FeedbackParams() {
    }

    public String getUser_oid() {
        return user_oid;
    }

    public void setUser_oid(String user_oid) {
        this.user_oid = user_oid;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getOpinion() {
        return opinion;
    }

    public void setOpinion(int opinion) {
        this.opinion = opinion;
    }

    public String getEtc() {
        return etc;
    }

    public void setEtc(String etc) {
        this.etc = etc;
    }


}
