package com.evremex.systems.rentcafe.resident.webservices;

import android.content.Context;

import com.evremex.systems.rentcafe.resident.classes.ParkingPermit;
import com.evremex.systems.rentcafe.resident.classes.ParkingZone;
import com.evremex.systems.rentcafe.resident.classes.Vehicle;

import java.util.ArrayList;
import java.util.List;

/**
 * The resident's parking permits and the property's parking zones (GetParkingPermits; ShowAll 1
 * lists every permit, else those not yet ended). Reply: ParkingZone{ParkingZoneId,
 * ParkingZoneName}*, ParkingPermit{PermitId, StartDate, EndDate, ZoneId, SpotName, Notes,
 * Vehicle{Make, Model, Color, LicensePlateState, LicensePlateNumber}}*.
 */
public class ParkingPermitsGetWs extends WebServiceUtil
{
    private final ArrayList<ParkingPermit> mPermits = new ArrayList<>();
    private final ArrayList<ParkingZone> mZones = new ArrayList<>();

    public ParkingPermitsGetWs()
    {
        addItemType("ParkingPermit", ParkingPermit::new, mPermits::add);
        addItemType("Vehicle", Vehicle::new, vehicle -> ((ParkingPermit) getCurrentItem()).setVehicle(vehicle));
        addItemType("ParkingZone", ParkingZone::new, mZones::add);
    }

    public void getPermits(Context context, boolean showAll) throws Exception
    {
        mPermits.clear();
        mZones.clear();
        List<NameValuePair> parameters = request("GetParkingPermits");
        parameters.add(new NameValuePair("ShowAll", showAll ? "1" : "0"));
        send(context, parameters);
    }

    public ArrayList<ParkingPermit> getPermits()
    {
        return mPermits;
    }

    public ArrayList<ParkingZone> getZones()
    {
        return mZones;
    }
}
