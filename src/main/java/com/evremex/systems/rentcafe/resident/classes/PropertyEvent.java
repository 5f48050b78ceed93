package com.evremex.systems.rentcafe.resident.classes;

import java.io.Serializable;
import java.util.Calendar;

/**
 * One event on the property calendar: a date, an optional start and end time and a description.
 */
public class PropertyEvent implements Serializable {
    private static final long serialVersionUID = 1L;

    private String mDescription = "";
    public String getDescription() { return mDescription; }
    public void setDescription(String description) { mDescription = description; }

    private Calendar mEventDate = null;
    public Calendar getEventDate() { return mEventDate; }
    public void setEventDate(Calendar eventDate) { mEventDate = eventDate; }

    private Calendar mStartTime = null;
    public Calendar getStartTime() { return mStartTime; }
    public void setStartTime(Calendar startTime) { mStartTime = startTime; }

    private Calendar mEndTime = null;
    public Calendar getEndTime() { return mEndTime; }
    public void setEndTime(Calendar endTime) { mEndTime = endTime; }

    public PropertyEvent() {
        super();
    }
}
