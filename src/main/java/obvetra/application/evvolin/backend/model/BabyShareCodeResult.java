/*
 * Holds the numeric share code and its creation time that result from generating a share code;
 * toString prints only the code.
 */
package obvetra.application.evvolin.backend.model;

// Share Code 생성 결과
public class BabyShareCodeResult {
    private long code;
    private double created_at;

    public long getCode() {
        return code;
    }

    public void setCode(long code) {
        this.code = code;
    }

    public double getCreated_at() {
        return created_at;
    }

    public void setCreated_at(double created_at) {
        this.created_at = created_at;
    }

    @Override
    public String toString() {
        return "code:" + code;
    }
}
