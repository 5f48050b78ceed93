// Stand-in for the community part of the resident web API: property announcements (the list and
// the post-login pop-ups) and hiding them, events, the bulletin board (posts, comments, new posts,
// messages to a poster), RSVPs, concierge packages and contactless pickup, the inspection form's
// submission and e-mail to the office (into ResidentApi's outbox). Seeded from
// stubs/data/community.json (keyed by PropertyId, packages by ResidentId) and kept in memory for
// the run; dates are computed from today (inDays, daysAgo).
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import standin.ResidentApi.Call;
import standin.ResidentApi.Refused;
import standin.ResidentApi.Xml;

public final class CommunityApi {
    private static final Map<ResidentApi, CommunityApi> COMMUNITIES = Collections.synchronizedMap(new WeakHashMap<>());

    private final ResidentApi api;
    /** The seed file's object, changed in place by the requests. */
    public final JsonObject store;

    private CommunityApi(ResidentApi api, JsonObject store) {
        this.api = api;
        this.store = store;
    }

    public static void install(ResidentApi api) {
        CommunityApi community = new CommunityApi(api, seed());
        api.on("GetPropertyAnnouncements", community::announcements);
        api.on("HidePropertyAnnouncement", community::hideAnnouncements);
        api.on("GetPropertyEvents", community::events);
        api.on("GetBulletinBoard", community::bulletinBoard);
        api.on("SetBulletinBoardComment", community::setComment);
        api.on("SetBulletinBoardPost", community::setPost);
        api.on("SendBulletinBoardMessage", community::sendMessage);
        api.on("GetRSVPEvents", community::rsvps);
        api.on("SaveRSVP", community::saveRsvp);
        api.on("GetPackages", community::packages);
        api.on("AuthorizeContactlessPickup", community::authorizePickup);
        api.on("SubmitInspectionForm", community::submitInspection);
        api.on("SendContactEmail", community::sendContactEmail);
        COMMUNITIES.put(api, community);
    }


    /** The module running with that API. */
    public static CommunityApi of(ResidentApi api) {
        return COMMUNITIES.get(api);
    }

