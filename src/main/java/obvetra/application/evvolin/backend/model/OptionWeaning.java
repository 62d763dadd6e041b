/*
 * Records a named weaning item with an amount, unit, duration and amount_std; the amount, duration
 * and amount_std getters swap null for zero and keep it, while the unit goes through the "fl
 * oz"/"fl_oz" mapping used by the other milk options.
 */
package obvetra.application.evvolin.backend.model;

@SuppressWarnings("unused")
public class OptionWeaning {
    private String weaning_name;
    private Float amount;
    private String unit;
    private Double duration;
    private Float amount_std;

    public String toString() {
        return String.format("name: %s, amount: %.2f, unit:%s, duration: %.2f",
                weaning_name, amount, unit, duration);
    }

    public String getWeaning_name() {
        return weaning_name;
    }

    public void setWeaning_name(String weaning_name) {
        this.weaning_name = weaning_name;
    }

    public float getAmount() {
        if (amount == null) amount = 0f;
        return amount;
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

    public String getUnitLegacy() {
        // The field is rewritten to "fl oz"; passing that result back to setUnit stores "fl_oz"
        // again, so the two spellings round-trip.
        if ("fl_oz".equals(unit)) unit = "fl oz";
        return unit;
    }

    public void setUnit(String unit) {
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
