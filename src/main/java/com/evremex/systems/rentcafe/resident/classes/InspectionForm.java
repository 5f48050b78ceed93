/*
 * Holds an inspection form's id and type, 0 and Unknown until set.
 */
package com.evremex.systems.rentcafe.resident.classes;

import com.evremex.systems.rentcafe.resident.utils.Common;

import java.io.Serializable;

/**
 * The move-in or move-out inspection form the resident fills in.
 */
public class InspectionForm implements Serializable {
    private static final long serialVersionUID = 1L;

    private long mFormId = 0;
    public long getFormId() { return mFormId; }
    public void setFormId(long formId) { mFormId = formId; }

    /**
     * Unknown is the default, so a form whose type was never set reads as Unknown rather than as
     * move-in or move-out.
     */
    private Common.InspectionType mFormType = Common.InspectionType.Unknown;
    public Common.InspectionType getFormType() { return mFormType; }
    public void setFormType(Common.InspectionType formType) { mFormType = formType; }

    public InspectionForm() {
        super();
    }
}
