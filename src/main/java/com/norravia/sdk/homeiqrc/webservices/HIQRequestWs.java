package com.norravia.sdk.homeiqrc.webservices;

import android.content.Context;

import com.norravia.sdk.utils.Logger;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Sends HIQ-level API operations through the RC proxy web service.
 * 
 * Request format:
 * - requestType: HIQRequest (fixed)
 * - HIQRequestType: One of HIQ_REQUEST_TYPE_* constants
 * - HIQParams: JSON object as string
 * 
 * Response format:
 * - Status: Boolean indicating success/failure
 * - HIQData: JSON object as string containing the response data
 * - apiResponseMessage: Error message (if Status is false)
 */
public class HIQRequestWs extends WebServiceUtil {

    private static final String TAG = "HIQRequestWs";
    
    // Request types
    public static final String HIQ_REQUEST_TYPE_CHECK_BLE_SYNC_REQUIRED = "CheckBLESyncRequired";
    public static final String HIQ_REQUEST_TYPE_CHECK_RC_USER_HAS_UNIT_ACCESS = "CheckRCUserHasUnitAccess";
    public static final String HIQ_REQUEST_TYPE_GET_KEYHOLDERS = "GetKeyholders";
    public static final String HIQ_REQUEST_TYPE_REVOKE_VISITOR = "RevokeVisitor";
    public static final String HIQ_REQUEST_TYPE_ADD_VISITOR = "AddVisitor";
    public static final String HIQ_REQUEST_TYPE_RESEND_PIN = "ResendPin";
    public static final String HIQ_REQUEST_TYPE_GET_DEVICE_DATA = "GetDeviceData";
    
    private static final String REQUEST_TYPE = "HIQRequest";

    private boolean mSuccess = false;
    private String mHIQData = "";
    private String mApiResponseMessage = "";
    
    // Values parsed from the Type and MessageText response elements
    private String mMessageType = "";
    private String mMessageText = "";
    
    // Track if we're currently parsing HIQData section (may contain CDATA)
    private boolean mInHIQData = false;
    private StringBuilder mHIQDataBuilder = new StringBuilder();

    /**
     * Gets whether the request was successful.
     * @return true if Status was 'true' or '1' in the response
     */
    public boolean isSuccess() {
        return mSuccess;
    }

    /**
     * Gets the HIQData string from the response.
     * This is a JSON string that needs to be parsed based on the request type.
     * @return The HIQData JSON string, or empty string if none was received
     */
    public String getHIQData() {
        return mHIQData;
    }

    /**
     * Attempts to parse the HIQData string as a JSONObject.
     * @return JSONObject if parsing succeeds, null otherwise
     */
    public org.json.JSONObject getHIQDataAsJson() {
        try {
            if (mHIQData != null && !mHIQData.isEmpty()) {
                return new org.json.JSONObject(mHIQData);
            }
        } catch (Exception e) {
            Logger.e(TAG, "Error parsing HIQData as JSON: " + e.getMessage());
        }
        return null;
    }

    /**
     * Gets the API response message (error message when Status is false).
     * @return The API response message, or empty string if not set
     */
    public String getApiResponseMessage() {
        return mApiResponseMessage;
    }
    
    /**
     * Gets the message text from the response.
     * This is the error message when Status is false.
     * @return The message text, or empty string if not set
     */
    public String getMessageText() {
        return mMessageText;
    }
    
    /**
     * Extracts error message from the HIQData JSON Messages array.
     * @param hiqDataJson The JSONObject of the HIQData response
     * @return The error message from Messages array, or empty string if not found
     */
    private String extractErrorFromMessages(JSONObject hiqDataJson) {
        if (hiqDataJson == null) return "";
        
        JSONArray messages = hiqDataJson.optJSONArray("Messages");
        if (messages != null && messages.length() > 0) {
            JSONObject firstMessage = messages.optJSONObject(0);
            if (firstMessage != null) {
                return firstMessage.optString("Message", "");
            }
        }
        return "";
    }
    
