package com.evremex.systems.rentcafe.resident.webservices;

import android.content.Context;

import com.evremex.systems.rentcafe.resident.utils.Common;

import java.util.List;

/**
 * Saves a bank account entered in the app's own form (AddBankAccount). Parameters:
 * AccountHolderName, RoutingNumber, AccountNumber, AccountType (Checking/Saving). An Error reply
 * says why the bank account was refused.
 */
public class PaymentBankAccountAddWs extends WebServiceUtil
{
    public void addBankAccount(Context context, String holderName, String routingNumber, String accountNumber,
                               Common.PaymentBankAccountType accountType) throws Exception
    {
        List<NameValuePair> parameters = request("AddBankAccount");
        parameters.add(new NameValuePair("AccountHolderName", holderName));
        parameters.add(new NameValuePair("RoutingNumber", routingNumber));
        parameters.add(new NameValuePair("AccountNumber", accountNumber));
        parameters.add(new NameValuePair("AccountType", accountType.name()));
        send(context, parameters);
    }
}
