/*
 * Edits the amount of a daily record item: a text field plus six step buttons, and for the
 * "weaning" type a toggle that switches between a volume unit and a weight unit. init(), which
 * must run after construction, reads the item and the unit settings, picks the unit flags, the
 * input rules and the maximum, then loads the starting amount. mAmount is the shared value: the
 * step buttons, the text watcher and the unit toggle all write it, and updateUI_amount() clamps it
 * to [0, mMaxAmount] and writes it back to the field. The unit predicates isMlorGram(), isFloz()
 * and isOz() read the same flags to choose step sizes, labels and number formatting.
 */
package obvetra.application.evvolin.ui.DailyItemEditor;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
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
import obvetra.application.evvolin.model.AmountPref;

public class AmountView extends LinearLayout {

	@SuppressWarnings("unused")
	private static final String TAG = "AmountView";
	/**
	 * True when the default locale's decimal separator is "."; otherwise getAmountByLocale()
	 * rewrites "." typed by the user into mLocaleDecimalSeperator before parsing.
	 */
	private boolean mIsDefaultDecimalSeperator;
	private String mLocaleDecimalSeperator;
	private EditText etAmount;
	private TextView tvUnit;
	private Context mContext;
	private String mType;
	private boolean mIsGram;
	/**
	 * For "weaning" this holds the settings' standard-unit preference (true meaning volume) and
	 * stays fixed; for every other type it is true. mIsVolumeUnitOnScreen is the unit currently
	 * shown, and the toggle flips only that one.
	 */
	private boolean mIsVolumeUnit;
	private boolean mIsMl;
	/**
	 * Set only for "weaning"; while false, the unit predicates fall back to mIsMl alone and isOz()
	 * is false.
	 */
	private boolean mIsAvailableWeightUnit;
	private boolean mIsVolumeUnitOnScreen;

	/**
	 * Held in the unit currently on screen (mUnit), not in the item's stored unit.
	 */
	private float mAmount;
	private float mDefaultAmount;
	private float mMaxAmount;
	private String mUnit;
	private String mUnitForString;

	private LinearLayout lyChangeUnit;
	private TextView tvChangedValue, tvChangeUnit;
	/**
	 * The unit the toggle switches to, which is also the unit tvChangedValue is converted into.
	 */
	private String mToggleButonUnit;
	private String mToggleButtonUnitForString;
	private DailyRecordItem mDailyRecordItem;

	private DecimalFormat mNumberFormat;
	private ImageButton btAddAlarm;
	private Button btAmountMinus20;
	private Button btAmountMinus10;
	private Button btAmountMinus5;
	private Button btAmountPlus5;
	private Button btAmountPlus10;
	private Button btAmountPlus20;

	public AmountView(Context context) {
		super(context);
		initView(context);
	}

	public AmountView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public AmountView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	private void initView(Context context) {
		this.mContext = context;

		initNumberFormatFromLocale();

		final LayoutInflater layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		layoutInflater.inflate(R.layout.daily_item_editor_amount, this, true);

		btAddAlarm = (ImageButton) findViewById(R.id.btAddAlarm);
		btAmountMinus20 = (Button) findViewById(R.id.btAmountMinus20);
		btAmountMinus10 = (Button) findViewById(R.id.btAmountMinus10);
		btAmountMinus5 = (Button) findViewById(R.id.btAmountMinus5);
		etAmount = (EditText) findViewById(R.id.etAmount);
		tvUnit = (TextView) findViewById(R.id.tvUnit);
		btAmountPlus5 = (Button) findViewById(R.id.btAmountPlus5);
		btAmountPlus10 = (Button) findViewById(R.id.btAmountPlus10);
		btAmountPlus20 = (Button) findViewById(R.id.btAmountPlus20);

		etAmount.addTextChangedListener(onTextWatcher);
		etAmount.setOnFocusChangeListener(onAmountFocusChangeListener);
		btAmountMinus20.setOnClickListener(onAmountMinus20);
		btAmountMinus10.setOnClickListener(onAmountMinus10);
		btAmountMinus5.setOnClickListener(onAmountMinus5);
		btAmountPlus5.setOnClickListener(onAmountPlus5);
		btAmountPlus10.setOnClickListener(onAmountPlus10);
		btAmountPlus20.setOnClickListener(onAmountPlus20);

		// Screens 320dp wide or narrower hide the ±5 buttons; for example 480 px at density 1.5
		// gives 320dp and hides them, while 720 px at density 2.0 gives 360dp and keeps them.
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		int dpWidth = (int) (metrics.widthPixels / metrics.density);
		if (dpWidth <= 320) {
			btAmountMinus5.setVisibility(View.GONE);
			btAmountPlus5.setVisibility(View.GONE);

		}

		lyChangeUnit = (LinearLayout) findViewById(R.id.lyChangeUnit);
		tvChangedValue = (TextView) findViewById(R.id.tvChangedValue);
		tvChangeUnit = (TextView) findViewById(R.id.tvChangeUnit);

		lyChangeUnit.setOnClickListener(onUnitChange);
	}

