package com.evremex.systems.rentcafe.resident.webservices;

import android.content.Context;

import com.evremex.systems.rentcafe.resident.classes.Property;
import com.evremex.systems.rentcafe.resident.utils.Common;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the properties a new user can register at (SearchProperties, no session), on the server of
 * the chosen country. Parameter: SearchText. Reply: Property{PropertyId, PropertyName, Address}*.
 */
public class RegistrationPropertySearchWs extends WebServiceUtil
{
    private String mSearchText = "";
    private final ArrayList<Property> mPropertyList = new ArrayList<>();

    public RegistrationPropertySearchWs()
    {
        addItemType("Property", Property::new, mPropertyList::add);
    }

    public void setSearchText(String searchText)
    {
        mSearchText = searchText != null ? searchText : "";
    }

    public void getProperties(Context context, Common.WebServiceServerCountry country) throws Exception
    {
        mPropertyList.clear();
        List<NameValuePair> parameters = request("SearchProperties");
        parameters.add(new NameValuePair("SearchText", mSearchText));
        parse(httpPost(context, country, parameters));
    }

    public ArrayList<Property> getPropertyList()
    {
        return mPropertyList;
    }
}
