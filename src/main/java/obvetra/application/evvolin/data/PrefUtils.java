/*
 * Saves and reads the daily record size in the private "evvolin_pref" shared preferences, stored
 * as the enum constant's name. Reading falls back to NORMAL when nothing is stored or the stored
 * text is not a known constant.
 */
package obvetra.application.evvolin.data;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefUtils {

    // Preference keys
    private static final String PREF_KEY_DAILY_RECORD_SIZE = "pref_daily_record";

	public static enum PrefDailyRecordSize {
		NORMAL,
		SMALL,
		LARGE;

		/**
		 * valueOf throws for null or for a name that matches no constant, such as "small" in
		 * lowercase, and every such exception maps to NORMAL.
		 */
		public static PrefDailyRecordSize toEnum(String val){
			try {
				return valueOf(val);
			} catch (Exception e) {
				return NORMAL;
			}
		}
	}

    public static void setDailyRecordSize(Context ctx, PrefDailyRecordSize size) {
        SharedPreferences prefs = ctx.getSharedPreferences("evvolin_pref",
            Context.MODE_PRIVATE);

        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PREF_KEY_DAILY_RECORD_SIZE, size.toString());
        // apply updates the in-memory preferences at once and writes to disk in the background,
        // without reporting failure.
        editor.apply();
    }

	public static PrefDailyRecordSize getDailyRecordSize(Context ctx) {
		SharedPreferences prefs = ctx.getSharedPreferences("evvolin_pref",
                Context.MODE_PRIVATE);

		return PrefDailyRecordSize.toEnum(prefs.getString(PREF_KEY_DAILY_RECORD_SIZE,
            PrefDailyRecordSize.NORMAL.toString()));
	}
}
