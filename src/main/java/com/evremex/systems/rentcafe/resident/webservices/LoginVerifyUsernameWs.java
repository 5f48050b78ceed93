/*
 * Sends a VerifyUsername request for a username and reads the XML reply into flags and values that
 * describe the sign-in options for that account. verifyUsername first clears the access token,
 * several fields, the phone list and a stored verification-code preference. It then posts the
 * request and, when a reply arrives, parses it with this object as the SAX handler. During
 * parsing, startElement opens a PhoneInfo for each Phone element, and endElement fills that record
 * and the other fields from the inherited mCurrentValue. The getters are meant to be read after
 * verifyUsername returns.
 */
package com.evremex.systems.rentcafe.resident.webservices;

import android.content.Context;
import android.content.SharedPreferences;

import com.evremex.systems.rentcafe.resident.R;
import com.evremex.systems.rentcafe.resident.utils.Common;

import java.io.Serializable;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class LoginVerifyUsernameWs extends WebServiceUtil
{
    //region Public methods
    public boolean isUsingEvremexOne() { return mIsUsingEvremexOne; }
    public String getY1LoginUrl() { return mY1LoginUrl; }
    public boolean isUsingOTPSMS() { return mIsUsingOTPSMS; }
    public boolean isUsingOTPSMSNew() { return mIsUsingOTPSMSNew; }
    /**
     * Returns the live list, which verifyUsername clears and endElement refills, so a caller
     * holding it sees it change on the next call.
     */
    public List<PhoneInfo> getPhones() { return mPhones; }
    public boolean isUsingOTPEmail() { return mIsUsingOTPEmail; }
    public boolean isUsingLink() { return mIsUsingLink; }
    public boolean isUsingGoogle() { return mIsUsingGoogle; }
    public boolean isUsingMicrosoft() { return mIsUsingMicrosoft; }
    public boolean isUsingApple() { return mIsUsingApple; }
    /**
     * Holds only the digits of the PhoneNumMasked value, because endElement strips every run of
     * non-digits; for example "***-***-1234" gives "1234", and a null or empty value gives an
     * empty string.
     */
    public String getMaskedPhoneNumber() { return mMaskedPhoneNumber; }
    /**
     * Set from SupportMessage after Common.decodeXmlString, with surrounding whitespace trimmed.
     */
    public String getSupportMessage() { return mSupportMessage; }
    public boolean isUsingRPV3() { return mIsUsingRPV3; }
    //endregion

    //region WebServiceUtil overrides
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);

        // equalsIgnoreCase matches the whole name, so PhoneEncrypted and PhoneMasked do not open a
        // record; a second Phone start before the first one closes replaces the unclosed record.
        if (localName.equalsIgnoreCase("Phone"))
            mCurrentPhone = new PhoneInfo();
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        // The branches below take the closing element's value from the inherited mCurrentValue.
        super.endElement(uri, localName, qName);

        // Boolean.parseBoolean gives true only for "true" in any letter case; any other text,
        // empty or null, gives false, so an unexpected value turns the option off.
        if (localName.equalsIgnoreCase("IsUsingY1"))
            mIsUsingEvremexOne = Boolean.parseBoolean(mCurrentValue);

        else if (localName.equalsIgnoreCase("Y1LoginUrl")) {
            // If decoding throws, the error is only printed and mY1LoginUrl keeps its prior value,
            // which is empty after the reset in verifyUsername.
            try {
                mY1LoginUrl = Common.decodeXmlString(mCurrentValue);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        else if (localName.equalsIgnoreCase("isUsingOTPSMS"))
            mIsUsingOTPSMS = Boolean.parseBoolean(mCurrentValue);

        else if (localName.equalsIgnoreCase("isUsingOTPSMSNew"))
            mIsUsingOTPSMSNew = Boolean.parseBoolean(mCurrentValue);

        else if (localName.equalsIgnoreCase("PhoneEncrypted")) {
            // The null check drops phone fields that appear outside a Phone element; a null value
            // is stored as an empty string and surrounding whitespace is trimmed.
            if (mCurrentPhone != null)
                mCurrentPhone.phoneEncrypted = mCurrentValue != null ? mCurrentValue.trim() : "";
        }

        else if (localName.equalsIgnoreCase("PhoneMasked")) {
            if (mCurrentPhone != null)
                mCurrentPhone.phoneMasked = mCurrentValue != null ? mCurrentValue.trim() : "";
        }

        else if (localName.equalsIgnoreCase("Phone")) {
            // Closing a Phone appends the filled record and clears mCurrentPhone, so later phone
            // fields cannot change a record that is already in the list.
            if (mCurrentPhone != null) {
                mPhones.add(mCurrentPhone);
                mCurrentPhone = null;
            }
        }

        else if (localName.equalsIgnoreCase("isUsingOTPEmail"))
            mIsUsingOTPEmail = Boolean.parseBoolean(mCurrentValue);

        else if (localName.equalsIgnoreCase("isUsingLink"))
            mIsUsingLink = Boolean.parseBoolean(mCurrentValue);

        else if (localName.equalsIgnoreCase("isUsingGoogle"))
            mIsUsingGoogle = Boolean.parseBoolean(mCurrentValue);

        else if (localName.equalsIgnoreCase("isUsingMicrosoft"))
            mIsUsingMicrosoft = Boolean.parseBoolean(mCurrentValue);

        else if (localName.equalsIgnoreCase("isUsingApple"))
            mIsUsingApple = Boolean.parseBoolean(mCurrentValue);

        else if (localName.equalsIgnoreCase("PhoneNumMasked"))
            mMaskedPhoneNumber = mCurrentValue != null && !mCurrentValue.isEmpty() ? mCurrentValue.replaceAll("\\D+","") : "";

        else if (localName.equalsIgnoreCase("SupportMessage"))
            mSupportMessage = Common.decodeXmlString(mCurrentValue).trim();

        else if (localName.equalsIgnoreCase("isUsingRPV3")) {
        }
    }

    /**
     * Holds one phone entry from the reply; a field stays null unless its child element appears
     * inside the Phone element. It is Serializable with a fixed serialVersionUID so it can be
     * written with Java serialization.
     */
    public static class PhoneInfo implements Serializable {
        private static final long serialVersionUID = 1L;

        public String phoneMasked;
        public String phoneEncrypted;
    }
    //endregion

    //region Web method
    public void verifyUsername(Context ctx, String username) throws Exception {
        // With no Context nothing is reset or sent, so the fields keep the results of any earlier
        // call.
        if (ctx == null)
            return;

        // Reset the public properties
        Common.ACCESS_TOKEN = "";
        // These resets run before the request so that an empty reply, or an exception from
        // httpPost, leaves them at their defaults rather than at an earlier account's values.
        mIsUsingEvremexOne = false;
        mIsUsingRPV3 = false;
        mIsUsingOTPSMSNew = false;
        mY1LoginUrl = "";
        // Clearing is needed because endElement only appends; without it, phones from an earlier
        // reply would stay in the list.
        mPhones.clear();

        // Reset the verification code flag
        SharedPreferences mySharedPreferences = ctx.getSharedPreferences(ctx.getString(R.string.pref_key), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = mySharedPreferences.edit();
        editor.putBoolean(ctx.getString(R.string.pref_key_is_using_verification_code), false);
        // commit writes synchronously, so the flag is stored as false before the network call
        // starts and stays false if the call fails.
        editor.commit();

        //Build the request parameters and send the request
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new NameValuePair("requestType", "VerifyUsername"));
        nameValuePairs.add(new NameValuePair("Email", username));
        String result = httpPost(ctx, nameValuePairs);

        // An empty reply skips parsing and leaves each reset field at its default.
        if (!result.isEmpty()) {
            // Load the response data from the XML response
            SAXParserFactory spf = SAXParserFactory.newInstance();
            // Namespace awareness makes the parser supply localName, which every branch in
            // startElement and endElement compares against.
            spf.setNamespaceAware(true);
            SAXParser sp = spf.newSAXParser();
            sp.parse(new InputSource(new StringReader(result)), (LoginVerifyUsernameWs) this);
        }
    }
    //endregion

    //region Private Members
    private PhoneInfo mCurrentPhone;
    private boolean mIsUsingEvremexOne = false;
    private boolean mIsUsingOTPSMS = false;
    private boolean mIsUsingOTPSMSNew = false;
    private boolean mIsUsingOTPEmail = false;
    private boolean mIsUsingLink = false;
    private boolean mIsUsingGoogle = false;
    private boolean mIsUsingMicrosoft = false;
    private boolean mIsUsingApple = false;
    private boolean mIsUsingRPV3 = false;
    private String mY1LoginUrl = "";
    private String mMaskedPhoneNumber = "";
    private String mSupportMessage = "";
    private final List<PhoneInfo> mPhones = new ArrayList<>();
    //endregion
}
