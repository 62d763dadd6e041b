/*
 * Edits the hospital-visit part of a daily record. init fills three text fields from the item's
 * JSON hospital details and sets the reason label for the visit type. updateUi can be called again
 * when the type changes, and setHospitalInfo writes the fields back. Gson converts between the
 * item's stored JSON string and an OptionHospital object in both directions. The child views are
 * looked up once in initView, so every public method relies on the constructor having inflated the
 * layout.
 */
package obvetra.application.evvolin.ui.DailyItemEditor;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;

import obvetra.application.evvolin.R;
import obvetra.application.evvolin.backend.model.OptionHospital;
import obvetra.application.evvolin.data.DailyRecordItem;

public class HospitalInfoView extends LinearLayout {
    private static final String TAG = "HospitalInfoView";
    private Context mContext;
    private EditText etCenterName, etDoctorName, etReason;
    private TextView tvReasonTitle;

    public HospitalInfoView(Context context) {
        super(context);
        initView(context);
    }

    public HospitalInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public HospitalInfoView(Context context, AttributeSet attrs, int defStyles) {
        super(context, attrs);
        initView(context);
    }

    /**
     * Inflates the layout with this view as parent and attaches it, so the findViewById calls
     * below search the inflated children.
     */
    private void initView(Context context) {
        mContext = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.daily_item_editor_hospital_info, this, true);

        etCenterName = (EditText) findViewById(R.id.etCenterName);
        etDoctorName = (EditText) findViewById(R.id.etDoctorName);
        etReason = (EditText) findViewById(R.id.etReason);
        tvReasonTitle = (TextView) findViewById(R.id.tvReasonTitle);
    }

    public void init(DailyRecordItem dailyRecordItem) {

        // When the details string yields no object, the three fields keep whatever text they
        // already hold.
        OptionHospital option = new Gson().fromJson(dailyRecordItem.getHospitalDetails(), OptionHospital.class);
        if (option != null) {
            etCenterName.setText(option.getHospital_name());
            etDoctorName.setText(option.getDoctor());
            etReason.setText(option.getVisit_reason());
        }

        updateUi(dailyRecordItem.getHospitalType());
    }

    /**
     * Any type other than "disease", including null, gets the checkup title and hint.
     */
    public void updateUi(String hospitalType) {

        if ("disease".equals(hospitalType)) {
            tvReasonTitle.setText(R.string.hospital_disease_reason);
            etReason.setHint(R.string.hospital_disease_reason_hint);
        } else {
            tvReasonTitle.setText(R.string.hospital_checkup_reason);
            etReason.setHint(R.string.hospital_checkup_reason_hint);
        }

    }

    public String getCenterName() {
        return etCenterName.getText().toString();
    }

    public String getDoctorName() {
        return etDoctorName.getText().toString();
    }

    public String getReason() {
        return etReason.getText().toString();
    }

    /**
     * Starts from the stored JSON object so that fields this view does not edit are carried over.
     * It then overwrites name, doctor, reason and type, clears medications, and stores the result
     * back as JSON. The reason is also copied to the item's visit reason, and the same item passed
     * in is returned.
     */
    public DailyRecordItem setHospitalInfo(DailyRecordItem dailyRecordItem) {

        Gson gson = new Gson();
        OptionHospital hospital = gson.fromJson(dailyRecordItem.getHospitalDetails(), OptionHospital.class);
        if (hospital == null) {
            hospital = new OptionHospital();
        }

        hospital.setHospital_name(getCenterName());
        hospital.setDoctor(getDoctorName());
        hospital.setVisit_reason(getReason());
        hospital.setHospital_type(dailyRecordItem.getHospitalType());
        hospital.setMedications(null);
        dailyRecordItem.setHospitalDetails(gson.toJson(hospital, OptionHospital.class));
        dailyRecordItem.setVisitReason(getReason());

        return dailyRecordItem;
    }
}
