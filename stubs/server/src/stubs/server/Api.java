package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stands in for the app's HTTP API (paths under /app, as the SDK's UrlList builds them): config
 * list, user register and token refresh, reverse geocode, checkin list and time-travel checkin
 * list, post create, post and session events, and the versionless frame blob route. Answers are
 * computed from the request and the data folder (keys.json, config.json, places.json), in the
 * envelope {"response":{"code","message","data","items","updateAvailable"}}.
 */
final class Api {

    private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

    private final StubServer server;
    private final Assets assets;
    private final Map<String, JsonObject> apps = new HashMap<>();
    private final JsonArray configItems;
    private final JsonArray places;
    private final JsonArray globalFrames;
    private final Map<Integer, JsonObject> frames = new HashMap<>();
    private final Map<String, JsonObject> sessions = new ConcurrentHashMap<>();
    private final AtomicInteger nextUserId = new AtomicInteger(1);
    private final AtomicInteger nextDeviceId = new AtomicInteger(7001);
    private final AtomicLong nextPostId = new AtomicLong(5001);
    private final SecureRandom random = new SecureRandom();

    Api(StubServer server, File dataDir, Assets assets) throws IOException {
        this.server = server;
        this.assets = assets;
        for (JsonElement app : readJson(new File(dataDir, "keys.json")).getAsJsonArray("apps")) {
            apps.put(app.getAsJsonObject().get("apikey").getAsString(), app.getAsJsonObject());
        }
        configItems = JsonParser.parseString(read(new File(dataDir, "config.json"))).getAsJsonArray();
        JsonObject data = readJson(new File(dataDir, "places.json"));
        places = data.getAsJsonArray("places");
        globalFrames = data.getAsJsonArray("globalFrames");
        for (JsonElement frame : globalFrames) {
            frames.put(frame.getAsJsonObject().get("id").getAsInt(), frame.getAsJsonObject());
        }
        for (JsonElement place : places) {
            for (JsonElement campaign : place.getAsJsonObject().getAsJsonArray("campaigns")) {
                for (JsonElement frame : campaign.getAsJsonObject().getAsJsonArray("frames")) {
                    frames.put(frame.getAsJsonObject().get("id").getAsInt(), frame.getAsJsonObject());
                }
            }
        }
    }

    void handle(StubServer.Call c) throws IOException {
        String path = c.path.substring("/app".length());
        if (path.startsWith("/gc/sys/objblob/frame/")) {
            objBlob(c, path.substring("/gc/sys/objblob/frame/".length()).split("/"));
            return;
        }
        boolean get = "GET".equals(c.method);
        switch ((get ? "GET " : "POST ") + path) {
            case "GET /app/config/list": config(c); break;
            case "POST /user/register": register(c); break;
            case "POST /user/token/refresh": refresh(c); break;
            case "GET /google/geocode/reverse": geocode(c); break;
            case "POST /v3/checkin/list": checkin(c, false); break;
            case "POST /timetravel/checkin/list": checkin(c, true); break;
            case "POST /v3/post/create": post(c); break;
            case "POST /events/post/save": events(c, server.postEvents, "post"); break;
            case "POST /events/session/save": events(c, server.sessionEvents, "session"); break;
            default: refuse(c, 404, "404", "No such endpoint");
        }
    }

    private void config(StubServer.Call c) {
        JsonObject app = apps.get(c.query.get("apikey"));
        if (app == null) {
            refuse(c, 401, "401", "Unknown api key " + c.query.get("apikey"));
            return;
        }
        JsonArray items = new JsonArray();
        for (JsonElement item : configItems) {
            items.add(item.deepCopy());
        }
        if (assets.domain != null) {
            items.add(configItem("CLOUDFRONT", "distribution_domain_name", assets.domain));
            items.add(configItem("CLOUDFRONT", "keypair_id", assets.keyPairId));
            items.add(configItem("CLOUDFRONT", "private_key_base64", assets.privateKeyBase64()));
        }
        for (int i = 0; i < items.size(); i++) {
            items.get(i).getAsJsonObject().addProperty("id", i + 1);
            items.get(i).getAsJsonObject().add("app_id", app.get("app_id"));
        }
        JsonObject response = envelope("200", "OK", null, false);
        response.getAsJsonObject("response").add("items", items);
        response.getAsJsonObject("response").addProperty("count", items.size());
        send(c, 200, response, items.size() + " config items for app " + app.get("app_id")
                + " (client " + c.query.get("client") + ", cloudfront " + assets.domain + ")");
    }

