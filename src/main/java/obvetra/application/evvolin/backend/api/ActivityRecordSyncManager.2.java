package obvetra.application.evvolin.backend.api;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import java.util.ArrayList;
import java.util.UUID;
import obvetra.application.evvolin.backend.model.ActivityRecord;
import obvetra.application.evvolin.backend.model.BulkActivityRecords;
import obvetra.application.evvolin.backend.model.BulkActivityRecordsResult;
import obvetra.application.evvolin.backend.model.Image;
import obvetra.application.evvolin.backend.model.OptionBath;
import obvetra.application.evvolin.backend.model.OptionBreastFeeding;
import obvetra.application.evvolin.backend.model.OptionDiaper;
import obvetra.application.evvolin.backend.model.OptionDriedMilk;
import obvetra.application.evvolin.backend.model.OptionEtc;
import obvetra.application.evvolin.backend.model.OptionHospital;
import obvetra.application.evvolin.backend.model.OptionMedicine;
import obvetra.application.evvolin.backend.model.OptionPlay;
import obvetra.application.evvolin.backend.model.OptionPumpedMilk;
import obvetra.application.evvolin.backend.model.OptionPumping;
import obvetra.application.evvolin.backend.model.OptionSleep;
import obvetra.application.evvolin.backend.model.OptionSnack;
import obvetra.application.evvolin.backend.model.OptionTemperature;
import obvetra.application.evvolin.backend.model.OptionWeaning;
import obvetra.application.evvolin.db.ActivityRecordDatabaseHelper;

/**
 * Uploads locally dirty activity records for one baby and type in a single bulk request. Flags are
 * cleared only after the server reply, and only for the ids the server returned.
 */
public class ActivityRecordSyncManager {
    private static Context mCtx;
    private boolean isUploadingLegacyData;

    public static class SyncResult {
        public int numSuccess;
        public BackendError backendError;

        public SyncResult(int numSuccess) {
            this.numSuccess = numSuccess;
        }

        /**
         * OK requires both a non-negative count and no backend error. The -1 left by an error path
         * fails the first test.
         */
        public boolean isOK() {
            if (numSuccess >= 0 && backendError == null) {
                return true;
            } else {
                return false;
            }
        }

        public String getErrorCode() {
            if (backendError != null) {
                return backendError.getCode();
            } else {
                return null;
            }
        }

        public String getErrorMessage() {
            if (backendError != null) {
                return backendError.getMessage();
            } else {
                return null;
            }
        }
    }

