package com.norravia.sdk.homeiqrc.classes;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One keyholder of the unit, as parsed by Gson from the GetKeyholders "Keyholders" array.
 * Dates are in the form yyyy-MM-dd'T'HH:mm:ss; type is "Visitor" or "Employee".
 */
public class Keyholder implements Serializable {

    @SerializedName("UnitUserId")
    private String unitUserId;
    @SerializedName("Name")
    private String name;
    @SerializedName("Email")
    private String email;
    @SerializedName("PhoneNumber")
    private String phoneNumber;
    @SerializedName("Type")
    private String type;
    @SerializedName("TimeZone")
    private String timeZone;
    @SerializedName("StartDate")
    private String startDate;
    @SerializedName("EndDate")
    private String endDate;
    @SerializedName("Action")
    private String action;
    @SerializedName("RequestStatus")
    private String requestStatus;
    @SerializedName("HasBLEAccess")
    private Boolean bleAccess;
    @SerializedName("IsSyncRequired")
    private Boolean syncRequired;

    public String getUnitUserId() { return unitUserId; }

    public String getName() { return name; }

    public String getEmail() { return email; }

    public String getPhoneNumber() { return phoneNumber; }

    public String getType() { return type; }

    public String getTimeZone() { return timeZone; }

    public String getStartDate() { return startDate; }

    public String getEndDate() { return endDate; }

    public String getAction() { return action; }

    public String getRequestStatus() { return requestStatus; }

    public boolean hasBleAccess() { return Boolean.TRUE.equals(bleAccess); }

    public boolean isSyncRequired() { return Boolean.TRUE.equals(syncRequired); }

    /**
     * First letter of the name in upper case, or "?" when there is no name.
     */
    public String getInitial() {
        String trimmed = name == null ? "" : name.trim();
        return trimmed.isEmpty() ? "?" : trimmed.substring(0, 1).toUpperCase(Locale.US);
    }

    /**
     * "M/d/yyyy - M/d/yyyy"; a missing or unparseable date shows as is, or as "-" when missing.
     */
    public String getFormattedAccessPeriod() {
        return formatDate(startDate) + " - " + formatDate(endDate);
    }

    private static String formatDate(String value) {
        if (value == null || value.isEmpty()) {
            return "-";
        }
        try {
            Date date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).parse(value);
            return date == null ? value : new SimpleDateFormat("M/d/yyyy", Locale.US).format(date);
        } catch (Exception e) {
            return value;
        }
    }
}
