/*
 * Fetches one international bank account by id and copies the reply's fields onto a BankAccount
 * supplied by the caller. getInternationalPaymentAccount stores that object, posts the request and
 * parses the reply with this object as SAX handler, so endElement writes straight into the
 * caller's instance. The country code is not taken from the reply. It comes from the resident
 * profile and is applied when the BankAccount element closes.
 */
package com.evremex.systems.rentcafe.resident.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.classes.BankAccount;
import com.evremex.systems.rentcafe.resident.classes.ResidentProfile;
import com.evremex.systems.rentcafe.resident.utils.Common;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class PaymentAccountGetInternationalWs extends WebServiceUtil
{
    /**
     * Target of the parse and the same instance the caller passed in, so getBankAccount returns it
     * with the parsed values applied.
     */
    private BankAccount mBankAccount;
    private final Activity mActivity;

    public BankAccount getBankAccount()
    {
        return mBankAccount;
    }

    public PaymentAccountGetInternationalWs(Activity activity)
    {
        super();

        mActivity = activity;
    }

    @Override
    public void endElement(String uri, String localName, String qName)
            throws SAXException
    {
        super.endElement(uri, localName, qName);

        // The account id falls back to 0 when its text is not a valid integer.
        if (localName.equalsIgnoreCase("hMy"))
        {
            try
            {
                mBankAccount.setAccountId(Integer.parseInt(mCurrentValue));
            }
            catch (NumberFormatException ex)
            {
                mBankAccount.setAccountId(0);
            }
        }
        else if (localName.equalsIgnoreCase("sName"))
        {
            mBankAccount.setAccountHolderName(mCurrentValue);
        }
        else if (localName.equalsIgnoreCase("sTransit"))
        {
            mBankAccount.setTransitNumber(mCurrentValue);
        }
        else if (localName.equalsIgnoreCase("sAcct"))
        {
            // The raw account value is stored as both the unmasked and the displayed account
            // number.
            mBankAccount.setAccountNumberUnmasked(mCurrentValue);
            mBankAccount.setAccountNumber(mCurrentValue);
        }
        else if (localName.equalsIgnoreCase("bSavings"))
        {
            // Only the exact text 0 means checking. Any other value, including an empty string, is
            // treated as savings.
            if (mCurrentValue.equals("0"))
            {
                mBankAccount.setAccountType(Common.PaymentBankAccountType.Checking);
            }
            else
            {
                mBankAccount.setAccountType(Common.PaymentBankAccountType.Saving);
            }
        }
        else if (localName.equalsIgnoreCase("sBankName"))
        {
            mBankAccount.setBankName(mCurrentValue);
        }
        else if (localName.equalsIgnoreCase("sNotes"))
        {
            mBankAccount.setNotes(mCurrentValue);
        }
        else if (localName.equalsIgnoreCase("sInstitution"))
        {
            mBankAccount.setInstitutionNumber(mCurrentValue);
        }

        // country code is taken from the resident profile
        else if (localName.equalsIgnoreCase("BankAccount"))
        {
            ResidentProfile resident = Common.getResidentProfile(mActivity);
            mBankAccount.setCountryCode(resident.getCountryCode());
        }

    }

    /**
     * The passed account must already carry its id, because that id is sent as AccountId.
     * mBankAccount is assigned before parsing because endElement writes into it.
     */
    public void getInternationalPaymentAccount(BankAccount bankAccount) throws Exception
    {
        mBankAccount = bankAccount;

        List<NameValuePair> valuePairs;

        valuePairs = new ArrayList<>();

        valuePairs.add(new NameValuePair("requestType", "GetPayAccountInternational"));
        valuePairs.add(new NameValuePair("AccountId", Integer.toString(mBankAccount.getAccountId())));

        valuePairs = setUsernamePassword(mActivity, valuePairs);

        String xml = httpPost(mActivity, valuePairs);
        if (xml.length() > 0)
        {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true);

            spf.newSAXParser().parse(new InputSource(new StringReader(xml)), this);
        }
    }
}
