/*
 * Asks the server to hide property announcements in one HidePropertyAnnouncement request. The
 * request carries the single announcement from setAnnouncement as AnnouncementId and MessageId. It
 * also carries every announcement from setAnnouncements, joined into caret-separated
 * AnnouncementIds and MessageIds lists. A non-empty reply is then parsed with this object as the
 * SAX handler.
 */
package com.evremex.systems.rentcafe.resident.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.classes.PropertyAnnouncement;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

public class PropertyAnnouncementHideWs extends WebServiceUtil {

    /**
     * Defaults to an empty PropertyAnnouncement, so hidePropertyAnnouncement does not dereference
     * null if setAnnouncement was never called.
     */
    private PropertyAnnouncement mAnnouncement = new PropertyAnnouncement();

    private ArrayList<PropertyAnnouncement> mAnnouncements = new ArrayList<PropertyAnnouncement>();

    public void setAnnouncement(PropertyAnnouncement announcement) {
        mAnnouncement = announcement;
    }

    /**
     * Copies the given items into the held list instead of keeping the caller's list; null just
     * empties it.
     */
    public void setAnnouncements(ArrayList<PropertyAnnouncement> announcements) {
        mAnnouncements.clear();
        if (announcements != null)
            mAnnouncements.addAll(announcements);
    }

    public void hidePropertyAnnouncement(Activity activity) throws Exception {
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new NameValuePair("requestType", "HidePropertyAnnouncement"));
        nameValuePairs.add(new NameValuePair("AnnouncementId", Long.toString(mAnnouncement.getAnnouncementId())));
        nameValuePairs.add(new NameValuePair("MessageId", Long.toString(mAnnouncement.getMessageId())));
        StringBuilder announcementIds = new StringBuilder();
        // Ids are joined with ^ and no trailing separator, so ids 5 and 9 give 5^9, and an empty
        // list sends an empty string. The message ids below are joined in the same order.
        for (PropertyAnnouncement announcement : mAnnouncements) {
            if (announcementIds.length() > 0) announcementIds.append("^");
            announcementIds.append(announcement.getAnnouncementId());
        }
        nameValuePairs.add(new NameValuePair("AnnouncementIds", announcementIds.toString()));
        StringBuilder messageIds = new StringBuilder();
        for (PropertyAnnouncement announcement : mAnnouncements) {
            if (messageIds.length() > 0) messageIds.append("^");
            messageIds.append(announcement.getMessageId());
        }
        nameValuePairs.add(new NameValuePair("MessageIds", messageIds.toString()));
        String xml = httpPost(activity, setUsernamePassword(activity, nameValuePairs));
        if(xml.length() > 0) {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            SAXParser parser = factory.newSAXParser();
            // Parse errors are not caught here and reach the caller.
            parser.parse(new InputSource(new StringReader(xml)), this);
        }
    }

}
