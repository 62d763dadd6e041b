package obvetra.application.evvolin.backend.model;

@SuppressWarnings("unused")
public class OptionBath {
    private Double duration;

    /**
     * A missing duration reads as 0 and is kept.
     */
    public double getDuration() {
        if (duration == null) duration = 0d;
        return duration;
    }

    public void setDuration(double duration) {
        this.duration = duration;
    }
}