	private void initNumberFormatFromLocale() {
		// Uses the default locale's number format, so the parsing in getAmountByLocale() follows
		// the same separator that was checked below.
		mNumberFormat = (DecimalFormat) DecimalFormat.getNumberInstance();
		DecimalFormatSymbols symbols = DecimalFormatSymbols.getInstance();
		mLocaleDecimalSeperator = Character.toString(symbols
				.getDecimalSeparator());
		if (mLocaleDecimalSeperator.equals(".")) {
			mIsDefaultDecimalSeperator = true;
		} else {
			mIsDefaultDecimalSeperator = false;
		}
	}

	public void setOnAddAlarm(OnClickListener listener) {
		btAddAlarm.setOnClickListener(listener);
	}

	/**
	 * Must be called before the user touches any control, since the listeners read mUnit,
	 * mMaxAmount and mDailyRecordItem, which are set only here.
	 */
	public void init(DailyRecordItem dailyRecordItem) {
		mDailyRecordItem = dailyRecordItem;

		mType = mDailyRecordItem.getType();
		mAmount = mDailyRecordItem.getAmount();
		String unit = mDailyRecordItem.getVolumeUnit();

		// These volume units are the default; only the "weaning" branch replaces them with weaning
		// units.
		mUnit = UnitUtils.getSystemVolumeUnit(mContext);
		mUnitForString = UnitUtils.getVolumeUnit(mContext);
		mToggleButonUnit = "";
		mToggleButtonUnitForString = "";

		float amount = 0;
		TextView tvTitle = (TextView) findViewById(R.id.tvAmountTitle);

		mIsMl = SettingsUtil.getInstance().getStandardVolumeUnitUsed(); 
		mIsGram = SettingsUtil.getInstance().getStandardFeedWeightUnitUsed(); 
		
		// Every type except "weaning" keeps these values, so for those types a volume unit is
		// always on screen.
		mIsAvailableWeightUnit = false;
		mIsVolumeUnit = true;
		mIsVolumeUnitOnScreen = mIsVolumeUnit;

		if ("pumped_milk".equals(mType)) {
			tvTitle.setText(R.string.amount_of_milk_bottle);

			btAddAlarm.setVisibility(View.VISIBLE);
			lyChangeUnit.setVisibility(View.GONE);
			amount = UnitUtils.convertVolumeUnitValue(mAmount, unit);
		} else if ("pumping".equals(mType)) {
			tvTitle.setText(R.string.amount_of_mother_milk_pump);

			btAddAlarm.setVisibility(View.GONE);
			lyChangeUnit.setVisibility(View.GONE);
			amount = UnitUtils.convertVolumeUnitValue(mAmount, unit);
		} else if ("dried_milk".equals(mType)) {
			tvTitle.setText(R.string.dry_milk_amount);

			btAddAlarm.setVisibility(View.VISIBLE);
			lyChangeUnit.setVisibility(View.GONE);
			amount = UnitUtils.convertVolumeUnitValue(mAmount, unit);
		} else if ("weaning".equals(mType)) {
			tvTitle.setText(R.string.food_amount);

			btAddAlarm.setVisibility(View.GONE);
			lyChangeUnit.setVisibility(View.VISIBLE);

			mUnit = UnitUtils.getSystemWeaningUnit(mContext);
			mUnitForString = UnitUtils.getWeaningUnit(mContext);

			mIsAvailableWeightUnit = true;
			mIsVolumeUnit = SettingsUtil.getInstance().getStandardWeaningUnitUsed();
			mIsVolumeUnitOnScreen = mIsVolumeUnit;

			// The toggle always offers the unit that is not on screen: weight when volume is
			// shown, volume when weight is shown.
			if (mIsVolumeUnitOnScreen) {
				mToggleButonUnit = UnitUtils.getSystemFeedWeightUnit(mContext);
				mToggleButtonUnitForString = UnitUtils
						.getFeedWeightUnit(mContext);
			} else {
				mToggleButonUnit = UnitUtils.getSystemVolumeUnit(mContext);
				mToggleButtonUnitForString = UnitUtils.getVolumeUnit(mContext);
			}

			// The stored amount is converted from the item's own unit into the on-screen unit, so
			// that mAmount and the field agree with mUnit.
			amount = UnitUtils.convertWeaningUnitValue(mAmount, unit);
		} else {
			tvTitle.setText(mContext.getString(R.string.amount));

			btAddAlarm.setVisibility(View.GONE);
			lyChangeUnit.setVisibility(View.GONE);
			amount = UnitUtils.convertVolumeUnitValue(mAmount, unit);
		}

		// ml and gram accept whole numbers of up to 4 digits; oz accepts decimals in 4 characters;
		// the remaining case, fl oz, gets 5 characters.
		if (isMlorGram()) {
			etAmount.setInputType(InputType.TYPE_CLASS_NUMBER);
			InputFilter[] FilterArray = new InputFilter[1];
			FilterArray[0] = new InputFilter.LengthFilter(4);
			etAmount.setFilters(FilterArray);

		} else if (isOz()) {
			etAmount.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
			InputFilter[] FilterArray = new InputFilter[1];
			FilterArray[0] = new InputFilter.LengthFilter(4);
			etAmount.setFilters(FilterArray);
		} else {
			etAmount.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
			InputFilter[] FilterArray = new InputFilter[1];
			FilterArray[0] = new InputFilter.LengthFilter(5);
			etAmount.setFilters(FilterArray);
		}

		// Must run before the preference read, because mDefaultAmount is set here and is the
		// fallback used just below.
		setMaxValue();

		// A negative result from the preference is treated as "no value" and replaced by
		// mDefaultAmount, 80 for ml or gram and 3 for fl oz or oz.
		mAmount = AmountPref.getAmountFromPref(mContext, mType, amount);
		if (mAmount < 0)
			mAmount = mDefaultAmount;

		updateUI_amount();
		tvUnit.setText(mUnitForString);
		updateUI_AddButtons();
		updateUI_toggleAmount();
		updateUI_toggleUnit();
	}

