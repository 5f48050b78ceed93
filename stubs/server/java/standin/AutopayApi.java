// Stand-in for the autopay part of the resident web API (the new-style fixed, pay-what-I-owe and
// variable autopay): keeps each profile's autopay in PaymentsApi's store ("autopay") for the run,
// checks the request against its rules and answers with the English phrases the app's parsers swap
// for local strings. The profile's MonthlyAutoPays (read by GetAccountInfo) follows the autopay.
// It also takes a scanned check for deposit (both sides' pictures, amount, number) into the
// profile's checks, which PaymentsApi's GetCheckDeposits lists.
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import standin.ResidentApi.Call;
import standin.ResidentApi.Refused;
import standin.ResidentApi.Xml;

final class AutopayApi {
    private final ResidentApi api;
    private final PaymentsApi payments;
    private long nextSetupId = 60001;

    private AutopayApi(ResidentApi api, PaymentsApi payments) {
        this.api = api;
        this.payments = payments;
    }

    static void install(ResidentApi api, PaymentsApi payments) {
        AutopayApi autopay = new AutopayApi(api, payments);
        api.on("GetNewStyleAutoPayFixedMonthlyCharges", autopay::fixedMonthlyCharges);
        api.on("GetNewStyleAutoPayPWIOMonthlyCharges", autopay::pwioMonthlyCharges);
        api.on("SaveNewStyleAutoPayFixed", autopay::saveFixed);
        api.on("GetNewStyleAutoPayPWIOInfo", call -> autopay.pwio(call, false));
        api.on("SaveNewStyleAutoPayPWIO", call -> autopay.pwio(call, true));
        api.on("DeleteNewStyleAutoPayPWIO", call -> autopay.delete(call, "PWIO"));
        api.on("GetNewStyleAutoPayVariableInfo", autopay::variableInfo);
        api.on("DeleteNewStyleAutoPayVariable", call -> autopay.delete(call, "Variable"));
        api.on("SubmitCheckDeposit", autopay::submitCheck);
    }

    private static String encoded(String text) {
        return URLEncoder.encode(text, StandardCharsets.UTF_8);
    }

