/*
 * Options for a breast feeding record: left, right and total durations plus a direction code from
 * the DIRECTION constants. The durations are boxed so they can be absent, and each getter replaces
 * a null with 0 and stores that 0. After one read the field is no longer null.
 */
package obvetra.application.evvolin.backend.model;

public class OptionBreastFeeding {
    public static final String DIRECTION_BOTH = "B";
    public static final String DIRECTION_LEFT = "L";
    public static final String DIRECTION_RIGHT = "R";
    public static final String DIRECTION_LERFT_TO_RIGHT = "LTR";
    public static final String DIRECTION_RIGHT_TO_LEFT = "RTL";
    public static final String DIRECTION_UNKNOWN = "U";

    private Double left_duration;
    private Double right_duration;
    private Double duration;
    private String direction;

    @Override
    public String toString() {
        // An unread missing duration prints as "null", while one that has been read through its
        // getter prints as "0.0".
        return String.format("left_duration: %s, right_duration: %s, duration: %s, direction: %s", left_duration, right_duration, duration, direction);
    }

    public double getLeft_duration() {
        if (left_duration == null) {
            left_duration = 0d;
        }

        return left_duration;
    }

    public void setLeft_duration(double left_duration) {
        this.left_duration = left_duration;
    }

    public double getRight_duration() {
        if (right_duration == null) {
            right_duration = 0d;
        }

        return right_duration;
    }

    public void setRight_duration(double right_duration) {
        this.right_duration = right_duration;
    }

    public double getDuration() {
        if (duration == null) {
            duration = 0d;
        }
        return duration;
    }

    public void setDuration(double duration) {
        this.duration = duration;
    }

    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }
}
