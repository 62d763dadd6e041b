/*
 * Holds twelve public float fields named for feeding, weaning, sleep, pee and poo figures. The
 * copy constructor duplicates all of them into a new object, and toString prints each as
 * name=value, so the two must stay in step with the field list.
 */
package obvetra.application.evvolin.backend.model;

import android.support.annotation.NonNull;

public class Summary {
    public float breast_feeding;
    public float breast_feeding_apm;
    public float dried_milk;
    public float pumped_milk;
    public float weaning;
    public float weaning_group;
    public float weaning_individual;
    public float weaning_coefficient;
    public float sleep_day;
    public float sleep_night;
    public float pee;
    public float poo;

    public Summary(@NonNull Summary summary) {
        breast_feeding = summary.breast_feeding;
        breast_feeding_apm = summary.breast_feeding_apm;
        dried_milk = summary.dried_milk;
        pumped_milk = summary.pumped_milk;
        weaning = summary.weaning;
        weaning_group = summary.weaning_group;
        weaning_individual = summary.weaning_individual;
        weaning_coefficient = summary.weaning_coefficient;
        sleep_day = summary.sleep_day;
        sleep_night = summary.sleep_night;
        pee = summary.pee;
        poo = summary.poo;
    }

    /**
     * Leaves every field at 0.0f until assigned directly.
     */
    public Summary() {}

    /**
     * A new field must be added here and in the copy constructor too, or copies and printed output
     * silently drop it.
     */
    @Override
    public String toString() {
        return "Summary{" +
                "breast_feeding=" + breast_feeding +
                ", breast_feeding_apm=" + breast_feeding_apm +
                ", dried_milk=" + dried_milk +
                ", pumped_milk=" + pumped_milk +
                ", weaning=" + weaning +
                ", weaning_group=" + weaning_group +
                ", weaning_individual=" + weaning_individual +
                ", weaning_coefficient=" + weaning_coefficient +
                ", sleep_day=" + sleep_day +
                ", sleep_night=" + sleep_night +
                ", pee=" + pee +
                ", poo=" + poo +
                '}';
    }
}
