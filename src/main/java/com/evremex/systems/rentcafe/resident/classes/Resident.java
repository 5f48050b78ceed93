/*
 * Holds one resident's profile as a mutable, serializable bean. It covers identifiers, name, lease
 * dates, address, email and three labelled phones, SMS and marketing consent values, up to four
 * vehicles, and many display and notification switches. Each setter stores its argument as given,
 * except the two double opt-in text setters, which turn null into an empty string; no setter
 * checks ranges or keeps two fields in step. clone builds a new Resident through the setters,
 * giving it its own Address and Vehicle objects from their clone methods while sharing the lease
 * Calendar objects. equals compares field by field, treating two null references as a match, and
 * hashCode mixes a subset of those same fields so equal residents hash alike.
 */
package com.evremex.systems.rentcafe.resident.classes;

import com.evremex.systems.rentcafe.resident.utils.Common;

import java.io.Serializable;
import java.util.Calendar;

public class Resident implements Serializable {

	/**
	 * Fixed stream version: serialized residents stay readable after compatible field changes,
	 * while changing this value makes older streams fail to deserialize with
	 * InvalidClassException. Serializing a Resident also writes its Address, Vehicle, Calendar and
	 * enum fields, so Address and Vehicle must themselves be serializable or writeObject throws
	 * NotSerializableException.
	 */
	private static final long serialVersionUID = 1L;
	
	// ////////////////////////////////////////////////////////////
	// Content Members
	// ////////////////////////////////////////////////////////////
	private String mResidentId = "";
	/**
	 * Like mResidentId above, these strings start as empty text rather than null; setters still
	 * accept null, and equals then treats null on both sides as a match.
	 */
	private String mPropertyId = "";
	private String mUnitId = "";
	private String mUnitCode = "";
	/**
	 * Plain int stored without a range check; it seeds hashCode, so it shifts the whole hash.
	 */
	private int mDueDay = 0;
	private String mFirstName = "";
	private String mLastName = "";
	/**
	 * Null until a lease date is set; the getters hand out this same Calendar and clone copies the
	 * reference, so changing it through one holder changes it for every Resident sharing it.
	 */
	private Calendar mLeaseFromDate = null;
	private Calendar mLeaseToDate = null;
	/**
	 * Starts as an empty Address, so getAddress returns non-null unless setAddress(null) is
	 * called; clone calls clone on it directly and so needs it non-null.
	 */
	private Address mAddress = new Address();
	private String mEmail = "";
	private String mPhone1 = "";
	private String mPhone2 = "";
	private String mPhone3 = "";
	private String mPhoneLabel1 = "";
	private String mPhoneLabel2 = "";
	private String mPhoneLabel3 = "";
	/**
	 * Kept apart from the three numbered phones; no setter copies one into the other.
	 */
	private String mSMSPhoneNumber = "";
	/**
	 * Defaults to true, unlike most flags here, and is read through hideSMSOption().
	 */
	private boolean mHideSMSOption = true;
	/**
	 * Integer status with no named values in this class; stored and compared as a raw int,
	 * independent of mIsOptOutOfSMS.
	 */
	private int mSMSOptInStatus = 0;
	private boolean mIsOptOutOfSMS = false;
	/**
	 * All four slots start as fresh Vehicle objects, so an unused slot is an empty Vehicle rather
	 * than null.
	 */
	private Vehicle mVehicle1 = new Vehicle();
	private Vehicle mVehicle2 = new Vehicle();
	private Vehicle mVehicle3 = new Vehicle();
	private Vehicle mVehicle4 = new Vehicle();
	/**
	 * Starts at Undefine; equals compares it with ==, which is exact for enum constants and also
	 * matches two nulls.
	 */
	private Common.ProfilePreferredMethodOfContact mPreferredMoC = Common.ProfilePreferredMethodOfContact.Undefine;
	/**
	 * These four fields have no initializer: the booleans start false and mWallDisplayName starts
	 * null, unlike the other strings, which start empty.
	 */
	private boolean mAllowPMsFromWall;
	private boolean mSubscribeToEmails;
	private boolean mSubscribeToVoiceCalls;
	private String mWallDisplayName;
	private Common.ProfilePMEmailDigest mPMEmailDigest = Common.ProfilePMEmailDigest.None;
	/**
	 * Set only through its own setter; no other method here changes it.
	 */
	private boolean mShouldUpdateConciergePreferenceEmail = false;
	private boolean mIsUBProperty = false;
	/**
	 * Current and default statement types are separate fields, both starting at Unknown;
	 * setUBStatementType changes only the current one.
	 */
	private Common.ProfileUBStatementType mUBStatementType = Common.ProfileUBStatementType.Unknown;
	private Common.ProfileUBStatementType mUBStatementTypeDefault = Common.ProfileUBStatementType.Unknown;
	private boolean mHasChangedUBStatementType = false;
	private boolean mShowUBRefundType = false;
	/**
	 * Starts at CreditToLedger while mShowUBRefundType starts false; the two are stored
	 * independently.
	 */
	private Common.ProfileUBRefundType mUBRefundType = Common.ProfileUBRefundType.CreditToLedger;
	/**
	 * The three notification subscriptions default to true, unlike the email and voice-call
	 * subscriptions above, which start false.
	 */
	private boolean mSubscribeToEventsNotification = true;
	private boolean mSubscribeToAnnouncementNotification = true;
	private boolean mSubscribeToBulletinBoardNotification = true;
	private String mProfileUrl = "";
	private boolean mHideLeaseInfo = false;
	private boolean mHideVehicleInfo = false;
	private boolean mIsManageOccupantsEnabled = false;
	private boolean mIsWaitlistOfferEnabled = false;
	private boolean mIsUnitTransferEnabled = false;
	private boolean mIsEarlyMoveOutEnabled = false;
	private boolean mHideLeaseTerm = false;
	private boolean mShowCustomTables = false;
	private String mNickName = "";
	private boolean mEnableY1OptIn = false;
	private String mY1ProfileUrl = "";
	/**
	 * Stored as ints rather than booleans; this class gives no meaning to particular values and
	 * passes them through unchanged.
	 */
	private int mAgreeToRSMarketingEmail = 0;
	private int mAgreeToRSMarketingSMS = 0;
	private boolean mShowMarketingSMS = false;
	private int mMarketingSMSOptInStatus = 0;	
	private boolean mShowDoubleOptIn = false;
	private boolean mDoubleOptInIsOptedIn = false;
	/**
	 * Text and integer forms of the double opt-in status are separate fields; setting one leaves
	 * the other as it was.
	 */
	private String mDoubleOptInStatus = "";
	private int mDoubleOptInStatusInt = 0;
	private String mDoubleOptInStatusMessage = "";

