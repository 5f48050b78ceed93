/*
 * Asks the server for a registration verification code for a property and phone number. It posts a
 * GetRegistrationVerificationCode request and parses any XML reply with this object as handler.
 * The class adds no element callbacks of its own, so the reply is handled only by WebServiceUtil.
 */
package com.evremex.systems.rentcafe.resident.webservices;

import android.content.Context;

import androidx.annotation.Nullable;

import com.evremex.systems.rentcafe.resident.utils.Common;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

public class RegistrationVerificationCodeGetWs extends WebServiceUtil {
  public void getVerificationCode(Context context, Common.WebServiceServerCountry appCountry, int propertyId, @Nullable String phoneNumber) throws Exception {
    // phoneNumber is sent with at most 10 characters
    if (phoneNumber != null) {
      if (phoneNumber.length() > 10) {
        // Keeps the first 10 characters, so 15551234567 becomes 1555123456.
        phoneNumber = phoneNumber.substring(0, 10);
      }
    }
    else {
      // A null number is posted as an empty PhoneNumber value rather than being left out.
      phoneNumber = "";
    }

    List<NameValuePair> nameValuePairs = new ArrayList<>();
    nameValuePairs.add(new NameValuePair("requestType", "GetRegistrationVerificationCode"));
    nameValuePairs.add(new NameValuePair("PropertyId", Integer.toString(propertyId)));
    nameValuePairs.add(new NameValuePair("PhoneNumber", phoneNumber));
    String xml = httpPost(context, appCountry, nameValuePairs);

    // Nothing is parsed when the reply is empty, and exceptions from posting or parsing reach the
    // caller.
    if (xml.length() > 0) {
      InputSource inSource = new InputSource(new StringReader(xml));
      SAXParserFactory spf = SAXParserFactory.newInstance();
      spf.setNamespaceAware(true);
      SAXParser sp = spf.newSAXParser();
      sp.parse(inSource, this);
    }
  }
}
