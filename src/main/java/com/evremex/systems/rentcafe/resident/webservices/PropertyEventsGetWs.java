/*
 * Fetches property events from the server and builds a list of PropertyEvent objects from the XML
 * reply. getPropertyEvents clears the list, posts a GetPropertyEvents request and parses any
 * non-empty reply with this object as the SAX handler. startElement clears the list on Events and
 * starts a fresh event on each Event. endElement fills that event from its child elements,
 * combining the event date with the start and end times, and adds it to the list when the Event
 * closes.
 */
package com.evremex.systems.rentcafe.resident.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.classes.PropertyEvent;
import com.evremex.systems.rentcafe.resident.utils.Common;
import com.evremex.systems.rentcafe.resident.utils.Formatter;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class PropertyEventsGetWs extends WebServiceUtil {

    private PropertyEvent mEvent = new PropertyEvent();

    private final ArrayList<PropertyEvent> mEvents = new ArrayList<PropertyEvent>();

    /**
     * Returns the held list itself, so a later fetch clears what the caller holds.
     */
    public ArrayList<PropertyEvent> getEvents() {
        return mEvents;
    }

    @Override
    public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
        if (localName.equalsIgnoreCase("Events")) {
            mEvents.clear();
        } else if (localName.equalsIgnoreCase("Event")) {
            mEvent = new PropertyEvent();
        }
    }

    @Override
    public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
        super.endElement(namespaceURI, localName, qName);
        if (localName.equalsIgnoreCase("Event")) {
            mEvents.add(mEvent);
        } else if (localName.equalsIgnoreCase("Description")) {
            // Uses the same wrapper as announcement descriptions: a div that limits width to the
            // viewport and scales images to fit.
            String description = Common.decodeXmlString(mCurrentValue);
            final String yahooHead = "<div style=\"max-width:100vw;overflow-wrap:break-word;overflow-x:hidden;\"><style>img{max-width:100% !important;height:auto !important;}</style>";
            final String yahooFoot = "</div>";
            description = yahooHead + description + yahooFoot;
            mEvent.setDescription(description);
        } else if (localName.equalsIgnoreCase("EventDate")) {
            // Dates are read in month/day/year order, and the StartTime and EndTime handling below
            // builds on this value.
            Calendar eventDate = Formatter.fromStringToCalendar(mCurrentValue, "M/d/y", null);
            mEvent.setEventDate(eventDate);
        } else if (localName.equalsIgnoreCase("StartTime")) {
            // The time is set on a clone of the event date. EventDate must therefore come before
            // StartTime within an Event, and the event date itself stays unchanged.
            if (mCurrentValue != null) {
                mCurrentValue = mCurrentValue.trim();
                // Values longer than two characters are read as a clock time such as 07:30 PM, and
                // its hour, minute and second are copied onto the date. Shorter values are taken
                // as a whole hour.
                if (mCurrentValue.length() > 2) {
                    Calendar startTime = Formatter.fromStringToCalendar(mCurrentValue, "hh:mm aa", null);
                    Calendar eventDate = (Calendar) mEvent.getEventDate().clone();
                    eventDate.set(Calendar.HOUR, startTime.get(Calendar.HOUR_OF_DAY));
                    eventDate.set(Calendar.MINUTE, startTime.get(Calendar.MINUTE));
                    eventDate.set(Calendar.SECOND, startTime.get(Calendar.SECOND));
                    mEvent.setStartTime(eventDate);
                } else {
                    int hour = -1;
                    try {
                        hour = Integer.parseInt(mCurrentValue);
                    }catch (Exception e) {}
                    // Hours 0 to 24 are accepted, so 9 gives 9:00:00 on the event date.
                    // Non-numeric text leaves hour at -1, and then no start time is set.
                    if (hour >= 0 && hour < 25) {
                        Calendar eventdate = (Calendar) mEvent.getEventDate().clone();
                        eventdate.set(Calendar.HOUR, hour);
                        eventdate.set(Calendar.MINUTE, 0);
                        eventdate.set(Calendar.SECOND, 0);
                        mEvent.setStartTime(eventdate);
                    }
                }
            }
        } else if (localName.equalsIgnoreCase("EndTime")) {
            // Handled the same way as StartTime, but sets the end time.
            if (mCurrentValue != null) {
                mCurrentValue = mCurrentValue.trim();
                if (mCurrentValue.length() > 2) {
                    Calendar endTime = Formatter.fromStringToCalendar(mCurrentValue, "hh:mm aa", null);
                    Calendar eventDate = (Calendar) mEvent.getEventDate().clone();
                    eventDate.set(Calendar.HOUR, endTime.get(Calendar.HOUR_OF_DAY));
                    eventDate.set(Calendar.MINUTE, endTime.get(Calendar.MINUTE));
                    eventDate.set(Calendar.SECOND, endTime.get(Calendar.SECOND));
                    mEvent.setEndTime(eventDate);
                } else {
                    int hour = -1;
                    try {
                        hour = Integer.parseInt(mCurrentValue);
                    }catch (Exception e) {}
                    if (hour >= 0 && hour < 25) {
                        Calendar eventdate = (Calendar) mEvent.getEventDate().clone();
                        eventdate.set(Calendar.HOUR, hour);
                        eventdate.set(Calendar.MINUTE, 0);
                        eventdate.set(Calendar.SECOND, 0);
                        mEvent.setEndTime(eventdate);
                    }
                }
            }
        }
    }

    public void getPropertyEvents(Activity activity) throws Exception {
        // Cleared before the request so that an empty reply leaves no stale events.
        mEvents.clear();
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new NameValuePair("requestType", "GetPropertyEvents"));
        String xml = httpPost(activity, setUsernamePassword(activity, nameValuePairs));
        if(xml.length() > 0) {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            SAXParser parser = factory.newSAXParser();
            // Parse and request errors are not caught here and reach the caller.
            parser.parse(new InputSource(new StringReader(xml)), this);
        }
    }

}
