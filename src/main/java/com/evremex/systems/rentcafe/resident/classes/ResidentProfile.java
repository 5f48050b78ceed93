package com.evremex.systems.rentcafe.resident.classes;

import com.evremex.systems.rentcafe.resident.utils.Common;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The signed-in resident's session profile: identity, property, balances, payment options,
 * feature flags and page URLs, as the login reply delivers them and later calls refresh them.
 * Setters store what they are given without checks. Strings start as "", numbers as 0, flags as
 * false and lists empty, so a profile made before sign-in reads as a resident with nothing enabled.
 */
public class ResidentProfile implements Serializable {
    private static final long serialVersionUID = 1L;

    private long mResidentId = 0;
    public long getResidentId() { return mResidentId; }
    public void setResidentId(long residentId) { mResidentId = residentId; }

    private long mPmUserExId = 0;
    public long getPmUserExId() { return mPmUserExId; }
    public void setPmUserExId(long pmUserExId) { mPmUserExId = pmUserExId; }

    private String mFirstName = "";
    public String getFirstName() { return mFirstName; }
    public void setFirstName(String firstName) { mFirstName = firstName; }

    private String mLastName = "";
    public String getLastName() { return mLastName; }
    public void setLastName(String lastName) { mLastName = lastName; }

    private String mFullName = "";
    public String getFullName() { return mFullName; }
    public void setFullName(String fullName) { mFullName = fullName; }

    private String mPropertyName = "";
    public String getPropertyName() { return mPropertyName; }
    public void setPropertyName(String propertyName) { mPropertyName = propertyName; }

    private String mUnitCode = "";
    public String getUnitCode() { return mUnitCode; }
    public void setUnitCode(String unitCode) { mUnitCode = unitCode; }

    private String mPropertyPhoneNumber = "";
    public String getPropertyPhoneNumber() { return mPropertyPhoneNumber; }
    public void setPropertyPhoneNumber(String propertyPhoneNumber) { mPropertyPhoneNumber = propertyPhoneNumber; }

    private String mCountryCode = "";
    public String getCountryCode() { return mCountryCode; }
    public void setCountryCode(String countryCode) { mCountryCode = countryCode; }

    private String mPropCodeVoyager = "";
    public String getPropCodeVoyager() { return mPropCodeVoyager; }
    public void setPropCodeVoyager(String propCodeVoyager) { mPropCodeVoyager = propCodeVoyager; }

    private String mForeignDbName = "";
    public String getForeignDbName() { return mForeignDbName; }
    public void setForeignDbName(String foreignDbName) { mForeignDbName = foreignDbName; }

    private String mVoyagerVersion = "";
    public String getVoyagerVersion() { return mVoyagerVersion; }
    public void setVoyagerVersion(String voyagerVersion) { mVoyagerVersion = voyagerVersion; }

    private String mPmUserExResXRefId = "";
    public String getPmUserExResXRefId() { return mPmUserExResXRefId; }
    public void setPmUserExResXRefId(String pmUserExResXRefId) { mPmUserExResXRefId = pmUserExResXRefId; }

    private String mLiui = "";
    public String getLiui() { return mLiui; }
    public void setLiui(String liui) { mLiui = liui; }

    private String mPortalLoginUrl = "";
    public String getPortalLoginUrl() { return mPortalLoginUrl; }
    public void setPortalLoginUrl(String portalLoginUrl) { mPortalLoginUrl = portalLoginUrl; }

    private String mCaffeineResPortalUrl = "";
    public String getCaffeineResPortalUrl() { return mCaffeineResPortalUrl; }
    public void setCaffeineResPortalUrl(String caffeineResPortalUrl) { mCaffeineResPortalUrl = caffeineResPortalUrl; }

    private String mGuarantorProfileUrl = "";
    public String getGuarantorProfileUrl() { return mGuarantorProfileUrl; }
    public void setGuarantorProfileUrl(String guarantorProfileUrl) { mGuarantorProfileUrl = guarantorProfileUrl; }

    private String mWelcomeMessage = "";
    public String getWelcomeMessage() { return mWelcomeMessage; }
    public void setWelcomeMessage(String welcomeMessage) { mWelcomeMessage = welcomeMessage; }

    private String mPropertyMaintenanceModeNarrative = "";
    public String getPropertyMaintenanceModeNarrative() { return mPropertyMaintenanceModeNarrative; }
    public void setPropertyMaintenanceModeNarrative(String propertyMaintenanceModeNarrative) { mPropertyMaintenanceModeNarrative = propertyMaintenanceModeNarrative; }

    private String mAutopayLabel = "";
    public String getAutopayLabel() { return mAutopayLabel; }
    public void setAutopayLabel(String autopayLabel) { mAutopayLabel = autopayLabel; }

    private String mTermOfServiceNarrative = "";
    public String getTermOfServiceNarrative() { return mTermOfServiceNarrative; }
    public void setTermOfServiceNarrative(String termOfServiceNarrative) { mTermOfServiceNarrative = termOfServiceNarrative; }

    private String mTermOfServiceURL = "";
    public String getTermOfServiceURL() { return mTermOfServiceURL; }
    public void setTermOfServiceURL(String termOfServiceURL) { mTermOfServiceURL = termOfServiceURL; }

    private String mPrivacyPolicyNarrative = "";
    public String getPrivacyPolicyNarrative() { return mPrivacyPolicyNarrative; }
    public void setPrivacyPolicyNarrative(String privacyPolicyNarrative) { mPrivacyPolicyNarrative = privacyPolicyNarrative; }

    private String mPrivacyPolicyURL = "";
    public String getPrivacyPolicyURL() { return mPrivacyPolicyURL; }
    public void setPrivacyPolicyURL(String privacyPolicyURL) { mPrivacyPolicyURL = privacyPolicyURL; }

    private String mSMSDisclosureURL = "";
    public String getSMSDisclosureURL() { return mSMSDisclosureURL; }
    public void setSMSDisclosureURL(String sMSDisclosureURL) { mSMSDisclosureURL = sMSDisclosureURL; }

    private String mServiceMenuCaption = "";
    public String getServiceMenuCaption() { return mServiceMenuCaption; }
    public void setServiceMenuCaption(String serviceMenuCaption) { mServiceMenuCaption = serviceMenuCaption; }

    private String mRentableItemAddOnsUrl = "";
    public String getRentableItemAddOnsUrl() { return mRentableItemAddOnsUrl; }
    public void setRentableItemAddOnsUrl(String rentableItemAddOnsUrl) { mRentableItemAddOnsUrl = rentableItemAddOnsUrl; }

