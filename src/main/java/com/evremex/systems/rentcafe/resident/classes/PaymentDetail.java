/*
 * Holds the whole state of one payment: the unpaid charges being paid, the amount, option and
 * type, the chosen bank, card or third-party account, prepayment, extra-fee and reward-point
 * figures, status flags, and credit/debit support flags for each card network. Almost every member
 * is a plain field with a getter and setter. The only logic is in the two
 * setPaymentAccountDescription overloads, which flatten a chosen account into a '#'-separated
 * string, and in the null guard on the reward pay-methods setter. Because the class is
 * Serializable, writing an instance also writes its charge list and any selected account objects.
 */
package com.evremex.systems.rentcafe.resident.classes;

import com.evremex.systems.rentcafe.resident.utils.Common;

import java.io.Serializable;
import java.util.ArrayList;

public class PaymentDetail implements Serializable {

    /**
     * Fixed version id; if it changes, instances serialized before the change fail to deserialize
     * with InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The getter returns this same list and the setter keeps the caller's list reference, so
     * changes made through either one change this object's charges. After a setter call with null,
     * the getter returns null.
     */
    private ArrayList<UnpaidCharge> mUnpaidCharges = new ArrayList<UnpaidCharge>();
    public ArrayList<UnpaidCharge> getUnpaidCharges() { return mUnpaidCharges; }
    public void setUnpaidCharges(ArrayList<UnpaidCharge> unpaidCharges) { mUnpaidCharges = unpaidCharges; }

    /**
     * No validation: any value is stored as given, whether negative or larger than the charges'
     * total.
     */
    private double mPaymentAmount = 0d;
    public double getPaymentAmount() { return mPaymentAmount; }
    public void setPaymentAmount(double amount) { mPaymentAmount = amount; }

    /**
     * These fields have no initializer, so option and type stay null until set, unlike the String
     * fields, which start empty.
     */
    private Common.PaymentOption mPaymentOption;
    public Common.PaymentOption getPaymentOption() { return mPaymentOption; }
    public void setPaymentOption(Common.PaymentOption option) { mPaymentOption = option; }

    /**
     * Separate from the card's own type: when choosing CC or DB, setPaymentAccountDescription
     * reads selectedCardAccount.getCardType(), not this field.
     */
    private Common.PaymentType mPaymentType;
    public Common.PaymentType getPaymentType() { return mPaymentType; }
    public void setPaymentType(Common.PaymentType type) { mPaymentType = type; }

    /**
     * Like the other String fields, this one starts as "" but its setter stores whatever it gets,
     * null included. Only setPayMethodsEnabledForRewardPayment turns null back into "".
     */
    private String mPaymentAccountId = "";
    public String getPaymentAccountId() { return mPaymentAccountId; }
    public void setPaymentAccountId(String id) { mPaymentAccountId = id; }

    private String mPaymentAccountType = "";
    public String getPaymentAccountType() { return mPaymentAccountType; }
    public void setPaymentAccountType(String type) { mPaymentAccountType = type; }

    private String mPaymentAccountNumber = "";
    public String getPaymentAccountNumber() { return mPaymentAccountNumber; }
    public void setPaymentAccountNumber(String number) { mPaymentAccountNumber = number; }

    private String mPaymentAccountEmail = "";
    public String getPaymentAccountEmail() { return mPaymentAccountEmail; }
    public void setPaymentAccountEmail(String email) { mPaymentAccountEmail = email; }

