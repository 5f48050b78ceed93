/*
 * Fetches the monthly charges of the Pwio autopay setup and parses the XML reply into a list of
 * charge objects. startElement opens a charge for each charge element. endElement fills it from
 * the inherited mCurrentValue and stores it at the charge's closing tag. Unlike the fixed-charge
 * fetcher, this one keeps any non-zero amount, negative ones included. It does not sort, and it
 * does not clear the list before a request, so repeated calls on one instance add to the same
 * list. A charge's date comes either from Date as sent or from FortnightlyDate after reformatting.
 */
package com.evremex.systems.rentcafe.resident.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.classes.AutoPayMonthlyCharge;
import com.evremex.systems.rentcafe.resident.utils.Formatter;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class AutoPayNewStylePwioMonthlyChargesGetWs extends WebServiceUtil {
	
	/**
	 * Holds the charge being built between its opening and closing tags, and is null outside them.
	 */
	private AutoPayMonthlyCharge mCharge = null;
	private final ArrayList<AutoPayMonthlyCharge> mCharges = new ArrayList<AutoPayMonthlyCharge>();

	public ArrayList<AutoPayMonthlyCharge> getCharges() {
		return mCharges;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		if(localName.equalsIgnoreCase("NewStyleAutoPayPWIOMonthlyCharge")) {
			mCharge = new AutoPayMonthlyCharge();
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		super.endElement(uri, localName, qName);
		if(localName.equalsIgnoreCase("NewStyleAutoPayPWIOMonthlyCharge")) {
			// Only a zero amount is dropped. An Amount that fails to parse becomes 0 and is
			// dropped as well.
			if (mCharge.getAmount() != 0) {
				mCharges.add(mCharge);
			}
			mCharge = null;
		} else if(localName.equalsIgnoreCase("Date")) {
			mCharge.setDate(mCurrentValue);
		} else if(localName.equalsIgnoreCase("FortnightlyDate")) {
			// The timestamp is parsed with the pattern M/d/y h:m:s aa in the device's default time
			// zone. It is stored as a string such as "Mar 5, " followed by the four-digit year.
			// When both Date and FortnightlyDate appear, the one closed later wins.
			Calendar tempCalendar = Formatter.fromStringToCalendar(mCurrentValue, "M/d/y h:m:s aa", TimeZone.getDefault());
			mCharge.setDate(Formatter.fromCalendarToString(tempCalendar, "MMM d, yyyy"));
		} else if(localName.equalsIgnoreCase("Notes")) {
			mCharge.setNotes(mCurrentValue);
		} else if(localName.equalsIgnoreCase("Amount")) {
			try {
				mCharge.setAmount(Double.parseDouble(mCurrentValue));
			} catch(Throwable e) {
				mCharge.setAmount(0);
			}
		} else if(localName.equalsIgnoreCase("IsPosted")){
			// parseBoolean returns true only for "true" in any letter case. Any other text,
			// including empty text, gives false.
			mCharge.setIsPosted(Boolean.parseBoolean(mCurrentValue));
		}
	}
	
	/**
	 * The list is not cleared here, so new charges are appended after any earlier results held by
	 * this instance.
	 */
	public void newStyleAutoPayPwioMonthlyChargesGet(Activity act) throws Exception {
		List<NameValuePair> paramsList = new ArrayList<NameValuePair>();
		paramsList.add(new NameValuePair("requestType", "GetNewStyleAutoPayPWIOMonthlyCharges"));
		paramsList = setUsernamePassword(act,  paramsList);
		String xml = httpPost(act, paramsList);
		if (xml.length() > 0) {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();
			sp.parse(new InputSource(new StringReader(xml)), this);
		}
	}

}
