package com.evremex.systems.rentcafe.resident.classes;

import java.io.Serializable;

/**
 * One row of a read-only list the server keeps for the resident or the property (an authorized
 * guest, an away notice, a key, a reservation, an amenity, an FAQ, a notification, an advocacy
 * topic): its title and a line of detail.
 */
public class ResidentItem implements Serializable {
    private static final long serialVersionUID = 1L;

    private String mTitle = "";
    public String getTitle() { return mTitle; }
    public void setTitle(String title) { mTitle = title; }

    private String mDetail = "";
    public String getDetail() { return mDetail; }
    public void setDetail(String detail) { mDetail = detail; }
}
