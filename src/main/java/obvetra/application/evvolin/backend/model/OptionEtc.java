/*
 * Holds a named entry with a duration; the duration stays boxed, so it is null until set or until
 * getDuration replaces it with zero.
 */
package obvetra.application.evvolin.backend.model;

@SuppressWarnings("unused")
public class OptionEtc {
    private String etc_name;
    private Double duration;

    public String toString() {
        return String.format("etc_name: %s, duration: %.2f", etc_name, duration);
    }

    public String getEtc_name() {
        return etc_name;
    }

    public void setEtc_name(String etc_name) {
        this.etc_name = etc_name;
    }

    public double getDuration() {
        // Zero is written back into the field, so toString called afterwards prints 0.00 instead
        // of null.
        if (duration == null) duration = 0d;
        return duration;
    }

    public void setDuration(double duration) {
        this.duration = duration;
    }
}
