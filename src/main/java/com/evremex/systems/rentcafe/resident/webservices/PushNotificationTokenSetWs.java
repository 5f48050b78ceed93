package com.evremex.systems.rentcafe.resident.webservices;

import android.content.Context;

import java.util.List;

/**
 * Registers this device's push token for the signed-in resident (SetPushNotificationToken).
 * Parameters: Token, DeviceType=Android.
 */
public class PushNotificationTokenSetWs extends WebServiceUtil
{
    public void setPushNotificationToken(Context context, String token) throws Exception
    {
        List<NameValuePair> parameters = request("SetPushNotificationToken");
        parameters.add(new NameValuePair("Token", token != null ? token : ""));
        parameters.add(new NameValuePair("DeviceType", "Android"));
        send(context, parameters);
    }
}
