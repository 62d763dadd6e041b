/*
 * Options for a diaper record: the diaper type string and a poo colour. Both constructors keep the
 * colour null for the pee type, the no-argument one by defaulting to pee. The setters assign their
 * values directly, with no such rule.
 */
package obvetra.application.evvolin.backend.model;

public class OptionDiaper {
    public static final String DIAPER_TYPE_PEE= "pee";
    public static final String DIAPER_TYPE_POO = "poo";
    public static final String DIAPER_TYPE_BOTH = "both";
    private String diaper_type;
    private String poo_color;

    public OptionDiaper() {
        diaper_type = DIAPER_TYPE_PEE;
        poo_color = null;
    }

    public OptionDiaper(String diaper_type, String poo_color) {
        // Any other type, including null or "both", keeps the given colour; e.g. ("poo", c) stores
        // c, while ("pee", c) drops it.
        if (DIAPER_TYPE_PEE.equals(diaper_type)) {
            this.diaper_type = DIAPER_TYPE_PEE;
            this.poo_color = null;
        } else {
            this.diaper_type = diaper_type;
            this.poo_color = poo_color;
        }
    }

    @Override
    public String toString() {
        return String.format("diaper_type: %s, poo_color: %s", diaper_type, poo_color);
    }

    public String getDiaper_type() {
        return diaper_type;
    }

    public void setDiaper_type(String diaper_type) {
        this.diaper_type = diaper_type;
    }

    public String getPoo_color() {
        return poo_color;
    }

    public void setPoo_color(String poo_color) {
        this.poo_color = poo_color;
    }


}
