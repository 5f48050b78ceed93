package com.evremex.systems.rentcafe.resident.webservices;

import android.content.Context;

import com.evremex.systems.rentcafe.resident.classes.Address;
import com.evremex.systems.rentcafe.resident.classes.Resident;
import com.evremex.systems.rentcafe.resident.classes.Vehicle;

/**
 * The signed-in resident's details for the selected profile (GetProfile). Reply: Resident{each
 * Resident property by its name (Email, Phone1, SMSPhoneNumber, PreferredMoC, ...), Address{...},
 * Vehicle1..Vehicle4{Make, Model, Year, Color, LicensePlateNumber, LicensePlateState}} and one
 * ResidentProfile element per profile of the account, read as LoginWs reads them
 * (getResidentProfiles).
 */
public class ProfileGetWs extends LoginWs
{
    private Resident mResident;

    public ProfileGetWs()
    {
        addItemType("Resident", Resident::new, resident -> mResident = resident);
        addItemType("Address", Address::new, address -> {
            if (getCurrentItem() instanceof Resident)
                ((Resident) getCurrentItem()).setAddress(address);
        });
        for (int i = 1; i <= 4; i++)
        {
            final int slot = i;
            addItemType("Vehicle" + slot, Vehicle::new, vehicle -> {
                if (!(getCurrentItem() instanceof Resident))
                    return;
                Resident resident = (Resident) getCurrentItem();
                if (slot == 1) resident.setVehicle1(vehicle);
                else if (slot == 2) resident.setVehicle2(vehicle);
                else if (slot == 3) resident.setVehicle3(vehicle);
                else resident.setVehicle4(vehicle);
            });
        }
    }

    public void getProfile(Context context) throws Exception
    {
        mResident = null;
        getResidentProfiles().clear();
        send(context, request("GetProfile"));
    }

    /** The resident read, or null when the reply held none. */
    public Resident getResident()
    {
        return mResident;
    }
}
