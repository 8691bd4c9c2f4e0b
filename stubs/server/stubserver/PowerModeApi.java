/*
 * Stand-in server paths for the guidance SDK's power mode (the in-app authoring tool), on
 * https://dtapi.tourkit.example/api/ (design-time API), https://rtapi.tourkit.example/api/protected/...
 * (content) and the stats host. The author's sign-in is a sign-in service: it checks an author row held here
 * and refuses any other. Every answer is built from the Store tables below; what the SDK saves is written
 * back there, so a campaign or element saved is the one listed and previewed next.
 *
 *   pmUsers        {username, password, mfa (bool), code, account_id, app_id, role, is_integrated}
 *   pmChallenges   {key (the device's x-abbi-key), username}  (an open code step)
 *   pmSessions     {token, username, app_id}
 *   pmSegments     {_id (numeric), app, category (element|view|goal), name, data, fe_flags, type, enabled, ...}
 *   pmLabels       {app, id, name, color}
 *   pmLanguages    {app, name, url}
 *   sdkCampaigns   (SdkApi's table) the campaigns listed for preview and simulation; a saved campaign edit
 *                  replaces its row's content
 *   pmScreenshots  {path, bytes}  pmLogs {auth, bytes}  pmSync {app, query, bytes}  pmEvents {...}
 */
