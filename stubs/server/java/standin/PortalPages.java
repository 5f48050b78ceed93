// Stand-in for the resident web portal, which can't be had here: plain HTML pages under /portal/
// on the stand-in server. Its sign-in page (userlogin.aspx) takes the app's Username and
// AccessToken, checks them against the resident API's live sessions and sets the portal session
// cookie (liui); a resident with more than one profile then picks one on multiloginwrapper.aspx;
// home.aspx and every other page need that cookie, else they send the browser to the sign-in page.
// Pages show the signed-in profile; documents.aspx?requesttype=downloaddocument serves a file.
// Profile URL fields of the seed data that start with /portal/ are made absolute on this server.
// Also the resident API's request types of the pages' dialogs: SendFeedback, SavePropertyReview.
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import standin.ResidentApi.Call;
import standin.ResidentApi.Refused;
import standin.ResidentApi.Xml;

public final class PortalPages {
    public static final String PATH = "/portal/";
    public static final String COOKIE = "liui";

    private static final Map<StandInServer, PortalPages> RUNNING = Collections.synchronizedMap(new WeakHashMap<>());
    private static final SecureRandom RANDOM = new SecureRandom();

    private final ResidentApi api;
    /** Portal sessions: cookie value to the resident's e-mail and the chosen profile (-1: none yet). */
    private final Map<String, Object[]> sessions = new HashMap<>();
    /** Feedback messages and property reviews received, with who sent them. */
    public final List<JsonObject> feedback = Collections.synchronizedList(new ArrayList<>());
    public final List<JsonObject> reviews = Collections.synchronizedList(new ArrayList<>());

    private PortalPages(ResidentApi api) {
        this.api = api;
    }

    static void install(StandInServer server) {
        PortalPages portal = new PortalPages(ResidentApi.of(server));
        RUNNING.put(server, portal);
        for (JsonElement resident : portal.api.store.getAsJsonArray("residents")) {
            for (JsonElement profile : resident.getAsJsonObject().getAsJsonArray("profiles")) {
                for (Map.Entry<String, JsonElement> field : profile.getAsJsonObject().entrySet()) {
                    if (field.getValue().isJsonPrimitive() && field.getValue().getAsString().startsWith(PATH))
                        field.setValue(new com.google.gson.JsonPrimitive(server.baseUrl() + field.getValue().getAsString()));
                }
            }
        }
        portal.api.on("SendFeedback", portal::sendFeedback);
        portal.api.on("SavePropertyReview", portal::savePropertyReview);
        server.route(PATH, exchange -> {
            synchronized (portal.api) {
                portal.page(exchange);
            }
        });
    }

    public static PortalPages of(StandInServer server) {
        return RUNNING.get(server);
    }

