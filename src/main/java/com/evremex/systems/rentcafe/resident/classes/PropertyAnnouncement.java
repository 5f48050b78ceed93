package com.evremex.systems.rentcafe.resident.classes;

import java.io.Serializable;

/**
 * An announcement from the property, or a pop-up the app raises itself (work-order rating, property
 * review, inspection, resident advocacy). The event type starts as None rather than null, because the
 * screens switch on it.
 */
public class PropertyAnnouncement implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The server's AnnouncementType: 1 ad hoc, 2 event based.
     */
    public enum AnnouncementType {
        None,
        Adhoc,
        EventBased
    }

    /**
     * The server's EventType 1-9 in this order after None; the last four are raised by the app.
     * Their names travel between screens, so they must not change.
     */
    public enum AnnouncementEventType {
        None,
        PendingRenewalOffer,
        AutopaySetupAfterRenewal,
        PendingAddendum,
        RegenerateRenewalLease,
        RSVP,
        NYLeaseRenewal,
        RefundPaymentSetup,
        UtilityBillDeliveryOptionChanged,
        PaymentAccountSubmission,
        WoRating,
        PropertyReview,
        Inspection,
        ResidentAdvocacy
    }

    private long mAnnouncementId = 0;
    public long getAnnouncementId() { return mAnnouncementId; }
    public void setAnnouncementId(long announcementId) { mAnnouncementId = announcementId; }

    private long mMessageId = 0;
    public long getMessageId() { return mMessageId; }
    public void setMessageId(long messageId) { mMessageId = messageId; }

    private String mTitle = "";
    public String getTitle() { return mTitle; }
    public void setTitle(String title) { mTitle = title; }

    private String mDescription = "";
    public String getDescription() { return mDescription; }
    public void setDescription(String description) { mDescription = description; }

    private boolean mIsOptOutDisabled = false;
    public boolean isOptOutDisabled() { return mIsOptOutDisabled; }
    public void setIsOptOutDisabled(boolean isOptOutDisabled) { mIsOptOutDisabled = isOptOutDisabled; }

    private boolean mBeenRead = false;
    public boolean getBeenRead() { return mBeenRead; }
    public void setBeenRead(boolean beenRead) { mBeenRead = beenRead; }

    private AnnouncementType mAnnouncementType = AnnouncementType.None;
    public AnnouncementType getAnnouncementType() { return mAnnouncementType; }
    public void setAnnouncementType(AnnouncementType announcementType) { mAnnouncementType = announcementType; }

    private AnnouncementEventType mEventType = AnnouncementEventType.None;
    public AnnouncementEventType getEventType() { return mEventType; }
    public void setEventType(AnnouncementEventType eventType) { mEventType = eventType; }

    private long mRSVPInviteId = 0;
    public long getRSVPInviteId() { return mRSVPInviteId; }
    public void setRSVPInviteId(long rSVPInviteId) { mRSVPInviteId = rSVPInviteId; }

    public PropertyAnnouncement() {
        super();
    }
}