	/**
	 * Each pair of step listeners uses one table (oz 1/0.2/0.1, fl oz 5/1/0.25, otherwise
	 * 20/10/5), and these must match the labels set in updateUI_AddButtons().
	 */
	private OnClickListener onAmountMinus20 = new OnClickListener() {
		@Override
		public void onClick(View arg0) {
			if (isOz()) {
				addAmount(-1F);
			} else if (isFloz()) {
				addAmount(-5F);
			} else {
				addAmount(-20F);
			}

		}
	};
	private OnClickListener onAmountMinus10 = new OnClickListener() {
		@Override
		public void onClick(View arg0) {
			if (isOz()) {
				addAmount(-0.2F);
			} else if (isFloz()) {
				addAmount(-1F);
			} else {
				addAmount(-10F);
			}
		}
	};
	private OnClickListener onAmountMinus5 = new OnClickListener() {
		@Override
		public void onClick(View arg0) {
			if (isOz()) {
				addAmount(-0.1F);
			} else if (isFloz()) {
				addAmount(-0.25F);
			} else {
				addAmount(-5F);
			}
		}
	};
	private OnClickListener onAmountPlus5 = new OnClickListener() {
		@Override
		public void onClick(View arg0) {
			if (isOz()) {
				addAmount(0.1F);
			} else if (isFloz()) {
				addAmount(0.25F);
			} else {
				addAmount(5F);
			}
		}
	};
	private OnClickListener onAmountPlus10 = new OnClickListener() {
		@Override
		public void onClick(View arg0) {
			if (isOz()) {
				addAmount(0.2F);
			} else if (isFloz()) {
				addAmount(1F);
			} else {
				addAmount(10F);
			}
		}
	};
	private OnClickListener onAmountPlus20 = new OnClickListener() {
		@Override
		public void onClick(View arg0) {
			if (isOz()) {
				addAmount(1F);
			} else if (isFloz()) {
				addAmount(5F);
			} else {
				addAmount(20F);
			}
		}
	};

