/*
 * Sends a SaveParkingPermit request built from a ParkingPermit and keeps the Id returned in the
 * XML reply. savePermit adds only the permit and vehicle fields that are set, then adds the
 * credentials, posts the request and parses the reply with this object as the SAX handler.
 * endElement stores the text of each Id element in mCode, and getCode exposes it after savePermit
 * returns.
 */
package com.evremex.systems.rentcafe.resident.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.classes.ParkingPermit;
import com.evremex.systems.rentcafe.resident.utils.Formatter;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ParkingPermitCreateWs extends WebServiceUtil
{
    public String getCode() { return mCode; }

    //region WebServiceUtil overrides
    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);

        // Every Id element in the reply overwrites mCode, so when several appear the last one
        // wins.
        if (localName.equalsIgnoreCase("Id"))
            mCode = mCurrentValue;
    }
    //endregion

    //region Web methods
    public void savePermit(Activity activity, ParkingPermit permit) throws Exception
    {
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new NameValuePair("requestType", "SaveParkingPermit"));

        // Numeric ids are sent only when positive, so a zero or negative value leaves the
        // parameter out; a permit without an id is sent with no Id at all.
        if (permit.getPermitId() > 0)
            nameValuePairs.add(new NameValuePair("Id", Long.toString(permit.getPermitId())));

        // Dates use a 12-hour clock with an AM/PM marker, so a time of 14:05:09 is sent as
        // 02:05:09 PM.
        if (permit.getStartDate() != null)
            nameValuePairs.add(new NameValuePair("StartDate", Formatter.fromCalendarToString(permit.getStartDate(), "MM/dd/yyyy hh:mm:ss aa")));

        if (permit.getEndDate() != null)
            nameValuePairs.add(new NameValuePair("EndDate", Formatter.fromCalendarToString(permit.getEndDate(), "MM/dd/yyyy hh:mm:ss aa")));

        // Text fields are sent only when non-null and non-empty; a string holding only spaces
        // still counts as set.
        if (permit.getNotes() != null && permit.getNotes().length() > 0)
            nameValuePairs.add(new NameValuePair("Notes", permit.getNotes()));

        if (permit.getSpotTypeId() > 0)
            nameValuePairs.add(new NameValuePair("SpotTypeId", Long.toString(permit.getSpotTypeId())));

        if (permit.getZoneId() > 0)
            nameValuePairs.add(new NameValuePair("ZoneId", Long.toString(permit.getZoneId())));

        if (permit.getRentableItemId() > 0)
            nameValuePairs.add(new NameValuePair("RentableItemId", Long.toString(permit.getRentableItemId())));

        if (permit.getSpotName() != null && permit.getSpotName().length() > 0)
            nameValuePairs.add(new NameValuePair("SpotName", permit.getSpotName()));

        if (permit.getPermitTypeId() > 0)
            nameValuePairs.add(new NameValuePair("PermitTypeId", Long.toString(permit.getPermitTypeId())));

        // Each vehicle field checks getVehicle for null again, so a permit with no vehicle sends
        // none of the Vehicle parameters.
        if (permit.getVehicle() != null && permit.getVehicle().getMake() != null && permit.getVehicle().getMake().length() > 0)
            nameValuePairs.add(new NameValuePair("VehicleMake", permit.getVehicle().getMake()));

        if (permit.getVehicle() != null && permit.getVehicle().getModel() != null && permit.getVehicle().getModel().length() > 0)
            nameValuePairs.add(new NameValuePair("VehicleModel", permit.getVehicle().getModel()));

        if (permit.getVehicle() != null && permit.getVehicle().getColor() != null && permit.getVehicle().getColor().length() > 0)
            nameValuePairs.add(new NameValuePair("VehicleColor", permit.getVehicle().getColor()));

        // The year must be positive to be sent, so a year of 0 is left out.
        if (permit.getVehicle() != null && permit.getVehicle().getYear() > 0)
            nameValuePairs.add(new NameValuePair("VehicleYear", Integer.toString(permit.getVehicle().getYear())));

        if (permit.getVehicle() != null && permit.getVehicle().getLicensePlateState() != null && permit.getVehicle().getLicensePlateState().length() > 0)
            nameValuePairs.add(new NameValuePair("VehicleLicenseState", permit.getVehicle().getLicensePlateState()));

        if (permit.getVehicle() != null && permit.getVehicle().getLicensePlateNumber() != null && permit.getVehicle().getLicensePlateNumber().length() > 0)
            nameValuePairs.add(new NameValuePair("VehicleLicenseNumber", permit.getVehicle().getLicensePlateNumber()));

        if (permit.getVehicle() != null && permit.getVehicle().getVIN() != null && permit.getVehicle().getVIN().length() > 0)
            nameValuePairs.add(new NameValuePair("VehicleVIN", permit.getVehicle().getVIN()));

        if (permit.getVehicle() != null && permit.getVehicle().getCountryId() > 0)
            nameValuePairs.add(new NameValuePair("VehicleCountryId", Long.toString(permit.getVehicle().getCountryId())));

        // Credentials are added after all permit fields, and the list that setUsernamePassword
        // returns is the one posted.
        nameValuePairs = setUsernamePassword(activity, nameValuePairs);
        String result = httpPost(activity, nameValuePairs);

        // With an empty reply nothing is parsed and mCode keeps its current value, which starts
        // empty.
        if (result.length() > 0) {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true);
            SAXParser sp = spf.newSAXParser();
            sp.parse(new InputSource(new StringReader(result)), (ParkingPermitCreateWs) this);
        }
    }
    //endregion

    //region
    private String mCode = "";
    //endregion
}
