package com.evremex.systems.rentcafe.resident.classes;

import android.content.Context;

import java.io.Serializable;

/**
 * A contact the property lists for its residents (office, maintenance, ...).
 */
public class ResidentContact implements Serializable, IconActionDropDownItem {
    private static final long serialVersionUID = 1L;

    private String mName = "";
    public String getName() { return mName; }
    public void setName(String name) { mName = name; }

    private String mPhoneNumber = "";
    public String getPhoneNumber() { return mPhoneNumber; }
    public void setPhoneNumber(String phoneNumber) { mPhoneNumber = phoneNumber; }

    private String mEmail = "";
    public String getEmail() { return mEmail; }
    public void setEmail(String email) { mEmail = email; }

    public ResidentContact() {
        super();
    }

    @Override
    public String getDropDownText(Context context) {
        return mName;
    }
}
