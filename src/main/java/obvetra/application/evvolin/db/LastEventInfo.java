/*
 * Carries the outcome of a last-event lookup (start and end time, type, spent time, amount with
 * unit, position) plus an error code, and writes itself into a baby's widget data. Each save
 * method loads the stored WidgetData for babyId, hands this object to one setter and writes the
 * data back.
 */
package obvetra.application.evvolin.db;

import android.content.Context;

import obvetra.application.evvolin.widget.WidgetData;

public class LastEventInfo {
	
	/**
	 * Starts at ErrorCode_OK (0).
	 */
	public int errorCode = 0;
	public static final int ErrorCode_OK = 0;
	// ERROR
	public static final int ErrorCode_ERROR = -10;
	public static final int ErrorCode_NO_DATA = -5;


	public long millis = 0;
	public long endMillis = 0;
	public String type = "";
	public int spentTime = 0;
	public float amount = 0;
	public String amountUnit = "ml";
	public String position = "";

	public boolean hasError() {
		// Any negative code counts, so ErrorCode_NO_DATA (-5) is an error as well as
		// ErrorCode_ERROR (-10).
		return errorCode < 0;
	}

	public boolean isNoDataError() {
		return errorCode == ErrorCode_NO_DATA;
	}

	public void saveLastFeedTimeToStore(Context context, String babyId) {
		WidgetData data = WidgetData.getInstance(context).loadFromStore(babyId);
		data.setLastFeedTime(this);
		data.putToStore();
	}

	public void saveLastWasteTimeToStore(Context context, String babyId) {
		WidgetData data = WidgetData.getInstance(context).loadFromStore(babyId);
		data.setLastWasteTime(this);
		data.putToStore();
	}

	public void saveLastSleepTimeToStore(Context context, String babyId) {
		WidgetData data = WidgetData.getInstance(context).loadFromStore(babyId);
		data.setLastSleepTime(this);
		data.putToStore();
	}
}