    /**
     * Builds one bulk request of inserts, updates and deletes from the dirty rows. Returns the
     * number of items the server reported as inserted, updated, deleted or rejected, or -1 with an
     * error.
     */
    private SyncResult upSyncOneRequest(String baby_oid,int type, OnCreateActivityId callback) {

        // -1 marks failure until a request has completed. It is replaced by 0 or by the handled
        // count.
        SyncResult result = new SyncResult(-1);

        ActivityRecordDatabaseHelper dbh = ActivityRecordDatabaseHelper.getInstance(mCtx);
        Cursor c = dbh.getCursorOfDirtyItems(baby_oid,type);
        if (c == null) {
            Log.e("ActivitySyncMgr", "cannot get Cursor data");
            result.backendError = new BackendError("LOCAL_DB_ERROR", "Error while reading database");
            return result;
        }

        final ArrayList<ActivityRecord> listInsert = new ArrayList<ActivityRecord>();
        ArrayList<ActivityRecord> listUpdate = new ArrayList<ActivityRecord>();
        ArrayList<BulkActivityRecords.DeleteActivityRecordInfo> listDelete = new ArrayList<BulkActivityRecords.DeleteActivityRecordInfo>();

        final ArrayList<ActivityRecord> listModeledInsert = new ArrayList<ActivityRecord>();

        while (c.isClosed() == false && c.moveToNext()) {

            String pk_id = c.getString(c.getColumnIndex("_id"));
            String activity_id = c.getString(c.getColumnIndex("activity_id"));
            int dirty = c.getInt(c.getColumnIndex("deleted"));

            ActivityRecord ar = getActivityRecord(c);
            if (ar == null) {
                continue;
            }

            // An empty activity_id means the row has never reached the server, so it is inserted.
            // A row that is also marked deleted is never sent at all.
            if (TextUtils.isEmpty(activity_id)) {
                //do insert ( bulk insert )
                if (dirty != 1) {
                    // Only inserts are marked from_legacy. Updates and deletes are sent unmarked.
                    if (isUploadingLegacyData()) {
                        ar.setFrom_legacy(true);
                    }

                    // The temp_id is written to the database before the request is sent. After the
                    // upload, the server's new id is matched back to the row by this temp_id, so a
                    // row without one could never receive its activity_id.
                    if (TextUtils.isEmpty(ar.getTemp_id())) {
                        Log.w("ActivitySyncMgr", "Both activity_id and temp_id are empty!");
                        //create temp_id
                        String temp_id = UUID.randomUUID().toString();
                        dbh.setTempId(pk_id, temp_id);
                        ar.setTemp_id(temp_id);
                    }

                    listInsert.add(ar);
                }

            } else {
                if (dirty == 1) {
                    //do delete
                    listDelete.add(new BulkActivityRecords.DeleteActivityRecordInfo(ar.get_id(), ar.getUpdated_at()));
                } else {
                    //do update ( bulk update )
                    listUpdate.add(ar);

                }
            }
        }

        c.close();

        ActivityRecord[] arrInsert = new ActivityRecord[listInsert.size()];
        listInsert.toArray(arrInsert);

        ActivityRecord[] arrUpdate = new ActivityRecord[listUpdate.size()];
        listUpdate.toArray(arrUpdate);

        BulkActivityRecords.DeleteActivityRecordInfo[] arrDelete = new BulkActivityRecords.DeleteActivityRecordInfo[listDelete.size()];
        listDelete.toArray(arrDelete);

        BulkActivityRecords bkrecords = new BulkActivityRecords();
        bkrecords.setBaby_oid(baby_oid);
        if (arrInsert.length > 0) {
            bkrecords.setInsert(arrInsert);
        }
        if (arrUpdate.length > 0) {
            bkrecords.setUpdate(arrUpdate);
        }
        if (arrDelete.length > 0) {
            bkrecords.setDelete(arrDelete);
        }

        int updatedNum = 0;
        ArrayList<String> listHandledIds = new ArrayList<String>();

        // With nothing to send, no request is made and numSuccess is 0, which still counts as OK.
        if (arrInsert.length > 0 || arrUpdate.length > 0 || arrDelete.length > 0) {
            BackendResult bkresult = Activity.bulkActivityRecords(bkrecords);
            if (bkresult.isOk()) {
                BulkActivityRecordsResult rObj = (BulkActivityRecordsResult) bkresult.getData();
                new StringBuilder("bulk handled = ").append(rObj.toString());

                ActivityRecord[] arrInserted = rObj.getInsert();
                if (arrInserted != null && arrInserted.length > 0) {
                    updatedNum += arrInserted.length;
                    for (ActivityRecord ar : arrInserted) {
                        if (callback != null) {
                            // The callback runs for each new id before the database is updated
                            // below. Listeners see the id mapping while the row still has an empty
                            // activity_id.
                            callback.onNewActivityId(ar.getTemp_id(), ar.get_id());
                        }
                        listModeledInsert.add(ar);
                    }
                }

                String[] arrUpdated = rObj.getUpdate();
                if (arrUpdated != null && arrUpdated.length > 0) {
                    updatedNum += arrUpdated.length;
                    for (String s : arrUpdated) {
                        listHandledIds.add(s);
                    }
                }

                String[] arrDeleted = rObj.getDelete();
                if (arrDeleted != null && arrDeleted.length > 0) {
                    updatedNum += arrDeleted.length;
                    for (String s : arrDeleted) {
                        listHandledIds.add(s);
                    }
                }

                //arrRejected
                BulkActivityRecordsResult.RejectItem[] arrRejected = rObj.getReject();
                if (arrRejected != null && arrRejected.length > 0) {
                    // Rejected items count toward numSuccess, and their dirty flags are cleared
                    // below like handled ones. A rejected record is therefore not retried.
                    updatedNum += arrRejected.length;

                    StringBuilder sb = new StringBuilder();
                    sb.append("---- rejected items (").append(arrRejected.length).append(") ---- ");
                    for (BulkActivityRecordsResult.RejectItem item : arrRejected) {
                        listHandledIds.add(item.get_id());
                        sb.append(item.get_id()).append(" ");
                    }
                }

            } else {
                //failed.
                Log.e("ActivitySyncMgr","bulk api error! : " + bkresult.getBackendError().getMessage());
                // On failure numSuccess stays -1, so isOK() is false, and no dirty flags are
                // cleared. Every row stays dirty and is picked up again on the next sync.
                result.backendError = bkresult.getBackendError();
                return result;
            }
        } else {
            //do nothing
            result.numSuccess = 0;
            return result;
        }

        //set activity_id and clear dirty flag
        if (listModeledInsert.size() > 0) {
            for (ActivityRecord mar : listModeledInsert) {
                // Rows are found by temp_id here, not by _id, because the local row has no
                // activity_id until this call stores it.
                dbh.setActivityIdAndDirty(mar.getTemp_id(),mar.get_id(),0);
            }
        }
        if (listHandledIds.size() > 0) {
            for (String activity_id : listHandledIds) {
                // Both the record dirty flag and the pattern dirty flag are cleared. A record
                // uploaded here does not need a separate pattern upload.
                dbh.setDirty(activity_id, 0);
                dbh.setDirtyPattern(activity_id, 0);
            }
        }

        result.numSuccess = updatedNum;
        return result;
    }