    private String mResidentReferralsUrl = "";
    public String getResidentReferralsUrl() { return mResidentReferralsUrl; }
    public void setResidentReferralsUrl(String residentReferralsUrl) { mResidentReferralsUrl = residentReferralsUrl; }

    private String mChatIQURL = "";
    public String getChatIQURL() { return mChatIQURL; }
    public void setChatIQURL(String chatIQURL) { mChatIQURL = chatIQURL; }

    private String mLeaseRenewalUrl = "";
    public String getLeaseRenewalUrl() { return mLeaseRenewalUrl; }
    public void setLeaseRenewalUrl(String leaseRenewalUrl) { mLeaseRenewalUrl = leaseRenewalUrl; }

    private String mRentersInsuranceURL = "";
    public String getRentersInsuranceURL() { return mRentersInsuranceURL; }
    public void setRentersInsuranceURL(String rentersInsuranceURL) { mRentersInsuranceURL = rentersInsuranceURL; }

    private String mMyDocumentsUrl = "";
    public String getMyDocumentsUrl() { return mMyDocumentsUrl; }
    public void setMyDocumentsUrl(String myDocumentsUrl) { mMyDocumentsUrl = myDocumentsUrl; }

    private String mDocumentSigningUrl = "";
    public String getDocumentSigningUrl() { return mDocumentSigningUrl; }
    public void setDocumentSigningUrl(String documentSigningUrl) { mDocumentSigningUrl = documentSigningUrl; }

    private String mRsPowerUrl = "";
    public String getRsPowerUrl() { return mRsPowerUrl; }
    public void setRsPowerUrl(String rsPowerUrl) { mRsPowerUrl = rsPowerUrl; }

    private String mRebookNarrative = "";
    public String getRebookNarrative() { return mRebookNarrative; }
    public void setRebookNarrative(String rebookNarrative) { mRebookNarrative = rebookNarrative; }

    private String mRebookImageUrl = "";
    public String getRebookImageUrl() { return mRebookImageUrl; }
    public void setRebookImageUrl(String rebookImageUrl) { mRebookImageUrl = rebookImageUrl; }

    private String mRebookAcceptPageUrl = "";
    public String getRebookAcceptPageUrl() { return mRebookAcceptPageUrl; }
    public void setRebookAcceptPageUrl(String rebookAcceptPageUrl) { mRebookAcceptPageUrl = rebookAcceptPageUrl; }

    private String mRebookDeclinePageUrl = "";
    public String getRebookDeclinePageUrl() { return mRebookDeclinePageUrl; }
    public void setRebookDeclinePageUrl(String rebookDeclinePageUrl) { mRebookDeclinePageUrl = rebookDeclinePageUrl; }

    private String mThirdPartyLinkDialogTitle = "";
    public String getThirdPartyLinkDialogTitle() { return mThirdPartyLinkDialogTitle; }
    public void setThirdPartyLinkDialogTitle(String thirdPartyLinkDialogTitle) { mThirdPartyLinkDialogTitle = thirdPartyLinkDialogTitle; }

    private String mThirdPartyLinkDialogMessage = "";
    public String getThirdPartyLinkDialogMessage() { return mThirdPartyLinkDialogMessage; }
    public void setThirdPartyLinkDialogMessage(String thirdPartyLinkDialogMessage) { mThirdPartyLinkDialogMessage = thirdPartyLinkDialogMessage; }

    private String mThirdPartyLinkContinueButtonText = "";
    public String getThirdPartyLinkContinueButtonText() { return mThirdPartyLinkContinueButtonText; }
    public void setThirdPartyLinkContinueButtonText(String thirdPartyLinkContinueButtonText) { mThirdPartyLinkContinueButtonText = thirdPartyLinkContinueButtonText; }

    private String mThirdPartyLinkCancelButtonText = "";
    public String getThirdPartyLinkCancelButtonText() { return mThirdPartyLinkCancelButtonText; }
    public void setThirdPartyLinkCancelButtonText(String thirdPartyLinkCancelButtonText) { mThirdPartyLinkCancelButtonText = thirdPartyLinkCancelButtonText; }

    private String mThirdPartyLinkIFrameMessage = "";
    public String getThirdPartyLinkIFrameMessage() { return mThirdPartyLinkIFrameMessage; }
    public void setThirdPartyLinkIFrameMessage(String thirdPartyLinkIFrameMessage) { mThirdPartyLinkIFrameMessage = thirdPartyLinkIFrameMessage; }

    private String mWorkOrderRatingNarrative = "";
    public String getWorkOrderRatingNarrative() { return mWorkOrderRatingNarrative; }
    public void setWorkOrderRatingNarrative(String workOrderRatingNarrative) { mWorkOrderRatingNarrative = workOrderRatingNarrative; }

    private String mResAdvocacyAnnouncementMessage = "";
    public String getResAdvocacyAnnouncementMessage() { return mResAdvocacyAnnouncementMessage; }
    public void setResAdvocacyAnnouncementMessage(String resAdvocacyAnnouncementMessage) { mResAdvocacyAnnouncementMessage = resAdvocacyAnnouncementMessage; }

    private String mPaymentCustomNarrative = "";
    public String getPaymentCustomNarrative() { return mPaymentCustomNarrative; }
    public void setPaymentCustomNarrative(String paymentCustomNarrative) { mPaymentCustomNarrative = paymentCustomNarrative; }

    private String mPayAccountCustomNarrative = "";
    public String getPayAccountCustomNarrative() { return mPayAccountCustomNarrative; }
    public void setPayAccountCustomNarrative(String payAccountCustomNarrative) { mPayAccountCustomNarrative = payAccountCustomNarrative; }

    private String mPrePayCustomNarrative = "";
    public String getPrePayCustomNarrative() { return mPrePayCustomNarrative; }
    public void setPrePayCustomNarrative(String prePayCustomNarrative) { mPrePayCustomNarrative = prePayCustomNarrative; }

    private String mAchFeeFormatted = "";
    public String getAchFeeFormatted() { return mAchFeeFormatted; }
    public void setAchFeeFormatted(String achFeeFormatted) { mAchFeeFormatted = achFeeFormatted; }

    private String mAchFeeMessage = "";
    public String getAchFeeMessage() { return mAchFeeMessage; }
    public void setAchFeeMessage(String achFeeMessage) { mAchFeeMessage = achFeeMessage; }

