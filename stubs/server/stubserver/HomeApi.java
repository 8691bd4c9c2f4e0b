/*
 * Stand-in server paths for the app's home part (see StubServer): the home dashboard, banners, the update
 * check, notification dismissal, contact us, feedback and the maintenance survey. Every answer is built from
 * the Store tables below; what a call saves or removes is what the next call reads.
 *
 *   notifications      {psnId, module, ...the module's own fields}   one home module (row) per entry
 *   announcements      {corpCode, content, resourceLinkText, type}   premium banners
 *   customLinks        {corpCode, displayName, mobileUrl}            premium links (same answer)
 *   appVersions        {app_version, force_app_date}                  the newest row is served
 *   vehicles           {psnId, spinAssetId, astId, assetId, clientNumber, make, model, nmpl, modelYear, unitNo}
 *   contacts           {corpCode, generalContactInfo1, generalContactNumber1, emailId, phoneNumber}
 *   contactCategories  {corpCode, categoryName, emailId, phoneNumber}
 *   feedbackQuestions  {dialectCode, questionId, questionText, feedbackAnswersList}
 *   feedback           stored feedback submissions (the request body)
 *   maintenanceSurveys {psnId, dealerId, shopName, visitDate, latitude, longitude, vmamaintOrdNo, ...} pending
 *   surveyAnswers      stored survey answers (the request body)
 */
package stubserver;

import static stubserver.Store.same;
import static stubserver.Store.without;
import static stubserver.StubServer.missing;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

final class HomeApi {

    private HomeApi() {
    }

    static void register() {
        StubServer.route("/data/driver/home", HomeApi::driverHome);
        StubServer.route("/data/premium/getPremiumHomeData", HomeApi::premiumHomeData);
        StubServer.route("/data/personalize/forceDownloadAndriodContent", HomeApi::appVersion);
        StubServer.route("/data/vehicle/duplicate/registration/getUnitDetails", HomeApi::unitDetails);
        StubServer.route("/app/personalize/dismissNotification", HomeApi::dismissNotification);
        StubServer.route("/data/premium/getContactInfoData", HomeApi::premiumContacts);
        StubServer.route("/data/personalize/contactData", HomeApi::contacts);
        StubServer.route("/data/personalize/getFeeedbackQue", HomeApi::feedbackQuestions);
        StubServer.route("/app/personalize/storeFeeedback", HomeApi::storeFeedback);
        StubServer.route("/personalize/getMaintenanceServeyInformation", HomeApi::surveys);
        StubServer.route("/app/personalize/submitSurvey", HomeApi::submitSurvey);
    }

    /** Each of the person's stored modules, keyed by module name (and a number when a module repeats). */
    private static Object driverHome(StubServer.Request req) throws Exception {
        String psnId = req.param("psnId");
        if (psnId == null || psnId.isEmpty()) {
            return missing("psnId");
        }
        JSONObject out = new JSONObject();
        for (JSONObject row : Store.findAll("notifications", r -> same(r, "psnId", psnId))) {
            String key = row.optString("module");
            for (int i = 2; out.has(key); i++) {
                key = row.optString("module") + i;
            }
            out.put(key, without(row, "psnId"));
        }
        return out;
    }

    private static Object premiumHomeData(StubServer.Request req) throws Exception {
        String corpCode = req.param("corpCode");
        JSONArray list = new JSONArray();
        for (JSONObject row : Store.findAll("announcements", r -> same(r, "corpCode", corpCode))) {
            list.put(without(row, "corpCode"));
        }
        JSONArray links = new JSONArray();
        for (JSONObject row : Store.findAll("customLinks", r -> same(r, "corpCode", corpCode))) {
            links.put(without(row, "corpCode"));
        }
        return new JSONObject().put("annoucements", new JSONObject().put("annoucements", list))
                .put("customLinks", new JSONObject().put("link", links));
    }

    private static Object appVersion(StubServer.Request req) throws Exception {
        List<JSONObject> versions = Store.table("appVersions");
        if (versions.isEmpty()) {
            return new StubServer.Reply(404, new JSONObject().put("message", "No app content published"));
        }
        return versions.get(versions.size() - 1);
    }

    private static Object unitDetails(StubServer.Request req) throws Exception {
        String spinAssetId = req.query.get("spinAssetId");
        JSONArray out = new JSONArray();
        for (JSONObject row : Store.findAll("vehicles", r -> same(r, "spinAssetId", spinAssetId))) {
            out.put(new JSONObject().put("astId", row.optString("astId")).put("unitNo", row.optString("unitNo")));
        }
        return out.toString();
    }

