/*
 * Builds one SendContactEmail request from a contact's name and address plus a subject and
 * message, then sends it.
 */
package com.evremex.systems.rentcafe.resident.webservices;

import android.content.Context;

import com.evremex.systems.rentcafe.resident.classes.ResidentContact;

import java.util.List;

/**
 * Sends the resident's e-mail to a property contact through the server (SendContactEmail).
 * Parameters: ContactName, ContactEmail, Subject, Message.
 */
public class ContactUsEmailSendWs extends WebServiceUtil
{
    public void sendEmail(Context context, ResidentContact contact, String subject, String message) throws Exception
    {
        List<NameValuePair> parameters = request("SendContactEmail");
        // Null fields are sent as empty strings; contact itself must not be null, since its
        // getters are called directly.
        parameters.add(new NameValuePair("ContactName", contact.getName() != null ? contact.getName() : ""));
        parameters.add(new NameValuePair("ContactEmail", contact.getEmail() != null ? contact.getEmail() : ""));
        parameters.add(new NameValuePair("Subject", subject != null ? subject : ""));
        parameters.add(new NameValuePair("Message", message != null ? message : ""));
        send(context, parameters);
    }
}