    private static Date date(String text) {
        try {
            return text.isEmpty() ? null : new SimpleDateFormat("M/d/yyyy", Locale.US).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    /** The first day on or after the start (today when none) that falls on the pay-on day. */
    private static String firstPayment(String start, int day) {
        Calendar calendar = Calendar.getInstance();
        Date from = date(start);
        if (from != null && from.after(calendar.getTime()))
            calendar.setTime(from);
        while (calendar.get(Calendar.DAY_OF_MONTH) != Math.min(day, calendar.getActualMaximum(Calendar.DAY_OF_MONTH)))
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        return new SimpleDateFormat("M/d/yyyy", Locale.US).format(calendar.getTime());
    }

    private static int payOnDay(String text) throws Refused {
        try {
            int day = Integer.parseInt(text.trim());
            if (day >= 1 && day <= 31)
                return day;
        } catch (NumberFormatException e) {
            // refused below
        }
        throw new Refused("Please enter pay on in the range 1-31.");
    }

    /** The profile's bank account with that unmasked number or card with that masked one, else refused. */
    private JsonObject account(JsonObject data, String number) throws Refused {
        for (JsonElement bank : data.getAsJsonArray("bankAccounts"))
            if (ResidentApi.text(bank.getAsJsonObject(), "AccountNumber").equals(number)) return bank.getAsJsonObject();
        for (JsonElement card : data.getAsJsonArray("cards"))
            if (PaymentsApi.masked(ResidentApi.text(card.getAsJsonObject(), "CardNumber")).equals(number)) return card.getAsJsonObject();
        throw new Refused("Please select a payment account.");
    }

    private Xml fixedMonthlyCharges(Call call) throws Exception {
        JsonObject data = payments.data(call.profile());
        Xml xml = new Xml().add("Title", "Monthly charges");
        for (JsonElement element : data.getAsJsonArray("monthlyCharges")) {
            JsonObject charge = element.getAsJsonObject();
            xml.open("NewStyleAutoPayFixedMonthlyCharge")
                    .add("Notes", ResidentApi.text(charge, "Title")).add("Amount", PaymentsApi.decimal(charge.get("Amount").getAsDouble())).close();
        }
        return xml;
    }

    /** The charges of the coming months: each monthly charge on the 1st, the current month posted. */
    private Xml pwioMonthlyCharges(Call call) throws Exception {
        JsonObject data = payments.data(call.profile());
        Xml xml = new Xml();
        Calendar month = Calendar.getInstance();
        month.set(Calendar.DAY_OF_MONTH, 1);
        for (int i = 0; i < 3; i++) {
            for (JsonElement element : data.getAsJsonArray("monthlyCharges")) {
                JsonObject charge = element.getAsJsonObject();
                xml.open("NewStyleAutoPayPWIOMonthlyCharge").add("Date", new SimpleDateFormat("M/d/yyyy", Locale.US).format(month.getTime()))
                        .add("Notes", ResidentApi.text(charge, "Title")).add("Amount", PaymentsApi.decimal(charge.get("Amount").getAsDouble()))
                        .add("IsPosted", i == 0).close();
            }
            month.add(Calendar.MONTH, 1);
        }
        return xml;
    }

    private Xml saveFixed(Call call) throws Exception {
        JsonObject profile = call.profile();
        JsonObject data = payments.data(profile);
        int day = payOnDay(call.param("PayOnDay"));
        JsonObject account = account(data, call.param("PaymentAccount"));
        double amount;
        try {
            amount = Double.parseDouble(call.param("PaymentAmount"));
        } catch (NumberFormatException e) {
            amount = 0;
        }
        if (amount <= 0)
            throw new Refused("Please enter a valid payment amount.");
        Date start = date(call.param("StartDate"));
        Date end = date(call.param("EndDate"));
        if (start != null && end != null && end.before(start))
            throw new Refused("The end date must be after the start date.");
        JsonObject autopay = new JsonObject();
        autopay.addProperty("Type", "Fixed");
        autopay.addProperty("SetupId", nextSetupId++);
        autopay.addProperty("PaymentAccount", call.param("PaymentAccount"));
        autopay.addProperty("PayOnDay", day);
        autopay.addProperty("Amount", amount);
        data.add("autopay", autopay);
        profile.addProperty("MonthlyAutoPays", amount);
        return saved(profile, account, autopay, firstPayment(call.param("StartDate"), day));
    }

    private Xml saved(JsonObject profile, JsonObject account, JsonObject autopay, String firstPayment) {
        String cardType = ResidentApi.text(account, "CardType");
        Xml xml = new Xml().add("CustomNarrative", encoded("Autopay runs on day " + autopay.get("PayOnDay").getAsInt() + " of each month."))
                .add("FirstPaymentDate", firstPayment)
                .add("RCRecurringSetupId", autopay.get("SetupId").getAsLong());
        if (!cardType.isEmpty())
            xml.add("CreditCardPaymentMessage", encoded("Your " + (cardType.equals("DebitCard") ? "debit" : "credit") + " card statement will reflect this payment as MAPLECOURT RENT"));
        JsonObject resident = null;
        for (JsonElement r : api.store.getAsJsonArray("residents"))
            for (JsonElement p : r.getAsJsonObject().getAsJsonArray("profiles"))
                if (p == profile || p.equals(profile)) resident = r.getAsJsonObject();
        String email = resident != null ? ResidentApi.text(resident, "email") : "";
        if (!email.isEmpty()) {
            api.outbox.add(new ResidentApi.Message(email, "Your autopay is set up. First payment: " + firstPayment, null));
            xml.add("ConfirmationEmailMessage", "A confirmation email has been sent to " + email + ".");
        } else {
            xml.add("ConfirmationEmailMessage", "No e-mail address is on file.");
        }
        return xml;
    }

    /** Pay what I owe: the terms and warnings of the request, or (save) the autopay itself. */
    private Xml pwio(Call call, boolean save) throws Exception {
        JsonObject profile = call.profile();
        JsonObject data = payments.data(profile);
        List<String> errors = new ArrayList<>();
        int day = 0;
        try {
            day = payOnDay(call.param("PayOnDay"));
        } catch (Refused e) {
            errors.add(e.getMessage());
        }
        double percentage = number(call.param("Percentage"));
        double max = number(call.param("MaxAmount"));
        int roommates = (int) number(call.param("RoommateCount"));
        if (percentage <= 0 || percentage > 100)
            errors.add("The payment percentage is required.");
        double monthly = 0;
        for (JsonElement charge : data.getAsJsonArray("monthlyCharges"))
            monthly += charge.getAsJsonObject().get("Amount").getAsDouble();
        double share = Math.round(monthly * percentage) / 100.0;
        if (max > 0 && max < share)
            errors.add("The Max Payment Amount must be equal to or greater than " + PaymentsApi.decimal(share) + " (your share of the monthly charges).");
        if (!errors.isEmpty())
            throw new Refused(String.join("\n", errors));
        JsonObject account = account(data, call.param("PaymentAccount"));
        String first = firstPayment(call.param("StartDate"), day);
        if (save) {
            JsonObject autopay = new JsonObject();
            autopay.addProperty("Type", "PWIO");
            autopay.addProperty("SetupId", nextSetupId++);
            autopay.addProperty("PaymentAccount", call.param("PaymentAccount"));
            autopay.addProperty("PayOnDay", day);
            autopay.addProperty("Percentage", percentage);
            autopay.addProperty("MaxAmount", max);
            data.add("autopay", autopay);
            profile.addProperty("MonthlyAutoPays", max > 0 ? Math.min(max, share) : share);
            return saved(profile, account, autopay, first);
        }
        double fee = payments.fee(payments.settings(profile), ResidentApi.text(account, "CardType").equals("DebitCard") ? "db" : ResidentApi.text(account, "CardType").isEmpty() ? "ach" : "cc", share);
        Xml xml = new Xml().add("FirstPaymentDate", first)
                .add("ConvenienceFeeAmount", PaymentsApi.decimal(fee))
                .add("ConvenienceFeeDescription", fee > 0 ? "Convenience fee" : "")
                .add("ServiceFee", PaymentsApi.money(fee))
                .add("TermMessage", "I authorize " + (int) percentage + "% of my monthly charges to be paid on day " + day + " of each month until I cancel.")
                .add("Warning", encoded("Your First Payment will be on " + first));
        if (max <= 0)
            xml.add("Warning", encoded("You have not set a maximum payment amount. You will pay " + (int) percentage + "% of the balance each month."));
        if (roommates > 0 || percentage < 100)
            xml.add("Warning", encoded("You are splitting the total payment with other residents on the lease. Other residents pay the other " + (int) (100 - percentage) + "% of the total payment, and you pay " + (int) percentage));
        return xml;
    }

    private static double number(String text) {
        try {
            return Double.parseDouble(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Variable autopay: each charge's percentage and pay-on day, checked; the terms when they pass. */
    private Xml variableInfo(Call call) throws Exception {
        JsonObject profile = call.profile();
        int count = (int) number(call.param("ChargeCount"));
        List<String> errors = new ArrayList<>();
        String first = null;
        for (int i = 0; i < count; i++) {
            int percentage = (int) number(call.param("Percentage" + i));
            if (percentage < 1 || percentage > 100)
                errors.add("Charge:" + call.param("ChargeId" + i) + " - choose a payment percent between 1 and 100.");
            int day = (int) number(call.param("PayOnDay" + i));
            if (day < 1 || day > 31) {
                errors.add("Please enter pay on in the range 1-31.");
                continue;
            }
            Date start = date(call.param("StartDate" + i));
            Date end = date(call.param("EndDate" + i));
            if (start != null && end != null && end.getTime() - start.getTime() < 31L * 24 * 3600 * 1000) {
                Calendar c = Calendar.getInstance();
                c.setTime(start);
                if (c.get(Calendar.DAY_OF_MONTH) > day) {
                    errors.add("Pay on day must be between start date and end date.");
                    continue;
                }
            }
            if (first == null)
                first = firstPayment(call.param("StartDate" + i), day);
        }
        if (count == 0)
            errors.add("Please select at least one charge.");
        if (!errors.isEmpty())
            throw new Refused(String.join("\n", errors));
        return new Xml().add("ServiceFee", PaymentsApi.money(0)).add("ServiceFeeInfoText", "")
                .add("TermMessage", "I authorize the selected charges to be paid each month until I cancel.")
                .add("Warning", encoded("Your First Payment will be on " + first));
    }

    private Xml delete(Call call, String type) throws Exception {
        JsonObject profile = call.profile();
        JsonObject data = payments.data(profile);
        if (!data.has("autopay") || !ResidentApi.text(data.getAsJsonObject("autopay"), "Type").equals(type))
            throw new Refused("No autopay was found to delete.");
        data.remove("autopay");
        profile.addProperty("MonthlyAutoPays", 0);
        return new Xml();
    }

    /** A scanned check: both pictures kept apart from the listed deposit, which starts as submitted. */
    private Xml submitCheck(Call call) throws Exception {
        JsonObject profile = call.profile();
        if (!ResidentApi.flag(profile, "IsCheckScanEnabled"))
            throw new Refused("Check scanning is not available for this property.");
        if (call.param("FrontImage").trim().isEmpty() || call.param("BackImage").trim().isEmpty())
            throw new Refused("Please scan both the front and the back of the check.");
        double amount = number(call.param("DepositAmount"));
        if (amount <= 0)
            throw new Refused("Please enter the check amount.");
        if (call.param("CheckNo").trim().isEmpty())
            throw new Refused("Please enter the check number.");
        JsonObject data = payments.data(profile);
        long id = 9001;
        for (JsonElement element : data.getAsJsonArray("checks"))
            id = Math.max(id, element.getAsJsonObject().get("CheckId").getAsLong() + 1);
        JsonObject check = new JsonObject();
        check.addProperty("CheckId", id);
        check.addProperty("CheckNo", call.param("CheckNo").trim());
        check.addProperty("DateReceived", PaymentsApi.today());
        check.addProperty("DepositAmount", amount);
        check.addProperty("CtrlNo", "C-" + id);
        check.addProperty("IsProcessed", false);
        check.addProperty("IsDeleted", false);
        check.addProperty("DeletedReason", "");
        data.getAsJsonArray("checks").add(check);
        if (!data.has("checkImages"))
            data.add("checkImages", new JsonObject());
        JsonObject images = new JsonObject();
        images.addProperty("Front", call.param("FrontImage"));
        images.addProperty("Back", call.param("BackImage"));
        data.getAsJsonObject("checkImages").add(Long.toString(id), images);
        return new Xml().add("CheckId", id);
    }
}