    /** Removes the person's stored modules of the dismissed type; a later home call no longer lists them. */
    private static Object dismissNotification(StubServer.Request req) throws Exception {
        String psnId = req.param("psnId");
        String type = req.param("notificationType");
        if (psnId == null || psnId.isEmpty() || type == null || type.isEmpty()) {
            return missing("psnId and notificationType");
        }
        boolean removed = Store.remove("notifications", r -> same(r, "psnId", psnId) && same(r, "module", type));
        return new JSONObject().put("Status", removed).put("notificationType", type);
    }

    private static JSONArray vehiclesOf(String psnId) throws Exception {
        JSONArray list = new JSONArray();
        for (JSONObject row : Store.findAll("vehicles", r -> same(r, "psnId", psnId))) {
            list.put(without(row, "psnId", "spinAssetId", "astId"));
        }
        return list;
    }

    private static Object premiumContacts(StubServer.Request req) throws Exception {
        String corpCode = req.param("corpCode");
        JSONObject contact = Store.find("contacts", r -> same(r, "corpCode", corpCode));
        JSONObject info = contact == null ? new JSONObject() : without(contact, "corpCode");
        JSONArray categories = new JSONArray();
        for (JSONObject row : Store.findAll("contactCategories", r -> same(r, "corpCode", corpCode))) {
            categories.put(without(row, "corpCode"));
        }
        info.put("categoryContactInfoList", categories);
        return new JSONObject().put("contactInfo", info).put("vehicalDetaillist", vehiclesOf(req.param("psnId")));
    }

    private static Object contacts(StubServer.Request req) throws Exception {
        String corpCode = req.param("corpCode");
        JSONObject out = new JSONObject();
        JSONObject contact = Store.find("contacts", r -> same(r, "corpCode", corpCode));
        if (contact != null) {
            out.put("contactInfo", new JSONObject()
                    .put("generalContactInfo1", contact.optString("generalContactInfo1"))
                    .put("generalContactNumber1", contact.optString("generalContactNumber1")));
        }
        JSONArray vehicles = vehiclesOf(req.param("psnId"));
        if (vehicles.length() > 0) {
            out.put("vehicalDetaillist", vehicles);
        }
        return out;
    }

    /** Questions for the asked dialect; rows stored without a dialect serve every dialect. */
    private static Object feedbackQuestions(StubServer.Request req) throws Exception {
        String dialect = req.param("dialectCode");
        JSONArray list = new JSONArray();
        for (JSONObject row : Store.findAll("feedbackQuestions",
                r -> !r.has("dialectCode") || same(r, "dialectCode", dialect))) {
            list.put(without(row, "dialectCode"));
        }
        return new JSONObject().put("response", list).toString();
    }

    /** Stores one submission; one without any answer is refused. */
    private static Object storeFeedback(StubServer.Request req) throws Exception {
        JSONObject body = req.json();
        JSONArray answers = body.optJSONArray("feedbackQueAnsIdList");
        boolean answered = false;
        for (int i = 0; answers != null && i < answers.length(); i++) {
            JSONObject a = answers.getJSONObject(i);
            answered |= !"0".equals(a.optString("ansId")) || !a.optString("ansTxt").isEmpty();
        }
        if (!answered || body.optString("personId").isEmpty()) {
            return missing("An answer");
        }
        Store.insert("feedback", body);
        return new JSONObject().put("Status", true).toString();
    }

    private static Object surveys(StubServer.Request req) throws Exception {
        String psnId = req.param("psnId");
        JSONArray list = new JSONArray();
        for (JSONObject row : Store.findAll("maintenanceSurveys", r -> same(r, "psnId", psnId))) {
            list.put(without(row, "psnId"));
        }
        return new JSONObject().put("surveyRequired", list.length() > 0).put("maintenanceSurvey", list);
    }

    /** Stores the answer and takes the survey off the person's pending list; an unknown survey gets Status false. */
    private static Object submitSurvey(StubServer.Request req) throws Exception {
        JSONObject body = req.json();
        String psnId = body.optString("psnId");
        String order = body.optString("vmamaintOrdNo");
        boolean removed = Store.remove("maintenanceSurveys", r -> same(r, "psnId", psnId) && same(r, "vmamaintOrdNo", order));
        if (removed) {
            Store.insert("surveyAnswers", body);
        }
        return new JSONObject().put("Status", removed);
    }
}
