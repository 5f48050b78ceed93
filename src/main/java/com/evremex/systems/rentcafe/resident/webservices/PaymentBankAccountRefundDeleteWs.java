/*
 * Deletes a bank account saved for refunds by posting DeleteBankAccountForRefund with the account
 * id and the resident's credentials. Any non-empty reply is then parsed with the base class's SAX
 * handling.
 */
package com.evremex.systems.rentcafe.resident.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.classes.BankAccountForRefund;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

public class PaymentBankAccountRefundDeleteWs extends WebServiceUtil
{

    public PaymentBankAccountRefundDeleteWs()
    {
        super();
    }

    public void deleteBankAccountForRefund(Activity activity,
                                           BankAccountForRefund ba) throws Exception
    {
        List<NameValuePair> valuePairs;

        valuePairs = new ArrayList<>();

        valuePairs.add(new NameValuePair("requestType", "DeleteBankAccountForRefund"));
        // The refund account id is a long, so it is formatted with Long.toString, unlike the int
        // ids sent by the other bank account requests.
        valuePairs.add(new NameValuePair("AccountId", Long.toString(ba.getAccountId())));

        valuePairs = setUsernamePassword(activity, valuePairs);

        String xml = httpPost(activity, valuePairs);
        if (xml.length() > 0)
        {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true);

            spf.newSAXParser().parse(new InputSource(new StringReader(xml)), this);
        }
    }
}
