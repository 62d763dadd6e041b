/*
 * Keeps the in-memory vaccine schedule and merges each baby's saved statuses into it. A singleton
 * holds the list loaded from the assets for the default locale's country, a VaccineDatabaseHelper
 * and the latest status cursor; init must run before any database call. notifyDatasetChanged
 * reloads the cursor for a baby and copies matching records into the list items.
 * updateVaccineStatus writes one item's state, reschedules its alarm and tells the listener.
 */
package obvetra.application.evvolin.data.vaccine;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Locale;

import obvetra.application.evvolin.AlarmVaccine;
import obvetra.application.evvolin.backend.api.BabyListManager;
import obvetra.application.evvolin.db.VaccineDatabaseHelper;

public class VaccineListProvider {

    /**
     * Used only as a monitor. getVaccineAlarmList calls notifyDatasetChanged while holding it,
     * which works because Java monitors are reentrant.
     */
    private Object[] LOCK = new Object[1];

    private Context mCtx;
    private VaccineDatabaseHelper mDbHelper;
    /**
     * Loaded once and reused. setupStatus changes its items in place, and getVaccineList returns
     * this same array, so callers see later updates.
     */
    private VaccineListItem[] mList;
    private OnVaccineDataChangedListener mChangedListener;
    private Cursor mCursor;

    //singleton class
    private static VaccineListProvider sInstance;


    public static synchronized VaccineListProvider getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new VaccineListProvider(context.getApplicationContext());
        }
        return sInstance;
    }

    private VaccineListProvider(Context context) {
        mCtx = context;
    }

    public VaccineListItem[] getVaccineList() {
        return mList;
    }

    private VaccineListItem[] getVaccineListItem() {
        return VaccineInfoHelpher.getInstance(mCtx).getVaccineList(Locale.getDefault().getCountry());
    }

    public void setOnVaccineDataChangedListener(OnVaccineDataChangedListener listener) {
        mChangedListener = listener;
    }

    /**
     * Must run before any method that uses mDbHelper, which is null until then.
     */
    public void init() {
        mDbHelper = VaccineDatabaseHelper.getInstance(mCtx);
        mDbHelper.createDatabase(false);
    }

    public void clear() {
        if (mCursor != null && !mCursor.isClosed()){
            mCursor.close();
            mCursor = null;
        }

        SQLiteDatabase db = mDbHelper.getReadableDb();
        if (db != null && db.isOpen()) {
            db.close();
        }
    }


    /**
     * The record and the alarm use the current baby id from BabyListManager; oid only goes to the
     * listener. Dirty 1 marks the record unsynced, which matches setupStatus treating 0 as synced.
     * The alarm is always cancelled first and set again only for alarm status, so a change to shot
     * or skip removes the reminder and a new alarm time replaces the old one.
     */
    public long updateVaccineStatus(String oid, VaccineListItem item) {
        VaccineRecordItem recordItem = new VaccineRecordItem(item.getRowId(), BabyListManager.getInstance().getCurrentBabyId()
                , item.getVaccine_id()
                , item.getIndex()
                , item.getStatus()
                , item.getMemo()
                , item.getShot_millis()
                , item.getAlarm_millis()
                , System.currentTimeMillis());
        recordItem.setDirty(1);

        long id = mDbHelper.updateEvent(recordItem);

        VaccineAlarmItem alarmItem = new VaccineAlarmItem(BabyListManager.getInstance().getCurrentBabyId()
                , item.getVaccine_id()
                , item.getVaccine_name()
                , item.getIndex()
                , item.getTotal_index()
                , item.getAlarm_millis());

        AlarmVaccine.cancelAlarm(mCtx, alarmItem);

        if (VaccineListItem.STATUS_ALARM.equals(item.getStatus())) {
            AlarmVaccine.setAlarm(mCtx, alarmItem);
        }

        if(mChangedListener != null) {
            mChangedListener.onUpdated(oid, item);
        }
        return id;
    }

    public Cursor getVaccineStatusCursor() {
        return mCursor;
    }
    
    /**
     * Each item is reset with setInitialize and then takes its values from the first record with
     * the same vaccine id and index. Unmatched items keep status none and row id -1. Every item
     * must have a vaccine id, because equals is called on it.
     */
    private void setupStatus(String oid, VaccineListItem[] list, Cursor cursor) {
        if (list == null || list.length <= 0) {
            return;
        }

        ArrayList<VaccineRecordItem> statusList = getStatusListFromDB(cursor);

        if (statusList == null) {
            return;
        }

        for (VaccineListItem item : list) {
            item.setInitialize(oid);
            for (VaccineRecordItem status : statusList) {
                if (item.getVaccine_id().equals(status.getVaccine_id()) && item.getIndex() == status.getIndex())  {
                    item.setStatus(status.getStatus());
                    item.setShot_millis(status.getMillis());
                    item.setAlarm_millis(status.getAlarmMillis());
                    item.setMemo(status.getMemo());
                    item.setRowId(status.getRowId());
                    item.setSynced(status.getDirty() == 0);
                    break;
                }
            }
        }
    }

    private ArrayList<VaccineRecordItem> getStatusListFromDB(Cursor cursor) {
        ArrayList<VaccineRecordItem> list = new ArrayList<>();

        if (cursor == null || cursor.isClosed()) {
            return list;
        }

        // A fresh cursor starts before its first row and ends past its last, so the cursor kept in
        // mCursor yields no more rows to a later moveToNext.
        while (cursor.moveToNext()) {
            list.add(mDbHelper.getVaccineItem(cursor));
        }

        return list;
    }


    public void notifyDatasetChanged(String oid, boolean forceNotify) {
        notifyVaccineList(oid, forceNotify);
    }

    /**
     * Under the lock the list is loaded if needed, and the previous cursor is closed before the
     * new one replaces it. The listener is called outside the lock, and only when forceNotify is
     * set.
     */
    private void notifyVaccineList(String oid, boolean forceNotify) {
        synchronized(LOCK) {

            if(mList == null || mList.length == 0) {
                mList = getVaccineListItem();
            }
            Cursor updateCursor = mDbHelper.getCursor(oid);
            if (mCursor == null) {
                mCursor = updateCursor;
            } else {
                mCursor.close();
                mCursor = null;
                mCursor = updateCursor;
            }

            setupStatus(oid, mList, mCursor);

        }

        if (forceNotify && mChangedListener != null) {
            mChangedListener.onChanged(oid, mList);
        }
    }

    /**
     * Refreshes statuses for current_oid without notifying, then keeps items in alarm status whose
     * alarm time is later than range. Passing the current time, for example, returns only future
     * alarms.
     */
    public ArrayList<VaccineListItem> getVaccineAlarmList(String current_oid, long range) {

        ArrayList<VaccineListItem> alarmList = new ArrayList<VaccineListItem>();
        synchronized(LOCK) {
            if(mList == null || mList.length == 0) {
                mList = getVaccineListItem();
            }

            notifyDatasetChanged(current_oid, false);

            for(VaccineListItem item: mList) {
                if (VaccineListItem.STATUS_ALARM.equals(item.getStatus()) && item.getAlarm_millis() > range) {
                    alarmList.add(item);
                }
            }
        }

        return alarmList;
    }

    public interface OnVaccineDataChangedListener {
        void onChanged(String oid, VaccineListItem[] list);
        void onUpdated(String oid, VaccineListItem item);
    }

}
