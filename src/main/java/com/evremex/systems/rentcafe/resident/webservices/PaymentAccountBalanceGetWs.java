/*
 * Requests the resident's unpaid charges from the server and turns the XML reply into UnpaidCharge
 * objects plus account-level totals, flags and reward settings. getAccountBalance resets the
 * state, posts the request and feeds the reply to a SAX parser with this object as handler, so
 * startElement and endElement run during that call. startElement opens a new charge. endElement
 * fills that charge one field at a time and, when the charge element closes, keeps it only if it
 * still owes money. The getters read whatever the last parse left, and getUnpaidChargesByDate
 * regroups the kept charges by day.
 */
package com.evremex.systems.rentcafe.resident.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.classes.UnpaidCharge;
import com.evremex.systems.rentcafe.resident.utils.Common;
import com.evremex.systems.rentcafe.resident.utils.Formatter;

import java.io.StringReader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class PaymentAccountBalanceGetWs extends WebServiceUtil
{
    /**
     * Charge being built between an opening and a closing UnpaidCharge tag; it is reset to null
     * once it has been added to the list.
     */
    private UnpaidCharge mUnpaidCharge;
    /**
     * Kept charges in reply order, until getUnpaidChargesByDate sorts this same list in place.
     */
    private final ArrayList<UnpaidCharge> mUnpaidCharges;
    /**
     * Sum of the kept charges' unpaid amounts plus the available prepayment; for example, unpaid
     * amounts of 100 and 50.25 with a prepayment of 20 give 170.25.
     */
    private double mUnpaidAmountTotal;
    private double mPrepaymentAmount;
    private double mMaxPrepaymentAmount = 0.0;
    private boolean mIsFIFOReceipts;
    private boolean mIsPayNewestCharges;
    private boolean mIsOregonRents = false;
    private boolean mIsMarylandRents = false;

   /**
    * Plain text after URL decoding and HTML conversion; empty when either step fails.
    */
   private String mCustomNarrative = "";

   private int mRewardPoints = 0;
   private long mRewardUserId = 0;
   private double mRewardPointValue = 0;
   private int mMinRewardPointsToRedeem = 0;
   private double mRewardAmount = 0;
   private String mPayMethodsEnabledForRewardPayment = "";

    public PaymentAccountBalanceGetWs()
    {
        mUnpaidCharges          = new ArrayList<>();
        mUnpaidAmountTotal      = 0;
        mPrepaymentAmount       = 0;
        mIsFIFOReceipts         = false;
        mIsPayNewestCharges     = false;
    }

    public ArrayList<UnpaidCharge> getUnpaidCharges()
    {
        return mUnpaidCharges;
    }
    /**
     * Sorts the shared list by date in place, which also reorders what getUnpaidCharges returns.
     * It then walks the list once and starts a new group whenever a charge's date differs from the
     * current group's. Charges on days 3, 1, 1 sort to 1, 1, 3 and yield [[1, 1], [3]]. An empty
     * list yields no groups.
     */
    public ArrayList<ArrayList<UnpaidCharge>> getUnpaidChargesByDate()
    {
        // create List<List<UnpaidCharge>> to manage group by date
        Collections.sort(mUnpaidCharges, (o1, o2) -> o1.getDate().compareTo(
            o2.getDate()));

        Calendar checkDate = null;
        ArrayList<UnpaidCharge> dateGroup = new ArrayList<>();
        ArrayList<ArrayList<UnpaidCharge>> unpaidChargesByDate = new ArrayList<>();
        for (UnpaidCharge unpaidCharge : mUnpaidCharges)
        {
            // The first charge seeds the comparison date, so it always lands in the first group.
            if (checkDate == null)
            {
                checkDate = unpaidCharge.getDate();
            }
            if (checkDate.compareTo(unpaidCharge.getDate())==0)
            {
                dateGroup.add(unpaidCharge);
            }
            else
            {
                if (dateGroup.size() > 0)
                {
                    unpaidChargesByDate.add(dateGroup);
                }
                // A date change closes the current group and opens a new one that begins with this
                // charge.
                dateGroup = new ArrayList<>();
                dateGroup.add(unpaidCharge);
                checkDate = unpaidCharge.getDate();
            }
        }
        // Adds the last group, which the loop itself never does.
        if (dateGroup.size() > 0)
        {
            unpaidChargesByDate.add(dateGroup);
        }
        return unpaidChargesByDate;
    }
    public double getUnpaidAmountTotal()
    {
        return mUnpaidAmountTotal;
    }
    public double getPrepaymentAmount()
    {
        return mPrepaymentAmount;
    }

    public double getMaxPrepaymentAmount() { return mMaxPrepaymentAmount; }

    public boolean isFIFOReceipts()
    {
        return mIsFIFOReceipts;
    }
    public boolean isPayNewestCharges()
    {
        return mIsPayNewestCharges;
    }
    public boolean isOregonRents() { return mIsOregonRents; }
    public boolean isMarylandRents() { return mIsMarylandRents; }

   public String getCustomNarrative() { return mCustomNarrative; }

   public int getRewardPoints() { return mRewardPoints; }
   public long getRewardUserId() { return mRewardUserId; }
   public double getRewardPointValue() { return mRewardPointValue; }
   public int getMinRewardPointsToRedeem() { return mMinRewardPointsToRedeem; }
   public double getRewardAmount() {return mRewardAmount; }
   public String getPayMethodsEnabledForRewardPayment() {
      return mPayMethodsEnabledForRewardPayment; }

    /**
     * A fresh charge is created for each opening UnpaidCharge tag. Other opening tags are ignored,
     * and all field values are read when their closing tag arrives.
     */
    @Override
    public void startElement(String uri, String localName, String qName,
                             Attributes attribute) throws SAXException
    {
        if (localName.equalsIgnoreCase("UnpaidCharge"))
        {
            mUnpaidCharge = new UnpaidCharge();
        }
    }
    @Override
    public void endElement(String uri, String localName, String qName)
            throws SAXException
    {
        // The base handler runs first, and the branches below then read mCurrentValue as the text
        // of the element that just closed.
        super.endElement(uri, localName, qName);
        // Tag names match case-insensitively. A numeric field that fails to parse falls back to
        // zero rather than stopping the parse.
        if (localName.equalsIgnoreCase("Id"))
        {
            try
            {
                mUnpaidCharge.setChargeId(Long.parseLong(mCurrentValue));
            }
            catch (NumberFormatException ex)
            {
                mUnpaidCharge.setChargeId(0);
            }
        }
        else if (localName.equalsIgnoreCase("Desc"))
        {
            mUnpaidCharge.setNotes(mCurrentValue);
        }
        else if (localName.equalsIgnoreCase("Amount"))
        {
            try
            {
                mUnpaidCharge.setTotalAmount(Double.parseDouble(mCurrentValue));
            }
            catch (NumberFormatException ex)
            {
                mUnpaidCharge.setTotalAmount(0);
            }
        }
        else if (localName.equalsIgnoreCase("Paid"))
        {
            try
            {
                mUnpaidCharge.setPaidAmount(Double.parseDouble(mCurrentValue));
            }
            catch (NumberFormatException ex)
            {
                mUnpaidCharge.setPaidAmount(0);
            }
        }
        else if (localName.equalsIgnoreCase("Unpaid"))
        {
            try
            {
                mUnpaidCharge.setUnpaidAmount(Double.parseDouble(mCurrentValue));
            }
            catch (NumberFormatException ex)
            {
                mUnpaidCharge.setUnpaidAmount(0);
            }
        }
        else if (localName.equalsIgnoreCase("Date"))
        {
            // The charge date uses a month/day/year pattern, while PostDate below uses a timestamp
            // pattern with a zone offset.
            mUnpaidCharge.setDate(Formatter.fromStringToCalendar(
                mCurrentValue, "M/d/y", null));
        }
        else if (localName.equalsIgnoreCase("ChargeSequenceWeight"))
        {
            try
            {
                mUnpaidCharge.setSequence(Integer.parseInt(mCurrentValue));
            }
            catch (NumberFormatException ex)
            {
                mUnpaidCharge.setSequence(0);
            }
        }
        else if (localName.equalsIgnoreCase("CamChargeId"))
        {
            try
            {
                mUnpaidCharge.setCamChargeId(Long.parseLong(mCurrentValue));
            }
            catch (NumberFormatException ex)
            {
                mUnpaidCharge.setCamChargeId(0);
            }
        }
        else if (localName.equalsIgnoreCase("ChargeTypeId"))
        {
            mUnpaidCharge.setTypeId(mCurrentValue);
        }
        else if (localName.equalsIgnoreCase("CashAcctId")) {
           mUnpaidCharge.setCashAccountId(mCurrentValue);
        }
        else if (localName.equalsIgnoreCase("OregonChargeSequenceWeight"))
        {
            try
            {
                mUnpaidCharge.setOregonChargeSequenceWeight(Long.parseLong(mCurrentValue));
            }
            catch (NumberFormatException ex)
            {
                mUnpaidCharge.setOregonChargeSequenceWeight(0);
            }
        }
        else if (localName.equalsIgnoreCase("MarylandChargeSequenceWeight1"))
        {
            try
            {
                mUnpaidCharge.setMarylandChargeSequenceWeight1(Long.parseLong(mCurrentValue));
            }
            catch (NumberFormatException ex)
            {
                mUnpaidCharge.setMarylandChargeSequenceWeight1(0);
            }
        }
        else if (localName.equalsIgnoreCase("MarylandChargeSequenceWeight2"))
        {
            try
            {
                mUnpaidCharge.setMarylandChargeSequenceWeight2(Long.parseLong(mCurrentValue));
            }
            catch (NumberFormatException ex)
            {
                mUnpaidCharge.setMarylandChargeSequenceWeight2(0);
            }
        }
        else if (localName.equalsIgnoreCase("PostDate"))
        {
            mUnpaidCharge.setPostDate(Formatter.fromStringToCalendar(
                mCurrentValue, "yyyy-MM-dd'T'HH:mm:ssZ", null));
        }
        else if (localName.equalsIgnoreCase("UnpaidCharge"))
        {
            // only charges with an outstanding amount are kept
            if (mUnpaidCharge.getUnpaidAmount() != 0)
            {
                // Each kept charge starts out selected for payment and adds its unpaid amount to
                // the running total. A charge whose Unpaid value failed to parse has an unpaid
                // amount of 0, so it is not added.
                mUnpaidCharge.setSelectedToPay(true);
                mUnpaidAmountTotal += mUnpaidCharge.getUnpaidAmount();
                mUnpaidCharges.add(mUnpaidCharge);
                mUnpaidCharge = null;
            }
        }
        else if (localName.equalsIgnoreCase("AvailablePrepay"))
        {
            try
            {
                mPrepaymentAmount = Double.parseDouble(mCurrentValue);
            }
            catch (NumberFormatException ex)
            {
                mPrepaymentAmount = 0;
            }
            // The prepayment is added to mUnpaidAmountTotal, so the total covers the amount owed
            // plus any prepayment on offer. An unparsable value adds nothing.
            mUnpaidAmountTotal += mPrepaymentAmount;
        }
        else if (localName.equalsIgnoreCase("MaxPrepaymentAmount"))
        {
            try
            {
                mMaxPrepaymentAmount = Double.parseDouble(mCurrentValue);
            }
            catch (NumberFormatException ex)
            {
                mMaxPrepaymentAmount = 0;
            }
        }
        else if (localName.equalsIgnoreCase("IsPayNewestCharges"))
        {
            mIsPayNewestCharges = Formatter.fromStringToBoolean(mCurrentValue);
        }
        else if (localName.equalsIgnoreCase("IsFIFOReceipts"))
        {
            mIsFIFOReceipts = Formatter.fromStringToBoolean(mCurrentValue);
        }
        else if (localName.equalsIgnoreCase("IsOregonRents"))
        {
            mIsOregonRents = Formatter.fromStringToBoolean(mCurrentValue);
        }
        else if (localName.equalsIgnoreCase("IsMarylandRents"))
        {
            mIsMarylandRents = Formatter.fromStringToBoolean(mCurrentValue);
        }
       else if (localName.equalsIgnoreCase("CustomNarrative")) {
          try {
             // The narrative arrives URL-encoded. It is decoded as UTF-8 and then converted from
             // HTML to plain text, and any exception in either step leaves it empty.
             mCustomNarrative = URLDecoder.decode(mCurrentValue, "UTF-8");
             mCustomNarrative = Common.fromHtml(mCustomNarrative).toString();
          } catch(Exception e) {
             mCustomNarrative = "";
          }
       }
       else if (localName.equalsIgnoreCase("RewardPoints")) {
           try {
             mRewardPoints = Integer.parseInt(mCurrentValue);
          } catch (NumberFormatException ex) {
             mRewardPoints = 0;
          }
       }
       else if (localName.equalsIgnoreCase("RewardUserId")) {
          try {
             mRewardUserId = Long.parseLong(mCurrentValue);
          } catch (NumberFormatException ex) {
             mRewardUserId = 0;
          }
       }
       else if (localName.equalsIgnoreCase("RewardPointValue")) {
          try {
             mRewardPointValue = Double.parseDouble(mCurrentValue);
          } catch (NumberFormatException ex) {
             mRewardPointValue = 0;
          }
       }
       else if (localName.equalsIgnoreCase("MinRewardPointsToRedeem")) {
          try {
             mMinRewardPointsToRedeem = Integer.parseInt(mCurrentValue);
          } catch (NumberFormatException ex) {
             mMinRewardPointsToRedeem = 0;
          }
       }
       else if (localName.equalsIgnoreCase("RewardAmount")) {
          try {
             mRewardAmount = Double.parseDouble(mCurrentValue);
          } catch (NumberFormatException ex) {
             mRewardAmount = 0;
          }
       }
       else if (localName.equalsIgnoreCase("PayMethodsEnabledForRewardPayment")) {
          // Stored trimmed; a null value becomes an empty string.
          mPayMethodsEnabledForRewardPayment = mCurrentValue != null ?
              mCurrentValue.trim() : "";
       }
    }

    /**
     * Blocking call that resets the parse state, posts GetUnpaidCharges with the resident's
     * credentials and parses the reply into this object. Afterwards the getters return the new
     * results. An empty reply leaves them at their reset values. Network and parser exceptions
     * reach the caller.
     */
    public void getAccountBalance(Activity activity,
                                  boolean showTaxCharges,
                                  boolean showOnlyUtilityCharges) throws Exception
    {
        // Clearing first stops a reused instance from adding new charges and totals on top of an
        // earlier call's.
        mUnpaidCharges.clear();
        mUnpaidAmountTotal = 0;
        mPrepaymentAmount = 0;
        mIsFIFOReceipts = false;
        mIsPayNewestCharges = false;
        mIsOregonRents = false;
        mIsMarylandRents = false;

        mRewardPoints = 0;
        mRewardUserId = 0;
        mRewardPointValue = 0;
        mMinRewardPointsToRedeem = 0;
        mRewardAmount = 0;
        mPayMethodsEnabledForRewardPayment = "";

        List<NameValuePair> valuePairs;

        valuePairs = new ArrayList<>();

        // Each filter is sent with the value 1 only when it is requested; when it is false the
        // parameter is left out.
        if (showTaxCharges)
        {
            valuePairs.add(new NameValuePair("ShowTaxCharges", "1"));
        }
        if (showOnlyUtilityCharges)
        {
            valuePairs.add(new NameValuePair("ShowOnlyUtilityCharges", "1"));
        }

        valuePairs.add(new NameValuePair("requestType", "GetUnpaidCharges"));
        // Credentials are added through the base class, and the list it returns replaces the local
        // one.
        valuePairs = setUsernamePassword(activity, valuePairs);

        String xml = httpPost(activity, valuePairs);
        if (xml.length() > 0)
        {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            // With namespace awareness the parser fills localName, which every handler branch
            // matches on.
            spf.setNamespaceAware(true);

            spf.newSAXParser().parse(new InputSource(new StringReader(xml)), this);
        }
    }
}
