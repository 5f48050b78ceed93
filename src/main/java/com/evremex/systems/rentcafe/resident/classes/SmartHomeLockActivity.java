/*
 * Records one lock event as a state string, the person involved, an event time and an enum method,
 * set field by field.
 */
package com.evremex.systems.rentcafe.resident.classes;

import com.evremex.systems.rentcafe.resident.utils.Common;

import java.io.Serializable;
import java.util.Calendar;

public class SmartHomeLockActivity implements Serializable {

    private String mState = "";
    private String mPerson = "";
    /**
     * Null until setTime is called, so readers of getTime must handle a missing time; the stored
     * Calendar is the caller's own object.
     */
    private Calendar mTime = null;
    private Common.SmartHomeLockActivityMethod mMethod = Common.SmartHomeLockActivityMethod.Unknown;

    public void setState(String state) { mState = state; }
    public String getState() { return mState; }

    public void setPerson(String person) { mPerson = person; }
    public String getPerson() { return mPerson; }

    public void setTime(Calendar time) { mTime = time; }
    public Calendar getTime() { return mTime; }

    public void setMethod(Common.SmartHomeLockActivityMethod method) { mMethod = method; }
    public Common.SmartHomeLockActivityMethod getMethod() { return mMethod; }

}
