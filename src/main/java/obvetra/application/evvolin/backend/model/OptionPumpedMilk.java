/*
 * Records a pumped-milk amount with its unit, a duration and a second amount named amount_std,
 * mapping the unit between a spaced and an underscored spelling.
 */
package obvetra.application.evvolin.backend.model;

@SuppressWarnings("unused")
public class OptionPumpedMilk {
    private Float amount;
    private Double duration;
    private String unit;
    private Float amount_std;

    public String toString() {
        return String.format("amount: %.2f, unit:%s, duration: %.2f", amount, unit, duration);
    }

    public float getAmount() {
        // Unlike getDuration, this returns zero for a missing amount without writing it back, so
        // toString still prints null afterwards.
        return amount == null ? 0f : amount;
    }

    public void setAmount(float amount) {
        this.amount = amount;
    }

    public double getDuration() {
        if (duration == null) duration = 0d;
        return duration;
    }

    public void setDuration(double duration) {
        this.duration = duration;
    }

    public String getUnit() {
        return unit;
    }

    /**
     * Rewrites a stored "fl_oz" to "fl oz" in the field itself, so a later getUnit also returns
     * the spaced form.
     */
    public String getUnitLegacy() {
        if ("fl_oz".equals(unit)) unit = "fl oz";
        return unit;
    }

    public void setUnit(String unit) {
        // Only "fl oz" is changed on storage; any other value, null included, is kept as given.
        if ("fl oz".equals(unit)) this.unit = "fl_oz";
        else this.unit = unit;
    }

    public float getAmount_std() {
        return amount_std == null ? 0f : amount_std;
    }

    public void setAmount_std(float amount_std) {
        this.amount_std = amount_std;
    }
}