    private String mAlternativePayOptionsCaption = "";
    public String getAlternativePayOptionsCaption() { return mAlternativePayOptionsCaption; }
    public void setAlternativePayOptionsCaption(String alternativePayOptionsCaption) { mAlternativePayOptionsCaption = alternativePayOptionsCaption; }

    private String mAlternativePayOptionsType = "";
    public String getAlternativePayOptionsType() { return mAlternativePayOptionsType; }
    public void setAlternativePayOptionsType(String alternativePayOptionsType) { mAlternativePayOptionsType = alternativePayOptionsType; }

    private String mAlternativePayOptionsUrl = "";
    public String getAlternativePayOptionsUrl() { return mAlternativePayOptionsUrl; }
    public void setAlternativePayOptionsUrl(String alternativePayOptionsUrl) { mAlternativePayOptionsUrl = alternativePayOptionsUrl; }

    private String mPaymentDeferralUrl = "";
    public String getPaymentDeferralUrl() { return mPaymentDeferralUrl; }
    public void setPaymentDeferralUrl(String paymentDeferralUrl) { mPaymentDeferralUrl = paymentDeferralUrl; }

    private String mPaymentDeferralNarrative = "";
    public String getPaymentDeferralNarrative() { return mPaymentDeferralNarrative; }
    public void setPaymentDeferralNarrative(String paymentDeferralNarrative) { mPaymentDeferralNarrative = paymentDeferralNarrative; }

    private String mFlexImpressionsUrl = "";
    public String getFlexImpressionsUrl() { return mFlexImpressionsUrl; }
    public void setFlexImpressionsUrl(String flexImpressionsUrl) { mFlexImpressionsUrl = flexImpressionsUrl; }

    private String mFlexImpressionsApiKey = "";
    public String getFlexImpressionsApiKey() { return mFlexImpressionsApiKey; }
    public void setFlexImpressionsApiKey(String flexImpressionsApiKey) { mFlexImpressionsApiKey = flexImpressionsApiKey; }

    private String mFlexImpressionsClientId = "";
    public String getFlexImpressionsClientId() { return mFlexImpressionsClientId; }
    public void setFlexImpressionsClientId(String flexImpressionsClientId) { mFlexImpressionsClientId = flexImpressionsClientId; }

    private String mVPMaintenanceMessage = "";
    public String getVPMaintenanceMessage() { return mVPMaintenanceMessage; }
    public void setVPMaintenanceMessage(String vPMaintenanceMessage) { mVPMaintenanceMessage = vPMaintenanceMessage; }

    private String mPaymentMaintenanceMessage = "";
    public String getPaymentMaintenanceMessage() { return mPaymentMaintenanceMessage; }
    public void setPaymentMaintenanceMessage(String paymentMaintenanceMessage) { mPaymentMaintenanceMessage = paymentMaintenanceMessage; }

    private String mCardPaymentMaintenanceMessage = "";
    public String getCardPaymentMaintenanceMessage() { return mCardPaymentMaintenanceMessage; }
    public void setCardPaymentMaintenanceMessage(String cardPaymentMaintenanceMessage) { mCardPaymentMaintenanceMessage = cardPaymentMaintenanceMessage; }

    private String mFinicityErrorMessage = "";
    public String getFinicityErrorMessage() { return mFinicityErrorMessage; }
    public void setFinicityErrorMessage(String finicityErrorMessage) { mFinicityErrorMessage = finicityErrorMessage; }

    private String mBankVerifyFAQs = "";
    public String getBankVerifyFAQs() { return mBankVerifyFAQs; }
    public void setBankVerifyFAQs(String bankVerifyFAQs) { mBankVerifyFAQs = bankVerifyFAQs; }

    private String mBankVerifyFAQTutorialVideoUrl = "";
    public String getBankVerifyFAQTutorialVideoUrl() { return mBankVerifyFAQTutorialVideoUrl; }
    public void setBankVerifyFAQTutorialVideoUrl(String bankVerifyFAQTutorialVideoUrl) { mBankVerifyFAQTutorialVideoUrl = bankVerifyFAQTutorialVideoUrl; }

    private String mBankVerifyResetAlreadyRequested = "";
    public String getBankVerifyResetAlreadyRequested() { return mBankVerifyResetAlreadyRequested; }
    public void setBankVerifyResetAlreadyRequested(String bankVerifyResetAlreadyRequested) { mBankVerifyResetAlreadyRequested = bankVerifyResetAlreadyRequested; }

    private String mBankVerifyResetRequestSuccess = "";
    public String getBankVerifyResetRequestSuccess() { return mBankVerifyResetRequestSuccess; }
    public void setBankVerifyResetRequestSuccess(String bankVerifyResetRequestSuccess) { mBankVerifyResetRequestSuccess = bankVerifyResetRequestSuccess; }

    private String mBankVerifyMaxAttemptsHitAlert = "";
    public String getBankVerifyMaxAttemptsHitAlert() { return mBankVerifyMaxAttemptsHitAlert; }
    public void setBankVerifyMaxAttemptsHitAlert(String bankVerifyMaxAttemptsHitAlert) { mBankVerifyMaxAttemptsHitAlert = bankVerifyMaxAttemptsHitAlert; }

    private String mBankVerifyMaxAttemptsHitWithResetAlert = "";
    public String getBankVerifyMaxAttemptsHitWithResetAlert() { return mBankVerifyMaxAttemptsHitWithResetAlert; }
    public void setBankVerifyMaxAttemptsHitWithResetAlert(String bankVerifyMaxAttemptsHitWithResetAlert) { mBankVerifyMaxAttemptsHitWithResetAlert = bankVerifyMaxAttemptsHitWithResetAlert; }

    private String mBankVerifyAttemptsNotes = "";
    public String getBankVerifyAttemptsNotes() { return mBankVerifyAttemptsNotes; }
    public void setBankVerifyAttemptsNotes(String bankVerifyAttemptsNotes) { mBankVerifyAttemptsNotes = bankVerifyAttemptsNotes; }

    private String mDualVerificationInstantMessage = "";
    public String getDualVerificationInstantMessage() { return mDualVerificationInstantMessage; }
    public void setDualVerificationInstantMessage(String dualVerificationInstantMessage) { mDualVerificationInstantMessage = dualVerificationInstantMessage; }

    private String mDualVerificationManualMessage = "";
    public String getDualVerificationManualMessage() { return mDualVerificationManualMessage; }
    public void setDualVerificationManualMessage(String dualVerificationManualMessage) { mDualVerificationManualMessage = dualVerificationManualMessage; }

