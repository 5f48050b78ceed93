// Stand-in for the smart-home web API that the lock SDK's homeiqrc.webservices talk to (HIQRequest
// with its HIQRequestType and JSON HIQParams, answered with a JSON HIQData; HIQRegisterRCUser;
// LogBLEDeviceEvents). It runs on the resident sessions of ResidentApi, is seeded per unit
// (PmUserExResXRefId) from stubs/data/smarthome.json and keeps its state for the run: the unit
// access (which a test may withdraw), whether a sync is due (until a lock sync is logged), the lock batteries, the unit's keyholders
// (visitors added, edited and revoked for real, in the property's time zone, PINs resent), the
// device registrations and the logged lock events. The app's resident.smartHomeUrl points here.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import standin.ResidentApi.Call;
import standin.ResidentApi.Refused;
import standin.ResidentApi.Unauthorized;
import standin.ResidentApi.Xml;

public final class SmartHomeApi {
    public static final String PATH = "/smarthome/ws";

    private static final Map<StandInServer, SmartHomeApi> RUNNING = Collections.synchronizedMap(new WeakHashMap<>());

    public final JsonObject store;
    /** The logged lock events, each {unit, DeviceId, ActionName, Status, StatusMessage}. */
    public final List<JsonObject> events = Collections.synchronizedList(new ArrayList<>());
    /** The device registrations, each {unit, DeviceKey, NotificationToken}. */
    public final List<JsonObject> registrations = Collections.synchronizedList(new ArrayList<>());
    private final ResidentApi residents;

    private SmartHomeApi(ResidentApi residents, JsonObject store) {
        this.residents = residents;
        this.store = store;
    }

