/*
 * Estimates when the fullness from a baby's latest feeds runs out. A Builder collects the age in
 * days, a base interval, the current time, and the time and size of the last breastfeed,
 * mother-milk bottle, dry milk and food. build copies these values into a FullnessPeriod.
 * getFullnessEndTime turns the age into a month index and shortens the interval for each recorded
 * feed by how much was taken, measured against 60% of that month's minimum. It then adds up the
 * parts still ahead of now, caps the sum at 1.4 intervals and returns now plus that sum.
 * getRemainFullnessTime calls it and keeps only the time left.
 */
package obvetra.application.evvolin.model;

/**
 * 마지막 수유/이유식 기록을 바탕으로 배부름이 지속될 것으로 추정되는 종료 시각을 계산한다.
 * - 배열은 개월 수(0 ~ 23)를 인덱스로 한다.
 */
public class FullnessPeriod {
    private static final String TAG = "FullnessPeriod";

    /**
     * 최소분유량 (ml)
     */
    private final int[] minFullAmountsOfDryMilk = {
            100, // 1개월
            140, // 2개월
            160, // 3개월
            180, // 4개월
            200, // 5개월
            200, // 6개월
            200, // 7개월 ~ 24개월
            200,
            200,
            200,
            200,
            200,
            200,
            200,
            200,
            200,
            200,
            200,
            200,
            200,
            200,
            200,
            200,
            200
    };

    /**
     * 최소이유식량 (ml)
     */
    private final int[] minFullAmountsOfFood = {
            40, // 1개월
            40, // 2개월
            40, // 3개월
            40, // 4개월
            40, // 5개월
            50, // 6개월
            60, // 7개월
            70, // 8개월
            80, // 9개월
            100, // 10개월
            120, // 11개월
            140, // 12개월
            150,
            160,
            180,
            180,
            180,
            180,
            180,
            180,
            180,
            180,
            180,
            180
    };

    /**
     * 최소 수유시간 (분)
     */
    private final int[] minFullTimesOfMilkFeed = {
            10, // 1개월
            14, // 2개월
            16, // 3개월
            15, // 4개월
            14, // 5개월
            13, // 6개월
            12, // 7개월
            11, // 8개월
            10, // 9개월~24개월
            10,
            10,
            10,
            10,
            10,
            10,
            10,
            10,
            10,
            10,
            10,
            10,
            10,
            10,
            10
    };

    /**
     * With a 180 ml minimum (index 3), 180 × 0.6 = 108 ml is enough for a full interval, and 54 ml
     * earns half of one.
     */
    private final float SCALE_DOWN_RATIO_OF_MIN_VALUE = 0.6f; // 최소량의 60% 이상을 먹으면 주기 전체 동안 배부른 것으로 본다

    private boolean logOn;
    /**
     * Results of the latest getFullnessEndTime call. They are reset at the start of each call, so
     * repeated calls do not accumulate.
     */
    private long fullRemainTime;
    private long fullMillis;

    // builder configuration
    private long curMillis;
    /**
     * Timestamps of the last feed of each kind, in the same milliseconds as curMillis. A value of
     * 0 or less means no record and skips that feed's block.
     */
    private long lastMotherMilkMillis;
    private int lastMotherMilkSpentTime; // in minutes
    private long lastDryMilkMillis;
    private float lastDryMilkAmount;
    private long lastMotherMilkBottleMillis;
    private float lastMotherMilkBottleAmount; // in ml
    private long lastFoodMillis;
    private float lastFoodAmount; // in ml
    private int days;
    /**
     * Base fullness interval for the age, supplied by the caller. It is added straight onto the
     * timestamps, so it has to be in milliseconds too.
     */
    private long intervalByAge;

    // getter methods
    public long getRemainFullnessTime() {
        // Recomputes the end time on every call. When nothing remains the end time is 0, which is
        // not above any positive curMillis, so the result is 0 rather than negative.
        long fullnessEndTime = getFullnessEndTime();
        if (fullnessEndTime > curMillis) {
            return fullnessEndTime - curMillis;
        } else {
            return 0;
        }
    }

