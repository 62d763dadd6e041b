/*
 * One point on a growth chart: a date string, a measured value with its unit, and a std figure.
 * The TYPE constants name the height, weight and head series, and the fields have getters only.
 */
package obvetra.application.evvolin.backend.model;

// 성장 차트 기록
public class GrowthChartDataResult {

    public static final String TYPE_HEIGHT = "height";
    public static final String TYPE_WEIGHT = "weight";
    public static final String TYPE_HEAD = "head";

    private String date;
    private float value;
    private String unit;
    private float std;

    @Override
    public String toString() {
        return "date:" + date + ", value:" + value + ", unit:" + unit + ", std:" + std;
    }

    public String getDate() {
        return date;
    }

    public float getValue() {
        return value;
    }

    public String getUnit() {
        return unit;
    }

    public float getStd() {
        return std;
    }
}
