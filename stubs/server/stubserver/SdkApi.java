/*
 * Stand-in server paths for the guidance SDK (see StubServer), on its hosts https://rtapi|stats|assets.tourkit.example.
 * The SDK names its app by the X-ABBI-KEY header, Base64 of "appKey;appSecret". Every answer is built from the
 * Store tables below; what the SDK sends is recorded there for the next call or a test to read.
 *
 *   sdkApps          {key, secret, enabled, ctx{caps, app{...}, resources{name: {version, url}}}, multilang{url, name}}
 *   sdkCampaigns     {_id, name, cls, cap, priority, trigger, enabled, key, revision_id, filter (expression),
 *                    content{...}}   (content is the campaign body handed out Base64-encoded by promotions/{id},
 *                    with the campaign's cls, name and API trigger key)
 *   sdkTranslations  {key, map{...}}
 *   sdkScripts       {name, content}   (served at https://assets.tourkit.example/sdk/scripts/{name}.js)
 *   sdkEvents        every event posted to {stats}events as {data: event | [events]}, one row per event
 *   sdkUsers         every user posted to {stats}users
 *   sdkLogs          every log upload posted to {stats}logs
 *   sdkOutage        {host} rows: while one names "stats", the stats host answers 503 and keeps nothing
 *   sdkCalls         every apps / promotions call the SDK made {path, key}
 */
