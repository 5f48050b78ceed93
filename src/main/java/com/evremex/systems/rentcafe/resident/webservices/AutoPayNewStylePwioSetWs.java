/*
 * Sends an autopay PWIO setup to the server and reads the result back from its XML reply.
 * saveNewStyleAutoPayPWIO builds a flat list of name/value pairs from the AutoPayPwio and AutoPay
 * objects, adds credentials and posts them. Any non-empty reply goes to a SAX parser with this
 * object as handler. endElement then fills the four result fields that the getters return, using
 * the activity stored at the start of the save call for localized text.
 */
package com.evremex.systems.rentcafe.resident.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.R;
import com.evremex.systems.rentcafe.resident.classes.AutoPay;
import com.evremex.systems.rentcafe.resident.classes.AutoPayPwio;
import com.evremex.systems.rentcafe.resident.classes.Roommate;
import com.evremex.systems.rentcafe.resident.utils.Common;
import com.evremex.systems.rentcafe.resident.utils.Formatter;
import com.evremex.systems.rentcafe.resident.utils.Translator;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class AutoPayNewStylePwioSetWs extends WebServiceUtil {
  
  /**
   * These result fields keep their defaults when the reply is empty or lacks the matching element.
   */
  private String mCustomNarrative = "";
  private String mCreditCardPaymentMessage = "";
  private String mConfirmationEmailMessage = "";
  /**
   * Zero means either there was no RCRecurringSetupId element or its text did not parse as a long.
   */
  private long mAutopaySetupId = 0;
  /**
   * saveNewStyleAutoPayPWIO sets this before parsing, because endElement reads it for resources
   * and translation.
   */
  private Activity mActivity = null;

  public String getCustomNarrative() {
    return mCustomNarrative;
  }

  public String getCreditCardPaymentMessage() {
    return mCreditCardPaymentMessage;
  }
  
  public String getConfirmationEmailMessage() {
    return mConfirmationEmailMessage;
  }

  public long getAutopaySetupId() {
    return mAutopaySetupId;
  }
  
  @Override
  public void endElement(String uri, String localName, String qName) throws SAXException {

    // The superclass call runs first, before the inherited mCurrentValue is read in the branches
    // below.
    super.endElement(uri, localName, qName);
    
    if (localName.equalsIgnoreCase("CustomNarrative")) {      
      // The text arrives URL-encoded: it is decoded as UTF-8, then its HTML markup is turned into
      // plain text. Any failure leaves the narrative empty.
      try {
        mCustomNarrative = URLDecoder.decode(mCurrentValue, "UTF-8");
        mCustomNarrative = Common.fromHtml(mCustomNarrative).toString();
      } catch (Exception e) {
        mCustomNarrative = "";
      }
    } else if (localName.equalsIgnoreCase("CreditCardPaymentMessage")) {
      try {
        mCreditCardPaymentMessage = URLDecoder.decode(mCurrentValue, "UTF-8");
        mCreditCardPaymentMessage = Common.fromHtml(mCreditCardPaymentMessage).toString();
        // The server's English statement sentence is replaced by a localized lead-in: the fixed
        // prefix is removed and the trimmed rest follows the resource text. "debit card" is tested
        // first, so a message containing both phrases takes the debit branch. A message with
        // neither phrase stays as decoded.
        if(mCreditCardPaymentMessage.contains("debit card")){
          mCreditCardPaymentMessage = String.format("%s %s", mActivity.getString(R.string.payment_pay_db_remark), mCreditCardPaymentMessage.replace("Your debit card statement will reflect this payment as", "").trim());
        } else if(mCreditCardPaymentMessage.contains("credit card")) {
          mCreditCardPaymentMessage = String.format("%s %s", mActivity.getString(R.string.payment_pay_cc_remark), mCreditCardPaymentMessage.replace("Your credit card statement will reflect this payment as", "").trim());
        } 
      } catch (UnsupportedEncodingException e) {
        Common.logException(e);
      }
    }
    else if(localName.equalsIgnoreCase("ConfirmationEmailMessage")) {    	
      // This value is not URL-decoded. The server wording only chooses between two fixed
      // translated sentences, and null or empty text becomes an empty string.
      mConfirmationEmailMessage = mCurrentValue;
      if (mConfirmationEmailMessage != null && !mConfirmationEmailMessage.isEmpty()) {
        if(mConfirmationEmailMessage.contains("has been sent to")){
          mConfirmationEmailMessage = Translator.translateContent(mActivity, "A confirmation email has been sent.");
        } else {
          mConfirmationEmailMessage = Translator.translateContent(mActivity, "Unable to send a confirmation email. Please update your profile.");
        }  
      }
      else {
        mConfirmationEmailMessage = "";        
      }    	        
    } else if (localName.equalsIgnoreCase("RCRecurringSetupId")) {
      try {
        // Unparseable text falls back to 0, the same as the default.
        mAutopaySetupId = Long.parseLong(mCurrentValue);                
      } catch (Exception e) {
        mAutopaySetupId = 0;
      }
    }    
  }
  
  public void saveNewStyleAutoPayPWIO(Activity activity, AutoPayPwio pwio, AutoPay autoPay) throws Exception {
    
    // The activity is stored before the request so the parse callbacks below can use it.
    mActivity = activity;

    List<NameValuePair> nvps = new ArrayList<NameValuePair>();
    
    nvps.add(new NameValuePair("requestType", "SaveNewStyleAutoPayPWIO"));
    
    String param = pwio.getSelectedAccountUnmasked();
    nvps.add(new NameValuePair("PaymentAccount", param));

    param = Integer.toString(pwio.getPayOnDay());
    nvps.add(new NameValuePair("PayOnDay", param));

    // Locale.US keeps a dot as the decimal separator whatever the device locale, so 1234.5 is sent
    // as "1234.50".
    param = String.format(Locale.US, "%.2f", pwio.getMaxAmount());
    nvps.add(new NameValuePair("MaxAmount", param));

    param = String.format(Locale.US, "%.2f", pwio.getPercentage());
    nvps.add(new NameValuePair("Percentage", param));
    
    // Dates are sent in month/day/year order, with no leading zeros on month or day.
    param = Formatter.fromCalendarToString(pwio.getStartDate(), "M/d/yyyy");
    nvps.add(new NameValuePair("StartDate", param));

    // EndDate is sent only when it is set, while StartDate is always formatted.
    if(pwio.getEndDate() != null)
    {
      param = Formatter.fromCalendarToString(pwio.getEndDate(), "M/d/yyyy");
      nvps.add(new NameValuePair("EndDate", param));
    }

    param = pwio.hasSelectedLeaseStartDate() ? "true" : "false";
    nvps.add(new NameValuePair("HasSelectedLeaseStart", param));

    param = pwio.hasSelectedLeaseEndDate() ? "true" : "false";
    nvps.add(new NameValuePair("HasSelectedLeaseEnd", param));

    param = autoPay.isInternationalAddACHWorkflow() == true ? "true" : "false";
    nvps.add(new NameValuePair("IsInternationalAddACHWorkflow", param));

    // The count comes first so the server knows how many indexed roommate groups follow.
    param = Integer.toString(pwio.getRoommates().size());
    nvps.add(new NameValuePair("RoommateCount", param));
    
    // Each roommate adds four keys, each suffixed with an underscore and its zero-based index. For
    // example, the second roommate gives RoommateId_1, RoommateName_1, RoommateEmail_1 and
    // RoommatePercentage_1.
    for (int i = 0; i < pwio.getRoommates().size(); i++) {
      Roommate roommate = pwio.getRoommates().get(i);
      
      String name = String.format(Locale.US, "RoommateId_%d", i);
      param = Long.toString(roommate.getRoommateId());
      nvps.add(new NameValuePair(name, param));
      
      name = String.format(Locale.US, "RoommateName_%d", i);
      param = roommate.getName();
      nvps.add(new NameValuePair(name, param));
      
      name = String.format(Locale.US, "RoommateEmail_%d", i);
      param = roommate.getEmail();
      nvps.add(new NameValuePair(name, param));
      
      name = String.format(Locale.US, "RoommatePercentage_%d", i);
      param = String.format(Locale.US, "%.2f", roommate.getPercentage());
      nvps.add(new NameValuePair(name, param));
    }

    // Credentials are added after all request fields, and the returned list replaces nvps.
    nvps = setUsernamePassword(activity, nvps);
    
    String response = httpPost(activity, nvps);
    // An empty reply skips parsing, so the result fields keep their defaults.
    if (response.length() > 0) {
      SAXParserFactory spf = SAXParserFactory.newInstance();
      // Namespace awareness makes the parser supply localName, which endElement matches on.
      spf.setNamespaceAware(true);
      SAXParser sp = spf.newSAXParser();

      StringReader sr = new StringReader(response);
      InputSource is = new InputSource(sr);

      // Parsing calls back into endElement on this instance, so the result fields are filled
      // before this method returns.
      sp.parse(is, this);
    }
  }
}
