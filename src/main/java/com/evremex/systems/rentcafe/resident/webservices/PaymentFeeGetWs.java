/*
 * Requests the fee for a pending payment and keeps the parsed reply. A caller sets a PaymentDetail
 * with setPaymentDetail, then calls getPaymentFee. That method turns the amounts, payment type,
 * prepayment fields and each unpaid charge into name/value pairs, posts them and, if the reply is
 * not empty, keeps the text inside the TRANSACTIONS block. It then parses the reply with this
 * object as the SAX handler, and endElement fills the fields that the getters return. Only the
 * transaction details are reset between calls, so a reply without an element leaves the earlier
 * value in place.
 */
package com.evremex.systems.rentcafe.resident.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.classes.PaymentDetail;
import com.evremex.systems.rentcafe.resident.classes.UnpaidCharge;
import com.evremex.systems.rentcafe.resident.utils.Common;

import java.io.StringReader;
import java.net.URLDecoder;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class PaymentFeeGetWs extends WebServiceUtil
{
    /**
     * Read only inside getPaymentFee, so setPaymentDetail must come before that call.
     */
    private PaymentDetail mPaymentDetail;
    private String mFeeDescription;
    private double mFeeAmount;
    private String mFeeText;
    private boolean mIsPP2Fee;

    private String mTransactionDetails;
    private String mCustomNarrative;

    public PaymentFeeGetWs()
    {
        mPaymentDetail = new PaymentDetail();

        mFeeDescription = "";
        mFeeAmount = 0;
        mFeeText = "";
        mIsPP2Fee = false;

        mTransactionDetails = "";
        mCustomNarrative = "";
    }

    public void setPaymentDetail(PaymentDetail paymentDetail)
    {
        mPaymentDetail = paymentDetail;
    }

    public String getFeeDescription()
    {
        return mFeeDescription;
    }

    public double getFeeAmount()
    {
        return mFeeAmount;
    }

    public String getFeeText()
    {
        return mFeeText;
    }

    public boolean isPP2Fee()
    {
        return mIsPP2Fee;
    }

    public String getTransactionDetails()
    {
        return mTransactionDetails;
    }

    public String getCustomNarrative()
    {
        return mCustomNarrative;
    }

    /**
     * Called by the SAX parser for each closing tag. Names are compared case-insensitively and
     * other elements are ignored; localName is filled because getPaymentFee makes the parser
     * namespace aware.
     */
    public void endElement(String uri, String localName, String qName)
            throws SAXException
    {
        super.endElement(uri, localName, qName);

        if (localName.equalsIgnoreCase("FeeDesc"))
        {
            mFeeDescription = mCurrentValue;
        }
        else if (localName.equalsIgnoreCase("FeeAmnt"))
        {
            // An amount that does not parse as a double, such as an empty element, becomes 0.0
            // instead of stopping the parse.
            try
            {
                mFeeAmount = Double.parseDouble(mCurrentValue);
            }
            catch (NumberFormatException e)
            {
                mFeeAmount = 0.0d;
            }
        }
        else if (localName.equalsIgnoreCase("FeeText"))
        {
            mFeeText = mCurrentValue;
        }
        else if (localName.equalsIgnoreCase("PPBasedFee"))
        {
            // Any non-empty value other than "0" counts as set: "1" gives true, while "0" or an
            // empty element gives false.
            mIsPP2Fee = (mCurrentValue.length() > 0) && !mCurrentValue.equals("0");
        }
        else if (localName.equalsIgnoreCase("CustomNarrative"))
        {
            // The narrative is URL-decoded as UTF-8 and then turned into plain text by
            // Common.fromHtml; any exception leaves an empty string.
            try
            {
                mCustomNarrative = Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString();
            }
            catch (Exception e)
            {
                mCustomNarrative = "";
            }
        }
    }

    /**
     * Exceptions from posting or parsing reach the caller.
     */
    public void getPaymentFee(Activity activity)
            throws
                Exception
    {
        String paymentTypeCode;

        // Cleared here so a reply without a TRANSACTIONS block does not keep the previous call's
        // details.
        mTransactionDetails = "";

        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new NameValuePair("requestType", "GetFeeByChargeId"));

        // The formatter takes its decimal symbols from the default locale when it is built, so it
        // is built under en-US and the old default is restored right away. It then writes a dot
        // for every amount below, so 12.5 is sent as "12.5" even on a device that uses a comma.
        Locale letsKeepTheUSLocale = Locale.getDefault();
        Locale.setDefault(new Locale("en", "US"));

        // "#.##" keeps at most two decimals and drops trailing zeros: 100.0 becomes "100" and
        // 10.50 becomes "10.5".
        DecimalFormat decimalFormat = new DecimalFormat("#.##");
        nameValuePairs.add(
                new NameValuePair("Amount", decimalFormat.format(mPaymentDetail.getPaymentAmount())));

        Locale.setDefault(letsKeepTheUSLocale);

        // Every type except ACH, debit card included, is sent as "1".
        nameValuePairs.add(new NameValuePair("IsCC", mPaymentDetail.getPaymentType() != Common.PaymentType.ACH ? "1" : "0"));
        nameValuePairs.add(new NameValuePair("IsRecur", "0"));
        nameValuePairs.add(
                new NameValuePair("prePayAmount",
                        decimalFormat.format(mPaymentDetail.getPrepaymentAmountToPay())));
        nameValuePairs.add(
                new NameValuePair("prePayAccountId", mPaymentDetail.getPrepaymentAccountId()));
        nameValuePairs.add(
                new NameValuePair("prePayChargeCodeId",
                        mPaymentDetail.getPrepaymentChargeCodeId()));

        StringBuilder strListPayAmounts;
        StringBuilder strListPayCharges;
        StringBuilder strListPayChargeTypeIds;

        strListPayAmounts = new StringBuilder();
        strListPayCharges = new StringBuilder();
        strListPayChargeTypeIds = new StringBuilder();

        // The three lists are joined with "^" in the same order, so the nth entry of each list
        // describes the same charge. For example, charges of 50 and 25.5 give payAmounts
        // "50^25.5". With no unpaid charges all three are sent empty.
        for (UnpaidCharge unpaidCharge: mPaymentDetail.getUnpaidCharges())
        {
            if (strListPayAmounts.length() > 0)
            {
                strListPayAmounts.append("^");
            }
            strListPayAmounts.append(
                    decimalFormat.format(unpaidCharge.getAmountToPay()));

            if (strListPayCharges.length() > 0)
            {
                strListPayCharges.append("^");
            }
            strListPayCharges.append(
                    Long.toString(unpaidCharge.getChargeId()));

            if (strListPayChargeTypeIds.length() > 0)
            {
                strListPayChargeTypeIds.append("^");
            }
            strListPayChargeTypeIds.append(
                    unpaidCharge.getTypeId());
        }

        nameValuePairs.add(new NameValuePair("payAmounts", strListPayAmounts.toString()));
        nameValuePairs.add(new NameValuePair("payCharges", strListPayCharges.toString()));
        nameValuePairs.add(new NameValuePair("payChargeTypeIds", strListPayChargeTypeIds.toString()));

        nameValuePairs.add(new NameValuePair("accountId", mPaymentDetail.getPaymentAccountId()));
        nameValuePairs.add(
                new NameValuePair("accountDesc", mPaymentDetail.getPaymentAccountDescription()));

        // Any type other than these three sends an empty payType.
        switch (mPaymentDetail.getPaymentType())
        {
            case ACH:
                paymentTypeCode = "ach";
                break;
            case CreditCard:
                paymentTypeCode = "cc";
                break;
            case DebitCard:
                paymentTypeCode = "db";
                break;
            default:
                paymentTypeCode = "";
                break;
        }

        nameValuePairs.add(new NameValuePair("payType", paymentTypeCode));
        nameValuePairs.add(new NameValuePair("cardType", mPaymentDetail.getPaymentAccountType()));

        String xml = httpPost(activity, setUsernamePassword(activity, nameValuePairs));

        if (xml.length() > 0)
        {
            int startIndex;
            int endIndex;

            // The block is cut out as raw text, without its tags, before parsing; if either tag is
            // missing the details stay empty.
            startIndex = xml.indexOf("<TRANSACTIONS>");
            endIndex = xml.indexOf("</TRANSACTIONS>");

            if ((startIndex >= 0) && (startIndex < xml.length()) &&
                    (endIndex >= 0) && (endIndex < xml.length()))
            {
                mTransactionDetails = xml.substring(startIndex + "<TRANSACTIONS>".length(), endIndex);
            }

            SAXParserFactory spf = SAXParserFactory.newInstance();
            spf.setNamespaceAware(true);

            SAXParser saxParser = spf.newSAXParser();

            saxParser.parse(new InputSource(new StringReader( xml )), this);
        }
    }
}
