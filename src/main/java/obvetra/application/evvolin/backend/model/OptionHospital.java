/*
 * Carries the details of a hospital visit: a type string, hospital name, doctor, visit reason and
 * a list of medications, all behind plain getters and setters that check nothing.
 */
package obvetra.application.evvolin.backend.model;

@SuppressWarnings("unused")
public class OptionHospital {
    /**
     * The two constants name values for hospital_type, but setHospital_type still accepts any
     * string.
     */
    public static final String HOSPITAL_TYPE_CHECKUP = "checkup";
    public static final String HOSPITAL_TYPE_DISEASE = "disease";

    private String hospital_type;
    private String hospital_name;
    private String doctor;
    private String visit_reason;
    private String[] medications;

    /**
     * Prints only the type, so the name, doctor, reason and medications never show in log text.
     */
    public String toString() {
        return String.format("hospital_type: %s", hospital_type);
    }

    public String getHospital_type() {
        return hospital_type;
    }

    public void setHospital_type(String hospital_type) {
        this.hospital_type = hospital_type;
    }

    public String getHospital_name() {
        return hospital_name;
    }

    public void setHospital_name(String hospital_name) {
        this.hospital_name = hospital_name;
    }

    public String getDoctor() {
        return doctor;
    }

    public void setDoctor(String doctor) {
        this.doctor = doctor;
    }

    public String getVisit_reason() {
        return visit_reason;
    }

    public void setVisit_reason(String visit_reason) {
        this.visit_reason = visit_reason;
    }

    public String[] getMedications() {
        return medications;
    }

    /**
     * The array reference is stored as given, so later changes the caller makes to it show through
     * getMedications.
     */
    public void setMedications(String[] medications) {
        this.medications = medications;
    }
}
