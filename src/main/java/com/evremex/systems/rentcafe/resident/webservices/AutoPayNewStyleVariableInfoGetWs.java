/*
 * Posts a set of variable autopay charges to the server and turns the XML reply into display text.
 * getNewStyleAutoPayVariableInfo stores the activity, sends one indexed group of fields per charge
 * with credentials, then parses any non-empty reply with this object as handler. endElement fills
 * the narrative, fee and term text and the warnings list. It also rewrites the inherited
 * mErrorMessage into a localized list with one "- " line per error.
 */
package com.evremex.systems.rentcafe.resident.webservices;

import android.app.Activity;
import android.text.Html;

import com.evremex.systems.rentcafe.resident.R;
import com.evremex.systems.rentcafe.resident.classes.AutoPay;
import com.evremex.systems.rentcafe.resident.classes.AutoPayVariableCharge;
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

public class AutoPayNewStyleVariableInfoGetWs extends WebServiceUtil {

  private String mCustomNarrative = "";
  private String mServiceFee = "";
  private String mServiceFeeInfoText = "";
  private String mTermMessage = "";
  /**
   * getNewStyleAutoPayVariableInfo sets this before parsing, because endElement uses it for
   * resources and translation.
   */
  private Activity mActivity = null;

  /**
   * The shown code only appends to this list, so warnings from earlier calls on the same instance
   * stay in it.
   */
  private final ArrayList<String> mWarnings = new ArrayList<String>();

  public String getCustomNarrative() {
    return mCustomNarrative;
  }

  public String getServiceFee() {
    return mServiceFee;
  }

  public String getServiceFeeInfoText() {
    return mServiceFeeInfoText;
  }

  public String getTermMessage() {
    return mTermMessage;
  }

  /**
   * This returns the live list itself, not a copy.
   */
  public ArrayList<String> getWarnings() {
    return mWarnings;
  }

  @Override
  public void endElement(String uri, String localName, String qName) throws SAXException {

    super.endElement(uri, localName, qName);

    if (localName.equalsIgnoreCase("CustomNarrative")) {
      try {
        // The narrative is URL-decoded as UTF-8, then its HTML is turned into plain text. Any
        // failure empties it.
        mCustomNarrative = URLDecoder.decode(mCurrentValue, "UTF-8");        
        mCustomNarrative = Common.fromHtml(mCustomNarrative).toString();
      } catch (Exception e) {
        mCustomNarrative = "";
      }
    } else if (localName.equalsIgnoreCase("ServiceFee")) {
      // ServiceFee, ServiceFeeInfoText and TermMessage are read as HTML with no URL decoding, and
      // only the info text is translated.
      mServiceFee = Html.fromHtml(mCurrentValue).toString();
    } else if (localName.equalsIgnoreCase("ServiceFeeInfoText")) {
      mServiceFeeInfoText = Html.fromHtml(mCurrentValue).toString();
      mServiceFeeInfoText = Translator.translateContent(mActivity, mServiceFeeInfoText);
    } else if (localName.equalsIgnoreCase("TermMessage")) {
      mTermMessage = Html.fromHtml(mCurrentValue).toString();
    } else if (localName.equalsIgnoreCase("Warning")) {
      try {
        // Warnings that are blank after decoding are dropped. The English lead-in "your first
        // payment will be on" is matched case-insensitively and replaced by a localized resource
        // string, keeping the text that followed it.
        String warning = URLDecoder.decode(mCurrentValue, "UTF-8");
        warning = Common.fromHtml(warning).toString();
        if (warning != null && !warning.isEmpty()) {
          warning = warning.trim();
          if (warning.toLowerCase().contains("your first payment will be on")) {
            warning = warning.replaceAll("(?i)your first payment will be on", "");
            warning = mActivity.getString(R.string.payment_autopay_first_payment) + warning;
          }
          if (!warning.isEmpty()) {
            // Each surviving warning is translated once more before it is stored.
            mWarnings.add(Translator.translateContent(mActivity, warning));
          } 
        }
      } catch (UnsupportedEncodingException e) {
        Common.logException(e);
      }
    } else if (localName.equalsIgnoreCase("Error")) {
      try {
        // Literal "\n" escapes and the break tag become real newlines. The text is then split into
        // lines, and each line becomes one "- " entry ending in a newline.
        mErrorMessage = URLDecoder.decode(mCurrentValue, "UTF-8");
        mErrorMessage = mErrorMessage.replace("<br \\>", "\n");
        mErrorMessage = mErrorMessage.replace("\\n", "\n");

        StringBuilder errorMessage = new StringBuilder();
        String[] allStrings = mErrorMessage.split("\n");
        for (String str : allStrings) {
          // Percent errors keep only the charge code. The text before the first "-" is split on
          // ":", and the part after the first colon is translated. For example, "Code:PARK -
          // choose a payment percent between..." gives "PARK " (translated), then " - " and the
          // localized missing-percent string. Without a colon, the whole text before the dash is
          // used. A line with no "-" adds nothing.
          if (str.contains("choose a payment percent between")) {
            String[] words = str.split("-");
            if (words != null && words.length > 1) {
              String chargeCode = words[0];
              String[] chargeCodes = chargeCode.split(":");
              if (chargeCodes != null && chargeCodes.length > 1) {
                chargeCode = chargeCodes[1];
                chargeCode = Translator.translateContent(mActivity, chargeCode);
              }
              String string = String.format("%s - %s", chargeCode, mActivity.getString(R.string.payment_autopay_variable_percent_missing));
              errorMessage.append("- ").append(string).append("\n");
            }
          } else if (str.contains("Please enter pay on in the range 1-31")) {
            errorMessage.append("- ").append(mActivity.getString(R.string.payment_autopay_variable_pay_day_invalid_1)).append("\n");
          } else if (str.contains("Pay on day must be between start date and end date")) {
            errorMessage.append("- ").append(mActivity.getString(R.string.payment_autopay_variable_pay_day_invalid_2)).append("\n");
          } else {
            // Any other line goes through error-message translation, then content translation.
            str = Translator.translateErrorMessage(mActivity, str);
            str = Translator.translateContent(mActivity, str);
            errorMessage.append("- ").append(str).append("\n");
          }
        }
        mErrorMessage = errorMessage.toString();
      } catch (UnsupportedEncodingException e) {
        // If decoding throws, mErrorMessage keeps its previous value.
        Common.logException(e);
      }
    }
  }

