/*
 * Serializable, cloneable medicine entry with a code and two names, eng and kor. getName returns
 * kor for a null locale or for a locale whose country is "kr" in any case, such as ko_KR, and
 * returns eng otherwise.
 */
package obvetra.application.evvolin.data.hospital;

import java.io.Serializable;
import java.util.Locale;

public class MedicineListItem implements Serializable, Cloneable {

	private static final String TAG = MedicineListItem.class.getSimpleName();

	public static final String DATA_NAME = "MedicineListItem";

	String code;
	String eng;
	String kor;

	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	public MedicineListItem(String code, String eng, String kor) {
		this.code = code;
		this.eng = eng;
		this.kor = kor;
	}

	public String getCode() {
		return code;
	}

	public String getName(Locale locale) {
		if(locale == null)
			return kor;

		if(locale.getCountry().toLowerCase().equals("kr") ) {
			return kor;
		} else {
			return eng;
		}
	}


}