    /**
     * Only the two overloads below write this field. Nothing here refreshes it when the selected
     * bank or card account changes, so callers have to set the account and the description
     * separately.
     */
    private String mPaymentAccountDescription = "";
    public String getPaymentAccountDescription() { return mPaymentAccountDescription; }
    /**
     * Produces accountId#holderName#ACH; for example, account id 7 and holder "H" give "7#H#ACH".
     * A null account leaves the builder empty, which clears any earlier description to "".
     */
    public void setPaymentAccountDescription(BankAccount selectedBankAccount) {
        StringBuilder payAccountDescription = new StringBuilder();
        if (selectedBankAccount != null) {
            payAccountDescription.append(selectedBankAccount.getAccountId());
            payAccountDescription.append("#");
            payAccountDescription.append(selectedBankAccount.getAccountHolderName());
            // The fixed ACH tag sets bank descriptions apart from card descriptions, whose third
            // part is CC or DB.
            payAccountDescription.append("#ACH");
        }
        mPaymentAccountDescription = payAccountDescription.toString();
    }
    /**
     * Produces cardId#association number#CC-or-DB#association, with the association appearing
     * twice. For example, id 7, association "A", number "1234" and a credit type give "7#A
     * 1234#CC#A". A null card clears the description to "".
     */
    public void setPaymentAccountDescription(CreditCardAccount selectedCardAccount) {
        StringBuilder payAccountDescription = new StringBuilder();
        if (selectedCardAccount != null) {
            payAccountDescription.append(selectedCardAccount.getCardId());
            payAccountDescription.append("#");
            payAccountDescription.append(selectedCardAccount.getCardAssociation());
            payAccountDescription.append(" ");
            payAccountDescription.append(selectedCardAccount.getCardNumber());
            payAccountDescription.append("#");
            // Only PaymentType.CreditCard maps to CC; every other card type, null included, is
            // written as DB.
            payAccountDescription.append(selectedCardAccount.getCardType() == Common.PaymentType.CreditCard ? "CC" : "DB");
            payAccountDescription.append("#");
            payAccountDescription.append(selectedCardAccount.getCardAssociation());
        }
        mPaymentAccountDescription = payAccountDescription.toString();
    }

    /**
     * The prepayment values are independent fields. Nothing here checks mPrepaymentAmountToPay
     * against mPrepaymentAmount or mMaxPrepaymentAmount, or reads mIsPrepaymentAllowed before they
     * are set.
     */
    private String mPrepaymentAccountId = "";
    public String getPrepaymentAccountId() { return mPrepaymentAccountId; }
    public void setPrepaymentAccountId(String id) { mPrepaymentAccountId = id; }

    private String mPrepaymentChargeCodeId = "";
    public String getPrepaymentChargeCodeId() { return mPrepaymentChargeCodeId; }
    public void setPrepaymentChargeCodeId(String id) { mPrepaymentChargeCodeId = id; }

    private double mPrepaymentAmount = 0d;
    public double getPrepaymentAmount() { return mPrepaymentAmount; }
    public void setPrepaymentAmount(double amount) { mPrepaymentAmount = amount; }

    private double mPrepaymentAmountToPay = 0d;
    public double getPrepaymentAmountToPay() { return mPrepaymentAmountToPay; }
    public void setPrepaymentAmountToPay(double amount) { mPrepaymentAmountToPay = amount; }

    private String mExtraFeeDescription = "";
    public String getExtraFeeDescription() { return mExtraFeeDescription; }
    public void setExtraFeeDescription(String description) { mExtraFeeDescription = description; }

    private double mExtraFeeAmount = 0d;
    public double getExtraFeeAmount() { return mExtraFeeAmount; }
    public void setExtraFeeAmount(double amount) { mExtraFeeAmount = amount; }

    private String mExtraFeeText = "";
    public String getExtraFeeText() { return mExtraFeeText; }
    public void setExtraFeeText(String feePassThrough) { mExtraFeeText = feePassThrough; }

    private int mRoommateCount = 0;
    public int getRoommateCount() { return mRoommateCount; }
    public void setRoommateCount(int count) { mRoommateCount = count; }

    /**
     * The permission flags default to false, so a new instance allows neither prepayment nor
     * partial payment until a caller sets them.
     */
    private boolean mIsPrepaymentAllowed = false;
    public boolean isPrepaymentAllowed() { return mIsPrepaymentAllowed; }
    public void setIsPrepaymentAllowed(boolean isPrepaymentAllowed) { mIsPrepaymentAllowed = isPrepaymentAllowed; }

    private boolean mIsPartialPaymentAllowed = false;
    public boolean isPartialPaymentAllowed() { return mIsPartialPaymentAllowed; }
    public void setIsPartialPaymentAllowed(boolean isPartialPaymentAllowed) { mIsPartialPaymentAllowed = isPartialPaymentAllowed; }

    private boolean mIsPP2Fee = false;
    public boolean isPP2Fee() { return mIsPP2Fee; }
    public void setIsPP2Fee(boolean isPP2Fee) { mIsPP2Fee = isPP2Fee; }

