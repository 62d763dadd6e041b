/*
 * Holds a snack type and a boxed duration; getDuration substitutes zero for an unset duration and
 * saves it to the field.
 */
package obvetra.application.evvolin.backend.model;

@SuppressWarnings("unused")
public class OptionSnack {
    private String snack_type;
    private Double duration;

    public String getSnack_type() {
        return snack_type;
    }

    public void setSnack_type(String snack_type) {
        this.snack_type = snack_type;
    }

    public double getDuration() {
        if (duration == null) duration = 0d;
        return duration;
    }

    public void setDuration(double duration) {
        this.duration = duration;
    }
}