    private double mVoyagerConnectVersion = 0;
    public double getVoyagerConnectVersion() { return mVoyagerConnectVersion; }
    public void setVoyagerConnectVersion(double voyagerConnectVersion) { mVoyagerConnectVersion = voyagerConnectVersion; }

    private double mAccountBalance = 0;
    public double getAccountBalance() { return mAccountBalance; }
    public void setAccountBalance(double accountBalance) { mAccountBalance = accountBalance; }

    private double mMonthlyAutoPayment = 0;
    public double getMonthlyAutoPayment() { return mMonthlyAutoPayment; }
    public void setMonthlyAutoPayment(double monthlyAutoPayment) { mMonthlyAutoPayment = monthlyAutoPayment; }

    private double mBalanceDue = 0;
    public double getBalanceDue() { return mBalanceDue; }
    public void setBalanceDue(double balanceDue) { mBalanceDue = balanceDue; }

    private double mUtilityBalance = 0;
    public double getUtilityBalance() { return mUtilityBalance; }
    public void setUtilityBalance(double utilityBalance) { mUtilityBalance = utilityBalance; }

    private double mPrepaymentAmount = 0;
    public double getPrepaymentAmount() { return mPrepaymentAmount; }
    public void setPrepaymentAmount(double prepaymentAmount) { mPrepaymentAmount = prepaymentAmount; }

    private double mMaxPaymentAmount = 0;
    public double getMaxPaymentAmount() { return mMaxPaymentAmount; }
    public void setMaxPaymentAmount(double maxPaymentAmount) { mMaxPaymentAmount = maxPaymentAmount; }

    private int mMaxAchVerifyAttempts = 0;
    public int getMaxAchVerifyAttempts() { return mMaxAchVerifyAttempts; }
    public void setMaxAchVerifyAttempts(int maxAchVerifyAttempts) { mMaxAchVerifyAttempts = maxAchVerifyAttempts; }

    private Common.PaymentDeferralStatus mPaymentDeferralStatus = Common.PaymentDeferralStatus.Unknown;
    public Common.PaymentDeferralStatus getPaymentDeferralStatus() { return mPaymentDeferralStatus; }
    public void setPaymentDeferralStatus(Common.PaymentDeferralStatus paymentDeferralStatus) { mPaymentDeferralStatus = paymentDeferralStatus; }

    private ArrayList<ResidentService> mServices = new ArrayList<ResidentService>();
    public ArrayList<ResidentService> getServices() { return mServices; }
    public void setServices(ArrayList<ResidentService> services) { mServices = services; }

    private ArrayList<String> mPropertyReviewCategories = new ArrayList<String>();
    public ArrayList<String> getPropertyReviewCategories() { return mPropertyReviewCategories; }
    public void setPropertyReviewCategories(ArrayList<String> propertyReviewCategories) { mPropertyReviewCategories = propertyReviewCategories; }

    private ArrayList<String> mThirdPartyLinkDomains = new ArrayList<String>();
    public ArrayList<String> getThirdPartyLinkDomains() { return mThirdPartyLinkDomains; }
    public void setThirdPartyLinkDomains(ArrayList<String> thirdPartyLinkDomains) { mThirdPartyLinkDomains = thirdPartyLinkDomains; }

    private ArrayList<String> mYppRedirectBankNames = new ArrayList<String>();
    public ArrayList<String> getYppRedirectBankNames() { return mYppRedirectBankNames; }
    public void setYppRedirectBankNames(ArrayList<String> yppRedirectBankNames) { mYppRedirectBankNames = yppRedirectBankNames; }

    private Map<String, String> mTranslations = new HashMap<String, String>();
    public Map<String, String> getTranslations() { return mTranslations; }
    public void setTranslations(Map<String, String> translations) { mTranslations = translations; }

    private boolean mIsInactive = false;
    public boolean isInactive() { return mIsInactive; }
    public void setIsInactive(boolean isInactive) { mIsInactive = isInactive; }

    private boolean mIsInternational = false;
    public boolean isInternational() { return mIsInternational; }
    public void setIsInternational(boolean isInternational) { mIsInternational = isInternational; }

    private boolean mIsPP2 = false;
    public boolean isPP2() { return mIsPP2; }
    public void setIsPP2(boolean isPP2) { mIsPP2 = isPP2; }

    private boolean mIsPrimaryResident = false;
    public boolean isPrimaryResident() { return mIsPrimaryResident; }
    public void setIsPrimaryResident(boolean isPrimaryResident) { mIsPrimaryResident = isPrimaryResident; }

    private boolean mIsStudentGuarantor = false;
    public boolean isStudentGuarantor() { return mIsStudentGuarantor; }
    public void setIsStudentGuarantor(boolean isStudentGuarantor) { mIsStudentGuarantor = isStudentGuarantor; }

    private boolean mIsUsingConnectPlus = false;
    public boolean isUsingConnectPlus() { return mIsUsingConnectPlus; }
    public void setIsUsingConnectPlus(boolean isUsingConnectPlus) { mIsUsingConnectPlus = isUsingConnectPlus; }

    private boolean mHasLimitedAccess = false;
    public boolean hasLimitedAccess() { return mHasLimitedAccess; }
    public void setHasLimitedAccess(boolean hasLimitedAccess) { mHasLimitedAccess = hasLimitedAccess; }

    private boolean mIsAppLoginDisabled = false;
    public boolean isAppLoginDisabled() { return mIsAppLoginDisabled; }
    public void setIsAppLoginDisabled(boolean isAppLoginDisabled) { mIsAppLoginDisabled = isAppLoginDisabled; }

    private boolean mIsPropertyInMaintenanceMode = false;
    public boolean isPropertyInMaintenanceMode() { return mIsPropertyInMaintenanceMode; }
    public void setIsPropertyInMaintenanceMode(boolean isPropertyInMaintenanceMode) { mIsPropertyInMaintenanceMode = isPropertyInMaintenanceMode; }

    private boolean mIsMaintenanceOnlyPortal = false;
    public boolean isMaintenanceOnlyPortal() { return mIsMaintenanceOnlyPortal; }
    public void setIsMaintenanceOnlyPortal(boolean isMaintenanceOnlyPortal) { mIsMaintenanceOnlyPortal = isMaintenanceOnlyPortal; }

    private boolean mIsPaymentOnlyPortal = false;
    public boolean isPaymentOnlyPortal() { return mIsPaymentOnlyPortal; }
    public void setIsPaymentOnlyPortal(boolean isPaymentOnlyPortal) { mIsPaymentOnlyPortal = isPaymentOnlyPortal; }

