/*
 * Loads the resident's saved payment accounts and the payment settings that go with them in one
 * GetPaymentAccounts call. Bank accounts, accounts under verification and cards are built from
 * repeated reply elements and sorted into separate lists. Repeated FinicityMessage and
 * FinicityWarning texts are decoded into two string lists, and every other setting is read by name
 * from the parsed reply by the getters. All six lists are reset at the start of the call and
 * filled while its reply is parsed.
 */
package com.evremex.systems.rentcafe.resident.webservices;

import android.content.Context;

import com.evremex.systems.rentcafe.resident.classes.BankAccount;
import com.evremex.systems.rentcafe.resident.classes.CreditCardAccount;
import com.evremex.systems.rentcafe.resident.utils.Common;

import java.util.ArrayList;

import org.xml.sax.SAXException;

/**
 * The resident's payment accounts and the payment settings around them (GetPaymentAccounts).
 * Reply: BankAccount{AccountId, AccountHolderName, AccountNumber, AccountNumberMasked,
 * AccountNumberUnmasked, AccountType, IsDefault, VerificationStatus, RejectReason,
 * VerificationDate, HasRequestedReset, RentCafeAccountId, BankName}* (accounts to pay with),
 * VerificationBankAccount{same}* (accounts under verification), Card{CardId, CardAssociation,
 * CardNumber, CardType (CreditCard/DebitCard), PPCreditCardInfoId}*, FinicityMessage*,
 * FinicityWarning*, and the flags and texts read by the getters below.
 */
public class PaymentAccountsGetWs extends WebServiceUtil
{
    /**
     * The six lists are filled while the reply is parsed. The getters return them directly, so a
     * caller holding one sees it emptied and refilled by the next getPaymentAccounts.
     */
    private final ArrayList<BankAccount> mBankAccounts = new ArrayList<>();
    private final ArrayList<BankAccount> mBankAccountsForVerification = new ArrayList<>();
    private final ArrayList<CreditCardAccount> mCreditCardAccounts = new ArrayList<>();
    private final ArrayList<CreditCardAccount> mDebitCardAccounts = new ArrayList<>();
    private final ArrayList<String> mFinicityMessages = new ArrayList<>();
    private final ArrayList<String> mFinicityWarnings = new ArrayList<>();

    public PaymentAccountsGetWs()
    {
        addItemType("BankAccount", BankAccount::new, mBankAccounts::add);
        // Verification accounts use the same BankAccount class as payable accounts; only the
        // element name decides which list they join.
        addItemType("VerificationBankAccount", BankAccount::new, mBankAccountsForVerification::add);
        addItemType("Card", CreditCardAccount::new, card -> {
            // A card whose type is DebitCard goes to the debit list; every other type, a
            // CreditCard or a null type alike, lands in the credit list.
            if (card.getCardType() == Common.PaymentType.DebitCard)
                mDebitCardAccounts.add(card);
            else
                mCreditCardAccounts.add(card);
        });
    }

    public void getPaymentAccounts(Context context) throws Exception
    {
        // All six lists are reset here because every sink and endElement only append to them.
        mBankAccounts.clear();
        mBankAccountsForVerification.clear();
        mCreditCardAccounts.clear();
        mDebitCardAccounts.clear();
        mFinicityMessages.clear();
        mFinicityWarnings.clear();
        send(context, request("GetPaymentAccounts"));
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException
    {
        // super runs first, and mCurrentValue is then read for the element just closed.
        super.endElement(uri, localName, qName);
        // Every FinicityMessage or FinicityWarning element adds one decoded entry, an empty
        // element included, unlike the CustomNarrative handling in PaymentConfigGetWs.
        if (localName.equalsIgnoreCase("FinicityMessage"))
            mFinicityMessages.add(decodeNarrative(mCurrentValue));
        else if (localName.equalsIgnoreCase("FinicityWarning"))
            mFinicityWarnings.add(decodeNarrative(mCurrentValue));
    }

    public ArrayList<BankAccount> getBankAccounts() { return mBankAccounts; }
    public ArrayList<BankAccount> getBankAccountForVerificationStatus() { return mBankAccountsForVerification; }
    public ArrayList<CreditCardAccount> getCreditCardAccounts() { return mCreditCardAccounts; }
    public ArrayList<CreditCardAccount> getDebitCardAccounts() { return mDebitCardAccounts; }
    public ArrayList<String> getFinicityMessages() { return mFinicityMessages; }
    public ArrayList<String> getFinicityWarnings() { return mFinicityWarnings; }

    /**
     * From here each getter reads a single named value of the last parsed reply. Texts for display
     * go through getNarrative; ids and URLs go through getValue, and flags and counts through
     * getBoolean or getInt.
     */
    public String getCustomNarrative() { return getNarrative("CustomNarrative"); }
    public String getWIPSNumber() { return getValue("WIPSNumber"); }
    public String getWIPSProvider() { return getValue("WIPSProvider"); }
    public String getWIPSUrl() { return getValue("WIPSUrl"); }
    public boolean isVPUnderMaintenance() { return getBoolean("IsVPUnderMaintenance"); }
    public boolean isPaymentUnderMaintenance() { return getBoolean("IsPaymentUnderMaintenance"); }
    public boolean isCardPaymentUnderMaintenance() { return getBoolean("IsCardPaymentUnderMaintenance"); }
    public String getVPMaintenanceMessage() { return getNarrative("VPMaintenanceMessage"); }
    public String getPaymentMaintenanceMessage() { return getNarrative("PaymentMaintenanceMessage"); }
    public String getCardPaymentMaintenanceMessage() { return getNarrative("CardPaymentMaintenanceMessage"); }
    public boolean isAddBankRecurringPaymentEnabled() { return getBoolean("IsAddBankRecurringPaymentEnabled"); }
    public boolean isUsingFinicity() { return getBoolean("IsUsingFinicity"); }
    public String getFinicityErrorMessage() { return getNarrative("FinicityErrorMessage"); }
    public boolean isUsingVerification() { return getBoolean("IsUsingVerification"); }
    /**
     * The number of verification attempts allowed, parsed from the reply as an int.
     */
    public int getMaxVerifyAttempts() { return getInt("MaxVerifyAttempts"); }
    public String getFAQs() { return getNarrative("FAQs"); }
    public String getFAQTutorialVideoUrl() { return getValue("FAQTutorialVideoUrl"); }
    public String getResetAlreadyRequested() { return getNarrative("ResetAlreadyRequested"); }
    public String getResetRequestSuccess() { return getNarrative("ResetRequestSuccess"); }
    public String getMaxAttemptsHitAlert() { return getNarrative("MaxAttemptsHitAlert"); }
    public String getMaxAttemptsHitWithResetAlert() { return getNarrative("MaxAttemptsHitWithResetAlert"); }
    public String getAttemptsNotes() { return getNarrative("AttemptsNotes"); }
    public boolean canAddBankAccountForRefund() { return getBoolean("CanAddBankAccountForRefund"); }
    public boolean isUsingDualVerification() { return getBoolean("IsUsingDualVerification"); }
    public String getDualVerificationInstantMessage() { return getNarrative("DualVerificationInstantMessage"); }
    public String getDualVerificationManualMessage() { return getNarrative("DualVerificationManualMessage"); }
}
