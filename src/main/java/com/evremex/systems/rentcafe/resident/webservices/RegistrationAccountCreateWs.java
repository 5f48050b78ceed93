package com.evremex.systems.rentcafe.resident.webservices;

import android.content.Context;

import com.evremex.systems.rentcafe.resident.utils.Common;

import java.util.List;
import java.util.Map;

/**
 * Creates the account of a new user at the chosen property (RegisterResident, no session), on the
 * server of the chosen country. Parameters: PropertyId, the registration form's fields by name
 * (FirstName, LastName, Email, PhoneNumber, DateOfBirth, RegistrationCode, ApartmentNumber),
 * Password and VerificationCode (the phone code, where the property verifies the phone). Reply:
 * Username.
 */
public class RegistrationAccountCreateWs extends WebServiceUtil
{
    public void createAccount(Context context, Common.WebServiceServerCountry country, int propertyId, Map<String, String> fields, String verificationCode) throws Exception
    {
        List<NameValuePair> parameters = request("RegisterResident");
        parameters.add(new NameValuePair("PropertyId", Integer.toString(propertyId)));
        for (Map.Entry<String, String> field : fields.entrySet())
            parameters.add(new NameValuePair(field.getKey(), field.getValue()));
        parameters.add(new NameValuePair("VerificationCode", verificationCode != null ? verificationCode : ""));
        parse(httpPost(context, country, parameters));
    }
}