    public static void install(StandInServer server) {
        SmartHomeApi api = new SmartHomeApi(ResidentApi.of(server), seed());
        RUNNING.put(server, api);
        server.route(PATH, exchange -> {
            Call call = new Call(api.residents, StandInServer.form(exchange));
            try {
                Xml reply;
                synchronized (api) {
                    reply = api.handle(call);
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

    public static SmartHomeApi of(StandInServer server) {
        return RUNNING.get(server);
    }

    public static String url(StandInServer server) {
        return server.baseUrl() + PATH;
    }

    private static JsonObject seed() {
        try (InputStreamReader in = new InputStreamReader(SmartHomeApi.class.getResourceAsStream("/standin/smarthome.json"), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(in).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The unit's state for that profile id, made on first use. */
    public synchronized JsonObject unit(String pmUserExResXRefId) {
        JsonObject units = store.getAsJsonObject("units");
        if (!units.has(pmUserExResXRefId)) {
            JsonObject unit = new JsonObject();
            unit.addProperty("hasUnitAccess", true);
            units.add(pmUserExResXRefId, unit);
        }
        return units.getAsJsonObject(pmUserExResXRefId);
    }

    private Xml handle(Call call) throws Exception {
        JsonObject profile = call.profile();
        String unitId = ResidentApi.text(profile, "PmUserExResXRefId");
        JsonObject unit = unit(unitId);
        switch (call.param("requestType")) {
            case "HIQRegisterRCUser": {
                if (call.param("DeviceKey").isEmpty())
                    throw new Refused("Device key is required.");
                JsonObject device = new JsonObject();
                device.addProperty("unit", unitId);
                for (String field : new String[]{"DeviceKey", "NotificationToken"})
                    device.addProperty(field, call.param(field));
                registrations.add(device);
                return status(true);
            }
            case "LogBLEDeviceEvents": {
                JsonObject event = new JsonObject();
                event.addProperty("unit", unitId);
                for (String field : new String[]{"DeviceId", "ActionId", "ActionName", "Status", "StatusMessage"})
                    event.addProperty(field, call.param(field));
                events.add(event);
                // A lock synced by the resident's phone is what the unit's sync was waiting for.
                if (call.param("ActionName").equals("Sync") && call.param("Status").equals("Success"))
                    unit.addProperty("isBLESyncRequired", false);
                return status(true);
            }
            case "HIQRequest":
                return status(true).add("HIQData", hiqData(call.param("HIQRequestType"), params(call), unit, profile).toString());
            default:
                throw new Refused("Invalid request");
        }
    }

    private static JsonObject params(Call call) throws Refused {
        try {
            return JsonParser.parseString(call.param("HIQParams")).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new Refused("Invalid request");
        }
    }

    private JsonObject hiqData(String type, JsonObject params, JsonObject unit, JsonObject profile) throws Refused {
        JsonObject data = new JsonObject();
        data.addProperty("Status", true);
        if (type.equals("GetKeyholders") || type.equals("AddVisitor") || type.equals("RevokeVisitor") || type.equals("ResendPin")) {
            if (!ResidentApi.flag(unit, "hasUnitAccess"))
                return failure(data, "Your access to this unit has been removed.");
            if (!unit.has("keyholders"))
                unit.add("keyholders", new JsonArray());
        }
        JsonArray keyholders = unit.has("keyholders") ? unit.getAsJsonArray("keyholders") : new JsonArray();
        switch (type) {
            case "GetKeyholders": {
                JsonObject result = new JsonObject();
                result.add("Keyholders", keyholders);
                data.add("Data", result);
                return data;
            }
            case "AddVisitor": {
                String name = ResidentApi.text(params, "Name").trim();
                String phone = ResidentApi.text(params, "PhoneNumber").replaceAll("\\D", "");
                if (name.isEmpty() || ResidentApi.text(params, "Email").trim().isEmpty() && phone.isEmpty())
                    return failure(data, "Name and an e-mail address or phone number are required.");
                String start = isoDate(ResidentApi.text(params, "StartDate")), end = isoDate(ResidentApi.text(params, "EndDate"));
                if (start == null || end == null)
                    return failure(data, "A start and an end date are required.");
                if (start.compareTo(end) > 0)
                    return failure(data, "The end date must be after the start date.");
                JsonObject keyholder = params.has("UnitUserId") ? keyholder(keyholders, ResidentApi.text(params, "UnitUserId")) : new JsonObject();
                if (keyholder == null)
                    return failure(data, "Keyholder not found.");
                if (!params.has("UnitUserId")) {
                    int next = unit.has("nextUnitUserId") ? unit.get("nextUnitUserId").getAsInt() : 1;
                    unit.addProperty("nextUnitUserId", next + 1);
                    keyholder.addProperty("UnitUserId", "V-" + next);
                    keyholder.addProperty("Type", "Visitor");
                    keyholder.addProperty("RequestStatus", "Active");
                    keyholder.addProperty("HasBLEAccess", true);
                    keyholder.addProperty("PinsSent", 1);
                    keyholder.addProperty("TimeZone", propertyTimeZone(profile));
                    keyholders.add(keyholder);
                }
                for (String field : new String[]{"Name", "Email", "PhoneNumber", "TimeZone"})
                    if (params.has(field))
                        keyholder.add(field, params.get(field));
                keyholder.addProperty("StartDate", start);
                keyholder.addProperty("EndDate", end);
                return data;
            }
            case "RevokeVisitor": {
                JsonObject keyholder = keyholder(keyholders, ResidentApi.text(params, "UnitUserId"));
                if (keyholder == null || !"Visitor".equals(ResidentApi.text(keyholder, "Type")))
                    return failure(data, "Keyholder not found.");
                keyholders.remove(keyholder);
                return data;
            }
            case "ResendPin": {
                JsonObject keyholder = keyholder(keyholders, ResidentApi.text(params, "UnitUserId"));
                if (keyholder == null)
                    return failure(data, "Keyholder not found.");
                keyholder.addProperty("PinsSent", (keyholder.has("PinsSent") ? keyholder.get("PinsSent").getAsInt() : 0) + 1);
                return data;
            }
            case "CheckRCUserHasUnitAccess":
                data.addProperty("IsUserActive", ResidentApi.flag(unit, "hasUnitAccess"));
                data.addProperty("DisplayMessage", ResidentApi.flag(unit, "hasUnitAccess") ? "" : "Your access to this unit has been removed.");
                return data;
            case "CheckBLESyncRequired":
                data.addProperty("IsBLESyncRequired", ResidentApi.flag(unit, "isBLESyncRequired"));
                data.addProperty("DisplayMessage", ResidentApi.text(unit, "syncMessage"));
                return data;
            case "GetDeviceData": {
                JsonArray locks = new JsonArray();
                JsonObject batteries = unit.has("batteries") ? unit.getAsJsonObject("batteries") : new JsonObject();
                for (String lockId : batteries.keySet()) {
                    JsonObject item = new JsonObject();
                    item.addProperty("Name", "remainingPercentage");
                    item.addProperty("Value", batteries.get(lockId).getAsString());
                    JsonArray deviceData = new JsonArray();
                    deviceData.add(item);
                    JsonObject lock = new JsonObject();
                    lock.addProperty("HubLessLockId", lockId);
                    lock.add("Devicedata", deviceData);
                    locks.add(lock);
                }
                JsonObject result = new JsonObject();
                result.add("BLELocks", locks);
                data.add("Data", result);
                return data;
            }
            default:
                throw new Refused("Invalid request");
        }
    }

    /** The property's time zone as GetSmartHomeInfo gives it to the app (AccessSetup's PropertyTimezone), or "". */
    private String propertyTimeZone(JsonObject profile) {
        JsonObject smartHome = HomeApi.of(residents).profileState(profile).getAsJsonObject("smartHome");
        JsonObject setup = smartHome == null ? null : smartHome.getAsJsonObject("AccessSetup");
        return setup == null ? "" : ResidentApi.text(setup, "PropertyTimezone");
    }

    /** An AddVisitor date (MM/dd/yyyy hh:mm:ss a) as the keyholder list gives it (yyyy-MM-ddTHH:mm:ss), or null. */
    private static String isoDate(String usDate) {
        try {
            return java.time.LocalDateTime.parse(usDate, java.time.format.DateTimeFormatter.ofPattern("MM/dd/yyyy hh:mm:ss a", java.util.Locale.US))
                    .format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss"));
        } catch (java.time.format.DateTimeParseException e) {
            return null;
        }
    }

    private static JsonObject keyholder(JsonArray keyholders, String unitUserId) {
        for (int i = 0; i < keyholders.size(); i++)
            if (ResidentApi.text(keyholders.get(i).getAsJsonObject(), "UnitUserId").equals(unitUserId))
                return keyholders.get(i).getAsJsonObject();
        return null;
    }

    /** A HIQData with Status false and its message in the Messages array. */
    private static JsonObject failure(JsonObject data, String message) {
        data.addProperty("Status", false);
        JsonObject item = new JsonObject();
        item.addProperty("Message", message);
        JsonArray messages = new JsonArray();
        messages.add(item);
        data.add("Messages", messages);
        return data;
    }

    private static Xml status(boolean success) {
        return new Xml().add("Status", success);
    }
}
