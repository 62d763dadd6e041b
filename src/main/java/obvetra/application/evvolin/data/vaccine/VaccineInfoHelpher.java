/*
 * Loads the bundled vaccine schedule from the assets file vaccine_info.json and turns one
 * country's entry into VaccineListItem objects. A process-wide singleton keeps the application
 * context for asset access. getVaccineList reads the whole file, picks the array keyed by the
 * country code, and parses it with Gson.
 */
package obvetra.application.evvolin.data.vaccine;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VaccineInfoHelpher {

    private static final String VACCINE_LIST_FILE_NAME = "vaccine_info.json";

    private static Context mCtx;

    //singleton class
    private static VaccineInfoHelpher sInstance;


    /**
     * Synchronized so concurrent first calls create only one instance; the context argument
     * matters only on the first call, and only its application context is kept.
     */
    public static synchronized VaccineInfoHelpher getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new VaccineInfoHelpher(context.getApplicationContext());
        }
        return sInstance;
    }

    private VaccineInfoHelpher(Context context) {
        mCtx = context;
    }

    /**
     * Lines are joined without separators, which JSON tolerates. Any read failure is swallowed,
     * and the text read so far, possibly empty, is returned rather than null.
     */
    private String getVaccineListFromAssetsFile(String filename) {

        StringBuilder buf = new StringBuilder();
        BufferedReader br = null;

        try {
            br = new BufferedReader(new InputStreamReader(mCtx.getAssets().open(filename)));
            String str;

            while ((str = br.readLine()) != null) {
                buf.append(str);
            }
        } catch (Exception e) {
            e.getMessage();
        }finally {
            if (br != null) {
                try {
                    br.close();
                } catch (IOException e) {
                    e.getMessage();
                }
            }
        }

        return buf.toString();
    }
    public VaccineListItem[] getVaccineList(String country_code) {

        String vaccine_list_str = getVaccineListFromAssetsFile(VACCINE_LIST_FILE_NAME);

        if (vaccine_list_str == null) {
            return null;
        }

        try {

            JSONObject jsonObject = new JSONObject(vaccine_list_str);
            // A missing country key makes getJSONArray throw JSONException, as empty or malformed
            // text does in the constructor above; both end in the catch below and a null result.
            JSONArray vaccineList = jsonObject.getJSONArray(country_code);
            if (vaccineList == null) {
                return null;
            }

            GsonBuilder builder = new GsonBuilder();
            // With the adapter registered, integer holder fields accept non-numeric JSON values as
            // 0 instead of failing the whole parse.
            builder.registerTypeAdapter(VaccineListItem.VaccineIntegerRuntime.class, new VaccineIntegerTypeAdapter());
            Gson gson = builder.create();

            VaccineListItem[] vaccineListItems =  gson.fromJson(vaccineList.toString(), VaccineListItem[].class);

            return vaccineListItems;
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (JsonSyntaxException e) {
            e.printStackTrace();
        }
        return null;
    }


}