    private boolean mIsOneTimeAchEnabled = false;
    public boolean isOneTimeAchEnabled() { return mIsOneTimeAchEnabled; }
    public void setIsOneTimeAchEnabled(boolean isOneTimeAchEnabled) { mIsOneTimeAchEnabled = isOneTimeAchEnabled; }

    private boolean mIsOneTimeCreditCardEnabled = false;
    public boolean isOneTimeCreditCardEnabled() { return mIsOneTimeCreditCardEnabled; }
    public void setIsOneTimeCreditCardEnabled(boolean isOneTimeCreditCardEnabled) { mIsOneTimeCreditCardEnabled = isOneTimeCreditCardEnabled; }

    private boolean mIsOneTimeDebitCardEnabled = false;
    public boolean isOneTimeDebitCardEnabled() { return mIsOneTimeDebitCardEnabled; }
    public void setIsOneTimeDebitCardEnabled(boolean isOneTimeDebitCardEnabled) { mIsOneTimeDebitCardEnabled = isOneTimeDebitCardEnabled; }

    private boolean mIsRecurringAchEnabled = false;
    public boolean isRecurringAchEnabled() { return mIsRecurringAchEnabled; }
    public void setIsRecurringAchEnabled(boolean isRecurringAchEnabled) { mIsRecurringAchEnabled = isRecurringAchEnabled; }

    private boolean mIsRecurringCreditCardEnabled = false;
    public boolean isRecurringCreditCardEnabled() { return mIsRecurringCreditCardEnabled; }
    public void setIsRecurringCreditCardEnabled(boolean isRecurringCreditCardEnabled) { mIsRecurringCreditCardEnabled = isRecurringCreditCardEnabled; }

    private boolean mIsRecurringDebitCardEnabled = false;
    public boolean isRecurringDebitCardEnabled() { return mIsRecurringDebitCardEnabled; }
    public void setIsRecurringDebitCardEnabled(boolean isRecurringDebitCardEnabled) { mIsRecurringDebitCardEnabled = isRecurringDebitCardEnabled; }

    private boolean mIsAchPaymentEnabled = false;
    public boolean isAchPaymentEnabled() { return mIsAchPaymentEnabled; }
    public void setAchPaymentEnabled(boolean isAchPaymentEnabled) { mIsAchPaymentEnabled = isAchPaymentEnabled; }

    private boolean mIsCreditCardPaymentEnabled = false;
    public boolean isCreditCardPaymentEnabled() { return mIsCreditCardPaymentEnabled; }
    public void setCreditCardPaymentEnabled(boolean isCreditCardPaymentEnabled) { mIsCreditCardPaymentEnabled = isCreditCardPaymentEnabled; }

    private boolean mIsDebitCardPaymentEnabled = false;
    public boolean isDebitCardPaymentEnabled() { return mIsDebitCardPaymentEnabled; }
    public void setDebitCardPaymentEnabled(boolean isDebitCardPaymentEnabled) { mIsDebitCardPaymentEnabled = isDebitCardPaymentEnabled; }

    private boolean mIsThirdPartyPaymentEnabled = false;
    public boolean isThirdPartyPaymentEnabled() { return mIsThirdPartyPaymentEnabled; }
    public void setThirdPartyPaymentEnabled(boolean isThirdPartyPaymentEnabled) { mIsThirdPartyPaymentEnabled = isThirdPartyPaymentEnabled; }

    private boolean mIsWorldPayPaymentEnabled = false;
    public boolean isWorldPayPaymentEnabled() { return mIsWorldPayPaymentEnabled; }
    public void setWorldPayPaymentEnabled(boolean isWorldPayPaymentEnabled) { mIsWorldPayPaymentEnabled = isWorldPayPaymentEnabled; }

    private boolean mIsPayPalPaymentEnabled = false;
    public boolean isPayPalPaymentEnabled() { return mIsPayPalPaymentEnabled; }
    public void setPayPalPaymentEnabled(boolean isPayPalPaymentEnabled) { mIsPayPalPaymentEnabled = isPayPalPaymentEnabled; }

    private boolean mIsSagePayPaymentEnabled = false;
    public boolean isSagePayPaymentEnabled() { return mIsSagePayPaymentEnabled; }
    public void setSagePayPaymentEnabled(boolean isSagePayPaymentEnabled) { mIsSagePayPaymentEnabled = isSagePayPaymentEnabled; }

    private boolean mIsCCAvenuePaymentEnabled = false;
    public boolean isCCAvenuePaymentEnabled() { return mIsCCAvenuePaymentEnabled; }
    public void setCCAvenuePaymentEnabled(boolean isCCAvenuePaymentEnabled) { mIsCCAvenuePaymentEnabled = isCCAvenuePaymentEnabled; }

    private boolean mIsEMSPayPaymentEnabled = false;
    public boolean isEMSPayPaymentEnabled() { return mIsEMSPayPaymentEnabled; }
    public void setEMSPayPaymentEnabled(boolean isEMSPayPaymentEnabled) { mIsEMSPayPaymentEnabled = isEMSPayPaymentEnabled; }

    private boolean mIsUAEPGSPaymentEnabled = false;
    public boolean isUAEPGSPaymentEnabled() { return mIsUAEPGSPaymentEnabled; }
    public void setUAEPGSPaymentEnabled(boolean isUAEPGSPaymentEnabled) { mIsUAEPGSPaymentEnabled = isUAEPGSPaymentEnabled; }

    private boolean mIsMPGSPaymentEnabled = false;
    public boolean isMPGSPaymentEnabled() { return mIsMPGSPaymentEnabled; }
    public void setMPGSPaymentEnabled(boolean isMPGSPaymentEnabled) { mIsMPGSPaymentEnabled = isMPGSPaymentEnabled; }

    private boolean mIsUsingOnlineBanking = false;
    public boolean isUsingOnlineBanking() { return mIsUsingOnlineBanking; }
    public void setIsUsingOnlineBanking(boolean isUsingOnlineBanking) { mIsUsingOnlineBanking = isUsingOnlineBanking; }

    private boolean mIs3DSPaymentSupported = false;
    public boolean is3DSPaymentSupported() { return mIs3DSPaymentSupported; }
    public void set3DSPaymentSupported(boolean is3DSPaymentSupported) { mIs3DSPaymentSupported = is3DSPaymentSupported; }

    private boolean mIsUsingPaymentManager = false;
    public boolean isUsingPaymentManager() { return mIsUsingPaymentManager; }
    public void setIsUsingPaymentManager(boolean isUsingPaymentManager) { mIsUsingPaymentManager = isUsingPaymentManager; }

