/*
 * Describes a roommate by id, name, email and a percentage, with value equality over all four
 * fields so that instances can be compared and used as hash keys.
 */
package com.evremex.systems.rentcafe.resident.classes;

import java.io.Serializable;

public class Roommate implements Serializable {

    private long mRoommateId = 0;
    private String mName = "";
    private String mEmail = "";
    private double mPercentage = 0;

    public long getRoommateId() { return mRoommateId; }
    public void setRoommateId(long value) { mRoommateId = value; }

    public String getName() { return mName; }
    public void setName(String value) { mName = value; }

    public String getEmail() { return mEmail; }
    public void setEmail(String value) { mEmail = value; }

    public double getPercentage() { return mPercentage; }
    public void setPercentage(double value) { mPercentage = value; }

    @Override
    public boolean equals(Object obj) {
        if(this == obj) {
            return true;
        } else if((obj == null) || (!(obj instanceof Roommate))) {
            return false;
        } else {
            Roommate obj2 = (Roommate)obj;
            // Fields are compared directly: percentage uses ==, so 0.0 equals -0.0 but NaN never
            // equals NaN; name or email match when both are null or when equals holds.
            return ((obj2.getRoommateId() == mRoommateId) &&
                    (obj2.getPercentage() == mPercentage) &&
                    ((obj2.getName() == null && mName == null) || ((obj2.getName() != null) && (obj2.getName().equals(mName)))) &&
                    ((obj2.getEmail() == null && mEmail == null) || ((obj2.getEmail() != null) && (obj2.getEmail().equals(mEmail)))));
        }
    }

    @Override
    public int hashCode() {
        // 0.0 and -0.0 compare equal in equals, so both hash as 0.0.
        long bits = Double.doubleToLongBits(mPercentage == 0 ? 0.0 : mPercentage);
        // Folds the 64-bit id by XORing its high half into its low half, so id 5 gives 5. Each
        // following field is added as 31 * result + its hash, covering the same fields equals
        // compares.
        int result = (int)(mRoommateId ^ (mRoommateId >>> 32));
        result = 31 * result + (int)(bits ^ (bits >>> 32));
        result = 31 * result + (mName == null ? 0 : mName.hashCode());
        result = 31 * result + (mEmail == null ? 0 : mEmail.hashCode());
        return result;
    }
}
