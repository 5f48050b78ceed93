/*
 * Builds a key-to-value map of texts by overriding the SAX end-of-element handler: each Key
 * element's text is remembered, and the next Value element is stored under it.
 */
package com.evremex.systems.rentcafe.resident.webservices;

import android.content.Context;

import java.util.HashMap;

import org.xml.sax.SAXException;

/**
 * The property's own wording for app texts (GetTranslations). Reply: Translation{Key, Value}*,
 * the key being the English text.
 */
public class TranslationsWs extends WebServiceUtil
{
    private final HashMap<String, String> mTranslations = new HashMap<>();
    private String mKey = null;

    public void getTranslations(Context context) throws Exception
    {
        mTranslations.clear();
        send(context, request("GetTranslations"));
    }

    public HashMap<String, String> getTranslations()
    {
        return mTranslations;
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException
    {
        // This must run first, because the base handler sets mCurrentValue to the text of the
        // element just ended.
        super.endElement(uri, localName, qName);
        if (localName.equalsIgnoreCase("Key"))
            mKey = mCurrentValue;
        else if (localName.equalsIgnoreCase("Value") && mKey != null)
        {
            // A repeated key replaces its earlier value. Clearing mKey means a Value with no Key
            // before it is skipped.
            mTranslations.put(mKey, mCurrentValue);
            mKey = null;
        }
    }
}
