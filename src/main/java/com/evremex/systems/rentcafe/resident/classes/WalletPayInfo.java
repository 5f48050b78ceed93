/*
 * Holds the state of one wallet checkout in memory: per-card-type fees, payment amounts and
 * totals, which card types the wallet accepts, tokens, the processor's response fields and
 * receipts, and progress flags. Every field starts at a non-null default (empty strings, zero
 * amounts, false flags, empty collections and the Masterpass wallet type), so a fresh instance can
 * be read before anything is set. Each accessor only reads or overwrites its one field. Nothing
 * validates input, derives one value from another or enforces an order of calls. Callers fill it
 * in as the checkout proceeds and read it back later.
 */
package com.evremex.systems.rentcafe.resident.classes;

import com.evremex.systems.rentcafe.resident.utils.Common;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Mutable holder with no synchronization, so sharing one instance across threads needs
 * coordination outside this class.
 */
public class WalletPayInfo {
	private static final long serialVersionUID = 1L;

	/**
	 * The service fee flag and description are independent of the per-card fee amounts below:
	 * setting the flag true fills no fee, and fees can be nonzero while it is false.
	 */
	private boolean mIsServiceFeeRequired = false;
	private String mServiceFeeDescription = "";		// Description of service fee
	
	/**
	 * The fee, payment amount and total groups run in parallel, one slot per card type, and no
	 * method reads across them, so changing a fee never updates the matching total.
	 */
	private double mFeeAmex = 0;			// Service fee for Amex card
	private double mFeeVisa = 0;			// Service fee for Visa card
	private double mFeeMC = 0;				// Service fee for MasterCard
	private double mFeeDiners = 0;			// Service fee for Diners Club card
	private double mFeeDiscover = 0;		// Service fee for Discover card
	private double mFeeJcb = 0;				// Service fee for JCB card
	private double mFeeUnionPay = 0;		// Service fee for UnionPay

	// payment amount per card type
	private double mPaymentAmountAmex = 0;
	/**
	 * Amounts are doubles, so decimal sums carry binary rounding; for example 0.1 + 0.2 stored
	 * here reads back as 0.30000000000000004, not 0.3.
	 */
	private double mPaymentAmountVisa = 0;
	private double mPaymentAmountMC = 0;
	private double mPaymentAmountDiners = 0;
	private double mPaymentAmountDiscover = 0;
	private double mPaymentAmountJcb = 0;
	private double mPaymentAmountUnionPay = 0;

	// total amount per card type
	private double mTotalAmex = 0;
	/**
	 * Totals are stored, not derived: with a Visa payment amount of 100 and a Visa fee of 2.5 set,
	 * getTotalVisa still returns 0 until setTotalVisa(102.5) is called.
	 */
	private double mTotalVisa = 0;
	private double mTotalMC = 0;
	private double mTotalDiners = 0;
	private double mTotalDiscover = 0;
	private double mTotalJcb = 0;
	private double mTotalUnionPay = 0;
	
	// card type which is supported by wallet
	private boolean mIsVisaSupported = false;
	/**
	 * These flags start false, so a card type counts as unsupported until a caller sets it.
	 */
	private boolean mIsMCSupported = false;
	private boolean mIsAmexSupported = false;
	private boolean mIsDiscoverSupported = false;
	private boolean mIsJcbSupported = false;
	private boolean mIsUnionPaySupported = false;
	
	/**
	 * Starts as an empty map; keys and values are whatever callers put in, with no format checked
	 * here.
	 */
	private HashMap<String, String> mTokenList = new HashMap<String, String>();
	/**
	 * Unset tokens read back as empty strings, not null, unless a setter is passed null.
	 */
	private String mAuthenticationToken = "";
	private String mPaymentToken = "";
	private String mPaymentProcessorUrl = "";	// URL of the payment processor
	// response from payment processor
	private String mPpRequestId = "";
	/**
	 * Each processor response part is kept as a separate string exactly as set; this class neither
	 * parses nor checks them.
	 */
	private String mPpCompanyCode = "";
	private String mPpKeyVersion = "";
	private String mPpRequestToken = "";
	private String mPpResponse = "";
	private String mPpTimeStamp = "";
	// general response of the payment processor
	private String mPpStatus = "";
	/**
	 * The status code is held as a String, so comparisons need equals rather than numeric tests.
	 */
	private String mPpStatusCode = "";
	private String mPpMessage = "";
	/**
	 * The receipt list starts empty and becomes null only if setPpTransactions(null) is called.
	 */
	private ArrayList<WalletPayPaymentProcessorReceipt> mPpTransactions = new ArrayList<WalletPayPaymentProcessorReceipt>();
	
