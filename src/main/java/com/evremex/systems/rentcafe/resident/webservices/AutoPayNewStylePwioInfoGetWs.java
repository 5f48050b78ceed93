/*
 * Asks the server to check a planned Pwio autopay setup and return its details before the setup is
 * saved. The request method sends the account, pay day, maximum amount, percentage, dates, lease
 * flags and an indexed list of roommates, then parses the reply with this handler. endElement
 * stores the fee, narrative, first date and term text. It rewrites recognized English warnings and
 * error lines into localized resource strings and passes the results through the translator. The
 * activity is stored before parsing because endElement relies on it for resources and translation.
 * Warnings are collected into one list, and errors are rebuilt into one dash-prefixed, multi-line
 * string.
 */
package com.evremex.systems.rentcafe.resident.webservices;

import android.app.Activity;
import android.text.Html;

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
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class AutoPayNewStylePwioInfoGetWs extends WebServiceUtil {

	private Activity mActivity;
	private String mCustomNarrative = "";
	private Calendar mFirstPaymentDate = null;
	/**
	 * Set to 0 when the element is missing or fails to parse.
	 */
	private double mConvenienceFeeAmount = 0.0;
	private String mConvenienceFeeDescription = "";
	private String mServiceFee = "";
	private String mServiceFeeInfo = "";
	private String mTermMessage = "";
	/**
	 * Each Warning element adds one entry. This class never clears the list, so repeated calls on
	 * one instance keep adding to it.
	 */
	private final ArrayList<String> mWarnings = new ArrayList<String>();

	public String getCustomNarrative() {
		return mCustomNarrative;
	}

	public Calendar getFirstPaymentDate() {
		return mFirstPaymentDate;
	}

	public double getConvenienceFeeAmount() {
		return mConvenienceFeeAmount;
	}

	public String getConvenienceFeeDescription() {
		return mConvenienceFeeDescription;
	}

	public String getServiceFee() {
		return mServiceFee;
	}

	public String getServiceFeeInfo() {
		return mServiceFeeInfo;
	}

	public String getTermMessage() {
		return mTermMessage;
	}

	public ArrayList<String> getWarnings() {
		return mWarnings;
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		super.endElement(uri, localName, qName);
		if(localName.equalsIgnoreCase("CustomNarrative")) {
			try {
				mCustomNarrative = URLDecoder.decode(mCurrentValue, "UTF-8");
				mCustomNarrative = Common.fromHtml(mCustomNarrative).toString();
			} catch(Exception e) {
				mCustomNarrative = "";
			}
		} else if(localName.equalsIgnoreCase("FirstPaymentDate")) {
			mFirstPaymentDate = Formatter.fromStringToCalendar(mCurrentValue, "M/d/y", null);
		} else if(localName.equalsIgnoreCase("ConvenienceFeeAmount")) {
			try {
				mConvenienceFeeAmount = Double.parseDouble(mCurrentValue);
			} catch (Throwable e) {
				mConvenienceFeeAmount = 0;
			}
		} else if(localName.equalsIgnoreCase("ConvenienceFeeDescription")) {
			mConvenienceFeeDescription = mCurrentValue;
		} else if(localName.equalsIgnoreCase("ServiceFee")) {
			// ServiceFee is only stripped of HTML, unlike the narrative and the warnings, which
			// are URL-decoded first.
			mServiceFee = Html.fromHtml(mCurrentValue).toString();
		} else if(localName.equalsIgnoreCase("ServiceFeeInfoText")){
			mServiceFeeInfo = Html.fromHtml(mCurrentValue).toString();
            // The info text is translated after its HTML is removed, so the translator sees plain
            // text.
            String translatedContentSeviceFee = Translator.translateContent(mActivity, mServiceFeeInfo);
            mServiceFeeInfo = translatedContentSeviceFee;
		} else if(localName.equalsIgnoreCase("TermMessage")) {
			mTermMessage = Html.fromHtml(mCurrentValue).toString();
		} else if(localName.equalsIgnoreCase("Warning")) {
			try {
				// Each warning is URL-decoded, stripped of HTML and trimmed before it is matched
				// against the known English phrases.
				String warning = URLDecoder.decode(mCurrentValue, "UTF-8");
				warning = Common.fromHtml(warning).toString();
				// A warning that is empty after HTML removal is skipped entirely.
				if (warning != null && !warning.isEmpty()) {
					warning = warning.trim();
					// The match and the removal ignore case. The lead-in is stripped before the
					// localized prefix is added.
					if (warning.toLowerCase().contains("your first payment will be on")) {
						// The text after the phrase is kept as it is, leading space included, and
						// appended to the localized first-payment string.
						String tempWarning = warning.replaceAll("(?i)your first payment will be on", "");
						warning = mActivity.getString(R.string.payment_autopay_first_payment) + tempWarning;
					} else if (warning.toLowerCase().contains("have not set a maximum payment amount. you will pay")) {
						// The percentage is the last space-separated word before the first "%".
						// For example, "...you will pay 25% of..." gives "pay 25", which yields
						// "25", and "25%" is placed into the localized max-payment warning.
						String[] temp = warning.split("%");
						if (temp != null && temp.length > 0) {
							String[] tempPercent = temp[0].split(" ");
							if (tempPercent != null && tempPercent.length > 0) {
								warning = String.format(mActivity.getString(R.string.payment_autopay_pwio_max_warning),  tempPercent[tempPercent.length - 1] + "%");
							}
						}
					} else if (warning.toLowerCase().contains("you are splitting the total payment with other residents on the lease. other residents")) {
						// The value is the last word between the first and second "%", and no "%"
						// is added. For example, "...residents pay 40% and you pay 60% of..."
						// gives " and you pay 60", which yields "60". When there is only one "%",
						// the warning stays in English.
						String[] temp = warning.split("%");
						if (temp != null && temp.length > 1) {
							String[] tempPercent = temp[1].split(" ");
							if (tempPercent != null && tempPercent.length > 0) {
								warning = String.format(mActivity.getString(R.string.payment_autopay_pwio_split),  tempPercent[tempPercent.length - 1]);
							}
						}
					}
					// Every non-empty warning, whether rewritten or not, is passed through
					// translateContent before it is stored.
					if (!warning.isEmpty()) {
						String transatedContent = Translator.translateContent(mActivity, warning);
						warning = transatedContent;
						mWarnings.add(warning);
					}
				}
			} catch (UnsupportedEncodingException e) {
				Common.logException(e);
			}
		} else if(localName.equalsIgnoreCase("Error")) {
			try {
				// A literal "<br \>" and a literal backslash-n in the decoded text both become
				// real line breaks, so each message line can be handled on its own.
				mErrorMessage = URLDecoder.decode(mCurrentValue, "UTF-8");
				mErrorMessage = mErrorMessage.replace("<br \\>", "\n");
				mErrorMessage = mErrorMessage.replace("\\n", "\n");
				StringBuilder temps = new StringBuilder();
				String[] ss = mErrorMessage.split("\n");
				// Each line becomes "- " plus its localized text plus a newline, so a non-empty
				// result always ends with a newline.
				for(String s : ss) {
					if (s.contains("payment percentage is required.")) {
						temps.append("- ").append(mActivity.getString(R.string.payment_autopay_pwio_percent_required)).append("\n");
					} else if (s.contains("The Max Payment Amount must be equal to or greater")) {
						String value = "";
						// The value is the first word after "greater than ". For example,
						// "...equal to or greater than 150.00 for..." gives "150.00". If that
						// phrase is missing, an empty value is placed into the localized message.
						String[] temp = s.split("greater than ");
						if (temp != null && temp.length > 1) {
							String[] temp1 = temp[1].trim().split(" ");
							if (temp1 != null && temp1.length > 0) {
								value = temp1[0];
							}
						}
						temps.append("- ").append(String.format(mActivity.getString(R.string.payment_autopay_pwio_max_invalid_warning), value)).append("\n");
					} else {
						// Unrecognized lines go through translateErrorMessage first and then
						// through translateContent.
						temps.append("- ").append(Translator.translateContent(mActivity, Translator.translateErrorMessage(mActivity, s))).append("\n");
					}
				}
				mErrorMessage = temps.toString();
			} catch (UnsupportedEncodingException e) {
				Common.logException(e);
			}
		}
	}

	public void newStyleAutoPayPwioInfoGet(Activity act, AutoPayPwio pwio, AutoPay autoPay) throws Exception {
		// Must come before parse, because endElement reads string resources and translations
		// through this activity.
		mActivity = act;
		List<NameValuePair> paramsList = new ArrayList<NameValuePair>();
		paramsList.add(new NameValuePair("requestType", "GetNewStyleAutoPayPWIOInfo"));
        String selectedAccountUnmasked = pwio.getSelectedAccountUnmasked();
		paramsList.add(new NameValuePair("PaymentAccount", selectedAccountUnmasked));
        String payOnDay = Integer.toString(pwio.getPayOnDay());
		paramsList.add(new NameValuePair("PayOnDay", payOnDay));
        // The maximum amount and the percentage use Locale.US with two decimals, so a period is
        // always the decimal mark.
        String maxAmount = String.format(Locale.US, "%.2f", pwio.getMaxAmount());
		paramsList.add(new NameValuePair("MaxAmount", maxAmount));
        String percentage = String.format(Locale.US, "%.2f", pwio.getPercentage());
		paramsList.add(new NameValuePair("Percentage", percentage));
        String startDate = Formatter.fromCalendarToString(pwio.getStartDate(), "M/d/yyyy");
		paramsList.add(new NameValuePair("StartDate", startDate));
        String endDate = Formatter.fromCalendarToString(pwio.getEndDate(), "M/d/yyyy");
		paramsList.add(new NameValuePair("EndDate", endDate));
        String hasLeaseStart = pwio.hasSelectedLeaseStartDate() ? "true" : "false";
		paramsList.add(new NameValuePair("HasSelectedLeaseStart", hasLeaseStart));
        String hasLeaseEnd = pwio.hasSelectedLeaseEndDate() ? "true" : "false";
		paramsList.add(new NameValuePair("HasSelectedLeaseEnd", hasLeaseEnd));
		String isInternationalAddACHWorkflow = autoPay.isInternationalAddACHWorkflow() ? "true" : "false";
		paramsList.add(new NameValuePair("IsInternationalAddACHWorkflow", isInternationalAddACHWorkflow));
        // RoommateCount tells the server how many indexed groups follow. Indexes start at 0, so
        // two roommates send RoommateId_0 through RoommatePercentage_1.
        String roommateCount = Integer.toString(pwio.getRoommates().size());
		paramsList.add(new NameValuePair("RoommateCount", roommateCount));
        for (int i = 0; i < pwio.getRoommates().size(); i++) {
			Roommate roommate = pwio.getRoommates().get(i);
            String roommateId = String.format(Locale.US, "RoommateId_%d", i);
            String roommateIdValue = Long.toString(roommate.getRoommateId());
			paramsList.add(new NameValuePair(roommateId, roommateIdValue));
            String roommateName = String.format(Locale.US, "RoommateName_%d", i);
            String name = roommate.getName();
			paramsList.add(new NameValuePair(roommateName, name));
            String roommateEmail = String.format(Locale.US, "RoommateEmail_%d", i);
            String email = roommate.getEmail();
			paramsList.add(new NameValuePair(roommateEmail, email));
            String roommatePercentage = String.format(Locale.US, "RoommatePercentage_%d", i);
            String roommatePercentageValue = String.format(Locale.US, "%.2f", roommate.getPercentage());
			paramsList.add(new NameValuePair(roommatePercentage, roommatePercentageValue));
        }
		// Credentials are added after every request field is in place.
		paramsList = setUsernamePassword(act,  paramsList);
        String xml = httpPost(act, paramsList);
		if (xml.length() > 0) {
			SAXParserFactory spf = SAXParserFactory.newInstance();
			spf.setNamespaceAware(true);
			SAXParser sp = spf.newSAXParser();
			StringReader stringReader = new StringReader(xml);
            InputSource inputSource = new InputSource(stringReader);
            sp.parse(inputSource, this);
		}
	}

}