    /**
     * Same as upSyncOneRequest for rows whose pattern is dirty, but it sends only updates and
     * deletes of records that already have a server id.
     */
    private SyncResult upSyncOneRequestPattern(String baby_oid, int type, OnCreateActivityId callback) {
        SyncResult result = new SyncResult(-1);

        ActivityRecordDatabaseHelper dbh = ActivityRecordDatabaseHelper.getInstance(mCtx);
        Cursor c = dbh.getCursorOfDirtyItemsForPattern(baby_oid, type);
        if (c == null) {
            Log.e("ActivitySyncMgr", "cannot get Cursor data");
            result.backendError = new BackendError("LOCAL_DB_ERROR", "Error while reading database_pattern");
            return result;
        }

        ArrayList<ActivityRecord> listUpdate = new ArrayList<ActivityRecord>();
        ArrayList<BulkActivityRecords.DeleteActivityRecordInfo> listDelete = new ArrayList<BulkActivityRecords.DeleteActivityRecordInfo>();

        final ArrayList<String> listUpdateIds = new ArrayList<String>();

        while (c.isClosed() == false && c.moveToNext()) {

            String activity_id = c.getString(c.getColumnIndex("activity_id"));
            int dirty = c.getInt(c.getColumnIndex("deleted"));

            ActivityRecord ar = getActivityRecord(c);

            // Rows without a server id are skipped. Creating a record is left to upSyncOneRequest,
            // which also assigns temp_ids.
            if (TextUtils.isEmpty(activity_id)) {
                //continue
            } else {
                if (dirty == 1) {
                    //do delete
                    listDelete.add(new BulkActivityRecords.DeleteActivityRecordInfo(ar.get_id(), ar.getUpdated_at()));
                } else {
                    //do update ( bulk update )
                    listUpdate.add(ar);

                }
            }
        }

        c.close();

        ActivityRecord[] arrUpdate = new ActivityRecord[listUpdate.size()];
        listUpdate.toArray(arrUpdate);

        BulkActivityRecords.DeleteActivityRecordInfo[] arrDelete = new BulkActivityRecords.DeleteActivityRecordInfo[listDelete.size()];
        listDelete.toArray(arrDelete);

        BulkActivityRecords bkrecords = new BulkActivityRecords();
        bkrecords.setBaby_oid(baby_oid);
        if (arrUpdate.length > 0) {
            bkrecords.setUpdate(arrUpdate);
        }
        if (arrDelete.length > 0) {
            bkrecords.setDelete(arrDelete);
        }

        int updatedNum = 0;
        ArrayList<String> listHandledIds = new ArrayList<String>();

        if (arrUpdate.length > 0 || arrDelete.length > 0) {
            BackendResult bkresult = Activity.bulkActivityRecords(bkrecords);
            if (bkresult.isOk()) {
                BulkActivityRecordsResult rObj = (BulkActivityRecordsResult) bkresult.getData();
                new StringBuilder("bulk handled = ").append(rObj.toString());

                String[] arrUpdated = rObj.getUpdate();
                if (arrUpdated != null && arrUpdated.length > 0) {
                    updatedNum += arrUpdated.length;
                    for (String s : arrUpdated) {
                        listHandledIds.add(s);
                    }
                }

                String[] arrDeleted = rObj.getDelete();
                if (arrDeleted != null && arrDeleted.length > 0) {
                    updatedNum += arrDeleted.length;
                    for (String s : arrDeleted) {
                        listHandledIds.add(s);
                    }
                }

                //arrRejected
                BulkActivityRecordsResult.RejectItem[] arrRejected = rObj.getReject();
                if (arrRejected != null && arrRejected.length > 0) {
                    updatedNum += arrRejected.length;

                    StringBuilder sb = new StringBuilder();
                    sb.append("---- rejected items (").append(arrRejected.length).append(") ---- ");
                    for (BulkActivityRecordsResult.RejectItem item : arrRejected) {
                        listHandledIds.add(item.get_id());
                        sb.append(item.get_id()).append(" ");
                    }
                }

            } else {
                //failed.
                Log.e("ActivitySyncMgr","bulk api error! : " + bkresult.getBackendError().getMessage());
                result.backendError = bkresult.getBackendError();
                return result;
            }
        } else {
            //do nothing
            result.numSuccess = 0;
            return result;
        }

        //clear dirty flag of pattern
        if (listHandledIds.size() > 0) {
            for (String activity_id : listHandledIds) {
                // Only the pattern flag is cleared here. The record's own dirty flag is left for
                // upSyncOneRequest.
                dbh.setDirtyPattern(activity_id, 0);
            }
        }

        result.numSuccess = updatedNum;
        return result;
    }

