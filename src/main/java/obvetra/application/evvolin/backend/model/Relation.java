/*
 * Read-only description of a user's relation: type, an allowed flag, the user's id and name, a
 * creation time and an account provider. The primitive allowed and created_at fields are false and
 * 0.0 when never filled.
 */
package obvetra.application.evvolin.backend.model;

@SuppressWarnings("unused")
public class Relation {
    private String type;
    private boolean allowed;
    private String user_oid;
    private String name;
    private double created_at;
    private String account_provider;

    public String getType() {
        return type;
    }

    public boolean isAllowed() {
        return allowed;
    }

    public String getUser_oid() {
        return user_oid;
    }

    public String getName() {
        return name;
    }

    public double getCreated_at() {
        return created_at;
    }

    public String getAccount_provider() {
        return account_provider;
    }
}
