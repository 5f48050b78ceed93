// STAND-IN for the lock cloud REST API (com.tallevo.network.AugustRESTApi), which can't be had here.
// A module of the stand-in server, served over HTTPS with its own key (stubs/data/lockcloud.p12; the
// app pins it through the pubKey setting) under /lockcloud/. It checks the API key and the access
// token (signed here, with an "exp" the server checks as well as the app), keeps its state for the
// run (seeded from stubs/data/lockcloud.json) and computes every reply from the request and its
// store: locks with their offline keys, credentials by state (new ones get a fresh PIN and a free
// slot), lock operations and uploaded lock events, time-zone offsets, device capabilities, lock
// settings, calibration assets, Wi-Fi bridges (a lock's built-in Wi-Fi), and firmware: the newest version of each chip, its image (built here from the chip and
// version: metadata, body, SHA-512 signature) and the versions each lock reports.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneId;
import java.time.zone.ZoneOffsetTransition;
import java.time.zone.ZoneRules;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves a JSON REST API under one path prefix, over its own TLS context loaded from a PKCS12
 * resource. Each request is routed in handle only after its API-key header matches the store and
 * its access-token header resolves to a known user. Resolving the token checks its HMAC-SHA256
 * signature, its "exp" seconds and that the user exists in the store. Replies are computed from a
 * JSON store that is loaded once from a resource and changed in place, plus in-memory maps of
 * posted operations, posted events and deleted credentials. handle is synchronized on the
 * instance, as are the public methods that read or change lock and event state, so those methods
 * can be called between requests.
 */
public final class LockCloud {

    private static final String PREFIX = "/lockcloud/";
    private static final char[] KEYSTORE_PASSWORD = "standin".toCharArray();
    private static final Map<StandInServer, LockCloud> INSTANCES = new WeakHashMap<>();

    private final StandInServer server;
    private final JsonObject store;
    private final String publicKeyHex;
    private final Map<String, List<JsonObject>> events = new LinkedHashMap<>();
    private final Map<String, List<String>> operations = new LinkedHashMap<>();
    private final Map<String, JsonObject> deletedCredentials = new LinkedHashMap<>();

    private LockCloud(StandInServer server, JsonObject store, String publicKeyHex) {
        this.server = server;
        this.store = store;
        this.publicKeyHex = publicKeyHex;
    }

