/*
 * A login response with a status, an id and a refresh token. toString shows only the status, and
 * the refresh token has no getter here.
 */
package obvetra.application.evvolin.backend.model;

public class LoginResult {
    private String status;
    private String _id;
    private String refresh_token;

    @Override
    public String toString() {
        return "status:" + status;
    }

    public String getStatus() {
        return status;
    }

    public String getId() {
        return _id;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
