/*
 * Fetches property announcements from the server and builds a list of PropertyAnnouncement objects
 * from the XML reply. getPropertyAnnouncements clears the list, posts a GetPropertyAnnouncements
 * request, wraps the reply in a root element when needed, and parses it with this object as the
 * SAX handler. startElement clears the list on Announcements and starts a fresh object on each
 * Announcement. endElement fills that object from its child elements and adds it to the list when
 * the Announcement closes. Call setIsForPopUps before fetching and read the result with
 * getAnnouncements afterwards.
 */
package com.evremex.systems.rentcafe.resident.webservices;

import android.app.Activity;
import android.content.SharedPreferences;

import com.evremex.systems.rentcafe.resident.R;
import com.evremex.systems.rentcafe.resident.classes.PropertyAnnouncement;
import com.evremex.systems.rentcafe.resident.utils.Common;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class PropertyAnnouncementsGetWs extends WebServiceUtil {

    private boolean mIsForPopUps = false;

    /**
     * The announcement being filled; each Announcement start tag replaces it, so child values land
     * on the current entry.
     */
    private PropertyAnnouncement mAnnouncement = new PropertyAnnouncement();

    private final ArrayList<PropertyAnnouncement> mAnnouncements = new ArrayList<PropertyAnnouncement>();

    public void setIsForPopUps(boolean isForPopUps) {
        mIsForPopUps = isForPopUps;
    }

    /**
     * Returns the held list itself, not a copy, so the next fetch clears and refills what the
     * caller holds.
     */
    public ArrayList<PropertyAnnouncement> getAnnouncements() {
        return mAnnouncements;
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
        if (localName.equalsIgnoreCase("Announcements")) {
            mAnnouncements.clear();
        } else if (localName.equalsIgnoreCase("Announcement")) {
            mAnnouncement = new PropertyAnnouncement();
        }
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
        super.endElement(namespaceURI, localName, qName);
        // Child elements close before their Announcement does, so every field, including the event
        // type, is already set when this check runs. Announcements with event type 8,
        // UtilityBillDeliveryOptionChanged, are dropped.
        if (localName.equalsIgnoreCase("Announcement")) {
            if (mAnnouncement.getEventType() != PropertyAnnouncement.AnnouncementEventType.UtilityBillDeliveryOptionChanged) {
                mAnnouncements.add(mAnnouncement);
            }
        } else if (localName.equalsIgnoreCase("AnnouncementId")) {
            // A missing or non-numeric id becomes 0 instead of stopping the parse; MessageId below
            // does the same.
            try {
                mAnnouncement.setAnnouncementId(Long.parseLong(mCurrentValue));
            } catch (Exception e) {
                mAnnouncement.setAnnouncementId(0L);
            }
        } else if (localName.equalsIgnoreCase("MessageId")) {
            try {
                mAnnouncement.setMessageId(Long.parseLong(mCurrentValue));
            } catch (Exception e) {
                mAnnouncement.setMessageId(0L);
            }
        } else if (localName.equalsIgnoreCase("Title")) {
            mAnnouncement.setTitle(mCurrentValue);
        } else if (localName.equalsIgnoreCase("Description")) {
            String description = Common.decodeXmlString(mCurrentValue);
            final String yahooHead = "<div style=\"max-width:100vw;overflow-wrap:break-word;overflow-x:hidden;\"><style>img{max-width:100% !important;height:auto !important;}</style>";
            final String yahooFoot = "</div>";
            // The decoded HTML is wrapped in a div that limits width to the viewport, breaks long
            // words and scales images down to fit.
            description = yahooHead + description + yahooFoot;
            mAnnouncement.setDescription(description);
        } else if (localName.equalsIgnoreCase("DisableOptOut")) {
            mAnnouncement.setIsOptOutDisabled(Boolean.parseBoolean(mCurrentValue));
        } else if (localName.equalsIgnoreCase("AnnouncementType")) {
            PropertyAnnouncement.AnnouncementType type = PropertyAnnouncement.AnnouncementType.None;
            // Unlike the ids, this parse is not guarded, so non-numeric text throws out of the
            // parse. 1 maps to Adhoc, 2 to EventBased and anything else to None.
            int nType = Integer.parseInt(mCurrentValue);
            if (nType == 1) {
                type = PropertyAnnouncement.AnnouncementType.Adhoc;
            } else if (nType == 2) {
                type = PropertyAnnouncement.AnnouncementType.EventBased;
            }
            mAnnouncement.setAnnouncementType(type);
        } else if (localName.equalsIgnoreCase("EventType")) {
            PropertyAnnouncement.AnnouncementEventType type = PropertyAnnouncement.AnnouncementEventType.None;
            // Codes 1 to 9 map to the event types in the order listed, and any other number gives
            // None; non-numeric text throws as above.
            int nType = Integer.parseInt(mCurrentValue);
            if (nType == 1) {
                type = PropertyAnnouncement.AnnouncementEventType.PendingRenewalOffer;
            } else if (nType == 2) {
                type = PropertyAnnouncement.AnnouncementEventType.AutopaySetupAfterRenewal;
            } else if (nType == 3) {
                type = PropertyAnnouncement.AnnouncementEventType.PendingAddendum;
            } else if (nType == 4) {
                type = PropertyAnnouncement.AnnouncementEventType.RegenerateRenewalLease;
            } else if (nType == 5) {
                type = PropertyAnnouncement.AnnouncementEventType.RSVP;
            } else if (nType == 6) {
                type = PropertyAnnouncement.AnnouncementEventType.NYLeaseRenewal;
            } else if (nType == 7) {
                type = PropertyAnnouncement.AnnouncementEventType.RefundPaymentSetup;
            } else if (nType == 8) {
                type = PropertyAnnouncement.AnnouncementEventType.UtilityBillDeliveryOptionChanged;
            } else if (nType == 9) {
                type = PropertyAnnouncement.AnnouncementEventType.PaymentAccountSubmission;
            }
            mAnnouncement.setEventType(type);
        } else if (localName.equalsIgnoreCase("RSVPInviteId")) {
            // Also unguarded: a non-numeric invite id throws NumberFormatException.
            mAnnouncement.setRSVPInviteId(Long.parseLong(mCurrentValue));
        }
    }

    public void getPropertyAnnouncements(Activity activity, boolean isForWidget) throws Exception {
        // Clearing first means an empty reply leaves an empty list rather than the previous
        // results.
        mAnnouncements.clear();
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new NameValuePair("requestType", "GetPropertyAnnouncements"));
        nameValuePairs.add(new NameValuePair("IsForPopUps", (mIsForPopUps ? "1" : "0")));
        SharedPreferences prefs = activity.getSharedPreferences(activity.getString(R.string.pref_key), 0);
        // The stored MFA session flag is sent as IsMFALogin 1 or 0, and it defaults to 0 when the
        // preference is absent.
        boolean forcedRegister = prefs.getBoolean(activity.getString(R.string.pref_key_mfa_session), false);
        String IsMFALogin = "0";
        if (forcedRegister)
            IsMFALogin = "1";
        nameValuePairs.add(new NameValuePair("IsMFALogin", IsMFALogin));
        // The parameter is added only when true; otherwise it is left out rather than sent as
        // false.
        if (isForWidget) {
            nameValuePairs.add(new NameValuePair("isForWidget", "true"));
        }
        String xml = httpPost(activity, setUsernamePassword(activity, nameValuePairs));
        if (!xml.isEmpty()) {
            // Each <Announcements> tag gets a Content tag opened before it, and one Content close
            // tag is appended at the end. The Announcements element and anything after it then sit
            // under one root. A reply without that tag is parsed as received.
            if (xml.contains("<Announcements>"))
                xml = xml.replace("<Announcements>", "<Content><Announcements>") + "</Content>";
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            SAXParser parser = factory.newSAXParser();
            parser.parse(new InputSource(new StringReader(xml)), this);
        }
    }

}
