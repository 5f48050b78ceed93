// Stand-in for the resident web API's registration and password-reset requests (part of the
// stand-in server; see ResidentApi). Property search over the seeded properties, each property's
// registration rules and the residents on its rolls who have no account yet come from
// stubs/data/registration.json; a created account joins ResidentApi's store, so it signs in. The
// phone codes and reset links it sends go to ResidentApi's outbox.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import standin.ResidentApi.Call;
import standin.ResidentApi.Refused;
import standin.ResidentApi.Xml;

public final class RegistrationApi {
    private static final SecureRandom RANDOM = new SecureRandom();
    /** Registration form fields and the rule names (Show/Validate + name) that govern them. */
    private static final String[] FIELDS = {"FirstName", "LastName", "Email", "PhoneNumber", "DateOfBirth", "RegistrationCode", "ApartmentNumber"};

    private final ResidentApi api;
    private final JsonObject seed;
    /** Phone codes sent: "propertyId|phone" to code and expiry. */
    private final Map<String, Object[]> phoneCodes = new HashMap<>();
    /** Reset links sent and not yet used: key to e-mail and expiry. */
    private final Map<String, Object[]> resetKeys = new HashMap<>();

    private RegistrationApi(ResidentApi api, JsonObject seed) {
        this.api = api;
        this.seed = seed;
    }

    static void install(ResidentApi api) {
        RegistrationApi registration;
        try (InputStreamReader in = new InputStreamReader(RegistrationApi.class.getResourceAsStream("/standin/registration.json"), StandardCharsets.UTF_8)) {
            registration = new RegistrationApi(api, JsonParser.parseReader(in).getAsJsonObject());
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        api.on("SearchProperties", registration::searchProperties);
        api.on("SearchPropertyNames", registration::searchPropertyNames);
        api.on("GetValidationInfo", registration::validationInfo);
        api.on("GetRegistrationVerificationCode", registration::verificationCode);
        api.on("RegisterResident", registration::registerResident);
        api.on("ForgotPassword", registration::forgotPassword);
        api.on("ResetPassword", registration::resetPassword);
    }

    /** The properties whose name holds the search text (all for none); a white-label build's only. */
    private List<JsonObject> find(Call call) {
        String text = call.param("SearchText").trim().toLowerCase(Locale.US);
        String whiteLabel = call.param("WhiteLabelPropertyId");
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement element : api.store.getAsJsonArray("properties")) {
            JsonObject property = element.getAsJsonObject();
            if (!whiteLabel.isEmpty() && !whiteLabel.equals(property.get("PropertyId").getAsString()))
                continue;
            if (ResidentApi.text(property, "PropertyName").toLowerCase(Locale.US).contains(text))
                found.add(property);
        }
        return found;
    }

    private Xml searchProperties(Call call) {
        Xml xml = new Xml();
        for (JsonObject property : find(call)) {
            String id = property.get("PropertyId").getAsString();
            JsonObject addresses = seed.getAsJsonObject("addresses");
            xml.open("Property").add("PropertyId", id).add("PropertyName", ResidentApi.text(property, "PropertyName"))
                    .add("Address", ResidentApi.text(addresses, id)).close();
        }
        return xml;
    }

    private Xml searchPropertyNames(Call call) {
        Xml xml = new Xml();
        for (JsonObject property : find(call))
            xml.add("PropertyName", ResidentApi.text(property, "PropertyName"));
        return xml;
    }

    private JsonObject rules(String propertyId) throws Refused {
        JsonObject rules = seed.getAsJsonObject("rules");
        if (!rules.has(propertyId.trim()))
            throw new Refused("The property is not available for registration.");
        return rules.getAsJsonObject(propertyId.trim());
    }

    /** The property's form: Show/Validate flag per field, and its narrative. */
    private Xml validationInfo(Call call) throws Refused {
        JsonObject rules = rules(call.param("propertyId"));
        Xml xml = new Xml();
        for (String field : FIELDS) {
            xml.add("Show" + field, ResidentApi.flag(rules, "Show" + field));
            xml.add("Validate" + field, ResidentApi.flag(rules, "Validate" + field));
        }
        return xml.add("ValidateEitherRegistrationCodeOrPhoneNumber", ResidentApi.flag(rules, "ValidateEitherRegistrationCodeOrPhoneNumber"))
                .add("CustomNarrative", URLEncoder.encode(ResidentApi.text(rules, "CustomNarrative"), StandardCharsets.UTF_8).replace("+", "%20"));
    }

    private static String phone(String number) {
        String digits = number.replaceAll("[^0-9]", "");
        return digits.substring(0, Math.min(10, digits.length()));
    }

    /** Texts a six-digit code to the phone; a new code replaces the earlier one. */
    private Xml verificationCode(Call call) throws Refused {
        rules(call.param("PropertyId"));
        String phone = phone(call.param("PhoneNumber"));
        if (phone.length() < 10)
            throw new Refused("The phone number is invalid.");
        String code = String.format(Locale.US, "%06d", RANDOM.nextInt(1000000));
        phoneCodes.put(call.param("PropertyId").trim() + "|" + phone, new Object[]{code, System.currentTimeMillis() + ResidentApi.CODE_MILLIS});
        api.outbox.add(new ResidentApi.Message(phone, "Your registration code is " + code, code));
        return new Xml();
    }

