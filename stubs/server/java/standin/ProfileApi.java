// Stand-in for the resident web API's profile request types: the resident's details (GetProfile,
// SetProfile), the property's extra profile fields (GetCustomTables, SetCustomTables) and the
// read-only lists of the concierge and property screens (authorized guests, away notices, keys,
// reservations, amenities, FAQs, notifications, advocacy topics). Seeded from
// stubs/data/profile.json (details per PmUserExResXRefId, lists per PropertyId) into the resident
// API's store, kept for the run; a saved e-mail or text-message number also changes the account's
// sign-in e-mail and phone there.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import standin.ResidentApi.Call;
import standin.ResidentApi.Refused;
import standin.ResidentApi.Xml;

public final class ProfileApi {
    /** What the app shows (and still counts as saved) when the e-mail changed. */
    public static final String EMAIL_NOTIFICATION = "Your profile has been saved. An email notification has been sent to your new email address.";
    public static final String EMAIL_IN_USE = "This email address is already in use.";
    public static final String INVALID_EMAIL = "Please enter a valid email address.";

    private final ResidentApi api;

    private ProfileApi(ResidentApi api) {
        this.api = api;
    }

    static void install(ResidentApi api) {
        JsonObject seed = seed();
        api.store.add("profileDetails", seed.getAsJsonObject("profiles"));
        api.store.add("propertyLists", seed.getAsJsonObject("properties"));
        ProfileApi profile = new ProfileApi(api);
        api.on("GetProfile", profile::getProfile);
        api.on("SetProfile", profile::setProfile);
        api.on("GetCustomTables", profile::getCustomTables);
        api.on("SetCustomTables", profile::setCustomTables);
        for (String list : new String[]{"AuthorizedGuests", "AwayNotices", "KeyTrackings", "Reservations"})
            api.on("Get" + list, call -> items(profile.details(call).getAsJsonArray(list)));
        for (String list : new String[]{"Amenities", "FAQs", "Notifications", "AdvocacyTopics"})
            api.on("Get" + list, call -> items(profile.propertyLists(call).getAsJsonArray(list)));
    }

