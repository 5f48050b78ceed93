/*
 * Saves a fixed-amount autopay setup. It sends the charge's account, dates, pay day, amount and
 * flags to the server, then reads the reply. The save method stores the activity before parsing,
 * because endElement needs it for string resources and translation. endElement turns each known
 * reply element into a field that callers read through the getters afterwards. Server text is
 * URL-decoded and stripped of HTML. English card remarks are rebuilt around a localized prefix,
 * and the confirmation-email text is replaced by one of two fixed translated messages. Only the
 * setup id is reset per call; the other fields keep values from an earlier call until the reply
 * sets them again.
 */
package com.evremex.systems.rentcafe.resident.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.R;
import com.evremex.systems.rentcafe.resident.classes.AutoPay;
import com.evremex.systems.rentcafe.resident.classes.AutoPayFixedCharge;
import com.evremex.systems.rentcafe.resident.utils.Common;
import com.evremex.systems.rentcafe.resident.utils.Formatter;
import com.evremex.systems.rentcafe.resident.utils.Translator;

import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class AutoPayNewStyleFixedSetWs extends WebServiceUtil {

	/**
	 * Set by saveNewStyleAutoPayFixed and read during parsing, so it must be assigned before parse
	 * runs.
	 */
	private Activity mActivity;
	private String mCustomNarrative = "";
	private Calendar mFirstPaymentDate = null;
	private String mCreditCardPaymentMessage = "";
	private String mConfirmationEmailMessage = "";
	/**
	 * Stays 0 when the reply has no usable RCRecurringSetupId.
	 */
	private long mAutopaySetupId = 0;

	public String getCustomNarrative() {
		return mCustomNarrative;
	}

	public Calendar getFirstPaymentDate() {
		return mFirstPaymentDate;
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
		super.endElement(uri, localName, qName);
		if(localName.equalsIgnoreCase("CustomNarrative")) {
			try {
				// The text is URL-decoded first and then converted from HTML to plain text. Any
				// exception in either step leaves an empty narrative.
				mCustomNarrative = URLDecoder.decode(mCurrentValue, "UTF-8");
				mCustomNarrative = Common.fromHtml(mCustomNarrative).toString();
			} catch(Exception e) {
				mCustomNarrative = "";
			}
		} else if(localName.equalsIgnoreCase("FirstPaymentDate")) {
			// Parsed with the pattern M/d/y. The null third argument is passed straight through to
			// Formatter.
			mFirstPaymentDate = Formatter.fromStringToCalendar(mCurrentValue, "M/d/y", null);
		} else if(localName.equalsIgnoreCase("CreditCardPaymentMessage")) {
			try {
				mCreditCardPaymentMessage = URLDecoder.decode(mCurrentValue, "UTF-8");
				mCreditCardPaymentMessage = Common.fromHtml(mCreditCardPaymentMessage).toString();
				// Debit is checked before credit. The English lead-in is removed and the rest is
				// trimmed, then appended after the localized remark. For example, "Your credit
				// card statement will reflect this payment as ABC RENT" becomes the card remark
				// string, a space, and "ABC RENT".
				if (mCreditCardPaymentMessage.contains("debit card")) {
					String tempRemark = mCreditCardPaymentMessage.replace("Your debit card statement will reflect this payment as", "");
					tempRemark = tempRemark.trim();
					mCreditCardPaymentMessage = String.format("%s %s", mActivity.getString(R.string.payment_pay_db_remark), tempRemark);
				} else if (mCreditCardPaymentMessage.contains("credit card")) {
					String remark = mCreditCardPaymentMessage.replace("Your credit card statement will reflect this payment as", "");
					remark = remark.trim();
					mCreditCardPaymentMessage = String.format("%s %s", mActivity.getString(R.string.payment_pay_cc_remark), remark);
				}
			} catch (UnsupportedEncodingException e) {
				Common.logException(e);
			}
		} else if(localName.equalsIgnoreCase("ConfirmationEmailMessage")) {
			mConfirmationEmailMessage = mCurrentValue;
			// The server's wording is not kept. Only the phrase "has been sent to" is checked, and
			// it chooses between the two fixed messages that are translated.
			if (mConfirmationEmailMessage == null || mConfirmationEmailMessage.isEmpty()) {
				mConfirmationEmailMessage = "";
			} else {
				if (mConfirmationEmailMessage.contains("has been sent to")) {
					mConfirmationEmailMessage = Translator.translateContent(mActivity, "A confirmation email has been sent.");
				} else {
					mConfirmationEmailMessage = Translator.translateContent(mActivity, "Unable to send a confirmation email. Please update your profile.");
				}
			}
		} else if(localName.equalsIgnoreCase("RCRecurringSetupId")) {
			try {
				// Text that is not numeric gives 0, the same value as the reset, so 0 always means
				// no id.
				mAutopaySetupId = Long.parseLong(mCurrentValue);
			} catch (Exception e) {
				mAutopaySetupId = 0L;
			}
		}
	}

	public void saveNewStyleAutoPayFixed(Activity act, AutoPayFixedCharge charge, AutoPay autoPay) throws Exception {
		mActivity = act;
		// Cleared so that a reply without a setup id can't expose the id from a previous save.
		mAutopaySetupId = 0;
		List<NameValuePair> paramsList = new ArrayList<NameValuePair>();
		paramsList.add(new NameValuePair("requestType", "SaveNewStyleAutoPayFixed"));
		paramsList.add(new NameValuePair("PaymentId", Long.toString(charge.getId())));
		// The unmasked account value is what the server receives.
		paramsList.add(new NameValuePair("PaymentAccount", charge.getSelectedAccountUnmasked()));
		paramsList.add(new NameValuePair("StartDate", Formatter.fromCalendarToString(charge.getStartDate(), "M/d/yyyy")));
		paramsList.add(new NameValuePair("EndDate", Formatter.fromCalendarToString(charge.getEndDate(), "M/d/yyyy")));
		paramsList.add(new NameValuePair("PayOnDay", Integer.toString(charge.getPayOnDay())));
		// Locale.US keeps a period as the decimal mark, and %.2f rounds to cents: 1250 is sent as
		// "1250.00" and 99.999 as "100.00".
		paramsList.add(new NameValuePair("PaymentAmount", String.format(Locale.US, "%.2f", charge.getAmount())));
		// Booleans are sent as the lowercase strings "true" or "false".
		paramsList.add(new NameValuePair("HasSelectedLeaseStart", charge.hasSelectedLeaseStartDate() ? "true" : "false"));
		paramsList.add(new NameValuePair("HasSelectedLeaseEnd", charge.hasSelectedLeaseEndDate() ? "true" : "false"));
		paramsList.add(new NameValuePair("IsInternationalAddACHWorkflow", autoPay.isInternationalAddACHWorkflow() ? "true" : "false"));
		paramsList = setUsernamePassword(act, paramsList);
		String xml = httpPost(act, paramsList);
		if (xml.length() > 0) {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();
			sp.parse(new InputSource(new StringReader(xml)), this);
		}
	}

}
