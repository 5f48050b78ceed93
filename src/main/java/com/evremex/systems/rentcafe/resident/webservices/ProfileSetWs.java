/*
 * Sends the resident's profile settings and four vehicle slots to the server in one SetProfile
 * request, then reads a new access token from the reply. Callers must supply the resident through
 * setResident and all four vehicle slots through setVehicle1 to setVehicle4 before calling
 * profileSet, because profileSet reads each of them without a null check. profileSet turns the
 * resident's flags and enums into string parameters, posts them, and parses the XML reply with
 * this object as the SAX handler. endElement then picks the Token element out of that reply.
 */
package com.evremex.systems.rentcafe.resident.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.classes.Resident;
import com.evremex.systems.rentcafe.resident.classes.Vehicle;
import com.evremex.systems.rentcafe.resident.utils.Common;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ProfileSetWs extends WebServiceUtil {

    /**
     * Source of every profile parameter; profileSet dereferences it without a null check, so
     * setResident must run first.
     */
    private Resident mResident;

    /**
     * The four vehicle slots start null and profileSet reads every one of them unconditionally, so
     * an unused slot still needs a Vehicle object rather than null.
     */
    private Vehicle mVehicle1 = null;

    private Vehicle mVehicle2 = null;

    private Vehicle mVehicle3 = null;

    private Vehicle mVehicle4 = null;

    public void setResident(Resident resident) {
        mResident = resident;
    }

    public void setVehicle1(Vehicle vehicle) {
        mVehicle1 = vehicle;
    }

    public void setVehicle2(Vehicle vehicle) {
        mVehicle2 = vehicle;
    }

    public void setVehicle3(Vehicle vehicle) {
        mVehicle3 = vehicle;
    }

    public void setVehicle4(Vehicle vehicle) {
        mVehicle4 = vehicle;
    }

    public void profileSet(Activity activity) throws Exception {
        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new NameValuePair("requestType", "SetProfile"));
        nameValuePairs.add(new NameValuePair("Email", mResident.getEmail()));
        nameValuePairs.add(new NameValuePair("Ph0", mResident.getPhone1()));
        nameValuePairs.add(new NameValuePair("Ph1", mResident.getPhone2()));
        nameValuePairs.add(new NameValuePair("Ph2", mResident.getPhone3()));
        // A null nickname is sent as an empty string; the email and phone values above are passed
        // on as they are.
        nameValuePairs.add(new NameValuePair("NickName",(mResident.getNickName() != null) ? mResident.getNickName() : ""));
        nameValuePairs.add(new NameValuePair("SMSPhoneNumber", mResident.getSMSPhoneNumber()));
        // Only one source feeds IsOptInForSMS, checked in this order: double opt-in, then
        // marketing SMS status, where any positive value means opted in, then the plain opt-out
        // flag. If the SMS option is hidden and neither of the first two applies, the parameter is
        // left out.
        if (mResident.showDoubleOptIn()) {
            nameValuePairs.add(new NameValuePair("IsOptInForSMS", (mResident.isDoubleOptInOptedIn() ? "1" : "0")));
        } else if (mResident.showMarketingSMS()) {
            nameValuePairs.add(new NameValuePair("IsOptInForSMS", (mResident.getMarketingSMSOptInStatus() > 0 ? "1" : "0")));
        } else if (!mResident.hideSMSOption()) {
            // The flag is inverted here: opted out sends 0 and not opted out sends 1.
            nameValuePairs.add(new NameValuePair("IsOptInForSMS", (mResident.isOptOutOfSMS() ? "0" /* not allowed */ : "1" /* allowed */)));
        }
        if (mResident.isUBProperty()) {
            // Statement types map to 10, 20 and 30, so Paper sends
            // UtilityTenant_Selected_StatementType=10; any other value keeps 0 and the parameter
            // is skipped.
            int statementType = 0;
            switch (mResident.getUBStatementType()) {
                case Paper: statementType = 10; break;
                case eBillAndPaper: statementType = 20; break;
                case eBill: statementType = 30; break;
            }
            if (statementType > 0)
                nameValuePairs.add(new NameValuePair("UtilityTenant_Selected_StatementType", Integer.toString(statementType)));
            // ubrefundtype
            if (mResident.showUBRefundType()) {
                // Unlike the statement type, the refund type is always sent when shown:
                // ElectronicRefund sends -1 and every other value sends 0.
                int refundType = 0;
                switch (mResident.getUBRefundType()) {
                    case ElectronicRefund:
                        refundType = -1;
                        break;
                }
                nameValuePairs.add(new NameValuePair("UBRefundType", Integer.toString(refundType)));
            }
        }
        nameValuePairs.add(new NameValuePair("bUpdateConciergePrefEmail", (mResident.shouldUpdateConciergePreferenceEmail() ? "1" : "0")));
        // The digest defaults to 0 and becomes 1 for Daily or 2 for Weekly; any other value is
        // sent as 0.
        String wallDigestEmailType = "0";
        if (mResident.getPMEmailDigest() == Common.ProfilePMEmailDigest.Daily) {
            wallDigestEmailType = "1";
        } else if (mResident.getPMEmailDigest() == Common.ProfilePMEmailDigest.Weekly) {
            wallDigestEmailType = "2";
        }
        nameValuePairs.add(new NameValuePair("WallDigestEmailType", wallDigestEmailType));
        nameValuePairs.add(new NameValuePair("WallDisplayName", (mResident.getWallDisplayName() != null) ? mResident.getWallDisplayName() : ""));
        // Booleans go out as 1 or 0, while the two AgreeTo parameters below pass their integer
        // values through unchanged.
        nameValuePairs.add(new NameValuePair("bSubscribeToVoiceCalls", (mResident.isSubscribeToVoiceCalls() ? "1" : "0")));
        nameValuePairs.add(new NameValuePair("bSubscribeToEmails", (mResident.isSubscribeToEmails() ? "1" : "0")));
        nameValuePairs.add(new NameValuePair("bAllowPMsFromWall", (mResident.allowPMsFromWall() ? "1" : "0")));
        nameValuePairs.add(new NameValuePair("bSubscribeToAnnouncements", (mResident.isSubscribeToAnnouncementNotification() ? "1" : "0")));
        nameValuePairs.add(new NameValuePair("bSubscribeToEvents", (mResident.isSubscribeToEventsNotification() ? "1" : "0")));
        nameValuePairs.add(new NameValuePair("bSubscribeToBulletinBoard", (mResident.isSubscribeToBulletinBoardNotification() ? "1" : "0")));
        nameValuePairs.add(new NameValuePair("AgreeToREMarketingSMS", Integer.toString(mResident.agreeToRSMarketingSMS())));
        nameValuePairs.add(new NameValuePair("AgreeToREMarketingEmail", Integer.toString(mResident.agreeToRSMarketingEmail())));
        // Vehicle fields are grouped by attribute, each attribute sent for slots 1 to 4 in order,
        // with the year converted from int to text.
        nameValuePairs.add(new NameValuePair("AutoType1", mVehicle1.getMake()));
        nameValuePairs.add(new NameValuePair("AutoType2", mVehicle2.getMake()));
        nameValuePairs.add(new NameValuePair("AutoType3", mVehicle3.getMake()));
        nameValuePairs.add(new NameValuePair("AutoType4", mVehicle4.getMake()));
        nameValuePairs.add(new NameValuePair("AutoModel1", mVehicle1.getModel()));
        nameValuePairs.add(new NameValuePair("AutoModel2", mVehicle2.getModel()));
        nameValuePairs.add(new NameValuePair("AutoModel3", mVehicle3.getModel()));
        nameValuePairs.add(new NameValuePair("AutoModel4", mVehicle4.getModel()));
        nameValuePairs.add(new NameValuePair("AutoYear1", Integer.toString(mVehicle1.getYear())));
        nameValuePairs.add(new NameValuePair("AutoYear2", Integer.toString(mVehicle2.getYear())));
        nameValuePairs.add(new NameValuePair("AutoYear3", Integer.toString(mVehicle3.getYear())));
        nameValuePairs.add(new NameValuePair("AutoYear4", Integer.toString(mVehicle4.getYear())));
        nameValuePairs.add(new NameValuePair("AutoLicense1", mVehicle1.getLicensePlateNumber()));
        nameValuePairs.add(new NameValuePair("AutoLicense2", mVehicle2.getLicensePlateNumber()));
        nameValuePairs.add(new NameValuePair("AutoLicense3", mVehicle3.getLicensePlateNumber()));
        nameValuePairs.add(new NameValuePair("AutoLicense4", mVehicle4.getLicensePlateNumber()));
        nameValuePairs.add(new NameValuePair("AutoState1", mVehicle1.getLicensePlateState()));
        nameValuePairs.add(new NameValuePair("AutoState2", mVehicle2.getLicensePlateState()));
        nameValuePairs.add(new NameValuePair("AutoState3", mVehicle3.getLicensePlateState()));
        nameValuePairs.add(new NameValuePair("AutoState4", mVehicle4.getLicensePlateState()));
        nameValuePairs.add(new NameValuePair("AutoColor1", mVehicle1.getColor()));
        nameValuePairs.add(new NameValuePair("AutoColor2", mVehicle2.getColor()));
        nameValuePairs.add(new NameValuePair("AutoColor3", mVehicle3.getColor()));
        nameValuePairs.add(new NameValuePair("AutoColor4", mVehicle4.getColor()));
        // PreferredMoC is sent only when the stored profile for this activity shows the preferred
        // method of contact and the method is defined. The codes are None 0, Call 1, Text 2 and
        // Email 3. An unmapped value stays -1 and suppresses the parameter.
        if (Common.getResidentProfile(activity).shouldShowPreferredMoC()) {
            if (mResident.getPreferredMoC() != Common.ProfilePreferredMethodOfContact.Undefine) {
                int preferredMoC = -1;
                switch (mResident.getPreferredMoC()) {
                    case None:
                        preferredMoC = 0;
                        break;
                    case Call:
                        preferredMoC = 1;
                        break;
                    case Text:
                        preferredMoC = 2;
                        break;
                    case Email:
                        preferredMoC = 3;
                        break;
                }
                if (preferredMoC > -1)
                    nameValuePairs.add(new NameValuePair("PreferredMoC", Integer.toString(preferredMoC)));
            }
        }
        // Depends on showMarketingSMS alone, so it is added even when the double opt-in branch
        // above supplied IsOptInForSMS.
        if (mResident.showMarketingSMS()) {
            nameValuePairs.add(new NameValuePair("doForcePassInParam", "1"));
        }
        // Nothing here catches exceptions from building or posting the request, so they reach the
        // caller.
        String xml = httpPost(activity, setUsernamePassword(activity, nameValuePairs));
        // An empty reply skips parsing and leaves the access token unchanged.
        if (!xml.isEmpty()) {
            try {
                SAXParserFactory factory = SAXParserFactory.newInstance();
                // Namespace awareness matters because endElement matches on localName, which a
                // parser that is not namespace aware may leave empty.
                factory.setNamespaceAware(true);
                SAXParser parser = factory.newSAXParser();
                parser.parse(new InputSource(new StringReader(xml)), this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Runs the base class handling first. Then, for a Token element with a value, it stores the
     * trimmed text in the shared Common.ACCESS_TOKEN; a blank token keeps the previous one.
     */
    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);
        if (localName.equalsIgnoreCase("Token") && mCurrentValue != null) {
            String access_token = mCurrentValue.trim();
            if (!access_token.isEmpty())
                Common.ACCESS_TOKEN = access_token;
        }
    }

}
