/*
 * Holds a play type and a boxed duration; getDuration turns an unset duration into zero and stores
 * that zero back into the field.
 */
package obvetra.application.evvolin.backend.model;

@SuppressWarnings("unused")
public class OptionPlay {
    private String play_type;
    private Double duration;

    public String getPlay_type() {
        return play_type;
    }

    public void setPlay_type(String play_type) {
        this.play_type = play_type;
    }

    public double getDuration() {
        if (duration == null) duration = 0d;
        return duration;
    }

    public void setDuration(double duration) {
        this.duration = duration;
    }
}