	/**
	 * No arguments; every field takes its value from its initializer.
	 */
	public Resident() {
		mPreferredMoC = Common.ProfilePreferredMethodOfContact.Undefine;
	}

	// ////////////////////////////////////////////////////////////
	// Getters & Setters
	// ////////////////////////////////////////////////////////////
	public String getResidentId() {
		return mResidentId;
	}

	public void setResidentId(String residentId) {
		mResidentId = residentId;
	}

	public String getPropertyId() {
		return mPropertyId;
	}

	public void setPropertyId(String propertyId) {
		mPropertyId = propertyId;
	}

	public String getUnitId() {
		return mUnitId;
	}

	public void setUnitId(String unitId) {
		mUnitId = unitId;
	}

	public String getUnitCode() {
		return mUnitCode;
	}

	public void setUnitCode(String unitCode) {
		mUnitCode = unitCode;
	}

	public int getDueDay() {
		return mDueDay;
	}

	/**
	 * No range check: 0, negatives or values above 31 are all kept as given.
	 */
	public void setDueDay(int dueDay) {
		mDueDay = dueDay;
	}

	public String getFirstName() {
		return mFirstName;
	}

	public void setFirstName(String firstName) {
		mFirstName = firstName;
	}

	public String getLastName() {
		return mLastName;
	}

	public void setLastName(String lastName) {
		mLastName = lastName;
	}

	/**
	 * Returns the stored Calendar itself, or null before one is set, so changes made by the caller
	 * alter this resident's lease start.
	 */
	public Calendar getLeaseFromDate() {
		return mLeaseFromDate;
	}

	/**
	 * Keeps the caller's Calendar reference; later changes the caller makes to that object show up
	 * here.
	 */
	public void setLeaseFromDate(Calendar fromDate) {
		mLeaseFromDate = fromDate;
	}

	public Calendar getLeaseToDate() {
		return mLeaseToDate;
	}

	public void setLeaseToDate(Calendar toDate) {
		mLeaseToDate = toDate;
	}

	/**
	 * Returns the live Address object; edits through it change this resident and count in later
	 * equals checks.
	 */
	public Address getAddress() {
		return mAddress;
	}

	public void setAddress(Address address) {
		mAddress = address;
	}

	public String getEmail() {
		return mEmail;
	}

	public void setEmail(String email) {
		mEmail = email;
	}

	public String getPhone1() {
		return mPhone1;
	}

