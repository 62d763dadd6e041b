/*
 * Wraps a single medicine type string with a getter, a setter and a toString that prints it, null
 * included.
 */
package obvetra.application.evvolin.backend.model;

@SuppressWarnings("unused")
public class OptionMedicine {
    private String medicine_type;

    public String toString() {
        return String.format("medicine_type: %s", medicine_type);
    }

    public String getMedicine_type() {
        return medicine_type;
    }

    public void setMedicine_type(String medicine_type) {
        this.medicine_type = medicine_type;
    }
}