    private boolean mIsUsingPWIO = false;
    public boolean isUsingPWIO() { return mIsUsingPWIO; }
    public void setIsUsingPWIO(boolean isUsingPWIO) { mIsUsingPWIO = isUsingPWIO; }

    private boolean mCanAddBankAccount = false;
    public boolean canAddBankAccount() { return mCanAddBankAccount; }
    public void setCanAddBankAccount(boolean canAddBankAccount) { mCanAddBankAccount = canAddBankAccount; }

    private boolean mCanAddCreditCardAccount = false;
    public boolean canAddCreditCardAccount() { return mCanAddCreditCardAccount; }
    public void setCanAddCreditCardAccount(boolean canAddCreditCardAccount) { mCanAddCreditCardAccount = canAddCreditCardAccount; }

    private boolean mCanAddDebitCardAccount = false;
    public boolean canAddDebitCardAccount() { return mCanAddDebitCardAccount; }
    public void setCanAddDebitCardAccount(boolean canAddDebitCardAccount) { mCanAddDebitCardAccount = canAddDebitCardAccount; }

    private boolean mCanAddBankAccountForRefund = false;
    public boolean canAddBankAccountForRefund() { return mCanAddBankAccountForRefund; }
    public void setCanAddBankAccountForRefund(boolean canAddBankAccountForRefund) { mCanAddBankAccountForRefund = canAddBankAccountForRefund; }

    private boolean mIsVPUnderMaintenance = false;
    public boolean isVPUnderMaintenance() { return mIsVPUnderMaintenance; }
    public void setVPUnderMaintenance(boolean isVPUnderMaintenance) { mIsVPUnderMaintenance = isVPUnderMaintenance; }

    private boolean mIsPaymentUnderMaintenance = false;
    public boolean isPaymentUnderMaintenance() { return mIsPaymentUnderMaintenance; }
    public void setPaymentUnderMaintenance(boolean isPaymentUnderMaintenance) { mIsPaymentUnderMaintenance = isPaymentUnderMaintenance; }

    private boolean mIsCardPaymentUnderMaintenance = false;
    public boolean isCardPaymentUnderMaintenance() { return mIsCardPaymentUnderMaintenance; }
    public void setCardPaymentUnderMaintenance(boolean isCardPaymentUnderMaintenance) { mIsCardPaymentUnderMaintenance = isCardPaymentUnderMaintenance; }

    private boolean mIsUsingFinicity = false;
    public boolean isUsingFinicity() { return mIsUsingFinicity; }
    public void setIsUsingFinicity(boolean isUsingFinicity) { mIsUsingFinicity = isUsingFinicity; }

    private boolean mIsUsingAchVerification = false;
    public boolean isUsingAchVerification() { return mIsUsingAchVerification; }
    public void setIsUsingAchVerification(boolean isUsingAchVerification) { mIsUsingAchVerification = isUsingAchVerification; }

    private boolean mIsUsingDualVerification = false;
    public boolean isUsingDualVerification() { return mIsUsingDualVerification; }
    public void setUsingDualVerification(boolean isUsingDualVerification) { mIsUsingDualVerification = isUsingDualVerification; }

    private boolean mShouldDisableAutopay = false;
    public boolean shouldDisableAutopay() { return mShouldDisableAutopay; }
    public void setShouldDisableAutopay(boolean shouldDisableAutopay) { mShouldDisableAutopay = shouldDisableAutopay; }

    private boolean mShouldHideAutopay = false;
    public boolean shouldHideAutopay() { return mShouldHideAutopay; }
    public void setShouldHideAutopay(boolean shouldHideAutopay) { mShouldHideAutopay = shouldHideAutopay; }

    private boolean mShowHighTrafficWorkflow = false;
    public boolean showHighTrafficWorkflow() { return mShowHighTrafficWorkflow; }
    public void setShowHighTrafficWorkflow(boolean showHighTrafficWorkflow) { mShowHighTrafficWorkflow = showHighTrafficWorkflow; }

    private boolean mShouldShowPaymentChargeSelect = false;
    public boolean shouldShowPaymentChargeSelect() { return mShouldShowPaymentChargeSelect; }
    public void setShouldShowPaymentChargeSelect(boolean shouldShowPaymentChargeSelect) { mShouldShowPaymentChargeSelect = shouldShowPaymentChargeSelect; }

    private boolean mShouldShowPaymentChargeSelectInApp = false;
    public boolean shouldShowPaymentChargeSelectInApp() { return mShouldShowPaymentChargeSelectInApp; }
    public void setShouldShowPaymentChargeSelectInApp(boolean shouldShowPaymentChargeSelectInApp) { mShouldShowPaymentChargeSelectInApp = shouldShowPaymentChargeSelectInApp; }

    private boolean mShouldShowPaymentPercentageBox = false;
    public boolean shouldShowPaymentPercentageBox() { return mShouldShowPaymentPercentageBox; }
    public void setShouldShowPaymentPercentageBox(boolean shouldShowPaymentPercentageBox) { mShouldShowPaymentPercentageBox = shouldShowPaymentPercentageBox; }

    private boolean mShowAlternativePayOptions = false;
    public boolean showAlternativePayOptions() { return mShowAlternativePayOptions; }
    public void setShowAlternativePayOptions(boolean showAlternativePayOptions) { mShowAlternativePayOptions = showAlternativePayOptions; }

    private boolean mIsPaymentDeferralEnabled = false;
    public boolean isPaymentDeferralEnabled() { return mIsPaymentDeferralEnabled; }
    public void setPaymentDeferralEnabled(boolean isPaymentDeferralEnabled) { mIsPaymentDeferralEnabled = isPaymentDeferralEnabled; }

    private boolean mShowTextToPay = false;
    public boolean showTextToPay() { return mShowTextToPay; }
    public void setShowTextToPay(boolean showTextToPay) { mShowTextToPay = showTextToPay; }

    private boolean mHideChargeDetails = false;
    public boolean hideChargeDetails() { return mHideChargeDetails; }
    public void setHideChargeDetails(boolean hideChargeDetails) { mHideChargeDetails = hideChargeDetails; }

    private boolean mShowBalanceDue = false;
    public boolean showBalanceDue() { return mShowBalanceDue; }
    public void setShowBalanceDue(boolean showBalanceDue) { mShowBalanceDue = showBalanceDue; }

    private boolean mShowUtilityBalance = false;
    public boolean showUtilityBalance() { return mShowUtilityBalance; }
    public void setShowUtilityBalance(boolean showUtilityBalance) { mShowUtilityBalance = showUtilityBalance; }