	public void setPhone1(String phone1) {
		mPhone1 = phone1;
	}

	public String getPhone2() {
		return mPhone2;
	}

	public void setPhone2(String phone2) {
		mPhone2 = phone2;
	}

	public String getPhone3() {
		return mPhone3;
	}

	public void setPhone3(String phone3) {
		mPhone3 = phone3;
	}

	public String getPhoneLabel1() {
		return mPhoneLabel1;
	}

	public void setPhoneLabel1(String phoneLabel1) {
		mPhoneLabel1 = phoneLabel1;
	}

	public String getPhoneLabel2() {
		return mPhoneLabel2;
	}

	public void setPhoneLabel2(String phoneLabel2) {
		mPhoneLabel2 = phoneLabel2;
	}

	public String getPhoneLabel3() {
		return mPhoneLabel3;
	}

	public void setPhoneLabel3(String phoneLabel3) {
		mPhoneLabel3 = phoneLabel3;
	}

	public String getSMSPhoneNumber() {
		return mSMSPhoneNumber;
	}

	public void setSMSPhoneNumber(String SMSPhoneNumber) {
		mSMSPhoneNumber = SMSPhoneNumber;
	}

	public int getSMSOptInStatus() {
		return mSMSOptInStatus;
	}

	/**
	 * Any int is stored; no check against mIsOptOutOfSMS or the other SMS fields.
	 */
	public void setSMSOptInStatus(int status) {
		mSMSOptInStatus = status;
	}

	public boolean isOptOutOfSMS() {
		return mIsOptOutOfSMS;
	}

	/**
	 * Independent of mSMSOptInStatus; setting one leaves the other unchanged.
	 */
	public void setIsOptOutOfSMS(boolean isOptOutOfSMS) {
		mIsOptOutOfSMS = isOptOutOfSMS;
	}

	public boolean hideSMSOption() {
		return mHideSMSOption;
	}

	public void setHideSMSOption(boolean hide) {
		mHideSMSOption = hide;
	}

	/**
	 * Returns the slot's live Vehicle, which is an empty default Vehicle until setVehicle1
	 * replaces it.
	 */
	public Vehicle getVehicle1() {
		return mVehicle1;
	}

	/**
	 * Accepts null; equals copes with a null slot, but clone calls clone on every slot and needs
	 * each non-null.
	 */
	public void setVehicle1(Vehicle vehicle) {
		mVehicle1 = vehicle;
	}

	public Vehicle getVehicle2() {
		return mVehicle2;
	}

	public void setVehicle2(Vehicle vehicle) {
		mVehicle2 = vehicle;
	}

	public Vehicle getVehicle3() {
		return mVehicle3;
	}

	public void setVehicle3(Vehicle vehicle) {
		mVehicle3 = vehicle;
	}

	public Vehicle getVehicle4() {
		return mVehicle4;
	}

	public void setVehicle4(Vehicle vehicle) {
		mVehicle4 = vehicle;
	}

	public Common.ProfilePreferredMethodOfContact getPreferredMoC() {
		return mPreferredMoC;
	}

	/**
	 * Accepts null; equals then matches only another resident whose value is also null.
	 */
	public void setPreferredMoC(Common.ProfilePreferredMethodOfContact preferredMoC) {
		mPreferredMoC = preferredMoC;
	}

	/**
	 * Returns false until set, since the field has no initializer.
	 */
	public boolean allowPMsFromWall() {
		return mAllowPMsFromWall;
	}

	public void setAllowPMsFromWall(boolean allowPMsFromWall) {
		mAllowPMsFromWall = allowPMsFromWall;
	}

	public boolean isSubscribeToEmails() {
		return mSubscribeToEmails;
	}

	public void setSubscribeToEmails(boolean subscribeToEmails) {
		mSubscribeToEmails = subscribeToEmails;
	}

	public boolean isSubscribeToVoiceCalls() {
		return mSubscribeToVoiceCalls;
	}

	public void setSubscribeToVoiceCalls(boolean subscribeToVoiceCalls) {
		mSubscribeToVoiceCalls = subscribeToVoiceCalls;
	}

	/**
	 * Can return null, because this is the one string field without an empty-string default.
	 */
	public String getWallDisplayName() {
		return mWallDisplayName;
	}

	public void setWallDisplayName(String wallDisplayName) {
		mWallDisplayName = wallDisplayName;
	}

	public Common.ProfilePMEmailDigest getPMEmailDigest() {
		return mPMEmailDigest;
	}

