/*
 * Stores a temperature and a unit string, with C and F constants naming the two units; the unit
 * setter accepts any value.
 */
package obvetra.application.evvolin.backend.model;

@SuppressWarnings("unused")
public class OptionTemperature {
    public static final String TEMP_TYPE_C = "C";
    public static final String TEMP_TYPE_F = "F";

    private Float temperature;
    private String unit;

    public String toString() {
        return String.format("temperature: %.2f, unit: %s", temperature, unit);
    }

    public Float getTemperature() {
        // Null becomes zero and is stored, so this boxed getter never returns null, even right
        // after setTemperature(null).
        if (temperature == null) temperature = 0f;
        return temperature;
    }

    public void setTemperature(Float temperature) {
        this.temperature = temperature;
    }

    public String getUnit() {
        return unit;
    }

    public void setUnit(String unit) {
        this.unit = unit;
    }
}
