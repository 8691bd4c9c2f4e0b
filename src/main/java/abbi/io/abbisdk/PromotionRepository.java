/*
 * Fetches power-mode data (promotions, campaign labels, languages, segmentation elements and
 * views, goals) from the SDK's app and API URLs, and posts capture, login and upload results. Each
 * get method builds a URI and wraps the caller's callback in a FetchCallback. It clears the
 * matching shared field and sends the request through sendAuthenticatedRequest. On response, a
 * handle or parse method fills the field or builds a fresh list, and the callback receives it.
 * Parse failures are caught and logged, so callbacks still fire, possibly with empty or partial
 * results.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class PromotionRepository {

    /**
     * Shared result buffers: each get method replaces its field with a new empty instance before
     * sending, and the response handler appends to whatever instance the field holds when the
     * response arrives.
     */
    private ArrayList<WMPromotionObject> promotions = new ArrayList<>();
    private ArrayList<CampaignLabel> labels = new ArrayList<>();
    private HashMap<String, String> languages = new HashMap<>();

    /**
     * Builds one promotion from a campaign entry: the base64 "content" is decoded to JSON, or an
     * empty object if decoding yields null. Campaign metadata is merged in, and the labels,
     * context and revision id are copied across. Returns null when the merge yields null or any
     * step throws.
     */
    public static WMPromotionObject createPromotion(JSONObject p) {
        try {
            JSONObject innerContent = ViewUtils.decodeBase64Json(p.optString("content"));
            if (innerContent == null) {
                innerContent = new JSONObject();
            }

            JSONObject pData = PromotionManager2.copyCampaignMeta(p, innerContent);
            if (pData != null) {
                // These put calls run after the merge, so these three keys take the values from
                // the outer campaign entry even if the decoded content had them too.
                pData.put("campaign_labels", p.optJSONArray("campaign_labels"));
                pData.put("context", p.optJSONObject("context"));
                pData.put("campaign_revision_id", p.optString("revision_id"));
            }

            return pData != null ? WMPromotionObject.promotionWithData(pData) : null;
        } catch (Exception e) {
            Logger.error("failed to create WMPromotionObject " + e.getMessage());
            return null;
        }
    }

    /**
     * Uses the current session's JSON as the POST body, adding auth, the "sdk" source marker and
     * the API key when one is given. If the session gives null, the body is sent as null.
     */
    private void sendAuthenticatedRequest(String uri, String walkMeApiKey, String auth, FetchCallback userCallback) {
        JSONObject userJson;
        userJson = SessionManager.getInstance().toJson();
        if (userJson != null) {
            try {
                userJson.put("auth", auth);
                userJson.put("qsrc", "sdk");
                if (walkMeApiKey != null) {
                    userJson.put("x-abbi-key", walkMeApiKey);
                }
            } catch (Exception e) {
                Logger.error(e.toString());
            }
        }

        AnalyticsManager.getInstance().getEventManager().postWithOptions(userJson, uri, false, userCallback);
    }

    private void handleAllCampaigns(JSONObject jsonResult) {
        try {
            if (jsonResult != null) {
                Logger.debug("==========getAllCampaigns Success.");
                // Promotions are read from the first element of "data". When that element has no
                // "promotions" array, the "data" array itself is used as the list of campaign
                // entries.
                JSONArray items = jsonResult.optJSONArray("data").getJSONObject(0).optJSONArray("promotions");
                if (items == null) {
                    items = jsonResult.optJSONArray("data");
                }

                // Every entry adds one element, null when createPromotion fails, so the list
                // length matches the item count up to the first exception.
                for (int i = 0; i < items.length(); i++) {
                    WMPromotionObject p = createPromotion(items.getJSONObject(i));
                    promotions.add(p);
                }

                // The power-user-mode start event is sent only after the whole array was
                // converted; an exception earlier skips it.
                EventBus.getInstance().send("walkme.sdk.START_POWER_USER_MODE", null);

            } else {
                Logger.error("content promotion of id %s returned empty.");
            }
        } catch (Exception e) {
            Logger.error("===ERR getAllCampaigns " + e.getLocalizedMessage());
        }
    }

    private void handleAllLabels(JSONObject jsonResult) {
        try {
            if (jsonResult != null) {
                Logger.debug("==========getAllLabels Success.");

                JSONArray LabelsArray = jsonResult.optJSONArray("data");
                if (LabelsArray != null) {
                    // Only the first object of the first "campaignLabels" array is read. Each of
                    // its keys becomes one label built from the key and its nested object, which
                    // is null when the value is not an object.
                    JSONArray campaignLabels = LabelsArray.getJSONObject(0).optJSONArray("campaignLabels");

                    if (campaignLabels.length() > 0) {
                        JSONObject uno = campaignLabels.getJSONObject(0);
                        if (uno != null) {
                            Iterator<String> keys = uno.keys();

                            while (keys.hasNext()) {
                                String key = keys.next();
                                CampaignLabel el = new CampaignLabel(key, uno.optJSONObject(key));
                                this.labels.add(el);
                            }
                        }
                    }

                }
            } else {
                Logger.error("content promotion of id %s returned empty.");
            }
        } catch (Exception e) {
            Logger.error("===ERR getAllCampaigns " + e.getLocalizedMessage());
        }
    }

    private void handleAllLanguages(JSONObject jsonResult) {
        try {
            if (jsonResult != null) {
                Logger.debug("==========GetAllLanguages Success.");

                // Builds a name-to-URL map. A repeated name keeps the URL of the last entry, and
                // missing fields map to empty strings through optString.
                JSONArray langArr = jsonResult.optJSONArray("languages");
                if (langArr != null) {
                    for (int i = 0; i < langArr.length(); i++) {
                        JSONObject newLang = (JSONObject)langArr.get(i);
                        if (newLang != null){
                            this.languages.put(newLang.optString("name"), newLang.optString("url"));
                        }
                    }
                }
            } else {
                Logger.error("languages returned empty.");
            }
        } catch (Exception e) {
            Logger.error("===ERR getAllLanguages " + e.getLocalizedMessage());
        }
    }

    /**
     * Returns one CampaignItem per key of the "elements" object in the first data entry. The order
     * follows org.json key iteration. On any failure the items added so far are returned, never
     * null.
     */
    private List<CampaignItem> parseElements(JSONObject jsonResult) {
        List<CampaignItem> target = new LinkedList<>();
        try {
            JSONObject elements = jsonResult.optJSONArray("data").optJSONObject(0).optJSONObject("elements");
            if (elements != null) {
                Iterator<String> keys = elements.keys();
                while (keys.hasNext()) {
                    String elementKey = keys.next();
                    JSONObject eJson = elements.optJSONObject(elementKey);
                    target.add(new CampaignItem(eJson));
                }
            }
        } catch (Exception e) {
            Logger.error(e.toString());
        }

        return target;
    }

    /**
     * Maps each view entry to a PathInfo: "id" becomes the path key, "name" the screen name and
     * "data" the view name. Returns an empty list when "views" is absent or empty.
     */
    private List<PathInfo> parseViews(JSONObject jsonResult) {
        List<PathInfo> target = new LinkedList<>();
        try {
            JSONArray jaViews = jsonResult.optJSONArray("data").optJSONObject(0).optJSONArray("views");

            if (jaViews != null && jaViews.length() != 0) {
                for (int i = 0; i < jaViews.length(); i++) {
                    PathInfo tmpScreen = new PathInfo();
                    tmpScreen.setPathKey(jaViews.optJSONObject(i).optString("id"));
                    tmpScreen.setScreenName(jaViews.optJSONObject(i).optString("name"));
                    tmpScreen.setViewName(jaViews.optJSONObject(i).optString("data"));
                    target.add(tmpScreen);
                }
            }
        } catch (Exception e) {
            Logger.error("Can't add screensObject object from JSON - " + e.getMessage());
        }
        return target;
    }


    public void checkWhoAmI(final WhoAmICallback callback, String auth) {
        // The auth value goes into both the path and the query string. The response body is never
        // read: a success only triggers onRefresh and an error triggers onFinish.
        String uri = AnalyticsManager.getInstance().getEventManager().getAppUrl() + "private/whoAmI/" + auth + "?auth=" + auth;
        AnalyticsManager.getInstance().getEventManager().get(null, uri, false, new FetchCallback() {
            @Override
            public void onError(JSONObject response, Error error) {
                callback.onFinish();
            }

            @Override
            public void onResponse(JSONObject response, Map<String, List<String>> headers) {
                callback.onRefresh();
            }
        });
    }

    public void uploadFile(String fullUrl, File fileToUpload, String fileKey, String desc) {
        if (fullUrl != null && fileToUpload != null) {
            AnalyticsManager.getInstance().getEventManager().sendLogs(fullUrl, fileToUpload, fileKey, desc);
        }
    }

    public void getSegmentations(String app, String auth, final SegmentsCallback callback) {
        // A null app becomes an empty path segment. The categories query asks for element and view
        // segmentations, which parseElements and parseViews then read from the same response.
        String uri = AnalyticsManager.getInstance().getEventManager().getAppUrl() + "private" + "/apps/" + (app == null ? "" : app) + "/segmentations?qsrc=sdk&categories=%5B%22element%22,%22view%22%5D";

        FetchCallback userCallback = new FetchCallback() {
            @Override
            public void onError(JSONObject response, Error error) {
                Logger.debug("getPromotions httpCallCompletedWithOk");
                callback.onError(error);
            }

            @Override
            public void onResponse(JSONObject response, Map<String, List<String>> headers) {
                Logger.debug("getPromotions httpCallCompletedWithOk");

                List<CampaignItem> elements = parseElements(response);
                List<PathInfo> views = parseViews(response);

                callback.onSegmentsLoaded(elements, views);
            }
        };

        // reset all campaigns.
        this.promotions = new ArrayList<>();
        // No API key is sent here, unlike the label, language and promotion requests, which pass
        // app as the key.
        sendAuthenticatedRequest(uri, null, auth, userCallback);
    }

    public void getGoals(String app, String auth, final GoalsCallback callback) {
        // Same segmentation endpoint as getSegmentations but restricted to goals; here a null app
        // is concatenated as the text "null".
        String uri = AnalyticsManager.getInstance().getEventManager().getAppUrl() + "private" + "/apps/" + app + "/segmentations?qsrc=sdk&categories=%5B%22goal%22%5D";

        FetchCallback userCallback = new FetchCallback() {
            @Override
            public void onError(JSONObject response, Error error) {
                Logger.debug("getPromotions httpCallCompletedWithOk");
                callback.onError(error);
            }

            @Override
            public void onResponse(JSONObject response, Map<String, List<String>> headers) {
                Logger.debug("getPromotions httpCallCompletedWithOk");

                List<GoalJson> goals = parseGoals(response);

                callback.onGoalsLoaded(goals);
            }
        };

        // reset all campaigns.
        this.promotions = new ArrayList<>();
        sendAuthenticatedRequest(uri, null, auth, userCallback);
    }

    /**
     * Requests all campaign labels.
     */
    public void getLabels(String app, String auth, final LabelsCallback callback) {
        // The app argument is not part of the URI; it is sent as the API key in the body.
        String uri = AnalyticsManager.getInstance().getEventManager().getApiUrl() + "protected" + "/campaignlabels";

        FetchCallback userCallback = new FetchCallback() {
            @Override
            public void onError(JSONObject response, Error error) {
                callback.onError();
            }

            @Override
            public void onResponse(JSONObject response, Map<String, List<String>> headers) {
                Logger.debug("getLabels httpCallCompletedWithOk");

                handleAllLabels(response);

                // Passes the shared field itself, so a getLabels call made before this response
                // arrives replaces the list that this callback hands over.
                callback.onLabelsLoaded(labels);
            }
        };
        // reset all labels.
        this.labels = new ArrayList<>();
        sendAuthenticatedRequest(uri, app, auth, userCallback);
    }

    /**
     * Requests all available languages.
     */
    public void getLanguages(String app, String auth, final LanguagesCallback callback) {
        // The response is expected to carry a top-level "languages" array, read by
        // handleAllLanguages.
        String uri = AnalyticsManager.getInstance().getEventManager().getApiUrl() + "protected" + "/languages";

        FetchCallback userCallback = new FetchCallback() {
            @Override
            public void onError(JSONObject response, Error error) {
                callback.onError(error);
            }

            @Override
            public void onResponse(JSONObject response, Map<String, List<String>> headers) {
                Logger.debug("getLanguages httpCallCompletedWithOk");

                handleAllLanguages(response);

                callback.onLanguagesLoaded(languages);
            }
        };
        // reset all languages.
        this.languages = new HashMap<>();
        // As with labels, the callback receives the shared map, so overlapping calls share results
        // through the field.
        sendAuthenticatedRequest(uri, app, auth, userCallback);
    }

    /**
     * Requests the promotions, or the one given by appId when it is set.
     */
    public void getPromotions(String appId, String app, String auth, final PromotionsCallback callback) {
        // With appId "42" the path ends in "protected/promotions/42". Without it, the whole
        // promotions collection is requested.
        StringBuilder sb = new StringBuilder();
        sb.append(AnalyticsManager.getInstance().getEventManager().getApiUrl()).append("protected").append("/promotions");
        if (appId != null) {
            sb.append("/").append(appId);
        }
        String uri = sb.toString();

        FetchCallback userCallback = new FetchCallback() {
            @Override
            public void onError(JSONObject response, Error error) {
                callback.onError(error);
            }

            @Override
            public void onResponse(JSONObject response, Map<String, List<String>> headers) {
                Logger.debug("getPromotions httpCallCompletedWithOk");

                // The handler appends into the list created just before the request, so the
                // callback sees only this response's promotions unless another request reset the
                // field meanwhile.
                handleAllCampaigns(response);

                callback.onPromotionsLoaded(promotions);
            }
        };
        // reset all campaigns.
        this.promotions = new ArrayList<>();
        sendAuthenticatedRequest(uri, app, auth, userCallback);
    }

    public void sendCaptureResult(final String uri, final JSONObject jsonPayload, final CaptureCallback callback) {
        // The payload goes to the given URI as is. Success and failure are forwarded to the
        // callback unchanged.
        AnalyticsManager.getInstance().getEventManager().post2((Object) jsonPayload, uri, new FetchCallback() {
            @Override
            public void onError(JSONObject response, Error error) {
                Logger.error("sendCaptureResult FAILED");
                callback.onError(error);
            }

            @Override
            public void onResponse(JSONObject response, Map<String, List<String>> headers) {
                Logger.debug("sendCaptureResult Success");
                callback.onResult(response);
            }
        });
    }

    /**
     * Uploads the given bytes to the given url.
     *
     * @param fullUrl      the target uri.
     * @param bytes        the content to upload.
     */
    public void uploadBytes(String fullUrl, byte[] bytes, String name, String multipartKey, String method) {
        if (fullUrl != null && bytes != null) {
            AnalyticsManager.getInstance().getEventManager().uploadScreenshot(fullUrl, ViewUtils.decodeBitmap(bytes), name, multipartKey, method);
        }
    }

    /**
     * Posts login credentials to auth_url when given, otherwise to the app URL plus "auth", and
     * reports the server's message on failure.
     */
    public void powerModeLogin(JSONObject jsonPayload, final CaptureCallback callback, String auth_url) {
        String uri;
        String authUri = AnalyticsManager.getInstance().getEventManager().getAppUrl() + "auth";

        // Use the given url when there is one.
        if (auth_url == null) {
            uri = authUri;
        } else {
            uri = auth_url;
        }

        AnalyticsManager.getInstance().getEventManager().postWithOptions((Object) jsonPayload, uri, true, new FetchCallback() {
            @Override
            public void onError(JSONObject response, Error error) {
                Logger.error("getPowerModeLogin FAILED");
                // The error message depends on the response: no response gives "". A response
                // without "data" keeps "connection failed please try again" because the null
                // access throws and is swallowed. A "data" object without "msg" gives "" from
                // optString.
                String msg = "";
                if (response != null) {
                    try {
                        msg = "connection failed please try again";
                        JSONObject data = response.optJSONObject("data");
                        msg = data.optString("msg");
                    } catch (Exception e) {

                    }
                }
                callback.onError(new Error(msg));
            }

            @Override
            public void onResponse(JSONObject response, Map<String, List<String>> headers) {
                Logger.debug("getPowerModeLogin Success");
                callback.onResult(response);
            }
        });
    }

    /**
     * Builds a GoalJson for each entry of "goals" in the first data entry. The enabled flag is
     * true only when the value's string form equals "true" ignoring case, so a boolean true or the
     * string "TRUE" counts and a missing value gives false.
     */
    public List<GoalJson> parseGoals(JSONObject jsonResult) {
        List<GoalJson> goals = new LinkedList<>();
        try {
            JSONArray array = jsonResult.optJSONArray("data").optJSONObject(0).optJSONArray("goals");
            if (array != null && array.length() != 0) {
                for (int i = 0; i < array.length(); i++) {
                    GoalJson goal = new GoalJson();
                    goal.setId(array.optJSONObject(i).optString("id"));
                    goal.setName(array.optJSONObject(i).optString("name"));
                    goal.setType(array.optJSONObject(i).optString("type"));
                    goal.setEnabled(Boolean.parseBoolean(array.optJSONObject(i).optString("enabled")));
                    goals.add(goal);
                }
            }
        } catch (Exception e) {
            Logger.error("Can't add screensObject object from JSON - " + e.getMessage());
        }
        return goals;
    }

    public void sendReCaptureResult(final String uri, final JSONObject jsonPayload, final CaptureCallback callback) {
        AnalyticsManager.getInstance().getEventManager().post2(jsonPayload, uri, new FetchCallback() {
            @Override
            public void onError(JSONObject response, Error error) {
                Logger.error("sendReCaptureResult FAILED");
                callback.onError(error);
            }

            @Override
            public void onResponse(JSONObject response, Map<String, List<String>> headers) {
                Logger.debug("sendReCaptureResult Success");
                // A successful HTTP reply whose body has status 101 is reported as an error with
                // message "101"; any other body, including null, goes to onResult.
                if (response != null && response.optInt("status") == 101) {
                    callback.onError(new Error("101"));
                } else {
                    callback.onResult(response);
                }
            }
        });
    }

    public void sendPromotionResult(final String uri, final JSONObject jsonPayload, final CaptureCallback callback) {
        // Every occurrence of "segmentations" is replaced, so ".../apps/a/segmentations/7" is
        // posted to ".../apps/a/promotions/7".
        String miscUri = uri.replace("segmentations", "promotions");
        AnalyticsManager.getInstance().getEventManager().post2(jsonPayload, miscUri, new FetchCallback() {
            @Override
            public void onError(JSONObject response, Error error) {
                Logger.error("sendCaptureResult FAILED");
                callback.onError(error);
            }

            @Override
            public void onResponse(JSONObject response, Map<String, List<String>> headers) {
                Logger.debug("sendCaptureResult Success");
                callback.onResult(response);
            }
        });
    }

    /**
     * Receives only the outcome of checkWhoAmI: onRefresh after a response and onFinish after an
     * error.
     */
    public interface WhoAmICallback {
        public void onRefresh();
        public void onFinish();
    }

    public interface SegmentsCallback {
        public void onSegmentsLoaded(List<CampaignItem> elements, List<PathInfo> views);
        public void onError(Error error);
    }

    public interface GoalsCallback {
        public void onGoalsLoaded(List<GoalJson> goals);
        public void onError(Error error);
    }

    public interface PromotionsCallback {
        public void onPromotionsLoaded(ArrayList<WMPromotionObject> promotions);
        public void onError(Error error);
    }

    /**
     * Unlike the other callbacks, its error method takes no Error, so the failure detail from the
     * request is dropped.
     */
    public interface LabelsCallback {
        public void onLabelsLoaded(ArrayList<CampaignLabel> labels);
        public void onError();
    }

    public interface LanguagesCallback {
        public void onLanguagesLoaded(HashMap<String, String> languages);
        public void onError(Error error);
    }

    public interface CaptureCallback {
        public void onResult(JSONObject response);
        public void onError(Error error);
    }


}
