/*
 * Sends one BLE device event to a remote web service as name/value parameters and reads the XML
 * reply with SAX, using this object itself as the parse handler. logBLEDeviceEvent resets the
 * result fields, builds the parameters, adds credentials through setUsernamePassword, posts them
 * with httpPost, then parses the reply. During parsing, endElement copies the inherited
 * mCurrentValue into the result fields. logSuccess and logFailure only fix the status text.
 * Results live in instance fields, so the getters report the latest call, and an instance should
 * serve one call at a time.
 */
package com.norravia.sdk.homeiqrc.webservices;

import android.content.Context;

import com.norravia.sdk.homeiqrc.constants.BLEDeviceAction;
import com.norravia.sdk.utils.Logger;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Web service to log BLE device events.
 */
public class LogBLEDeviceEventsWs extends WebServiceUtil {
    private static final String TAG = "LogBLEDeviceEventsWs";
    private static final String REQUEST_TYPE = "LogBLEDeviceEvents";
    /**
     * Sent unchanged as the Source parameter on every request.
     */
    private static final String SOURCE = "1";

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

    @Override
    public void endElement(String uri, String localName, String name) throws SAXException {
        super.endElement(uri, localName, name);

        // Element names are compared ignoring case, and Status counts as success only for the text
        // "true" or "1"; "false", "0" or "yes" all leave it false.
        if (localName.equalsIgnoreCase("Status")) {
            mSuccess = mCurrentValue.equalsIgnoreCase("true") || mCurrentValue.equalsIgnoreCase("1");
        } else if (localName.equalsIgnoreCase("apiResponseMessage")) {
            // A null value is stored as "", so the isEmpty check in logBLEDeviceEvent never meets
            // null.
            mApiResponseMessage = mCurrentValue != null ? mCurrentValue : "";
        } else if (localName.equalsIgnoreCase("Type")) {
            mMessageType = mCurrentValue != null ? mCurrentValue : "";
        } else if (localName.equalsIgnoreCase("MessageText")) {
            mMessageText = mCurrentValue != null ? mCurrentValue : "";
        }
    }

    public void logBLEDeviceEvent(Context context, String deviceId, BLEDeviceAction action, String status, String statusMessage) throws Exception {
        // The reset keeps a missing or unparseable reply from reporting the previous call's
        // result.
        mSuccess = false;
        mApiResponseMessage = "";
        mMessageType = "";
        mMessageText = "";

        List<NameValuePair> nvps = new ArrayList<>();
        nvps.add(new NameValuePair("requestType", REQUEST_TYPE));
        // Null arguments are sent as empty strings so every parameter carries a value.
        nvps.add(new NameValuePair("DeviceId", deviceId != null ? deviceId : ""));
        nvps.add(new NameValuePair("ActionId", String.valueOf(action.getId())));
        nvps.add(new NameValuePair("ActionName", action.getName()));
        nvps.add(new NameValuePair("Source", SOURCE));
        nvps.add(new NameValuePair("Status", status != null ? status : ""));
        nvps.add(new NameValuePair("StatusMessage", statusMessage != null ? statusMessage : ""));

        // The list returned here, with credentials added, is what gets posted.
        List<NameValuePair> allParams = setUsernamePassword(context, nvps);

        Logger.d(TAG, "Logging BLE event: DeviceId=" + deviceId + ", Action=" + action.getName() + ", Status=" + status);

        String result = httpPost(context, allParams);

        // A null or empty reply skips parsing, leaving mSuccess false so the failure branch logs.
        if (result != null && result.length() > 0) {
            try {
                SAXParserFactory factory = SAXParserFactory.newInstance();
                // Namespace awareness makes the parser fill localName, which endElement matches
                // on.
                factory.setNamespaceAware(true);
                SAXParser parser = factory.newSAXParser();
                parser.parse(new InputSource(new StringReader(result)), this);
            } catch (Exception e) {
                Logger.e(TAG, "Error parsing response: " + e.getMessage());
            }
        }

        if (mSuccess) {
            Logger.d(TAG, "BLE event logged successfully: " + mMessageText);
        } else {
            // Prefers apiResponseMessage and falls back to MessageText when it is empty.
            Logger.w(TAG, "BLE event logging failed: " + (mApiResponseMessage.isEmpty() ? mMessageText : mApiResponseMessage));
        }
    }

    public void logSuccess(Context context, String deviceId, BLEDeviceAction action) throws Exception {
        logBLEDeviceEvent(context, deviceId, action, "Success", "");
    }

    public void logFailure(Context context, String deviceId, BLEDeviceAction action, String statusMessage) throws Exception {
        logBLEDeviceEvent(context, deviceId, action, "Failed", statusMessage);
    }
}