	public void setPMEmailDigest(Common.ProfilePMEmailDigest pmEmailDigest) {
		mPMEmailDigest = pmEmailDigest;
	}

	public boolean shouldUpdateConciergePreferenceEmail() {
		return mShouldUpdateConciergePreferenceEmail;
	}

	public void setShouldUpdateConciergePreferenceEmail(
			boolean shouldUpdateConciergePreferenceEmail) {
		mShouldUpdateConciergePreferenceEmail = shouldUpdateConciergePreferenceEmail;
	}

	public boolean isUBProperty() {
		return mIsUBProperty;
	}

	public void setIsUBProperty(boolean isUBProperty) {
		mIsUBProperty = isUBProperty;
	}

	public Common.ProfileUBStatementType getUBStatementType() {
		return mUBStatementType;
	}

	public void setUBStatementType(Common.ProfileUBStatementType ubStatementType) {
		mUBStatementType = ubStatementType;
	}

	public Common.ProfileUBStatementType getUBStatementTypeDefault() {
		return mUBStatementTypeDefault;
	}

	public void setUBStatementTypeDefault(
			Common.ProfileUBStatementType ubStatementTypeDefault) {
		mUBStatementTypeDefault = ubStatementTypeDefault;
	}
	
	public boolean hasChangedUBStatementType() {
		return mHasChangedUBStatementType;
	}

	/**
	 * Only stores the given value; nothing in this class sets it when the statement type changes.
	 */
	public void setHasChangedUBStatementType(boolean hasChangedUBStatementType) {
		mHasChangedUBStatementType = hasChangedUBStatementType;
	}

	public boolean showUBRefundType() {
		return mShowUBRefundType;
	}

	public void setShowUBRefundType(boolean showUBRefundType) {
		mShowUBRefundType = showUBRefundType;
	}

	public Common.ProfileUBRefundType getUBRefundType() {
		return mUBRefundType;
	}

	public void setUBRefundType(Common.ProfileUBRefundType ubRefundType) {
		mUBRefundType = ubRefundType;
	}
	
	public boolean isSubscribeToEventsNotification() {
		return mSubscribeToEventsNotification;
	}

	public void setSubscribeToEventsNotification(
			boolean subscribeToEventsNotification) {
		mSubscribeToEventsNotification = subscribeToEventsNotification;
	}

	public boolean isSubscribeToAnnouncementNotification() {
		return mSubscribeToAnnouncementNotification;
	}

	public void setSubscribeToAnnouncementNotification(
			boolean subscribeToAnnouncementNotification) {
		mSubscribeToAnnouncementNotification = subscribeToAnnouncementNotification;
	}

	public boolean isSubscribeToBulletinBoardNotification() {
		return mSubscribeToBulletinBoardNotification;
	}

	public void setSubscribeToBulletinBoardNotification(
			boolean subscribeToBulletinBoardNotification) {
		mSubscribeToBulletinBoardNotification = subscribeToBulletinBoardNotification;
	}

	public String getProfileUrl() {
		return mProfileUrl;
	}

	public void setProfileUrl(String profileUrl) {
		mProfileUrl = profileUrl;
	}
	
	public boolean hideLeaseInfo() {
		return mHideLeaseInfo;
	}

	public void setHideLeaseInfo(boolean hideLeaseInfo) {
		mHideLeaseInfo = hideLeaseInfo;
	}

	public boolean hideVehicleInfo() {
		return mHideVehicleInfo;
	}

	public void setHideVehicleInfo(boolean hideVehicleInfo) {
		mHideVehicleInfo = hideVehicleInfo;
	}

	public boolean isManageOccupantsEnabled() {
		return mIsManageOccupantsEnabled;
	}

	public void setManageOccupantsEnabled(boolean isManageOccupantsEnabled) {
		mIsManageOccupantsEnabled = isManageOccupantsEnabled;
	}

	public boolean isWaitlistOfferEnabled() {
		return mIsWaitlistOfferEnabled;
	}

	public void setWaitlistOfferEnabled(boolean isWaitlistOfferEnabled) {
		mIsWaitlistOfferEnabled = isWaitlistOfferEnabled;
	}

	public boolean isUnitTransferEnabled() {
		return mIsUnitTransferEnabled;
	}

	public void setUnitTransferEnabled(boolean isUnitTransferEnabled) {
		mIsUnitTransferEnabled = isUnitTransferEnabled;
	}

	public boolean isEarlyMoveOutEnabled() {
		return mIsEarlyMoveOutEnabled;
	}

	public void setEarlyMoveOutEnabled(boolean isEarlyMoveOutEnabled) {
		mIsEarlyMoveOutEnabled = isEarlyMoveOutEnabled;
	}
	
