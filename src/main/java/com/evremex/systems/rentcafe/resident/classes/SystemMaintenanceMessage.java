/*
 * Serializable notice that holds a message text and a start and an end Calendar. Nothing checks
 * that the end follows the start.
 */
package com.evremex.systems.rentcafe.resident.classes;

import java.io.Serializable;
import java.util.Calendar;

/**
 * A notice of planned system maintenance and the time it covers.
 */
public class SystemMaintenanceMessage implements Serializable {
    private static final long serialVersionUID = 1L;

    private String mMessage = "";
    public String getMessage() { return mMessage; }
    public void setMessage(String message) { mMessage = message; }

    /**
     * Both dates start null, unlike the message, so readers must handle a notice with no time
     * range set.
     */
    private Calendar mStartDate = null;
    public Calendar getStartDate() { return mStartDate; }
    public void setStartDate(Calendar startDate) { mStartDate = startDate; }

    private Calendar mEndDate = null;
    public Calendar getEndDate() { return mEndDate; }
    public void setEndDate(Calendar endDate) { mEndDate = endDate; }

    public SystemMaintenanceMessage() {
        super();
    }
}
