/*
 * Reads the asset medication.json into one string and parses it, through org.json and then Gson,
 * into an array of MedicineListItem. The single instance keeps the application context in a static
 * field for asset access.
 */
package obvetra.application.evvolin.data.hospital;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONException;

public class MedicineHelper {

	private static final String MEDICINE_LIST_FILE_NAME = "medication.json";

	private static Context mCtx;

	// Singleton instance
	private static MedicineHelper sInstance;

	public static synchronized MedicineHelper getInstance(Context ctx) {
		if (sInstance == null) {
			sInstance = new MedicineHelper(ctx.getApplicationContext());
		}
		return sInstance;
	}

	private MedicineHelper(Context ctx) {

		MedicineHelper.mCtx = ctx;

	}

	/**
	 * Lines are joined without line breaks. Any read error is swallowed, and the text gathered so
	 * far is returned, which is an empty string if the asset could not be opened.
	 */
	private String getMedicineListFromAsset(String fileName) {

		BufferedReader reader = null;
		StringBuilder builder = new StringBuilder();

		try {
			reader = new BufferedReader(
					new InputStreamReader(mCtx.getAssets().open(fileName)));

			// Read the asset line by line until end of file
			String mLine;
			while ((mLine = reader.readLine()) != null) {
				builder.append(mLine);
			}
		} catch (Exception e) {
			e.getMessage();
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.getMessage();
				}
			}
		}

		return builder.toString();
	}

	public MedicineListItem[] getMedicinList() {

		String jsonString = getMedicineListFromAsset(MEDICINE_LIST_FILE_NAME);

		if (jsonString == null) {
			return null;
		}

		try {
			// JSONArray parsing checks that the text is a JSON array first. Empty or malformed
			// text raises JSONException, and the method then returns null.
			JSONArray medicineArray = new JSONArray(jsonString);
			return new Gson().fromJson(medicineArray.toString(), MedicineListItem[].class);
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
		}

		return null;

	}

}
