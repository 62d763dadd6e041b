/*
 * Holds one diary entry as a mutable, serializable, shallow-cloneable item. It carries a day
 * count, height, weight and head size with their units, free text, photo bytes and image
 * references. toDiaryRecord maps it onto the backend DiaryRecord model, wraps each positive
 * measurement with its unit, and parses the images JSON back into Image objects. The
 * setImageIdAndNumAndJson overloads set imageId, imageNum and the images JSON together so the
 * three agree. The plain setters change only one of them. The getString* methods format
 * measurements for display, with a default unit when none is stored.
 */
package obvetra.application.evvolin.data;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.util.ArrayList;

import obvetra.application.evvolin.R;
import obvetra.application.evvolin.backend.model.DiaryRecord;
import obvetra.application.evvolin.backend.model.GrowthData;
import obvetra.application.evvolin.backend.model.Image;

/**
 * Object.clone copies fields shallowly, so a clone shares the same image byte array with its
 * original.
 */
public class DiaryRecordItem implements Serializable, Cloneable {
    public static final String DATA_NAME = "DiaryRecordItem";

	long rowId = 0;

	int days = 0;
	float height = 0;
	float weight = 0;
	float head = 0;
	String growth = "";
	String info1 = "";
	String heightUnit = "";
	String weightUnit = "";
	String headSizeUnit = "";
	byte[] image = null;

	String babyOid = null;
	String date = null;
	long dateMillis = 0;
	String sharedScope = null;
	String imageId = null;
	/**
	 * Matches the number of entries in the images JSON when both are set through
	 * setImageIdAndNumAndJson.
	 */
	int imageNum = 0;
	// JSON array of Image objects
	String images = null;
	
	String shareType;
	long updatedAt = 0;
	long dirty = 0;
	
	String diaryId = null;
	int birthBaseDay = 0;
	
	public DiaryRecordItem() {
		
	}
	
	/**
	 * Builds a DiaryRecord carrying the ids, scope, text, date, base day, growth values, images
	 * and share type. The growth text is sent as the record's desc.
	 */
	public DiaryRecord toDiaryRecord() {
		DiaryRecord bean = new DiaryRecord();

		bean.set_id(getDiaryId());
		bean.setBaby_oid(getBabyOid());
		bean.setShared_scope(getSharedScope());
		bean.setDesc(getGrowth());
		bean.setDate(getDate());
		bean.setBirth_base_day(birthBaseDay);
		
		GrowthData growthData = new GrowthData();
		// A measurement of 0 or less is sent as null instead of a value with a unit, so an
		// unmeasured entry carries no height, weight or head value.
		if(getHeight() > 0) {
			growthData.setHeight(new GrowthData.ValueWithUnit(getHeight(), getHeightUnit()));
		} else {
			growthData.setHeight(null);
		}
		if(getWeight() > 0) {
			growthData.setWeight(new GrowthData.ValueWithUnit(getWeight(), getWeightUnit()));
		} else {
			growthData.setWeight(null);
		}
		if(getHead() > 0) {
		    growthData.setHead(new GrowthData.ValueWithUnit(getHead(), getHeadSizeUnit()));
		} else {
            growthData.setHead(null);
		}
		bean.setGrowth(growthData);
		
		Gson gson = new Gson();
		TypeToken<Image[]> imageToken = new TypeToken<Image[]>(){};
		// Gson returns null for a null images string. In that case the bean's images are left
		// unset.
		Image images[] = (Image[])gson.fromJson(getImages(), imageToken.getType());
		if (images != null) {
			if (images.length > 0) {
				new StringBuilder("toDiaryRecord() images[0] = ").append(images[0]);
			}
			bean.setImages(images);
		}
		
		bean.setShare_type(getShareType());
		
		return bean;
	}
	
	public void setId(long id) {
		rowId = id; 
	}

	public void setInfo1(String value) {
		info1 = value; 
	}

	/**
	 * Stores Memo as the growth text and clears info1 to "".
	 */
	public void setData(int Days, int birthBaseDay, float Height, float Weight, float Head, String Memo,
			 String HeightUnit, String WeightUnit, String HeadSizeUnit, byte[] photo_or_book) {
		setData(Days, birthBaseDay, Height, Weight, Head, Memo, "", HeightUnit, WeightUnit, HeadSizeUnit, photo_or_book);
	}
	
	/**
	 * All values are stored as given. The photo array is kept by reference, so later changes to
	 * the caller's array show through getImage.
	 */
	public void setData(int Days, int birthBaseDay, float Height, float Weight, float Head, String Growth, String Info1,
			 String HeightUnit, String WeightUnit, String HeadSizeUnit, byte[] Photo) {
		this.days = Days;
		this.birthBaseDay = birthBaseDay;
		this.height = Height;
		this.weight = Weight;
		this.head = Head;
		this.growth = Growth;
		this.info1 = Info1;
		this.heightUnit = HeightUnit;
		this.weightUnit = WeightUnit;
		this.headSizeUnit = HeadSizeUnit;
		this.image = Photo;
	}
	
	public long getRowId() {
		return rowId; 
	}
	
	public int getDays() {
		return days; 
	}
	
	public float getHeight() {
		return height; 
	}
	
