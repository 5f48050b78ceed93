/*
 * Serializable settings record with the preferred payment account's id and description and the
 * date of the last rating prompt. No field is tied to another, so setting the account id leaves
 * the description as it was, and callers update both together.
 */
package com.evremex.systems.rentcafe.resident.classes;

import java.io.Serializable;
import java.util.Calendar;

/**
 * Per-resident settings kept on the device (see data.UserPreferenceTable): the preferred payment
 * account and when the work-order rating prompt was last shown.
 */
public class UserPreference implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Held as a long, so the negative ids that ThirdPartyPaymentAccount builds fit here alongside
     * positive ones; the first processor with sort 0 gives -1000.
     */
    private long mPreferredPaymentAccountHmy = 0;
    public long getPreferredPaymentAccountHmy() { return mPreferredPaymentAccountHmy; }
    public void setPreferredPaymentAccountHmy(long preferredPaymentAccountHmy) { mPreferredPaymentAccountHmy = preferredPaymentAccountHmy; }

    private String mPreferredPaymentAccountDescription = "";
    public String getPreferredPaymentAccountDescription() { return mPreferredPaymentAccountDescription; }
    public void setPreferredPaymentAccountDescription(String preferredPaymentAccountDescription) { mPreferredPaymentAccountDescription = preferredPaymentAccountDescription; }

    /**
     * Starts null until a showing is recorded.
     */
    private Calendar mWoRatingLastShownDate = null;
    public Calendar getWoRatingLastShownDate() { return mWoRatingLastShownDate; }
    public void setWoRatingLastShownDate(Calendar woRatingLastShownDate) { mWoRatingLastShownDate = woRatingLastShownDate; }

    public UserPreference() {
        super();
    }
}
