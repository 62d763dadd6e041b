/*
 * Records one pumping session: a direction code, left, right and total durations, and an amount
 * with its unit and amount_std. Each number getter replaces a null field with zero and stores it,
 * and the unit goes through the same "fl oz"/"fl_oz" mapping as the other milk options.
 */
package obvetra.application.evvolin.backend.model;

@SuppressWarnings("unused")
public class OptionPumping {
    /**
     * The direction constants are short codes for one side, both, unknown, both at once, and
     * left-to-right or right-to-left; setDirection does not check against them.
     */
    public static final String DIRECTION_LEFT = "L";
    public static final String DIRECTION_RIGHT = "R";
    public static final String DIRECTION_BOTH = "B";
    public static final String DIRECTION_UNKNOWN = "U";
    public static final String DIRECTION_BOTH_AT_ONCE = "BL=R";
    public static final String DIRECTION_LERFT_TO_RIGHT = "LTR";
    public static final String DIRECTION_RIGHT_TO_LEFT = "RTL";

    private String direction;
    private Double left_duration;
    private Double right_duration;
    private Double duration;
    private Float amount;
    private String unit;
    private Float amount_std;

    /**
     * Fields never set or read print as null; once their getter has run they print as zero.
     */
    public String toString() {
        return String.format("left_duration: %.2f, right_duration: %.2f, duration: %.2f, direction: %s, amount=%.2f, unit=%s",
                left_duration, right_duration, duration, direction, amount, unit);
    }

    public double getLeft_duration() {
        if (left_duration == null) left_duration = 0d;
        return left_duration;
    }

    public void setLeft_duration(double left_duration) {
        this.left_duration = left_duration;
    }

    public double getRight_duration() {
        if (right_duration == null) right_duration = 0d;
        return right_duration;
    }

    public void setRight_duration(double right_duration) {
        this.right_duration = right_duration;
    }

    public double getDuration() {
        if (duration == null) duration = 0d;
        return duration;
    }

    public void setDuration(double duration) {
        this.duration = duration;
    }

    public float getAmount() {
        if (amount == null) amount = 0f;
        return amount;
    }

    public void setAmount(float amount) {
        this.amount = amount;
    }

    public String getDirection() {
        return direction;
    }

    public void setDirection(String direction) {
        this.direction = direction;
    }

    public String getUnit() {
        return unit;
    }

    public String getUnitLegacy() {
        // Changes the stored unit as well as returning it, so after this call getUnit returns "fl
        // oz" instead of the "fl_oz" that setUnit stores.
        if ("fl_oz".equals(unit)) unit = "fl oz";
        return unit;
    }

    public void setUnit(String unit) {
        // Example: setUnit("fl oz") stores "fl_oz", while setUnit("ml") stores "ml" unchanged.
        if ("fl oz".equals(unit)) this.unit = "fl_oz";
        else this.unit = unit;
    }

    public float getAmount_std() {
        if (amount_std == null) amount_std = 0f;
        return amount_std;
    }

    public void setAmount_std(float amount_std) {
        this.amount_std = amount_std;
    }
}