    private static JsonObject seed() {
        try (InputStreamReader in = new InputStreamReader(CommunityApi.class.getResourceAsStream("/standin/community.json"), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(in).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    //region Store
    /** The community of the property the request's profile lives at (an empty one if none is seeded). */
    private JsonObject property(JsonObject profile) {
        JsonObject properties = store.getAsJsonObject("properties");
        String id = profile.get("PropertyId").getAsString();
        if (!properties.has(id))
            properties.add(id, new JsonObject());
        return properties.getAsJsonObject(id);
    }

    /** The objects of the array, in the given order. */
    private static List<JsonObject> sorted(JsonArray array, Comparator<JsonObject> order) {
        List<JsonObject> objects = new ArrayList<>();
        for (JsonElement element : array)
            objects.add(element.getAsJsonObject());
        objects.sort(order);
        return objects;
    }

    private static JsonArray array(JsonObject object, String name) {
        if (!object.has(name))
            object.add(name, new JsonArray());
        return object.getAsJsonArray(name);
    }

    private static JsonObject object(JsonObject object, String name) {
        if (!object.has(name))
            object.add(name, new JsonObject());
        return object.getAsJsonObject(name);
    }

    private static JsonObject find(JsonArray items, String idName, String id) {
        for (JsonElement item : items) {
            if (item.getAsJsonObject().get(idName).getAsString().equals(id))
                return item.getAsJsonObject();
        }
        return null;
    }

    private static String residentId(JsonObject profile) {
        return profile.get("ResidentId").getAsString();
    }

    /** Today at midnight moved by that many days. */
    private static Calendar day(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar;
    }

    private static String date(Calendar calendar) {
        return new SimpleDateFormat("M/d/yyyy", Locale.US).format(calendar.getTime());
    }

    private static String dateTime(Calendar calendar) {
        return new SimpleDateFormat("M/d/yyyy h:mm:ss a", Locale.US).format(calendar.getTime());
    }

    /** The id a resident is named by to other residents. */
    static String encrypt(long pmUserExId) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(("pmuser|" + pmUserExId).getBytes(StandardCharsets.UTF_8));
    }

    /** First name and last initial, as the board shows residents. */
    private static String shortName(JsonObject profile) {
        String last = ResidentApi.text(profile, "LastName");
        return (ResidentApi.text(profile, "FirstName") + (last.isEmpty() ? "" : " " + last.charAt(0) + ".")).trim();
    }

    private static long[] ids(String joined) throws Refused {
        List<Long> ids = new ArrayList<>();
        for (String id : joined.split("\\^")) {
            if (id.trim().isEmpty())
                continue;
            try {
                ids.add(Long.parseLong(id.trim()));
            } catch (NumberFormatException e) {
                throw new Refused("Invalid request");
            }
        }
        return ids.stream().mapToLong(Long::longValue).toArray();
    }
    //endregion

    //region Announcements
    /**
     * The property's announcements under an Announcements root (the app wraps that element); with
     * IsForPopUps=1 only the pop-up ones that this resident has not hidden.
     */
    private Xml announcements(Call call) throws Exception {
        JsonObject profile = call.profile();
        JsonObject property = property(profile);
        boolean popUps = call.param("IsForPopUps").equals("1");
        JsonArray hidden = array(object(property, "hidden"), residentId(profile));
        Xml xml = new Xml("Announcements");
        for (JsonElement element : array(property, "announcements")) {
            JsonObject announcement = element.getAsJsonObject();
            if (popUps && (!ResidentApi.flag(announcement, "popup") || hidden.contains(announcement.get("AnnouncementId"))))
                continue;
            xml.open("Announcement")
                    .add("AnnouncementId", announcement.get("AnnouncementId").getAsLong())
                    .add("MessageId", announcement.get("MessageId").getAsLong())
                    .add("Title", ResidentApi.text(announcement, "Title"))
                    .add("Description", ResidentApi.text(announcement, "Description"))
                    .add("DisableOptOut", ResidentApi.flag(announcement, "DisableOptOut"))
                    .add("AnnouncementType", announcement.get("AnnouncementType").getAsInt())
                    .add("EventType", announcement.get("EventType").getAsInt())
                    .add("RSVPInviteId", announcement.has("RSVPInviteId") ? announcement.get("RSVPInviteId").getAsLong() : 0)
                    .close();
        }
        return xml;
    }

    /** Stops showing the listed announcements (AnnouncementIds, '^'-joined) as pop-ups to this resident. */
    private Xml hideAnnouncements(Call call) throws Exception {
        JsonObject profile = call.profile();
        JsonObject property = property(profile);
        JsonArray announcements = array(property, "announcements");
        long[] ids = ids(call.param("AnnouncementIds"));
        for (long id : ids) {
            JsonObject announcement = find(announcements, "AnnouncementId", Long.toString(id));
            if (announcement == null)
                throw new Refused("Announcement not found.");
            if (ResidentApi.flag(announcement, "DisableOptOut"))
                throw new Refused("This announcement cannot be hidden.");
        }
        JsonArray hidden = array(object(property, "hidden"), residentId(profile));
        for (long id : ids) {
            JsonPrimitive value = new JsonPrimitive(id);
            if (!hidden.contains(value))
                hidden.add(value);
        }
        return new Xml();
    }
    //endregion

    /**
     * The property's events in date order, each dated from today: inDays, or thisMonthOtherWeek (a
     * day of this month at least a week away from today).
     */
    private Xml events(Call call) throws Exception {
        JsonObject property = property(call.profile());
        Xml xml = new Xml().open("Events");
        for (JsonObject event : sorted(array(property, "events"), Comparator.comparing(CommunityApi::eventDay))) {
            xml.open("Event")
                    .add("EventDate", date(eventDay(event)))
                    .add("StartTime", ResidentApi.text(event, "StartTime"))
                    .add("EndTime", ResidentApi.text(event, "EndTime"))
                    .add("Description", ResidentApi.text(event, "Description"))
                    .close();
        }
        return xml.close();
    }

    private static Calendar eventDay(JsonObject event) {
        if (!ResidentApi.flag(event, "thisMonthOtherWeek"))
            return day(event.get("inDays").getAsInt());
        Calendar day = day(0);
        day.set(Calendar.DAY_OF_MONTH, day.get(Calendar.DAY_OF_MONTH) >= 8 ? 1 : 28);
        return day;
    }

    //region Bulletin board
    /**
     * The board's categories and posts, newest first. A post waiting for approval or removed by
     * the moderator is shown only to its poster (who may edit it); so are such comments.
     */
    private Xml bulletinBoard(Call call) throws Exception {
        JsonObject profile = call.profile();
        JsonObject board = object(property(profile), "bulletinBoard");
        long me = profile.get("PmUserExId").getAsLong();
        Xml xml = new Xml();
        for (JsonElement element : array(board, "categories")) {
            JsonObject category = element.getAsJsonObject();
            xml.open("Category").add("Id", category.get("Id").getAsString()).add("Name", category.get("Name").getAsString()).close();
        }
        for (JsonObject post : sorted(array(board, "posts"), Comparator.comparingInt(post -> post.get("daysAgo").getAsInt()))) {
            long poster = post.get("PmUserExId").getAsLong();
            if (!post.get("Status").getAsString().equals("APPROVED") && poster != me)
                continue;
            JsonObject category = find(array(board, "categories"), "Id", ResidentApi.text(post, "CategoryId"));
            xml.open("Post")
                    .add("PostId", post.get("PostId").getAsLong())
                    .add("PosterName", ResidentApi.text(post, "PosterName"))
                    .add("PosterPmUserExId", poster)
                    .add("PosterPmUserExIdEncrypted", encrypt(poster))
                    .add("CategoryName", category != null ? category.get("Name").getAsString() : "")
                    .add("Message", ResidentApi.text(post, "Message"))
                    .add("CreatedDate", dateTime(day(-post.get("daysAgo").getAsInt())))
                    .add("Status", post.get("Status").getAsString())
                    .add("AllowDirectMessage", ResidentApi.flag(post, "AllowDirectMessage"));
            for (JsonElement photo : array(post, "photos"))
                xml.open("Photo").add("PhotoUrl", photo.getAsString()).close();
            for (JsonElement element : array(post, "comments")) {
                JsonObject comment = element.getAsJsonObject();
                long commenter = comment.get("PmUserExId").getAsLong();
                if (!comment.get("Status").getAsString().equals("APPROVED") && commenter != me)
                    continue;
                xml.open("Comment")
                        .add("CommentId", comment.get("CommentId").getAsLong())
                        .add("PostId", post.get("PostId").getAsLong())
                        .add("Message", ResidentApi.text(comment, "Message"))
                        .add("CommenterName", ResidentApi.text(comment, "CommenterName"))
                        .add("CommenterPmUserExIdEncrypted", encrypt(commenter))
                        .add("CreatedDate", dateTime(day(-comment.get("daysAgo").getAsInt())))
                        .add("Status", comment.get("Status").getAsString())
                        .add("AllowDirectMessage", ResidentApi.flag(comment, "AllowDirectMessage"))
                        .close();
            }
            xml.close();
        }
        return xml;
    }

    private long nextId(JsonObject board, String name, long first) {
        long id = board.has(name) ? board.get(name).getAsLong() : first;
        board.addProperty(name, id + 1);
        return id;
    }

    /** Adds the resident's reply (Message) to an approved post (PostId). */
    private Xml setComment(Call call) throws Exception {
        JsonObject profile = call.profile();
        JsonObject board = object(property(profile), "bulletinBoard");
        JsonObject post = find(array(board, "posts"), "PostId", call.param("PostId"));
        if (post == null || !post.get("Status").getAsString().equals("APPROVED"))
            throw new Refused("This post is no longer available.");
        String message = call.param("Message").trim();
        if (message.isEmpty())
            throw new Refused("Please enter a message.");
        JsonObject comment = new JsonObject();
        comment.addProperty("CommentId", nextId(board, "nextCommentId", 900));
        comment.addProperty("PmUserExId", profile.get("PmUserExId").getAsLong());
        comment.addProperty("CommenterName", shortName(profile));
        comment.addProperty("Message", message);
        comment.addProperty("daysAgo", 0);
        comment.addProperty("Status", "APPROVED");
        comment.addProperty("AllowDirectMessage", true);
        array(post, "comments").add(comment);
        return new Xml().add("CommentId", comment.get("CommentId").getAsLong());
    }

    /**
     * A new post (PostId 0) or the poster's edit of a post (PostId): CategoryId, Message,
     * AllowDirectMessage (1/0), photos PhotoNum and Photo_i (base64). New and edited posts wait
     * for the moderator's approval.
     */
    private Xml setPost(Call call) throws Exception {
        JsonObject profile = call.profile();
        JsonObject board = object(property(profile), "bulletinBoard");
        String message = call.param("Message").trim();
        if (message.isEmpty())
            throw new Refused("Please enter a message.");
        if (find(array(board, "categories"), "Id", call.param("CategoryId")) == null)
            throw new Refused("Please select a category.");
        long me = profile.get("PmUserExId").getAsLong();
        JsonObject post;
        long postId = call.param("PostId").isEmpty() ? 0 : Long.parseLong(call.param("PostId"));
        if (postId > 0) {
            post = find(array(board, "posts"), "PostId", Long.toString(postId));
            if (post == null || post.get("PmUserExId").getAsLong() != me)
                throw new Refused("This post is no longer available.");
        } else {
            post = new JsonObject();
            post.addProperty("PostId", nextId(board, "nextPostId", 1000));
            post.addProperty("PmUserExId", me);
            post.addProperty("PosterName", shortName(profile));
            post.add("photos", new JsonArray());
            post.add("comments", new JsonArray());
            array(board, "posts").add(post);
        }
        post.addProperty("CategoryId", call.param("CategoryId"));
        post.addProperty("Message", message);
        post.addProperty("daysAgo", 0);
        post.addProperty("Status", "PENDING_APPROVAL");
        post.addProperty("AllowDirectMessage", call.param("AllowDirectMessage").equals("1") || call.param("AllowDirectMessage").equalsIgnoreCase("true"));
        int photos = call.param("PhotoNum").isEmpty() ? 0 : Integer.parseInt(call.param("PhotoNum"));
        for (int i = 0; i < photos; i++) {
            if (!call.param("Photo_" + i).isEmpty())
                array(post, "photos").add("https://photos.example.com/post-" + post.get("PostId").getAsLong() + "-" + array(post, "photos").size() + ".jpg");
        }
        return new Xml().add("PostId", post.get("PostId").getAsLong());
    }

    /**
     * A message (Message) to the resident that RecipientPmUserExIdEncrypted names, who must share
     * the property and have a post or comment there that allows direct messages.
     */
    private Xml sendMessage(Call call) throws Exception {
        JsonObject profile = call.profile();
        JsonObject board = object(property(profile), "bulletinBoard");
        String to = call.param("RecipientPmUserExIdEncrypted");
        boolean allowed = false;
        for (JsonElement element : array(board, "posts")) {
            JsonObject post = element.getAsJsonObject();
            allowed |= encrypt(post.get("PmUserExId").getAsLong()).equals(to) && ResidentApi.flag(post, "AllowDirectMessage");
            for (JsonElement comment : array(post, "comments"))
                allowed |= encrypt(comment.getAsJsonObject().get("PmUserExId").getAsLong()).equals(to) && ResidentApi.flag(comment.getAsJsonObject(), "AllowDirectMessage");
        }
        if (!allowed)
            throw new Refused("This resident does not accept messages.");
        String message = call.param("Message").trim();
        if (message.isEmpty())
            throw new Refused("Please enter a message.");
        JsonObject sent = new JsonObject();
        sent.addProperty("from", profile.get("PmUserExId").getAsLong());
        sent.addProperty("to", to);
        sent.addProperty("Message", message);
        array(store, "messages").add(sent);
        return new Xml();
    }
    //endregion

    //region RSVPs
    /** The property's events that take RSVPs in start order, with this resident's registration. */
    private Xml rsvps(Call call) throws Exception {
        JsonObject profile = call.profile();
        Xml xml = new Xml();
        for (JsonObject rsvp : sorted(array(property(profile), "rsvps"), Comparator.comparingInt(rsvp -> rsvp.get("inDays").getAsInt() * 24 + rsvp.get("hour").getAsInt()))) {
            JsonObject guests = object(rsvp, "guests");
            Calendar start = day(rsvp.get("inDays").getAsInt());
            start.set(Calendar.HOUR_OF_DAY, rsvp.get("hour").getAsInt());
            Calendar end = (Calendar) start.clone();
            end.add(Calendar.HOUR_OF_DAY, rsvp.get("hours").getAsInt());
            xml.open("RSVP")
                    .add("RSVPId", rsvp.get("RSVPId").getAsLong())
                    .add("Name", ResidentApi.text(rsvp, "Name"))
                    .add("Description", ResidentApi.text(rsvp, "Description"))
                    .add("Location", ResidentApi.text(rsvp, "Location"))
                    .add("StartDate", dateTime(start))
                    .add("EndDate", dateTime(end))
                    .add("HasRSVP", guests.has(residentId(profile)))
                    .add("NumOfGuest", guests.has(residentId(profile)) ? guests.get(residentId(profile)).getAsInt() : 0)
                    .add("MaxGuest", rsvp.get("MaxGuest").getAsInt())
                    .close();
        }
        return xml;
    }

    /** Registers this resident with NumOfGuest guests (1..MaxGuest), or unregisters with 0. */
    private Xml saveRsvp(Call call) throws Exception {
        JsonObject profile = call.profile();
        JsonObject rsvp = find(array(property(profile), "rsvps"), "RSVPId", call.param("RSVPId"));
        if (rsvp == null)
            throw new Refused("This event is no longer available.");
        int count;
        try {
            count = Integer.parseInt(call.param("NumOfGuest"));
        } catch (NumberFormatException e) {
            throw new Refused("Invalid request");
        }
        JsonObject guests = object(rsvp, "guests");
        int max = rsvp.get("MaxGuest").getAsInt();
        if (count < 0 || count > max)
            throw new Refused("You can bring up to " + max + (max == 1 ? " guest." : " guests."));
        if (count == 0) {
            if (!guests.has(residentId(profile)))
                throw new Refused("You are not registered for this event.");
            guests.remove(residentId(profile));
        } else {
            guests.addProperty(residentId(profile), count);
        }
        return new Xml();
    }
    //endregion

    //region Packages
    private JsonArray packagesOf(JsonObject profile) {
        return array(object(store, "packages"), residentId(profile));
    }

    /** The resident's packages, newest first. */
    private Xml packages(Call call) throws Exception {
        JsonObject profile = call.profile();
        Xml xml = new Xml();
        for (JsonObject item : sorted(packagesOf(profile), Comparator.comparingInt(item -> item.get("daysAgo").getAsInt()))) {
            xml.open("Package")
                    .add("PackageId", item.get("PackageId").getAsLong())
                    .add("IsInbound", ResidentApi.flag(item, "IsInbound"))
                    .add("Quantity", item.get("Quantity").getAsInt())
                    .add("Source", ResidentApi.text(item, "Source"))
                    .add("Barcode", ResidentApi.text(item, "Barcode"))
                    .add("BarcodeTrackingURL", ResidentApi.text(item, "BarcodeTrackingURL"))
                    .add("Location", ResidentApi.text(item, "Location"))
                    .add("Status", ResidentApi.text(item, "Status"))
                    .add("PackageDate", dateTime(day(-item.get("daysAgo").getAsInt())))
                    .add("PickedUpBy", ResidentApi.text(item, "PickedUpBy"))
                    .add("IsAuthorizedForPickup", ResidentApi.flag(item, "IsAuthorizedForPickup"))
                    .add("AuthorizedForPickupBy", ResidentApi.text(item, "AuthorizedForPickupBy"))
                    .add("AuthorizedForPickupDate", ResidentApi.text(item, "AuthorizedForPickupDate"))
                    .close();
        }
        return xml;
    }

    /**
     * Authorizes the contactless pickup of the resident's inbound package (PackageId) that is not
     * picked up yet, where the property allows it.
     */
    private Xml authorizePickup(Call call) throws Exception {
        JsonObject profile = call.profile();
        if (!ResidentApi.flag(profile, "EnableConciergeContactlessPickupAuth"))
            throw new Refused("Contactless pickup is not available at your property.");
        JsonObject item = find(packagesOf(profile), "PackageId", call.param("PackageId"));
        if (item == null || !ResidentApi.flag(item, "IsInbound"))
            throw new Refused("Package not found.");
        if (!ResidentApi.text(item, "PickedUpBy").isEmpty() || ResidentApi.text(item, "Status").equalsIgnoreCase("Closed"))
            throw new Refused("This package has already been picked up.");
        if (ResidentApi.flag(item, "IsAuthorizedForPickup"))
            throw new Refused("This package is already authorized for pickup.");
        item.addProperty("IsAuthorizedForPickup", true);
        item.addProperty("AuthorizedForPickupBy", (ResidentApi.text(profile, "FirstName") + " " + ResidentApi.text(profile, "LastName")).trim());
        item.addProperty("AuthorizedForPickupDate", dateTime(Calendar.getInstance()));
        return new Xml();
    }
    //endregion

    //region Inspection and the office
    /**
     * The resident's signed inspection form (Signature), where the property has one set up and
     * it is not submitted yet; GetInspectionFormInfo (HomeApi) then reports it submitted.
     */
    private Xml submitInspection(Call call) throws Exception {
        JsonObject profile = call.profile();
        HomeApi home = HomeApi.of(api);
        JsonObject inspection = home.property(profile).has("inspection") ? home.property(profile).getAsJsonObject("inspection") : new JsonObject();
        if (!ResidentApi.flag(inspection, "HasPropertySetup") && !ResidentApi.flag(inspection, "HasCompanySetup"))
            throw new Refused("No inspection form is available for your property.");
        JsonObject state = home.profileState(profile);
        if (ResidentApi.flag(state, "inspectionSubmitted"))
            throw new Refused("The inspection form has already been submitted.");
        if (call.param("Signature").trim().isEmpty())
            throw new Refused("Please sign the form.");
        state.addProperty("inspectionSubmitted", true);
        state.addProperty("inspectionInProgress", false);
        state.addProperty("inspectionSignature", call.param("Signature").trim());
        return new Xml();
    }

    /** An e-mail (Subject, Message) to one of the property's contacts (ContactEmail), put in the outbox. */
    private Xml sendContactEmail(Call call) throws Exception {
        JsonObject profile = call.profile();
        JsonObject property = HomeApi.of(api).property(profile);
        String to = call.param("ContactEmail").trim();
        JsonObject contact = null;
        for (JsonElement element : array(property, "contacts")) {
            if (ResidentApi.text(element.getAsJsonObject(), "Email").equalsIgnoreCase(to) && !to.isEmpty())
                contact = element.getAsJsonObject();
        }
        if (contact == null)
            throw new Refused("This contact cannot be reached by e-mail.");
        if (call.param("Message").trim().isEmpty())
            throw new Refused("Please enter a message.");
        String from = (ResidentApi.text(profile, "FirstName") + " " + ResidentApi.text(profile, "LastName")).trim();
        api.outbox.add(new ResidentApi.Message(to, "From " + from + " (" + ResidentApi.text(profile, "UnitCode") + "): " + call.param("Subject").trim() + "\n" + call.param("Message").trim(), null));
        return new Xml();
    }
    //endregion
}
