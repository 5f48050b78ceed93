// Stand-in for the resident web API's request types of the home screen's load: account info,
// inspection form state, custom pages, property contacts, requests waiting for a rating, the menu
// set, translations, the push token, the smart-home summary and a guarantor's residents. Seeded from stubs/data/home.json
// (per property and per profile) and kept in memory for the run; every reply is computed from the
// request, the signed-in profile and this store.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import standin.ResidentApi.Call;
import standin.ResidentApi.Refused;
import standin.ResidentApi.Xml;

public final class HomeApi {
    /** The phrase the app recognises (and ignores) when a property takes no online payments. */
    public static final String NO_ONLINE_PAYMENTS = "This community is not setup for Online Payments at this time.";

    private static final Map<ResidentApi, HomeApi> INSTANCES = Collections.synchronizedMap(new WeakHashMap<>());

    public final JsonObject store;
    private final ResidentApi api;

    private HomeApi(ResidentApi api, JsonObject store) {
        this.api = api;
        this.store = store;
    }

    static void install(ResidentApi api) {
        HomeApi home = new HomeApi(api, seed());
        INSTANCES.put(api, home);
        api.on("GetAccountInfo", home::accountInfo);
        api.on("GetInspectionFormInfo", home::inspectionInfo);
        api.on("GetCustomPages", home::customPages);
        api.on("GetResidentContacts", home::contacts);
        api.on("GetMaintenanceForRating", home::maintenanceForRating);
        api.on("GetMenuSet", home::menuSet);
        api.on("GetTranslations", home::translations);
        api.on("SetPushNotificationToken", home::setPushToken);
        api.on("GetSmartHomeInfo", home::smartHomeInfo);
        api.on("GetGuarantorResidents", home::guarantorResidents);
    }

    /** The module installed on that resident API. */
    public static HomeApi of(ResidentApi api) {
        return INSTANCES.get(api);
    }

