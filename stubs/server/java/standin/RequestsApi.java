// Stand-in for the resident web API's request types of maintenance and leasing-office requests
// (history, the new-request form, create with photos and voice notes, attachments, cancel, rating)
// and of parking permits. Seeded from stubs/data/requests.json and kept in memory for the run; every
// reply is computed from the request, the signed-in resident's profile and this store.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import standin.ResidentApi.Call;
import standin.ResidentApi.Refused;
import standin.ResidentApi.Xml;

public final class RequestsApi {
    /** Statuses a request can be cancelled in, and that the open tab lists. */
    private static final String[] OPEN_STATUSES = {"Open", "In Progress"};
    private static final String PERMIT_DATE = "MM/dd/yyyy hh:mm:ss a";

    public final JsonObject store;
    private final ResidentApi api;
    private long nextRequestId = 7100;
    private long nextPermitId = 8100;

    private RequestsApi(ResidentApi api, JsonObject store) {
        this.api = api;
        this.store = store;
    }

    static void install(ResidentApi api) {
        RequestsApi requests = new RequestsApi(api, seed());
        INSTANCES.put(api, requests);
        api.on("GetWorkOrders", call -> requests.history(call, "Maintenance"));
        api.on("GetLeasingOfficeRequests", call -> requests.history(call, "LeasingOffice"));
        api.on("CancelWorkOrder", requests::cancel);
        api.on("GetWorkOrderForm", requests::form);
        api.on("CreateWorkOrder", call -> requests.create(call, "Maintenance"));
        api.on("CreateLeasingOfficeRequest", call -> requests.create(call, "LeasingOffice"));
        api.on("GetWOImages", requests::images);
        api.on("GetWOVoices", requests::voices);
        api.on("GetWOVoiceById", requests::voiceById);
        api.on("UpdateMaintenanceRating", requests::rate);
        api.on("GetParkingPermits", requests::permits);
        api.on("SaveParkingPermit", requests::savePermit);
    }

    private static final Map<ResidentApi, RequestsApi> INSTANCES = Collections.synchronizedMap(new WeakHashMap<>());

    /** The module installed on that resident API. */
    public static RequestsApi of(ResidentApi api) {
        return INSTANCES.get(api);
    }