    public long getFullnessEndTime() {
        // month index is capped at 23 (about 2 years)
        int maxMonthIdx = 23;
        double averageMonthDays = 30.4;
        // Days become a month index by dividing by 30.4 and truncating. For example, 100 days
        // gives 3.29, which is index 3, and 30 days gives index 0, so index 0 covers days 0 to 30.
        double tmpMonthCalc = (double) days / averageMonthDays;
        int monthIdx = (int) tmpMonthCalc;
        // Larger indexes are clamped: 1000 days (32.9) uses index 23. A days value of -31 or less
        // gives index -1, and the array lookups below then throw ArrayIndexOutOfBoundsException.
        monthIdx = monthIdx > maxMonthIdx ? maxMonthIdx : monthIdx;

        fullRemainTime = 0;
        fullMillis = 0;

        // Breastfeeding is measured in minutes against 60% of that month's minimum. At index 1
        // that is 14 × 0.6 = 8.4 minutes, so a 4.2-minute feed gives ratio 0.5.
        if (lastMotherMilkMillis > 0) {
            // complex version of getting scale ratio
            float amountMilkRatioOfScaledDownIntervalMillis = (float) lastMotherMilkSpentTime / (minFullTimesOfMilkFeed[monthIdx] * SCALE_DOWN_RATIO_OF_MIN_VALUE);
            float milkScaleRatio;
            // A ratio above 1 is clamped to 1, so a long feed never stretches past one interval. A
            // ratio of 0 or below, meaning nothing was recorded, counts as a full interval rather
            // than none.
            if (amountMilkRatioOfScaledDownIntervalMillis > 1 || amountMilkRatioOfScaledDownIntervalMillis <= 0) {
                milkScaleRatio = 1;
            } else {
                milkScaleRatio = amountMilkRatioOfScaledDownIntervalMillis;
            }
            // Remaining time is feed time plus the scaled interval minus now. For example, a
            // 3-hour interval at ratio 0.5, fed 1 hour ago, leaves 30 minutes. A result of zero or
            // below adds nothing.
            long remainTimeByMotherMilk = (lastMotherMilkMillis + (long)(intervalByAge * milkScaleRatio)) - curMillis;
            if (remainTimeByMotherMilk > 0) {
                if (logOn)
                    new StringBuilder("remainTime by MotherMilk = ").append(remainTimeByMotherMilk / 60 / 1000);
                fullRemainTime = fullRemainTime + remainTimeByMotherMilk;
            }
        }

        // Food uses the same scaling by amount. At index 9 the threshold is 80 × 0.6 = 48 ml, so
        // 24 ml gives ratio 0.5.
        if (lastFoodMillis > 0) {
            // complex version of getting scale ratio
            float amountFoodRatioOfScaledDownIntervalMillis = (float) lastFoodAmount / (minFullAmountsOfFood[monthIdx] * SCALE_DOWN_RATIO_OF_MIN_VALUE);
            float foodScaleRatio;
            if (amountFoodRatioOfScaledDownIntervalMillis > 1 || amountFoodRatioOfScaledDownIntervalMillis <= 0) {
                foodScaleRatio = 1;
            } else {
                foodScaleRatio = amountFoodRatioOfScaledDownIntervalMillis;
            }
            long remainTimeByFood = (lastFoodMillis + (long)(intervalByAge * foodScaleRatio)) - curMillis;
            if (remainTimeByFood > 0) {
                if (logOn)
                    new StringBuilder("remainTime by Food = ").append(remainTimeByFood / 60 / 1000);
                fullRemainTime = fullRemainTime + remainTimeByFood;
            }
        }

        // At index 0 the threshold is 100 × 0.6 = 60 ml, so a 30 ml bottle earns half an interval.
        if (lastMotherMilkBottleMillis > 0) {
            // complex version of getting scale ratio (uses the dry milk amounts)
            float amountMotherMilkRatioOfScaledDownIntervalMillis = (float) lastMotherMilkBottleAmount / (minFullAmountsOfDryMilk[monthIdx] * SCALE_DOWN_RATIO_OF_MIN_VALUE);
            float motherMilkScaleRatio;
            if (amountMotherMilkRatioOfScaledDownIntervalMillis > 1 || amountMotherMilkRatioOfScaledDownIntervalMillis <= 0) {
                motherMilkScaleRatio = 1;
            } else {
                motherMilkScaleRatio = amountMotherMilkRatioOfScaledDownIntervalMillis;
            }
            long remainTimeByMotherMilkBottle = (lastMotherMilkBottleMillis + (long) (intervalByAge * motherMilkScaleRatio)) - curMillis;
            if (remainTimeByMotherMilkBottle > 0) {
                if (logOn)
                    new StringBuilder("remainTime by MotherMilkBottle = ").append(remainTimeByMotherMilkBottle / 60 / 1000);
                fullRemainTime = fullRemainTime + remainTimeByMotherMilkBottle;
            }
        }

        // Each block adds its own remainder independently, so recent feeds of several kinds stack
        // up before the cap below.
        if (lastDryMilkMillis > 0) {
            // complex version of getting scale ratio
            float amountDryMilkRatioOfScaledDownIntervalMillis = (float) lastDryMilkAmount / (minFullAmountsOfDryMilk[monthIdx] * SCALE_DOWN_RATIO_OF_MIN_VALUE);
            float dryMilkScaleRatio;
            if (amountDryMilkRatioOfScaledDownIntervalMillis > 1 || amountDryMilkRatioOfScaledDownIntervalMillis <= 0) {
                dryMilkScaleRatio = 1;
            } else {
                dryMilkScaleRatio = amountDryMilkRatioOfScaledDownIntervalMillis;
            }
            long remainTimeByDryMilk = (lastDryMilkMillis + (long)(intervalByAge * dryMilkScaleRatio)) - curMillis;
            if (remainTimeByDryMilk > 0) {
                if (logOn)
                    new StringBuilder("remainTime by DryMilk = ").append(remainTimeByDryMilk / 60 / 1000);
                fullRemainTime = fullRemainTime + remainTimeByDryMilk;
            }
        }

        // The summed total is capped. With a 3-hour interval, two feeds that each leave 3 hours
        // sum to 6 hours, but the result is cut to 4.2 hours.
        if (fullRemainTime > 0) {
            float maxFullRemainTime = intervalByAge * 1.4f; // 남은 시간은 주기의 1.4배를 넘지 않는다
            if (fullRemainTime > maxFullRemainTime) {
                fullRemainTime = (long) maxFullRemainTime;
            }
            // When no feed has time left, fullMillis stays 0, which means no fullness.
            fullMillis = curMillis + fullRemainTime;
        }

        return fullMillis;
    }

