/*
 * Sends the DeleteNewStyleAutoPayPWIO request with the resident's credentials. The class adds no
 * element handling of its own, so parsing a non-empty reply records only what the inherited SAX
 * callbacks capture.
 */
package com.evremex.systems.rentcafe.resident.webservices;

import android.app.Activity;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

public class AutoPayNewStylePwioDeleteWs extends WebServiceUtil {

	public void deleteNewStyleAutoPayPwio(Activity act) throws Exception {
		List<NameValuePair> paramsList = new ArrayList<NameValuePair>();
		paramsList.add(new NameValuePair("requestType", "DeleteNewStyleAutoPayPWIO"));
		paramsList = setUsernamePassword(act,  paramsList);
		String xml = httpPost(act, paramsList);
		// An empty reply is not parsed.
		if (xml.length() > 0) {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();
			sp.parse(new InputSource(new StringReader(xml)), this);
		}
	}

}