	private String mResPayLogId = "";
	private String mTrackingId = "";
	/**
	 * Defaults to Masterpass, so an instance whose type was never set reports Masterpass rather
	 * than no type.
	 */
	private Common.WalletPayType mWalletPayType = Common.WalletPayType.Masterpass;
	
	/**
	 * Does nothing beyond Object's constructor; every default comes from the field initializers
	 * above.
	 */
	public WalletPayInfo(){
		super();
	}

	public boolean isServiceFeeRequired() {
		return mIsServiceFeeRequired;
	}

	/**
	 * Stores the value as given; like every setter here, it has no range or null check.
	 */
	public void setServiceFeeRequired(boolean mIsServiceFeeRequired) {
		this.mIsServiceFeeRequired = mIsServiceFeeRequired;
	}

	public String getServiceFeeDescription() {
		return mServiceFeeDescription;
	}

	public void setServiceFeeDescription(String mServiceFeeDescription) {
		this.mServiceFeeDescription = mServiceFeeDescription;
	}

	public double getFeeAmex() {
		return mFeeAmex;
	}

	/**
	 * Accepts any double, including negative values or NaN, without checking.
	 */
	public void setFeeAmex(double mFeeAmex) {
		this.mFeeAmex = mFeeAmex;
	}

	public double getFeeVisa() {
		return mFeeVisa;
	}

	public void setFeeVisa(double mFeeVisa) {
		this.mFeeVisa = mFeeVisa;
	}

	public double getFeeMC() {
		return mFeeMC;
	}

	public void setFeeMC(double mFeeMC) {
		this.mFeeMC = mFeeMC;
	}

	public double getFeeDiners() {
		return mFeeDiners;
	}

	public void setFeeDiners(double mFeeDiners) {
		this.mFeeDiners = mFeeDiners;
	}

	public double getFeeDiscover() {
		return mFeeDiscover;
	}

	public void setFeeDiscover(double mFeeDiscover) {
		this.mFeeDiscover = mFeeDiscover;
	}

	public double getFeeJcb() {
		return mFeeJcb;
	}

	public void setFeeJcb(double mFeeJcb) {
		this.mFeeJcb = mFeeJcb;
	}

	public double getFeeUnionPay() {
		return mFeeUnionPay;
	}

	public void setFeeUnionPay(double mFeeUnionPay) {
		this.mFeeUnionPay = mFeeUnionPay;
	}

	public double getPaymentAmountAmex() {
		return mPaymentAmountAmex;
	}

	public void setPaymentAmountAmex(double mPaymentAmountAmex) {
		this.mPaymentAmountAmex = mPaymentAmountAmex;
	}

	public double getPaymentAmountVisa() {
		return mPaymentAmountVisa;
	}

	public void setPaymentAmountVisa(double mPaymentAmountVisa) {
		this.mPaymentAmountVisa = mPaymentAmountVisa;
	}

	public double getPaymentAmountMC() {
		return mPaymentAmountMC;
	}

	public void setPaymentAmountMC(double mPaymentAmountMC) {
		this.mPaymentAmountMC = mPaymentAmountMC;
	}

	public double getPaymentAmountDiners() {
		return mPaymentAmountDiners;
	}

	public void setPaymentAmountDiners(double mPaymentAmountDiners) {
		this.mPaymentAmountDiners = mPaymentAmountDiners;
	}

	public double getPaymentAmountDiscover() {
		return mPaymentAmountDiscover;
	}

	public void setPaymentAmountDiscover(double mPaymentAmountDiscover) {
		this.mPaymentAmountDiscover = mPaymentAmountDiscover;
	}

	public double getPaymentAmountJcb() {
		return mPaymentAmountJcb;
	}

	public void setPaymentAmountJcb(double mPaymentAmountJcb) {
		this.mPaymentAmountJcb = mPaymentAmountJcb;
	}