    /**
     * Gets the error message with priority from multiple sources.
     * Priority: <ERROR> > Messages array > apiResponseMessage > MessageText > fallback
     * @param hiqDataJson The parsed HIQData JSONObject (may be null)
     * @param fallbackMessage The message to return if all other sources are empty
     * @return The best available error message
     */
    private String getBestErrorMessage(JSONObject hiqDataJson, String fallbackMessage) {
        // Priority 1: Check for <ERROR> element first (takes priority over all other messages)
        String errorMessage = getErrorMessage();
        if(errorMessage != null && !errorMessage.isEmpty()) {
            return errorMessage;
        }
        
        // Priority 2: Check Messages array in HIQData
        String messagesError = extractErrorFromMessages(hiqDataJson);
        if(!messagesError.isEmpty()) {
            return messagesError;
        }
        
        // Priority 3: Check apiResponseMessage
        if(mApiResponseMessage != null && !mApiResponseMessage.isEmpty()) {
            return mApiResponseMessage;
        }
        
        // Priority 4: Check MessageText
        if(mMessageText != null && !mMessageText.isEmpty()) {
            return mMessageText;
        }
        
        return fallbackMessage;
    }
    
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);
        if(localName.equalsIgnoreCase("HIQData")) {
            mInHIQData = true;
            mHIQDataBuilder = new StringBuilder();
        }
    }
    
    @Override
    public void characters(char[] ch, int start, int length) {
        super.characters(ch, start, length);
        // Accumulate characters if we're inside HIQData element (including CDATA)
        if(mInHIQData) {
            mHIQDataBuilder.append(ch, start, length);
        }
    }
    
    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);

        // Parse the Status boolean
        if(localName.equalsIgnoreCase("Status")) {
            mSuccess = mCurrentValue.equalsIgnoreCase("true") || mCurrentValue.equalsIgnoreCase("1");
        }
        else if(localName.equalsIgnoreCase("HIQData")) {
            // Capture the HIQData element content (may be CDATA or plain text)
            mInHIQData = false;
            mHIQData = mHIQDataBuilder.toString().trim();
            Logger.d(TAG, "HIQData received: " + mHIQData);
        }
        else if(localName.equalsIgnoreCase("apiResponseMessage")) {
            mApiResponseMessage = mCurrentValue != null ? mCurrentValue : "";
        }
        else if(localName.equalsIgnoreCase("Type")) {
            mMessageType = mCurrentValue != null ? mCurrentValue : "";
        }
        else if(localName.equalsIgnoreCase("MessageText")) {
            mMessageText = mCurrentValue != null ? mCurrentValue : "";
        }
    }

    /**
     * Sends an HIQRequest to the RC proxy web service.
     * 
     * @param context The Android context for network requests
     * @param hiqRequestType The HIQ request type constant (e.g., HIQ_REQUEST_TYPE_CHECK_BLE_SYNC_REQUIRED)
     * @param hiqParams The JSON parameters as a JSONObject
     * @throws Exception if the request fails
     */
    public void makeRequest(Context context, String hiqRequestType, JSONObject hiqParams) throws Exception {
        // Reset response values
        mSuccess = false;
        mHIQData = "";
        mApiResponseMessage = "";
        mMessageText = "";
        mHIQDataBuilder = new StringBuilder();

        // Setup web request
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new NameValuePair("requestType", REQUEST_TYPE));
        nameValuePairs.add(new NameValuePair("HIQRequestType", hiqRequestType));
        
        // Convert JSONObject to string for the web service
        String hiqParamsStr = hiqParams.toString();
        nameValuePairs.add(new NameValuePair("HIQParams", hiqParamsStr));

        List<NameValuePair> nameValuePairsFinal = setUsernamePassword(context, nameValuePairs);
        Logger.d(TAG, "Making HIQ request - Type: " + hiqRequestType + ", Params: " + hiqParamsStr);

        String responseData = httpPost(context, nameValuePairsFinal);
        
        // Parse the XML response
        if(responseData != null && responseData.length() > 0) {
            try {
                SAXParserFactory factory = SAXParserFactory.newInstance();
                factory.setNamespaceAware(true);
                SAXParser reader = factory.newSAXParser();
                reader.parse(new InputSource(new StringReader(responseData)), this);
            } catch(Exception e) {
                Logger.e(TAG, "Error parsing response: " + e.getMessage());
            }
        }

        if(mSuccess) {
            Logger.d(TAG, "HIQ request successful - Type: " + hiqRequestType + ", Data: " + mHIQData);
        } else {
            // Use apiResponseMessage if available, otherwise use MessageText
            String errorMsg = !mApiResponseMessage.isEmpty() ? mApiResponseMessage : mMessageText;
            Logger.w(TAG, "HIQ request failed - Type: " + hiqRequestType + ", Error: " + errorMsg);
        }
    }

    /**
     * Checks if BLE sync is required for this RC user.
     * This is a convenience method that uses the CheckBLESyncRequired request type.
     * 
     * @param context The Android context
     * @return BLESyncCheckResult containing:
     *         - isSyncRequired: true if BLE sync should be triggered
     *         - displayMessage: optional warning message (empty string if none)
     */
    public BLESyncCheckResult checkBLESyncRequired(Context context) {
        try {
            JSONObject params = new JSONObject();
            // CheckBLESyncRequired doesn't need any params; a placeholder entry is sent
            params.put("placeholder", "value");
            
            makeRequest(context, HIQ_REQUEST_TYPE_CHECK_BLE_SYNC_REQUIRED, params);
            
            // Check for <ERROR> element FIRST - this takes priority over all other messages
            String errorMessage = getErrorMessage();
            if(errorMessage != null && !errorMessage.isEmpty()) {
                Logger.e(TAG, "RC WS error in checkBLESyncRequired: " + errorMessage);
                // Return with isSyncRequired=false but include the error message for user display
                return new BLESyncCheckResult(false, errorMessage);
            }
            
            if(mSuccess) {
                // Parse the CDATA content from HIQData for CheckBLESyncRequired response
                JSONObject hiqDataObj = getHIQDataAsJson();
                
                if(hiqDataObj != null) {
                    // First check the Status field in the CDATA response
                    // If Status is false, there was an error - check Messages array for details
                    boolean cdataStatus = hiqDataObj.optBoolean("Status", true);
                    if(!cdataStatus) {
                        String cdataError = extractErrorFromMessages(hiqDataObj);
                        Logger.e(TAG, "CDATA Status false in checkBLESyncRequired: " + cdataError);
                        return new BLESyncCheckResult(false, cdataError);
                    }
                    
                    // Extract IsBLESyncRequired from CDATA
                    boolean isSyncRequired = hiqDataObj.optBoolean("IsBLESyncRequired", false);
                    String displayMessage = hiqDataObj.optString("DisplayMessage", "");
                    
                    return new BLESyncCheckResult(isSyncRequired, displayMessage);
                }
            }
        }
        catch(Exception e) {
            Logger.e(TAG, "Error checking BLE sync required: " + e.getMessage());
        }
        
        // Default: don't trigger sync on error
        return new BLESyncCheckResult(false, "");
    }

    /**
     * Result class for checkBLESyncRequired response.
     */
    public static class BLESyncCheckResult {
        /** Whether BLE sync should be triggered */
        public final boolean isSyncRequired;
        /** Warning message to display (may be empty) */
        public final String displayMessage;
        
        public BLESyncCheckResult(boolean isSyncRequired, String displayMessage) {
            this.isSyncRequired = isSyncRequired;
            this.displayMessage = displayMessage != null ? displayMessage : "";
        }
    }

    // ========================================================================
    // Visitor access management
    // ========================================================================

    /**
     * Checks if the current RC user has active access to the unit.
     * 
     * @param context The Android context
     * @return UserAccessCheckResult containing:
     *         - isUserActive: true if user has active access
     *         - displayMessage: error/status message from server
     */
    public UserAccessCheckResult checkRCUserHasUnitAccess(Context context) {
        try {
            JSONObject params = new JSONObject();
            // No parameters needed; a placeholder entry is sent
            params.put("placeholder", "value");
            
            makeRequest(context, HIQ_REQUEST_TYPE_CHECK_RC_USER_HAS_UNIT_ACCESS, params);
            
            // Check for <ERROR> element FIRST - this takes priority
            String errorMessage = getErrorMessage();
            if(errorMessage != null && !errorMessage.isEmpty()) {
                Logger.e(TAG, "RC WS error in checkRCUserHasUnitAccess: " + errorMessage);
                return new UserAccessCheckResult(true, errorMessage);
            }
            
            if(mSuccess) {
                JSONObject hiqDataObj = getHIQDataAsJson();
                if(hiqDataObj != null) {
                    boolean cdataStatus = hiqDataObj.optBoolean("Status", true);
                    if(!cdataStatus) {
                        String cdataError = extractErrorFromMessages(hiqDataObj);
                        Logger.e(TAG, "CDATA Status false in checkRCUserHasUnitAccess: " + cdataError);
                        return new UserAccessCheckResult(true, cdataError);
                    }
                    
                    boolean isUserActive = hiqDataObj.optBoolean("IsUserActive", true);
                    String displayMessage = hiqDataObj.optString("DisplayMessage", "");
                    
                    return new UserAccessCheckResult(isUserActive, displayMessage);
                }
            }
        }
        catch(Exception e) {
            Logger.e(TAG, "Error checking RC user unit access: " + e.getMessage());
        }
        
        // Default: assume active on error
        return new UserAccessCheckResult(true, "");
    }

    /**
     * Result class for checkRCUserHasUnitAccess response.
     */
    public static class UserAccessCheckResult {
        /** Whether the user has active access to the unit */
        public final boolean isUserActive;
        /** Message to display if user is not active (may be empty) */
        public final String displayMessage;
        
        public UserAccessCheckResult(boolean isUserActive, String displayMessage) {
            this.isUserActive = isUserActive;
            this.displayMessage = displayMessage != null ? displayMessage : "";
        }
    }

    /**
     * Gets the full keyholders list for the unit.
     * 
     * @param context The Android context
     * @return GetKeyholdersResult containing the JSON-serialized keyholders list
     */
    public GetKeyholdersResult getKeyholders(Context context) {
        try {
            JSONObject params = new JSONObject();
            // No parameters needed; a placeholder entry is sent
            params.put("placeholder", "value");
            
            makeRequest(context, HIQ_REQUEST_TYPE_GET_KEYHOLDERS, params);
            
            // Check for <ERROR> element FIRST - this takes priority
            String errorMessage = getErrorMessage();
            if(errorMessage != null && !errorMessage.isEmpty()) {
                Logger.e(TAG, "RC WS error in getKeyholders: " + errorMessage);
                return new GetKeyholdersResult(false, "", errorMessage);
            }
            
            if(mSuccess) {
                JSONObject hiqDataObj = getHIQDataAsJson();
                if(hiqDataObj != null) {
                    boolean cdataStatus = hiqDataObj.optBoolean("Status", false);
                    if(!cdataStatus) {
                        String cdataError = getBestErrorMessage(hiqDataObj, "Failed to get keyholders");
                        Logger.e(TAG, "CDATA Status false in getKeyholders: " + cdataError);
                        return new GetKeyholdersResult(false, "", cdataError);
                    }
                    
                    // Return the "Data" object as the keyholders JSON
                    JSONObject dataObj = hiqDataObj.optJSONObject("Data");
                    if(dataObj != null) {
                        return new GetKeyholdersResult(true, dataObj.toString(), "");
                    }
                    else {
                        Logger.w(TAG, "Data object not found in CDATA response");
                        return new GetKeyholdersResult(true, "{}", "");
                    }
                }
                else {
                    return new GetKeyholdersResult(false, "", "Invalid response format");
                }
            }
            
            String errorMsg = getBestErrorMessage(getHIQDataAsJson(), "Failed to get keyholders");
            return new GetKeyholdersResult(false, "", errorMsg);
        }
        catch(Exception e) {
            Logger.e(TAG, "Error getting keyholders: " + e.getMessage());
            return new GetKeyholdersResult(false, "", e.getMessage());
        }
    }

    /**
     * Result class for getKeyholders response.
     */
    public static class GetKeyholdersResult {
        /** Whether the operation succeeded */
        public final boolean success;
        /** JSON string of the keyholders list */
        public final String keyholdersJson;
        /** Error message if failed */
        public final String errorMessage;
        
        public GetKeyholdersResult(boolean success, String keyholdersJson, String errorMessage) {
            this.success = success;
            this.keyholdersJson = keyholdersJson != null ? keyholdersJson : "";
            this.errorMessage = errorMessage != null ? errorMessage : "";
        }
    }

    /**
     * Revokes a visitor access.
     * 
     * @param context The Android context
     * @param unitUserId The UnitUserId to revoke
     * @return RevokeVisitorResult with success status and message
     */
    public RevokeVisitorResult revokeVisitor(Context context, String unitUserId) {
        try {
            JSONObject params = new JSONObject();
            params.put("UnitUserId", unitUserId);
            
            makeRequest(context, HIQ_REQUEST_TYPE_REVOKE_VISITOR, params);
            
            // Check for <ERROR> element FIRST - this takes priority
            String errorMessage = getErrorMessage();
            if(errorMessage != null && !errorMessage.isEmpty()) {
                Logger.e(TAG, "RC WS error in revokeVisitor: " + errorMessage);
                return new RevokeVisitorResult(false, errorMessage);
            }
            
            if(mSuccess) {
                JSONObject hiqDataObj = getHIQDataAsJson();
                if(hiqDataObj != null) {
                    boolean cdataStatus = hiqDataObj.optBoolean("Status", false);
                    if(cdataStatus) {
                        return new RevokeVisitorResult(true, "Access revoked successfully");
                    }
                    else {
                        String cdataError = getBestErrorMessage(hiqDataObj, "Failed to revoke access");
                        Logger.e(TAG, "CDATA Status false in revokeVisitor: " + cdataError);
                        return new RevokeVisitorResult(false, cdataError);
                    }
                }
                else {
                    return new RevokeVisitorResult(true, "Access revoked successfully");
                }
            }
            
            String errorMsg = getBestErrorMessage(getHIQDataAsJson(), "Failed to revoke access");
            return new RevokeVisitorResult(false, errorMsg);
        }
        catch(Exception e) {
            Logger.e(TAG, "Error revoking visitor access: " + e.getMessage());
            return new RevokeVisitorResult(false, e.getMessage());
        }
    }

    /**
     * Result class for revokeVisitor response.
     */
    public static class RevokeVisitorResult {
        /** Whether the operation succeeded */
        public final boolean success;
        /** User-friendly message to display */
        public final String message;
        
        public RevokeVisitorResult(boolean success, String message) {
            this.success = success;
            this.message = message != null ? message : "";
        }
    }

    /**
     * Adds a new visitor access.
     * 
     * @param context The Android context
     * @param name Guest full name
     * @param email Guest email address
     * @param phoneNumber Guest phone number
     * @param startDate Access start date
     * @param endDate Access end date
     * @param is24Hrs Whether access is for 24 hours
     * @param isCustomSchedule Whether using custom weekly schedule
     * @param isLimitVisitorAccess Whether to limit visitor access
     * @param recurrenceType Recurrence type
     * @return AddVisitorResult with success status and message
     */
    public AddVisitorResult addVisitor(Context context, String name, String email, String phoneNumber, 
                                        String startDate, String endDate, boolean is24Hrs, 
                                        boolean isCustomSchedule, boolean isLimitVisitorAccess, 
                                        String recurrenceType) {
        return addVisitor(context, name, email, phoneNumber, startDate, endDate, is24Hrs, 
                isCustomSchedule, isLimitVisitorAccess, recurrenceType, null);
    }

    /**
     * Adds or updates a visitor access.
     * When unitUserId is null or empty: Creates a new guest.
     * When unitUserId is provided: Updates the existing guest.
     * 
     * @param context The Android context
     * @param name Guest full name
     * @param email Guest email address
     * @param phoneNumber Guest phone number
     * @param startDate Access start date
     * @param endDate Access end date
     * @param is24Hrs Whether access is for 24 hours
     * @param isCustomSchedule Whether using custom weekly schedule
     * @param isLimitVisitorAccess Whether to limit visitor access
     * @param recurrenceType Recurrence type
     * @param unitUserId The id of the guest to update. Null/empty for new guest.
     * @return AddVisitorResult with success status and message
     */
    public AddVisitorResult addVisitor(Context context, String name, String email, String phoneNumber, 
                                        String startDate, String endDate, boolean is24Hrs, 
                                        boolean isCustomSchedule, boolean isLimitVisitorAccess, 
                                        String recurrenceType, String unitUserId) {
        try {
            JSONObject params = new JSONObject();
            params.put("Name", name);
            params.put("Email", email);
            params.put("PhoneNumber", phoneNumber);
            params.put("StartDate", startDate);
            params.put("EndDate", endDate);
            params.put("Is24Hrs", is24Hrs);
            params.put("IsCustomSchedule", isCustomSchedule);
            params.put("IsLimitVisitorAccess", isLimitVisitorAccess);
            params.put("RecurrenceType", recurrenceType);
            
            // Only include UnitUserId if provided (for update operation)
            boolean isUpdate = unitUserId != null && !unitUserId.isEmpty();
            if(isUpdate) {
                params.put("UnitUserId", unitUserId);
            }
            
            makeRequest(context, HIQ_REQUEST_TYPE_ADD_VISITOR, params);
            
            // Use appropriate success/failure messages based on operation
            String successMessage = isUpdate ? "Guest updated successfully" : "Guest added successfully";
            String failureMessage = isUpdate ? "Failed to update guest" : "Failed to add guest";
            
            // Check for <ERROR> element FIRST - this takes priority
            String errorMessage = getErrorMessage();
            if(errorMessage != null && !errorMessage.isEmpty()) {
                Logger.e(TAG, "RC WS error in addVisitor: " + errorMessage);
                return new AddVisitorResult(false, errorMessage);
            }
            
            if(mSuccess) {
                JSONObject hiqDataObj = getHIQDataAsJson();
                if(hiqDataObj != null) {
                    boolean cdataStatus = hiqDataObj.optBoolean("Status", false);
                    if(cdataStatus) {
                        return new AddVisitorResult(true, successMessage);
                    }
                    else {
                        String cdataError = getBestErrorMessage(hiqDataObj, failureMessage);
                        Logger.e(TAG, "CDATA Status false in addVisitor: " + cdataError);
                        return new AddVisitorResult(false, cdataError);
                    }
                }
                else {
                    return new AddVisitorResult(true, successMessage);
                }
            }
            
            String errorMsg = getBestErrorMessage(getHIQDataAsJson(), failureMessage);
            return new AddVisitorResult(false, errorMsg);
        }
        catch(Exception e) {
            Logger.e(TAG, "Error adding/updating visitor: " + e.getMessage());
            return new AddVisitorResult(false, e.getMessage());
        }
    }

    /**
     * Result class for addVisitor response.
     */
    public static class AddVisitorResult {
        /** Whether the operation succeeded */
        public final boolean success;
        /** User-friendly message to display */
        public final String message;
        
        public AddVisitorResult(boolean success, String message) {
            this.success = success;
            this.message = message != null ? message : "";
        }
    }

    // ========================================================================
    // Resend Pin
    // ========================================================================

    /**
     * Result class for resendPin response.
     */
    public static class ResendPinResult {
        /** Whether the operation succeeded */
        public final boolean success;
        /** User-friendly message to display */
        public final String message;
        
        public ResendPinResult(boolean success, String message) {
            this.success = success;
            this.message = message != null ? message : "";
        }
    }

    /**
     * Resends the PIN to a keyholder.
     * 
     * @param context The Android context
     * @param unitUserId The UnitUserId of the keyholder
     * @return ResendPinResult with success status and message
     */
    public ResendPinResult resendPin(Context context, String unitUserId) {
        try {
            JSONObject params = new JSONObject();
            params.put("UnitUserId", unitUserId);
            
            makeRequest(context, HIQ_REQUEST_TYPE_RESEND_PIN, params);
            
            // Check for <ERROR> element FIRST - this takes priority
            String errorMessage = getErrorMessage();
            if(errorMessage != null && !errorMessage.isEmpty()) {
                Logger.e(TAG, "RC WS error in resendPin: " + errorMessage);
                return new ResendPinResult(false, errorMessage);
            }
            
            if(mSuccess) {
                JSONObject hiqDataObj = getHIQDataAsJson();
                if(hiqDataObj != null) {
                    boolean cdataStatus = hiqDataObj.optBoolean("Status", false);
                    if(cdataStatus) {
                        return new ResendPinResult(true, "Request to resend pin submitted successfully.");
                    }
                    else {
                        String cdataError = getBestErrorMessage(hiqDataObj, "Failed to resend PIN");
                        Logger.e(TAG, "CDATA Status false in resendPin: " + cdataError);
                        return new ResendPinResult(false, cdataError);
                    }
                }
                else {
                    return new ResendPinResult(true, "Request to resend pin submitted successfully.");
                }
            }
            
            String errorMsg = getBestErrorMessage(getHIQDataAsJson(), "Failed to resend PIN");
            return new ResendPinResult(false, errorMsg);
        }
        catch(Exception e) {
            Logger.e(TAG, "Error resending PIN: " + e.getMessage());
            return new ResendPinResult(false, e.getMessage());
        }
    }

    // ========================================================================
    // GetDeviceData for BLE Lock Battery Information
    // ========================================================================

    /**
     * Result class for getDeviceData response.
     */
    public static class GetDeviceDataResult {
        /** Whether the operation succeeded */
        public final boolean success;
        /** List of BLE locks with their device data (including battery percentage) */
        public final java.util.List<LockDeviceData> lockData;
        /** Error message if failed */
        public final String errorMessage;
        
        public GetDeviceDataResult(boolean success, java.util.List<LockDeviceData> lockData, String errorMessage) {
            this.success = success;
            this.lockData = lockData != null ? lockData : new java.util.ArrayList<LockDeviceData>();
            this.errorMessage = errorMessage != null ? errorMessage : "";
        }
    }

    /**
     * Data class representing device data for a single BLE lock.
     */
    public static class LockDeviceData {
        /** HubLessLockId of the lock */
        public final String hubLessLockId;
        /** Device name */
        public final String deviceName;
        /** Battery percentage remaining, or null if not available */
        public final Float batteryPercentage;
        
        public LockDeviceData(String hubLessLockId, String deviceName, Float batteryPercentage) {
            this.hubLessLockId = hubLessLockId != null ? hubLessLockId : "";
            this.deviceName = deviceName != null ? deviceName : "";
            this.batteryPercentage = batteryPercentage;
        }
    }

    /**
     * Gets device data for all BLE locks associated with the unit.
     * This includes battery percentage information for each lock.
     * 
     * The HIQData JSON has the following structure:
     * {
     *   "Status": true,
     *   "Data": {
     *     "BLELocks": [
     *       {
     *         "HubLessLockId": "...",
     *         "DeviceName": "...",
     *         "Devicedata": [
     *           { "Name": "remainingPercentage", "Value": "..." }
     *         ]
     *       }
     *     ]
     *   }
     * }
     * 
     * @param context The Android context
     * @return GetDeviceDataResult containing list of LockDeviceData or error message
     */
    public GetDeviceDataResult getDeviceData(Context context) {
        try {
            // GetDeviceData accepts no parameters, use empty JSONObject
            JSONObject params = new JSONObject();
            
            makeRequest(context, HIQ_REQUEST_TYPE_GET_DEVICE_DATA, params);
            
            // Check for <ERROR> element FIRST - this takes priority
            String errorMessage = getErrorMessage();
            if(errorMessage != null && !errorMessage.isEmpty()) {
                Logger.e(TAG, "RC WS error in getDeviceData: " + errorMessage);
                return new GetDeviceDataResult(false, null, errorMessage);
            }
            
            if(mSuccess) {
                JSONObject hiqDataObj = getHIQDataAsJson();
                if(hiqDataObj != null) {
                    boolean cdataStatus = hiqDataObj.optBoolean("Status", false);
                    if(!cdataStatus) {
                        String cdataError = getBestErrorMessage(hiqDataObj, "Failed to get device data");
                        Logger.e(TAG, "CDATA Status false in getDeviceData: " + cdataError);
                        return new GetDeviceDataResult(false, null, cdataError);
                    }
                    
                    java.util.List<LockDeviceData> lockDataList = new java.util.ArrayList<LockDeviceData>();
                    
                    // Get the nested "Data" object
                    JSONObject dataObj = hiqDataObj.optJSONObject("Data");
                    if(dataObj != null) {
                        // Get the BLELocks array
                        JSONArray bleLocksArray = dataObj.optJSONArray("BLELocks");
                        if(bleLocksArray != null) {
                            for(int i = 0; i < bleLocksArray.length(); i++) {
                                JSONObject lockObj = bleLocksArray.optJSONObject(i);
                                if(lockObj == null) continue;
                                
                                // Extract HubLessLockId, DeviceName, and Devicedata array
                                String hubLessLockId = lockObj.optString("HubLessLockId", "");
                                String deviceName = lockObj.optString("DeviceName", "");
                                
                                // Extract remainingPercentage from Devicedata array
                                Float batteryPercentage = null;
                                JSONArray devicedataArray = lockObj.optJSONArray("Devicedata");
                                if(devicedataArray != null) {
                                    // Find the entry with Name == "remainingPercentage"
                                    for(int j = 0; j < devicedataArray.length(); j++) {
                                        JSONObject dataItem = devicedataArray.optJSONObject(j);
                                        if(dataItem != null) {
                                            String name = dataItem.optString("Name", "");
                                            if("remainingPercentage".equals(name)) {
                                                String valueStr = dataItem.optString("Value", "");
                                                try {
                                                    batteryPercentage = Float.parseFloat(valueStr);
                                                } catch(NumberFormatException e) {
                                                    Logger.w(TAG, "Could not parse battery percentage: " + valueStr);
                                                }
                                                break;
                                            }
                                        }
                                    }
                                }
                                
                                lockDataList.add(new LockDeviceData(hubLessLockId, deviceName, batteryPercentage));
                            }
                        }
                    }
                    
                    Logger.d(TAG, "GetDeviceData successful, found " + lockDataList.size() + " locks");
                    return new GetDeviceDataResult(true, lockDataList, "");
                }
                else {
                    // Empty or null response - return success with empty list
                    return new GetDeviceDataResult(true, new java.util.ArrayList<LockDeviceData>(), "");
                }
            }
            
            String errorMsg = getBestErrorMessage(getHIQDataAsJson(), "Failed to get device data");
            return new GetDeviceDataResult(false, null, errorMsg);
        }
        catch(Exception e) {
            Logger.e(TAG, "Error getting device data: " + e.getMessage());
            return new GetDeviceDataResult(false, null, e.getMessage());
        }
    }
}