    private String mReceiptId = "";
    public String getReceiptId() { return mReceiptId; }
    public void setReceiptId(String receiptId) { mReceiptId=receiptId ; }

    private String mSoftDescriptor = "";
    public String getSoftDescriptor() { return mSoftDescriptor; }
    public void setSoftDescriptor(String softDescriptor) { mSoftDescriptor = softDescriptor; }

    private String mTransactionDetails = "";
    public String getTransactionDetails() { return mTransactionDetails; }
    public void setTransactionDetails(String transactiondetails) { mTransactionDetails = transactiondetails; }

    private double mMaxPrepaymentAmount = 0d;
    public double getMaxPrepaymentAmount() { return mMaxPrepaymentAmount; }
    public void setMaxPrepaymentAmount(double maxamount) { mMaxPrepaymentAmount=maxamount; }

    private String mConfirmationCustomNarrative = "";
    public String getConfirmationCustomNarrative() { return mConfirmationCustomNarrative; }
    public void setConfirmationCustomNarrative(String value) { mConfirmationCustomNarrative=value; }

    /**
     * The status flags are independent booleans, and nothing stops in-progress, cancelled and
     * declined from all being true at once, so code that reads them must decide which one wins.
     */
    private boolean mIsInProgress = false;
    public boolean isInProgress() { return mIsInProgress; }
    public void setInProgress(boolean isInProgress) { mIsInProgress = isInProgress; }

    private boolean mIsCancelled = false;
    public boolean isCancelled() { return mIsCancelled; }
    public void setIsCancelled(boolean value) { mIsCancelled = value; }

    private boolean mIsDeclined = false;
    public boolean isDeclined() { return mIsDeclined; }
    public void setIsDeclined(boolean value) { mIsDeclined = value; }

    /**
     * The checkout id is kept apart from the enabled flag; neither setter touches the other field.
     */
    private boolean mIsMasterpassEnabled = false;
    public boolean isMasterpassEnabled() { return mIsMasterpassEnabled; }
    public void setMasterpassEnabled(boolean isEnabled) { mIsMasterpassEnabled = isEnabled; }

    private String mMasterpassCheckoutId = "";
    public String getMasterpassCheckoutId() { return mMasterpassCheckoutId; }
    public void setMasterpassCheckoutId(String checkoutId) { mMasterpassCheckoutId = checkoutId; }

    private boolean mHasAutopaySetup = false;
    public boolean hasAutopaySetup() { return mHasAutopaySetup; }
    public void setHasAutopaySetup(boolean isSetup) { mHasAutopaySetup = isSetup; }

    private boolean mIsUsingPaymentAgent = false;
    public boolean isUsingPaymentAgent() { return mIsUsingPaymentAgent; }
    public void setIsUsingPaymentAgent(boolean isUsingAgent) { mIsUsingPaymentAgent = isUsingAgent; }

    private String mReferenceId = "";
    public String getReferenceId() { return mReferenceId; }
    public void setReferenceId(String referenceId) { mReferenceId = referenceId; }

    /**
     * Unlike the other int fields, this one starts at 1 instead of 0. Its setter takes any value
     * without a range check.
     */
    private int mRentDueDay = 1;
    public int getRentDueDay() { return mRentDueDay; }
    public void setRentDueDay(int dueDay) { mRentDueDay = dueDay; }

    /**
     * First of fourteen support flags, one credit and one debit flag for each of seven card
     * networks. All default to false, so a new instance reports no network as supported until each
     * flag is set.
     */
    private boolean mIsVisaCreditSupported = false;
    public boolean isVisaCreditSupported() { return mIsVisaCreditSupported; }
    public void setIsVisaCreditSupported(boolean isVisaCreditSupported) { mIsVisaCreditSupported = isVisaCreditSupported; }

    private boolean mIsVisaDebitSupported = false;
    public boolean isVisaDebitSupported() { return mIsVisaDebitSupported; }
    public void setIsVisaDebitSupported(boolean isVisaDebitSupported) { mIsVisaDebitSupported = isVisaDebitSupported; }

    private boolean mIsMasterCardCreditSupported = false;
    public boolean isMasterCardCreditSupported() { return mIsMasterCardCreditSupported; }
    public void setIsMasterCardCreditSupported(boolean isMasterCardCreditSupported) { mIsMasterCardCreditSupported = isMasterCardCreditSupported; }

