/*
 * Asks the server to make the given bank account the default by posting SaveDefaultBankAccount
 * with its id and the resident's credentials. The reply goes through the base class's SAX handling
 * only, since no element handlers are defined here.
 */
package com.evremex.systems.rentcafe.resident.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.classes.BankAccount;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

public class PaymentBankAccountDefaultWs extends WebServiceUtil
{

    public PaymentBankAccountDefaultWs()
    {
        super();
    }

    public void saveDefaultBankAccount(Activity activity, BankAccount bankAccount) throws Exception
    {
        List<NameValuePair> valuePairs;

        valuePairs = new ArrayList<>();

        valuePairs.add(new NameValuePair("requestType", "SaveDefaultBankAccount"));
        valuePairs.add(new NameValuePair("AccountId", Integer.toString(bankAccount.getAccountId())));

        valuePairs = setUsernamePassword(activity, valuePairs);

        String xml = httpPost(activity, valuePairs);
        // Parsing runs only for a non-empty reply. Exceptions from the request or the parser reach
        // the caller.
        if (xml.length() > 0)
        {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true);

            spf.newSAXParser().parse(new InputSource(new StringReader(xml)), this);
        }
    }
}
