/*
 * Holds a parking zone's numeric id and name, and copies, compares and hashes by exactly those two
 * fields. Zones with the same id and equal or both-null names are equal and hash alike, so they
 * work as map keys and set members.
 */
package com.evremex.systems.rentcafe.resident.classes;

import java.io.Serializable;

public class ParkingZone implements Serializable {

    private static final long serialVersionUID = 1L;

    private long mParkingZoneId = 0l;
    public long getParkingZoneId() { return mParkingZoneId; }
    public void setParkingZoneId(long id) { mParkingZoneId = id; }

    private String mParkingZoneName = "";
    public String getParkingZoneName() { return mParkingZoneName; }
    public void setParkingZoneName(String name) { mParkingZoneName = name; }

    @Override
    public ParkingZone clone() {
        ParkingZone zone = new ParkingZone();

        zone.setParkingZoneId(mParkingZoneId);
        zone.setParkingZoneName(mParkingZoneName);

        return zone;
    }

    @Override
    public boolean equals(Object obj) {
        boolean areEqual = true;

        if (this == obj) {
            // ignore
        }
        else if (obj instanceof ParkingZone) {
            ParkingZone parkingZone = (ParkingZone)obj;
            // Two null names count as a match. A non-null name here against a null name on the
            // other zone fails through equals(null).
            if ((parkingZone.getParkingZoneId() != mParkingZoneId) ||
                    ((parkingZone.getParkingZoneName() == null && mParkingZoneName != null) ||
                     (parkingZone.getParkingZoneName() != null && !parkingZone.getParkingZoneName().equals(mParkingZoneName)))) {

                areEqual = false;
            }
        }
        else {
            areEqual = false;
        }

        return areEqual;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int by XOR-ing its high and low halves. For example, id 5
        // with a null name gives 31 * 5 + 0 = 155.
        int result = (int)(mParkingZoneId ^ (mParkingZoneId >>> 32));
        result = 31 * result + (mParkingZoneName != null ? mParkingZoneName.hashCode() : 0);
        return result;
    }

}
