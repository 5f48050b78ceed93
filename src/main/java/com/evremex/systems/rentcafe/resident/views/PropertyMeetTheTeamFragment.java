/*
 * Lists the property's team as read-only text rows on top of ItemListFragment. fetchRows calls
 * ResidentContactListWs, turns each returned contact into one multi-line row appended to the
 * caller's list, and returns the web service object to the caller.
 */
package com.evremex.systems.rentcafe.resident.views;

import android.content.Context;

import com.evremex.systems.rentcafe.resident.R;
import com.evremex.systems.rentcafe.resident.classes.ResidentContact;
import com.evremex.systems.rentcafe.resident.webservices.ResidentContactListWs;
import com.evremex.systems.rentcafe.resident.webservices.WebServiceUtil;

import java.util.List;

/**
 * The property's team: its contacts from ResidentContactListWs, read-only (opened in
 * BlankActivity).
 */
public class PropertyMeetTheTeamFragment extends ItemListFragment {
    @Override
    protected int getDefaultTitle() {
        return R.string.menu_property_meet_the_team;
    }

    @Override
    protected String getRequestType() {
        // The request type this list reports to ItemListFragment.
        return "GetResidentContacts";
    }

    @Override
    protected WebServiceUtil fetchRows(Context context, List<String> rows) throws Exception {
        ResidentContactListWs webService = new ResidentContactListWs();
        // Fills the contact list that getContacts returns below.
        webService.getResidentContacts(context);
        for (ResidentContact contact : webService.getContacts()) {
            StringBuilder row = new StringBuilder(contact.getName());
            for (String line : new String[]{contact.getPhoneNumber(), contact.getEmail()}) {
                if (line != null && !line.isEmpty())
                    row.append('\n').append(line);
            }
            rows.add(row.toString());
        }
        return webService;
    }
}