    private static boolean strong(String password) {
        return password.length() >= 8 && password.matches(".*[A-Za-z].*") && password.matches(".*[0-9].*");
    }

    /**
     * Creates the account of the resident on the property's rolls whom the form's fields name: the
     * fields the rules require must be there, each given field must match the record, the phone
     * code must be the one sent where the rules verify the phone, and the password must be strong.
     */
    private Xml registerResident(Call call) throws Refused {
        String propertyId = call.param("PropertyId").trim();
        JsonObject rules = rules(propertyId);
        for (String field : FIELDS) {
            if (ResidentApi.flag(rules, "Validate" + field) && call.param(field).trim().isEmpty())
                throw new Refused("Please fill in all required fields.");
        }
        String email = call.param("Email").trim();
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
            throw new Refused("The information entered is invalid.");
        if (api.resident(email) != null)
            throw new Refused("You are already registered.");
        if (!strong(call.param("Password")))
            throw new Refused("The password does not meet the requirements.");

        List<JsonObject> matches = new ArrayList<>();
        for (JsonElement element : seed.getAsJsonArray("records")) {
            JsonObject record = element.getAsJsonObject();
            if (record.get("PropertyId").getAsString().equals(propertyId)
                    && matches(record, "FirstName", call.param("FirstName")) && matches(record, "LastName", call.param("LastName"))
                    && matches(record, "UnitCode", call.param("ApartmentNumber")) && matches(record, "RegistrationCode", call.param("RegistrationCode"))
                    && matches(record, "DateOfBirth", call.param("DateOfBirth"))
                    && (call.param("PhoneNumber").isEmpty() || !record.has("Phone") || phone(call.param("PhoneNumber")).equals(record.get("Phone").getAsString())))
                matches.add(record);
        }
        if (matches.isEmpty())
            throw new Refused("No resident record was found.");
        if (matches.size() > 1)
            throw new Refused("More than one resident record was found.");
        JsonObject record = matches.get(0);
        if (record.has("registeredAs"))
            throw new Refused("You are already registered.");

        if (ResidentApi.flag(rules, "ValidatePhoneNumber")) {
            Object[] sent = phoneCodes.get(propertyId + "|" + phone(call.param("PhoneNumber")));
            if (sent == null || !sent[0].equals(call.param("VerificationCode").trim()) || System.currentTimeMillis() > (long) sent[1])
                throw new Refused("The verification code is invalid.");
            phoneCodes.remove(propertyId + "|" + phone(call.param("PhoneNumber")));
        }

        JsonObject profile = record.deepCopy();
        profile.remove("Phone");
        profile.remove("RegistrationCode");
        profile.remove("DateOfBirth");
        JsonObject resident = new JsonObject();
        resident.addProperty("email", email);
        resident.addProperty("password", call.param("Password"));
        JsonArray profiles = new JsonArray();
        profiles.add(profile);
        resident.add("profiles", profiles);
        if (record.has("Phone")) {
            JsonArray phones = new JsonArray();
            phones.add(record.get("Phone"));
            resident.add("phones", phones);
        }
        api.store.getAsJsonArray("residents").add(resident);
        record.addProperty("registeredAs", email);
        return new Xml().add("Username", email);
    }

    private static boolean matches(JsonObject record, String name, String value) {
        return value.trim().isEmpty() || !record.has(name) || record.get(name).getAsString().equalsIgnoreCase(value.trim());
    }

    /** E-mails a reset link (residentapp://reset?key=...) to an account's address. */
    private Xml forgotPassword(Call call) throws Refused {
        JsonObject resident = api.resident(call.param("Email"));
        if (resident == null)
            throw new Refused("Account not found.");
        byte[] bytes = new byte[18];
        RANDOM.nextBytes(bytes);
        String key = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        String email = resident.get("email").getAsString();
        resetKeys.put(key, new Object[]{email, System.currentTimeMillis() + ResidentApi.CODE_MILLIS * 6});
        api.outbox.add(new ResidentApi.Message(email, "Reset your password: residentapp://reset?key=" + key, key));
        return new Xml().add("Message", "Check your email for a link to reset your password.");
    }

    /** Sets the new password of the link's account; a link works once, before it expires. */
    private Xml resetPassword(Call call) throws Refused {
        Object[] sent = resetKeys.get(call.param("Key"));
        if (sent == null)
            throw new Refused("The password reset link is invalid.");
        if (System.currentTimeMillis() > (long) sent[1]) {
            resetKeys.remove(call.param("Key"));
            throw new Refused("The password reset link has expired.");
        }
        if (!strong(call.param("NewPassword")))
            throw new Refused("The new password is invalid.");
        resetKeys.remove(call.param("Key"));
        JsonObject resident = api.resident((String) sent[0]);
        resident.addProperty("password", call.param("NewPassword"));
        resident.addProperty("failedAttempts", 0);
        return new Xml().add("Message", "Your password has been reset. You can now sign in with your new password.");
    }
}
