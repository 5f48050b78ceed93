package com.evremex.systems.rentcafe.resident.webservices;

import android.content.Context;

import java.util.List;

/**
 * Starts a sign-in step of a method (ProcessMFARequest): sends the one-time code by text or
 * e-mail, or the sign-in link. Parameters: username, LoginMethod, Payload (optional). No session
 * is sent; the reply carries only an Error when it failed.
 */
public class LoginMFAProcessRequestWs extends WebServiceUtil
{
    public void processMFARequest(Context context, String username, String method, String payload) throws Exception
    {
        List<NameValuePair> parameters = request("ProcessMFARequest");
        parameters.add(new NameValuePair("username", username != null ? username : ""));
        parameters.add(new NameValuePair("LoginMethod", method != null ? method : ""));
        if (payload != null)
            parameters.add(new NameValuePair("Payload", payload));
        send(context, parameters, false);
    }
}
