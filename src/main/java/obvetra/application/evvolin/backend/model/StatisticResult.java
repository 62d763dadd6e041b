/*
 * Generic container for statistics: a string-keyed map of per-period values of type T plus a today
 * value, with constants naming daily, weekly and monthly periods. Nested static classes hold the
 * fields for each kind of statistic, and a params class carries the query. Only SleepStat has
 * logic; its add methods accumulate counts and sums and keep transient timestamps to derive an
 * average gap between sleeps.
 */
package obvetra.application.evvolin.backend.model;

import java.util.HashMap;

@SuppressWarnings("unused")
public class StatisticResult<T> {
    /**
     * setInterval in StatisticParams takes any string and does not check against these three
     * constants.
     */
    public static final String INTERVAL_DAILY = "daily";
    public static final String INTERVAL_WEEKLY = "weekly";
    public static final String INTERVAL_MONTHLY = "monthly";

    /**
     * HashMap keeps no key order, so callers that need periods in order must sort the keys
     * themselves.
     */
    private HashMap<String, T> statistic;
    private T today;

    public HashMap<String, T> getStatistic() {
        return statistic;
    }

    public void setStatistic(HashMap<String, T> statistic) {
        this.statistic = statistic;
    }

    public T getToday() {
        return today;
    }

    /**
     * Day, night and total figures each come as avg, count, interval, max, min and sum; the counts
     * are floats, so count minus one in the interval formula is float arithmetic.
     */
    public static class SleepStat {
        public float avg_day;
        public float count_day;
        public float interval_day;
        public float max_day;
        public float min_day;
        public float sum_day;
        public float avg_night;
        public float count_night;
        public float interval_night;
        public float max_night;
        public float min_night;
        public float sum_night;
        public float avg_total;
        public float count_total;
        public float interval_total;
        public float max_total;
        public float min_total;
        public float sum_total;

        /**
         * Transient, so serialization leaves them out; they hold the running timestamps for the
         * add methods, with zero meaning no entry yet.
         */
        public transient long firstMillisOfDaySleep;
        public transient long lastMillisOfDaySleep;
        public transient long firstMillisOfNightSleep;
        public transient long lastMillisOfNightSleep;

        public String toString() {
            return "avg_total=" + avg_total + ", sum_total=" + sum_total + ", count_total=" + count_total + ", interval_total=" + interval_total;
        }

        /**
         * Adds one night sleep: bumps the count, adds sleepMinute to sum_night and recomputes
         * interval_night in seconds as the tracked span divided by count minus one. With calls in
         * ascending start order, the span is the gap from the previous sleep's end to this sleep's
         * start.
         */
        public void addNightSleep(long startSleepMillis, long endSleepMillis, int sleepMinute) {
            count_night += 1;
            sum_night += sleepMinute;

            // Seeding both with the start makes the span zero, so the first call leaves
            // interval_night untouched.
            if (firstMillisOfNightSleep == 0 || lastMillisOfNightSleep == 0) {
                // 첫 항목인 경우만 동작
                firstMillisOfNightSleep = startSleepMillis;
                lastMillisOfNightSleep = startSleepMillis;
            }

            // At most one bound moves per call: a later start extends the end of the span;
            // otherwise an end earlier than the current first pulls the start back.
            if (startSleepMillis > lastMillisOfNightSleep) {
                lastMillisOfNightSleep = startSleepMillis;
            } else if (endSleepMillis < firstMillisOfNightSleep) {
                firstMillisOfNightSleep = endSleepMillis;
            }

            // count_night is at least 1 here, and the span check keeps the first call, where count
            // minus one is zero, out of the division. Example: a sleep from 1000 to 5000 ms, then
            // one starting at 10000, gives (10000 - 5000) / 1 / 1000 = 5 seconds; a third starting
            // at 20000 after the second ended at 15000 gives 5000 / 2 / 1000 = 2.5, cut to 2 by
            // the int cast.
            if (count_night > 0 && lastMillisOfNightSleep > firstMillisOfNightSleep) {
                interval_night = (int) ((((float) (lastMillisOfNightSleep - firstMillisOfNightSleep)) / (count_night - 1)) / 1000);
            }

            // Moves the start of the span to this sleep's end, so the next call measures its gap
            // from here.
            firstMillisOfNightSleep = endSleepMillis;
        }