    //region Pages
    private void page(HttpExchange exchange) throws IOException {
        String page = exchange.getRequestURI().getPath().substring(PATH.length()).toLowerCase();
        Map<String, String> form = StandInServer.form(exchange);
        if (page.equals("userlogin.aspx")) {
            login(exchange, form);
            return;
        }
        String cookie = cookie(exchange);
        Object[] session = cookie != null ? sessions.get(cookie) : null;
        if (session == null) {
            redirect(exchange, PATH + "userlogin.aspx?ReturnUrl=" + URLEncoder.encode(exchange.getRequestURI().toString(), StandardCharsets.UTF_8), null);
            return;
        }
        JsonArray profiles = api.resident((String) session[0]).getAsJsonArray("profiles");
        if (page.equals("multiloginwrapper.aspx")) {
            String select = form.getOrDefault("select", "");
            if (select.matches("\\d+") && Integer.parseInt(select) < profiles.size()) {
                session[1] = Integer.parseInt(select);
                redirect(exchange, PATH + "home.aspx", null);
                return;
            }
            StringBuilder list = new StringBuilder("<h1>Select a resident</h1>");
            for (int i = 0; i < profiles.size(); i++) {
                JsonObject profile = profiles.get(i).getAsJsonObject();
                list.append("<a data-resident-index=\"").append(i).append("\" href=\"").append(PATH).append("multiloginwrapper.aspx?select=").append(i).append("\">")
                        .append(html(name(profile))).append(", ").append(html(ResidentApi.text(profile, "UnitCode"))).append("</a>");
            }
            send(exchange, 200, "text/html", list.toString());
            return;
        }
        if ((Integer) session[1] < 0) {
            redirect(exchange, PATH + "multiloginwrapper.aspx", null);
            return;
        }
        JsonObject profile = profiles.get((Integer) session[1]).getAsJsonObject();
        if (page.equals("documents.aspx") && form.getOrDefault("requesttype", "").equalsIgnoreCase("downloaddocument")) {
            exchange.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"lease.pdf\"");
            send(exchange, 200, "application/pdf", "Lease of " + name(profile) + ", unit " + ResidentApi.text(profile, "UnitCode"));
            return;
        }
        String title = page.replace(".aspx", "");
        send(exchange, 200, "text/html", "<h1>" + html(title) + "</h1><p>" + html(name(profile)) + ", "
                + html(ResidentApi.text(profile, "UnitCode")) + "</p>");
    }

    /** The sign-in form; its post opens a portal session for a live app session. */
    private void login(HttpExchange exchange, Map<String, String> form) throws IOException {
        String error = "";
        if (exchange.getRequestMethod().equalsIgnoreCase("POST")) {
            Map<String, String> fields = new HashMap<>();
            fields.put("username", form.getOrDefault("Username", ""));
            fields.put("accessToken", form.getOrDefault("AccessToken", ""));
            try {
                JsonObject resident = new Call(api, fields).resident();
                String cookie = token();
                int profiles = resident.getAsJsonArray("profiles").size();
                sessions.put(cookie, new Object[]{resident.get("email").getAsString(), profiles > 1 ? -1 : 0});
                redirect(exchange, PATH + (profiles > 1 ? "multiloginwrapper.aspx" : "home.aspx"), cookie);
                return;
            } catch (ResidentApi.Unauthorized e) {
                error = "<p class=\"error\">Your session has expired. Please sign in again.</p>";
            }
        }
        send(exchange, 200, "text/html", "<h1>Sign in</h1>" + error + "<form method=\"post\" action=\"" + PATH + "userlogin.aspx\">"
                + "<input name=\"Username\"><input name=\"AccessToken\" type=\"hidden\"><button type=\"submit\">Sign in</button></form>");
    }

    private static String cookie(HttpExchange exchange) {
        List<String> headers = exchange.getRequestHeaders().get("Cookie");
        if (headers == null)
            return null;
        for (String header : headers) {
            for (String part : header.split(";")) {
                String[] pair = part.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals(COOKIE))
                    return pair[1];
            }
        }
        return null;
    }

    private static void redirect(HttpExchange exchange, String location, String cookie) throws IOException {
        if (cookie != null)
            exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + cookie + "; Path=/");
        exchange.getResponseHeaders().set("Location", location);
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = (type.equals("text/html") ? "<!DOCTYPE html><html><body>" + body + "</body></html>" : body).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String name(JsonObject profile) {
        return (ResidentApi.text(profile, "FirstName") + " " + ResidentApi.text(profile, "LastName")).trim();
    }

    private static String html(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    private static String token() {
        byte[] bytes = new byte[18];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
    //endregion

    //region Request types
    /** Keeps the signed-in profile's feedback about the app. */
    private Xml sendFeedback(Call call) throws Exception {
        JsonObject profile = call.profile();
        String message = call.param("Message").trim();
        if (message.isEmpty())
            throw new Refused("Please enter your feedback.");
        JsonObject entry = new JsonObject();
        entry.addProperty("PmUserExResXRefId", ResidentApi.text(profile, "PmUserExResXRefId"));
        entry.addProperty("Message", message);
        feedback.add(entry);
        return new Xml();
    }

    /**
     * Keeps a review of the profile's property: title and message required, each rating 1 to 5
     * for one of the property's review categories.
     */
    private Xml savePropertyReview(Call call) throws Exception {
        JsonObject profile = call.profile();
        if (call.param("Title").trim().isEmpty() || call.param("Message").trim().isEmpty())
            throw new Refused("Please enter a title and a message.");
        JsonObject review = new JsonObject();
        review.addProperty("PropertyId", profile.get("PropertyId").getAsLong());
        for (String field : new String[]{"Title", "DisplayName", "Email", "Message"})
            review.addProperty(field, call.param(field).trim());
        List<String> categories = new ArrayList<>();
        if (profile.has("PropertyReviewCategory")) {
            for (JsonElement category : profile.getAsJsonArray("PropertyReviewCategory"))
                categories.add(category.getAsString());
        }
        JsonObject ratings = new JsonObject();
        int count = call.param("RatingCount").matches("\\d+") ? Integer.parseInt(call.param("RatingCount")) : 0;
        for (int i = 0; i < count; i++) {
            String category = call.param("RatingCategory" + i);
            String value = call.param("RatingValue" + i);
            if (!categories.contains(category) || !value.matches("[1-5]"))
                throw new Refused("Please rate each category from 1 to 5 stars.");
            ratings.addProperty(category, Integer.parseInt(value));
        }
        review.add("Ratings", ratings);
        reviews.add(review);
        return new Xml();
    }
    //endregion
}