	/**
	 * Steps from mAmount, not from the field text; the text is parsed only to check for a negative
	 * value, and if either value is negative the step starts from zero.
	 */
	private void addAmount(float amount) {
		float newAmount = 0;
		float tmpAmount = mAmount;
		float mEditAmount = getAmountByLocale();
		if (mEditAmount < 0 || tmpAmount < 0)
			tmpAmount = 0;

		newAmount = tmpAmount + amount;

		// Clamped to [0, mMaxAmount]; for example, with grams on screen for "weaning" the maximum
		// is 700, so 690 + 20 gives 710, which becomes 700.
		if (newAmount < 0) {
			newAmount = 0;
		} else if (newAmount > mMaxAmount) {
			newAmount = mMaxAmount;
		}
		
		mAmount = newAmount;
		updateUI_amount();
		updateUI_toggleAmount();
	}

	private void updateUI_amount() {
		// The watcher is detached while the text is replaced, so setText does not re-enter
		// afterTextChanged, which itself calls this method when the value is over the maximum.
		etAmount.removeTextChangedListener(onTextWatcher);
		if (mAmount > mMaxAmount) {
			mAmount = mMaxAmount;
		} else if (mAmount < 0) {
			mAmount = 0;
		}

		etAmount.setText(getAmountStringByLocale(mAmount));
		
		etAmount.addTextChangedListener(onTextWatcher);
	}

	/**
	 * Chooses mDefaultAmount and mMaxAmount from the unit on screen and the type. Volume maxima
	 * come from the database helper's constants and weight maxima are literals, so this must run
	 * again after every unit switch.
	 */
	private void setMaxValue() {
		if (mIsVolumeUnitOnScreen) {
			if (mIsMl) {
				mDefaultAmount = 80;
				if ("weaning".equals(mType)) {
					mMaxAmount = ActivityRecordDatabaseHelper.MAX_FOOD_AMOUNT_IN_ML;
				} else if ("pumping".equals(mType)) {
					mMaxAmount = ActivityRecordDatabaseHelper.MAX_PUMPING_AMOUNT_IN_ML;
				} else {
					mMaxAmount = ActivityRecordDatabaseHelper.MAX_MILK_BOTTLE_AMOUNT_IN_ML;
				}
			} else {
				mDefaultAmount = 3;
				if ("weaning".equals(mType)) {
					mMaxAmount = ActivityRecordDatabaseHelper.MAX_FOOD_AMOUNT_IN_FLOZ;
				} else if ("pumping".equals(mType)) {
					mMaxAmount = ActivityRecordDatabaseHelper.MAX_PUMPING_AMOUNT_IN_FLOZ;
				} else {
					mMaxAmount = ActivityRecordDatabaseHelper.MAX_MILK_BOTTLE_AMOUNT_IN_FLOZ;
				}
			}
		} else {
			// Only "weaning" can reach this weight branch, because every other type keeps
			// mIsVolumeUnitOnScreen true.
			if (mIsGram) {
				mDefaultAmount = 80;
				if ("weaning".equals(mType)) {
					mMaxAmount = 700;
				} else if ("pumping".equals(mType)) {
					mMaxAmount = 700;
				} else {
					mMaxAmount = 500;
				}
			} else {
				mDefaultAmount = 3;
				if ("weaning".equals(mType)) {
					mMaxAmount = 24f;
				} else if ("pumping".equals(mType)) {
					mMaxAmount = 24f;
				} else {
					mMaxAmount = 17f;
				}
			}
		}
	}