	public boolean hideLeaseTerm() {
		return mHideLeaseTerm;
	}
	
	public void setHideLeaseTerm(boolean hide) {
		mHideLeaseTerm = hide;
	}
		
	public boolean showCustomTables() {
		return mShowCustomTables;
	}
	
	public void setShowCustomTables (boolean show){
		mShowCustomTables = show;
	}
	
	public String getNickName() {
		return mNickName;
	}
	
	public void setNickName (String nickName){
		mNickName = nickName;
	}
	
	/////////
	// Y1 VARS
	public boolean isY1OptInEnabled() {
		return mEnableY1OptIn;
	}
	
	public void setEnableY1OptIn (boolean enableY1OptIn) {
		mEnableY1OptIn = enableY1OptIn;
	}
	
	public String getY1ProfileUrl() {
		return mY1ProfileUrl;
	}

	public void setY1ProfileUrl(String profileUrl) {
		mY1ProfileUrl = profileUrl;
	}
	
	/**
	 * Returns the stored int unchanged; callers decide what each value means.
	 */
	public int agreeToRSMarketingEmail() {
		return mAgreeToRSMarketingEmail;
	}
	
	public void setAgreeToRSMarketingEmail (int status){
		mAgreeToRSMarketingEmail = status;
	}
	
	public int agreeToRSMarketingSMS() {
		return mAgreeToRSMarketingSMS;
	}
	
	public void setAgreeToRSMarketingSMS (int status){
		mAgreeToRSMarketingSMS = status;
	}
	
	public int getMarketingSMSOptInStatus() {
		return mMarketingSMSOptInStatus;
	}
	
	public void setMarketingSMSOptInStatus (int status){
		mMarketingSMSOptInStatus = status;
	}
	
	public boolean showMarketingSMS() {
		return mShowMarketingSMS;
	}
	
	public void setShowMarketingSMS (boolean show){
		mShowMarketingSMS = show;
	}
	
	public boolean showDoubleOptIn() {
		return mShowDoubleOptIn;
	}

	public void setShowDoubleOptIn(boolean showDoubleOptIn) {
		mShowDoubleOptIn = showDoubleOptIn;
	}

	public boolean isDoubleOptInOptedIn() {
		return mDoubleOptInIsOptedIn;
	}

	public void setDoubleOptInIsOptedIn(boolean doubleOptInIsOptedIn) {
		mDoubleOptInIsOptedIn = doubleOptInIsOptedIn;
	}
	
	public String getDoubleOptInStatus() {
		return mDoubleOptInStatus;
	}

	/**
	 * Null becomes an empty string; since the field starts as "" and this setter is its only
	 * writer, getDoubleOptInStatus never returns null.
	 */
	public void setDoubleOptInStatus(String doubleOptInStatus) {
		mDoubleOptInStatus = doubleOptInStatus == null ? "" : doubleOptInStatus;
	}
	
	public int getDoubleOptInStatusInt() {
		return mDoubleOptInStatusInt;
	}

	public void setDoubleOptInStatusInt(int doubleOptInStatus) {
		mDoubleOptInStatusInt = doubleOptInStatus;
	}
		
	public String getDoubleOptInStatusMessage() {
		return mDoubleOptInStatusMessage;
	}