    private static JsonObject seed() {
        try (InputStreamReader in = new InputStreamReader(RequestsApi.class.getResourceAsStream("/standin/requests.json"), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(in).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    //region Requests
    /** The profile's requests of that type, newest first; only open ones unless ShowAll is 1. */
    private Xml history(Call call, String type) throws Exception {
        JsonObject profile = call.profile();
        boolean all = call.param("ShowAll").equals("1");
        Xml xml = new Xml();
        JsonArray requests = store.getAsJsonArray("requests");
        for (int i = requests.size() - 1; i >= 0; i--) {
            JsonObject request = requests.get(i).getAsJsonObject();
            if (!owns(profile, request) || !ResidentApi.text(request, "Type").equals(type) || !(all || isOpen(request)))
                continue;
            xml.open("Request");
            for (String field : new String[]{"RequestId", "PropertyId", "UnitId", "Status", "Category", "Subcategory", "ProblemDescription", "FullDescription"})
                xml.add(field, ResidentApi.text(request, field));
            xml.add("IsOkToEnter", ResidentApi.flag(request, "IsOkToEnter")).add("HasPet", ResidentApi.flag(request, "HasPet"));
            xml.close();
        }
        return xml;
    }

    private Xml cancel(Call call) throws Exception {
        JsonObject request = ownRequest(call, call.param("RequestId"));
        if (!isOpen(request))
            throw new Refused("This request can no longer be cancelled.");
        request.addProperty("Status", "Cancelled");
        return new Xml().add("Id", ResidentApi.text(request, "RequestId"));
    }

    /** The profile's property with its units, the categories and the property's own fields. */
    private Xml form(Call call) throws Exception {
        JsonObject profile = call.profile();
        long propertyId = profile.get("PropertyId").getAsLong();
        JsonObject property = api.property(propertyId);
        Xml xml = new Xml().open("Property").add("PropertyId", propertyId).add("PropertyName", ResidentApi.text(property, "PropertyName"));
        for (JsonElement unit : property.getAsJsonArray("units"))
            xml.open("Unit").add("UnitId", unit.getAsString()).add("UnitName", unit.getAsString()).close();
        xml.close();
        for (JsonElement category : store.getAsJsonArray("categories"))
            xml.add("Category", category.getAsString());
        JsonObject fields = store.getAsJsonObject("userDefinedFields");
        if (fields.has(String.valueOf(propertyId))) {
            for (JsonElement field : fields.getAsJsonArray(String.valueOf(propertyId)))
                xml.open("UserDefinedField").fields(field.getAsJsonObject()).close();
        }
        return xml;
    }

    /**
     * A new request of the profile: a description is required; the property and unit, when sent,
     * must be the profile's; every sent WOImage_i / WOVoice_i is kept, i below its count.
     */
    private Xml create(Call call, String type) throws Exception {
        JsonObject profile = call.profile();
        String fullDescription = call.param("FULLDESC").trim();
        if (fullDescription.isEmpty())
            throw new Refused("Please describe the problem.");
        String propertyId = call.param("PropertyId");
        if (!propertyId.isEmpty() && !propertyId.equals(profile.get("PropertyId").getAsString()))
            throw new Refused("Please select a property.");
        String unitId = call.param("UnitId");
        JsonObject property = api.property(profile.get("PropertyId").getAsLong());
        if (!unitId.isEmpty() && !property.getAsJsonArray("units").toString().contains("\"" + unitId + "\""))
            throw new Refused("Please select a unit.");

        JsonObject request = new JsonObject();
        request.addProperty("RequestId", String.valueOf(nextRequestId++));
        request.addProperty("ResidentId", profile.get("ResidentId").getAsLong());
        request.addProperty("Type", type);
        request.addProperty("PropertyId", profile.get("PropertyId").getAsString());
        request.addProperty("UnitId", unitId.isEmpty() ? ResidentApi.text(profile, "UnitCode") : unitId);
        request.addProperty("Status", "Open");
        request.addProperty("Category", call.param("CATEGORY"));
        request.addProperty("Subcategory", call.param("SUBCAT"));
        request.addProperty("ProblemDescription", call.param("BRIEFDESC"));
        request.addProperty("FullDescription", fullDescription);
        request.addProperty("IsOkToEnter", call.param("OKTOENTER").equals("1"));
        request.addProperty("HasPet", call.param("HasPet").equals("1"));
        request.add("photos", sent(call, "WOImageNum", "WOImage_"));
        request.add("voices", sent(call, "WOVoiceNum", "WOVoice_"));
        JsonObject udfs = new JsonObject();
        int udfCount = count(call, "WOUdfCount");
        for (int i = 0; i < udfCount; i++)
            udfs.addProperty(call.param("WOUdfId" + i), call.param("WOUdfValue" + i));
        request.add("udfs", udfs);
        request.addProperty("Rating", 0);
        store.getAsJsonArray("requests").add(request);
        return new Xml().add("Id", ResidentApi.text(request, "RequestId"));
    }

    private static JsonArray sent(Call call, String countName, String prefix) {
        JsonArray items = new JsonArray();
        int count = count(call, countName);
        for (int i = 0; i < count; i++) {
            if (call.form.containsKey(prefix + i))
                items.add(call.param(prefix + i).replaceAll("\\s", ""));
        }
        return items;
    }

    private static int count(Call call, String name) {
        try {
            return Math.max(0, Integer.parseInt(call.param(name)));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private Xml images(Call call) throws Exception {
        JsonObject request = ownRequest(call, call.param("WOId"));
        Xml xml = new Xml();
        for (JsonElement photo : request.getAsJsonArray("photos"))
            xml.open("MaintenanceWorkOrder").add("WOImage", photo.getAsString()).add("ShowOnPortal", 1).close();
        return xml;
    }

    /** How many voice notes the request has, with the first one. */
    private Xml voices(Call call) throws Exception {
        JsonArray voices = ownRequest(call, call.param("WOId")).getAsJsonArray("voices");
        Xml xml = new Xml();
        if (voices.size() > 0)
            xml.open("MaintenanceWorkOrder").add("VoiceCount", voices.size()).add("WOVoice", voices.get(0).getAsString()).add("ShowOnPortal", 1).close();
        return xml;
    }

    /** The voice note WOVoiceId (1 for the first). */
    private Xml voiceById(Call call) throws Exception {
        JsonArray voices = ownRequest(call, call.param("WOId")).getAsJsonArray("voices");
        int index = count(call, "WOVoiceId") - 1;
        if (index < 0 || index >= voices.size())
            throw new Refused("The recording was not found.");
        return new Xml().open("MaintenanceWorkOrder").add("VoiceCount", 1).add("WOVoice", voices.get(index).getAsString()).add("ShowOnPortal", 1).close();
    }

    /** A rating of 1 to 5 for a completed request of the profile. */
    private Xml rate(Call call) throws Exception {
        JsonObject request = ownRequest(call, call.param("RequestId"));
        int rating = count(call, "Rating");
        if (rating < 1 || rating > 5)
            throw new Refused("Please choose a rating from 1 to 5.");
        if (!ResidentApi.text(request, "Status").equals("Completed"))
            throw new Refused("Only completed requests can be rated.");
        request.addProperty("Rating", rating);
        return new Xml().add("Id", ResidentApi.text(request, "RequestId"));
    }

    /** The profile's completed maintenance requests that have no rating yet. */
    public JsonArray unrated(JsonObject profile) {
        JsonArray unrated = new JsonArray();
        for (JsonElement element : store.getAsJsonArray("requests")) {
            JsonObject request = element.getAsJsonObject();
            if (owns(profile, request) && ResidentApi.text(request, "Type").equals("Maintenance")
                    && ResidentApi.text(request, "Status").equals("Completed") && request.get("Rating").getAsInt() == 0)
                unrated.add(request);
        }
        return unrated;
    }

    private JsonObject ownRequest(Call call, String requestId) throws Exception {
        JsonObject profile = call.profile();
        for (JsonElement element : store.getAsJsonArray("requests")) {
            JsonObject request = element.getAsJsonObject();
            if (ResidentApi.text(request, "RequestId").equals(requestId) && owns(profile, request))
                return request;
        }
        throw new Refused("The request was not found.");
    }

    private static boolean owns(JsonObject profile, JsonObject item) {
        return item.get("ResidentId").getAsLong() == profile.get("ResidentId").getAsLong();
    }

    private static boolean isOpen(JsonObject request) {
        for (String status : OPEN_STATUSES) {
            if (status.equals(ResidentApi.text(request, "Status")))
                return true;
        }
        return false;
    }
    //endregion

    //region Parking permits
    /** The property's zones and the profile's permits: those not yet ended unless ShowAll is 1. */
    private Xml permits(Call call) throws Exception {
        JsonObject profile = call.profile();
        boolean all = call.param("ShowAll").equals("1");
        Xml xml = new Xml();
        for (JsonElement zone : store.getAsJsonArray("parkingZones")) {
            if (zone.getAsJsonObject().get("PropertyId").getAsLong() == profile.get("PropertyId").getAsLong())
                xml.open("ParkingZone").add("ParkingZoneId", zone.getAsJsonObject().get("ParkingZoneId").getAsLong())
                        .add("ParkingZoneName", ResidentApi.text(zone.getAsJsonObject(), "ParkingZoneName")).close();
        }
        long now = System.currentTimeMillis();
        for (JsonElement element : store.getAsJsonArray("parkingPermits")) {
            JsonObject permit = element.getAsJsonObject();
            if (!owns(profile, permit) || !(all || date(ResidentApi.text(permit, "EndDate")).getTime() >= now))
                continue;
            xml.open("ParkingPermit");
            for (String field : new String[]{"PermitId", "StartDate", "EndDate", "ZoneId", "SpotName", "Notes"})
                xml.add(field, ResidentApi.text(permit, field));
            xml.open("Vehicle").fields(permit.getAsJsonObject("Vehicle")).close();
            xml.close();
        }
        return xml;
    }

    /**
     * A new permit (or a change to one of the profile's, by Id): a zone of the profile's property,
     * a licence plate, and an end date after the start date.
     */
    private Xml savePermit(Call call) throws Exception {
        JsonObject profile = call.profile();
        JsonObject zone = null;
        for (JsonElement element : store.getAsJsonArray("parkingZones")) {
            JsonObject candidate = element.getAsJsonObject();
            if (String.valueOf(candidate.get("ParkingZoneId").getAsLong()).equals(call.param("ZoneId"))
                    && candidate.get("PropertyId").getAsLong() == profile.get("PropertyId").getAsLong())
                zone = candidate;
        }
        if (zone == null)
            throw new Refused("Please select a parking zone.");
        if (call.param("VehicleLicenseNumber").trim().isEmpty())
            throw new Refused("Please enter the license plate number.");
        Date start;
        Date end;
        try {
            start = date(call.param("StartDate"));
            end = date(call.param("EndDate"));
        } catch (ParseException e) {
            throw new Refused("Please enter the start and end dates.");
        }
        if (!end.after(start))
            throw new Refused("The end date must be after the start date.");

        JsonObject permit = null;
        if (!call.param("Id").isEmpty()) {
            for (JsonElement element : store.getAsJsonArray("parkingPermits")) {
                if (ResidentApi.text(element.getAsJsonObject(), "PermitId").equals(call.param("Id")) && owns(profile, element.getAsJsonObject()))
                    permit = element.getAsJsonObject();
            }
            if (permit == null)
                throw new Refused("The permit was not found.");
        } else {
            permit = new JsonObject();
            permit.addProperty("PermitId", nextPermitId++);
            permit.addProperty("ResidentId", profile.get("ResidentId").getAsLong());
            store.getAsJsonArray("parkingPermits").add(permit);
        }
        SimpleDateFormat format = new SimpleDateFormat(PERMIT_DATE, Locale.US);
        permit.addProperty("StartDate", format.format(start));
        permit.addProperty("EndDate", format.format(end));
        permit.addProperty("ZoneId", zone.get("ParkingZoneId").getAsLong());
        permit.addProperty("SpotName", call.param("SpotName"));
        permit.addProperty("Notes", call.param("Notes"));
        JsonObject vehicle = new JsonObject();
        vehicle.addProperty("Make", call.param("VehicleMake"));
        vehicle.addProperty("Model", call.param("VehicleModel"));
        vehicle.addProperty("Color", call.param("VehicleColor"));
        vehicle.addProperty("LicensePlateState", call.param("VehicleLicenseState"));
        vehicle.addProperty("LicensePlateNumber", call.param("VehicleLicenseNumber").trim());
        permit.add("Vehicle", vehicle);
        return new Xml().add("Id", ResidentApi.text(permit, "PermitId"));
    }

    private static Date date(String text) throws ParseException {
        return new SimpleDateFormat(PERMIT_DATE, Locale.US).parse(text);
    }
    //endregion
}
