package com.evremex.systems.rentcafe.resident.webservices;

import android.content.Context;

import java.util.List;

/**
 * Sends the resident's feedback about the app (SendFeedback). Parameter: Message.
 */
public class FeedbackSendWs extends WebServiceUtil
{
    public void sendFeedback(Context context, String message) throws Exception
    {
        List<NameValuePair> parameters = request("SendFeedback");
        parameters.add(new NameValuePair("Message", message != null ? message : ""));
        send(context, parameters);
    }
}