package stubserver;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PowerModeApi {

    public static final String DESIGN = "https://dtapi.tourkit.example/api/";

    private PowerModeApi() {
    }

    public static void register() {
        StubServer.route("/api/auth", PowerModeApi::auth);
        StubServer.route(".pmt", PowerModeApi::whoAmI);
        StubServer.route("/segmentations", PowerModeApi::segmentations);
        StubServer.route("/protected/promotions", PowerModeApi::campaigns);
        StubServer.route("/promotions", PowerModeApi::saveCampaign);
        StubServer.route("/protected/campaignlabels", PowerModeApi::labels);
        StubServer.route("/protected/languages", PowerModeApi::languages);
        StubServer.route("/pm/logs", r -> keepUpload(r, "pmLogs"));
        StubServer.route("/pm/integrate", r -> keepUpload(r, "pmSync"));
        StubServer.route("/api/pm_events", r -> Store.insert("pmEvents", payload(r)));
    }

    /**
     * Keeps a captured element, screen or goal of an app ({_id (numeric), app, category, name, ...}) and answers
     * its own paths from then on: its recapture (…/segmentations/{id}) and its screenshot (…/element/{id}).
     */
    public static JSONObject addSegment(JSONObject row) throws Exception {
        String id = row.optString("_id");
        Store.remove("pmSegments", x -> x.optString("_id").equals(id));
        Store.insert("pmSegments", row);
        StubServer.route("/segmentations/" + id, PowerModeApi::segment);
        StubServer.route("/element/" + id, r -> keepUpload(r, "pmScreenshots"));
        return row;
    }

    /** A new author who signs in with this name and password; set "mfa" and "code" for the code step. */
    public static JSONObject newAuthor(String username, String password, String appId) throws Exception {
        return new JSONObject().put("username", username).put("password", password).put("mfa", false)
                .put("account_id", "acc-" + appId).put("app_id", appId).put("role", "").put("is_integrated", true);
    }

    private static String sha512Hex(String s) throws Exception {
        byte[] d = MessageDigest.getInstance("SHA-512").digest(s.getBytes(StandardCharsets.UTF_8));
        StringBuilder b = new StringBuilder();
        for (byte x : d) {
            b.append(String.format("%02x", x));
        }
        return b.toString();
    }

    private static StubServer.Reply refuse(int status, String msg) throws Exception {
        return new StubServer.Reply(status, new JSONObject().put("data", new JSONObject().put("msg", msg)));
    }

    /** Sign-in: name and password (plain, or SHA-512 hex for password version 2), then the code if asked. */
    private static Object auth(StubServer.Request r) throws Exception {
        JSONObject body = payload(r);
        String key = body.optString("x-abbi-key");
        if (body.has("code")) {
            JSONObject challenge = Store.find("pmChallenges", c -> c.optString("key").equals(key));
            if (challenge == null) {
                return refuse(401, "No sign-in to confirm");
            }
            JSONObject user = Store.find("pmUsers", u -> u.optString("username").equals(challenge.optString("username")));
            if (user == null || !String.valueOf(body.opt("code")).equals(user.optString("code"))) {
                return refuse(401, "Wrong code");
            }
            Store.remove("pmChallenges", c -> c == challenge);
            return session(user);
        }
        String username = body.optString("username");
        String password = body.optString("password");
        boolean hashed = "2".equals(body.optString("password_version"));
        JSONObject user = Store.find("pmUsers", u -> u.optString("username").equalsIgnoreCase(username));
        if (user == null) {
            return refuse(401, "Wrong username or password");
        }
        String expected = hashed ? sha512Hex(user.optString("password")) : user.optString("password");
        if (!expected.equals(password)) {
            return refuse(401, "Wrong username or password");
        }
        if (user.optBoolean("mfa")) {
            Store.remove("pmChallenges", c -> c.optString("key").equals(key));
            Store.insert("pmChallenges", new JSONObject().put("key", key).put("username", user.optString("username")));
            String challenge = new JSONObject().put("username", user.optString("username")).toString();
            return new JSONObject().put("mfa", "MFA")
                    .put("b64", Base64.getEncoder().encodeToString(challenge.getBytes(StandardCharsets.UTF_8)));
        }
        return session(user);
    }

    private static JSONObject session(JSONObject user) throws Exception {
        String app = user.optString("app_id");
        String token = UUID.randomUUID().toString() + ".pmt";
        Store.insert("pmSessions", new JSONObject().put("token", token).put("username", user.optString("username")).put("app_id", app));
        JSONObject sdk = new JSONObject()
                .put("app_id", app)
                .put("capture_url", DESIGN + "private/apps/" + app + "/segmentations?qsrc=sdk")
                .put("app_url", DESIGN + "pm/${ROUTE}")
                .put("integration_url", DESIGN + "pm/integrate?app=")
                .put("is_integrated", user.optBoolean("is_integrated", true));
        return new JSONObject().put("token", token)
                .put("user", new JSONObject().put("username", user.optString("username"))
                        .put("account_id", user.optString("account_id")).put("role", user.optString("role")).put("sdk", sdk));
    }

    /** What the SDK sent: its posts carry their fields under "data". */
    static JSONObject payload(StubServer.Request r) {
        JSONObject body = r.json();
        return body.optJSONObject("data") != null ? body.optJSONObject("data") : body;
    }

    /** The session a request carries (header "auth", posted "auth" or query "auth"), or null. */
    static JSONObject sessionOf(StubServer.Request r) {
        String token = r.header("auth");
        if (token == null || token.isEmpty()) {
            token = payload(r).optString("auth", null);
        }
        if (token == null || token.isEmpty()) {
            token = r.query.get("auth");
        }
        final String t = token;
        return t == null ? null : Store.find("pmSessions", s -> s.optString("token").equals(t));
    }

    private static Object whoAmI(StubServer.Request r) throws Exception {
        String token = r.path.substring(r.path.lastIndexOf('/') + 1);
        JSONObject s = Store.find("pmSessions", x -> x.optString("token").equals(token));
        return s == null ? refuse(401, "Unknown session") : new JSONObject().put("user", new JSONObject().put("username", s.optString("username")));
    }

    /**
     * The author's app's captured elements, screens and goals (by the "categories" asked for), or, for a body that is a
     * capture (it has a "category"), the capture saved as a new segment.
     */
    private static Object segmentations(StubServer.Request r) throws Exception {
        JSONObject session = sessionOf(r);
        if (session == null) {
            return refuse(403, "403");
        }
        // The path names the app by its id or by the device's key; the author's session says which app it is.
        String app = session.optString("app_id");
        JSONObject body = payload(r);
        if (body.has("category")) {
            return saveSegment(app, body, null);
        }
        String categories = r.query.getOrDefault("categories", "");
        JSONObject elements = new JSONObject();
        JSONArray views = new JSONArray();
        JSONArray goals = new JSONArray();
        for (JSONObject s : Store.findAll("pmSegments", x -> x.optString("app").equals(app))) {
            String category = s.optString("category");
            if (!categories.contains("\"" + category + "\"")) {
                continue;
            }
            switch (category) {
                case "element":
                    elements.put(s.optString("_id"), new JSONObject().put("id", s.optString("_id")).put("name", s.optString("name"))
                            .put("data", s.optString("data")).put("fe_flags", s.optJSONObject("fe_flags")));
                    break;
                case "view":
                    views.put(new JSONObject().put("id", s.optString("_id")).put("name", s.optString("name")).put("data", s.optString("data")));
                    break;
                case "goal":
                    goals.put(new JSONObject().put("id", s.optString("_id")).put("name", s.optString("name"))
                            .put("type", s.optString("type")).put("enabled", String.valueOf(s.optBoolean("enabled"))));
                    break;
                default:
                    break;
            }
        }
        return new JSONObject().put("data", new JSONArray().put(new JSONObject().put("elements", elements).put("views", views).put("goals", goals)));
    }

    private static JSONObject saveSegment(String app, JSONObject body, String id) throws Exception {
        JSONObject row = new JSONObject(body.toString());
        long next = 1;
        for (JSONObject x : Store.table("pmSegments")) {
            next = Math.max(next, x.optLong("_id") + 1);
        }
        String newId = id != null ? id : String.valueOf(next);
        row.put("_id", newId).put("app", app);
        addSegment(row);
        return new JSONObject().put("_id", newId).put("status", "ok");
    }

    /** A recapture of a saved segment (…/segmentations/{id}). */
    private static Object segment(StubServer.Request r) throws Exception {
        if (sessionOf(r) == null) {
            return refuse(403, "403");
        }
        String id = r.path.substring(r.path.lastIndexOf('/') + 1);
        JSONObject old = Store.find("pmSegments", x -> x.optString("_id").equals(id));
        if (old == null) {
            return refuse(404, "No such element");
        }
        return saveSegment(old.optString("app"), payload(r), id);
    }

    /**
     * The app's campaigns for preview and simulation, or the one whose id ends the path (protected/promotions/{id}, a
     * preview's reload), in the form the SDK's campaign list takes (bodies as SdkApi gives them).
     */
    static Object campaigns(StubServer.Request r) throws Exception {
        if (sessionOf(r) == null) {
            return refuse(403, "403");
        }
        JSONArray list = new JSONArray();
        for (JSONObject c : Store.table("sdkCampaigns")) {
            if (!r.path.endsWith("/protected/promotions") && !r.path.endsWith("/" + c.optString("_id"))) {
                continue;
            }
            list.put(new JSONObject(c.toString()).put("content", SdkApi.body(c)));
        }
        return new JSONObject().put("data", new JSONArray().put(new JSONObject().put("promotions", list)));
    }

    /** A saved campaign edit: the campaign's row gets the content sent. */
    private static Object saveCampaign(StubServer.Request r) throws Exception {
        if (sessionOf(r) == null) {
            return refuse(403, "403");
        }
        JSONObject body = payload(r);
        String id = body.optString("_id", body.optString("promotion_id"));
        JSONObject row = Store.find("sdkCampaigns", c -> c.optString("_id").equals(id));
        if (row == null) {
            return refuse(404, "No such campaign");
        }
        // The SDK sends the edited content Base64-encoded; it is kept decoded, as seeded.
        JSONObject content = body.optJSONObject("content") != null ? body.getJSONObject("content")
                : new JSONObject(new String(Base64.getMimeDecoder().decode(body.optString("content")), StandardCharsets.UTF_8));
        row.put("content", content);
        row.put("revision_id", String.valueOf(Integer.parseInt(row.optString("revision_id", "1")) + 1));
        JSONObject saved = new JSONObject(row.toString()).put("content", SdkApi.body(row));
        return new JSONObject().put("_id", id).put("status", "ok").put("data", new JSONArray().put(saved));
    }

    private static Object labels(StubServer.Request r) throws Exception {
        JSONObject s = sessionOf(r);
        if (s == null) {
            return refuse(403, "403");
        }
        JSONObject all = new JSONObject();
        for (JSONObject l : Store.findAll("pmLabels", x -> x.optString("app").equals(s.optString("app_id")))) {
            all.put(l.optString("id"), new JSONObject().put("name", l.optString("name")).put("color", l.optString("color")));
        }
        return new JSONObject().put("data", new JSONArray().put(new JSONObject().put("campaignLabels", new JSONArray().put(all))));
    }

    private static Object languages(StubServer.Request r) throws Exception {
        JSONObject s = sessionOf(r);
        if (s == null) {
            return refuse(403, "403");
        }
        JSONArray list = new JSONArray();
        for (JSONObject l : Store.findAll("pmLanguages", x -> x.optString("app").equals(s.optString("app_id")))) {
            list.put(new JSONObject().put("name", l.optString("name")).put("url", l.optString("url")));
        }
        return new JSONObject().put("languages", list);
    }

    /** Keeps an upload (screenshot, log file, app sync with its icon) with where it was sent. */
    private static Object keepUpload(StubServer.Request r, String table) throws Exception {
        Store.insert(table, new JSONObject().put("path", r.path).put("query", new JSONObject(r.query))
                .put("auth", r.query.get("auth")).put("bytes", r.body == null ? 0 : r.body.length()));
        return new JSONObject().put("status", "ok");
    }
}