    /**
     * Called once for each server-created record, mapping the local temp_id to the new
     * activity_id.
     */
    public interface OnCreateActivityId {
        public void onNewActivityId(String temp_id, String activity_id);
    }

    /**
     * Converts the cursor's current row into an ActivityRecord without moving the cursor. Returns
     * null for a null cursor or an unknown type.
     */
    public synchronized ActivityRecord getActivityRecord(Cursor c) {
        if (c == null) {
            return null;
        }

        ActivityRecord ar = new ActivityRecord();


        String activity_id = c.getString(c.getColumnIndex("activity_id"));
        String type = c.getString(c.getColumnIndex("type"));
        String temp_id = c.getString(c.getColumnIndex("temp_id"));
        long updated_at = c.getLong(c.getColumnIndex("updated_at"));

        String baby_oid = c.getString(c.getColumnIndex("baby_oid"));

        long started_at;
        long ended_at;

        long millis = c.getLong(c.getColumnIndex("millis"));
        long end_millis = c.getLong(c.getColumnIndex("end_millis"));
        // An end before the start is pulled up to the start, so ended_at is never earlier than
        // started_at. For example, millis 5000 with end_millis 0 gives both values 5.0 seconds.
        if (end_millis < millis) {
            end_millis = millis;
        }

        String tags = c.getString(c.getColumnIndex("tags"));
        String desc = c.getString(c.getColumnIndex("desc"));
        String image_id = c.getString(c.getColumnIndex("image_id"));

        String target_date_ISO8601 = c.getString(c.getColumnIndex("target_date"));

        String direction = c.getString(c.getColumnIndex("position"));
        long spent_time_sec;
        long spent_time_std_sec;
        float amount_for_left_or_R = -1;
        float amount_std_for_R = 0;

        // The spent_time column holds minutes and the server gets seconds. For example, 15 minutes
        // becomes 900.
        spent_time_sec = c.getLong(c.getColumnIndex("spent_time")) * 60;
        amount_for_left_or_R = c.getFloat(c.getColumnIndex("amount"));
        if (amount_for_left_or_R < 0) {
            amount_for_left_or_R = 0;
        }
        amount_std_for_R = c.getFloat(c.getColumnIndex("amount_std"));
        if (amount_std_for_R < 0) {
            amount_std_for_R = 0;
        }
        spent_time_std_sec = c.getLong(c.getColumnIndex("spent_time2")) * 60;

        String amount_unit = c.getString(c.getColumnIndex("amount_unit"));

        String option_detail_food = c.getString(c.getColumnIndex("food"));
        String option_detail_diaper_type = c.getString(c.getColumnIndex("diaper_type"));
        String option_detail_sleep_type = c.getString(c.getColumnIndex("sleep_type"));

        String option_detail_poo_type = c.getString(c.getColumnIndex("poo_type"));
        String option_detail_hospital_type = c.getString(c.getColumnIndex("hospital_type"));
        String option_detail_reason = c.getString(c.getColumnIndex("visit_reason"));

        String option_detail_hospital = c.getString(c.getColumnIndex("hospital_details"));


        ar.set_id(activity_id);
        ar.setType(type);
        ar.setTemp_id(temp_id);
        // The database keeps milliseconds and the server gets fractional seconds. For example,
        // 1500 ms becomes 1.5.
        ar.setUpdated_at((double)updated_at / 1000);    //convert data type [ms -> seconds]


        ar.setBaby_oid(baby_oid);
        started_at = millis;
        ar.setStarted_at((double)started_at / 1000);    //convert data type [ms -> seconds]
        ended_at = end_millis;
        ar.setEnded_at((double)ended_at / 1000);

        // An empty tags column leaves tags unset, while a column holding JSON null is sent as an
        // empty array.
        if (!TextUtils.isEmpty(tags)) {
            Gson gson = new Gson();
            String[] arrTags = gson.fromJson(tags, String[].class);
            if (arrTags != null) {
                //workaround : check null value
                for (String t : arrTags) {
                    // A single empty or "null" tag discards the whole tag list, not just that
                    // entry.
                    if (t.equals("") || t.equals("null") || t.contains("[null]")) {
                        arrTags = new String[0];
                        break;
                    }
                }
            } else {
                arrTags = new String[0];
            }
            ar.setTags(arrTags);
        }
        if (!TextUtils.isEmpty(desc)) {
            ar.setDesc(desc);
        }


        // With no image, an empty array is set rather than leaving images unset.
        if (!TextUtils.isEmpty(image_id)) {
            Image image = new Image();
            image.set_id(image_id);
            ar.setImages(new Image[] { image });
        } else {
            //clear
            ar.setImages(new Image[0]);
        }

        //option
        if ("breast_feeding".equals(type)) {
            OptionBreastFeeding opt = new OptionBreastFeeding();
            opt.setDirection(direction);

            if ("U".equals(direction)) {
                opt.setDuration(spent_time_sec);
            } else if ("L".equals(direction)) {
                opt.setLeft_duration(spent_time_sec);
            } else if ("R".equals(direction)) {
                // The right side's duration comes from spent_time2. Only the left side and the
                // undirected case use spent_time.
                opt.setRight_duration(spent_time_std_sec);
            } else if ("B".equals(direction) || "LTR".equals(direction) || "RTL".equals(direction)) {
                opt.setLeft_duration(spent_time_sec);
                opt.setRight_duration(spent_time_std_sec);
            } else {
                // An unrecognised direction is sent as "U" with the spent_time value as the total
                // duration.
                Log.w("ActivitySyncMgr","unknown direction:" + direction);
                //workaround : set "U" instead.
                opt.setDuration(spent_time_sec);
                opt.setDirection("U");
            }
            ar.setOption(opt);

        } else if ("pumping".equals(type)) {
            OptionPumping opt = new OptionPumping();
            opt.setDirection(direction);

            // The amount was clamped to 0 or above earlier, so amount, unit and amount_std are
            // always set here. A negative stored amount goes out as 0.
            if (amount_for_left_or_R >= 0) {
                opt.setAmount(amount_for_left_or_R);
                opt.setUnit(amount_unit);
                opt.setAmount_std(amount_std_for_R);
            }

            if ("U".equals(direction)) {
                opt.setDuration(spent_time_sec);
            } else if ("L".equals(direction)) {
                opt.setLeft_duration(spent_time_sec);
            } else if ("R".equals(direction)) {
                opt.setRight_duration(spent_time_std_sec);
            } else if ("B".equals(direction) || "LTR".equals(direction) || "RTL".equals(direction) || "BL=R".equals(direction)) {
                opt.setLeft_duration(spent_time_sec);
                opt.setRight_duration(spent_time_std_sec);
            } else {
                Log.w("ActivitySyncMgr","unknown direction:" + direction);
                //workaround : set "U" instead.
                opt.setDuration(spent_time_sec);
                opt.setDirection("U");
            }
            ar.setOption(opt);

        } else if ("pumped_milk".equals(type)) {
            OptionPumpedMilk opt = new OptionPumpedMilk();

            if (amount_for_left_or_R >= 0) {
                opt.setAmount(amount_for_left_or_R);
                opt.setUnit(amount_unit);
                opt.setAmount_std(amount_std_for_R);
            }

            opt.setDuration(spent_time_sec);
            ar.setOption(opt);

        } else if ("dried_milk".equals(type)) {
            OptionDriedMilk opt = new OptionDriedMilk();

            if (amount_for_left_or_R >= 0) {
                opt.setAmount(amount_for_left_or_R);
                opt.setUnit(amount_unit);
                opt.setAmount_std(amount_std_for_R);
            }

            opt.setDuration(spent_time_sec);
            ar.setOption(opt);

        } else if ("weaning".equals(type)) {
            OptionWeaning opt = new OptionWeaning();
            opt.setWeaning_name(option_detail_food);

            if (amount_for_left_or_R >= 0) {
                opt.setAmount(amount_for_left_or_R);
                opt.setUnit(amount_unit);
                opt.setAmount_std(amount_std_for_R);
            }

            opt.setDuration(spent_time_sec);
            ar.setOption(opt);

        } else if ("diaper".equals(type)) {
            OptionDiaper opt = new OptionDiaper();
            opt.setDiaper_type(option_detail_diaper_type);
            opt.setPoo_color(option_detail_poo_type);
            ar.setOption(opt);

        } else if ("sleep".equals(type)) {
            OptionSleep opt = new OptionSleep();
            opt.setSleep_type(option_detail_sleep_type);
            opt.setDuration(spent_time_sec);
            opt.setTargetDateAsISO8601(target_date_ISO8601);
            ar.setOption(opt);

        } else if ("bath".equals(type)) {
            OptionBath opt = new OptionBath();
            opt.setDuration(spent_time_sec);
            ar.setOption(opt);

        } else if ("hospital".equals(type)) {
            Gson gson = new Gson();
            // The hospital option is the JSON stored in hospital_details, deserialised as a whole.
            // Gson returns null for a null string, so such a record gets a null option.
            OptionHospital opt = gson.fromJson(option_detail_hospital, OptionHospital.class);
            ar.setOption(opt);

        } else if ("temperature".equals(type)) {
            OptionTemperature opt = new OptionTemperature();

            // Temperature is stored in the amount column, so it passes through the same clamp: a
            // negative reading is sent as 0.
            opt.setTemperature(amount_for_left_or_R);

            opt.setUnit(amount_unit);

            ar.setOption(opt);

        } else if ("medicine".equals(type)) {
            OptionMedicine opt = new OptionMedicine();
            opt.setMedicine_type(option_detail_food);
            ar.setOption(opt);

        } else if ("snack".equals(type)) {
            OptionSnack opt = new OptionSnack();
            opt.setSnack_type(option_detail_food);
            opt.setDuration(spent_time_sec);
            ar.setOption(opt);

        } else if ("play".equals(type)) {
            OptionPlay opt = new OptionPlay();
            opt.setPlay_type(option_detail_food);
            opt.setDuration(spent_time_sec);
            ar.setOption(opt);

        } else if ("etc".equals(type)) {
            OptionEtc opt = new OptionEtc();
            opt.setEtc_name(option_detail_food);
            opt.setDuration(spent_time_sec);
            ar.setOption(opt);

        } else {
            Log.w("ActivitySyncMgr", "Unknown type in getActivityRecord : type=" + type);
            // An unknown type yields null. upSyncOneRequest skips such rows, so they are never
            // sent and stay dirty.
            return null;
        }

        new StringBuilder("read from db = ").append(ar.toString());

        return ar;
    }
}
