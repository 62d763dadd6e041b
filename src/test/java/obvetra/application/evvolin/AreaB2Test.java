package obvetra.application.evvolin;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import obvetra.application.evvolin.model.DailyItemButtons;
import obvetra.application.evvolin.adapter.DailyItemReorderAdapter;
import obvetra.application.evvolin.backend.api.Activity;
import obvetra.application.evvolin.backend.api.BackendResult;
import obvetra.application.evvolin.backend.model.ActivityRecordListParams;
import obvetra.application.evvolin.backend.model.ActivityRecordListResult;
import obvetra.application.evvolin.backend.model.ActivityRecordResult;
import obvetra.application.evvolin.db.ActivityRecordDatabaseHelper;
import obvetra.application.evvolin.model.StopWatchMotherMilk;
import obvetra.application.evvolin.ui.DailyItemStopWatch.MotherMilkStopWatchView;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AreaB2Test {

    private static void settle() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    private static View typeButton(EvvoLin activity, int buttonId) {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler_main_daily_item);
        DailyItemReorderAdapter adapter = (DailyItemReorderAdapter) recycler.getAdapter();
        for (int p = 0; p < adapter.getItemCount(); p++) {
            if (adapter.getItem(p).buttonId == buttonId) {
                recycler.scrollToPosition(p);
                shadowOf(Looper.getMainLooper()).idle();
                return recycler.findViewHolderForAdapterPosition(p).itemView;
            }
        }
        throw new AssertionError("no button " + buttonId);
    }

    private static void dump(View v, String indent) {
        String id = v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "-";
        System.out.println(indent + v.getClass().getSimpleName() + " " + id + " vis=" + v.getVisibility()
                + (v instanceof android.widget.TextView ? " '" + ((android.widget.TextView) v).getText() + "'" : ""));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), indent + "  ");
    }

    /** Moves the saved stopwatch state of the current baby back by minutes, as if they had passed. */
    private static String shiftStopwatch(String key, int minutes) throws Exception {
        SharedPreferences local = RuntimeEnvironment.getApplication().getSharedPreferences("evvolin_pref_local", 0);
        org.json.JSONObject data = new org.json.JSONObject(local.getString(key, null));
        for (String field : new String[]{"startTime", "lastLeftResumeTime", "lastRightResumeTime", "lastResumeTime"}) {
            if (data.has(field) && data.getLong(field) > 0) data.put(field, data.getLong(field) - minutes * 60000L);
        }
        local.edit().putString(key, data.toString()).commit();
        return data.getString("tempId");
    }

    @Test
    public void breastFeedingStopwatch() throws Exception {
        String babyId = TestApp.signUpWithBaby("tb2-sw@example.com", "Mia");
        long t = System.currentTimeMillis();
        ActivityController<EvvoLin> controller = Robolectric.buildActivity(EvvoLin.class).setup();
        System.out.println("T setup " + (System.currentTimeMillis() - t));
        settle();
        System.out.println("T settle " + (System.currentTimeMillis() - t));
        EvvoLin activity = controller.get();
        typeButton(activity, 0).performLongClick();
        settle();
        View panel = activity.findViewById(R.id.stopwatch_layout_for_mother_milk);
        assertEquals(View.VISIBLE, panel.getVisibility());
        long t0 = System.currentTimeMillis();
        StopWatchMotherMilk watch = ((MotherMilkStopWatchView) panel.getParent()).getStopWatchMotherMilk();
        String tempId = watch.tempId;
        panel.findViewById(R.id.leftControlLayout).performClick();   // both running: stop the left
        panel.findViewById(R.id.leftControlLayout).performClick();   // feed on the left
        watch.startTime -= 8 * 60000L;                               // five minutes pass
        watch.lastLeftResumeTime -= 8 * 60000L;
        panel.findViewById(R.id.rightControlLayout).performClick();  // switch to the right
        watch.lastLeftResumeTime -= 3 * 60000L;                      // three minutes pass
        watch.lastRightResumeTime -= 3 * 60000L;
        panel.findViewById(R.id.rightControlLayout).performClick();  // pause
        activity.findViewById(R.id.stopwatch_layout_for_mother_milk).findViewById(R.id.finishControlLayout).performClick();
        System.out.println("T finish " + (System.currentTimeMillis() - t0));
        settle();
        System.out.println("T settle " + (System.currentTimeMillis() - t0));
        obvetra.application.evvolin.data.DailyRecordItem item =
                ActivityRecordDatabaseHelper.getInstance(activity).getEventDataByTempId(tempId);
        System.out.println("ITEM " + item.getPosition() + " " + item.getSpentTime() + " " + item.getSpentTime2() + " dirty=" + item.getDirty() + " aid=" + item.getActivityId());
        assertEquals("LTR", item.getPosition());
        BackendResult<ActivityRecordListResult> list = Activity.getActivityRecord(new ActivityRecordListParams(babyId), false);
        for (ActivityRecordResult r : list.getData().getActivityRecordResults()) System.out.println("SRV " + new com.google.gson.Gson().toJson(r));

        // settings: stopwatches start on a short tap, none for sleep
        shadowOf(activity).clickMenuItem(R.id.ID_SET_STOP_WATCH);
        android.app.Dialog settings = ShadowDialog.getLatestDialog();
        ((android.widget.CheckBox) settings.findViewById(R.id.cbUseStopWatchForSleep)).setChecked(false);
        ((android.widget.RadioButton) settings.findViewById(R.id.rbShortTouch)).setChecked(true);
        settings.findViewById(R.id.btOk).performClick();
        SharedPreferences pref = activity.getSharedPreferences("evvolin_pref", 0);
        assertFalse(pref.getBoolean(StopWatchManager.PREF_KEY_USE_STOP_WATCH_FOR_SLEEP, true));
        assertEquals(StopWatchManager.GESTURE_TYPE_SHORT_PRESS, pref.getInt(StopWatchManager.PREF_KEY_STOPWATCH_GESTURE_TYPE, -1));

        typeButton(activity, 1).performClick();
        settle();
        View bottle = activity.findViewById(R.id.stopwatch_layout_for_mother_milk_bottle);
        assertEquals(View.VISIBLE, bottle.getVisibility());
        dump(bottle, "");
    }
}
