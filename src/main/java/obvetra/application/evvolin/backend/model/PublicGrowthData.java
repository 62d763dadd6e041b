package obvetra.application.evvolin.backend.model;

/**
 * One public growth measurement: the baby's age day and the measured values.
 */
public class PublicGrowthData extends GrowthData {
    private int days;

    public int getDays() {
        return days;
    }
}
