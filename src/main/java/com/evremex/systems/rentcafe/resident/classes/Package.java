/*
 * Holds one package record as plain fields: id, direction, quantity, source, barcode and tracking
 * URL, location, status text, package date, who picked it up, and the pickup authorization with
 * who gave it and when. Nothing is derived or checked. Dates start null, numbers at zero and flags
 * at false.
 */
package com.evremex.systems.rentcafe.resident.classes;

import java.io.Serializable;
import java.util.Calendar;

/**
 * A package the concierge holds for the resident (inbound delivery) or one the resident dropped
 * off (outbound). Text fields start as "" and never become null unless a setter is given null.
 */
public class Package implements Serializable {
    private static final long serialVersionUID = 1L;

    private long mPackageId = 0;
    public long getPackageId() { return mPackageId; }
    public void setPackageId(long packageId) { mPackageId = packageId; }

    /**
     * False until set, so a new package is not marked inbound.
     */
    private boolean mIsInbound = false;
    public boolean isInbound() { return mIsInbound; }
    public void setIsInbound(boolean isInbound) { mIsInbound = isInbound; }

    /**
     * The quantity starts at 0 and is not checked, so a zero or negative count passes through as
     * given.
     */
    private int mQuantity = 0;
    public int getQuantity() { return mQuantity; }
    public void setQuantity(int quantity) { mQuantity = quantity; }

    private String mSource = "";
    public String getSource() { return mSource; }
    public void setSource(String source) { mSource = source; }

    private String mBarcode = "";
    public String getBarcode() { return mBarcode; }
    public void setBarcode(String barcode) { mBarcode = barcode; }

    /**
     * The tracking URL is stored apart from the barcode, not built from it.
     */
    private String mBarcodeTrackingURL = "";
    public String getBarcodeTrackingURL() { return mBarcodeTrackingURL; }
    public void setBarcodeTrackingURL(String barcodeTrackingURL) { mBarcodeTrackingURL = barcodeTrackingURL; }

    private String mLocation = "";
    public String getLocation() { return mLocation; }
    public void setLocation(String location) { mLocation = location; }

    /**
     * The status is free text rather than an enum, so callers compare strings.
     */
    private String mStatus = "";
    public String getStatus() { return mStatus; }
    public void setStatus(String status) { mStatus = status; }

    private Calendar mPackageDate = null;
    public Calendar getPackageDate() { return mPackageDate; }
    public void setPackageDate(Calendar packageDate) { mPackageDate = packageDate; }

    private String mPickedUpBy = "";
    public String getPickedUpBy() { return mPickedUpBy; }
    public void setPickedUpBy(String pickedUpBy) { mPickedUpBy = pickedUpBy; }

    /**
     * The authorization flag, the name of who authorized and the date are three independent
     * fields; setting the flag does not fill the name or date, which stay "" and null.
     */
    private boolean mIsAuthorizedForPickup = false;
    public boolean isAuthorizedForPickup() { return mIsAuthorizedForPickup; }
    public void setIsAuthorizedForPickup(boolean isAuthorizedForPickup) { mIsAuthorizedForPickup = isAuthorizedForPickup; }

    private String mAuthorizedForPickupBy = "";
    public String getAuthorizedForPickupBy() { return mAuthorizedForPickupBy; }
    public void setAuthorizedForPickupBy(String authorizedForPickupBy) { mAuthorizedForPickupBy = authorizedForPickupBy; }

    private Calendar mAuthorizedForPickupDate = null;
    public Calendar getAuthorizedForPickupDate() { return mAuthorizedForPickupDate; }
    public void setAuthorizedForPickupDate(Calendar authorizedForPickupDate) { mAuthorizedForPickupDate = authorizedForPickupDate; }

    public Package() {
        super();
    }
}
