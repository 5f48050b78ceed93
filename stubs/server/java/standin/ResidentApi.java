// Stand-in for the resident web API (the server every resident *Ws talks to through
// webservices.WebServiceUtil): a form POST with requestType, answered in XML. Residents, their
// sign-in settings, profiles and properties are seeded from stubs/data/resident.json and kept in
// memory for the run. The stand-in also plays what stands around that server: the SMS and e-mail
// it sends (an outbox a test reads) and the sign-in providers (Google, Microsoft, Apple) whose
// codes and id tokens it accepts.
//
// Adding a request type: one line in the constructor's table, on("Name", this::name), and a method
// Xml name(Call call) that reads call.param(...), checks the session with call.resident() or
// call.profile() where the app sends one, throws Refused for an Error reply, and builds its reply
// with Xml from the store.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.WeakHashMap;

public final class ResidentApi {
    /** Path of the API on the stand-in server; the app's resident.webServiceUrl points here. */
    public static final String PATH = "/residentservices/ws";
    public static final long TOKEN_SECONDS = 3600;
    public static final long CODE_MILLIS = 10 * 60 * 1000L;
    public static final int MAX_PASSWORD_ATTEMPTS = 5;

    private static final Map<StandInServer, ResidentApi> RUNNING = Collections.synchronizedMap(new WeakHashMap<>());
    private static final SecureRandom RANDOM = new SecureRandom();

    /** One request type's work: the reply, or Refused for an Error reply. */
    public interface Handler {
        Xml handle(Call call) throws Exception;
    }

    /** A request the server turns down: replied as its Error element. */
    public static final class Refused extends Exception {
        public Refused(String message) {
            super(message);
        }
    }

    /** The session of the request is missing or over: replied as HTTP 401, the app's timeout. */
    public static final class Unauthorized extends Exception {
    }

    /** A message the server sent by SMS or e-mail. */
    public static final class Message {
        public final String to;
        public final String text;
        public final String code;

        Message(String to, String text, String code) {
            this.to = to;
            this.text = text;
            this.code = code;
        }
    }

    private final Map<String, Handler> handlers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    /** The store: the seed file's object, changed in place by the requests. */
    public final JsonObject store;
    private final Map<String, Session> sessions = new HashMap<>();
    /** Pending one-time codes and e-mail links: code or link data to what it signs in. */
    private final Map<String, Pending> pending = new HashMap<>();
    /** Codes the stand-in sign-in providers issued: code to provider and e-mail. */
    private final Map<String, String[]> providerCodes = new HashMap<>();
    public final List<Message> outbox = Collections.synchronizedList(new ArrayList<>());
    /** Every requestType received, in order. */
    public final List<String> received = Collections.synchronizedList(new ArrayList<>());

    private static final class Session {
        final String email;
        final long expires;

        Session(String email, long expires) {
            this.email = email;
            this.expires = expires;
        }
    }

    private static final class Pending {
        final String email;
        final String method;
        final long expires;

        Pending(String email, String method, long expires) {
            this.email = email;
            this.method = method;
            this.expires = expires;
        }
    }

    private ResidentApi(JsonObject store) {
        this.store = store;
        on("VerifyUsername", this::verifyUsername);
        on("ProcessMFARequest", this::processMfaRequest);
        on("LoginWithMFA", this::loginWithMfa);
        on("GetSystemMaintenanceMessages", this::systemMaintenanceMessages);
        RequestsApi.install(this);
        RegistrationApi.install(this);
        CommunityApi.install(this);
        HomeApi.install(this);
        PaymentsApi.install(this);
        ProfileApi.install(this);
    }