    private static JsonObject configItem(String type, String code, String value) {
        JsonObject item = new JsonObject();
        item.addProperty("param_type", type);
        item.addProperty("param_code", code);
        item.addProperty("param_value", value);
        return item;
    }

    private void register(StubServer.Call c) throws IOException {
        JsonObject body = body(c);
        JsonObject app = body == null ? null : signed(c, body);
        if (app == null || forcedUpdate(c, body, app)) {
            return;
        }
        String hwId = string(body, "hwId");
        JsonObject user = null;
        synchronized (server.users) {
            for (JsonObject known : server.users) {
                if (known.get("apikey").getAsString().equals(app.get("apikey").getAsString())
                        && hwId != null && hwId.equals(string(known, "hwId"))) {
                    user = known;
                }
            }
            boolean firstTime = user == null;
            if (firstTime) {
                user = new JsonObject();
                user.addProperty("userId", nextUserId.getAndIncrement());
                user.addProperty("deviceId", nextDeviceId.getAndIncrement());
                server.users.add(user);
            }
            for (Map.Entry<String, JsonElement> e : body.entrySet()) {
                user.add(e.getKey(), e.getValue());
            }
            user.addProperty("firstTime", firstTime);
        }
        String sid = newSession(user);
        JsonObject data = new JsonObject();
        data.addProperty("firstTime", user.get("firstTime").getAsBoolean());
        data.addProperty("sid", sid);
        data.add("deviceId", user.get("deviceId"));
        data.add("app_id", app.get("app_id"));
        data.add("userId", user.get("userId"));
        boolean update = older(string(body, "app_ver"), app.get("latestVersion").getAsString());
        send(c, 200, envelope("200", "OK", data, update), (data.get("firstTime").getAsBoolean() ? "registered new" : "registered again")
                + " user " + user.get("userId") + " device " + user.get("deviceId") + " (hwId " + hwId + "), sid " + sid
                + (update ? ", update available" : ""));
    }

    private void refresh(StubServer.Call c) throws IOException {
        JsonObject body = body(c);
        JsonObject app = body == null ? null : signed(c, body);
        if (app == null || forcedUpdate(c, body, app)) {
            return;
        }
        JsonObject user = sessions.get(String.valueOf(string(body, "sid")));
        if (user == null) {
            refuse(c, 401, "401", "Unknown session " + string(body, "sid"));
            return;
        }
        String sid = newSession(user);
        JsonObject data = new JsonObject();
        data.addProperty("sid", sid);
        data.add("deviceId", user.get("deviceId"));
        data.add("app_id", app.get("app_id"));
        data.add("userId", user.get("userId"));
        boolean update = older(string(body, "app_ver"), app.get("latestVersion").getAsString());
        send(c, 200, envelope("200", "OK", data, update), "refreshed user " + user.get("userId") + ": sid "
                + string(body, "sid") + " -> " + sid + (update ? ", update available" : ""));
    }

    private String newSession(JsonObject user) {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        String sid = Assets.hex(bytes);
        synchronized (server.users) {
            user.addProperty("sid", sid);
        }
        sessions.put(sid, user);
        return sid;
    }

    /** Code "102" when the body's app_ver is below the app's minimum version. */
    private boolean forcedUpdate(StubServer.Call c, JsonObject body, JsonObject app) {
        String minimum = app.get("minVersion").getAsString();
        if (!older(string(body, "app_ver"), minimum)) {
            return false;
        }
        send(c, 200, envelope("102", "Update required", null, true),
                "forced update: app_ver " + string(body, "app_ver") + " < " + minimum);
        return true;
    }