    // private constructor
    private FullnessPeriod(Builder builder) {
        // Copies every builder value, so later builder changes do not affect this instance.
        this.intervalByAge = builder.intervalByAge;
        this.days = builder.days;
        this.curMillis = builder.curMillis;
        this.lastMotherMilkMillis = builder.lastMotherMilkMillis;
        this.lastMotherMilkSpentTime = builder.lastMotherMilkSpentTime;
        this.lastDryMilkMillis = builder.lastDryMilkMillis;
        this.lastDryMilkAmount = builder.lastDryMilkAmount;
        this.lastMotherMilkBottleMillis = builder.lastMotherMilkBottleMillis;
        this.lastMotherMilkBottleAmount = builder.lastMotherMilkBottleAmount;
        this.lastFoodMillis = builder.lastFoodMillis;
        this.lastFoodAmount = builder.lastFoodAmount;
        this.logOn = builder.logOn;
    }

    /**
     * Only days and intervalByAge go to the constructor; every other input has a default and a
     * chaining setter.
     */
    public static class Builder {
        // required parameters
        private int days;
        private long intervalByAge;

        // optional parameters
        private long curMillis;
        private long lastMotherMilkMillis;
        private int lastMotherMilkSpentTime; // in minutes
        private long lastDryMilkMillis;
        private float lastDryMilkAmount;
        private long lastMotherMilkBottleMillis;
        private float lastMotherMilkBottleAmount; // in ml
        private long lastFoodMillis;
        private float lastFoodAmount; // in ml
        private boolean logOn;

        public Builder(int days, long intervalByAge) {
            this.days = days;
            this.intervalByAge = intervalByAge;

            // Now is captured when the builder is created, not at build or calculation time. Set
            // curMillis explicitly when those moments can differ.
            this.curMillis = System.currentTimeMillis();
            // Zero timestamps mean no recorded feed, so a builder given only the required values
            // yields an end time of 0.
            this.lastMotherMilkMillis = 0;
            this.lastMotherMilkSpentTime = 0; // in minutes
            this.lastDryMilkMillis = 0;
            this.lastDryMilkAmount = 0.0f;
            this.lastMotherMilkBottleMillis = 0;
            this.lastMotherMilkBottleAmount = 0.0f; // in ml
            this.lastFoodMillis = 0;
            this.lastFoodAmount = 0.0f; // in ml
            this.logOn = true;
        }

        public Builder curMillis(long curMillis) {
            this.curMillis = curMillis;
            return this;
        }

        public Builder lastMotherMilkMillis(long lastMotherMilkMillis) {
            this.lastMotherMilkMillis = lastMotherMilkMillis;
            return this;
        }

        /**
         * This is a duration in minutes, compared with minFullTimesOfMilkFeed, not an amount in
         * ml.
         */
        public Builder lastMotherMilkSpentTime(int minutes) {
            this.lastMotherMilkSpentTime = minutes;
            return this;
        }

        public Builder lastDryMilkMillis(long lastDryMilkMillis) {
            this.lastDryMilkMillis = lastDryMilkMillis;
            return this;
        }

        public Builder lastDryMilkAmount(float amount) {
            this.lastDryMilkAmount = amount;
            return this;
        }

        public Builder lastMotherMilkBottleMillis(long lastMotherMilkBottleMillis) {
            this.lastMotherMilkBottleMillis = lastMotherMilkBottleMillis;
            return this;
        }

        public Builder lastMotherMilkBottleAmount(float amount) {
            this.lastMotherMilkBottleAmount = amount;
            return this;
        }

        public Builder lastFoodMillis(long lastFoodMillis) {
            this.lastFoodMillis = lastFoodMillis;
            return this;
        }

        public Builder lastFoodAmount(float amount) {
            this.lastFoodAmount = amount;
            return this;
        }

        public Builder logOn(boolean logOn) {
            this.logOn = logOn;
            return this;
        }

        /**
         * Each call makes a new instance from the current builder values, so one builder can
         * produce several periods.
         */
        public FullnessPeriod build() {
            return new FullnessPeriod(this);
        }
    }
}