    public static void install(StandInServer server) {
        ResidentApi api = new ResidentApi(seed());
        RUNNING.put(server, api);
        PaymentsApi.routePages(server, api);
        server.route(PATH, exchange -> {
            Call call = new Call(api, StandInServer.form(exchange));
            String type = call.param("requestType");
            api.received.add(type);
            Handler handler = api.handlers.get(type);
            try {
                Xml reply;
                synchronized (api) {
                    if (handler == null)
                        throw new Refused("Invalid request");
                    reply = handler.handle(call);
                }
                StandInServer.reply(exchange, 200, "text/xml", reply.toString());
            } catch (Refused e) {
                StandInServer.reply(exchange, 200, "text/xml", new Xml().error(e.getMessage()).toString());
            } catch (Unauthorized e) {
                StandInServer.reply(exchange, 401, "text/plain", "");
            } catch (IOException | RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new IOException(e);
            }
        });
    }

    /** The module running on that server. */
    public static ResidentApi of(StandInServer server) {
        return RUNNING.get(server);
    }

    public static String url(StandInServer server) {
        return server.baseUrl() + PATH;
    }

    /** Adds or replaces the handler of a request type. */
    public void on(String requestType, Handler handler) {
        handlers.put(requestType, handler);
    }

    private static JsonObject seed() {
        try (InputStreamReader in = new InputStreamReader(ResidentApi.class.getResourceAsStream("/standin/resident.json"), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(in).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    //region Store
    /** The seeded resident with this e-mail (any case), or null. */
    public JsonObject resident(String email) {
        for (JsonElement resident : store.getAsJsonArray("residents")) {
            if (resident.getAsJsonObject().get("email").getAsString().equalsIgnoreCase(email == null ? "" : email.trim()))
                return resident.getAsJsonObject();
        }
        return null;
    }

    public JsonObject property(long id) {
        for (JsonElement property : store.getAsJsonArray("properties")) {
            if (property.getAsJsonObject().get("PropertyId").getAsLong() == id)
                return property.getAsJsonObject();
        }
        return null;
    }

    static boolean flag(JsonObject object, String name) {
        return object.has(name) && object.get(name).getAsBoolean();
    }

    static String text(JsonObject object, String name) {
        return object.has(name) && !object.get(name).isJsonNull() ? object.get(name).getAsString() : "";
    }

    /** Moves the resident and its live sessions to a new sign-in e-mail (a saved profile). */
    public synchronized void changeEmail(JsonObject resident, String email) {
        String old = resident.get("email").getAsString();
        resident.addProperty("email", email);
        for (Map.Entry<String, Session> entry : sessions.entrySet()) {
            if (entry.getValue().email.equalsIgnoreCase(old))
                entry.setValue(new Session(email, entry.getValue().expires));
        }
    }

    /** The last message sent to that phone number or e-mail address, or null. */
    public Message lastMessageTo(String to) {
        synchronized (outbox) {
            for (int i = outbox.size() - 1; i >= 0; i--) {
                if (outbox.get(i).to.equalsIgnoreCase(to))
                    return outbox.get(i);
            }
        }
        return null;
    }

    /**
     * The stand-in sign-in provider's page: the account signs in there and the provider hands the
     * app a code for it, which this server accepts once with LoginMethod microsoft, apple or
     * google2.
     */
    public synchronized String issueProviderCode(String provider, String email) {
        String code = token();
        providerCodes.put(code, new String[]{provider, email});
        return code;
    }
    //endregion

    //region Request types
    /** Which sign-in methods the account has; an unknown e-mail gets none (password only). */
    private Xml verifyUsername(Call call) {
        JsonObject resident = resident(call.param("Email"));
        JsonObject mfa = resident != null && resident.has("mfa") ? resident.getAsJsonObject("mfa") : new JsonObject();
        Xml xml = new Xml()
                .add("IsUsingY1", false)
                .add("Y1LoginUrl", "")
                .add("isUsingOTPSMS", flag(mfa, "otpSms"))
                .add("isUsingOTPSMSNew", flag(mfa, "otpSmsNew"));
        String masked = "";
        for (String phone : phones(resident)) {
            masked = "***-***-" + phone.substring(Math.max(0, phone.length() - 4));
            xml.open("Phone").add("PhoneEncrypted", encryptPhone(resident, phone)).add("PhoneMasked", masked).close();
        }
        return xml.add("isUsingOTPEmail", flag(mfa, "otpEmail"))
                .add("isUsingLink", flag(mfa, "link"))
                .add("isUsingGoogle", flag(mfa, "google"))
                .add("isUsingMicrosoft", flag(mfa, "microsoft"))
                .add("isUsingApple", flag(mfa, "apple"))
                .add("PhoneNumMasked", masked)
                .add("SupportMessage", resident != null ? text(resident, "supportMessage") : "")
                .add("isUsingRPV3", false);
    }

    /** Sends the one-time code (otpSms, otpSmsNew to the phone in Payload, otpEmail) or the link. */
    private Xml processMfaRequest(Call call) throws Refused {
        JsonObject resident = resident(call.param("username"));
        if (resident == null)
            throw new Refused("Account not found.");
        String method = call.param("LoginMethod");
        requireMethod(resident, method);
        String email = resident.get("email").getAsString();
        String to;
        if (method.equalsIgnoreCase("otpSms"))
            to = phones(resident).isEmpty() ? null : phones(resident).get(0);
        else if (method.equalsIgnoreCase("otpSmsNew"))
            to = decryptPhone(resident, call.param("Payload"));
        else
            to = email;
        if (to == null)
            throw new Refused("The phone number is invalid.");

        String code;
        String text;
        if (method.equalsIgnoreCase("link")) {
            code = token();
            text = "Sign in: residentapp://login?data=" + code;
        } else {
            code = String.format(Locale.US, "%06d", RANDOM.nextInt(1000000));
            text = "Your verification code is " + code;
        }
        // A new code replaces the account's earlier ones of that method.
        pending.values().removeIf(p -> p.email.equalsIgnoreCase(email) && p.method.equalsIgnoreCase(method));
        pending.put(code, new Pending(email, method, System.currentTimeMillis() + CODE_MILLIS));
        outbox.add(new Message(to, text, code));
        return new Xml();
    }

    /**
     * Signs in with password, a one-time code (Payload), e-mail link data (Payload), a Google id
     * token (Payload) or a provider's Code/IdToken; replies with the session and the profiles.
     */
    private Xml loginWithMfa(Call call) throws Refused {
        String method = call.param("LoginMethod").toLowerCase(Locale.US);
        String payload = call.param("Payload");
        JsonObject resident;
        switch (method) {
            case "password":
                resident = checkPassword(call.param("username"), payload);
                break;
            case "otpsms":
            case "otpsmsnew":
            case "otpemail":
            case "link":
                resident = redeem(method, payload, call.param("username"));
                break;
            case "google":
                resident = resident(emailOfIdToken(payload));
                break;
            case "google2":
            case "microsoft":
            case "apple":
                String[] issued = providerCodes.remove(call.param("Code"));
                String email = issued != null && issued[0].equalsIgnoreCase(method.replace("2", "")) ? issued[1] : emailOfIdToken(call.param("IdToken"));
                resident = resident(email);
                break;
            default:
                throw new Refused("Invalid request");
        }
        if (resident == null)
            throw new Refused(method.equals("link") ? "The code is invalid." : "Account not found.");
        if (!method.equals("password") && !method.startsWith("otp") && !method.equals("link"))
            requireMethod(resident, method.replace("2", ""));

        String token = token();
        String email = resident.get("email").getAsString();
        sessions.put(token, new Session(email, System.currentTimeMillis() + TOKEN_SECONDS * 1000));
        Xml xml = new Xml().add("Token", token).add("TokenExpiresIn", TOKEN_SECONDS).add("Username", email);
        for (JsonElement profile : resident.getAsJsonArray("profiles"))
            addProfile(xml, profile.getAsJsonObject());
        return xml;
    }

    private static final DateTimeFormatter ISO_SECONDS = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

    /** The notices whose start..end (UTC, yyyy-MM-ddTHH:mm:ss) holds now. */
    private Xml systemMaintenanceMessages(Call call) {
        Xml xml = new Xml();
        LocalDateTime now = LocalDateTime.now(ZoneOffset.UTC);
        JsonArray messages = store.has("maintenanceMessages") ? store.getAsJsonArray("maintenanceMessages") : new JsonArray();
        for (JsonElement element : messages) {
            JsonObject message = element.getAsJsonObject();
            LocalDateTime start = LocalDateTime.parse(text(message, "start"));
            LocalDateTime end = LocalDateTime.parse(text(message, "end"));
            if (!now.isBefore(start) && now.isBefore(end))
                xml.open("MaintenanceMessage").add("Message", text(message, "text"))
                        .add("StartDate", start.format(ISO_SECONDS)).add("EndDate", end.format(ISO_SECONDS)).close();
        }
        return xml;
    }
    //endregion

    //region Sign-in rules
    private JsonObject checkPassword(String email, String password) throws Refused {
        JsonObject resident = resident(email);
        if (email.isEmpty() || password.isEmpty())
            throw new Refused("Please enter your username and password.");
        if (resident == null || !resident.has("password"))
            throw new Refused("Invalid username or password.");
        int failures = resident.has("failedAttempts") ? resident.get("failedAttempts").getAsInt() : 0;
        if (failures >= MAX_PASSWORD_ATTEMPTS)
            throw new Refused("Your account is locked.");
        if (!resident.get("password").getAsString().equals(password)) {
            resident.addProperty("failedAttempts", ++failures);
            int left = MAX_PASSWORD_ATTEMPTS - failures;
            if (left == 0)
                throw new Refused("Your account is locked.");
            throw new Refused("Invalid username or password. You have " + left + (left == 1 ? " attempt left." : " attempts left."));
        }
        resident.addProperty("failedAttempts", 0);
        return resident;
    }

    /** A one-time code or link, once, before it expires, for the method it was sent by. */
    private JsonObject redeem(String method, String code, String username) throws Refused {
        Pending p = pending.get(code);
        boolean otp = method.startsWith("otp");
        if (p == null || !p.method.equalsIgnoreCase(method) || (otp && !p.email.equalsIgnoreCase(username)))
            throw new Refused(otp ? "The verification code is invalid." : "The code is invalid.");
        pending.remove(code);
        if (System.currentTimeMillis() > p.expires)
            throw new Refused(otp ? "The verification code is invalid." : "The code is invalid.");
        return resident(p.email);
    }

    private static void requireMethod(JsonObject resident, String method) throws Refused {
        JsonObject mfa = resident.has("mfa") ? resident.getAsJsonObject("mfa") : new JsonObject();
        for (Map.Entry<String, JsonElement> entry : mfa.entrySet()) {
            if (entry.getKey().equalsIgnoreCase(method) && entry.getValue().getAsBoolean())
                return;
        }
        throw new Refused("Your account is not configured for online access.");
    }

    /**
     * The e-mail of a stand-in provider's id token (header.payload.signature, the payload JSON
     * holding iss, aud, email and exp in seconds), when its audience is one of the seeded client
     * ids and it has not expired; else null.
     */
    private String emailOfIdToken(String idToken) {
        try {
            JsonObject claims = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(idToken.split("\\.")[1]), StandardCharsets.UTF_8)).getAsJsonObject();
            boolean knownAudience = false;
            for (JsonElement clientId : store.getAsJsonArray("signInClientIds"))
                knownAudience |= clientId.getAsString().equals(text(claims, "aud"));
            if (!knownAudience || claims.get("exp").getAsLong() * 1000 < System.currentTimeMillis())
                return null;
            return text(claims, "email");
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static List<String> phones(JsonObject resident) {
        List<String> phones = new ArrayList<>();
        if (resident != null && resident.has("phones")) {
            for (JsonElement phone : resident.getAsJsonArray("phones"))
                phones.add(phone.getAsString());
        }
        return phones;
    }

    private static String encryptPhone(JsonObject resident, String phone) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString((resident.get("email").getAsString() + "|" + phone).getBytes(StandardCharsets.UTF_8));
    }

    private static String decryptPhone(JsonObject resident, String encrypted) {
        for (String phone : phones(resident)) {
            if (encryptPhone(resident, phone).equals(encrypted))
                return phone;
        }
        return null;
    }

    private static String token() {
        byte[] bytes = new byte[18];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
    //endregion

    /**
     * A profile as LoginWs reads it: each field of the seeded profile as an element of its name,
     * the property's fields (PropertyName, PropertyPhoneNumber, CountryCode, ...) and FullName.
     */
    void addProfile(Xml xml, JsonObject profile) {
        xml.open("ResidentProfile");
        xml.add("FullName", (text(profile, "FirstName") + " " + text(profile, "LastName")).trim());
        JsonObject property = property(profile.get("PropertyId").getAsLong());
        if (property != null)
            xml.fields(property);
        xml.fields(profile);
        xml.close();
    }

    /** A request's fields, and its session. */
    public static final class Call {
        private final ResidentApi api;
        public final Map<String, String> form;

        Call(ResidentApi api, Map<String, String> form) {
            this.api = api;
            this.form = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            this.form.putAll(form);
        }

        /** The field's value, "" when missing. */
        public String param(String name) {
            String value = form.get(name);
            return value != null ? value : "";
        }

        /** The signed-in resident: username and accessToken must name a live session. */
        public JsonObject resident() throws Unauthorized {
            Session session = api.sessions.get(param("accessToken"));
            if (session == null || !session.email.equalsIgnoreCase(param("username")) || System.currentTimeMillis() > session.expires)
                throw new Unauthorized();
            return api.resident(session.email);
        }

        /** The signed-in resident's profile that pmUserExResXRefId names, else the first. */
        public JsonObject profile() throws Unauthorized {
            JsonArray profiles = resident().getAsJsonArray("profiles");
            for (JsonElement profile : profiles) {
                if (text(profile.getAsJsonObject(), "PmUserExResXRefId").equals(param("pmUserExResXRefId")))
                    return profile.getAsJsonObject();
            }
            return profiles.get(0).getAsJsonObject();
        }
    }

    /** A reply under a Response root: elements with text, opened and closed in order. */
    public static final class Xml {
        private final String root;
        private final StringBuilder out;

        public Xml() {
            this("Response");
        }

        /** A reply under that root element instead of Response. */
        public Xml(String root) {
            this.root = root;
            out = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?><" + root + ">");
        }
        private final Deque<String> open = new ArrayDeque<>();

        public Xml open(String name) {
            out.append('<').append(name).append('>');
            open.push(name);
            return this;
        }

        public Xml close() {
            out.append("</").append(open.pop()).append('>');
            return this;
        }

        public Xml add(String name, Object value) {
            out.append('<').append(name).append('>').append(escape(String.valueOf(value))).append("</").append(name).append('>');
            return this;
        }

        /** Each field of the object: values as elements, arrays repeated, objects nested. */
        public Xml fields(JsonObject object) {
            for (Map.Entry<String, JsonElement> entry : object.entrySet())
                field(entry.getKey(), entry.getValue());
            return this;
        }

        private void field(String name, JsonElement value) {
            if (value.isJsonArray()) {
                for (JsonElement item : value.getAsJsonArray())
                    field(name, item);
            } else if (value.isJsonObject()) {
                open(name).fields(value.getAsJsonObject()).close();
            } else if (!value.isJsonNull()) {
                add(name, ((JsonPrimitive) value).getAsString());
            }
        }

        /** The Error element; the app URL-decodes it. */
        public Xml error(String message) {
            return add("Error", URLEncoder.encode(message, StandardCharsets.UTF_8));
        }

        private static String escape(String text) {
            return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
        }

        /** The reply, with the elements still open closed. */
        @Override
        public String toString() {
            StringBuilder text = new StringBuilder(out);
            for (String name : open)
                text.append("</").append(name).append('>');
            return text.append("</").append(root).append('>').toString();
        }
    }
}