    private void geocode(StubServer.Call c) {
        if (!apps.containsKey(c.query.get("apikey"))) {
            refuse(c, 401, "401", "Unknown api key " + c.query.get("apikey"));
            return;
        }
        double[] at = latLng(c.query.get("q"));
        JsonObject nearest = null;
        double best = Double.MAX_VALUE;
        for (JsonElement e : places) {
            double d = distance(at, e.getAsJsonObject());
            if (at != null && d < best) {
                best = d;
                nearest = e.getAsJsonObject();
            }
        }
        if (nearest == null) {
            refuse(c, 400, "400", "Bad q " + c.query.get("q"));
            return;
        }
        JsonObject data = new JsonObject();
        for (String part : new String[]{"city", "state", "country"}) {
            JsonObject name = new JsonObject();
            name.add("longName", nearest.get(part));
            data.add(part, name);
        }
        send(c, 200, envelope("200", "OK", data, false), c.query.get("q") + " is nearest to "
                + string(nearest, "name") + " (" + Math.round(best) + " m): " + string(nearest, "city"));
    }

    /** Places within their radius of lat/lng whose campaigns are live now, or at the body's date. */
    private void checkin(StubServer.Call c, boolean timeTravel) throws IOException {
        JsonObject body = body(c);
        if (body == null || signed(c, body) == null) {
            return;
        }
        if (!sessions.containsKey(String.valueOf(string(body, "sid")))) {
            refuse(c, 401, "401", "Unknown session " + string(body, "sid"));
            return;
        }
        Date date = new Date();
        if (timeTravel) {
            date = parseDate(string(body, "date"));
            if (date == null) {
                refuse(c, 400, "400", "Bad date " + string(body, "date"));
                return;
            }
        }
        double[] at = latLng(string(body, "lat") + "," + string(body, "lng"));
        if (at == null) {
            refuse(c, 400, "400", "Bad lat/lng");
            return;
        }
        List<JsonObject> inReach = new ArrayList<>();
        for (JsonElement e : places) {
            JsonObject place = e.getAsJsonObject();
            if (distance(at, place) <= place.get("radius").getAsDouble()) {
                inReach.add(place);
            }
        }
        inReach.sort((a, b) -> Double.compare(distance(at, a), distance(at, b)));
        String iconBase = (c.https ? "https://" : "http://") + c.host() + "/icons/";
        JsonArray checkinFrames = new JsonArray();
        StringBuilder note = new StringBuilder();
        for (JsonObject place : inReach) {
            int meters = (int) Math.round(distance(at, place));
            for (JsonElement e : place.getAsJsonArray("campaigns")) {
                JsonObject campaign = e.getAsJsonObject();
                if (live(campaign, date)) {
                    checkinFrames.add(checkinFrame(place, campaign, meters, iconBase));
                    note.append(note.length() == 0 ? "" : ", ").append(string(campaign, "name")).append(" (")
                            .append(string(place, "name")).append(", ").append(meters).append(" m)");
                }
            }
        }
        JsonArray globals = new JsonArray();
        for (JsonElement e : globalFrames) {
            if (live(e.getAsJsonObject(), date)) {
                globals.add(globalFrame(e.getAsJsonObject()));
            }
        }
        String city = string(body, "city");
        JsonObject data = new JsonObject();
        data.addProperty("aroundMeName", city != null && !city.isEmpty() ? city : "Around Me");
        data.add("checkinFrames", checkinFrames);
        data.add("globalFrames", globals);
        send(c, 200, envelope("200", "OK", data, false), (timeTravel ? "time travel to " + string(body, "date") + " " : "")
                + "at " + at[0] + "," + at[1] + ": " + checkinFrames.size() + " POIs"
                + (note.length() > 0 ? " [" + note + "]" : "") + ", " + globals.size() + " global frames");
    }

    private JsonObject checkinFrame(JsonObject place, JsonObject campaign, int meters, String iconBase) {
        JsonObject cf = new JsonObject();
        for (String key : new String[]{"name", "address", "zipCode", "city", "state", "country", "venueId", "lat", "lng", "retailerlocId"}) {
            cf.add(key, place.get(key));
        }
        cf.addProperty("distance", meters);
        cf.add("retailerId", campaign.get("retailerId"));
        cf.addProperty("partner", campaign.has("partner") && campaign.get("partner").getAsBoolean());
        cf.addProperty("active", 1);
        cf.addProperty("deleted", false);
        cf.addProperty("enableDemo", 0);
        JsonObject category = place.getAsJsonObject("category");
        JsonObject fsCategory = new JsonObject();
        fsCategory.add("category_id", category.get("id"));
        fsCategory.add("category_name", category.get("name"));
        fsCategory.addProperty("icon_url", iconBase + string(category, "icon") + ".png");
        fsCategory.add("radius", place.get("radius"));
        cf.add("fsCategory", fsCategory);
        JsonObject location = new JsonObject();
        location.add("location_id", place.get("locationId"));
        location.add("location_name", place.get("name"));
        location.addProperty("location_type", "venue");
        JsonObject info = new JsonObject();
        info.add("campaign", campaign(campaign, place.get("radius")));
        info.add("location", location);
        JsonArray apiFrames = new JsonArray();
        for (JsonElement frame : campaign.getAsJsonArray("frames")) {
            apiFrames.add(apiFrame(frame.getAsJsonObject(), apiFrames.size(), true));
        }
        info.add("frames", apiFrames);
        cf.add("campaignInfo", info);
        return cf;
    }

