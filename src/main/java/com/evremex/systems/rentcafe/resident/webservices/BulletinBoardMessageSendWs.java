package com.evremex.systems.rentcafe.resident.webservices;

import android.content.Context;

import com.evremex.systems.rentcafe.resident.classes.BulletinBoardMessage;

import java.util.List;

/**
 * Sends the resident's direct message to the author of a bulletin-board post or comment
 * (SendBulletinBoardMessage). Parameters: RecipientPmUserExIdEncrypted, Message.
 */
public class BulletinBoardMessageSendWs extends WebServiceUtil
{
    public void sendMessage(Context context, BulletinBoardMessage message) throws Exception
    {
        List<NameValuePair> parameters = request("SendBulletinBoardMessage");
        parameters.add(new NameValuePair("RecipientPmUserExIdEncrypted", message.getAuthorPmUserExIdEncrypted() != null ? message.getAuthorPmUserExIdEncrypted() : ""));
        parameters.add(new NameValuePair("Message", message.getMessage() != null ? message.getMessage() : ""));
        send(context, parameters);
    }
}
