/*
 * Fetches the property's one-time payment rules. Repeated CustomNarrative elements are decoded
 * into a list as the reply is parsed, and the remaining rules are read by name from the parsed
 * reply through the getters.
 */
package com.evremex.systems.rentcafe.resident.webservices;

import android.content.Context;

import java.util.ArrayList;

import org.xml.sax.SAXException;

/**
 * The one-time payment rules of the property (GetPaymentConfig). Reply: CustomNarrative*,
 * IsPrepayAllowed, IsPartialPaymentAllowed, PrepayAccountId, PrepayChargeCodeId, RoommateCount,
 * IsMasterpassEnabled, MasterpassCheckoutId, ShowPaymentChargeSelectInApp.
 */
public class PaymentConfigGetWs extends WebServiceUtil
{
    /**
     * Cleared at the start of each fetch; the getter returns this list itself, not a copy.
     */
    private final ArrayList<String> mCustomNarratives = new ArrayList<>();

    public void getPaymentConfig(Context context) throws Exception
    {
        mCustomNarratives.clear();
        send(context, request("GetPaymentConfig"));
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException
    {
        super.endElement(uri, localName, qName);
        // Empty CustomNarrative elements are skipped, so a reply with one filled and one empty
        // narrative yields a single entry.
        if (localName.equalsIgnoreCase("CustomNarrative") && !mCurrentValue.isEmpty())
            mCustomNarratives.add(decodeNarrative(mCurrentValue));
    }

    public ArrayList<String> getCustomNarratives() { return mCustomNarratives; }
    public boolean isPrepayAllowed() { return getBoolean("IsPrepayAllowed"); }
    public boolean isPartialPaymentAllowed() { return getBoolean("IsPartialPaymentAllowed"); }
    public String getPrepayAccountId() { return getValue("PrepayAccountId"); }
    public String getPrepayChargeCodeId() { return getValue("PrepayChargeCodeId"); }
    /**
     * Parsed as an int from the RoommateCount value of the reply.
     */
    public int getRoommateCount() { return getInt("RoommateCount"); }
    public boolean isMasterpassEnabled() { return getBoolean("IsMasterpassEnabled"); }
    public String getMasterpassCheckoutId() { return getValue("MasterpassCheckoutId"); }
    public boolean shouldShowPaymentChargeSelectInApp() { return getBoolean("ShowPaymentChargeSelectInApp"); }
}
