/*
 * Fetches the resident's fixed monthly autopay charges and turns the XML reply into a list of
 * charge objects plus one title string. The fetch method clears earlier results, posts the request
 * with credentials added, and parses the reply with this object as the SAX handler. Each charge
 * element opens a new charge in startElement. The closing tags inside it fill that charge from the
 * inherited mCurrentValue, and the charge's own closing tag stores it. getCharges reorders the
 * shared list by date whenever it is read.
 */
package com.evremex.systems.rentcafe.resident.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.classes.AutoPayMonthlyCharge;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class AutoPayNewStyleFixedMonthlyChargesGetWs extends WebServiceUtil {

	/**
	 * Holds the charge being built between its opening and closing tags, and is null outside them.
	 */
	private AutoPayMonthlyCharge mCharge = null;
	private final ArrayList<AutoPayMonthlyCharge> mCharges = new ArrayList<AutoPayMonthlyCharge>();
	private String mTitle = "";

	public ArrayList<AutoPayMonthlyCharge> getCharges() {
		// The sort is done in place, so callers get the same list object as the handler fills,
		// reordered.
		Collections.sort(mCharges, (charge, charge1) -> charge.getDate().compareTo(charge1.getDate()));
		return mCharges;
	}

	public String getTitle() {
		return mTitle;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		super.startElement(uri, localName, qName, attributes);
		if(localName.equalsIgnoreCase("NewStyleAutoPayFixedMonthlyCharge")) {
			mCharge = new AutoPayMonthlyCharge();
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		super.endElement(uri, localName, qName);
		if(localName.equalsIgnoreCase("NewStyleAutoPayFixedMonthlyCharge")) {
			// Only positive amounts are kept. An Amount that fails to parse is set to 0, so that
			// charge is dropped.
			if (mCharge.getAmount() > 0) {
				mCharges.add(mCharge);
			}
			mCharge = null;
		} else if(localName.equalsIgnoreCase("Notes")) {
			mCharge.setNotes(mCurrentValue);
		} else if(localName.equalsIgnoreCase("Amount")) {
			try {
				mCharge.setAmount(Double.parseDouble(mCurrentValue));
			} catch(Throwable e) {
				mCharge.setAmount(0);
			}
		} else if(localName.equalsIgnoreCase("Title")) {
			// Title is not tied to a charge, so if several Title elements appear, the last one
			// closed wins.
			mTitle = mCurrentValue;
		}
	}

	public void newStyleAutoPayFixedMonthlyChargesGet(Activity activity) throws Exception {
		// Both results are reset here so that a repeated call replaces, rather than adds to, the
		// previous data.
		mCharges.clear();
		mTitle = "";

		List<NameValuePair> paramsList = new ArrayList<NameValuePair>();
		paramsList.add(new NameValuePair("requestType", "GetNewStyleAutoPayFixedMonthlyCharges"));
		paramsList = setUsernamePassword(activity,  paramsList);
		String xml = httpPost(activity, paramsList);
		// An empty reply skips parsing, which leaves an empty list and an empty title.
		if (xml.length() > 0) {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();
			sp.parse(new InputSource(new StringReader(xml)), this);
		}
	}

}