    private boolean mHideIntLedgerNarrative = false;
    public boolean hideIntLedgerNarrative() { return mHideIntLedgerNarrative; }
    public void setHideIntLedgerNarrative(boolean hideIntLedgerNarrative) { mHideIntLedgerNarrative = hideIntLedgerNarrative; }

    private boolean mHidePaymentSection = false;
    public boolean hidePaymentSection() { return mHidePaymentSection; }
    public void setHidePaymentSection(boolean hidePaymentSection) { mHidePaymentSection = hidePaymentSection; }

    private boolean mForceShowLedgerAndRecentActivity = false;
    public boolean forceShowLedgerAndRecentActivity() { return mForceShowLedgerAndRecentActivity; }
    public void setForceShowLedgerAndRecentActivity(boolean forceShowLedgerAndRecentActivity) { mForceShowLedgerAndRecentActivity = forceShowLedgerAndRecentActivity; }

    private boolean mShouldShowPaymentRecentActivity = false;
    public boolean shouldShowPaymentRecentActivity() { return mShouldShowPaymentRecentActivity; }
    public void setShouldShowPaymentRecentActivity(boolean shouldShowPaymentRecentActivity) { mShouldShowPaymentRecentActivity = shouldShowPaymentRecentActivity; }

    private boolean mIsCheckScanEnabled = false;
    public boolean isCheckScanEnabled() { return mIsCheckScanEnabled; }
    public void setCheckScanEnabled(boolean isCheckScanEnabled) { mIsCheckScanEnabled = isCheckScanEnabled; }

    private boolean mShowPhoneCountryPicker = false;
    public boolean showPhoneCountryPicker() { return mShowPhoneCountryPicker; }
    public void setShowPhoneCountryPicker(boolean showPhoneCountryPicker) { mShowPhoneCountryPicker = showPhoneCountryPicker; }

    private boolean mShouldShowPreferredMoC = false;
    public boolean shouldShowPreferredMoC() { return mShouldShowPreferredMoC; }
    public void setShouldShowPreferredMoC(boolean shouldShowPreferredMoC) { mShouldShowPreferredMoC = shouldShowPreferredMoC; }

    private boolean mIsShowRSMarketingConsent = false;
    public boolean isShowRSMarketingConsent() { return mIsShowRSMarketingConsent; }
    public void setShowRSMarketingConsent(boolean isShowRSMarketingConsent) { mIsShowRSMarketingConsent = isShowRSMarketingConsent; }

    private boolean mShouldHideMaintenanceRequest = false;
    public boolean shouldHideMaintenanceRequest() { return mShouldHideMaintenanceRequest; }
    public void setShouldHideMaintenanceRequest(boolean shouldHideMaintenanceRequest) { mShouldHideMaintenanceRequest = shouldHideMaintenanceRequest; }

    private boolean mCanAddServiceRequest = false;
    public boolean canAddServiceRequest() { return mCanAddServiceRequest; }
    public void setCanAddServiceRequest(boolean canAddServiceRequest) { mCanAddServiceRequest = canAddServiceRequest; }

    private boolean mShowServiceRequestHistory = false;
    public boolean showServiceRequestHistory() { return mShowServiceRequestHistory; }
    public void setShowServiceRequestHistory(boolean showServiceRequestHistory) { mShowServiceRequestHistory = showServiceRequestHistory; }

    private boolean mIsUsingVirtuosoForWo = false;
    public boolean isUsingVirtuosoForWo() { return mIsUsingVirtuosoForWo; }
    public void setIsUsingVirtuosoForWo(boolean isUsingVirtuosoForWo) { mIsUsingVirtuosoForWo = isUsingVirtuosoForWo; }

    private boolean mIsUsingWorkOrderRating = false;
    public boolean isUsingWorkOrderRating() { return mIsUsingWorkOrderRating; }
    public void setIsUsingWorkOrderRating(boolean isUsingWorkOrderRating) { mIsUsingWorkOrderRating = isUsingWorkOrderRating; }

    private boolean mShowBulletinBoard = false;
    public boolean showBulletinBoard() { return mShowBulletinBoard; }
    public void setShowBulletinBoard(boolean showBulletinBoard) { mShowBulletinBoard = showBulletinBoard; }

    private boolean mShowRSVP = false;
    public boolean showRSVP() { return mShowRSVP; }
    public void setShowRSVP(boolean showRSVP) { mShowRSVP = showRSVP; }

    private boolean mShowResidentReferrals = false;
    public boolean showResidentReferrals() { return mShowResidentReferrals; }
    public void setShowResidentReferrals(boolean showResidentReferrals) { mShowResidentReferrals = showResidentReferrals; }

    private boolean mShowPropertyReview = false;
    public boolean showPropertyReview() { return mShowPropertyReview; }
    public void setShowPropertyReview(boolean showPropertyReview) { mShowPropertyReview = showPropertyReview; }

    private boolean mHasSubmittedPropertyReview = false;
    public boolean hasSubmittedPropertyReview() { return mHasSubmittedPropertyReview; }
    public void setHasSubmittedPropertyReview(boolean hasSubmittedPropertyReview) { mHasSubmittedPropertyReview = hasSubmittedPropertyReview; }

    private boolean mShowMeetTheTeam = false;
    public boolean showMeetTheTeam() { return mShowMeetTheTeam; }
    public void setShowMeetTheTeam(boolean showMeetTheTeam) { mShowMeetTheTeam = showMeetTheTeam; }

    private boolean mIsChatIQEnabled = false;
    public boolean isChatIQEnabled() { return mIsChatIQEnabled; }
    public void setChatIQEnabled(boolean isChatIQEnabled) { mIsChatIQEnabled = isChatIQEnabled; }

    private boolean mShowResAdvocacy = false;
    public boolean showResAdvocacy() { return mShowResAdvocacy; }
    public void setShowResAdvocacy(boolean showResAdvocacy) { mShowResAdvocacy = showResAdvocacy; }

    private boolean mShowResAdvocacyAnnouncement = false;
    public boolean showResAdvocacyAnnouncement() { return mShowResAdvocacyAnnouncement; }
    public void setShowResAdvocacyAnnouncement(boolean showResAdvocacyAnnouncement) { mShowResAdvocacyAnnouncement = showResAdvocacyAnnouncement; }

    private boolean mShouldHideConcierge = false;
    public boolean shouldHideConcierge() { return mShouldHideConcierge; }
    public void setShouldHideConcierge(boolean shouldHideConcierge) { mShouldHideConcierge = shouldHideConcierge; }