	public double getPaymentAmountUnionPay() {
		return mPaymentAmountUnionPay;
	}

	public void setPaymentAmountUnionPay(double mPaymentAmountUnionPay) {
		this.mPaymentAmountUnionPay = mPaymentAmountUnionPay;
	}

	public double getTotalAmex() {
		return mTotalAmex;
	}

	public void setTotalAmex(double mTotalAmex) {
		this.mTotalAmex = mTotalAmex;
	}

	public double getTotalVisa() {
		return mTotalVisa;
	}

	public void setTotalVisa(double mTotalVisa) {
		this.mTotalVisa = mTotalVisa;
	}

	public double getTotalMC() {
		return mTotalMC;
	}

	public void setTotalMC(double mTotalMC) {
		this.mTotalMC = mTotalMC;
	}

	public double getTotalDiners() {
		return mTotalDiners;
	}

	public void setTotalDiners(double mTotalDiners) {
		this.mTotalDiners = mTotalDiners;
	}

	public double getTotalDiscover() {
		return mTotalDiscover;
	}

	public void setTotalDiscover(double mTotalDiscover) {
		this.mTotalDiscover = mTotalDiscover;
	}

	public double getTotalJcb() {
		return mTotalJcb;
	}

	public void setTotalJcb(double mTotalJcb) {
		this.mTotalJcb = mTotalJcb;
	}

	public double getTotalUnionPay() {
		return mTotalUnionPay;
	}

	public void setTotalUnionPay(double mTotalUnionPay) {
		this.mTotalUnionPay = mTotalUnionPay;
	}

	/**
	 * Reads only the Visa flag; no method reports the supported card types as a set, so callers
	 * check each getter in turn.
	 */
	public boolean isVisaSupported() {
		return mIsVisaSupported;
	}

	public void setVisaSupported(boolean mIsVisaSupported) {
		this.mIsVisaSupported = mIsVisaSupported;
	}

	public boolean isMCSupported() {
		return mIsMCSupported;
	}

	public void setMCSupported(boolean mIsMCSupported) {
		this.mIsMCSupported = mIsMCSupported;
	}

	public boolean isAmexSupported() {
		return mIsAmexSupported;
	}

	public void setAmexSupported(boolean mIsAmexSupported) {
		this.mIsAmexSupported = mIsAmexSupported;
	}

	public boolean isDiscoverSupported() {
		return mIsDiscoverSupported;
	}

	public void setDiscoverSupported(boolean mIsDiscoverSupported) {
		this.mIsDiscoverSupported = mIsDiscoverSupported;
	}

	public boolean isJcbSupported() {
		return mIsJcbSupported;
	}

	public void setIsJcbSupported(boolean mIsJcbSupported) {
		this.mIsJcbSupported = mIsJcbSupported;
	}

	public boolean isUnionPaySupported() {
		return mIsUnionPaySupported;
	}

	public void setIsUnionPaySupported(boolean mIsUnionPaySupported) {
		this.mIsUnionPaySupported = mIsUnionPaySupported;
	}

	/**
	 * Returns the live map, not a copy: entries a caller adds or removes change this object's
	 * token list directly.
	 */
	public HashMap<String, String> getTokenList() {
		return mTokenList;
	}

	/**
	 * Keeps the caller's map reference, so later changes to that map show up here; passing null
	 * makes getTokenList return null.
	 */
	public void setTokenList(HashMap<String, String> mTokenList) {
		this.mTokenList = mTokenList;
	}

	public String getAuthenticationToken() {
		return mAuthenticationToken;
	}

	public void setAuthenticationToken(String mAuthenticationToken) {
		this.mAuthenticationToken = mAuthenticationToken;
	}

	public String getPaymentToken() {
		return mPaymentToken;
	}

	public void setPaymentToken(String mPaymentToken) {
		this.mPaymentToken = mPaymentToken;
	}

	public String getPaymentProcessorUrl() {
		return mPaymentProcessorUrl;
	}

	public void setPaymentProcessorUrl(String mPaymentProcessorUrl) {
		this.mPaymentProcessorUrl = mPaymentProcessorUrl;
	}

	public String getPpRequestId() {
		return mPpRequestId;
	}

	public void setPpRequestId(String mPpRequestId) {
		this.mPpRequestId = mPpRequestId;
	}

