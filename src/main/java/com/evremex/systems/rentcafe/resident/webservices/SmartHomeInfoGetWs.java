/*
 * Fetches a resident's smart-home data by posting a GetSmartHomeInfo request and parsing the XML
 * reply with SAX, using this object as the handler. getSmartHomeInfo resets the stored results,
 * sends the request through the inherited httpPost, and feeds a non-empty reply to the parser. The
 * parser then calls startElement and endElement. startElement opens a fresh object or a parsing
 * mode. endElement copies the inherited mCurrentValue into whichever object or mode is open, and
 * moves finished objects into the result lists. Callers read those lists and settings through the
 * getters, and only after getSmartHomeInfo returns.
 */
package com.evremex.systems.rentcafe.resident.webservices;

import android.app.Activity;

import com.evremex.systems.rentcafe.resident.classes.SmartHomeAmenitySpace;
import com.evremex.systems.rentcafe.resident.classes.SmartHomeBLELock;
import com.evremex.systems.rentcafe.resident.classes.SmartHomeBLELockSchedule;
import com.evremex.systems.rentcafe.resident.classes.SmartHomeBLEPass;
import com.evremex.systems.rentcafe.resident.classes.SmartHomeDevice;
import com.evremex.systems.rentcafe.resident.classes.SmartHomeLock;
import com.evremex.systems.rentcafe.resident.classes.SmartHomeThermostat;
import com.evremex.systems.rentcafe.resident.classes.SystemMaintenanceMessage;
import com.evremex.systems.rentcafe.resident.utils.Common;
import com.evremex.systems.rentcafe.resident.utils.Formatter;