    public static void install(StandInServer server) throws IOException {
        JsonObject store;
        try (InputStream in = LockCloud.class.getResourceAsStream("/standin/lockcloud.json")) {
            store = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), JsonObject.class);
        }
        SSLContext tls;
        String publicKeyHex;
        try (InputStream in = LockCloud.class.getResourceAsStream("/standin/lockcloud.p12")) {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            keyStore.load(in, KEYSTORE_PASSWORD);
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(keyStore, KEYSTORE_PASSWORD);
            tls = SSLContext.getInstance("TLSv1.2");
            tls.init(keys.getKeyManagers(), null, null);
            String alias = keyStore.aliases().nextElement();
            publicKeyHex = new BigInteger(1, keyStore.getCertificate(alias).getPublicKey().getEncoded()).toString(16);
        } catch (GeneralSecurityException e) {
            throw new IOException("Cannot load the lock cloud's TLS key", e);
        }
        LockCloud cloud = new LockCloud(server, store, publicKeyHex);
        synchronized (INSTANCES) {
            INSTANCES.put(server, cloud);
        }
        server.secureRoute(tls, PREFIX, cloud::handle);
    }

    /** The lock cloud of a running stand-in server. */
    public static LockCloud of(StandInServer server) {
        synchronized (INSTANCES) {
            return INSTANCES.get(server);
        }
    }

    /** The app's apiRoot setting for this cloud. */
    public String apiRoot() {
        return server.secureBaseUrl() + PREFIX;
    }

    public String apiKey() {
        return store.get("apiKey").getAsString();
    }

    /** The app's pubKey setting: the TLS public key, as the hex of its encoding. */
    public String publicKeyHex() {
        return publicKeyHex;
    }

    /**
     * Signs an access token for the user, as the cloud's sign-in does: "header.payload.signature",
     * the payload being base64 JSON with the user and "exp" (epoch seconds, as text).
     */
    public synchronized String issueToken(String userId, long expEpochSeconds) {
        JsonObject user = find(store.getAsJsonArray("users"), userId);
        if (user == null) throw new IllegalArgumentException("No such user " + userId);
        JsonObject payload = new JsonObject();
        payload.addProperty("userId", userId);
        payload.addProperty("FirstName", user.get("firstName").getAsString());
        payload.addProperty("LastName", user.get("lastName").getAsString());
        payload.addProperty("expiresAt", Instant.ofEpochSecond(expEpochSeconds).toString());
        payload.addProperty("exp", String.valueOf(expEpochSeconds));
        String body = base64("{\"alg\":\"HS256\",\"typ\":\"JWT\"}") + "." + base64(payload.toString());
        return body + "." + sign(body);
    }

    public synchronized List<JsonObject> events(String lockId) {
        return new ArrayList<>(events.getOrDefault(lockId, List.of()));
    }

    public synchronized List<String> operations(String lockId) {
        return new ArrayList<>(operations.getOrDefault(lockId, List.of()));
    }

    /** The lock as the cloud keeps it now (a copy), or null. */
    public synchronized JsonObject lock(String lockId) {
        JsonObject lock = find(store.getAsJsonArray("locks"), lockId);
        return lock == null ? null : lock.deepCopy();
    }

    /** A Wi-Fi bridge (module) reached the cloud over its network: its bridge is online from now on. */
    public synchronized void bridgeConnected(String mfgBridgeId) {
        for (JsonElement element : store.getAsJsonArray("locks")) {
            JsonObject bridge = element.getAsJsonObject().getAsJsonObject("bridge");
            if (bridge != null && mfgBridgeId.equals(bridge.get("mfgBridgeId").getAsString())) {
                bridge.getAsJsonObject("status").addProperty("currentState", "online");
            }
        }
    }

    /** The stored credential with the id, or null. */
    public synchronized JsonObject credential(String lockId, String credentialId) {
        JsonObject lock = find(store.getAsJsonArray("locks"), lockId);
        return lock == null ? null : find(lock.getAsJsonArray("credentials"), credentialId);
    }

    // region Requests

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().substring(PREFIX.length()).split("/");
        String method = exchange.getRequestMethod();
        if (!apiKey().equals(exchange.getRequestHeaders().getFirst("x-august-api-key"))) {
            json(exchange, 401, message("Invalid API key"));
            return;
        }
        String userId = userOf(exchange.getRequestHeaders().getFirst("x-august-access-token"));
        if (userId == null) {
            json(exchange, 401, message("Invalid or expired access token"));
            return;
        }
        if (path.length == 2 && path[0].equals("users") && path[1].equals("me") && method.equals("GET")) {
            json(exchange, 200, find(store.getAsJsonArray("users"), userId));
            return;
        }
        if (path.length == 3 && path[0].equals("devices") && path[2].equals("capabilities") && method.equals("GET")) {
            capabilities(exchange, path[1], query(exchange, "serialNumber"));
            return;
        }
        if (path.length == 3 && path[0].equals("locks") && path[1].equals("provisioning") && method.equals("POST")
                && path[2].equals("advertisingLockIdsMatch")) {
            advertisingLockIdsMatch(exchange, userId, body(exchange));
            return;
        }
        if (path.length == 2 && path[0].equals("houses") && path[1].equals("locks") && method.equals("POST")) {
            addLockToHouse(exchange, userId, body(exchange));
            return;
        }
        if (path[0].equals("bridges")) {
            bridges(exchange, method, path, userId);
            return;
        }
        if (path.length < 2 || !path[0].equals("locks")) {
            json(exchange, 404, message("Not found"));
            return;
        }
        JsonObject lock = find(store.getAsJsonArray("locks"), path[1]);
        if (lock == null) {
            json(exchange, 404, message("Lock not found"));
            return;
        }
        if (find(lock.getAsJsonArray("users"), userId) == null) {
            json(exchange, 403, message("No access to this lock"));
            return;
        }
        String lockId = path[1];
        String route = method + " " + (path.length > 2 ? path[2] : "");
        switch (route) {
            case "GET ":
                json(exchange, 200, lockView(lock));
                break;
            case "PUT ":
                // Settings the cloud keeps for the lock (door-ajar timing, module status, ...).
                body(exchange).entrySet().forEach(entry -> lock.add(entry.getKey(), entry.getValue()));
                json(exchange, 200, lockView(lock));
                break;
            case "POST credentials":
                newCredential(exchange, lock, body(exchange), path.length == 4 && path[3].equals("unverified"));
                break;
            case "GET calibration":
                json(exchange, 200, store.getAsJsonObject("calibrationAssets"));
                break;
            case "GET firmware":
                if (path.length == 4 && path[3].equals("updates")) {
                    firmwareUpdates(exchange, lock);
                } else if (path.length == 5) {
                    firmwareImage(exchange, path[3], path[4]);
                } else {
                    json(exchange, 404, message("Not found"));
                }
                break;
            case "POST operations": {
                JsonObject body = body(exchange);
                operations.computeIfAbsent(lockId, id -> new ArrayList<>()).add(body.get("action").getAsString());
                json(exchange, 200, message("success"));
                break;
            }
            case "POST events":
                events.computeIfAbsent(lockId, id -> new ArrayList<>()).add(body(exchange));
                json(exchange, 200, message("success"));
                break;
            case "PUT timezone":
                timeZone(exchange, lock, body(exchange).get("timezone").getAsString());
                break;
            case "GET credentials":
                json(exchange, 200, credentialsByState(lock, query(exchange, "type")));
                break;
            case "PUT credentials":
                if (path.length != 5) {
                    json(exchange, 404, message("Not found"));
                } else {
                    credentialState(exchange, lock, path[3], path[4], body(exchange));
                }
                break;
            case "PUT offlinekeys":
                if (path.length != 4) {
                    json(exchange, 404, message("Not found"));
                } else {
                    offlineKeyDone(exchange, lock, path[3], body(exchange).get("slot").getAsInt());
                }
                break;
            default:
                json(exchange, 404, message("Not found"));
        }
    }

    /** The lock as the app reads it: everything but the credentials, which have their own call. */
    private static JsonObject lockView(JsonObject lock) {
        JsonObject view = lock.deepCopy();
        view.remove("credentials");
        return view;
    }

    /** Creates (POST), reads (GET) or removes (DELETE) the Wi-Fi bridge of a lock of the user. */
    private void bridges(HttpExchange exchange, String method, String[] path, String userId) throws IOException {
        JsonObject lock = null;
        JsonObject body = method.equals("POST") ? body(exchange) : null;
        for (JsonElement element : store.getAsJsonArray("locks")) {
            JsonObject candidate = element.getAsJsonObject();
            boolean match = body != null ? candidate.get("id").getAsString().equals(body.get("lockID").getAsString())
                    : path.length == 2 && candidate.has("bridge") && candidate.getAsJsonObject("bridge").get("id").getAsString().equals(path[1]);
            if (match && find(candidate.getAsJsonArray("users"), userId) != null) lock = candidate;
        }
        if (lock == null) {
            json(exchange, 404, message("Bridge not found"));
            return;
        }
        switch (method) {
            case "POST": {
                if (lock.has("bridge")) {
                    json(exchange, 409, message("Lock already has a bridge"));
                    return;
                }
                String id = "br-" + Long.toHexString(new java.security.SecureRandom().nextLong() & 0xFFFFFFFFL);
                String mac = lock.get("macAddress").getAsString();
                JsonObject bridge = new JsonObject();
                bridge.addProperty("id", id);
                bridge.add("mfgBridgeId", body.get("mfgBridgeID"));
                bridge.add("deviceModel", body.get("deviceModel"));
                bridge.addProperty("wifiMacAddress", mac.substring(0, mac.length() - 2) + "FF");
                JsonObject connection = new JsonObject();
                connection.add("lockId", lock.get("id"));
                connection.addProperty("connected", true);
                JsonArray locks = new JsonArray();
                locks.add(connection);
                bridge.add("locks", locks);
                JsonObject status = new JsonObject();
                status.addProperty("currentState", "provisioning");
                bridge.add("status", status);
                lock.add("bridge", bridge);
                JsonObject reply = new JsonObject();
                reply.addProperty("bridgeID", id);
                reply.addProperty("bridgeAuthToken", sign(id).substring(0, 16));
                reply.add("wifiMacAddress", bridge.get("wifiMacAddress"));
                json(exchange, 200, reply);
                break;
            }
            case "GET":
                json(exchange, 200, lock.get("bridge"));
                break;
            case "DELETE":
                lock.remove("bridge");
                StandInServer.reply(exchange, 204, "application/json", "");
                break;
            default:
                json(exchange, 405, message("Method not allowed"));
        }
    }

    /** Whether the lock with the serial number is one of the advertised lock ids, and whose it is. */
    private void advertisingLockIdsMatch(HttpExchange exchange, String userId, JsonObject body) throws IOException {
        JsonObject reply = new JsonObject();
        reply.addProperty("matched", false);
        reply.addProperty("registered", false);
        reply.addProperty("isOwner", false);
        for (JsonElement element : store.getAsJsonArray("locks")) {
            JsonObject lock = element.getAsJsonObject();
            if (!lock.get("serial").getAsString().equals(body.get("serialNumber").getAsString())) continue;
            for (JsonElement advertised : body.getAsJsonArray("lockIds")) {
                if (advertised.getAsString().equals(lock.get("id").getAsString())) reply.addProperty("matched", true);
            }
            reply.addProperty("registered", lock.has("houseId"));
            reply.addProperty("isOwner", lock.has("houseId") && find(lock.getAsJsonArray("users"), userId) != null);
        }
        json(exchange, 200, reply);
    }

    /** Puts a lock that is in no house yet into a house of the user, who becomes its user. */
    private void addLockToHouse(HttpExchange exchange, String userId, JsonObject body) throws IOException {
        JsonObject lock = find(store.getAsJsonArray("locks"), body.get("lockId").getAsString());
        if (lock == null) {
            json(exchange, 404, message("Lock not found"));
            return;
        }
        if (lock.has("houseId")) {
            json(exchange, 409, message("Lock already belongs to a house"));
            return;
        }
        lock.add("houseId", body.get("houseId"));
        if (body.has("lockName")) lock.add("name", body.get("lockName"));
        if (find(lock.getAsJsonArray("users"), userId) == null) {
            JsonObject user = find(store.getAsJsonArray("users"), userId).deepCopy();
            user.remove("email");
            lock.getAsJsonArray("users").add(user);
        }
        JsonObject reply = new JsonObject();
        reply.add("lockId", lock.get("id"));
        reply.add("houseId", lock.get("houseId"));
        reply.add("lockName", lock.get("name"));
        json(exchange, 200, reply);
    }

    private void capabilities(HttpExchange exchange, String deviceType, String serial) throws IOException {
        for (JsonElement element : store.getAsJsonArray("locks")) {
            JsonObject lock = element.getAsJsonObject();
            if (deviceType.equals("lock") && lock.get("serial").getAsString().equals(serial)) {
                JsonObject reply = new JsonObject();
                reply.add("lock", lock.get("capabilities"));
                json(exchange, 200, reply);
                return;
            }
        }
        json(exchange, 404, message("Unknown device"));
    }

    /** A new credential for a user of the lock: a fresh PIN (none for biometrics) and the lowest free slot. */
    private void newCredential(HttpExchange exchange, JsonObject lock, JsonObject body, boolean unverified) throws IOException {
        JsonArray credentials = lock.getAsJsonArray("credentials");
        JsonObject credential = new JsonObject();
        String userId;
        if (unverified) {
            userId = "u-" + Long.toHexString(new java.security.SecureRandom().nextLong() & 0xFFFFFFFL);
            JsonObject user = new JsonObject();
            user.addProperty("id", userId);
            user.add("firstName", body.get("firstName"));
            user.add("lastName", body.get("lastName"));
            lock.getAsJsonArray("users").add(user);
            credential.addProperty("unverified", true);
        } else {
            userId = body.has("userId") ? body.get("userId").getAsString() : "";
            if (find(lock.getAsJsonArray("users"), userId) == null) {
                json(exchange, 403, message("User has no access to this lock"));
                return;
            }
        }
        String type = body.has("type") ? body.get("type").getAsString() : "pin";
        int reserved = lock.getAsJsonObject("capabilities").has("masterPinSlot")
                ? lock.getAsJsonObject("capabilities").get("masterPinSlot").getAsInt() : -1;
        int slot = 1;
        for (boolean taken = true; taken; ) {
            taken = slot == reserved;
            for (JsonElement element : credentials) {
                JsonObject other = element.getAsJsonObject();
                taken |= other.get("slot").getAsInt() == slot && other.get("type").getAsString().equals(type);
            }
            if (taken) slot++;
        }
        JsonObject user = find(lock.getAsJsonArray("users"), userId);
        credential.addProperty("id", "cred-" + Long.toHexString(new java.security.SecureRandom().nextLong() & 0xFFFFFFFL));
        credential.addProperty("lockId", lock.get("id").getAsString());
        credential.addProperty("userId", userId);
        if (type.equals("pin")) {
            credential.addProperty("pin", String.format("%06d", new java.security.SecureRandom().nextInt(1_000_000)));
        }
        credential.addProperty("slot", slot);
        credential.addProperty("type", type);
        credential.addProperty("state", "created");
        credential.addProperty("accessType", "always");
        credential.add("firstName", user.get("firstName"));
        credential.add("lastName", user.get("lastName"));
        credential.addProperty("createdAt", Instant.now().toString());
        credentials.add(credential);
        json(exchange, 200, credential);
    }

    /** Records the versions the lock reports, and lists each chip whose newest version is newer. */
    private void firmwareUpdates(HttpExchange exchange, JsonObject lock) throws IOException {
        JsonObject versions = lock.getAsJsonObject("firmwareVersions");
        JsonArray updates = new JsonArray();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] nameValue = pair.split("=", 2);
            String chip = java.net.URLDecoder.decode(nameValue[0], StandardCharsets.UTF_8);
            String version = nameValue.length > 1 ? java.net.URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8) : "";
            versions.addProperty(chip, version);
            JsonElement newest = store.getAsJsonObject("firmware").get(chip);
            if (newest != null && compareVersions(newest.getAsString(), version) > 0) {
                JsonObject update = new JsonObject();
                update.addProperty("chip", chip);
                update.add("version", newest);
                update.addProperty("githash", Integer.toHexString((chip + newest.getAsString()).hashCode()));
                updates.add(update);
            }
        }
        JsonObject reply = new JsonObject();
        reply.add("updateInfo", updates);
        json(exchange, 200, reply);
    }

    /** The image of a chip's firmware version: metadata (version, body length), body, SHA-512 signature. */
    public static byte[] firmwareImage(String chip, String version) throws GeneralSecurityException {
        String[] parts = version.split("\\.");
        int bodyLength = 1200 + Math.floorMod((chip + version).hashCode(), 400);
        java.nio.ByteBuffer image = java.nio.ByteBuffer.allocate(11 + bodyLength + 64).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        image.put((byte) Integer.parseInt(parts[0])).put((byte) Integer.parseInt(parts[1])).put((byte) Integer.parseInt(parts[2]));
        image.putInt(bodyLength).putInt(0);
        byte[] body = new byte[bodyLength];
        byte[] block = (chip + "/" + version).getBytes(StandardCharsets.UTF_8);
        for (int i = 0; i < bodyLength; i += 32) {
            block = MessageDigest.getInstance("SHA-256").digest(block);
            System.arraycopy(block, 0, body, i, Math.min(32, bodyLength - i));
        }
        image.put(body).put(MessageDigest.getInstance("SHA-512").digest(body));
        return image.array();
    }

    private void firmwareImage(HttpExchange exchange, String chip, String version) throws IOException {
        JsonElement newest = store.getAsJsonObject("firmware").get(chip);
        if (newest == null || compareVersions(version, newest.getAsString()) > 0 || !version.matches("\\d+\\.\\d+\\.\\d+")) {
            json(exchange, 404, message("No firmware " + version + " for " + chip));
            return;
        }
        byte[] image;
        try {
            image = firmwareImage(chip, version);
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        exchange.sendResponseHeaders(200, image.length);
        try (java.io.OutputStream out = exchange.getResponseBody()) {
            out.write(image);
        }
    }

    private static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? parseOrZero(x[i]) : 0, q = i < y.length ? parseOrZero(y[i]) : 0;
            if (p != q) return Integer.compare(p, q);
        }
        return 0;
    }

    private static int parseOrZero(String text) {
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private void timeZone(HttpExchange exchange, JsonObject lock, String zone) throws IOException {
        ZoneRules rules;
        try {
            rules = ZoneId.of(zone).getRules();
        } catch (RuntimeException e) {
            json(exchange, 400, message("Unknown time zone " + zone));
            return;
        }
        Instant now = Instant.now();
        int initial = rules.getOffset(now).getTotalSeconds();
        ZoneOffsetTransition first = rules.nextTransition(now);
        ZoneOffsetTransition second = first == null ? null : rules.nextTransition(first.getInstant());
        JsonObject offsets = new JsonObject();
        offsets.addProperty("timeZoneOffsetInitial", initial);
        offsets.addProperty("timeZoneOffsetTransition1", first == null ? initial : first.getOffsetAfter().getTotalSeconds());
        offsets.addProperty("timeZoneOffsetTransition2", second == null ? initial : second.getOffsetAfter().getTotalSeconds());
        offsets.addProperty("transitionTime1", first == null ? 0 : first.getInstant().getEpochSecond());
        offsets.addProperty("transitionTime2", second == null ? 0 : second.getInstant().getEpochSecond());
        lock.addProperty("timeZone", zone);
        json(exchange, 200, offsets);
    }

    private static JsonObject credentialsByState(JsonObject lock, String type) {
        JsonObject byState = new JsonObject();
        for (JsonElement element : lock.getAsJsonArray("credentials")) {
            JsonObject credential = element.getAsJsonObject();
            if (type != null && !type.equalsIgnoreCase(credential.get("type").getAsString())) continue;
            String state = credential.get("state").getAsString();
            if (!byState.has(state)) byState.add(state, new JsonArray());
            byState.getAsJsonArray(state).add(credential);
        }
        return byState;
    }

    /**
     * Records what the app did to a credential on the lock, with the PIN and schedule it loaded. A
     * credential deleted and then loaded again (a PIN update on a lock without atomic PIN update)
     * comes back.
     */
    private void credentialState(HttpExchange exchange, JsonObject lock, String credentialId, String command,
                                 JsonObject body) throws IOException {
        JsonArray credentials = lock.getAsJsonArray("credentials");
        JsonObject credential = find(credentials, credentialId);
        if (credential == null && command.equals("load") && deletedCredentials.containsKey(credentialId)) {
            credential = deletedCredentials.remove(credentialId);
            credentials.add(credential);
        }
        if (credential == null) {
            json(exchange, 404, message("Credential not found"));
            return;
        }
        switch (command) {
            case "load":
            case "update":
            case "enable":
                credential.addProperty("state", "loaded");
                credential.addProperty("loadedDate", Instant.now().toString());
                if (body.has("slot") && !body.get("slot").isJsonNull()) credential.add("slot", body.get("slot"));
                for (String field : new String[] {"pin", "accessType", "accessTimes", "schedule"}) {
                    credential.remove(field);
                    if (body.has(field)) credential.add(field, body.get(field));
                }
                break;
            case "disable":
                credential.addProperty("state", "disabled");
                break;
            case "delete":
                credentials.remove(credential);
                deletedCredentials.put(credentialId, credential);
                break;
            default:
                json(exchange, 400, message("Unknown state command " + command));
                return;
        }
        credential.addProperty("updatedAt", Instant.now().toString());
        json(exchange, 200, message("success"));
    }

    /** The app wrote ("loaded") or removed ("deleted") an offline key on the lock. */
    private static void offlineKeyDone(HttpExchange exchange, JsonObject lock, String action, int slot) throws IOException {
        JsonObject keys = lock.getAsJsonObject("offlineKeys");
        String from = action.equals("loaded") ? "created" : action.equals("deleted") ? "deleted" : null;
        JsonObject key = from == null ? null : take(keys.getAsJsonArray(from), slot);
        if (key == null) {
            json(exchange, 404, message("No " + (from == null ? action : from) + " key in slot " + slot));
            return;
        }
        if (action.equals("loaded")) keys.getAsJsonArray("loaded").add(key);
        json(exchange, 200, message("success"));
    }

    private static JsonObject take(JsonArray keys, int slot) {
        for (JsonElement element : keys) {
            if (element.getAsJsonObject().get("slot").getAsInt() == slot) {
                keys.remove(element);
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    // endregion

    // region Tokens

    /** The user of a valid, unexpired token, or null. */
    private String userOf(String token) {
        if (token == null) return null;
        int last = token.lastIndexOf('.');
        if (last < 0 || !MessageDigest.isEqual(sign(token.substring(0, last)).getBytes(StandardCharsets.UTF_8),
                token.substring(last + 1).getBytes(StandardCharsets.UTF_8))) {
            return null;
        }
        JsonObject payload;
        try {
            String encoded = token.substring(token.indexOf('.') + 1, last);
            payload = new Gson().fromJson(new String(Base64.getDecoder().decode(encoded), StandardCharsets.UTF_8), JsonObject.class);
        } catch (RuntimeException e) {
            return null;
        }
        if (Instant.now().getEpochSecond() > Long.parseLong(payload.get("exp").getAsString())) return null;
        String userId = payload.get("userId").getAsString();
        return find(store.getAsJsonArray("users"), userId) == null ? null : userId;
    }

    private String sign(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(store.get("tokenSecret").getAsString().getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String base64(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
    }

    // endregion

    private static JsonObject find(JsonArray array, String id) {
        if (array == null) return null;
        for (JsonElement element : array) {
            JsonObject object = element.getAsJsonObject();
            if (object.has("id") && object.get("id").getAsString().equals(id)) return object;
        }
        return null;
    }

    private static JsonObject body(HttpExchange exchange) throws IOException {
        JsonObject body = new Gson().fromJson(StandInServer.body(exchange), JsonObject.class);
        return body != null ? body : new JsonObject();
    }

    private static String query(HttpExchange exchange, String name) throws IOException {
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw == null) return null;
        for (String pair : raw.split("&")) {
            if (pair.startsWith(name + "=")) {
                return java.net.URLDecoder.decode(pair.substring(name.length() + 1), StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static JsonObject message(String text) {
        JsonObject message = new JsonObject();
        message.addProperty("message", text);
        return message;
    }

    private static void json(HttpExchange exchange, int status, JsonElement body) throws IOException {
        StandInServer.reply(exchange, status, "application/json", body.toString());
    }
}
