/*
 * Edits a temperature reading held in a DailyRecordItem through a text field, four step buttons
 * and a unit label. init converts the stored amount and unit with UnitUtils into the unit chosen
 * in settings, takes the Celsius limits or their Fahrenheit conversions, clamps the value and
 * writes it as text. After that the text field holds the value: the buttons parse it, add a step,
 * clamp and write it back, and getTemperature parses and clamps it for the caller, who must store
 * it because the view never writes to the item.
 */
package obvetra.application.evvolin.ui.DailyItemEditor;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;

import obvetra.application.evvolin.R;
import obvetra.application.evvolin.SettingsUtil;
import obvetra.application.evvolin.UnitUtils;
import obvetra.application.evvolin.data.DailyRecordItem;
import obvetra.application.evvolin.db.ActivityRecordDatabaseHelper;

public class TemperatureView extends LinearLayout {
    private static final String TAG = "TemperatureView";
    private Context mContext;

    private Button btAmountMinus5, btAmountMinus1, btAmountPlus1, btAmountPlus5;
    private EditText etTemp;
    private TextView tvUnit;
    
    private DailyRecordItem mDailyRecordItem;
    
    private String mType;
    /**
     * Default and bounds in the displayed unit, set by init; they stay 0 until then, so the
     * buttons and getTemperature depend on init having run.
     */
    private float mDefault, mMin, mMax;
    private boolean mIsStandardTempUnit;

    /**
     * Parser for the default locale; together with the separator fields it lets input use either
     * the locale's decimal mark or '.'.
     */
    private DecimalFormat mNumberFormat;
    private String mLocaleDecimalSeperator;
    private boolean mIsDefaultDecimalSeperator;


    public TemperatureView(Context context) {
        super(context);
        initView(context);
    }