	public float getWeight() {
		return weight; 
	}
	
	public float getHead() {
		return head; 
	}
	
	public String getGrowth() {
		return growth; 
	}
	
	public String getInfo1() {
		return info1; 
	}

	public String getHeightUnit() {
		return heightUnit; 
	}
	
	public String getWeightUnit() {
		return weightUnit; 
	}

	public String getHeadSizeUnit() {
		return headSizeUnit; 
	}
	
	public byte[] getImage() {
		return image;
	}

	public String getStringDays(Context ctx) {
		return String.format(ctx.getString(R.string.n_days), days);
	}
	
	public String getStringHeight(Context ctx) {
		String unit = getHeightUnit();
		// A missing unit falls back to "cm". The same rule applies to head size, while weight
		// falls back to "kg".
		if(unit == null || TextUtils.isEmpty(unit)) {
			unit = "cm";
		}
		return (ctx.getString(R.string.format_float_value_and_unit_d_point_1, height, unit));
	}
	
	public String getStringWeight(Context ctx) {
		String unit = getWeightUnit();
		if(unit == null || TextUtils.isEmpty(unit)) {
			unit = "kg";
		}
		// Weights of 10 or more use the one-decimal template and smaller weights the two-decimal
		// one. For example, 12.3 falls in the first case and 9.5 in the second.
		if(weight >= 10f) {
			return (ctx.getString(R.string.format_float_value_and_unit_d_point_1, weight, unit));
		} else {
			return (ctx.getString(R.string.format_float_value_and_unit_d_point_2, weight, unit));
		}
	}
	
	public String getStringHead(Context ctx) {
		String unit = getHeadSizeUnit();
		if(unit == null || TextUtils.isEmpty(unit)) {
			unit = "cm";
		}
		return (ctx.getString(R.string.format_float_value_and_unit_d_point_1, head, unit));
	}
	
	public String getDiaryId() {
		return diaryId;
	}

	public void setDiaryId(String diaryId) {
		this.diaryId = diaryId;
	}

	public String getBabyOid() {
		return babyOid;
	}

	public void setBabyOid(String babyOid) {
		this.babyOid = babyOid;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}
	
	public long getDateMillis() {
		return dateMillis;
	}

	public void setDateMillis(long dateMillis) {
		this.dateMillis = dateMillis;
	}

	public String getSharedScope() {
		return sharedScope;
	}

	public void setSharedScope(String value) {
		this.sharedScope = value;
	}

	public String getImageId() {
		return imageId;
	}

	public void setImageId(String imageId) {
		this.imageId = imageId;
	}
	
	/**
	 * A non-null id gives imageNum 1 and a one-element JSON array holding that id. Null gives
	 * imageNum 0 and an empty JSON array, so this method never leaves images null.
	 */
	public void setImageIdAndNumAndJson(String imageId) {
		setImageId(imageId);
		Image images[] = null;
		if (imageId != null) {
			setImageNum(1);
			images = new Image[1];
			images[0] = new Image();
			images[0].set_id(imageId);
		} else {
			setImageNum(0);
			images = new Image[0];
		}
		Gson gson = new Gson();
		TypeToken<Image[]> imageToken = new TypeToken<Image[]>(){};
		setImages(gson.toJson(images, imageToken.getType()));
	}
	
	/**
	 * The first id becomes imageId, the list size becomes imageNum, and every id is wrapped in an
	 * Image in list order, duplicates included. A null or empty list clears imageId to null and
	 * writes an empty array with imageNum 0.
	 */
	public void setImageIdAndNumAndJson(ArrayList<String> imageStringIds) {
		Image images[] = null;
		if (imageStringIds != null && imageStringIds.size() > 0) {
			setImageId(imageStringIds.get(0));
			setImageNum(imageStringIds.size());
			ArrayList<Image> imageList = new ArrayList<Image>();
			for (String imageId : imageStringIds) {
				Image image = new Image();
				image.set_id(imageId);
				imageList.add(image);
			}
			images = imageList.toArray(new Image[imageList.size()]);
		} else {
			setImageId(null);
			setImageNum(0);
			images = new Image[0];
		}
		Gson gson = new Gson();
		TypeToken<Image[]> imageToken = new TypeToken<Image[]>(){};
		setImages(gson.toJson(images, imageToken.getType()));
	}

	public int getImageNum() {
		return imageNum;
	}

	public void setImageNum(int imageNum) {
		this.imageNum = imageNum;
	}

	public String getImages() {
		return images;
	}

	public void setImages(String images) {
		this.images = images;
	}

	public String getShareType() {
		return shareType;
	}

	public void setShareType(String shareType) {
		this.shareType = shareType;
	}

	public long getUpdatedAt() {
		return updatedAt;
	}

	public void setUpdatedAt(long updatedAt) {
		this.updatedAt = updatedAt;
	}

	public long getDirty() {
		return dirty;
	}

	public void setDirty(long dirty) {
		this.dirty = dirty;
	}

	public int getBirthBaseDay() {
		return birthBaseDay;
	}

	public void setBirthBaseDay(int birthBaseDay) {
		this.birthBaseDay = birthBaseDay;
	}

	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}
}