    /** A global frame carries no blob_dir_name, so the client reads its blobs through /gc/sys/objblob. */
    private JsonObject globalFrame(JsonObject frame) {
        JsonObject gf = apiFrame(frame, 0, false);
        JsonObject campaign = new JsonObject();
        campaign.add("id", frame.get("campaignId"));
        campaign.add("name", frame.get("campaign"));
        campaign.add("retailerId", frame.get("retailerId"));
        campaign.add("start", frame.get("start"));
        campaign.add("end", frame.get("end"));
        JsonObject info = new JsonObject();
        info.add("campaign", campaign(campaign, null));
        JsonArray campaignFrames = new JsonArray();
        campaignFrames.add(apiFrame(frame, 0, false));
        info.add("frames", campaignFrames);
        JsonObject details = new JsonObject();
        details.add("retailerId", frame.get("retailerId"));
        details.addProperty("active", 1);
        details.add("campaignInfo", info);
        gf.add("campaignDetails", details);
        return gf;
    }

    private static JsonObject campaign(JsonObject campaign, JsonElement radius) {
        JsonObject out = new JsonObject();
        out.add("campaign_id", campaign.get("id"));
        out.add("name", campaign.get("name"));
        out.add("retailer_id", campaign.get("retailerId"));
        out.add("startDate", campaign.get("start"));
        out.add("endDate", campaign.get("end"));
        if (radius != null) {
            out.add("geoRadius", radius);
        }
        out.addProperty("active", 1);
        return out;
    }

    private static JsonObject apiFrame(JsonObject frame, int order, boolean withDir) {
        JsonObject out = new JsonObject();
        out.add("frame_id", frame.get("id"));
        out.add("name", frame.get("name"));
        out.add("frame_type", frame.get("type"));
        out.add("frame_content_type", frame.get("content"));
        if (frame.has("hint")) {
            out.add("frame_hint", frame.get("hint"));
        }
        if (withDir) {
            out.add("blob_dir_name", frame.get("dir"));
        }
        out.addProperty("movable", frame.has("movable") ? frame.get("movable").getAsInt() : 0);
        out.addProperty("sort_order", order);
        out.addProperty("active", 1);
        out.add("lastModified", frame.get("modified"));
        return out;
    }

    private void post(StubServer.Call c) throws IOException {
        JsonObject body = body(c);
        if (body == null) {
            return;
        }
        long postId = nextPostId.getAndIncrement();
        body.addProperty("post_id", postId);
        synchronized (server.posts) {
            server.posts.add(body);
        }
        JsonObject data = new JsonObject();
        data.addProperty("post_id", postId);
        send(c, 200, envelope("200", "OK", data, false), "post " + postId + " stored (frame "
                + string(body, "frame_id") + ", type " + string(body, "type") + ", source " + string(body, "source") + ")");
    }

    private void events(StubServer.Call c, List<JsonObject> store, String kind) throws IOException {
        JsonObject body = body(c);
        if (body == null) {
            return;
        }
        JsonArray events = body.has("data") && body.get("data").isJsonArray() ? body.getAsJsonArray("data") : new JsonArray();
        StringBuilder names = new StringBuilder();
        synchronized (store) {
            for (JsonElement e : events) {
                store.add(e.getAsJsonObject());
                names.append(names.length() == 0 ? "" : ", ").append(string(e.getAsJsonObject(), "event_name"));
            }
        }
        send(c, 200, envelope("200", "Saved " + events.size() + " " + kind + " events", null, false),
                "stored " + events.size() + " " + kind + " events [" + names + "]");
    }

