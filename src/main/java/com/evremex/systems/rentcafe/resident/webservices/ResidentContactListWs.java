/*
 * Fetches the property's contacts using the user's session. Each Contact element of the reply
 * becomes a ResidentContact added to the list, and any other top-level text stays readable by name
 * afterwards.
 */
package com.evremex.systems.rentcafe.resident.webservices;

import android.content.Context;

import com.evremex.systems.rentcafe.resident.classes.ResidentContact;

import java.util.ArrayList;

/**
 * The property's contacts (GetResidentContacts). Reply: Contact{Name, PhoneNumber, Email}*,
 * CustomNarrative.
 */
public class ResidentContactListWs extends WebServiceUtil
{
    private final ArrayList<ResidentContact> mContacts = new ArrayList<>();

    public ResidentContactListWs()
    {
        addItemType("Contact", ResidentContact::new, mContacts::add);
    }

    public void getResidentContacts(Context context) throws Exception
    {
        // Cleared first so a repeat call does not append to the previous reply's contacts.
        mContacts.clear();
        send(context, request("GetResidentContacts"));
    }

    public ArrayList<ResidentContact> getContacts()
    {
        return mContacts;
    }

    public String getCustomNarrative()
    {
        return getNarrative("CustomNarrative");
    }
}