	private void updateUI_AddButtons() {
		if (isOz()) {
			btAmountMinus20.setText("-1");
			btAmountMinus10.setText("-0.2");
			btAmountMinus5.setText("-0.1");
			btAmountPlus5.setText("+0.1");
			btAmountPlus10.setText("+0.2");
			btAmountPlus20.setText("+1");
		} else if (isFloz()) {
			btAmountMinus20.setText("-5");
			btAmountMinus10.setText("-1");
			btAmountMinus5.setText("-0.25");
			btAmountPlus5.setText("+0.25");
			btAmountPlus10.setText("+1");
			btAmountPlus20.setText("+5");

		} else {
			btAmountMinus20.setText("-20");
			btAmountMinus10.setText("-10");
			btAmountMinus5.setText("-5");
			btAmountPlus5.setText("+5");
			btAmountPlus10.setText("+10");
			btAmountPlus20.setText("+20");
		}
	}

	/**
	 * Applies only while the toggle is visible, that is only for "weaning".
	 */
	private void updateUI_toggleUnit() {
		if (lyChangeUnit.getVisibility() == View.VISIBLE) {
			tvChangeUnit.setText(mToggleButtonUnitForString);
		}
	}

	private void updateUI_toggleAmount() {
		if (lyChangeUnit.getVisibility() == View.VISIBLE) {
			// The converted value appears only while the screen shows the unit that differs from
			// the standard one in the settings; when the standard unit is on screen the label is
			// cleared.
			if (mIsVolumeUnit != mIsVolumeUnitOnScreen) {
				float amount = mAmount;

				float changedAmount = UnitUtils.convertWeaningUnitValue(
						mContext, amount, mUnit, mToggleButonUnit);
				tvChangedValue.setText(getAmountStringByLocale(changedAmount,
						mToggleButonUnit));
			} else {
				tvChangedValue.setText("");
			}
		}
	}

	/**
	 * For non-weaning types this is just mIsMl; for "weaning" it also checks whether the weight
	 * unit on screen is grams.
	 */
	private boolean isMlorGram() {
		if (mIsAvailableWeightUnit) {
			if (mIsVolumeUnitOnScreen && mIsMl) {
				return true;
			} else if (!mIsVolumeUnitOnScreen && mIsGram) {
				return true;
			} else {
				return false;
			}
		}
		return mIsMl;
	}

	/**
	 * When a weight unit is on screen this is false, whatever mIsMl holds.
	 */
	private boolean isFloz() {
		if (mIsAvailableWeightUnit) {
			if (!mIsVolumeUnitOnScreen) {
				return false;
			} else {
				return !mIsMl;
			}
		}
		return !mIsMl;
	}

