package com.evremex.systems.rentcafe.resident.utils;

import android.content.Context;
import android.text.format.DateFormat;
import android.util.Patterns;

import com.evremex.systems.rentcafe.resident.R;

import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Currency;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Conversions between server text, app values and display text.
 */
public final class Formatter
{
    private Formatter()
    {
    }

    //region Dates
    /**
     * Parses a server date with the given pattern (US symbols, so "aa" is AM/PM) in the given zone,
     * or the device's when null. Returns null for empty or unparsable text.
     */
    public static Calendar fromStringToCalendar(String value, String pattern, TimeZone timeZone)
    {
        if (value == null || value.trim().isEmpty() || pattern == null)
            return null;
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        if (timeZone != null)
            format.setTimeZone(timeZone);
        try
        {
            Calendar calendar = Calendar.getInstance(timeZone != null ? timeZone : TimeZone.getDefault());
            calendar.setTime(format.parse(value.trim()));
            return calendar;
        }
        catch (ParseException e)
        {
            return null;
        }
    }

    /**
     * Formats the date with the pattern in the device's language; "" for a null date.
     */
    public static String fromCalendarToString(Calendar calendar, String pattern)
    {
        if (calendar == null || pattern == null)
            return "";
        SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.getDefault());
        format.setTimeZone(calendar.getTimeZone());
        return format.format(calendar.getTime());
    }

    /** Long date of the device's language, such as "MMM d, yyyy" in English. */
    public static String getLocalizedLongDateFormatPattern(Context context)
    {
        return DateFormat.getBestDateTimePattern(Locale.getDefault(), "MMMdyyyy");
    }

    /** Numeric date of the device's language, such as "M/d/yyyy" in US English. */
    public static String getLocalizedDatePattern(Context context)
    {
        return DateFormat.getBestDateTimePattern(Locale.getDefault(), "Mdyyyy");
    }

    /** Time of day in the device's 12- or 24-hour setting. */
    public static String getLocalizedTimeFormatPattern(Context context)
    {
        boolean is24Hour = context != null && DateFormat.is24HourFormat(context);
        return DateFormat.getBestDateTimePattern(Locale.getDefault(), is24Hour ? "Hm" : "hma");
    }
    //endregion

    //region Numbers and text
    /** Server flags: "true" (any case), "1", "yes" or "y" are true. */
    public static boolean fromStringToBoolean(String value)
    {
        if (value == null)
            return false;
        String v = value.trim();
        return v.equalsIgnoreCase("true") || v.equals("1") || v.equalsIgnoreCase("yes") || v.equalsIgnoreCase("y");
    }

    /** Currency format for the ISO code; the device's default currency when the code is unknown. */
    public static NumberFormat getCurrencyFormatter(String currencyCode)
    {
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.getDefault());
        if (currencyCode != null && !currencyCode.trim().isEmpty())
        {
            try
            {
                Currency currency = Currency.getInstance(currencyCode.trim().toUpperCase(Locale.US));
                format.setCurrency(currency);
                format.setMinimumFractionDigits(currency.getDefaultFractionDigits() >= 0 ? currency.getDefaultFractionDigits() : 2);
                format.setMaximumFractionDigits(currency.getDefaultFractionDigits() >= 0 ? currency.getDefaultFractionDigits() : 2);
            }
            catch (IllegalArgumentException e)
            {
                Common.logException(e);
            }
        }
        return format;
    }

    /**
     * A narrative as its own paragraph: trimmed and followed by a blank line, or "" when empty, so
     * narratives can be concatenated.
     */
    public static String formatCustomNarrative(String narrative)
    {
        if (narrative == null || narrative.trim().isEmpty())
            return "";
        return narrative.trim() + "\n\n";
    }

    public static String capitalizeFirstLetter(String value)
    {
        if (value == null || value.isEmpty())
            return value;
        return value.substring(0, 1).toUpperCase(Locale.getDefault()) + value.substring(1);
    }

    public static boolean isValidEmail(CharSequence email)
    {
        return email != null && email.length() > 0 && Patterns.EMAIL_ADDRESS.matcher(email.toString().trim()).matches();
    }
    //endregion

    //region Sign-in methods
    /**
     * The login screens' method strings: "password", "link", "otpSms", "otpSmsNew", "otpEmail",
     * "google", "google2", "microsoft", "apple" (any case). Unknown strings are Password.
     */
    public static Common.LoginMethodType fromStringToLoginMethodType(Context context, String method)
    {
        if (method == null)
            return Common.LoginMethodType.Password;
        switch (method.trim().toLowerCase(Locale.US))
        {
            case "link": return Common.LoginMethodType.Link;
            case "otpsms": return Common.LoginMethodType.OtpSms;
            case "otpsmsnew": return Common.LoginMethodType.OtpSmsNew;
            case "otpemail": return Common.LoginMethodType.OtpEmail;
            case "google": return Common.LoginMethodType.Google;
            case "google2": return Common.LoginMethodType.Google2;
            case "microsoft": return Common.LoginMethodType.Microsoft;
            case "apple": return Common.LoginMethodType.Apple;
            default: return Common.LoginMethodType.Password;
        }
    }

    /** The number stored and sent for a sign-in method: Password is 1, the others follow. */
    public static int fromLoginMethodTypeToInt(Common.LoginMethodType type)
    {
        return type == null ? 1 : type.ordinal() + 1;
    }
    //endregion

    //region Profile choices (labels from the profile arrays, by position)
    /**
     * Array profile_preferred_method_of_contact holds None, Call, Text, Email in that order.
     */
    public static String fromMethodOfContactToString(Context context, Common.ProfilePreferredMethodOfContact method)
    {
        if (context == null || method == null || method == Common.ProfilePreferredMethodOfContact.Undefine)
            return "";
        return labelAt(context, R.array.profile_preferred_method_of_contact, method.ordinal() - 1);
    }

    public static Common.ProfilePreferredMethodOfContact fromStringToMethodOfContact(Context context, String label)
    {
        int index = indexOf(context, R.array.profile_preferred_method_of_contact, label);
        Common.ProfilePreferredMethodOfContact[] values = Common.ProfilePreferredMethodOfContact.values();
        return index >= 0 && index + 1 < values.length ? values[index + 1] : Common.ProfilePreferredMethodOfContact.Undefine;
    }

    /**
     * Array profile_utility_billing_statement_type holds Paper, eBill and paper, eBill in that
     * order.
     */
    public static String fromUBStatementTypeToString(Context context, Common.ProfileUBStatementType type)
    {
        if (context == null || type == null || type == Common.ProfileUBStatementType.Unknown)
            return "";
        return labelAt(context, R.array.profile_utility_billing_statement_type, type.ordinal() - 1);
    }

    public static Common.ProfileUBStatementType fromStringToUBStatementType(Context context, String label)
    {
        int index = indexOf(context, R.array.profile_utility_billing_statement_type, label);
        Common.ProfileUBStatementType[] values = Common.ProfileUBStatementType.values();
        return index >= 0 && index + 1 < values.length ? values[index + 1] : Common.ProfileUBStatementType.Unknown;
    }

    /**
     * Array profile_utility_billing_refund_type holds credit to ledger, electronic refund in that
     * order.
     */
    public static String fromUBRefundTypeToString(Context context, Common.ProfileUBRefundType type)
    {
        if (context == null || type == null)
            return "";
        return labelAt(context, R.array.profile_utility_billing_refund_type, type.ordinal());
    }

    public static Common.ProfileUBRefundType fromStringToUBRefundType(Context context, String label)
    {
        int index = indexOf(context, R.array.profile_utility_billing_refund_type, label);
        Common.ProfileUBRefundType[] values = Common.ProfileUBRefundType.values();
        return index >= 0 && index < values.length ? values[index] : Common.ProfileUBRefundType.CreditToLedger;
    }

    private static String labelAt(Context context, int arrayRes, int index)
    {
        String[] labels = context.getResources().getStringArray(arrayRes);
        return index >= 0 && index < labels.length ? labels[index] : "";
    }

    private static int indexOf(Context context, int arrayRes, String label)
    {
        if (context == null || label == null)
            return -1;
        String[] labels = context.getResources().getStringArray(arrayRes);
        for (int i = 0; i < labels.length; i++)
        {
            if (labels[i].equals(label))
                return i;
        }
        return -1;
    }
    //endregion
}