        /**
         * Same steps as addNightSleep, applied to the day fields, so interval_day follows the same
         * formula and numbers.
         */
        public void addDaySleep(long startSleepMillis, long endSleepMillis, int sleepMinute) {
            count_day += 1;
            sum_day += sleepMinute;

            if (firstMillisOfDaySleep == 0 || lastMillisOfDaySleep == 0) { // 첫 데이터인 경우
                firstMillisOfDaySleep = startSleepMillis;
                lastMillisOfDaySleep = startSleepMillis;
            }

            if (startSleepMillis > lastMillisOfDaySleep) {
                lastMillisOfDaySleep = startSleepMillis;
            } else if (endSleepMillis < firstMillisOfDaySleep) {
                firstMillisOfDaySleep = endSleepMillis;
            }

            if (count_day > 0 && lastMillisOfDaySleep > firstMillisOfDaySleep) {
                interval_day = (int) ((((float) (lastMillisOfDaySleep - firstMillisOfDaySleep)) / (count_day - 1)) / 1000);
            }

            firstMillisOfDaySleep = endSleepMillis;
        }
    }

    /**
     * Left, right and total breast-feeding figures with a single interval; there is no logic
     * beyond toString, so the public fields are set directly.
     */
    public static class BreastFeedingStat {
        public float avg_left;
        public float count_left;
        public float max_left;
        public float min_left;
        public float sum_left;
        public float avg_right;
        public float count_right;
        public float max_right;
        public float min_right;
        public float sum_right;
        public float avg_total;
        public float count_total;
        public float max_total;
        public float min_total;
        public float sum_total;
        public float interval;

        public String toString() {
            return "avg_total=" + avg_total + ", sum_total=" + sum_total + ", count_total=" + count_total + ", interval=" + interval;
        }
    }

    public static class PumpingStat {
        public float avg;
        public float count;
        public float max;
        public float min;
        public float sum;
        public float interval;
        public float duration_sum;
        public float duration_avg;

        public String toString() {
            return "avg=" + avg + ", sum=" + sum + ", count=" + count + ", interval=" + interval + ", duration_sum=" + duration_sum + ", duration_avg=" + duration_avg;
        }
    }

    /**
     * Pumped milk, dried milk and weaning stats share the same six fields but are separate
     * classes, so values of one cannot be assigned to another.
     */
    public static class PumpedMilkStat {
        public float avg;
        public float count;
        public float max;
        public float min;
        public float sum;
        public float interval;

        public String toString() {
            return "avg=" + avg + ", sum=" + sum + ", count=" + count + ", interval=" + interval;
        }
    }

    public static class DriedMilkStat {
        public float avg;
        public float count;
        public float max;
        public float min;
        public float sum;
        public float interval;

        public String toString() {
            return "avg=" + avg + ", sum=" + sum + ", count=" + count + ", interval=" + interval;
        }
    }

    public static class WeaningStat {
        public float avg;
        public float count;
        public float max;
        public float min;
        public float sum;
        public float interval;

        public String toString() {
            return "avg=" + avg + ", sum=" + sum + ", count=" + count + ", interval=" + interval;
        }
    }

    /**
     * The total is stored as its own field; nothing here computes it from pee and poo.
     */
    public static class DiaperStat {
        public float pee;
        public float poo;
        public float total;
        public float interval;

        public String toString() {
            return "pee=" + pee + ", poo=" + poo + ", total=" + total + ", interval=" + interval;
        }
    }

    /**
     * Query parameters for a statistics request; only activity_type can be read back through a
     * method, and started_at and ended_at are 0.0 unless set.
     */
    public static class StatisticParams {
        String baby_oid;
        String activity_type;
        double started_at;
        double ended_at;
        String interval;
        String timezone;
        String[] filters;

        public void setBaby_oid(String baby_oid) {
            this.baby_oid = baby_oid;
        }

        public String getActivity_type() {
            return activity_type;
        }

        public void setActivity_type(String activity_type) {
            this.activity_type = activity_type;
        }

        public void setStarted_at(double started_at) {
            this.started_at = started_at;
        }

        public void setEnded_at(double ended_at) {
            this.ended_at = ended_at;
        }

        public void setInterval(String interval) {
            this.interval = interval;
        }

        public void setTimezone(String timezone) {
            this.timezone = timezone;
        }

        public void setFilters(String[] filters) {
            this.filters = filters;
        }
    }

    /**
     * Breast feeding is summed as a duration, the other three as amounts.
     */
    public static class TotalFeedingStat {
        public float breast_feeding_duration_sum;
        public float weaning_amount_sum;
        public float dried_milk_amount_sum;
        public float pumped_milk_amount_sum;

        public String toString() {
            return "breast_feeding=" + breast_feeding_duration_sum + ", weaning=" + weaning_amount_sum + ", dried_milk=" + dried_milk_amount_sum + ", pumped_milk=" + pumped_milk_amount_sum;
        }
    }
}
