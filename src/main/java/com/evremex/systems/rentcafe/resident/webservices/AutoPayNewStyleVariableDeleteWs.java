/*
 * Asks the server to delete a variable autopay identified by a payment id. Call setPaymentId
 * before deleteNewStyleAutoPayVariable, which posts the id with credentials and parses any
 * non-empty XML reply with this object as handler. No element handling is overridden here.
 */
package com.evremex.systems.rentcafe.resident.webservices;

import android.app.Activity;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

public class AutoPayNewStyleVariableDeleteWs extends WebServiceUtil {

  /**
   * This is zero unless setPaymentId was called, and the value is sent as is.
   */
  private long mPaymentId = 0;
  
  public void setPaymentId(long paymentId) {
    mPaymentId = paymentId;
  }
  
  public void deleteNewStyleAutoPayVariable(Activity activity) throws Exception {
    
    List<NameValuePair> nvps = new ArrayList<NameValuePair>();
    
    nvps.add(new NameValuePair("requestType", "DeleteNewStyleAutoPayVariable"));
    
    String name = "PaymentId";
    String value = Long.toString(mPaymentId);
    nvps.add(new NameValuePair(name, value));

    nvps = setUsernamePassword(activity, nvps);
    
    String response = httpPost(activity, nvps);
    if (response.length() > 0) {
      SAXParserFactory spf = SAXParserFactory.newInstance();
      spf.setNamespaceAware(true);
      SAXParser sp = spf.newSAXParser();

      StringReader sr = new StringReader(response);
      InputSource is = new InputSource(sr);

      sp.parse(is, this);
    }
  }

}
