package obvetra.application.evvolin.backend.model;

import java.util.Date;

import obvetra.application.evvolin.backend.api.BackendUtil;

/**
 * Sleep option: sleep_type ("day" or "night"), duration in seconds and the ISO 8601 date the
 * sleep is counted for.
 */
@SuppressWarnings("unused")
public class OptionSleep {
    private String sleep_type;
    private Double duration;
    private String target_date;

    public OptionSleep() {
    }

    public OptionSleep(String sleep_type, double duration, Date targetDate) {
        this.sleep_type = sleep_type;
        this.duration = duration;
        this.target_date = BackendUtil.getISO8601StringFromDate(targetDate);
    }

    public String getSleep_type() {
        return sleep_type;
    }

    public void setSleep_type(String sleep_type) {
        this.sleep_type = sleep_type;
    }

    /**
     * A missing duration reads as 0 and is kept.
     */
    public double getDuration() {
        if (duration == null) duration = 0d;
        return duration;
    }

    public void setDuration(double duration) {
        this.duration = duration;
    }

    public String getTarget_date() {
        return target_date;
    }

    public void setTargetDateAsISO8601(String target_date) {
        this.target_date = target_date;
    }
}
