// Stand-in for the smart-home web API that the lock SDK's homeiqrc.webservices talk to (HIQRequest
// with its HIQRequestType and JSON HIQParams, answered with a JSON HIQData; HIQRegisterRCUser;
// LogBLEDeviceEvents). It runs on the resident sessions of ResidentApi, is seeded per unit
// (PmUserExResXRefId) from stubs/data/smarthome.json and keeps its state for the run: the unit
// access (which a test may withdraw), whether a sync is due, the lock batteries, the registered
// devices and the logged lock events. The app's resident.smartHomeUrl points here.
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
        String unitId = ResidentApi.text(call.profile(), "PmUserExResXRefId");
        JsonObject unit = unit(unitId);
        switch (call.param("requestType")) {
            case "HIQRegisterRCUser":
                if (call.param("DeviceKey").isEmpty())
                    throw new Refused("Device key is required.");
                unit.addProperty("deviceKey", call.param("DeviceKey"));
                return status(true);
            case "LogBLEDeviceEvents": {
                JsonObject event = new JsonObject();
                event.addProperty("unit", unitId);
                for (String field : new String[]{"DeviceId", "ActionId", "ActionName", "Status", "StatusMessage"})
                    event.addProperty(field, call.param(field));
                events.add(event);
                return status(true);
            }
            case "HIQRequest":
                return status(true).add("HIQData", hiqData(call.param("HIQRequestType"), unit).toString());
            default:
                throw new Refused("Invalid request");
        }
    }

    private JsonObject hiqData(String type, JsonObject unit) throws Refused {
        JsonObject data = new JsonObject();
        data.addProperty("Status", true);
        switch (type) {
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

    private static Xml status(boolean success) {
        return new Xml().add("Status", success);
    }
}
