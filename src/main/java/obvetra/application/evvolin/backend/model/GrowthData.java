/*
 * Holds a baby's height, weight and head measurements, each an optional value with a unit. An
 * absent measurement reads as -1 for the value and null for the unit. Units are normalised when a
 * ValueWithUnit is built, so "in" is stored as "inch", and the height and head legacy getters turn
 * "inch" back into "in". Both the copy constructor and clone build new ValueWithUnit objects
 * rather than sharing the source's.
 */
package obvetra.application.evvolin.backend.model;

import android.support.annotation.NonNull;

public class GrowthData {
    ValueWithUnit height;
    ValueWithUnit weight;
    ValueWithUnit head;

    public GrowthData() {
    }

    /**
     * Copies each present measurement through the ValueWithUnit constructor, so its unit
     * normalisation applies again, and leaves absent ones null; the source itself must not be
     * null.
     */
    public GrowthData(@NonNull GrowthData source) {
        if (source.height != null) {
            height = new ValueWithUnit(source.height.value, source.height.unit);
        }

        if (source.weight != null) {
            weight = new ValueWithUnit(source.weight.value, source.weight.unit);
        }

        if (source.head != null) {
            head = new ValueWithUnit(source.head.value, source.head.unit);
        }

    }

    public float getHeightValue() {
        if (height == null) {
            // -1 signals a missing height rather than a real measurement, so a negative value
            // needs checking before use.
            return -1f;
        }

        return height.value;
    }

    public String getHeightUnit() {
        if (height == null) {
            return null;
        }

        return height.unit;
    }

    public String getHeightUnitLegacy() {
        if (height == null) {
            return null;
        }
        // Maps the internal "inch" back to "in"; any other unit, such as "cm", passes through
        // unchanged.
        if ("inch".equals(height.unit)) {
            return "in";
        }
        return height.unit;
    }

    public float getWeightValue() {
        if (weight == null) {
            return -1f;
        }

        return weight.value;
    }

    public String getWeightUnit() {
        if (weight == null) {
            return null;
        }

        return weight.unit;
    }

    public String getWeightUnitLegacy() {
        // Returns the stored unit as is; unlike height and head, no inch mapping is applied here.
        return getWeightUnit();
    }

    public float getHeadValue() {
        if (head == null) {
            return -1f;
        }

        return head.value;
    }

    public String getHeadUnit() {
        if (head == null) {
            return null;
        }

        return head.unit;
    }

    public String getHeadUnitLegacy() {
        if (head == null) {
            return null;
        }

        if ("inch".equals(head.unit)) {
            return "in";
        }

        return head.unit;
    }

    public void setHeight(ValueWithUnit height) {
        this.height = height;
    }

    public void setWeight(ValueWithUnit weight) {
        this.weight = weight;
    }

    public void setHead(ValueWithUnit head) {
        this.head = head;
    }

    public static class ValueWithUnit {
        public ValueWithUnit(float value, String unit) {
            this.value = value;

            // 내부적으로 "in" 을 "inch" 로 나타낸다.
            if ("in".equals(unit)) {
                this.unit = "inch";
            } else {
                // Any other unit, including null, is kept as given; e.g. (50f, "in") stores "inch"
                // while (50f, "cm") stores "cm".
                this.unit = unit;
            }
        }

        float value;
        String unit;

        @Override
        public ValueWithUnit clone() {
            return new ValueWithUnit(value, unit);
        }
    }

    @Override
    public GrowthData clone() {
        GrowthData newData = new GrowthData();

        if (height != null) {
            newData.setHeight(height.clone());
        }

        if (weight != null) {
            newData.setWeight(weight.clone());
        }

        if (head != null) {
            newData.setHead(head.clone());
        }

        return newData;
    }
}