	public void setDoubleOptInStatusMessage(String doubleOptInStatusMessage) {
		// Same null-to-empty mapping as setDoubleOptInStatus, so getDoubleOptInStatusMessage never
		// returns null.
		mDoubleOptInStatusMessage = doubleOptInStatusMessage == null ? "" : doubleOptInStatusMessage;
	}
	
	
	// ----------------------------------------------------------------
	//
	// CLONE
	//
	// ----------------------------------------------------------------
	@Override
	public Resident clone()
	{
		// Fills a fresh instance through the setters rather than Object.clone, so Resident needs
		// no Cloneable and no CloneNotSupportedException can arise; the method widens Object's
		// protected clone to public and returns Resident.
		Resident r = new Resident();
		
		r.setResidentId(this.mResidentId);
		r.setPropertyId(this.mPropertyId);
		r.setUnitId(this.mUnitId);
		r.setUnitCode(this.mUnitCode);
		r.setDueDay(this.mDueDay);
		r.setFirstName(this.mFirstName);
		r.setLastName(this.mLastName);
		// Copies the Calendar references only: source and copy share the same lease date objects,
		// so mutating one's dates changes the other's.
		r.setLeaseFromDate(this.mLeaseFromDate);
		r.setLeaseToDate(this.mLeaseToDate);
		// The copy gets the separate object returned by Address.clone; this line needs mAddress
		// non-null.
		r.setAddress(this.mAddress.clone());
		r.setEmail(this.mEmail);
		r.setPhone1(this.mPhone1);
		r.setPhone2(this.mPhone2);
		r.setPhone3(this.mPhone3);
		r.setPhoneLabel1(this.mPhoneLabel1);
		r.setPhoneLabel2(this.mPhoneLabel2);
		r.setPhoneLabel3(this.mPhoneLabel3);
		// Strings are immutable, so sharing them between source and copy cannot let one Resident
		// change the other's text.
		r.setSMSOptInStatus(this.mSMSOptInStatus);
		r.setHideSMSOption(this.mHideSMSOption);
		r.setSMSPhoneNumber(this.mSMSPhoneNumber);
		r.setIsOptOutOfSMS(this.mIsOptOutOfSMS);
		// Each vehicle slot is cloned on its own; a null slot here throws NullPointerException.
		r.setVehicle1(this.mVehicle1.clone());
		r.setVehicle2(this.mVehicle2.clone());
		r.setVehicle3(this.mVehicle3.clone());
		r.setVehicle4(this.mVehicle4.clone());
		r.setPreferredMoC(this.mPreferredMoC);
		r.setAllowPMsFromWall(this.mAllowPMsFromWall);
		r.setSubscribeToEmails(this.mSubscribeToEmails);
		r.setSubscribeToVoiceCalls(this.mSubscribeToVoiceCalls);
		r.setWallDisplayName(this.mWallDisplayName);
		r.setPMEmailDigest(this.mPMEmailDigest);
		r.setIsUBProperty(this.mIsUBProperty);
		r.setUBStatementType(this.mUBStatementType);
		r.setUBStatementTypeDefault(this.mUBStatementTypeDefault);
		r.setShowUBRefundType(this.mShowUBRefundType);
		r.setUBRefundType(this.mUBRefundType);
		r.setSubscribeToEventsNotification(this.mSubscribeToEventsNotification);
		r.setSubscribeToAnnouncementNotification(this.mSubscribeToAnnouncementNotification);
		r.setSubscribeToBulletinBoardNotification(this.mSubscribeToBulletinBoardNotification);
		r.setProfileUrl(this.mProfileUrl);
		r.setHideLeaseInfo(this.mHideLeaseInfo);
		r.setHideVehicleInfo(this.mHideVehicleInfo);
		r.setManageOccupantsEnabled(this.mIsManageOccupantsEnabled);
		r.setWaitlistOfferEnabled(this.mIsWaitlistOfferEnabled);		
		r.setUnitTransferEnabled(this.mIsUnitTransferEnabled);		
		r.setEarlyMoveOutEnabled(this.mIsEarlyMoveOutEnabled);		
		r.setHideLeaseTerm(this.mHideLeaseTerm);
		r.setNickName(this.mNickName);
		r.setShowCustomTables(this.mShowCustomTables);
		r.setEnableY1OptIn(this.mEnableY1OptIn);
		r.setY1ProfileUrl(this.mY1ProfileUrl);
		r.setAgreeToRSMarketingEmail(this.mAgreeToRSMarketingEmail);
		r.setAgreeToRSMarketingSMS(this.mAgreeToRSMarketingSMS);
		r.setShowMarketingSMS(this.mShowMarketingSMS);
		r.setMarketingSMSOptInStatus(this.mMarketingSMSOptInStatus);
		r.setShowDoubleOptIn(this.mShowDoubleOptIn);
		r.setDoubleOptInIsOptedIn(this.mDoubleOptInIsOptedIn);
		// Going through these setters reapplies the null-to-empty rule, which leaves the already
		// non-null values unchanged.
		r.setDoubleOptInStatus(this.mDoubleOptInStatus);
		r.setDoubleOptInStatusInt(this.mDoubleOptInStatusInt);
		r.setDoubleOptInStatusMessage(this.mDoubleOptInStatusMessage);
		return r;
	}
		