    public TemperatureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public TemperatureView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView(context);
    }

    private void initView(Context context) {
        mContext = context;

        initNumberFormatFromLocale();
        
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.daily_item_editor_temperature, this, true);
        btAmountMinus5 = (Button) findViewById(R.id.btAmountMinus5);
        btAmountMinus1 = (Button) findViewById(R.id.btAmountMinus1);
        etTemp = (EditText) findViewById(R.id.etTemp);
        btAmountPlus1 = (Button) findViewById(R.id.btAmountPlus1);
        btAmountPlus5 = (Button) findViewById(R.id.btAmountPlus5);
        tvUnit = (TextView) findViewById(R.id.tvUnit);

        btAmountMinus5.setOnClickListener(onTempMinus5);
        btAmountMinus1.setOnClickListener(onTempMinus1);
        btAmountPlus1.setOnClickListener(onTempPlus1);
        btAmountPlus5.setOnClickListener(onTempPlus5);
    }

    private void initNumberFormatFromLocale() {
        mNumberFormat = (DecimalFormat) DecimalFormat.getNumberInstance();
        mLocaleDecimalSeperator = Character.toString(DecimalFormatSymbols.getInstance().getDecimalSeparator());
        if (mLocaleDecimalSeperator.equals(".")) {
            mIsDefaultDecimalSeperator = true;
        } else {
            mIsDefaultDecimalSeperator = false;
        }
    }

    public void init(DailyRecordItem dailyRecordItem) {

        mDailyRecordItem = dailyRecordItem;
        
        mType = dailyRecordItem.getType();
        float temp = dailyRecordItem.getAmount();
        String unit = dailyRecordItem.getVolumeUnit();
        
        // The setting picks the display unit; the value and the limits below are both brought into
        // it before they are compared.
        mIsStandardTempUnit = SettingsUtil.getInstance().getStandardTempUnitUsed();
        temp = UnitUtils.convertTemperatureValue(temp, unit);
        if (mIsStandardTempUnit) {
            mDefault = ActivityRecordDatabaseHelper.DEFAULT_TEMP_C;
            mMax = ActivityRecordDatabaseHelper.MAX_TEMP_C;
            mMin = ActivityRecordDatabaseHelper.MIN_TEMP_C;
        } else {
            // Convert the Celsius default and limits into Fahrenheit
            mDefault = UnitUtils.fromCelToFa(ActivityRecordDatabaseHelper.DEFAULT_TEMP_C);
            mMax = UnitUtils.fromCelToFa(ActivityRecordDatabaseHelper.MAX_TEMP_C);
            mMin = UnitUtils.fromCelToFa(ActivityRecordDatabaseHelper.MIN_TEMP_C);
        }
            
        // A stored amount of 0 or below counts as no reading and shows mDefault rather than mMin;
        // any other out-of-range value is pulled to the nearest limit.
        if (temp <=0 ) {
            temp = mDefault;
        } else if (temp < mMin) {
            temp = mMin;
        } else if (temp > mMax) {
            temp = mMax;
        }
        
        etTemp.setText(getTemperatureStringByLocale(temp));
        if (mIsStandardTempUnit) {
            tvUnit.setText(mContext.getString(R.string.unit_title_celsius));
        } else {
            tvUnit.setText(mContext.getString(R.string.unit_title_fahrenheit));
        }
    }
    
    /**
     * Unlike init, a non-positive or empty field maps to 0 here instead of the default, e.g. text
     * "-3" returns 0, not mMin.
     */
    public float getTemperature() {
        float value = getTemperatureByLocale();
        if (value <= 0) {
            return 0.0f;
        } else if (value<mMin) {
            return mMin;
        } else if (value>mMax) {
            return mMax;
        }
        
        return value;
    }

    /**
     * An empty or unparseable field counts as 0, so a step from empty gives just the step, which
     * is raised to mMin whenever it is below it.
     */
    private void addTemperature(float value) {
        float temp = getTemperatureByLocale();
        temp += value;
        
        if (temp < mMin) {
            temp = mMin;
        } else if (temp > mMax) {
            temp = mMax;
        }
        etTemp.setText(getTemperatureStringByLocale(temp));
    }

    /**
     * NumberFormat.parse reads a leading number and ignores what follows, so "37.2x" gives 37.2; a
     * ParseException, raised when no number starts the text, yields 0.
     */
    private float getTemperatureByLocale() {
        String txtTemp = etTemp.getText().toString();
        float temp = 0.0f;
        if (TextUtils.isEmpty(txtTemp)) {
            return 0.0f;
        }
        try {
            String tmpEtTemp = txtTemp;
            // Accept '.' as decimal separator even where the locale uses another one
            if (!mIsDefaultDecimalSeperator && txtTemp.contains(".")) {
                // For example, where the decimal mark is ',', "36.6" becomes "36,6" and parses as
                // 36.6.
                tmpEtTemp = txtTemp.replace(".", mLocaleDecimalSeperator);
            }
            Number n = mNumberFormat.parse(tmpEtTemp);
            temp = n.floatValue();
        } catch (ParseException e) {
            temp = 0.0f;
        }
        return temp;
    }


    /**
     * Formats through a string resource pattern; the result is the text the parser reads back on
     * the next step or getTemperature call.
     */
    private String getTemperatureStringByLocale(float temp) {
        String tempStringDefault;
        tempStringDefault = mContext.getString(R.string.format_float_value_d_point_1, temp);
        return tempStringDefault;
    }

    /**
     * The outer buttons step by 0.5 and the inner ones by 0.1 in the displayed unit, each clamped
     * by addTemperature.
     */
    private View.OnClickListener onTempMinus5 = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            addTemperature(-0.5f);
        }
    };

    private View.OnClickListener onTempMinus1 = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            addTemperature(-0.1f);
        }
    };

    private View.OnClickListener onTempPlus1 = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            addTemperature(0.1f);
        }
    };

    private View.OnClickListener onTempPlus5 = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            addTemperature(0.5f);
        }
    };

}
