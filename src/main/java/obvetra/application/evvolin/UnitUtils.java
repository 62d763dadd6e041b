/*
 * Converts and formats measurements between metric and imperial units for weight, length, volume,
 * temperature, feed weight and weaning amounts. A weaning amount may be a volume (ml, fl oz) or a
 * weight (g, oz). The unit to use comes from flags on the shared SettingsUtil instance, where a
 * true flag means the metric unit. Units arrive either as internal codes such as "ml" or as
 * localized display strings from resources. The *FromUI methods map display strings to codes and
 * the *FromSystem methods map codes back to display strings. The convert* methods bring a stored
 * value into the unit the settings choose, and the format methods then render it.
 */
package obvetra.application.evvolin;

import android.content.Context;
import android.text.TextUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class UnitUtils {

	/**
	 * Internal unit codes, not display text. The "fl_oz" spelling is accepted next to "fl oz" by
	 * the weaning conversions, isStandardWeaningUnit and isFlOz.
	 */
	public static final String VOLUME_UNIT_FL_OZ = "fl oz";
	public static final String VOLUME_UNIT_FL_OZ_BACKEND = "fl_oz";
	public static final String WEIGHT_UNIT_LB = "lb";
	public static final String LENGTH_UNIT_INCH = "in";
	public static final String LENGTH_UNIT_INCH_BACKEND = "inch";
	public static final String TEMPERATURE_UNIT_F = "F";

	public static final String VOLUME_UNIT_ML = "ml";
	public static final String WEIGHT_UNIT_KG = "kg";
	public static final String LENGTH_UNIT_CM = "cm";
	public static final String TEMPERATURE_UNIT_C = "C";
	public static final String FEED_WEIGHT_UNIT_GRAM = "g";
	public static final String FEED_WEIGHT_UNIT_OZ = "oz";

	/**
	 * Each single-step conversion is a plain float multiplication with no rounding, so a round
	 * trip only comes close: 10 kg gives 22.04623 lb, and fromLbToKg of that gives about 10.00001.
	 */
	public static float fromKgToLb(float value) {
		return value * 2.204623f;
	}

	public static float fromLbToKg(float value) {
		return value * 0.453592f;
	}

	public static float fromInchToCm(float value) {
		return value * 2.54f;
	}

	public static float fromCmToInch(float value) {
		return value * 0.39370078f;
	}

	public static float fromMlToFlOz(float value) {
		return value * 0.033814f;
	}

	public static float fromFlOzToMl(float value) {
		return value * 29.57353f;
	}

	/**
	 * Worked example: fromCelToFa(37) = 32 + 66.6 = 98.6, and fromFaToCel(98.6) = 66.6 / 1.8 = 37.
	 */
	public static float fromCelToFa(float value) {
		return 32 + value * 1.8f;
	}

	public static float fromFaToCel(float value) {
		return (value - 32) / 1.8f;
	}

	/**
	 * One millilitre is treated as one gram, so a volume and a weight weaning amount can be
	 * converted through each other; every chained conversion below relies on this identity.
	 */
	public static float fromMlToGram(float value) {
		return value;
	}

	public static float fromGramToMl(float value) {
		return value;
	}

	public static float fromGramToOz(float value) {
		return 0.035274f * value;
	}

	public static float fromOzToGram(float value) {
		return value * 28.349524f;
	}

	/**
	 * Chained conversions pass through ml and g. For example, fromFlOzToOz(1) gives 29.57353 ml,
	 * which is 29.57353 g, times 0.035274, which is about 1.0432 oz.
	 */
	public static float fromMlToOz(float value) {
		return fromGramToOz(fromMlToGram(value));
	}

	public static float fromFlOzToGram(float value) {
		return fromMlToGram(fromFlOzToMl(value));
	}

	public static float fromFlOzToOz(float value) {
		return fromGramToOz(fromMlToGram(fromFlOzToMl(value)));
	}

	public static float fromGramToFlOz(float value) {
		return fromMlToFlOz(fromGramToMl(value));
	}

	public static float fromOzToMl(float value) {
		return fromGramToMl(fromOzToGram(value));
	}

	public static float fromOzToFlOz(float value) {
		return fromMlToFlOz(fromGramToMl(fromOzToGram(value)));
	}

	/**
	 * Returns an internal code, with the imperial unit when the settings flag is false;
	 * getVolumeUnit makes the same choice but returns the localized label.
	 */
	public static String getSystemVolumeUnit(Context context) {
		String unit = VOLUME_UNIT_FL_OZ;
		SettingsUtil settings = SettingsUtil.getInstance();
		if (settings.getStandardVolumeUnitUsed()) {
			unit = VOLUME_UNIT_ML;
		}
		return unit;
	}

	public static String getSystemWeightUnit(Context context) {
		String unit = WEIGHT_UNIT_LB;
		SettingsUtil settings = SettingsUtil.getInstance();
		if (settings.getStandardWeightUnitUsed()) {
			unit = WEIGHT_UNIT_KG;
		}
		return unit;
	}

	public static String getSystemLengthUnit(Context context) {
		String unit = LENGTH_UNIT_INCH;
		SettingsUtil settings = SettingsUtil.getInstance();
		if (settings.getStandardLengthUnitUsed()) {
			unit = LENGTH_UNIT_CM;
		}
		return unit;
	}

	public static String getSystemTemperatureUnit(Context context) {
		String unit = TEMPERATURE_UNIT_F;
		SettingsUtil settings = SettingsUtil.getInstance();
		if (settings.getStandardTempUnitUsed()) {
			unit = TEMPERATURE_UNIT_C;
		}
		return unit;
	}

	public static String getSystemFeedWeightUnit(Context context) {
		String unit = FEED_WEIGHT_UNIT_OZ;
		SettingsUtil settings = SettingsUtil.getInstance();
		if (settings.getStandardFeedWeightUnitUsed()) {
			unit = FEED_WEIGHT_UNIT_GRAM;
		}
		return unit;
	}

	/**
	 * The weaning flag picks the family (volume when true, feed weight when false), then that
	 * family's own flag picks metric or imperial, giving one of four codes; getWeaningUnit mirrors
	 * this with display strings.
	 */
	public static String getSystemWeaningUnit(Context context) {
		String unit;
		SettingsUtil settings = SettingsUtil.getInstance();
		if (settings.getStandardWeaningUnitUsed()) {
			if (settings.getStandardVolumeUnitUsed()) {
				unit = VOLUME_UNIT_ML;
			} else {
				unit = VOLUME_UNIT_FL_OZ;
			}
		} else {
			if (settings.getStandardFeedWeightUnitUsed()) {
				unit = FEED_WEIGHT_UNIT_GRAM;
			} else {
				unit = FEED_WEIGHT_UNIT_OZ;
			}
		}
		return unit;
	}

	/**
	 * Accepts either the localized label or the code. An empty unit or an ml unit becomes "ml",
	 * and any other text, recognized or not, becomes "fl oz".
	 */
	public static String getSystemVolumeUnitFromUI(Context context, String unit) {
		if (TextUtils.isEmpty(unit) || context.getString(R.string.unit_ml)
				.equals(unit) || VOLUME_UNIT_ML.equals(unit)) {
			unit = VOLUME_UNIT_ML;
		} else {
			unit = VOLUME_UNIT_FL_OZ;
		}
		return unit;
	}

	public static String getSystemFeedWeightUnitFromUI(Context context, String unit) {
		if (TextUtils.isEmpty(unit) || context.getString(R.string.unit_gram)
				.equals(unit) || FEED_WEIGHT_UNIT_GRAM.equals(unit)) {
			unit = FEED_WEIGHT_UNIT_GRAM;
		} else {
			unit = FEED_WEIGHT_UNIT_OZ;
		}
		return unit;
	}

	public static String getSystemWeightUnitFromUI(Context context, String unit) {
		if (TextUtils.isEmpty(unit) || context.getString(R.string.unit_kg)
				.equals(unit) || WEIGHT_UNIT_KG.equals(unit)) {
			unit = WEIGHT_UNIT_KG;
		} else {
			unit = WEIGHT_UNIT_LB;
		}
		return unit;
	}

	public static String getSystemLengthUnitFromUI(Context context, String unit) {
		if (TextUtils.isEmpty(unit) || context.getString(R.string.unit_cm)
				.equals(unit) || LENGTH_UNIT_CM.equals(unit)) {
			unit = LENGTH_UNIT_CM;
		} else {
			unit = LENGTH_UNIT_INCH;
		}
		return unit;
	}

	/**
	 * Temperature also accepts the title-form Celsius label as metric.
	 */
	public static String getSystemTemperatureUnitFromUI(Context context, String unit) {
		if (TextUtils.isEmpty(unit) || context.getString(R.string.unit_celsius)
				.equals(unit) || context.getString(R.string.unit_title_celsius)
				.equals(unit) || TEMPERATURE_UNIT_C.equals(unit)) {
			unit = TEMPERATURE_UNIT_C;
		} else {
			unit = TEMPERATURE_UNIT_F;
		}
		return unit;
	}

	/**
	 * Localized label for whichever volume unit the settings currently choose, for showing beside
	 * values in the UI.
	 */
	public static String getVolumeUnit(Context context) {
		String unit;
		SettingsUtil settings = SettingsUtil.getInstance();
		if (settings.getStandardVolumeUnitUsed()) {
			unit = context.getString(R.string.unit_ml);
		} else {
			unit = context.getString(R.string.unit_fl_oz);
		}
		return unit;
	}

	public static String getWeightUnit(Context context) {
		String unit;
		SettingsUtil settings = SettingsUtil.getInstance();
		if (settings.getStandardWeightUnitUsed()) {
			unit = context.getString(R.string.unit_kg);
		} else {
			unit = context.getString(R.string.unit_lb);
		}
		return unit;
	}

	public static String getLengthUnit(Context context) {
		String unit;
		SettingsUtil settings = SettingsUtil.getInstance();
		if (settings.getStandardLengthUnitUsed()) {
			unit = context.getString(R.string.unit_cm);
		} else {
			unit = context.getString(R.string.unit_inch);
		}
		return unit;
	}

	public static String getTempUnit(Context context) {
		String unit;
		SettingsUtil settings = SettingsUtil.getInstance();
		if (settings.getStandardTempUnitUsed()) {
			unit = context.getString(R.string.unit_celsius);
		} else {
			unit = context.getString(R.string.unit_fahrenheit);
		}
		return unit;
	}

	public static String getFeedWeightUnit(Context context) {
		String unit;
		SettingsUtil settings = SettingsUtil.getInstance();
		if (settings.getStandardFeedWeightUnitUsed()) {
			unit = context.getString(R.string.unit_gram);
		} else {
			unit = context.getString(R.string.unit_oz);
		}
		return unit;
	}

	public static String getWeaningUnit(Context context) {
		String unit;
		SettingsUtil settings = SettingsUtil.getInstance();
		if (settings.getStandardWeaningUnitUsed()) {
			if (settings.getStandardVolumeUnitUsed()) {
				unit = context.getString(R.string.unit_ml);
			} else {
				unit = context.getString(R.string.unit_fl_oz);
			}
		} else {
			if (settings.getStandardFeedWeightUnitUsed()) {
				unit = context.getString(R.string.unit_gram);
			} else {
				unit = context.getString(R.string.unit_oz);
			}
		}
		return unit;
	}

	/**
	 * An ml unit, given as a code, a label or empty, passes through; any other unit is taken as fl
	 * oz, so 4 gives 4 × 29.57353 ≈ 118.29 ml.
	 */
	public static float getVolumeValueInStandardUnit(Context context, float value, String unit) {
		if (isStandardVolumeUnit(context, unit)) {
			return value;
		} else {
			return fromFlOzToMl(value);
		}
	}

	/**
	 * Normalizes any weaning amount to ml: ml passes through, fl oz is converted as a volume,
	 * grams map one to one, and everything else is treated as oz through grams (2 oz → 56.70 ml).
	 */
	public static float getWeaningValueInStandardUnit(Context context, float value, String unit) {
		if (isStandardWeaningUnit(context, unit)) {
			if (isStandardVolumeUnit(context, unit)) {
				return value;
			} else {
				return fromFlOzToMl(value);
			}
		} else if (isStandardFeedWeightUnit(context, unit)) {
			return fromGramToMl(value);
		} else {
			return fromOzToMl(value);
		}
	}

	/**
	 * Inverse of the FromUI mapping. An empty unit, the code or the label becomes the localized
	 * metric label; anything else becomes the imperial label.
	 */
	public static String getVolumeUnitFromSystem(Context context, String unit) {
		if (TextUtils.isEmpty(unit) || VOLUME_UNIT_ML.equals(unit) || context.getString(R.string.unit_ml)
				.equals(unit)) {
			unit = context.getString(R.string.unit_ml);
		} else {
			unit = context.getString(R.string.unit_fl_oz);
		}
		return unit;
	}

	public static String getWeightUnitFromSystem(Context context, String unit) {
		if (TextUtils.isEmpty(unit) || WEIGHT_UNIT_KG.equals(unit) || context.getString(R.string.unit_kg)
				.equals(unit)) {
			unit = context.getString(R.string.unit_kg);
		} else {
			unit = context.getString(R.string.unit_lb);
		}
		return unit;
	}

	public static String getLengthUnitFromSystem(Context context, String unit) {
		if (TextUtils.isEmpty(unit) || LENGTH_UNIT_CM.equals(unit) || context.getString(R.string.unit_cm)
				.equals(unit)) {
			unit = context.getString(R.string.unit_cm);
		} else {
			unit = context.getString(R.string.unit_inch);
		}
		return unit;
	}

	public static String getTemperatureUnitFromSystem(Context context, String unit) {
		if (TextUtils.isEmpty(unit) || TEMPERATURE_UNIT_C.equals(unit) || context.getString(R.string.unit_celsius)
				.equals(unit)) {
			unit = context.getString(R.string.unit_celsius);
		} else {
			unit = context.getString(R.string.unit_fahrenheit);
		}
		return unit;
	}

	public static String getFeedWeightUnitFromSystem(Context context, String unit) {
		if (TextUtils.isEmpty(unit) || FEED_WEIGHT_UNIT_GRAM.equals(unit) || context.getString(R.string.unit_gram)
				.equals(unit)) {
			unit = context.getString(R.string.unit_gram);
		} else {
			unit = context.getString(R.string.unit_oz);
		}
		return unit;
	}

	/**
	 * Four-way mapping to labels, checked in the order ml, fl oz (both spellings), g; any unit
	 * that matches none of these becomes the oz label.
	 */
	public static String getWeaningUnitFromSystem(Context context, String unit) {
		if (TextUtils.isEmpty(unit) || VOLUME_UNIT_ML.equals(unit) || context.getString(R.string.unit_ml)
				.equals(unit)) {
			unit = context.getString(R.string.unit_ml);
		} else if (VOLUME_UNIT_FL_OZ.equals(unit) || VOLUME_UNIT_FL_OZ_BACKEND.equals(unit) || context.getString(R.string.unit_fl_oz)
				.equals(unit)) {
			unit = context.getString(R.string.unit_fl_oz);
		} else if (FEED_WEIGHT_UNIT_GRAM.equals(unit) || context.getString(R.string.unit_gram)
				.equals(unit)) {
			unit = context.getString(R.string.unit_gram);
		} else {
			unit = context.getString(R.string.unit_oz);
		}
		return unit;
	}

	/**
	 * The source is ml only when empty or exactly the "ml" code, so callers must pass codes rather
	 * than labels. A conversion happens only when source and setting disagree: 100 ml with
	 * imperial set gives 3.3814 fl oz, and 3 fl oz with metric set gives about 88.72 ml.
	 */
	public static float convertVolumeUnitValue(float value, String unit) {
		boolean standardUnitUsed = false;
		boolean standardVolumeUnit = false;
		standardUnitUsed = SettingsUtil.getInstance().getStandardVolumeUnitUsed();
		standardVolumeUnit = TextUtils.isEmpty(unit) || VOLUME_UNIT_ML.equals(unit);
		if (standardVolumeUnit && !standardUnitUsed) {
			return fromMlToFlOz(value);
		} else if (!standardVolumeUnit && standardUnitUsed) {
			return fromFlOzToMl(value);
		} else {
			return value;
		}
	}

	/**
	 * Empty source or target defaults to ml. The source is classified with the isStandard*
	 * predicates, so it may be a code or a label, but the target is compared only against codes.
	 * When the target matches no branch, including a target equal to the source, the value comes
	 * back unchanged; for example, 100 ml to "oz" gives 100 × 0.035274 = 3.5274.
	 */
	public static float convertWeaningUnitValue(Context context, float value, String sourceUnit, String targetUnit) {
		if (TextUtils.isEmpty(sourceUnit)) {
			sourceUnit = VOLUME_UNIT_ML;
		}
		if (TextUtils.isEmpty(targetUnit)) {
			targetUnit = VOLUME_UNIT_ML;
		}
		if (isStandardWeaningUnit(context, sourceUnit)) {
			if (isStandardVolumeUnit(context, sourceUnit)) {
				if (VOLUME_UNIT_FL_OZ.equals(targetUnit) || VOLUME_UNIT_FL_OZ_BACKEND.equals(
						targetUnit)) {
					// convert ml to fl oz
					value = fromMlToFlOz(value);
				} else if (FEED_WEIGHT_UNIT_GRAM.equals(targetUnit)) {
					// convert ml to g
					value = fromMlToGram(value);
				} else if (FEED_WEIGHT_UNIT_OZ.equals(targetUnit)) {
					// convert ml to oz
					value = fromMlToOz(value);
				}
			} else {
				if (VOLUME_UNIT_ML.equals(targetUnit)) {
					// convert fl oz to ml
					value = fromFlOzToMl(value);
				} else if (FEED_WEIGHT_UNIT_GRAM.equals(targetUnit)) {
					// convert fl oz to g
					value = fromFlOzToGram(value);
				} else if (FEED_WEIGHT_UNIT_OZ.equals(targetUnit)) {
					// convert fl oz to oz
					value = fromFlOzToOz(value);
				}
			}
		} else {
			// Weight-family source: grams when it is empty, "g" or the gram label, otherwise
			// treated as oz.
			if (isStandardFeedWeightUnit(context, sourceUnit)) {
				if (VOLUME_UNIT_ML.equals(targetUnit)) {
					// convert g to ml
					value = fromGramToMl(value);
				} else if (VOLUME_UNIT_FL_OZ.equals(targetUnit) || VOLUME_UNIT_FL_OZ_BACKEND.equals(targetUnit)) {
					// convert g to fl oz
					value = fromGramToFlOz(value);
				} else if (FEED_WEIGHT_UNIT_OZ.equals(targetUnit)) {
					// convert g to oz
					value = fromGramToOz(value);
				}
			} else {
				if (VOLUME_UNIT_ML.equals(targetUnit)) {
					// convert oz to ml
					value = fromOzToMl(value);
				} else if (VOLUME_UNIT_FL_OZ.equals(targetUnit) || VOLUME_UNIT_FL_OZ_BACKEND.equals(targetUnit)) {
					// convert oz to fl oz
					value = fromOzToFlOz(value);
				} else if (FEED_WEIGHT_UNIT_GRAM.equals(targetUnit)) {
					// convert oz to g
					value = fromOzToGram(value);
				}
			}
		}
		return value;
	}

	/**
	 * The target is chosen by the three settings flags rather than passed in. Each source block
	 * covers the four flag combinations; for example, 100 g with the weaning flag on and the
	 * volume flag off gives fromGramToFlOz = 3.3814. An unrecognized unit, or oz with both the
	 * weaning and feed-weight flags off, reaches the final return unchanged.
	 */
	public static float convertWeaningUnitValue(float value, String unit) {
		boolean standardFeedWeightUnit = SettingsUtil.getInstance().getStandardFeedWeightUnitUsed();
		boolean standardVolumeUnit = SettingsUtil.getInstance().getStandardVolumeUnitUsed();
		boolean standardWeaningUnit = SettingsUtil.getInstance().getStandardWeaningUnitUsed();
		if (TextUtils.isEmpty(unit)) {
			unit = VOLUME_UNIT_ML;
		}

		if (VOLUME_UNIT_ML.equals(unit)) {
			if (standardWeaningUnit && !standardVolumeUnit) {
				return fromMlToFlOz(value);
			} else if (standardWeaningUnit && standardVolumeUnit) {
				return value;
			} else if (!standardWeaningUnit && standardFeedWeightUnit) {
				return fromMlToGram(value);
			} else {
				return fromMlToOz(value);
			}
		} else if (VOLUME_UNIT_FL_OZ.equals(unit) || VOLUME_UNIT_FL_OZ_BACKEND.equals(unit)) {
			if (standardWeaningUnit && standardVolumeUnit) {
				return fromFlOzToMl(value);
			} else if (standardWeaningUnit && !standardVolumeUnit) {
				return value;
			} else if (!standardWeaningUnit && standardFeedWeightUnit) {
				return fromFlOzToGram(value);
			} else {
				return fromFlOzToOz(value);
			}
		} else if (FEED_WEIGHT_UNIT_GRAM.equals(unit)) {
			if (standardWeaningUnit && !standardVolumeUnit) {
				return fromGramToFlOz(value);
			} else if (standardWeaningUnit && standardVolumeUnit) {
				return fromGramToMl(value);
			} else if (!standardWeaningUnit && standardFeedWeightUnit) {
				return value;
			} else {
				return fromGramToOz(value);
			}
		} else if (FEED_WEIGHT_UNIT_OZ.equals(unit)) {
			if (standardWeaningUnit && standardVolumeUnit) {
				return fromOzToMl(value);
			} else if (standardWeaningUnit && !standardVolumeUnit) {
				return fromOzToFlOz(value);
			} else if (!standardWeaningUnit && standardFeedWeightUnit) {
				return fromOzToGram(value);
			}
		}

		return value;
	}

	/**
	 * Same disagreement rule as the volume conversion: only an empty unit or the "C" code counts
	 * as Celsius, and a conversion happens only when the unit and the setting differ.
	 */
	public static float convertTemperatureValue(float value, String unit) {
		boolean standardUnitUsed = false;
		boolean standardTempUnit = false;
		standardUnitUsed = SettingsUtil.getInstance().getStandardTempUnitUsed();
		standardTempUnit = TextUtils.isEmpty(unit) || TEMPERATURE_UNIT_C.equals(unit);
		if (standardTempUnit && !standardUnitUsed) {
			return fromCelToFa(value);
		} else if (!standardTempUnit && standardUnitUsed) {
			return fromFaToCel(value);
		} else {
			return value;
		}
	}

	public static float convertLengthValue(float value, String unit) {
		boolean standardUnitUsed = false;
		boolean standardLengthUnit = false;
		standardUnitUsed = SettingsUtil.getInstance().getStandardLengthUnitUsed();
		standardLengthUnit = TextUtils.isEmpty(unit) || LENGTH_UNIT_CM.equals(unit);
		if (standardLengthUnit && !standardUnitUsed) {
			return fromCmToInch(value);
		} else if (!standardLengthUnit && standardUnitUsed) {
			return fromInchToCm(value);
		} else {
			return value;
		}
	}

	public static float convertWeightValue(float value, String unit) {
		boolean standardUnitUsed = false;
		boolean standardWeightUnit = false;
		standardUnitUsed = SettingsUtil.getInstance().getStandardWeightUnitUsed();
		standardWeightUnit = TextUtils.isEmpty(unit) || WEIGHT_UNIT_KG.equals(unit);
		if (standardWeightUnit && !standardUnitUsed) {
			return fromKgToLb(value);
		} else if (!standardWeightUnit && standardUnitUsed) {
			return fromLbToKg(value);
		} else {
			return value;
		}
	}

	public static float convertFeedWeightValue(float value, String unit) {
		boolean standardUnitUsed = false;
		boolean standardWeightUnit = false;
		standardUnitUsed = SettingsUtil.getInstance().getStandardFeedWeightUnitUsed();
		standardWeightUnit = TextUtils.isEmpty(unit) || FEED_WEIGHT_UNIT_GRAM.equals(unit);
		if (standardWeightUnit && !standardUnitUsed) {
			return fromGramToOz(value);
		} else if (!standardWeightUnit && standardUnitUsed) {
			return fromOzToGram(value);
		} else {
			return value;
		}
	}

	/**
	 * The isStandard* predicates treat an empty unit, the internal code and the localized label as
	 * metric.
	 */
	public static boolean isStandardWeightUnit(Context context, String unit) {
		return TextUtils.isEmpty(unit) || WEIGHT_UNIT_KG.equals(unit) || context.getString(R.string.unit_kg)
				.equals(unit);
	}

	public static boolean isStandardLengthUnit(Context context, String unit) {
		return TextUtils.isEmpty(unit) || LENGTH_UNIT_CM.equals(unit) || context.getString(R.string.unit_cm)
				.equals(unit);
	}

	public static boolean isStandardVolumeUnit(Context context, String unit) {
		return TextUtils.isEmpty(unit) || VOLUME_UNIT_ML.equals(unit) || context.getString(R.string.unit_ml)
				.equals(unit);
	}

	public static boolean isStandardTemperatureUnit(Context context, String unit) {
		return TextUtils.isEmpty(unit) || TEMPERATURE_UNIT_C.equals(unit) || context.getString(R.string.unit_celsius)
				.equals(unit);
	}

	public static boolean isStandardFeedWeightUnit(Context context, String unit) {
		return TextUtils.isEmpty(unit) || FEED_WEIGHT_UNIT_GRAM.equals(unit) || context.getString(R.string.unit_gram)
				.equals(unit);
	}

	/**
	 * True for every volume unit, metric or imperial, in either spelling or as a label; false for
	 * g, oz and anything else, so "standard" here means the volume family.
	 */
	public static boolean isStandardWeaningUnit(Context context, String unit) {
		return (TextUtils.isEmpty(unit) || VOLUME_UNIT_ML.equals(unit) || context.getString(R.string.unit_ml)
				.equals(unit)) || (VOLUME_UNIT_FL_OZ.equals(unit) || context.getString(R.string.unit_fl_oz)
				.equals(unit) || VOLUME_UNIT_FL_OZ_BACKEND.equals(unit));
	}

	/**
	 * True when the unit's family (volume or weight) matches the weaning setting; for example, "g"
	 * with the weaning flag on gives false.
	 */
	public static boolean isMatchSystemUnitByWeaning(Context context, String unit) {
		SettingsUtil settings = SettingsUtil.getInstance();
		boolean standardWeaningUnitUsed = settings.getStandardWeaningUnitUsed();
		boolean check = isStandardWeaningUnit(context, unit);
		return standardWeaningUnitUsed == check ? true : false;
	}

	/**
	 * ml and g values are shown as whole numbers and every other unit as a fl oz number, with the
	 * unit appended and no space: 3.3814 with "fl oz" gives "3.38fl oz".
	 */
	public static String getStringOfValueOfVolumeWithUnit(Context context, float value, String unit) {
		if (isMlorGram(context, unit)) {
			return getStandardValueString(value) + unit;
		} else {
			return getFlozString(value) + unit;
		}
	}

	public static String getStringOfValueOfVolume(float value) {
		if (SettingsUtil.getInstance().getStandardVolumeUnitUsed()) {
			return getStandardValueString(value);
		} else {
			return getFlozString(value);
		}
	}

	/**
	 * Chooses the formatter with the same flag logic as getSystemWeaningUnit, so the number of
	 * digits matches the unit the settings pick.
	 */
	public static String getStringOfValueOfWeaning(float value) {
		SettingsUtil settings = SettingsUtil.getInstance();
		if (settings.getStandardWeaningUnitUsed()) {
			if (settings.getStandardVolumeUnitUsed()) {
				return getStandardValueString(value);
			} else {
				return getFlozString(value);
			}
		} else {
			if (settings.getStandardFeedWeightUnitUsed()) {
				return getStandardValueString(value);
			} else {
				return getOzString(value);
			}
		}
	}

	/**
	 * fl oz gets up to two decimals and oz gets one; an empty unit, ml, g or any other unit falls
	 * through to the whole-number format.
	 */
	public static String getStringOfValueOfWeaningWithUnit(Context context, float value, String unit) {
		if (TextUtils.isEmpty(unit)) {
		} else if (isFlOz(context, unit)) {
			return getFlozString(value) + unit;
		} else if (isOz(context, unit)) {
			return getOzString(value) + unit;
		}
		return getStandardValueString(value) + unit;

	}

	public static String getStringOfValueOfWeaning(Context context, float value, String unit) {
		if (TextUtils.isEmpty(unit)) {
		} else if (isFlOz(context, unit)) {
			return getFlozString(value);
		} else if (isOz(context, unit)) {
			return getOzString(value);
		}
		return getStandardValueString(value);

	}

	/**
	 * Groups ml and g together because both are formatted as whole numbers.
	 */
	public static boolean isMlorGram(Context context, String unit) {
		return TextUtils.isEmpty(unit) || VOLUME_UNIT_ML.equals(unit) || context.getString(R.string.unit_ml)
				.equals(unit) || FEED_WEIGHT_UNIT_GRAM.equals(unit) || context.getString(R.string.unit_gram)
				.equals(unit);
	}

	public static boolean isFlOz(Context context, String unit) {
		return VOLUME_UNIT_FL_OZ.equals(unit) || context.getString(R.string.unit_fl_oz)
				.equals(unit) || VOLUME_UNIT_FL_OZ_BACKEND.equals(unit);
	}

	public static boolean isOz(Context context, String unit) {
		return FEED_WEIGHT_UNIT_OZ.equals(unit) || context.getString(R.string.unit_oz)
				.equals(unit);
	}

	/**
	 * The symbols come from the default locale, so the decimal separator follows the device.
	 * "0.0#" keeps at least one and at most two decimals, rounding half-even as DecimalFormat does
	 * by default: 3.3814 → "3.38", 4 → "4.0". Zero or negative values short-circuit to "0".
	 */
	public static String getFlozString(float value) {
		String PATTERN = "0.0#";
		DecimalFormatSymbols dfs = DecimalFormatSymbols.getInstance(Locale.getDefault());
		DecimalFormat dFormat = new DecimalFormat(PATTERN, dfs);

		String result = null;
		if (value <= 0) {
			result = "0";
		} else {
			result = dFormat.format(value);
		}
		return result;
	}

	/**
	 * One fixed decimal: 3.3814 → "3.4"; zero or negative values give "0".
	 */
	public static String getOzString(float value) {
		String PATTERN = "0.0";
		DecimalFormatSymbols dfs = DecimalFormatSymbols.getInstance(Locale.getDefault());
		DecimalFormat dFormat = new DecimalFormat(PATTERN, dfs);

		String result = null;
		if (value <= 0) {
			result = "0";
		} else {
			result = dFormat.format(value);
		}
		return result;
	}

	/**
	 * Whole numbers with half-even rounding: 88.72 → "89", 2.5 → "2"; zero or negative values give
	 * "0" without formatting.
	 */
	public static String getStandardValueString(float value) {
		String PATTERN = "0";
		DecimalFormatSymbols dfs = DecimalFormatSymbols.getInstance(Locale.getDefault());
		DecimalFormat dFormat = new DecimalFormat(PATTERN, dfs);

		String result = null;
		if (value <= 0) {
			result = "0";
		} else {
			result = dFormat.format(value);
		}
		return result;
	}
}
