package com.evremex.systems.rentcafe.resident.webservices;

import android.content.Context;

import com.evremex.systems.rentcafe.resident.utils.Common;

import java.util.List;

/**
 * Password reset (no session), on the server of the chosen country: ForgotPassword (Email) e-mails
 * a reset link carrying a key; ResetPassword (Key, NewPassword) sets the new password for that
 * key. Reply: Message, the text to show.
 */
public class ForgotPasswordWs extends WebServiceUtil
{
    public void sendResetLink(Context context, Common.WebServiceServerCountry country, String email) throws Exception
    {
        List<NameValuePair> parameters = request("ForgotPassword");
        parameters.add(new NameValuePair("Email", email));
        parse(httpPost(context, country, parameters));
    }

    public void setNewPassword(Context context, Common.WebServiceServerCountry country, String key, String newPassword) throws Exception
    {
        List<NameValuePair> parameters = request("ResetPassword");
        parameters.add(new NameValuePair("Key", key));
        parameters.add(new NameValuePair("NewPassword", newPassword));
        parse(httpPost(context, country, parameters));
    }

    public String getMessage()
    {
        return getNarrative("Message");
    }
}
