package com.evremex.systems.rentcafe.resident.classes;

import java.io.Serializable;

/**
 * A property found by the registration search.
 */
public class Property implements Serializable {
    private static final long serialVersionUID = 1L;

    private int mPropertyId = 0;
    public int getPropertyId() { return mPropertyId; }
    public void setPropertyId(int propertyId) { mPropertyId = propertyId; }

    private String mPropertyName = "";
    public String getPropertyName() { return mPropertyName; }
    public void setPropertyName(String propertyName) { mPropertyName = propertyName; }

    private String mAddress = "";
    public String getAddress() { return mAddress; }
    public void setAddress(String address) { mAddress = address; }

    public Property() {
        super();
    }
}