	/**
	 * Value equality over the profile fields: primitives and enums with ==, strings, Calendars,
	 * Address and Vehicles with their own equals.
	 */
	@Override
	public boolean equals(Object obj)
	{
		// Same reference skips the long field comparison.
		if (this == obj)
			return true;
		// instanceof also rejects null, so r below is non-null; a subclass instance can pass this
		// test.
		if (!(obj instanceof Resident))
			return false;
		
		Resident r = (Resident)obj;
		
		// Each reference field uses "both null, or r's value non-null and equal to this one". If
		// r's value is null but this one is not, both halves fail; if r's is non-null but this one
		// is null, equals(null) returns false. For example, r's first name "Ann" against null here
		// gives not equal. Lease dates match only when Calendar.equals holds, which needs the same
		// instant and the same calendar settings such as time zone, not just the same day. Address
		// and vehicles defer to their own equals.
		if (!(r != null && 
				r.getDueDay() == this.mDueDay &&
				r.hideSMSOption() == this.mHideSMSOption &&
				r.getSMSOptInStatus() == this.mSMSOptInStatus &&
				r.isOptOutOfSMS() == this.mIsOptOutOfSMS &&
				r.getPreferredMoC() == this.mPreferredMoC &&
				r.getPMEmailDigest() == this.mPMEmailDigest &&
				r.isSubscribeToEmails() == this.mSubscribeToEmails &&
				r.isSubscribeToVoiceCalls() == this.mSubscribeToVoiceCalls &&
				r.allowPMsFromWall() == this.mAllowPMsFromWall &&
				r.isUBProperty() == this.mIsUBProperty &&
				r.getUBStatementType() == this.mUBStatementType &&
				r.getUBStatementTypeDefault() == this.mUBStatementTypeDefault &&
				r.showUBRefundType() == this.mShowUBRefundType &&
				r.getUBRefundType() == this.mUBRefundType &&
				r.isSubscribeToAnnouncementNotification() == this.mSubscribeToAnnouncementNotification &&
				r.isSubscribeToEventsNotification() == this.mSubscribeToEventsNotification &&
				r.isSubscribeToBulletinBoardNotification() == this.mSubscribeToBulletinBoardNotification &&
				r.hideLeaseInfo() == this.mHideLeaseInfo &&
				r.hideVehicleInfo() == this.mHideVehicleInfo &&
				r.isManageOccupantsEnabled() == this.mIsManageOccupantsEnabled &&
				r.isWaitlistOfferEnabled() == this.mIsWaitlistOfferEnabled &&
				r.isUnitTransferEnabled() == this.mIsUnitTransferEnabled &&
				r.isEarlyMoveOutEnabled() == this.mIsEarlyMoveOutEnabled &&
				r.hideLeaseTerm() == this.mHideLeaseTerm &&
				r.showCustomTables() == this.mShowCustomTables &&
				r.isY1OptInEnabled() == this.mEnableY1OptIn &&
				r.agreeToRSMarketingEmail() == this.mAgreeToRSMarketingEmail &&
								
				r.agreeToRSMarketingSMS() == this.mAgreeToRSMarketingSMS  &&
		    	r.showMarketingSMS()      == this.mShowMarketingSMS       &&
		    	r.getMarketingSMSOptInStatus() == this.mMarketingSMSOptInStatus &&
		    	r.showDoubleOptIn() == this.mShowDoubleOptIn &&
		    	r.isDoubleOptInOptedIn() == this.mDoubleOptInIsOptedIn &&
		    	r.getDoubleOptInStatusInt() == this.mDoubleOptInStatusInt &&
		    	((r.getDoubleOptInStatus() == null && this.mDoubleOptInStatus == null) || (r.getDoubleOptInStatus() != null && r.getDoubleOptInStatus().equals(this.mDoubleOptInStatus))) &&
		    	((r.getDoubleOptInStatusMessage() == null && this.mDoubleOptInStatusMessage == null) || (r.getDoubleOptInStatusMessage() != null && r.getDoubleOptInStatusMessage().equals(this.mDoubleOptInStatusMessage))) &&
		    	
				((r.getY1ProfileUrl() == null && this.mY1ProfileUrl == null) || (r.getY1ProfileUrl() != null && r.getY1ProfileUrl().equals(this.mY1ProfileUrl))) &&
				((r.getResidentId() == null && this.mResidentId == null) || (r.getResidentId() != null && r.getResidentId().equals(this.mResidentId))) &&
				((r.getPropertyId() == null && this.mPropertyId == null) || (r.getPropertyId() != null && r.getPropertyId().equals(this.mPropertyId))) &&
				((r.getUnitId() == null && this.mUnitId == null) || (r.getUnitId() != null && r.getUnitId().equals(this.mUnitId))) &&
				((r.getUnitCode() == null && this.mUnitCode == null) || (r.getUnitCode() != null && r.getUnitCode().equals(this.mUnitCode))) &&
				((r.getFirstName() == null && this.mFirstName == null) || (r.getFirstName() != null && r.getFirstName().equals(this.mFirstName))) &&
				((r.getLastName() == null && this.mLastName == null) || (r.getLastName() != null && r.getLastName().equals(this.mLastName))) &&
				((r.getLeaseFromDate() == null && this.mLeaseFromDate == null) || (r.getLeaseFromDate() != null && r.getLeaseFromDate().equals(this.mLeaseFromDate))) &&
				((r.getLeaseToDate() == null && this.mLeaseToDate == null) || (r.getLeaseToDate() != null && r.getLeaseToDate().equals(this.mLeaseToDate))) &&
				((r.getEmail() == null && this.mEmail == null) || (r.getEmail() != null && r.getEmail().equals(this.mEmail))) &&
				((r.getPhone1() == null && this.mPhone1 == null) || (r.getPhone1() != null && r.getPhone1().equals(this.mPhone1))) &&
				((r.getPhone2() == null && this.mPhone2 == null) || (r.getPhone2() != null && r.getPhone2().equals(this.mPhone2))) &&
				((r.getPhone3() == null && this.mPhone3 == null) || (r.getPhone3() != null && r.getPhone3().equals(this.mPhone3))) &&
				((r.getPhoneLabel1() == null && this.mPhoneLabel1 == null) || (r.getPhoneLabel1() != null && r.getPhoneLabel1().equals(this.mPhoneLabel1))) &&
				((r.getPhoneLabel2() == null && this.mPhoneLabel2 == null) || (r.getPhoneLabel2() != null && r.getPhoneLabel2().equals(this.mPhoneLabel2))) &&
				((r.getPhoneLabel3() == null && this.mPhoneLabel3 == null) || (r.getPhoneLabel3() != null && r.getPhoneLabel3().equals(this.mPhoneLabel3))) &&
				((r.getSMSPhoneNumber() == null && this.mSMSPhoneNumber == null) || (r.getSMSPhoneNumber() != null && r.getSMSPhoneNumber().equals(this.mSMSPhoneNumber))) &&
				((r.getAddress() == null && this.mAddress == null) || (r.getAddress() != null && r.getAddress().equals(this.mAddress))) &&
				((r.getVehicle1() == null && this.mVehicle1 == null) || (r.getVehicle1() != null && r.getVehicle1().equals(this.mVehicle1))) &&
				((r.getVehicle2() == null && this.mVehicle2 == null) || (r.getVehicle2() != null && r.getVehicle2().equals(this.mVehicle2))) &&
				((r.getVehicle3() == null && this.mVehicle3 == null) || (r.getVehicle3() != null && r.getVehicle3().equals(this.mVehicle3))) &&
				((r.getVehicle4() == null && this.mVehicle4 == null) || (r.getVehicle4() != null && r.getVehicle4().equals(this.mVehicle4))) &&
				((r.getWallDisplayName() == null && this.mWallDisplayName == null) || (r.getWallDisplayName() != null && r.getWallDisplayName().equals(this.mWallDisplayName))) &&
				((r.getProfileUrl() == null && this.mProfileUrl == null) || (r.getProfileUrl() != null && r.getProfileUrl().equals(this.mProfileUrl))) &&
				((r.getNickName() == null && this.mNickName == null) || (r.getNickName() != null && r.getNickName().equals(this.mNickName)))))
		{
			// A single mismatch ends here; mShouldUpdateConciergePreferenceEmail and
			// mHasChangedUBStatementType are not part of this test, so they never make two
			// residents unequal.
			return false;
		}
		
		return true;
	}

	/**
	 * Starts from mDueDay and folds six strings in with the multiply-by-31 scheme, null counting
	 * as 0. Example: mDueDay 5 with all six strings null gives 5 × 31^6 = 4,437,518,405, which
	 * wraps in 32-bit int arithmetic to 142,551,109.
	 */
	@Override
	public int hashCode()
	{
		// Uses only fields that equals also compares, so equal residents give equal hashes.
		int h = mDueDay;
		// mUnitCode, the flags, lease dates, address and vehicles are left out; residents
		// differing only there share a hash, and equals still tells them apart.
		h = 31 * h + (mResidentId == null ? 0 : mResidentId.hashCode());
		h = 31 * h + (mPropertyId == null ? 0 : mPropertyId.hashCode());
		h = 31 * h + (mUnitId == null ? 0 : mUnitId.hashCode());
		h = 31 * h + (mFirstName == null ? 0 : mFirstName.hashCode());
		h = 31 * h + (mLastName == null ? 0 : mLastName.hashCode());
		h = 31 * h + (mEmail == null ? 0 : mEmail.hashCode());
		// Overflow wraps silently, so negative results are normal and carry no meaning.
		return h;
	}
}
