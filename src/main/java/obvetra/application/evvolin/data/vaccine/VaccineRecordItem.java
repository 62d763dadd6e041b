/*
 * Holds one vaccine record for a baby: database row id, vaccine and baby ids, an index, a status,
 * a memo, scheduled and alarm times in milliseconds, an update time and a dirty flag. Every
 * constructor that takes data routes it through setData, single fields change through the setters,
 * and getters read them back. equalVaccine compares only the content fields, and clone gives a
 * field-by-field copy.
 */
package obvetra.application.evvolin.data.vaccine;

import java.io.Serializable;

public class VaccineRecordItem implements Serializable, Cloneable {
	public static final String DATA_NAME = "VaccineRecordItem";
	/**
	 * Marker for a row id that has not been assigned yet; the rowId default and the constructor
	 * without an id both use it.
	 */
	public static final long NOT_SET = -1;

	private static final String TAG = DATA_NAME;

	long rowId = NOT_SET;
	/**
	 * Placeholder built from the current time, i.e. "no id - " followed by the millisecond count,
	 * so two items made in the same millisecond share the same value.
	 */
	String vaccine_id = "no id - " + System.currentTimeMillis();
	String baby_oid = null;
	int index = 0;
    long millis = 0;
    long alarmMillis = 0;
    String status = "";
	String memo = "";
	long updatedAt = 0;
	/**
	 * Int flag; the nine-argument constructor fixes it at 0 and the other data constructors take
	 * it as given.
	 */
	int dirty = 0 ;
	
	public VaccineRecordItem() {
		super();
	}

   public VaccineRecordItem(long id, String baby_id, String vaccine_id, int index, String status, String memo, long millis, long alarmMillis, long updatedAt) {
    	super();
    	setData(id, baby_id, vaccine_id, index, status, memo, millis, alarmMillis, updatedAt, 0);
    }
    
    public VaccineRecordItem(long id, String baby_id, String vaccine_id, int index, String status, String memo, long millis, long alarmMillis, long updatedAt, int dirty) {
    	super();
    	setData(id, baby_id, vaccine_id, index, status, memo, millis, alarmMillis, updatedAt, dirty);
    }

    /**
     * Builds an item that has no row yet: rowId is NOT_SET, and alarmMillis and updatedAt are 0.
     */
    public VaccineRecordItem(String baby_id, String vaccine_id, int index, String status, String memo, long millis, int dirty) {
    	super();
    	setData(NOT_SET, baby_id, vaccine_id, index, status, memo, millis, 0, 0, dirty);
    }

    /** Create a clone */
    @Override
    public Object clone() throws CloneNotSupportedException {
        // Shallow copy; every field is a primitive or a String and the setters replace references,
        // so changing the copy leaves the original unchanged.
        return super.clone();
    }
       
    public void setId(long id) {
        this.rowId = id;
    }

    public void setBabyId(String baby_id) {
        this.baby_oid = baby_id;
    }

    public void setVaccineId(String vaccine_id) {
        this.vaccine_id = vaccine_id;
    }
    
    public void setMillis(long millis) {
        this.millis = millis;
    }
    
    public void setAlarmMillis(long millis) {
        this.alarmMillis = millis;
    }
    
    public void setIndex(int index) {
        this.index = index;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setMemo(String value) {
        this.memo = value;
    }
    
    public void setUpdatedAt(long updatedAt) {
    	this.updatedAt = updatedAt;
    }

    public void setDirty(int dirty) {
        this.dirty = dirty;
    }

    public void setData(long id, String baby_id, String vaccine_id, int index, String status, String memo, long millis, long alarmMillis, long updatedAt, int dirty) {
        this.rowId = id;
        this.baby_oid = baby_id;
        this.vaccine_id = vaccine_id;
        this.index = index ;
        this.status = status;
        this.memo = memo;
        this.millis = millis;
        this.alarmMillis = alarmMillis;
    	this.updatedAt = updatedAt;
        this.dirty = dirty;
    }
    
    public long getRowId() {
    	return this.rowId;
    }

    public long getMillis() {
    	return this.millis;
    }
    public long getAlarmMillis() {
    	return this.alarmMillis;
    }
    public String getMemo() {
    	return this.memo;
    }
    public long getUpdatedAt() {
    	return this.updatedAt;
    }
    public int getDirty() {
    	return this.dirty;
    }
    public String getVaccine_id() {
    	return this.vaccine_id;
    }
    public String getBaby_oid() {
    	return this.baby_oid;
    }
    public int getIndex() {
    	return this.index;
    }
    public String getStatus() {
    	return this.status;
    }
    
    /**
     * @return true if same
     */
	public boolean equalVaccine(VaccineRecordItem item) {
		// Compares status, vaccine_id, index, millis, alarmMillis, baby_oid and memo; rowId,
		// updatedAt and dirty are ignored, so a stored row and an unsaved edit with the same
		// content count as equal.
		if (item == null) {
			return false;
		}
		// If status, vaccine_id or baby_oid is null on either side the result is false, even when
		// both sides hold null.
		if (this.status != null && item.getStatus() != null && this.vaccine_id != null && item.getVaccine_id() != null && this.baby_oid != null && item.getBaby_oid() != null) {
			// memo alone tolerates null: two null memos match, while a null memo and an empty one
			// do not.
			if (status.equals(item.getStatus()) && vaccine_id.equals(item.getVaccine_id()) && index==item.getIndex() && millis==item.getMillis()
					 && alarmMillis==item.getAlarmMillis() && baby_oid.equals(item.getBaby_oid()) && (memo != null ? memo.equals(item.getMemo()) : (item.getMemo() == null))) {
				return true;
			}
		}
		return false;
	}


}