    /** /gc/sys/objblob/frame/{id}/{tb_props|bi|sticker}: the frame's blob from its directory. */
    private void objBlob(StubServer.Call c, String[] parts) throws IOException {
        JsonObject frame = null;
        if (parts.length == 2 && parts[0].matches("\\d+") && parts[1].matches("tb_props|bi|sticker")) {
            frame = frames.get(Integer.parseInt(parts[0]));
        }
        if (frame == null || !frame.has("dir")) {
            c.text(404, "Not found", "objblob: no blob " + String.join("/", parts));
            return;
        }
        assets.serve(c, "BLOBS/" + string(frame, "dir") + "/" + parts[0] + "_" + parts[1], "objblob");
    }

    /** The app whose key the body names, when the signature header is SHA-1(secret + nonce + timestamp). */
    private JsonObject signed(StubServer.Call c, JsonObject body) {
        JsonObject app = apps.get(String.valueOf(string(body, "apikey")));
        if (app == null) {
            refuse(c, 401, "401", "Unknown api key " + string(body, "apikey"));
            return null;
        }
        String expected = sha1(string(app, "secret") + string(body, "nonce") + string(body, "timestamp"));
        if (!expected.equals(c.header("signature"))) {
            refuse(c, 401, "401", "Invalid signature");
            return null;
        }
        return app;
    }

    private JsonObject body(StubServer.Call c) throws IOException {
        try {
            return JsonParser.parseString(new String(c.body(), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException e) {
            refuse(c, 400, "400", "Body is not a JSON object");
            return null;
        }
    }

    private static boolean live(JsonObject campaign, Date date) {
        Date start = parseDate(string(campaign, "start"));
        Date end = parseDate(string(campaign, "end"));
        return (start == null || !date.before(start)) && (end == null || date.before(end));
    }

    private static Date parseDate(String text) {
        try {
            return text == null ? null : new SimpleDateFormat(DATE_FORMAT, Locale.US).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    /** Compares dotted versions numerically: "2.9.2" is older than "2.10"; a missing version is never older. */
    private static boolean older(String version, String than) {
        if (version == null) {
            return false;
        }
        String[] a = version.split("\\.");
        String[] b = than.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length && a[i].matches("\\d+") ? Integer.parseInt(a[i]) : 0;
            int y = i < b.length && b[i].matches("\\d+") ? Integer.parseInt(b[i]) : 0;
            if (x != y) {
                return x < y;
            }
        }
        return false;
    }

    private static double[] latLng(String q) {
        try {
            String[] parts = q.split(",");
            return new double[]{Double.parseDouble(parts[0]), Double.parseDouble(parts[1])};
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Great-circle distance in metres from lat/lng to the place. */
    private static double distance(double[] at, JsonObject place) {
        if (at == null) {
            return Double.MAX_VALUE;
        }
        double lat1 = Math.toRadians(at[0]);
        double lat2 = Math.toRadians(place.get("lat").getAsDouble());
        double dLat = lat2 - lat1;
        double dLng = Math.toRadians(place.get("lng").getAsDouble() - at[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(lat1) * Math.cos(lat2) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    private void refuse(StubServer.Call c, int status, String code, String message) {
        send(c, status, envelope(code, message, null, false), "refused: " + message);
    }

    private static JsonObject envelope(String code, String message, JsonElement data, boolean updateAvailable) {
        JsonObject response = new JsonObject();
        response.addProperty("code", code);
        response.addProperty("message", message);
        response.add("data", data == null ? JsonNull.INSTANCE : data);
        response.add("items", JsonNull.INSTANCE);
        response.addProperty("updateAvailable", updateAvailable);
        JsonObject envelope = new JsonObject();
        envelope.add("response", response);
        return envelope;
    }

    private static void send(StubServer.Call c, int status, JsonObject json, String note) {
        c.reply(status, "application/json", json.toString().getBytes(StandardCharsets.UTF_8), note);
    }

    private static String string(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static String sha1(String text) {
        try {
            return Assets.hex(MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    static JsonObject readJson(File file) throws IOException {
        return JsonParser.parseString(read(file)).getAsJsonObject();
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
