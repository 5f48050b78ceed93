/*
 * Holds one bank payment account as plain fields with getters and setters: ids, holder and bank
 * names, three forms of the account number, type, default flag, verification status with its date
 * and reject reason, a reset flag, notes, and the transit, institution and country codes. Nothing
 * is computed or checked. Each string starts as "", the verification date as null, the type as
 * Checking and the status as NA.
 */
package com.evremex.systems.rentcafe.resident.classes;

import com.evremex.systems.rentcafe.resident.utils.Common;

import java.io.Serializable;
import java.util.Calendar;

/**
 * A resident's bank (ACH) payment account. The id is an int, as the payment screens pass it to
 * Integer.toString. The unmasked number is kept only for the current session.
 */
public class BankAccount implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The id is 0 until set; it is an int here while the refund account uses a long, so the two
     * ids cannot be swapped without a cast.
     */
    private int mAccountId = 0;
    public int getAccountId() { return mAccountId; }
    public void setAccountId(int accountId) { mAccountId = accountId; }

    private String mAccountHolderName = "";
    public String getAccountHolderName() { return mAccountHolderName; }
    public void setAccountHolderName(String accountHolderName) { mAccountHolderName = accountHolderName; }

    /**
     * The three number fields are kept apart, and nothing here copies one into another, so each
     * must be set on its own.
     */
    private String mAccountNumber = "";
    public String getAccountNumber() { return mAccountNumber; }
    public void setAccountNumber(String accountNumber) { mAccountNumber = accountNumber; }

    private String mAccountNumberMasked = "";
    public String getAccountNumberMasked() { return mAccountNumberMasked; }
    public void setAccountNumberMasked(String accountNumberMasked) { mAccountNumberMasked = accountNumberMasked; }

    private String mAccountNumberUnmasked = "";
    public String getAccountNumberUnmasked() { return mAccountNumberUnmasked; }
    public void setAccountNumberUnmasked(String accountNumberUnmasked) { mAccountNumberUnmasked = accountNumberUnmasked; }

    /**
     * A new account is Checking until the type is set, so a caller that never sets it gets
     * Checking rather than an empty value.
     */
    private Common.PaymentBankAccountType mAccountType = Common.PaymentBankAccountType.Checking;
    public Common.PaymentBankAccountType getAccountType() { return mAccountType; }
    public void setAccountType(Common.PaymentBankAccountType accountType) { mAccountType = accountType; }

    /**
     * The flag is stored per object; nothing here clears it on other accounts, so keeping a single
     * default among several is left to the code that sets it.
     */
    private boolean mIsDefault = false;
    public boolean isDefault() { return mIsDefault; }
    public void setIsDefault(boolean isDefault) { mIsDefault = isDefault; }

    /**
     * Status starts at NA and the verification date at null; the setters change them
     * independently, so a status can change without a date being recorded.
     */
    private Common.PaymentBankVerificationStatus mVerificationStatus = Common.PaymentBankVerificationStatus.NA;
    public Common.PaymentBankVerificationStatus getVerificationStatus() { return mVerificationStatus; }
    public void setVerificationStatus(Common.PaymentBankVerificationStatus verificationStatus) { mVerificationStatus = verificationStatus; }

    private String mRejectReason = "";
    public String getRejectReason() { return mRejectReason; }
    public void setRejectReason(String rejectReason) { mRejectReason = rejectReason; }

    private Calendar mVerificationDate = null;
    public Calendar getVerificationDate() { return mVerificationDate; }
    public void setVerificationDate(Calendar verificationDate) { mVerificationDate = verificationDate; }

    /**
     * Starts false and changes only through its setter.
     */
    private boolean mHasRequestedReset = false;
    public boolean hasRequestedReset() { return mHasRequestedReset; }
    public void setHasRequestedReset(boolean hasRequestedReset) { mHasRequestedReset = hasRequestedReset; }

    private String mRentCafeAccountId = "";
    public String getRentCafeAccountId() { return mRentCafeAccountId; }
    public void setRentCafeAccountId(String rentCafeAccountId) { mRentCafeAccountId = rentCafeAccountId; }

    private String mBankName = "";
    public String getBankName() { return mBankName; }
    public void setBankName(String bankName) { mBankName = bankName; }

    private String mNotes = "";
    public String getNotes() { return mNotes; }
    public void setNotes(String notes) { mNotes = notes; }

    /**
     * The transit and institution numbers and the country code are separate strings, each "" until
     * set; none is derived from the account number.
     */
    private String mTransitNumber = "";
    public String getTransitNumber() { return mTransitNumber; }
    public void setTransitNumber(String transitNumber) { mTransitNumber = transitNumber; }

    private String mInstitutionNumber = "";
    public String getInstitutionNumber() { return mInstitutionNumber; }
    public void setInstitutionNumber(String institutionNumber) { mInstitutionNumber = institutionNumber; }

    private String mCountryCode = "";
    public String getCountryCode() { return mCountryCode; }
    public void setCountryCode(String countryCode) { mCountryCode = countryCode; }

    public BankAccount() {
        super();
    }
}
