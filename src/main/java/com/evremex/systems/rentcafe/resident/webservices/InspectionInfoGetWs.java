/*
 * Asks the server for the state of the resident's inspection form. The reply is exposed as an enum
 * form type plus six flags, each read by name from the last parsed reply.
 */
package com.evremex.systems.rentcafe.resident.webservices;

import android.content.Context;

import com.evremex.systems.rentcafe.resident.utils.Common;

/**
 * The state of the resident's inspection form (GetInspectionFormInfo). Reply: FormType
 * (Common.InspectionType name), HasInProgressInspection, HasPropertySetup, HasCompanySetup,
 * HasSubmittedProperty, HasSubmittedCompany, ShowAnnouncement.
 */
public class InspectionInfoGetWs extends WebServiceUtil
{
    public void getInspectionFormInfo(Context context) throws Exception
    {
        send(context, request("GetInspectionFormInfo"));
    }

    public Common.InspectionType getFormType()
    {
        // Compares each InspectionType name to FormType ignoring case, so "UNKNOWN" and "unknown"
        // both give Unknown. A value that matches no name, an empty one included, also falls
        // through to Unknown.
        for (Common.InspectionType type : Common.InspectionType.values())
        {
            if (type.name().equalsIgnoreCase(getValue("FormType")))
                return type;
        }
        return Common.InspectionType.Unknown;
    }

    public boolean hasInProgressInspection()
    {
        return getBoolean("HasInProgressInspection");
    }

    public boolean hasPropertySetup()
    {
        return getBoolean("HasPropertySetup");
    }

    public boolean hasCompanySetup()
    {
        return getBoolean("HasCompanySetup");
    }

    public boolean hasSubmittedProperty()
    {
        return getBoolean("HasSubmittedProperty");
    }

    public boolean hasSubmittedCompany()
    {
        return getBoolean("HasSubmittedCompany");
    }

    public boolean showAnnouncement()
    {
        return getBoolean("ShowAnnouncement");
    }
}
