/*
 * Options for a dried milk feeding: amount, unit, duration and amount_std, boxed so they can be
 * absent. The number getters write 0 into a null field before returning it. setUnit stores "fl oz"
 * as "fl_oz", and getUnitLegacy converts it back.
 */
package obvetra.application.evvolin.backend.model;

public class OptionDriedMilk {
    private Float amount;
    private String unit;
    private Double duration;
    private Float amount_std;

    @Override
    public String toString() {
        // Leaves out amount_std; a null amount or duration prints as "null".
        return String.format("amount: %.2f, unit: %s  duration: %s", amount, unit, duration);
    }

    public float getAmount() {
        if (amount == null) {
            amount = 0f;
        }
        return amount;
    }

    public void setAmount(float amount) {
        this.amount = amount;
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

    public String getUnit() {
        return unit;
    }

    public String getUnitLegacy() {
        // This rewrites the stored field itself, so after the call getUnit also returns "fl oz"
        // until setUnit is called again.
        if ("fl_oz".equals(unit)) {
            unit = "fl oz";
        }
        return unit;
    }

    public void setUnit(String unit) {
        // Only the exact string "fl oz" is rewritten; e.g. "ml" or null is stored as given.
        if ("fl oz".equals(unit)) {
            this.unit = "fl_oz";
        } else {
            this.unit = unit;
        }
    }

    public float getAmount_std() {
        if (amount_std == null) {
            amount_std = 0f;
        }

        return amount_std;
    }

    public void setAmount_std(float amount_std) {
        this.amount_std = amount_std;
    }
}