  public void getNewStyleAutoPayVariableInfo(Activity activity, ArrayList<AutoPayVariableCharge> charges, AutoPay autoPay) throws Exception {

    mActivity = activity;
    
    List<NameValuePair> nvps = new ArrayList<NameValuePair>();

    nvps.add(new NameValuePair("requestType", "GetNewStyleAutoPayVariableInfo"));

    String name = "ChargeCount";
    // The count comes before the per-charge groups, whose keys append the zero-based index with no
    // separator, for example ChargeId0 and PaymentId0 for the first charge.
    String value = Integer.toString(charges.size());
    nvps.add(new NameValuePair(name, value));

    value = autoPay.isInternationalAddACHWorkflow() == true ? "true" : "false";
    nvps.add(new NameValuePair("IsInternationalAddACHWorkflow", value));

    for (int i = 0; i < charges.size(); i++) {

      AutoPayVariableCharge charge = charges.get(i);

      name = "ChargeId" + i;
      value = Long.toString(charge.getChargeId());
      nvps.add(new NameValuePair(name, value));

      name = "PaymentId" + i;
      value = Long.toString(charge.getPaymentId());
      nvps.add(new NameValuePair(name, value));

      name = "PaymentAccount" + i;
      value = charge.getSelectedAccountUnmasked();
      nvps.add(new NameValuePair(name, value));

      name = "StartDate" + i;
      value = Formatter.fromCalendarToString(charge.getStartDate(), "M/d/yyyy");
      nvps.add(new NameValuePair(name, value));

      name = "EndDate" + i;
      // EndDate is always sent for each charge, and Percentage goes as a whole number rather than
      // with two decimals.
      value = Formatter.fromCalendarToString(charge.getEndDate(), "M/d/yyyy");
      nvps.add(new NameValuePair(name, value));

      name = "PayOnDay" + i;
      value = Integer.toString(charge.getPayOnDay());
      nvps.add(new NameValuePair(name, value));

      name = "Percentage" + i;
      value = Integer.toString(charge.getPercentage());
      nvps.add(new NameValuePair(name, value));

      name = "MaxAmount" + i;
      // Locale.US keeps a dot as the decimal separator, so 50 is sent as "50.00".
      value = String.format(Locale.US, "%.2f", charge.getMaxAmount());
      nvps.add(new NameValuePair(name, value));

      name = "WasEdited" + i;
      // Every charge is flagged as edited.
      nvps.add(new NameValuePair(name, "true"));

      name = "HasSelectedLeaseStart" + i;
      value = charge.hasSelectedLeaseStartDate() ? "true" : "false";
      nvps.add(new NameValuePair(name, value));

      name = "HasSelectedLeaseEnd" + i;
      value = charge.hasSelectedLeaseEndDate() ? "true" : "false";
      nvps.add(new NameValuePair(name, value));
    }    

    // Credentials are appended last, and the returned list replaces nvps.
    nvps = setUsernamePassword(activity, nvps);

    String response = httpPost(activity, nvps);
    // An empty reply skips parsing, leaving the fields and warnings as they were.
    if (response.length() > 0) {
      SAXParserFactory spf = SAXParserFactory.newInstance();
      // Namespace awareness makes the parser supply localName, which endElement matches on.
      spf.setNamespaceAware(true);
      SAXParser sp = spf.newSAXParser();

      StringReader sr = new StringReader(response);
      InputSource is = new InputSource(sr);

      sp.parse(is, this);
    }
  }
}