    private static JsonObject seed() {
        try (InputStreamReader in = new InputStreamReader(ProfileApi.class.getResourceAsStream("/standin/profile.json"), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(in).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The stored details of the signed-in profile (made empty when the seed has none). */
    private JsonObject details(Call call) throws ResidentApi.Unauthorized {
        JsonObject all = api.store.getAsJsonObject("profileDetails");
        String id = ResidentApi.text(call.profile(), "PmUserExResXRefId");
        if (!all.has(id))
            all.add(id, new JsonObject());
        return all.getAsJsonObject(id);
    }

    private JsonObject propertyLists(Call call) throws ResidentApi.Unauthorized {
        JsonObject all = api.store.getAsJsonObject("propertyLists");
        String id = call.profile().get("PropertyId").getAsString();
        return all.has(id) ? all.getAsJsonObject(id) : new JsonObject();
    }

    private static Xml items(JsonArray items) {
        Xml xml = new Xml();
        if (items != null) {
            for (JsonElement item : items)
                xml.open("Item").fields(item.getAsJsonObject()).close();
        }
        return xml;
    }

    //region Profile
    /** The resident of the signed-in profile, then every profile of the account. */
    private Xml getProfile(Call call) throws Exception {
        JsonObject resident = call.resident();
        JsonObject profile = call.profile();
        JsonObject details = details(call);
        Xml xml = new Xml().open("Resident");
        for (String name : new String[]{"ResidentId", "PropertyId", "UnitCode", "FirstName", "LastName"})
            xml.add(name, ResidentApi.text(profile, name));
        xml.add("Email", ResidentApi.text(resident, "email"));
        for (String name : details.keySet()) {
            JsonElement value = details.get(name);
            if (value.isJsonPrimitive())
                xml.add(name, value.getAsString());
        }
        JsonArray vehicles = details.has("vehicles") ? details.getAsJsonArray("vehicles") : new JsonArray();
        for (int i = 0; i < vehicles.size() && i < 4; i++)
            xml.open("Vehicle" + (i + 1)).fields(vehicles.get(i).getAsJsonObject()).close();
        xml.close();
        for (JsonElement each : resident.getAsJsonArray("profiles"))
            api.addProfile(xml, each.getAsJsonObject());
        return xml;
    }

    /** Stores what ProfileSetWs sends, under the flags the stored profile shows. */
    private Xml setProfile(Call call) throws Exception {
        JsonObject resident = call.resident();
        JsonObject details = details(call);

        String email = call.param("Email").trim();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
            throw new Refused(INVALID_EMAIL);
        JsonObject owner = api.resident(email);
        if (owner != null && owner != resident)
            throw new Refused(EMAIL_IN_USE);
        boolean emailChanged = !email.equalsIgnoreCase(ResidentApi.text(resident, "email"));

        details.addProperty("Phone1", call.param("Ph0"));
        details.addProperty("Phone2", call.param("Ph1"));
        details.addProperty("Phone3", call.param("Ph2"));
        details.addProperty("NickName", call.param("NickName"));
        String sms = call.param("SMSPhoneNumber");
        String oldSms = ResidentApi.text(details, "SMSPhoneNumber").replaceAll("\\D", "");
        details.addProperty("SMSPhoneNumber", sms);
        if (!call.param("IsOptInForSMS").isEmpty()) {
            boolean optIn = call.param("IsOptInForSMS").equals("1");
            if (ResidentApi.flag(details, "ShowDoubleOptIn"))
                details.addProperty("DoubleOptInIsOptedIn", optIn);
            else if (ResidentApi.flag(details, "ShowMarketingSMS"))
                details.addProperty("MarketingSMSOptInStatus", optIn ? 1 : 0);
            else
                details.addProperty("IsOptOutOfSMS", !optIn);
        }
        switch (call.param("UtilityTenant_Selected_StatementType")) {
            case "10": details.addProperty("UBStatementType", "Paper"); break;
            case "20": details.addProperty("UBStatementType", "eBillAndPaper"); break;
            case "30": details.addProperty("UBStatementType", "eBill"); break;
        }
        if (!call.param("UBRefundType").isEmpty())
            details.addProperty("UBRefundType", call.param("UBRefundType").equals("-1") ? "ElectronicRefund" : "CreditToLedger");
        details.addProperty("ShouldUpdateConciergePreferenceEmail", call.param("bUpdateConciergePrefEmail").equals("1"));
        details.addProperty("PMEmailDigest", new String[]{"None", "Daily", "Weekly"}[Math.max(0, Math.min(2, number(call.param("WallDigestEmailType"))))]);
        details.addProperty("WallDisplayName", call.param("WallDisplayName"));
        details.addProperty("SubscribeToVoiceCalls", call.param("bSubscribeToVoiceCalls").equals("1"));
        details.addProperty("SubscribeToEmails", call.param("bSubscribeToEmails").equals("1"));
        details.addProperty("AllowPMsFromWall", call.param("bAllowPMsFromWall").equals("1"));
        details.addProperty("SubscribeToAnnouncementNotification", call.param("bSubscribeToAnnouncements").equals("1"));
        details.addProperty("SubscribeToEventsNotification", call.param("bSubscribeToEvents").equals("1"));
        details.addProperty("SubscribeToBulletinBoardNotification", call.param("bSubscribeToBulletinBoard").equals("1"));
        details.addProperty("AgreeToRSMarketingSMS", number(call.param("AgreeToREMarketingSMS")));
        details.addProperty("AgreeToRSMarketingEmail", number(call.param("AgreeToREMarketingEmail")));
        JsonArray vehicles = new JsonArray();
        for (int i = 1; i <= 4; i++) {
            JsonObject vehicle = new JsonObject();
            vehicle.addProperty("Make", call.param("AutoType" + i));
            vehicle.addProperty("Model", call.param("AutoModel" + i));
            vehicle.addProperty("Year", number(call.param("AutoYear" + i)));
            vehicle.addProperty("Color", call.param("AutoColor" + i));
            vehicle.addProperty("LicensePlateNumber", call.param("AutoLicense" + i));
            vehicle.addProperty("LicensePlateState", call.param("AutoState" + i));
            vehicles.add(vehicle);
        }
        details.add("vehicles", vehicles);
        if (!call.param("PreferredMoC").isEmpty())
            details.addProperty("PreferredMoC", new String[]{"None", "Call", "Text", "Email"}[Math.max(0, Math.min(3, number(call.param("PreferredMoC"))))]);

        // The text-message number is also the account's number for sign-in codes.
        String newSms = sms.replaceAll("\\D", "");
        if (!newSms.equals(oldSms)) {
            JsonArray phones = resident.has("phones") ? resident.getAsJsonArray("phones") : new JsonArray();
            phones.remove(new JsonPrimitive(oldSms));
            if (!newSms.isEmpty() && !phones.contains(new JsonPrimitive(newSms)))
                phones.add(newSms);
            resident.add("phones", phones);
        }
        if (emailChanged) {
            api.changeEmail(resident, email);
            return new Xml().error(EMAIL_NOTIFICATION);
        }
        return new Xml();
    }

    private static int number(String value) {
        try {
            return (int) Double.parseDouble(value.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
    //endregion

    //region Custom tables
    private Xml getCustomTables(Call call) throws Exception {
        JsonObject details = details(call);
        Xml xml = new Xml();
        if (details.has("customTables")) {
            for (JsonElement table : details.getAsJsonArray("customTables"))
                xml.open("CustomTable").fields(table.getAsJsonObject()).close();
        }
        return xml;
    }

    /** Sets each named column's Data; a mandatory column left empty or a List value not offered is refused. */
    private Xml setCustomTables(Call call) throws Exception {
        JsonArray tables = details(call).has("customTables") ? details(call).getAsJsonArray("customTables") : new JsonArray();
        int tableCount = number(call.param("TableCount"));
        for (int i = 0; i < tableCount; i++) {
            JsonObject table = find(tables, "TableDisplayName", call.param("Table" + i + "_Name"));
            if (table == null)
                throw new Refused("Unknown table " + call.param("Table" + i + "_Name") + ".");
            int columnCount = number(call.param("Table" + i + "_ColumnCount"));
            for (int j = 0; j < columnCount; j++) {
                String prefix = "Table" + i + "_Column" + j + "_";
                JsonObject column = find(table.getAsJsonArray("Column"), "Description", call.param(prefix + "Description"));
                if (column == null || ResidentApi.text(column, "Type").equalsIgnoreCase("Label"))
                    continue;
                String data = call.param(prefix + "Data");
                if (data.isEmpty() && ResidentApi.flag(column, "IsMandatory"))
                    throw new Refused(ResidentApi.text(column, "Description") + " is required.");
                if (!data.isEmpty() && ResidentApi.text(column, "Type").equalsIgnoreCase("List") && !column.getAsJsonArray("ListOption").contains(new JsonPrimitive(data)))
                    throw new Refused(ResidentApi.text(column, "Description") + " has no option " + data + ".");
                column.addProperty("Data", data);
            }
        }
        return new Xml();
    }

    private static JsonObject find(JsonArray array, String key, String value) {
        if (array == null)
            return null;
        for (JsonElement element : array) {
            if (ResidentApi.text(element.getAsJsonObject(), key).toLowerCase(Locale.US).equals(value.toLowerCase(Locale.US)))
                return element.getAsJsonObject();
        }
        return null;
    }
    //endregion
}