	/**
	 * True only for "weaning" with a non-gram weight unit on screen.
	 */
	private boolean isOz() {
		if (mIsAvailableWeightUnit && !mIsVolumeUnitOnScreen && !mIsGram) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Reads the field text, not mAmount, so an empty or unparseable field gives 0.
	 */
	public float getAmount() {
		return getAmountByLocale();
	}

	private float getAmountByLocale() {
		String numberStr = etAmount.getText().toString();
		if (TextUtils.isEmpty(numberStr))
			return 0;

		try {
			// In a comma locale, "2.5" is rewritten to "2,5" so that the locale format parses it
			// as 2.5.
			if (!mIsDefaultDecimalSeperator) {
				if (numberStr.contains(".")) {
					numberStr = numberStr.replace(".", mLocaleDecimalSeperator);
				}
			}
			float number = mNumberFormat.parse(numberStr).floatValue();
			return number;
		} catch (ParseException pe) {
			return 0;
		}
	}

	/**
	 * Formats mAmount in the on-screen unit, with the same unit choice the step buttons use.
	 */
	private String getAmountStringByLocale(float amount) {
		if (isOz()) {
			return UnitUtils.getOzString(amount);
		} else if (isFloz()) {
			return UnitUtils.getFlozString(amount);
		} else {
			return UnitUtils.getStandardValueString(amount);
		}
	}

	/**
	 * Formats a converted weaning value for the toggle label in the given target unit.
	 */
	private String getAmountStringByLocale(float amount, String dstUnit) {
		return UnitUtils.getStringOfValueOfWeaning(mContext, amount, dstUnit);
	}

	/**
	 * Typing updates mAmount at once; a value over the maximum is replaced by the maximum in the
	 * field, and a negative value is reset to "0".
	 */
	private TextWatcher onTextWatcher = new TextWatcher() {
		@Override
		public void afterTextChanged(Editable s) {
			if (TextUtils.isEmpty(s)) {
				mAmount = 0;
			} else {
				mAmount = getAmountByLocale();

				if (mAmount > mMaxAmount) {
					mAmount = mMaxAmount;

					updateUI_amount();
				} else if (mAmount < 0) {
					mAmount = 0;
					// The watcher is still attached here, so this re-enters afterTextChanged once
					// with "0", which parses to 0 and stops.
					etAmount.setText("0");
				}
			}
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
	};

	/**
	 * Leaving the field empty on focus loss writes "0", which runs the watcher and keeps mAmount
	 * at 0.
	 */
	private OnFocusChangeListener onAmountFocusChangeListener = new OnFocusChangeListener() {
		@Override
		public void onFocusChange(View view, boolean hasFocus) {
			if (!hasFocus) {
				String amount = etAmount.getText().toString();
				if (TextUtils.isEmpty(amount)) {
					etAmount.setText("0");
				}
			}
		}
	};

	/**
	 * Swaps the on-screen and toggle units, converts the amount into the new unit, and writes both
	 * the converted amount and its standard-unit value back into the item.
	 */
	private OnClickListener onUnitChange = new OnClickListener() {

		@Override
		public void onClick(View arg0) {
			float amount = mAmount;
			String srcUnit = mUnit;

			// The unit that was on screen becomes the toggle target before mUnit is replaced.
			mToggleButonUnit = mUnit;
			mToggleButtonUnitForString = mUnitForString;

			if (mIsVolumeUnitOnScreen) {
				mIsVolumeUnitOnScreen = false;

				mUnit = UnitUtils.getSystemFeedWeightUnit(mContext);
				mUnitForString = UnitUtils.getFeedWeightUnit(mContext);
			} else {
				mIsVolumeUnitOnScreen = true;

				mUnit = UnitUtils.getSystemVolumeUnit(mContext);
				mUnitForString = UnitUtils.getVolumeUnit(mContext);
			}

			// Recomputed for the new unit before updateUI_amount() clamps mAmount against it.
			setMaxValue();

			// srcUnit kept the old mUnit, so the conversion runs from the old unit into the new
			// one.
			mAmount = UnitUtils.convertWeaningUnitValue(mContext, amount,
					srcUnit, mUnit);

			mDailyRecordItem.setAmountWithUnit(mAmount, mUnit);
			mDailyRecordItem.setAmountStd(UnitUtils
					.getWeaningValueInStandardUnit(mContext, mAmount, mUnit));
			tvUnit.setText(mUnitForString);
			updateUI_amount();
			updateUI_AddButtons();
			updateUI_toggleAmount();
			updateUI_toggleUnit();
		}

	};

	/**
	 * Returns the unit currently on screen, which changes each time the toggle is used.
	 */
	public String getUnit() {
		return mUnit;
	}

}
