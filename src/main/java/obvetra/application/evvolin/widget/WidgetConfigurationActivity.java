/*
 * Lets the user bind a new widget to one baby. onCreate first sets a cancelled result. It then
 * either shows the help for a widget that must be added again, or reads the widget id, loads the
 * baby list and offers the names in a dialog. Choosing a baby stores its id under a key made of a
 * prefix and the widget id, sends EvvoLinWidget a reload and a data refresh, and sets an OK result
 * with the widget id. Dismissing any of the dialogs finishes the activity, and the static helpers
 * let the widget read the stored id and remove the ids of deleted widgets.
 */
package obvetra.application.evvolin.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.widget.Toast;

import java.util.ArrayList;

import obvetra.application.evvolin.R;
import obvetra.application.evvolin.backend.api.BabyListManager;
import obvetra.application.evvolin.model.BabyListItem;

/**
 * Configuration screen of the widget providers (APPWIDGET_CONFIGURE). The user picks the baby the
 * new widget shows, and the baby id is kept per widget id in the EvvoLinWidget.PREF preferences.
 * Started with "show_widget_error_help" from a widget whose baby is gone, it only explains that the
 * widget has to be added again.
 */
public class WidgetConfigurationActivity extends AppCompatActivity {
    private static final String TAG = "WidgetConfiguration";

    public static final String EXTRA_KEY_SHOW_WIDGET_ERROR_HELP = "show_widget_error_help";
    /**
     * The widget id is appended to this prefix, so widget 42 gets its own key and each widget
     * keeps its own baby.
     */
    private static final String PREF_KEY_BABY_ID_FOR_WIDGET = "pref_key_baby_id_for_widget_";

    private int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    /**
     * Returns the baby id chosen for the widget, or null if none was chosen.
     */
    public static String getBabyIdForThisWidget(Context context, int appWidgetId) {
        SharedPreferences pref = context.getSharedPreferences(EvvoLinWidget.PREF, Context.MODE_PRIVATE);
        // A widget that was never configured, or whose entry was removed, reads as null.
        return pref.getString(PREF_KEY_BABY_ID_FOR_WIDGET + appWidgetId, null);
    }

    private static void setBabyIdForThisWidget(Context context, int appWidgetId, String babyId) {
        SharedPreferences pref = context.getSharedPreferences(EvvoLinWidget.PREF, Context.MODE_PRIVATE);
        // apply updates the in-memory preferences at once and writes them to disk in the
        // background.
        pref.edit().putString(PREF_KEY_BABY_ID_FOR_WIDGET + appWidgetId, babyId).apply();
    }

    /**
     * Removes the stored baby ids of the deleted widgets.
     */
    public static void clearBabyIdForThisWidget(Context context, int[] appWidgetIds) {
        SharedPreferences.Editor editor = context.getSharedPreferences(EvvoLinWidget.PREF, Context.MODE_PRIVATE).edit();
        // Each id removes only its own key; an empty array removes nothing.
        for (int appWidgetId : appWidgetIds) {
            editor.remove(PREF_KEY_BABY_ID_FOR_WIDGET + appWidgetId);
        }
        editor.apply();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Backing out leaves the widget unplaced.
        setResult(RESULT_CANCELED);

        Intent intent = getIntent();
        // This path returns before the widget id is read, so the result stays cancelled.
        if (intent.getBooleanExtra(EXTRA_KEY_SHOW_WIDGET_ERROR_HELP, false)) {
            showErrorHelp();
            return;
        }

        mAppWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        // Without a widget id nothing can be stored, so the activity ends with the cancelled
        // result.
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            Log.e(TAG, "No widget id!");
            finish();
            return;
        }

        BabyListManager.init(getApplicationContext());
        ArrayList<BabyListItem> babies = BabyListManager.getInstance().getBabyListItems();
        // A null or empty baby list ends with a toast and the cancelled result, so no widget is
        // placed.
        if (babies == null || babies.isEmpty()) {
            Log.w(TAG, "No baby to show on the widget");
            Toast.makeText(this, getString(R.string.no_info_for_last_info), Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        showBabyChoice(babies);
    }

    private void showErrorHelp() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.need_to_register_widget_again)
                .setPositiveButton(R.string.ok, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                })
                .show();
    }

    private void showBabyChoice(final ArrayList<BabyListItem> babies) {
        // names[i] matches babies.get(i), so the index the dialog reports picks the same baby.
        String[] names = new String[babies.size()];
        for (int i = 0; i < babies.size(); i++) {
            names[i] = babies.get(i).getBabyName();
        }

        new AlertDialog.Builder(this)
                .setTitle(R.string.select)
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The dialog closes itself after an item is tapped, and its dismiss
                        // listener then finishes the activity with the result set in
                        // onBabySelected.
                        onBabySelected(babies.get(which).getBabyId());
                    }
                })
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Also runs on back or a tap outside the dialog; if no baby was chosen
                        // first, the activity ends with the cancelled result.
                        finish();
                    }
                })
                .show();
    }

    private void onBabySelected(String babyId) {
        Log.d(TAG, "widget " + mAppWidgetId + " shows baby " + babyId);
        Context context = getApplicationContext();
        setBabyIdForThisWidget(context, mAppWidgetId, babyId);

        // Draw the widget from the stored data, then fetch fresh data for it.
        Intent reloadIntent = new Intent(context, EvvoLinWidget.class);
        reloadIntent.setAction(EvvoLinWidget.ACTION_RELOAD);
        sendBroadcast(reloadIntent);

        Intent refreshIntent = new Intent(context, EvvoLinWidget.class);
        refreshIntent.setAction(EvvoLinWidget.ACTION_REFRESH_DATA);
        // The refresh carries the baby id in the BabyName extra and the widget id in the
        // AppWidgetId extra.
        refreshIntent.putExtra("BabyName", babyId);
        refreshIntent.putExtra("AppWidgetId", mAppWidgetId);
        sendBroadcast(refreshIntent);

        Intent result = new Intent();
        result.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
        // The OK result with the same widget id lets the widget be placed; without it the
        // cancelled result from onCreate applies.
        setResult(RESULT_OK, result);
    }
}
