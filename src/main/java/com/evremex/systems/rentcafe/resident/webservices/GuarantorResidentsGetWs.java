/*
 * Fetches the residents a guarantor may act for with GetGuarantorResidents and collects each
 * Resident element of the reply into a list that the getter returns afterwards.
 */
package com.evremex.systems.rentcafe.resident.webservices;

import android.content.Context;

import com.evremex.systems.rentcafe.resident.classes.GuarantorResident;

import java.util.ArrayList;

/**
 * The residents a student guarantor may act for (GetGuarantorResidents). Reply:
 * Resident{ResidentId, FullName, AutopayLabel}*.
 */
public class GuarantorResidentsGetWs extends WebServiceUtil
{
    private final ArrayList<GuarantorResident> mResidents = new ArrayList<>();

    public GuarantorResidentsGetWs()
    {
        // Each Resident element becomes a GuarantorResident appended to mResidents, so the reply's
        // element name differs from the class built for it.
        addItemType("Resident", GuarantorResident::new, mResidents::add);
    }

    public void getResidents(Context context) throws Exception
    {
        // Cleared first so residents from an earlier call do not stay in front of the new reply's.
        mResidents.clear();
        send(context, request("GetGuarantorResidents"));
    }

    public ArrayList<GuarantorResident> getResidents()
    {
        // Returns the instance's own list, not a copy, so its contents change when
        // getResidents(Context) runs again.
        return mResidents;
    }
}
