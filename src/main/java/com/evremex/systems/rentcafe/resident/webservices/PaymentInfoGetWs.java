/*
 * Fetches the account balances and payment settings with one GetAccountInfo request and holds the
 * parsed values for callers. accountInfoGet posts the request and, if the reply is not empty, runs
 * a namespace-aware SAX parser with this object as the handler. endElement maps each closing
 * element onto one field by its local name, and the getters return those fields. Each field starts
 * at zero, false or an empty string and changes only when the reply contains its element. Values
 * from an earlier call on the same object therefore remain when a later reply leaves them out.
 */
package com.evremex.systems.rentcafe.resident.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.utils.Common;
import com.evremex.systems.rentcafe.resident.utils.Formatter;

import java.io.StringReader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class PaymentInfoGetWs extends WebServiceUtil
{
    /**
     * The 0.0f literals are float values widened to double, so every balance starts at exactly 0.
     */
    private double mAccountBalance = 0.0f;
    private double mBalanceDue = 0.0f;
    private double mUtilityBalance = 0.0f;

    /**
     * Holds the monthly auto-pay total and flags from the reply. Some flags say whether one-time
     * or recurring payment is allowed for ACH, credit card and debit card. Others come from one
     * Allow...Payment element per external payment route.
     */
    private double mMonthlyAutoPayAmount = 0.0f;
    private boolean mIsOneTimeAchEnabled = false;
    private boolean mIsOneTimeCreditCardEnabled = false;
    private boolean mIsOneTimeDebitCardEnabled = false;
    private boolean mIsRecurringAchEnabled = false;
    private boolean mIsRecurringCreditCardEnabled = false;
    private boolean mIsRecurringDebitCardEnabled = false;
    private boolean mIsThirdPartyPaymentEnabled = false;
    private boolean mIsWorldPayEnabled = false;
    private boolean mIsSagePayEnabled = false;
    private boolean mIsPayPalEnabled = false;
    private boolean mIsCCAvenueEnabled = false;
    private boolean mIsEMSPAYEnabled = false;
    private boolean mIsUAEPGSEnabled = false;
    private boolean mIsMPGSEnabled = false;
    private boolean mShouldShowRecentActivity = false;

    /**
     * Set from the Is...PaymentAllowed elements, separately from the one-time and recurring flags
     * above.
     */
    private boolean mIsAchPaymentEnabled = false;
    private boolean mIsCreditCardPaymentEnabled = false;
    private boolean mIsDebitCardPaymentEnabled = false;

    /**
     * Set from the CanAddNew... elements, one for each account kind.
     */
    private boolean mCanAddBankAccount = false;
    private boolean mCanAddCreditCardAccount = false;
    private boolean mCanAddDebitCardAccount = false;

    /**
     * Set from the UsePaymentManager and UsePWIO elements.
     */
    private boolean mIsUsingPaymentManager = false;
    private boolean mIsUsingPWIO = false;

    /**
     * Holds the decoded text values and the show switches that go with BalanceDue and
     * UtilityBalance.
     */
    private String mCustomNarrative = "";
    private String mCurrencyCode = "";
    private boolean mShowBalanceDue = false;
    private boolean mShowUtilityBalance = false;

    public PaymentInfoGetWs()
    {
    }

    public double getAccountBalance()
    {
        return mAccountBalance;
    }

    public double getMonthlyAutoPayAmount()
    {
        return mMonthlyAutoPayAmount;
    }

    public boolean isOneTimeAchEnabled()
    {
        return mIsOneTimeAchEnabled;
    }

    public boolean isOneTimeCreditCardEnabled()
    {
        return mIsOneTimeCreditCardEnabled;
    }

    public boolean isOneTimeDebitCardEnabled()
    {
        return mIsOneTimeDebitCardEnabled;
    }

    public boolean isRecurringAchEnabled()
    {
        return mIsRecurringAchEnabled;
    }

    public boolean isRecurringCreditCardEnabled()
    {
        return mIsRecurringCreditCardEnabled;
    }

    public boolean isRecurringDebitCardEnabled()
    {
        return mIsRecurringDebitCardEnabled;
    }

    public boolean isThirdPartyPaymentEnabled()
    {
        return mIsThirdPartyPaymentEnabled;
    }

    public boolean isWorldPayEnabled()
    {
        return mIsWorldPayEnabled;
    }

    public boolean isSagePayEnabled()
    {
        return mIsSagePayEnabled;
    }

    public boolean isPayPalEnabled()
    {
        return mIsPayPalEnabled;
    }

    public boolean isCCAvenueEnabled()
    {
        return mIsCCAvenueEnabled;
    }

    public boolean isEMSPayEnabled()
    {
        return mIsEMSPAYEnabled;
    }

    public boolean isUAEPGSEnabled()
    {
        return mIsUAEPGSEnabled;
    }

    public boolean isMPGSEnabled()
    {
        return mIsMPGSEnabled;
    }

    public boolean isAchPaymentEnabled()
    {
        return mIsAchPaymentEnabled;
    }

    public boolean isCreditCardPaymentEnabled()
    {
        return mIsCreditCardPaymentEnabled;
    }

    public boolean isDebitCardPaymentEnabled()
    {
        return mIsDebitCardPaymentEnabled;
    }

    /**
     * The value comes from the IsResLedgerAllowed element.
     */
    public boolean shouldShowPaymentRecentActivity()
    {
        return mShouldShowRecentActivity;
    }

    public boolean canAddBankAccount()
    {
        return mCanAddBankAccount;
    }

    public boolean canAddCreditCardAccount()
    {
        return mCanAddCreditCardAccount;
    }

    public boolean canAddDebitCardAccount()
    {
        return mCanAddDebitCardAccount;
    }

    public boolean isUsingPaymentManager()
    {
        return mIsUsingPaymentManager;
    }

    public boolean isUsingPWIO()
    {
        return mIsUsingPWIO;
    }

    public String getCustomNarrative()
    {
        return mCustomNarrative;
    }

    /**
     * This value stays the same when decoding fails, unlike getCustomNarrative, which falls back
     * to an empty string.
     */
    public String getCurrencyCode()
    {
        return mCurrencyCode;
    }

    public double getBalanceDue()
    {
        return mBalanceDue;
    }

    public boolean showBalanceDue()
    {
        return mShowBalanceDue;
    }

    public double getUtilityBalance()
    {
            return mUtilityBalance;
    }

    public boolean showUtilityBalance()
    {
        return mShowUtilityBalance;
    }

    /**
     * Called by the SAX parser for each closing tag. Names are compared case-insensitively and any
     * element not listed is ignored. localName is filled only because accountInfoGet makes the
     * parser namespace aware.
     */
    public void endElement(String uri, String localName, String qName)
            throws SAXException
    {
        super.endElement(uri, localName, qName);

        if (localName.equalsIgnoreCase("AccountBalance"))
        {
            // A value that does not parse as a double, such as an empty element, becomes 0 instead
            // of stopping the parse. The monthly auto-pay, BalanceDue and UtilityBalance branches
            // below do the same.
            try
            {
                mAccountBalance = Double.parseDouble(mCurrentValue);
            }
            catch (NumberFormatException e)
            {
                mAccountBalance = 0.0f;
            }
        }
        else if (localName.equalsIgnoreCase("MonthlyAutoPays"))
        {
            try
            {
                mMonthlyAutoPayAmount = Double.parseDouble(mCurrentValue);
            }
            catch (NumberFormatException e)
            {
                mMonthlyAutoPayAmount = 0.0f;
            }
        }
        else if (localName.equalsIgnoreCase("IsACHOneTimeAllowed"))
        {
            // Boolean.parseBoolean gives true only for "true" in any letter case, so "1", "yes" or
            // an empty element give false. Every flag below except IsResLedgerAllowed is read the
            // same way.
            mIsOneTimeAchEnabled = Boolean.parseBoolean(mCurrentValue);
        }
        else if (localName.equalsIgnoreCase("IsACHRecurringAllowed"))
        {
            mIsRecurringAchEnabled = Boolean.parseBoolean(mCurrentValue);
        }
        else if (localName.equalsIgnoreCase("IsCCOneTimeAllowed"))
        {
            mIsOneTimeCreditCardEnabled = Boolean.parseBoolean(mCurrentValue);
        }
        else if (localName.equalsIgnoreCase("IsCCRecurringAllowed"))
        {
            mIsRecurringCreditCardEnabled = Boolean.parseBoolean(mCurrentValue);
        }
        else if (localName.equalsIgnoreCase("IsDBOneTimeAllowed"))
        {
            mIsOneTimeDebitCardEnabled = Boolean.parseBoolean(mCurrentValue);
        }
        else if (localName.equalsIgnoreCase("IsDBRecurringAllowed"))
        {
            mIsRecurringDebitCardEnabled = Boolean.parseBoolean(mCurrentValue);
        }
        else if (localName.equalsIgnoreCase("IsACHPaymentAllowed"))
        {
            mIsAchPaymentEnabled = Boolean.parseBoolean(mCurrentValue);
        }
        else if (localName.equalsIgnoreCase("IsCCPaymentAllowed"))
        {
            mIsCreditCardPaymentEnabled = Boolean.parseBoolean(mCurrentValue);
        }
        else if (localName.equalsIgnoreCase("IsDBPaymentAllowed"))
        {
            mIsDebitCardPaymentEnabled = Boolean.parseBoolean(mCurrentValue);
        }
        else if (localName.equalsIgnoreCase("IsResLedgerAllowed"))
        {
            // The resident ledger flag decides whether recent payment activity is shown.
            mShouldShowRecentActivity = Formatter.fromStringToBoolean(mCurrentValue);
        }
        else if (localName.equalsIgnoreCase("AllowThirdPartyPayment"))
        {
            mIsThirdPartyPaymentEnabled = Boolean.parseBoolean(mCurrentValue);
        }
        else if (localName.equalsIgnoreCase("AllowWorldPayPayment"))
        {
            mIsWorldPayEnabled = Boolean.parseBoolean(mCurrentValue);
        }
        else if (localName.equalsIgnoreCase("AllowSagePayPayment"))
        {
            mIsSagePayEnabled = Boolean.parseBoolean(mCurrentValue);
        }
        else if (localName.equalsIgnoreCase("AllowPayPalPayment"))
        {
            mIsPayPalEnabled = Boolean.parseBoolean(mCurrentValue);
        }
        else if (localName.equalsIgnoreCase("AllowCCAvenuePayment"))
        {
            mIsCCAvenueEnabled = Boolean.parseBoolean(mCurrentValue);
        }
        else if (localName.equalsIgnoreCase("AllowEMSPayment"))
        {
            mIsEMSPAYEnabled = Boolean.parseBoolean(mCurrentValue);
        }
        else if (localName.equalsIgnoreCase("AllowUAEPGSPayment"))
        {
            mIsUAEPGSEnabled = Boolean.parseBoolean(mCurrentValue);
        }
        else if (localName.equalsIgnoreCase("AllowMPGSPayment"))
        {
            mIsMPGSEnabled = Boolean.parseBoolean(mCurrentValue);
        }
        else if (localName.equalsIgnoreCase("CanAddNewACHAccount"))
        {
            mCanAddBankAccount = Boolean.parseBoolean(mCurrentValue);
        }
        else if (localName.equalsIgnoreCase("CanAddNewCreditCardAccount"))
        {
            mCanAddCreditCardAccount = Boolean.parseBoolean(mCurrentValue);
        }
        else if (localName.equalsIgnoreCase("CanAddNewDebitCardAccount"))
        {
            mCanAddDebitCardAccount = Boolean.parseBoolean(mCurrentValue);
        }
        else if (localName.equalsIgnoreCase("UsePaymentManager"))
        {
            mIsUsingPaymentManager = Boolean.parseBoolean(mCurrentValue);
        }
        else if (localName.equalsIgnoreCase("UsePWIO"))
        {
            mIsUsingPWIO = Boolean.parseBoolean(mCurrentValue);
        }
        else if (localName.equalsIgnoreCase("ShowBalanceDue"))
        {
            mShowBalanceDue = Boolean.parseBoolean(mCurrentValue);
        }
        else if (localName.equalsIgnoreCase("BalanceDue"))
        {
            // Whole names are compared, so a ShowBalanceDue element is handled by the branch above
            // and never reaches this parse.
            try
            {
                mBalanceDue = Double.parseDouble(mCurrentValue);
            }
            catch (NumberFormatException e)
            {
                mBalanceDue = 0.0f;
            }
        }
        else if (localName.equalsIgnoreCase("ShowUtilityBalance"))
        {
            mShowUtilityBalance = Boolean.parseBoolean(mCurrentValue);
        }
        else if (localName.equalsIgnoreCase("UtilityBalance"))
        {
            try
            {
                mUtilityBalance = Double.parseDouble(mCurrentValue);
            }
            catch (NumberFormatException e)
            {
                mUtilityBalance = 0.0f;
            }
        }
        else if (localName.equalsIgnoreCase("CustomNarrative"))
        {
            // The narrative is URL-decoded as UTF-8 and then turned into plain text by
            // Common.fromHtml; any exception leaves an empty string.
            try
            {
                mCustomNarrative = Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString();
            }
            catch (Exception e)
            {
                mCustomNarrative = "";
            }
        }
        else if (localName.equalsIgnoreCase("CurrencyCode"))
        {
            // The currency code is decoded the same way as the narrative. A failure only prints
            // the stack trace and leaves mCurrencyCode as it was, which is "" on a new object.
            try
            {
                mCurrencyCode = Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString();
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * The request pairs go through setUsernamePassword before httpPost. Exceptions from posting or
     * parsing reach the caller.
     */
    public void accountInfoGet(Activity activity)
            throws
                Exception
    {
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new NameValuePair("requestType", "GetAccountInfo"));

        String xml = httpPost(activity, setUsernamePassword(activity, nameValuePairs));

        // An empty reply skips parsing and leaves every field as it was.
        if (xml.length() > 0)
        {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true);

            SAXParser saxParser = spf.newSAXParser();

            // parse returns only after the whole reply has been handled, so the getters show this
            // reply once the call ends.
            saxParser.parse(new InputSource(new StringReader( xml )), this);
        }
    }
}