package stubserver;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SdkApi {

    private SdkApi() {
    }

    static void register() {
        StubServer.route("/api/apps", SdkApi::apps);
        StubServer.route("/api/promotions", SdkApi::promotions);
        // promotions/{id}: the id is the end of the path, so each last digit is routed here.
        for (int d = 0; d <= 9; d++) {
            StubServer.route(String.valueOf(d), SdkApi::promotion);
        }
        StubServer.route("/api/translations", SdkApi::translations);
        StubServer.route("/api/events", r -> record(r, "sdkEvents"));
        StubServer.route("/api/users", r -> record(r, "sdkUsers"));
        StubServer.route("/api/logs", r -> record(r, "sdkLogs"));
        StubServer.route(".js", SdkApi::script);
        StubServer.route(".png", SdkApi::icon);
    }

    private static boolean onSdkHost(StubServer.Request r) {
        return r.host != null && r.host.contains("tourkit.example");
    }

    private static StubServer.Reply notFound(StubServer.Request r) throws Exception {
        return new StubServer.Reply(404, new JSONObject().put("message", "No such path: " + r.path));
    }

    /** The app named by X-ABBI-KEY, when its key and secret match a stored app. */
    static JSONObject appOf(StubServer.Request r) throws Exception {
        String header = r.header("X-ABBI-KEY");
        if (header == null) {
            return null;
        }
        String[] parts = new String(Base64.getDecoder().decode(header.trim()), StandardCharsets.UTF_8).split(";", 2);
        Store.insert("sdkCalls", new JSONObject().put("path", r.path).put("key", parts[0]));
        if (parts.length < 2) {
            return null;
        }
        return Store.find("sdkApps", a -> a.optString("key").equals(parts[0]) && a.optString("secret").equals(parts[1]));
    }

    private static Object apps(StubServer.Request r) throws Exception {
        JSONObject app = appOf(r);
        if (app == null) {
            return new JSONObject().put("enabled", false).put("err", "090218").put("__ctx__", new JSONObject());
        }
        JSONObject reply = new JSONObject()
                .put("enabled", app.optBoolean("enabled", false))
                .put("__ctx__", app.optJSONObject("ctx") != null ? app.getJSONObject("ctx") : new JSONObject());
        if (app.has("multilang")) {
            reply.put("multilang", app.get("multilang"));
        }
        return reply;
    }

    /** Campaign list: the metadata of every stored campaign plus each one's filter in __ctx__. */
    private static Object promotions(StubServer.Request r) throws Exception {
        JSONObject app = appOf(r);
        if (app == null) {
            return new StubServer.Reply(403, new JSONObject().put("err", "090218"));
        }
        JSONArray list = new JSONArray();
        JSONObject filters = new JSONObject();
        for (JSONObject c : Store.table("sdkCampaigns")) {
            JSONObject meta = new JSONObject(c.toString());
            meta.remove("content");
            meta.remove("filter");
            list.put(meta);
            filters.put(c.optString("_id"), new JSONObject().put("filter",
                    new JSONObject().put("expression", c.optString("filter", ""))));
        }
        JSONObject ctx = app.optJSONObject("ctx") != null ? new JSONObject(app.getJSONObject("ctx").toString()) : new JSONObject();
        ctx.put("promotions", filters);
        return new JSONObject().put("__ctx__", ctx).put("*", list);
    }

    /** A campaign's body as the SDK is handed it: its content with its cls, name and API trigger key, Base64-encoded. */
    static String body(JSONObject c) throws Exception {
        JSONObject body = c.optJSONObject("content") != null ? new JSONObject(c.getJSONObject("content").toString()) : new JSONObject();
        body.put("cls", c.optString("cls"));
        body.put("name", c.optString("name"));
        if (c.has("key")) {
            body.put("key", c.getString("key"));
        }
        return Base64.getEncoder().encodeToString(body.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** One campaign's body, Base64-encoded, with its revision (power mode's protected/promotions/{id} is PowerModeApi's). */
    private static Object promotion(StubServer.Request r) throws Exception {
        if (r.path.matches(".*/protected/promotions/\\d+")) {
            return PowerModeApi.campaigns(r);
        }
        if (!onSdkHost(r) || !r.path.matches(".*/api/promotions/\\d+")) {
            return notFound(r);
        }
        String id = r.path.substring(r.path.lastIndexOf('/') + 1);
        JSONObject c = Store.find("sdkCampaigns", x -> x.optString("_id").equals(id));
        if (c == null || appOf(r) == null) {
            return notFound(r);
        }
        return new JSONObject().put("content", body(c)).put("revision_id", c.optString("revision_id", "1"));
    }

    private static Object translations(StubServer.Request r) throws Exception {
        JSONObject app = appOf(r);
        JSONObject t = app == null ? null : Store.find("sdkTranslations", x -> x.optString("key").equals(app.optString("key")));
        return t == null ? notFound(r) : t.getJSONObject("map");
    }

    /** Keeps what the SDK posts, one row per event; answers 503 and keeps nothing while the stats host is out. */
    private static Object record(StubServer.Request r, String table) throws Exception {
        if (Store.find("sdkOutage", o -> r.host.startsWith(o.optString("host"))) != null) {
            return new StubServer.Reply(503, new JSONObject().put("message", "unavailable"));
        }
        // The SDK posts {"data": body}; a batch of stored events is an array.
        Object data = r.json().opt("data");
        int kept = 0;
        if (data instanceof JSONArray) {
            JSONArray a = (JSONArray) data;
            for (int i = 0; i < a.length(); i++) {
                Store.insert(table, a.getJSONObject(i));
                kept++;
            }
        } else if (data instanceof JSONObject) {
            Store.insert(table, (JSONObject) data);
            kept++;
        }
        return new JSONObject().put("status", "ok").put("kept", kept);
    }

    private static Object script(StubServer.Request r) throws Exception {
        if (!onSdkHost(r) || !r.path.contains("/sdk/scripts/")) {
            return notFound(r);
        }
        String name = r.path.substring(r.path.lastIndexOf('/') + 1, r.path.length() - ".js".length());
        JSONObject s = Store.find("sdkScripts", x -> x.optString("name").equals(name));
        return s == null ? notFound(r) : s.optString("content");
    }

    /** SDK icons: a plain placeholder square, its grey shade taken from the icon's name. */
    private static Object icon(StubServer.Request r) throws Exception {
        if (!onSdkHost(r) || !r.path.contains("/sdk/icons/")) {
            return notFound(r);
        }
        int shade = 96 + Math.abs(r.path.hashCode() % 128);
        BufferedImage image = new BufferedImage(24, 24, BufferedImage.TYPE_INT_ARGB);
        int rgb = new Color(shade, shade, shade).getRGB();
        for (int x = 0; x < 24; x++) {
            for (int y = 0; y < 24; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }
}
