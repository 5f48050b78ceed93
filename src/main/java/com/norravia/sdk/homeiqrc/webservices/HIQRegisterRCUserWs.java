/*
 * Registers a device key with a notification token by posting a parameter list (request type, both
 * values, then credentials from setUsernamePassword) through httpPost and parsing the XML reply.
 * The reply is run through a SAX parser with this object as the handler, so endElement fills the
 * result fields as each element closes. Callers invoke registerRCUser first; isSuccess and the
 * message getters then reflect that call's reply.
 */
package com.norravia.sdk.homeiqrc.webservices;

import android.content.Context;

import com.norravia.sdk.utils.Logger;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Web service implementation for the HIQRegisterRCUser API request.
 * This request registers the DeviceKey together with a NotificationToken.
 */
public class HIQRegisterRCUserWs extends WebServiceUtil {
    // Web service method
    private static final String REQUEST_TYPE = "HIQRegisterRCUser";
    private static final String TAG = "HIQRegisterRCUserWs";

    /**
     * Stays false unless a Status element closes with text "true" or "1" in any letter case.
     */
    private boolean mSuccess = false;
    private String mApiResponseMessage = "";
    private String mMessageType = "";
    private String mMessageText = "";

    public boolean isSuccess() {
        return mSuccess;
    }

    public String getApiResponseMessage() {
        return mApiResponseMessage;
    }

    public String getMessageText() {
        return mMessageText;
    }

    /**
     * Elements are matched on localName, which is only filled because registerRCUser makes the
     * parser namespace-aware.
     */
    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);
        
        // Handle response elements
        if (localName.equalsIgnoreCase("Status")) {
            // <Status>
            mSuccess = mCurrentValue.equalsIgnoreCase("true") || mCurrentValue.equalsIgnoreCase("1");
        } else if (localName.equalsIgnoreCase("apiResponseMessage")) {
            // <apiResponseMessage>
            mApiResponseMessage = mCurrentValue != null ? mCurrentValue : "";
        } else if (localName.equalsIgnoreCase("Type")) {
            // <Type>
            mMessageType = mCurrentValue != null ? mCurrentValue : "";
        } else if (localName.equalsIgnoreCase("MessageText")) {
            // <MessageText>
            mMessageText = mCurrentValue != null ? mCurrentValue : "";
        }
    }

    /**
     * Register the user's device key with its notification token
     * @param context    Application context
     * @param deviceKey  The device key
     * @param notificationToken The notification token
     */
    public void registerRCUser(Context context, String deviceKey, String notificationToken) throws Exception {
        // Reset state
        mSuccess = false;
        // Cleared on each call so a reused instance never reports the previous reply's result.
        mApiResponseMessage = "";
        mMessageText = "";

        List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new NameValuePair("requestType", REQUEST_TYPE));
        // Null inputs are sent as empty values rather than left out of the request.
        params.add(new NameValuePair("DeviceKey", deviceKey != null ? deviceKey : ""));
        params.add(new NameValuePair("NotificationToken", notificationToken != null ? notificationToken : ""));

        // The credentialed list returned by setUsernamePassword replaces params and is what gets
        // posted.
        params = setUsernamePassword(context, params);

        Logger.d(TAG, "Registering RC user - DeviceKey: " + deviceKey);

        // An exception from httpPost is not caught here and propagates to the caller.
        String sResponse = httpPost(context, params);
        // A null or empty reply skips parsing, so mSuccess keeps its reset value of false.
        if (sResponse != null && sResponse.length() > 0) {
            SAXParserFactory factory = null;
            try {
                factory = SAXParserFactory.newInstance();
                factory.setNamespaceAware(true);
                SAXParser parser = factory.newSAXParser();
                StringReader reader = new StringReader(sResponse);
                parser.parse(new InputSource(reader), this);
            } catch (Exception e) {
                // Parse errors are only logged; fields keep whatever was set before the error and
                // the method does not throw.
                Logger.e(TAG, "Error parsing response: " + e.getMessage());
            }
        }

        if (mSuccess) {
            Logger.d(TAG, "RC user registration successful: " + mMessageText);
        } else {
            // Prefers apiResponseMessage and falls back to MessageText when it is empty, e.g. an
            // empty apiResponseMessage with MessageText "Invalid key" logs "Invalid key".
            Logger.w(TAG, "RC user registration failed: " + (mApiResponseMessage.isEmpty() ? mMessageText : mApiResponseMessage));
        }
    }
}