    private boolean mIsMasterCardDebitSupported = false;
    public boolean isMasterCardDebitSupported() { return mIsMasterCardDebitSupported; }
    public void setIsMasterCardDebitSupported(boolean isMasterCardDebitSupported) { mIsMasterCardDebitSupported = isMasterCardDebitSupported; }

    private boolean mIsAmexCreditSupported = false;
    public boolean isAmexCreditSupported() { return mIsAmexCreditSupported; }
    public void setIsAmexCreditSupported(boolean isAmexCreditSupported) { mIsAmexCreditSupported = isAmexCreditSupported; }

    private boolean mIsAmexDebitSupported = false;
    public boolean isAmexDebitSupported() { return mIsAmexDebitSupported; }
    public void setIsAmexDebitSupported(boolean isAmexDebitSupported) { mIsAmexDebitSupported = isAmexDebitSupported; }

    private boolean mIsDiscoverCreditSupported = false;
    public boolean isDiscoverCreditSupported() { return mIsDiscoverCreditSupported; }
    public void setIsDiscoverCreditSupported(boolean isDiscoverCreditSupported) { mIsDiscoverCreditSupported = isDiscoverCreditSupported; }

    private boolean mIsDiscoverDebitSupported = false;
    public boolean isDiscoverDebitSupported() { return mIsDiscoverDebitSupported; }
    public void setIsDiscoverDebitSupported(boolean isDiscoverDebitSupported) { mIsDiscoverDebitSupported = isDiscoverDebitSupported; }

    private boolean mIsDinerCreditSupported = false;
    public boolean isDinerCreditSupported() { return mIsDinerCreditSupported; }
    public void setIsDinerCreditSupported(boolean isDinerCreditSupported) { mIsDinerCreditSupported = isDinerCreditSupported; }

    private boolean mIsDinerDebitSupported = false;
    public boolean isDinerDebitSupported() { return mIsDinerDebitSupported; }
    public void setIsDinerDebitSupported(boolean isDinerDebitSupported) { mIsDinerDebitSupported = isDinerDebitSupported; }

    private boolean mIsJcbCreditSupported = false;
    public boolean isJcbCreditSupported() { return mIsJcbCreditSupported; }
    public void setIsJcbCreditSupported(boolean isJcbCreditSupported) { mIsJcbCreditSupported = isJcbCreditSupported; }

    private boolean mIsJcbDebitSupported = false;
    public boolean isJcbDebitSupported() { return mIsJcbDebitSupported; }
    public void setIsJcbDebitSupported(boolean isJcbDebitSupported) { mIsJcbDebitSupported = isJcbDebitSupported; }

    private boolean mIsUnionPayCreditSupported = false;
    public boolean isUnionPayCreditSupported() { return mIsUnionPayCreditSupported; }
    public void setIsUnionPayCreditSupported(boolean isUnionPayCreditSupported) { mIsUnionPayCreditSupported = isUnionPayCreditSupported; }

    private boolean mIsUnionPayDebitSupported = false;
    public boolean isUnionPayDebitSupported() { return mIsUnionPayDebitSupported; }
    public void setIsUnionPayDebitSupported(boolean isUnionPayDebitSupported) { mIsUnionPayDebitSupported = isUnionPayDebitSupported; }

    /**
     * These four flags, all false by default, are stored and returned as given, and no code in
     * this class reads them.
     */
    private boolean mIsOregonRents = false;
    public boolean isOregonRents() { return mIsOregonRents; }
    public void setOregonRents(boolean value) { mIsOregonRents = value; }

    private boolean mIsMarylandRents = false;
    public boolean isMarylandRents() { return mIsMarylandRents; }
    public void setMarylandRents(boolean value) { mIsMarylandRents = value; }

    private boolean mIsFIFOReceipts = false;
    public boolean isFIFOReceipts() { return mIsFIFOReceipts; }
    public void setFIFOReceipts(boolean value) { mIsFIFOReceipts = value; }

    private boolean mIsPayNewestCharges = false;
    public boolean isPayNewestCharges() { return mIsPayNewestCharges; }
    public void setPayNewestCharges(boolean value) { mIsPayNewestCharges = value; }

