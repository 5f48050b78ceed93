/*
 * Holds one flag for the autopay screens, false on a new instance, that marks the international
 * add-ACH path; it is kept when the object is serialized.
 */
package com.evremex.systems.rentcafe.resident.classes;

import java.io.Serializable;

/**
 * The resident's autopay setup as the autopay screens edit it.
 */
public class AutoPay implements Serializable {
    private static final long serialVersionUID = 1L;

    private boolean mIsInternationalAddACHWorkflow = false;
    public boolean isInternationalAddACHWorkflow() { return mIsInternationalAddACHWorkflow; }
    public void setIsInternationalAddACHWorkflow(boolean isInternationalAddACHWorkflow) { mIsInternationalAddACHWorkflow = isInternationalAddACHWorkflow; }

    public AutoPay() {
        super();
    }
}