    private boolean mShouldHideConciergeAuthorizedGuest = false;
    public boolean shouldHideConciergeAuthorizedGuest() { return mShouldHideConciergeAuthorizedGuest; }
    public void setShouldHideConciergeAuthorizedGuest(boolean shouldHideConciergeAuthorizedGuest) { mShouldHideConciergeAuthorizedGuest = shouldHideConciergeAuthorizedGuest; }

    private boolean mShouldHideConciergeAwayNotice = false;
    public boolean shouldHideConciergeAwayNotice() { return mShouldHideConciergeAwayNotice; }
    public void setShouldHideConciergeAwayNotice(boolean shouldHideConciergeAwayNotice) { mShouldHideConciergeAwayNotice = shouldHideConciergeAwayNotice; }

    private boolean mShouldHideConciergePackageDelivery = false;
    public boolean shouldHideConciergePackageDelivery() { return mShouldHideConciergePackageDelivery; }
    public void setShouldHideConciergePackageDelivery(boolean shouldHideConciergePackageDelivery) { mShouldHideConciergePackageDelivery = shouldHideConciergePackageDelivery; }

    private boolean mShouldHideConciergeKeyTracking = false;
    public boolean shouldHideConciergeKeyTracking() { return mShouldHideConciergeKeyTracking; }
    public void setShouldHideConciergeKeyTracking(boolean shouldHideConciergeKeyTracking) { mShouldHideConciergeKeyTracking = shouldHideConciergeKeyTracking; }

    private boolean mShouldHideConciergePreferences = false;
    public boolean shouldHideConciergePreferences() { return mShouldHideConciergePreferences; }
    public void setShouldHideConciergePreferences(boolean shouldHideConciergePreferences) { mShouldHideConciergePreferences = shouldHideConciergePreferences; }

    private boolean mShouldHideConciergeReservation = false;
    public boolean shouldHideConciergeReservation() { return mShouldHideConciergeReservation; }
    public void setShouldHideConciergeReservation(boolean shouldHideConciergeReservation) { mShouldHideConciergeReservation = shouldHideConciergeReservation; }

    private boolean mIsEnableConciergeContactlessPickupAuth = false;
    public boolean isEnableConciergeContactlessPickupAuth() { return mIsEnableConciergeContactlessPickupAuth; }
    public void setEnableConciergeContactlessPickupAuth(boolean isEnableConciergeContactlessPickupAuth) { mIsEnableConciergeContactlessPickupAuth = isEnableConciergeContactlessPickupAuth; }

    private boolean mShouldShowLeaseRenewal = false;
    public boolean shouldShowLeaseRenewal() { return mShouldShowLeaseRenewal; }
    public void setShouldShowLeaseRenewal(boolean shouldShowLeaseRenewal) { mShouldShowLeaseRenewal = shouldShowLeaseRenewal; }

    private boolean mIsRentersInsuranceEnabled = false;
    public boolean isRentersInsuranceEnabled() { return mIsRentersInsuranceEnabled; }
    public void setRentersInsuranceEnabled(boolean isRentersInsuranceEnabled) { mIsRentersInsuranceEnabled = isRentersInsuranceEnabled; }

    private boolean mShouldShowDocumentSigning = false;
    public boolean shouldShowDocumentSigning() { return mShouldShowDocumentSigning; }
    public void setShouldShowDocumentSigning(boolean shouldShowDocumentSigning) { mShouldShowDocumentSigning = shouldShowDocumentSigning; }

    private boolean mShowInspectionForm = false;
    public boolean showInspectionForm() { return mShowInspectionForm; }
    public void setShowInspectionForm(boolean showInspectionForm) { mShowInspectionForm = showInspectionForm; }

    private boolean mIsParkingManagerEnabled = false;
    public boolean isParkingManagerEnabled() { return mIsParkingManagerEnabled; }
    public void setParkingManagerEnabled(boolean isParkingManagerEnabled) { mIsParkingManagerEnabled = isParkingManagerEnabled; }

    private boolean mShowRsPower = false;
    public boolean showRsPower() { return mShowRsPower; }
    public void setShowRsPower(boolean showRsPower) { mShowRsPower = showRsPower; }

    private boolean mShowRsPowerBanner = false;
    public boolean showRsPowerBanner() { return mShowRsPowerBanner; }
    public void setShowRsPowerBanner(boolean showRsPowerBanner) { mShowRsPowerBanner = showRsPowerBanner; }

    private boolean mShouldShowSmartHome = false;
    public boolean shouldShowSmartHome() { return mShouldShowSmartHome; }
    public void setShouldShowSmartHome(boolean shouldShowSmartHome) { mShouldShowSmartHome = shouldShowSmartHome; }

    private boolean mShowMoveInTracker = false;
    public boolean showMoveInTracker() { return mShowMoveInTracker; }
    public void setShowMoveInTracker(boolean showMoveInTracker) { mShowMoveInTracker = showMoveInTracker; }

    private boolean mIsShowRebookContactUs = false;
    public boolean isShowRebookContactUs() { return mIsShowRebookContactUs; }
    public void setShowRebookContactUs(boolean isShowRebookContactUs) { mIsShowRebookContactUs = isShowRebookContactUs; }

    private boolean mIsPaymentInfoTaskCompleted = false;
    public boolean isPaymentInfoTaskCompleted() { return mIsPaymentInfoTaskCompleted; }
    public void setIsPaymentInfoTaskCompleted(boolean isPaymentInfoTaskCompleted) { mIsPaymentInfoTaskCompleted = isPaymentInfoTaskCompleted; }

    private boolean mIsCustomPageTaskCompleted = false;
    public boolean isCustomPageTaskCompleted() { return mIsCustomPageTaskCompleted; }
    public void setIsCustomPageTaskCompleted(boolean isCustomPageTaskCompleted) { mIsCustomPageTaskCompleted = isCustomPageTaskCompleted; }

    private boolean mIsResidentContactTaskCompleted = false;
    public boolean isResidentContactTaskCompleted() { return mIsResidentContactTaskCompleted; }
    public void setIsResidentContactTaskCompleted(boolean isResidentContactTaskCompleted) { mIsResidentContactTaskCompleted = isResidentContactTaskCompleted; }

    private boolean mCanRequestWIPS = false;
    public boolean canRequestWIPS() { return mCanRequestWIPS; }
    public void setCanRequestWIPS(boolean canRequestWIPS) { mCanRequestWIPS = canRequestWIPS; }

    public ResidentProfile() {
        super();
    }
}