    private static JsonObject seed() {
        try (InputStreamReader in = new InputStreamReader(HomeApi.class.getResourceAsStream("/standin/home.json"), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(in).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    //region Store
    /** The home settings of the profile's property (an empty object when none are seeded). */
    public JsonObject property(JsonObject profile) {
        return child(store.getAsJsonObject("properties"), profile.get("PropertyId").getAsString());
    }

    /** The home state of a profile, made on first use. */
    public JsonObject profileState(JsonObject profile) {
        return child(store.getAsJsonObject("profiles"), ResidentApi.text(profile, "PmUserExResXRefId"));
    }

    /** The push token last registered by the profile, or "". */
    public String pushToken(String pmUserExResXRefId) {
        JsonObject state = child(store.getAsJsonObject("profiles"), pmUserExResXRefId);
        return ResidentApi.text(state, "pushToken");
    }

    private static JsonObject child(JsonObject parent, String key) {
        if (!parent.has(key))
            parent.add(key, new JsonObject());
        return parent.getAsJsonObject(key);
    }

    private static JsonArray array(JsonObject object, String name) {
        return object.has(name) ? object.getAsJsonArray(name) : new JsonArray();
    }

    private static double number(JsonObject object, String name) {
        return object.has(name) ? object.get(name).getAsDouble() : 0;
    }
    //endregion

    //region Request types
    /**
     * Balances of the profile and the payment methods of its property. The balance due is the
     * past-due part of the balance, never more than the balance.
     */
    private Xml accountInfo(Call call) throws Exception {
        JsonObject profile = call.profile();
        JsonObject settings = property(profile).has("accountInfo") ? property(profile).getAsJsonObject("accountInfo") : new JsonObject();
        if (ResidentApi.flag(settings, "paymentsDisabled"))
            throw new Refused(NO_ONLINE_PAYMENTS);
        double balance = number(profile, "AccountBalance");
        double due = Math.max(0, Math.min(balance, number(profileState(profile), "pastDue")));
        Xml xml = new Xml()
                .add("AccountBalance", balance)
                .add("MonthlyAutoPays", number(profile, "MonthlyAutoPays"))
                .add("BalanceDue", due)
                .add("UtilityBalance", PaymentsApi.utilityBalance(api, profile))
                .add("UsePaymentManager", ResidentApi.flag(profile, "IsUsingPaymentManager") || PaymentsApi.hasAutopay(api, profile, "Variable"))
                .add("UsePWIO", ResidentApi.flag(profile, "IsUsingPWIO") || PaymentsApi.hasAutopay(api, profile, "PWIO"));
        for (Map.Entry<String, JsonElement> entry : settings.entrySet()) {
            if (entry.getKey().equals("CustomNarrative") || entry.getKey().equals("CurrencyCode"))
                xml.add(entry.getKey(), URLEncoder.encode(entry.getValue().getAsString(), StandardCharsets.UTF_8));
            else
                xml.add(entry.getKey(), entry.getValue().getAsString());
        }
        return xml;
    }

    /** The inspection form of the property, and whether this profile has submitted it. */
    private Xml inspectionInfo(Call call) throws Exception {
        JsonObject profile = call.profile();
        JsonObject inspection = property(profile).has("inspection") ? property(profile).getAsJsonObject("inspection") : new JsonObject();
        JsonObject state = profileState(profile);
        return new Xml()
                .add("FormType", inspection.has("FormType") ? inspection.get("FormType").getAsString() : "Unknown")
                .add("HasInProgressInspection", ResidentApi.flag(state, "inspectionInProgress"))
                .add("HasPropertySetup", ResidentApi.flag(inspection, "HasPropertySetup"))
                .add("HasCompanySetup", ResidentApi.flag(inspection, "HasCompanySetup"))
                .add("HasSubmittedProperty", ResidentApi.flag(inspection, "HasPropertySetup") && ResidentApi.flag(state, "inspectionSubmitted"))
                .add("HasSubmittedCompany", ResidentApi.flag(inspection, "HasCompanySetup") && ResidentApi.flag(state, "inspectionSubmitted"))
                .add("ShowAnnouncement", ResidentApi.flag(inspection, "ShowAnnouncement"));
    }

    private Xml customPages(Call call) throws Exception {
        JsonObject profile = call.profile();
        Xml xml = new Xml();
        for (JsonElement page : array(property(profile), "customPages"))
            xml.open("CustomPage").fields(page.getAsJsonObject()).close();
        return xml;
    }

    private Xml contacts(Call call) throws Exception {
        JsonObject profile = call.profile();
        JsonObject property = property(profile);
        Xml xml = new Xml();
        for (JsonElement contact : array(property, "contacts"))
            xml.open("Contact").fields(contact.getAsJsonObject()).close();
        return xml.add("CustomNarrative", URLEncoder.encode(ResidentApi.text(property, "contactNarrative"), StandardCharsets.UTF_8));
    }

    /** The profile's completed maintenance requests without a rating (kept by the requests module). */
    private Xml maintenanceForRating(Call call) throws Exception {
        JsonObject profile = call.profile();
        Xml xml = new Xml();
        RequestsApi requests = RequestsApi.of(api);
        if (requests != null) {
            for (JsonElement request : requests.unrated(profile)) {
                JsonObject fields = new JsonObject();
                for (Map.Entry<String, JsonElement> entry : request.getAsJsonObject().entrySet()) {
                    if (entry.getValue().isJsonPrimitive())
                        fields.add(entry.getKey(), entry.getValue());
                }
                xml.open("Request").fields(fields).close();
            }
        }
        return xml;
    }

    /**
     * The property's menu set: each section's own item first, then its items; bUseDefaultMenuSet 1
     * when the property has none.
     */
    private Xml menuSet(Call call) throws Exception {
        JsonObject profile = call.profile();
        JsonObject property = property(profile);
        Xml xml = new Xml().open("MenuSet");
        if (!property.has("menuSet") || ResidentApi.flag(property, "useDefaultMenuSet"))
            return xml.add("bUseDefaultMenuSet", 1);
        xml.add("bUseDefaultMenuSet", 0);
        int order = 0;
        for (JsonElement element : property.getAsJsonArray("menuSet")) {
            JsonObject section = element.getAsJsonObject();
            xml.open("MenuSection");
            menuItem(xml, section, 0, order++);
            int childOrder = 0;
            for (JsonElement item : array(section, "items"))
                menuItem(xml, item.getAsJsonObject(), section.get("Hmy").getAsLong(), childOrder++);
            xml.close();
        }
        return xml;
    }

    private static void menuItem(Xml xml, JsonObject item, long parent, int order) {
        xml.open("MenuItem")
                .add("Hmy", item.get("Hmy").getAsLong())
                .add("Caption", ResidentApi.text(item, "Caption"))
                .add("Key", ResidentApi.text(item, "Key"))
                .add("iOrder", order)
                .add("iType", item.has("iType") ? item.get("iType").getAsInt() : 0)
                .add("hParent", parent)
                .add("hThemeMenuItem", item.has("hThemeMenuItem") ? item.get("hThemeMenuItem").getAsLong() : 0)
                .add("IsTile", item.has("IsTile") ? item.get("IsTile").getAsInt() : 0);
        if (item.has("Icon"))
            xml.add("Icon", ResidentApi.text(item, "Icon"));
        xml.close();
    }

    /** The property's wording of app texts in the device's language (the language parameter). */
    private Xml translations(Call call) throws Exception {
        JsonObject profile = call.profile();
        JsonObject languages = property(profile).has("translations") ? property(profile).getAsJsonObject("translations") : new JsonObject();
        Xml xml = new Xml();
        String language = call.param("language");
        for (Map.Entry<String, JsonElement> languageEntry : languages.entrySet()) {
            if (!languageEntry.getKey().equalsIgnoreCase(language))
                continue;
            for (Map.Entry<String, JsonElement> entry : languageEntry.getValue().getAsJsonObject().entrySet())
                xml.open("Translation").add("Key", entry.getKey()).add("Value", entry.getValue().getAsString()).close();
        }
        return xml;
    }

    /** Keeps the device's push token for the profile; pushes for it go to that token. */
    private Xml setPushToken(Call call) throws Exception {
        JsonObject profile = call.profile();
        String token = call.param("Token").trim();
        if (token.isEmpty())
            throw new Refused("Invalid token.");
        JsonObject state = profileState(profile);
        state.addProperty("pushToken", token);
        state.addProperty("pushDeviceType", call.param("DeviceType"));
        return new Xml();
    }

    /** The residents a student guarantor's profile may act for. */
    private Xml guarantorResidents(Call call) throws Exception {
        JsonObject profile = call.profile();
        if (!ResidentApi.flag(profile, "IsStudentGuarantor"))
            throw new Refused("Invalid request");
        Xml xml = new Xml();
        for (JsonElement resident : array(profileState(profile), "guarantorResidents"))
            xml.open("Resident").fields(resident.getAsJsonObject()).close();
        return xml;
    }

    /** The smart-home devices of the profile's unit, for a profile that shows smart home. */
    private Xml smartHomeInfo(Call call) throws Exception {
        JsonObject profile = call.profile();
        if (!ResidentApi.flag(profile, "ShouldShowSmartHome"))
            throw new Refused("Smart home is not set up for your unit.");
        JsonObject smartHome = profileState(profile).has("smartHome") ? profileState(profile).getAsJsonObject("smartHome") : new JsonObject();
        return new Xml().fields(smartHome);
    }
    //endregion
}