	public String getPpCompanyCode() {
		return mPpCompanyCode;
	}

	public void setPpCompanyCode(String mPpCompanyCode) {
		this.mPpCompanyCode = mPpCompanyCode;
	}

	public String getPpKeyVersion() {
		return mPpKeyVersion;
	}

	public void setPpKeyVersion(String mPpKeyVersion) {
		this.mPpKeyVersion = mPpKeyVersion;
	}

	public String getPpRequestToken() {
		return mPpRequestToken;
	}

	public void setPpRequestToken(String mPpRequestToken) {
		this.mPpRequestToken = mPpRequestToken;
	}

	public String getPpResponse() {
		return mPpResponse;
	}

	public void setPpResponse(String mPpResponse) {
		this.mPpResponse = mPpResponse;
	}

	public String getPpTimeStamp() {
		return mPpTimeStamp;
	}

	public void setPpTimeStamp(String mPpTimeStamp) {
		this.mPpTimeStamp = mPpTimeStamp;
	}

	public String getPpStatus() {
		return mPpStatus;
	}

	public void setPpStatus(String mPpStatus) {
		this.mPpStatus = mPpStatus;
	}

	public String getPpStatusCode() {
		return mPpStatusCode;
	}

	public void setPpStatusCode(String mPpStatusCode) {
		this.mPpStatusCode = mPpStatusCode;
	}

	public String getPpMessage() {
		return mPpMessage;
	}

	public void setPpMessage(String mPpMessage) {
		this.mPpMessage = mPpMessage;
	}

	/**
	 * Returns the live list, so adding receipts through it changes this object's state.
	 */
	public ArrayList<WalletPayPaymentProcessorReceipt> getPpTransactions() {
		return mPpTransactions;
	}

	/**
	 * Stores the given list reference without copying; null is accepted and then returned by
	 * getPpTransactions.
	 */
	public void setPpTransactions(
			ArrayList<WalletPayPaymentProcessorReceipt> mPpTransactions) {
		this.mPpTransactions = mPpTransactions;
	}

	public String getResPayLogId() {
		return mResPayLogId;
	}

	public void setResPayLogId(String mResPayLogId) {
		this.mResPayLogId = mResPayLogId;
	}

	public String getTrackingId() {
		return mTrackingId;
	}

	public void setTrackingId(String mTrackingId) {
		this.mTrackingId = mTrackingId;
	}

	public Common.WalletPayType getWalletPayType() {
		return mWalletPayType;
	}

	/**
	 * Null is accepted and replaces the Masterpass default.
	 */
	public void setWalletPayType(Common.WalletPayType mWalletPayType) {
		this.mWalletPayType = mWalletPayType;
	}

	// Progress of the wallet checkout: init done, config retrieved, cancelled. All start false.
	private boolean mIsWalletPayInitCompleted = false;
	/**
	 * The three progress flags are independent: setting cancelled does not reset init or config,
	 * and init can be marked complete before config is retrieved, so callers must check the
	 * combinations themselves.
	 */
	private boolean mIsWalletPayConfigRetrieved = false;
	private boolean mIsWalletPayCancelled = false;

	public boolean isWalletPayInitCompleted() {
		return mIsWalletPayInitCompleted;
	}

	/**
	 * Can also be set back to false. No method resets every flag at once, so reusing an instance
	 * for a new checkout means clearing each flag and field separately.
	 */
	public void setWalletPayInitCompleted(boolean isWalletPayInitCompleted) {
		this.mIsWalletPayInitCompleted = isWalletPayInitCompleted;
	}

	public boolean isWalletPayConfigRetrieved() {
		return mIsWalletPayConfigRetrieved;
	}

	public void setWalletPayConfigRetrieved(boolean isWalletPayConfigRetrieved) {
		this.mIsWalletPayConfigRetrieved = isWalletPayConfigRetrieved;
	}

	public boolean isWalletPayCancelled() {
		return mIsWalletPayCancelled;
	}

	/**
	 * Marking the checkout cancelled leaves amounts, tokens and receipts in place; only this flag
	 * changes.
	 */
	public void setWalletPayCancelled(boolean isWalletPayCancelled) {
		this.mIsWalletPayCancelled = isWalletPayCancelled;
	}

}