    /**
     * The reward figures are stored as given. This class does not work out mRewardAmount from the
     * points and mRewardPointValue, or check mMinRewardPointsToRedeem, so callers must keep these
     * values consistent.
     */
    private int mRewardPointsExisting = 0;
    public int getRewardPointsExisting() { return mRewardPointsExisting; }
    public void setRewardPointsExisting(int existingRewardPoints) { mRewardPointsExisting = existingRewardPoints; }

    private int mRewardPointsForPayment = 0;
    public int getRewardPointsForPayment() { return mRewardPointsForPayment; }
    public void setRewardPointsForPayment(int pointsForPayment) { mRewardPointsForPayment = pointsForPayment; }

    private long mRewardUserId = 0;
    public long getRewardUserId() { return mRewardUserId; }
    public void setRewardUserId(long rewardUserId) { mRewardUserId = rewardUserId; }

    private double mRewardPointValue = 0d;
    public double getRewardPointValue() { return mRewardPointValue; }
    public void setRewardPointValue(double pointValue) { mRewardPointValue = pointValue; }

    private int mMinRewardPointsToRedeem = 0;
    public int getMinRewardPointsToRedeem() { return mMinRewardPointsToRedeem; }
    public void setMinRewardPointsToRedeem(int minPointsToRedeem) { mMinRewardPointsToRedeem = minPointsToRedeem; }

    private double mRewardAmount = 0d;
    public double getRewardAmount() { return mRewardAmount; }
    public void setRewardAmount(double rewardAmount) { mRewardAmount = rewardAmount; }

    private String mPayMethodsEnabledForRewardPayment = "";
    public String getPayMethodsEnabledForRewardPayment() { return mPayMethodsEnabledForRewardPayment; }
    /**
     * Turns null into "", and since the field also starts as "", the getter never returns null and
     * callers can use String methods on it without a null check.
     */
    public void setPayMethodsEnabledForRewardPayment(String rewardPaymentMethods) { mPayMethodsEnabledForRewardPayment = (rewardPaymentMethods == null ? "" : rewardPaymentMethods); }

    /**
     * The three selected accounts are independent: setting one neither clears the others nor
     * refreshes mPaymentAccountDescription. Java serialization writes whichever ones are non-null,
     * so their classes must be Serializable for that to succeed.
     */
    private BankAccount mSelectedBankAccount = null;
    public BankAccount getSelectedBankAccount() { return mSelectedBankAccount; }
    public void setSelectedBankAccount(BankAccount selectedBankAccount) { mSelectedBankAccount = selectedBankAccount; }

    private CreditCardAccount mSelectedCardAccount = null;
    public CreditCardAccount getSelectedCardAccount() { return mSelectedCardAccount; }
    public void setSelectedCardAccount(CreditCardAccount selectedCardAccount) { mSelectedCardAccount = selectedCardAccount; }

    private ThirdPartyPaymentAccount mSelectedThirdPartyAccount = null;
    public ThirdPartyPaymentAccount getSelectedThirdPartyAccount() { return mSelectedThirdPartyAccount; }
    public void setSelectedThirdPartyAccount(ThirdPartyPaymentAccount selectedThirdPartyAccount) { mSelectedThirdPartyAccount = selectedThirdPartyAccount; }

    /**
     * The getter is named skipDistribution() while the setter is setDoesSkipDistribution; both use
     * the same field.
     */
    private boolean mDoesSkipDistribution = false;
    public boolean skipDistribution() { return mDoesSkipDistribution; }
    public void setDoesSkipDistribution(boolean doesSkipDistribution) { mDoesSkipDistribution = doesSkipDistribution; }

    /**
     * This flag and mShouldShowPaymentChargeSelectInApp below are separate, and neither setter
     * changes the other.
     */
    private boolean mIsPayingSelectedCharges = false;
    public boolean isPayingSelectedCharges() { return mIsPayingSelectedCharges; }
    public void setPayingSelectedCharges(boolean isPayingSelectedCharges) { mIsPayingSelectedCharges = isPayingSelectedCharges; }

    private boolean mShouldShowPaymentChargeSelectInApp = false;
    public boolean shouldShowPaymentChargeSelectInApp() { return mShouldShowPaymentChargeSelectInApp; }
    public void setShouldShowPaymentChargeSelectInApp(boolean shouldShowPaymentChargeSelectInApp) { mShouldShowPaymentChargeSelectInApp = shouldShowPaymentChargeSelectInApp; }


}
