/*
 * Looks up property names for registration suggestions: setSearchText stores the text,
 * getPropertyNames posts it with httpPost to the chosen country's server and parses the reply, and
 * endElement collects each PropertyName into a list emptied before every call.
 */
package com.evremex.systems.rentcafe.resident.webservices;

import android.content.Context;

import com.evremex.systems.rentcafe.resident.utils.Common;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.SAXException;

/**
 * Property names for the search suggestions of registration (SearchPropertyNames, no session), on
 * the server of the chosen country. Parameter: SearchText. Reply: PropertyName*.
 */
public class RegistrationPropertyNameSearchWs extends WebServiceUtil
{
    private String mSearchText = "";
    private final ArrayList<String> mPropertyNames = new ArrayList<>();

    public void setSearchText(String searchText)
    {
        // The text persists across calls, and null becomes an empty string.
        mSearchText = searchText != null ? searchText : "";
    }

    public void getPropertyNames(Context context, Common.WebServiceServerCountry country) throws Exception
    {
        mPropertyNames.clear();
        List<NameValuePair> parameters = request("SearchPropertyNames");
        parameters.add(new NameValuePair("SearchText", mSearchText));
        parse(httpPost(context, country, parameters));
    }

    public ArrayList<String> getPropertyNames()
    {
        return mPropertyNames;
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException
    {
        super.endElement(uri, localName, qName);
        // Empty PropertyName elements are skipped, so no blank suggestion is collected.
        if (localName.equalsIgnoreCase("PropertyName") && !mCurrentValue.isEmpty())
            mPropertyNames.add(mCurrentValue);
    }
}
