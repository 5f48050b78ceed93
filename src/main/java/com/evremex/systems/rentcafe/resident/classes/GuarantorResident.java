package com.evremex.systems.rentcafe.resident.classes;

import java.io.Serializable;

/**
 * A resident on whose behalf a student guarantor signs in; the guarantor picks one and the
 * screens show that resident's name and autopay label.
 */
public class GuarantorResident implements Serializable {
    private static final long serialVersionUID = 1L;

    private String mResidentId = "";
    public String getResidentId() { return mResidentId; }
    public void setResidentId(String residentId) { mResidentId = residentId; }

    private String mFullName = "";
    public String getFullName() { return mFullName; }
    public void setFullName(String fullName) { mFullName = fullName; }

    private String mAutopayLabel = "";
    public String getAutopayLabel() { return mAutopayLabel; }
    public void setAutopayLabel(String autopayLabel) { mAutopayLabel = autopayLabel; }

    public GuarantorResident() {
        super();
    }
}
