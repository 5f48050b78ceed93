/*
 * Deletes a saved bank account on the server by posting DeleteBankAccount with the account id and
 * the resident's credentials. Any non-empty reply is then parsed with the base class's SAX
 * handling.
 */
package com.evremex.systems.rentcafe.resident.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.classes.BankAccount;
import com.evremex.systems.rentcafe.resident.utils.Common;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

public class PaymentBankAccountDeleteWs extends WebServiceUtil
{

    public PaymentBankAccountDeleteWs()
    {
        super();
    }

    public void deleteBankAccount(Activity activity,
                                         BankAccount ba) throws Exception
    {
        List<NameValuePair> valuePairs;

        valuePairs = new ArrayList<>();

        valuePairs.add(new NameValuePair("requestType", "DeleteBankAccount"));
        valuePairs.add(new NameValuePair("AccountId", Integer.toString(ba.getAccountId())));

        // RentCafeAccountId is sent only when the account still needs submission for verification
        // and that id is non-null and non-empty. In every other case the request carries AccountId
        // alone.
        if (ba.getVerificationStatus() == Common.PaymentBankVerificationStatus.NeedsSubmission) {
           if (ba.getRentCafeAccountId() != null && ba.getRentCafeAccountId().length() > 0) {
              valuePairs.add(new NameValuePair("RentCafeAccountId", ba.getRentCafeAccountId()));
           }
        }

        valuePairs = setUsernamePassword(activity, valuePairs);

        String xml = httpPost(activity, valuePairs);
        // An empty reply skips parsing. Exceptions from the post or the parser reach the caller.
        if (xml.length() > 0)
        {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true);

            spf.newSAXParser().parse(new InputSource(new StringReader(xml)), this);
        }
    }
}