import java.io.StringReader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class SmartHomeInfoGetWs extends WebServiceUtil {

    /**
     * Result lists filled during parsing. getSmartHomeInfo clears them before each request, and
     * the getters hand out these same list instances.
     */
    private final ArrayList<SmartHomeLock> mLocks = new ArrayList<>();
    private final ArrayList<SmartHomeThermostat> mThermostats = new ArrayList<>();
    private final ArrayList<SmartHomeDevice> mGenericDevices = new ArrayList<>();
    private final ArrayList<SmartHomeAmenitySpace> mAmenitySpaces = new ArrayList<>();
    /**
     * Not cleared by getSmartHomeInfo: it is emptied only when a MaintenanceMessages element
     * opens, so a reply without that element leaves the previous messages in place.
     */
    private final ArrayList<SystemMaintenanceMessage> mMaintenanceMessages = new ArrayList<>();
    /**
     * Also not reset per request; it keeps the last decoded FaqUrl until another one parses.
     */
    private String mFaqUrl;
    private boolean mIsHubOffline = false;
    private final ArrayList<SmartHomeBLELock> mBLELocks = new ArrayList<>();
    private SmartHomeBLEPass mBLEPass;
    private String mPropertyTimezone;
    private boolean mDisableAutoSyncBLELock = false;
    private boolean mDisableAbilityToGrantVisitorAccess = false;
    private boolean mLimitVisitorAccess = false;
    /**
     * Zero is the default and the value used whenever the text is not a valid integer.
     */
    private int mLimitVisitorHours = 0;
    /**
     * Never negative: parseAccessSetupElement raises any parsed value below 1 to 0.
     */
    private int mDropBLELockConnectionThreshold = 0;

    public ArrayList<SmartHomeLock> getLocks() {
        return mLocks;
    }

    public ArrayList<SmartHomeThermostat> getThermostats() {
        return mThermostats;
    }

    public ArrayList<SmartHomeDevice> getGenericDevices() {
        return mGenericDevices;
    }

    public ArrayList<SmartHomeAmenitySpace> getAmenitySpaces() {
        return mAmenitySpaces;
    }

    public String getFaqUrl() {
        // Returns an empty string rather than null when no FaqUrl was parsed.
        return (mFaqUrl == null) ? "" : mFaqUrl;
    }

    public ArrayList<SystemMaintenanceMessage> getMaintenanceMessages() {
        return mMaintenanceMessages;
    }

    public boolean isHubOffline() {
        return mIsHubOffline;
    }

    public ArrayList<SmartHomeBLELock> getBLELocks() {
        return mBLELocks;
    }

    public SmartHomeBLEPass getBLEPass() {
        return mBLEPass;
    }

    public boolean hasBLELocks() {
        return mBLELocks != null && !mBLELocks.isEmpty();
    }

    public String getPropertyTimezone() {
        return mPropertyTimezone;
    }

    public boolean isDisableAutoSyncBLELock() {
        return mDisableAutoSyncBLELock;
    }

    public boolean isDisableAbilityToGrantVisitorAccess() {
        return mDisableAbilityToGrantVisitorAccess;
    }

    public boolean isLimitVisitorAccess() {
        return mLimitVisitorAccess;
    }

    public int getLimitVisitorHours() {
        return mLimitVisitorHours;
    }

    public int getDropBLELockConnectionThreshold() {
        return mDropBLELockConnectionThreshold;
    }

    /**
     * The object currently being built for each open element. Each is null outside its element,
     * and endElement null-checks most of them before use.
     */
    private SmartHomeLock mLock;
    private SmartHomeThermostat mThermostat;
    private SmartHomeDevice mGenericDevice;
    private SmartHomeAmenitySpace mAmenitySpace;
    private SystemMaintenanceMessage mMaintenanceMessage;
    private SmartHomeBLELock mBLELock;
    private SmartHomeBLELockSchedule mBLELockSchedule;
    /**
     * Mode flags. While one of the first four is set, endElement sends every closing tag to the
     * matching helper, so shared names such as DeviceType or DeviceName land on the BLE lock, not
     * on a generic device.
     */
    private boolean mIsParsingBLELock = false;
    private boolean mIsParsingBLELockSchedule = false;
    private boolean mIsParsingBLEPass = false;
    private boolean mIsParsingAccessSetup = false;
    private boolean mIsParsingCredentialType = false;
    private boolean mIsParsingSupportedOperations = false;
    private boolean mIsParsingIntegrationType = false;
    /**
     * Collect the repeated Type or Operation children of one list element into a comma-joined
     * string. startElement replaces each builder when its list element opens.
     */
    private StringBuilder mCredentialTypeBuilder = new StringBuilder();
    private StringBuilder mSupportedOperationsBuilder = new StringBuilder();
    private StringBuilder mIntegrationTypeBuilder = new StringBuilder();

    private Activity mActivity;

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        super.startElement(uri, localName, qName, attributes);

        // Each opening tag either creates the object that later field tags fill, or switches on a
        // mode. Matching is case-insensitive on localName, which is why the parser is made
        // namespace-aware.
        if (localName.equalsIgnoreCase("Lock")) {
            mLock = new SmartHomeLock();
        } else if (localName.equalsIgnoreCase("Thermostat")) {
            mThermostat = new SmartHomeThermostat();
        } else if (localName.equalsIgnoreCase("GenericDevice")) {
            mGenericDevice = new SmartHomeDevice();
        } else if (localName.equalsIgnoreCase("AmenitySpace")) {
            mAmenitySpace = new SmartHomeAmenitySpace();
            // The type is set at creation, so an amenity space has its type even when no
            // AmenitySpaceType child appears.
            mAmenitySpace.setDeviceType(Common.SmartHomeDeviceType.AmenitySpace);
        } else if (localName.equalsIgnoreCase("MaintenanceMessages")) {
            // Clearing when the container opens makes the list hold only this reply's messages.
            mMaintenanceMessages.clear();
        } else if (localName.equalsIgnoreCase("MaintenanceMessage")) {
            mMaintenanceMessage = new SystemMaintenanceMessage();
        } else if (localName.equalsIgnoreCase("BLELocks")) {
            mBLELocks.clear();
        } else if (localName.equalsIgnoreCase("BLELock")) {
            mBLELock = new SmartHomeBLELock();
            mIsParsingBLELock = true;
        } else if (localName.equalsIgnoreCase("Schedule") && mIsParsingBLELock) {
            mBLELockSchedule = new SmartHomeBLELockSchedule();
            mIsParsingBLELockSchedule = true;
        } else if (localName.equalsIgnoreCase("BLEPass")) {
            mBLEPass = new SmartHomeBLEPass();
            mIsParsingBLEPass = true;
        } else if (localName.equalsIgnoreCase("AccessSetup")) {
            mIsParsingAccessSetup = true;
        } else if (localName.equalsIgnoreCase("CredentialType") && mIsParsingBLELock) {
            mIsParsingCredentialType = true;
            mCredentialTypeBuilder = new StringBuilder();
        } else if (localName.equalsIgnoreCase("SupportedOperations") && mIsParsingBLELock) {
            mIsParsingSupportedOperations = true;
            mSupportedOperationsBuilder = new StringBuilder();
        } else if (localName.equalsIgnoreCase("IntegrationType") && mIsParsingBLELock) {
            mIsParsingIntegrationType = true;
            mIntegrationTypeBuilder = new StringBuilder();
        }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(uri, localName, qName);

        // Mode checks come before the plain tag names. Inside a BLELock, BLEPass or AccessSetup,
        // no closing tag reaches the branches below.
        if (mIsParsingBLELock) {
            parseBLELockElement(localName);
        } else if (mIsParsingBLEPass) {
            parseBLEPassElement(localName);
        } else if (mIsParsingAccessSetup) {
            parseAccessSetupElement(localName);
        } else if (localName.equalsIgnoreCase("UserId")) {
            // UserId is written to every device of the three kinds that is currently open, because
            // the tag name does not say which one it belongs to.
            if (mLock != null) {
                mLock.setUserId(mCurrentValue);
            }

            if (mThermostat != null) {
                mThermostat.setUserId(mCurrentValue);
            }

            if (mGenericDevice != null) {
                mGenericDevice.setUserId(mCurrentValue);
            }

        } else if (localName.equalsIgnoreCase("LockId")) {
            mLock.setLockId(mCurrentValue);
        } else if (localName.equalsIgnoreCase("LockGateway")) {
            mLock.setLockGateway(mCurrentValue);
        } else if (localName.equalsIgnoreCase("LockVoyagerId")) {
            mLock.setLockVoyagerId(mCurrentValue);
        } else if (localName.equalsIgnoreCase("LockCanRemoteUnlock")) {
            mLock.setCanRemoteUnlock(Boolean.parseBoolean(mCurrentValue));
        } else if (localName.equalsIgnoreCase("LockKeyholderId")) {
            mLock.setKeyholderId(mCurrentValue);
        } else if (localName.equalsIgnoreCase("Lock")) {
            if (mLock != null) {
                mLocks.add(mLock);
            }

            mLock = null;
        } else if (localName.equalsIgnoreCase("ThermostatId")) {
            mThermostat.setThermostatId(mCurrentValue);
        } else if (localName.equalsIgnoreCase("ThermostatGateway")) {
            mThermostat.setThermostatGateway(mCurrentValue);
        } else if (localName.equalsIgnoreCase("ThermostatVoyagerId")) {
            mThermostat.setThermostatVoyagerId(mCurrentValue);
        } else if (localName.equalsIgnoreCase("Thermostat")) {
            if (mThermostat != null) {
                mThermostats.add(mThermostat);
            }

            mThermostat = null;
        } else if (localName.equalsIgnoreCase("DeviceType")) {
            if (mGenericDevice != null) {
                // Only the five names listed map to a device type, case-insensitively. Any other
                // value leaves the device's type as it was.
                if (mCurrentValue.equalsIgnoreCase("ContactSensor")) {
                    mGenericDevice.setDeviceType(Common.SmartHomeDeviceType.ContactSensor);
                } else if (mCurrentValue.equalsIgnoreCase("Dimmer")) {
                    mGenericDevice.setDeviceType(Common.SmartHomeDeviceType.Dimmer);
                } else if (mCurrentValue.equalsIgnoreCase("Switch")) {
                    mGenericDevice.setDeviceType(Common.SmartHomeDeviceType.Switch);
                } else if (mCurrentValue.equalsIgnoreCase("MotionSensor")) {
                    mGenericDevice.setDeviceType(Common.SmartHomeDeviceType.MotionSensor);
                } else if (mCurrentValue.equalsIgnoreCase("WaterSensor")) {
                    mGenericDevice.setDeviceType(Common.SmartHomeDeviceType.WaterSensor);
                }
            }
        } else if (localName.equalsIgnoreCase("DeviceId")) {
            if (mGenericDevice != null) {
                mGenericDevice.setDeviceId(mCurrentValue);
            }
        } else if (localName.equalsIgnoreCase("DeviceName")) {
            if (mGenericDevice != null) {
                mGenericDevice.setDeviceName(mCurrentValue);
            }
        } else if (localName.equalsIgnoreCase("DeviceGateway")) {
            if (mGenericDevice != null) {
                mGenericDevice.setGatewayId(mCurrentValue);
            }
        } else if (localName.equalsIgnoreCase("DeviceVoyagerId")) {
            if (mGenericDevice != null) {
                mGenericDevice.setDeviceVoyagerId(mCurrentValue);
            }
        } else if (localName.equalsIgnoreCase("GenericDevice")) {
            if (mGenericDevice != null) {
                mGenericDevices.add(mGenericDevice);
            }

            mGenericDevice = null;
        } else if (localName.equalsIgnoreCase("AmenitySpaceType")) {
            if (mAmenitySpace != null) {
                // The type is set to AmenitySpace whatever the element's text is.
                mAmenitySpace.setDeviceType(Common.SmartHomeDeviceType.AmenitySpace);
            }
        } else if (localName.equalsIgnoreCase("AmenitySpaceId")) {
            if (mAmenitySpace != null) {
                mAmenitySpace.setAmenitySpaceId(mCurrentValue);
            }
        } else if (localName.equalsIgnoreCase("AmenityName")) {
            if (mAmenitySpace != null) {
                mAmenitySpace.setAmenitySpaceName(mCurrentValue);
            }
        } else if (localName.equalsIgnoreCase("DoorId")) {
            if (mAmenitySpace != null) {
                mAmenitySpace.setDoorId(mCurrentValue);
            }
        } else if (localName.equalsIgnoreCase("AmenityCanRemoteUnlock")) {
            if (mAmenitySpace != null) {
                mAmenitySpace.setCanRemoteUnlock(Formatter.fromStringToBoolean(mCurrentValue));
            }
        } else if (localName.equalsIgnoreCase("RemoteUnlockStartTime")) {
            // Amenity Space.
            if (mAmenitySpace != null) {
                // Pattern H:m reads a 24-hour time without leading zeros, so "9:5" and "09:05"
                // both mean 9 hours and 5 minutes.
                Calendar startTime = Formatter.fromStringToCalendar(mCurrentValue, "H:m", null);
                mAmenitySpace.setRemoteUnlockStartTime(startTime);
            }
        } else if (localName.equalsIgnoreCase("RemoteUnlockEndTime")) {
            // Amenity Space.
            if (mAmenitySpace != null) {
                Calendar endTime = Formatter.fromStringToCalendar(mCurrentValue, "H:m", null);
                mAmenitySpace.setRemoteUnlockEndTime(endTime);
            }
        } else if (localName.equalsIgnoreCase("AmenitySpaceKeyholderId")) {
            if (mAmenitySpace != null) {
                mAmenitySpace.setKeyholderId(mCurrentValue);
            }
        } else if (localName.equalsIgnoreCase("AmenitySpace")) {
            if (mAmenitySpace != null) {
                mAmenitySpaces.add(mAmenitySpace);
            }

            mAmenitySpace = null;
        } else if (localName.equalsIgnoreCase("FaqUrl")) {
            try {
                // The value is URL-decoded and then HTML-decoded, so "a%26amp%3Bb" becomes
                // "a&amp;b" and then "a&b". If either step fails, mFaqUrl keeps its previous
                // value.
                mFaqUrl = Common.fromHtml(URLDecoder.decode(mCurrentValue, "UTF-8")).toString();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else if (localName.equalsIgnoreCase("MaintenanceMessage")) {
            if (mMaintenanceMessage != null) {
                mMaintenanceMessages.add(mMaintenanceMessage);
            }

            mMaintenanceMessage = null;
        } else if (localName.equalsIgnoreCase("Message")) {
            if (mMaintenanceMessage != null) {
                mMaintenanceMessage.setMessage(mCurrentValue);
            }
        } else if (localName.equalsIgnoreCase("StartDate")) {
            if (mMaintenanceMessage != null) {
                // Pattern M/d/y h:m:s aa is month/day/year with a 12-hour clock and an AM/PM
                // marker. The text is read in the EST zone rather than the device's zone.
                String dateFormat = "M/d/y h:m:s aa";
                TimeZone timeZone = TimeZone.getTimeZone("EST");
                Calendar startDate = Formatter.fromStringToCalendar(mCurrentValue, dateFormat, timeZone);

                mMaintenanceMessage.setStartDate(startDate);
            }
        } else if (localName.equalsIgnoreCase("EndDate")) {
            if (mMaintenanceMessage != null) {
                String dateFormat = "M/d/y h:m:s aa";
                TimeZone timeZone = TimeZone.getTimeZone("EST");
                Calendar endDate = Formatter.fromStringToCalendar(mCurrentValue, dateFormat, timeZone);

                mMaintenanceMessage.setEndDate(endDate);
            }
        } else if (localName.equalsIgnoreCase("IsHubOffline")) {
            // Boolean.parseBoolean yields true only for "true" in any letter case. Anything else,
            // null included, gives false.
            mIsHubOffline = Boolean.parseBoolean(mCurrentValue);
        }
    }

    /**
     * Handles closing tags while a BLELock is open. It fills mBLELock, files it in mBLELocks when
     * the BLELock element closes, and then leaves BLE-lock mode.
     */
    private void parseBLELockElement(String localName) {
        // With no open lock, every tag is ignored until the mode ends.
        if (mBLELock == null) return;

        // Inside a Schedule, only DayName, StartTime, EndTime and Schedule are handled, and the
        // return drops every other tag. Closing Schedule attaches the schedule to the lock and
        // returns to plain lock fields.
        if (mIsParsingBLELockSchedule && mBLELockSchedule != null) {
            if (localName.equalsIgnoreCase("DayName")) {
                mBLELockSchedule.setDayName(mCurrentValue);
            } else if (localName.equalsIgnoreCase("StartTime")) {
                mBLELockSchedule.setStartTime(mCurrentValue);
            } else if (localName.equalsIgnoreCase("EndTime")) {
                mBLELockSchedule.setEndTime(mCurrentValue);
            } else if (localName.equalsIgnoreCase("Schedule")) {
                mBLELock.addScheduleData(mBLELockSchedule);
                mBLELockSchedule = null;
                mIsParsingBLELockSchedule = false;
            }
            return;
        }

        if (localName.equalsIgnoreCase("DeviceType")) {
            // Kept as the raw string here, unlike generic devices, whose DeviceType maps to an
            // enum.
            mBLELock.setDeviceType(mCurrentValue);
        }
        else if (localName.equalsIgnoreCase("DeviceId")) {
            mBLELock.setDeviceId(mCurrentValue);
        }
        else if (localName.equalsIgnoreCase("HubLessLockId")) {
            mBLELock.setHubLessLockId(mCurrentValue);
        }
        else if (localName.equalsIgnoreCase("DeviceName")) {
            mBLELock.setDeviceName(mCurrentValue);
        }
        else if (localName.equalsIgnoreCase("ProviderName")) {
            mBLELock.setProviderName(mCurrentValue);
        }
        else if (localName.equalsIgnoreCase("AccessPin")) {
            mBLELock.setAccessPin(mCurrentValue);
        }
        else if (localName.equalsIgnoreCase("Type") && mIsParsingCredentialType) {
            if (mCredentialTypeBuilder.length() > 0) {
                mCredentialTypeBuilder.append(",");
            }
            mCredentialTypeBuilder.append(mCurrentValue);
        } else if (localName.equalsIgnoreCase("CredentialType")) {
            // With no Type children the credential type is set to an empty string.
            mBLELock.setCredentialType(mCredentialTypeBuilder.toString());
            mIsParsingCredentialType = false;
        }
        else if (localName.equalsIgnoreCase("Operation") && mIsParsingSupportedOperations) {
            if (mSupportedOperationsBuilder.length() > 0) {
                mSupportedOperationsBuilder.append(",");
            }
            mSupportedOperationsBuilder.append(mCurrentValue);
        } else if (localName.equalsIgnoreCase("SupportedOperations")) {
            // Same joining as credential types, with Operation children. An empty list yields an
            // empty string.
            mBLELock.setSupportedOperations(mSupportedOperationsBuilder.toString());
            mIsParsingSupportedOperations = false;
        }
        else if (localName.equalsIgnoreCase("Type") && mIsParsingIntegrationType) {
            if (mIntegrationTypeBuilder.length() > 0) {
                mIntegrationTypeBuilder.append(",");
            }
            mIntegrationTypeBuilder.append(mCurrentValue);
        } else if (localName.equalsIgnoreCase("IntegrationType")) {
            mBLELock.setIntegrationType(mIntegrationTypeBuilder.toString());
            mIsParsingIntegrationType = false;
        }
        else if (localName.equalsIgnoreCase("AccessFromDate")) {
            mBLELock.setAccessFromDate(mCurrentValue);
        }
        else if (localName.equalsIgnoreCase("AccessEndDate")) {
            mBLELock.setAccessEndDate(mCurrentValue);
        }
        else if (localName.equalsIgnoreCase("Is24hrsSet")) {
            try {
                // A missing or non-numeric value makes Integer.parseInt throw, and the lock gets 0
                // instead. For example "1" stores 1 and "yes" stores 0.
                mBLELock.setIs24hrsSet(Integer.parseInt(mCurrentValue));
            } catch (NumberFormatException e) {
                mBLELock.setIs24hrsSet(0);
            }
        }
        else if (localName.equalsIgnoreCase("RecurrenceType")) {
            mBLELock.setRecurrenceType(mCurrentValue);
        }
        else if (localName.equalsIgnoreCase("BLELock")) {
            // Filing the lock and clearing the flag ends routing to this helper. Later DeviceType
            // or DeviceName tags then reach the generic-device branches again.
            mBLELocks.add(mBLELock);
            mBLELock = null;
            mIsParsingBLELock = false;
        }
    }

    /**
     * Handles closing tags while a BLEPass is open. It stores its two text values on mBLEPass,
     * which stays set as the result after the mode ends.
     */
    private void parseBLEPassElement(String localName) {
        if (mBLEPass == null) return;

        if (localName.equalsIgnoreCase("HublessLock")) {
            mBLEPass.setHublessLock(mCurrentValue);
        }
        else if (localName.equalsIgnoreCase("BrivoPass")) {
            mBLEPass.setBrivoPass(mCurrentValue);
        }
        else if (localName.equalsIgnoreCase("BLEPass")) {
            // Ending the mode here is what lets later tags reach the other branches of endElement.
            mIsParsingBLEPass = false;
        }
    }

    /**
     * Handles closing tags inside AccessSetup and writes each setting straight into its result
     * field. Unknown tags are ignored until AccessSetup closes.
     */
    private void parseAccessSetupElement(String localName) {
        if (localName.equalsIgnoreCase("PropertyTimezone")) {
            mPropertyTimezone = mCurrentValue;
        }
        else if (localName.equalsIgnoreCase("DisableAutoSyncBLELockInResApp")) {
            // True only for "true" in any letter case. A missing value gives false, because the
            // literal is the receiver of equalsIgnoreCase.
            mDisableAutoSyncBLELock = "true".equalsIgnoreCase(mCurrentValue);
        }
        else if (localName.equalsIgnoreCase("DisableAbilityToGrantVisitorAccess")) {
            mDisableAbilityToGrantVisitorAccess = "true".equalsIgnoreCase(mCurrentValue);
        }
        else if (localName.equalsIgnoreCase("LimitVisitorAccess")) {
            mLimitVisitorAccess = "true".equalsIgnoreCase(mCurrentValue);
        }
        else if (localName.equalsIgnoreCase("LimitVisitorHours")) {
            try {
                // Negative numbers are kept as parsed. Only text that fails to parse falls back to
                // 0.
                mLimitVisitorHours = Integer.parseInt(mCurrentValue);
            } catch (NumberFormatException e) {
                mLimitVisitorHours = 0;
            }
        }
        else if (localName.equalsIgnoreCase("DropBLELockConnectionThreshold")) {
            try {
                int value = Integer.parseInt(mCurrentValue);
                // Values of zero or below become 0. For example "30" stores 30, "-5" stores 0, and
                // "abc" throws and also stores 0.
                mDropBLELockConnectionThreshold = (value <= 0) ? 0 : value;
            } catch (NumberFormatException e) {
                mDropBLELockConnectionThreshold = 0;
            }
        }
        else if (localName.equalsIgnoreCase("AccessSetup")) {
            mIsParsingAccessSetup = false;
        }
    }

    /**
     * Blocking call that must finish before the getters are read. Parsing errors and failures of
     * httpPost propagate to the caller as exceptions.
     */
    public void getSmartHomeInfo(Activity activity) throws Exception {
        mActivity = activity;

        // This instance keeps its results between calls, so the lists, settings and mode flags are
        // reset first. A new parse then cannot append to old data or start in a leftover mode.
        mLocks.clear();
        mThermostats.clear();
        mGenericDevices.clear();
        mAmenitySpaces.clear();
        mBLELocks.clear();
        mBLEPass = null;
        mIsHubOffline = false;
        mPropertyTimezone = null;
        mDisableAutoSyncBLELock = false;
        mDisableAbilityToGrantVisitorAccess = false;
        mLimitVisitorAccess = false;
        mLimitVisitorHours = 0;
        mDropBLELockConnectionThreshold = 0;
        mIsParsingBLELock = false;
        mIsParsingBLELockSchedule = false;
        mIsParsingBLEPass = false;
        mIsParsingAccessSetup = false;

        List<NameValuePair> nameValuePairs = new ArrayList<>();
        nameValuePairs.add(new NameValuePair("requestType", "GetSmartHomeInfo"));

        // setUsernamePassword adds the account's credentials to the request parameters before the
        // post. An empty reply skips parsing and leaves the reset defaults in place.
        String responseStr = httpPost(activity, setUsernamePassword(activity, nameValuePairs));
        if (responseStr.length() > 0) {
            SAXParserFactory spf = SAXParserFactory.newInstance();
            // The handler compares localName, and a parser that is not namespace-aware may report
            // it as empty, in which case no element would match.
            spf.setNamespaceAware(true);
            // Do not resolve external entities from the server response.
            spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            SAXParser sp = spf.newSAXParser();
            InputSource inputSource = new InputSource(new StringReader(responseStr));
            // Parsing runs synchronously on this thread and calls back into startElement and
            // endElement on this same object.
            sp.parse(inputSource, this);
        }
    }
}
