/*
 * Holds one service entry as plain serializable state: a type string, an active flag, a URL, a
 * caption and two integer settings. Each field is read and written only through its own getter and
 * setter, with no checks or links between fields.
 */
package com.evremex.systems.rentcafe.resident.classes;

import java.io.Serializable;

public class ResidentService implements Serializable {

    private static final long serialVersionUID = 1L;

    private String mType = "";
    /**
     * Boxed Boolean, so setActive(null) is stored as is, and a caller that unboxes getActive()
     * would then throw NullPointerException.
     */
    private Boolean mIsActive = false;
    private String mUrl = "";
    private String mCaption = "";
    private int mDisplayMethod = 0;
    private int mMenuOption = 0;

    public String getType() { return mType; }
    public void setType(String value) { mType = value; }

    public Boolean getActive() { return mIsActive; }
    public void setActive(Boolean value) { mIsActive = value; }

    public String getUrl() { return mUrl; }
    public void setUrl(String value) { mUrl = value; }

    public String getCaption() { return mCaption; }
    public void setCaption(String value) { mCaption = value; }

    public int getDisplayMethod() { return mDisplayMethod; }
    public void setDisplayMethod(int value) { mDisplayMethod = value; }

    public int getMenuOption() { return mMenuOption; }
    public void setMenuOption(int value) { mMenuOption = value; }

}
