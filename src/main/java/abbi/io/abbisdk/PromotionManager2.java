/*
 * Builds the in-memory campaign catalogue for a session from a server response and keeps it for
 * lookups. The constructor keeps campaigns that pass local eligibility checks or carry an API
 * trigger key. It then loads each one's content, either from the stored content cache (when
 * offline or when the revision is unchanged) or from the server. Each loaded campaign goes into a
 * launcher, happy-moment or static list, is indexed by id and event name, and is scanned for links
 * to other campaigns, which are fetched recursively with a shared set of visited ids. fetchedCount
 * tracks finished campaigns; when it equals campaigns.size(), the lists are sorted by priority,
 * pending content is persisted and the config is applied through PromotionDataManager.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.ModeTypes.ExperienceType;
import abbi.io.abbisdk.ModeTypes.TriggerMode;
import abbi.io.abbisdk.PromptConfig.PromptType;
import abbi.io.abbisdk.model.WMPromotionObject;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PromotionManager2 {

    /**
     * Built from the response's __ctx__ object and left null when that object is missing; the null
     * checks in applyConfigValue, applyContextIdentity, the error callback and the completion step
     * rely on that.
     */
    private AppConfig context;
    /**
     * Every campaign loaded through handlePromotionContent, grouped by its event name in load
     * order; linked promotions fetched through links are not added here.
     */
    private Map<String, List<WMPromotionObject>> promotionsByEvent = new HashMap<>();
    /**
     * Lookup by id for top-level campaigns and for every linked promotion fetched while resolving
     * links, so it can hold ids that appear in no trigger list.
     */
    private android.support.v4.util.LongSparseArray<WMPromotionObject> promotionsById = new android.support.v4.util.LongSparseArray<>();
    /**
     * URI statistics built once in the constructor; each key's list never holds two equal
     * PromotionWeight entries, because addUriStatistic checks contains first.
     */
    private android.support.v4.util.LongSparseArray<List<PromotionWeight>> uriStatisticsById = new android.support.v4.util.LongSparseArray<>();
    /**
     * Happy-moment campaigns that were below their capping limit when loaded; sorted by descending
     * priority once every campaign has finished loading.
     */
    private List<WMPromotionObject> happyMomentPromotions = Collections.synchronizedList(new ArrayList<WMPromotionObject>());
    private List<WMPromotionObject> staticPromotions = Collections.synchronizedList(new ArrayList<WMPromotionObject>());
    /**
     * Launcher campaigns, each added at most once (by equals) while loading; removeLaunchPromotion
     * takes entries out again.
     */
    private List<WMPromotionObject> launcherPromotions = Collections.synchronizedList(new ArrayList<WMPromotionObject>());
    /**
     * Number of top-level campaigns whose loading finished, successfully or not; reaching
     * campaigns.size() triggers the completion steps in handlePromotionContent or in the error
     * callback.
     */
    private AtomicInteger fetchedCount = new AtomicInteger();
    /**
     * Raw content objects waiting to be written to PROMOTION_CONTENT; saveOfflinePromotions drains
     * it except in error state.
     */
    private List<JSONObject> promotionDataToSave = new ArrayList<>();

    /**
     * Maps a whole map of onboarding item uuid to completion goal onto the owning campaign id, so
     * a lookup by key needs an equal map.
     */
    private final Map<Map<String, String>, Long> onboardingGoalIds = new HashMap<>();

    /**
     * The campaigns actually loaded after filtering and merging; its size is the completion target
     * compared with fetchedCount.
     */
    private List<JSONObject> campaigns =  new ArrayList<>();

    /**
     * Builds the promotion state from a server response: meta and content cached by
     * PersistentStorage feed the cache paths, and any exception here is only logged, leaving
     * whatever state was built so far.
     */
    PromotionManager2(JSONObject data, boolean isOffline) {

        try {

            // Both caches are read before any loading, so later revision comparisons use the
            // stored state. PROMOTION_DATA is read as a campaign array under "*" with ids and
            // revision ids, and PROMOTION_CONTENT as content objects keyed by campaign id.
            JSONObject promotionsMetaData = PersistentStorage.getInstance()
                    .getJsonFromFile("PROMOTION_DATA");
            JSONObject promotionsContentFromFile = PersistentStorage.getInstance()
                    .getJsonFromFile("PROMOTION_CONTENT");

            // getJSONObject throws when __ctx__ is absent, which skips all loading and leaves
            // context null.
            JSONObject ctx = data.getJSONObject("__ctx__");
            context = new AppConfig(ctx);
            // Both apply steps read context, so they must follow its construction.
            this.applyContextIdentity();
            this.applyConfigValue();

            // optJSONArray returns null when "*" is absent or not an array; in that case only the
            // data-fetched event is sent.
            JSONArray responseCampaigns = data.optJSONArray("*");

            if (responseCampaigns != null) {
                List<JSONObject> allCampaigns = new ArrayList<>();

                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append("List of campaigns received:\n");

                for (int i = 0; i < responseCampaigns.length(); i++) {
                    JSONObject campaign = responseCampaigns.getJSONObject(i);
                    stringBuilder.append(describeCampaign(i, campaign));
                    allCampaigns.add(campaign);
                }
                if(!allCampaigns.isEmpty())
                    Logger.info(stringBuilder.toString());

                // Campaigns with a trigger key skip the eligibility checks: they are merged back
                // in even when filterEligibleCampaigns drops them.
                List<JSONObject> campaignsFilter = filterEligibleCampaigns(allCampaigns);
                List<JSONObject> campaignsWithKey = filterWithTriggerKey(allCampaigns);
                campaigns = mergeCampaigns(campaignsFilter, campaignsWithKey);

                // With nothing to load no fetch ever completes, so the data-fetched event is sent
                // directly.
                if(campaigns.isEmpty()){
                    notifyDataFetched();
                } else {
                    // Offline outside error state, content comes only from the stored cache;
                    // otherwise each campaign is compared with its cached revision and requested
                    // from the server when it differs.
                    if (isOffline && !SdkStateManager.getInstance().isErrorState())
                        processCampaigns(campaigns, promotionsContentFromFile);
                    else
                        processCampaigns(campaigns, promotionsMetaData, promotionsContentFromFile);
                }

                // let's collect statistical data for each URI defined for the happy moments
                List<PromotionWeight> uriStatistics = buildUriStatistics(data);
                // Each statistic is filed under the value its getIndex returns.
                for (PromotionWeight stat : uriStatistics) {
                    addUriStatistic(stat.getIndex(), stat);
                }

                // Receives all campaigns sent by the server, not only the loaded ones, so an
                // onboarding attribute is kept while its campaign is still sent, even if it was
                // filtered out.
                removeStaleOnboardingAttributes(allCampaigns);
            } else {
                notifyDataFetched();
            }

        } catch (Exception ex) {
            Logger.error("failed to get data " + ex.getMessage());
        }
    }

    /**
     * Produces one log line per campaign plus optional lines for a previous-session view and
     * clicked CTAs. Example: index 0, _id 42, cap -1, no key, no priority and 3 impressions gives
     * "1. \tCampaign 42 with unlimited impressions with priority 1 was seen 3 times".
     */
    private String describeCampaign(int index, JSONObject campaign) {
        StringBuilder stringBuilder = new StringBuilder();
        // optLong gives 0 when _id is missing; a cap of -1 is reported as unlimited and a missing
        // cap counts as 1.
        Long promotionId = campaign.optLong("_id");
        int cap = campaign.optInt("cap", 1);
        String impressionLimitStmt = (cap == -1) ? "unlimited impressions"
                : "impression limit " + cap;
        stringBuilder.append(index + 1).append(". \tCampaign ")
                     .append(promotionId)
                     .append(" with ")
                     .append(impressionLimitStmt);
        String triggerKey = campaign.optString("key");
        stringBuilder.append(TextUtils.isEmpty(triggerKey) ? "" : " with API trigger key " + triggerKey);
        stringBuilder.append(" with priority " + campaign.optInt("priority", 1));
        int displayCount = SdkPreferences.getInstance().getImpressions(promotionId);
        stringBuilder.append(" was seen ").append(displayCount).append(" times\n");

        if(AnalyticsManager.getInstance().hasPromoNotSeenSince(promotionId)) {
            stringBuilder.append("\tCampaign ");
            stringBuilder.append(promotionId);
            stringBuilder.append(" was seen in a previous session\n");
        }
        ArrayList<String> clickedCtas = CtaTracker.getInstance().getClickedCtas(promotionId);
        if(!clickedCtas.isEmpty()) {
            stringBuilder.append("\tCampaign ");
            stringBuilder.append(promotionId);
            stringBuilder.append(" was interacted by these CTAs: ");
            stringBuilder.append(clickedCtas);
            stringBuilder.append("\n");
        }
        return stringBuilder.toString();
    }

    /**
     * optString returns an empty string for a missing key, so only campaigns with a non-empty key
     * are kept.
     */
    private List<JSONObject> filterWithTriggerKey(List<JSONObject> campaigns) {
        List<JSONObject> campaignsFilter = new ArrayList<>();
        for(JSONObject campaign : campaigns) {
            String triggerKey = campaign.optString("key");
            if(!TextUtils.isEmpty(triggerKey)) {
                campaignsFilter.add(campaign);
            }
        }
        return campaignsFilter;
    }

    /**
     * JSONObject does not override equals, so the set removes duplicates by instance; this works
     * because both lists hold the same instances from allCampaigns. The resulting order follows
     * the HashSet, not the server, and priority order is restored later by sortByPriority.
     */
    private List<JSONObject> mergeCampaigns(List<JSONObject> campaignsFilter, List<JSONObject> campaignsWithKey) {
        Set<JSONObject> uniqueCampaign = new HashSet<>();
        uniqueCampaign.addAll(campaignsFilter);
        uniqueCampaign.addAll(campaignsWithKey);
        return new ArrayList<>(uniqueCampaign);
    }

    /**
     * For each happy-moment campaign, the response is read under its id as an object whose
     * property names are URIs; each URI's ctr and median (NaN when missing) become one
     * PromotionWeight with the campaign's priority. The loop stops at the first happy-moment
     * campaign that has no entry, so later ones get no statistics, while a failure inside one
     * campaign is logged and the loop continues.
     */
    private List<PromotionWeight> buildUriStatistics(JSONObject promotionData) {
        List<PromotionWeight> uriStatList = new LinkedList<>();

        for (WMPromotionObject promotion : happyMomentPromotions) {
            try {
                String promotionId = "" + promotion.getPromotionId();
                JSONObject promotionStat = promotionData.optJSONObject(promotionId);

                if (promotionStat != null) {
                    Iterator<String> iterator = promotionStat.keys();

                    while(iterator.hasNext()) {
                        String uri = iterator.next();
                        JSONObject statData = promotionStat.getJSONObject(uri);

                        if (statData != null) {
                            double uriCTR = statData.optDouble("ctr");
                            double uriMedian = statData.optDouble("median");

                            uriStatList.add(new PromotionWeight(
                                    uri,
                                    uriCTR,
                                    uriMedian,
                                    promotion.getPriority()
                            ));
                        }
                    }
                } else {
                    break;
                }
            } catch (Exception e) {
                Logger.error("===ERR generateURIStaticalList : " + e.getLocalizedMessage());
            }
        }
        return uriStatList;
    }

    /**
     * Returns the named child object, or null when the source is null or the value is missing or
     * not an object.
     */
    private JSONObject getNestedObject(String key, JSONObject source)
    {
        if (source != null)
        {
            try
            {
                return source.optJSONObject(key);
            }
            catch (Exception e)
            {
                Logger.error(e.getLocalizedMessage());
            }
        }
        return null;
    }

    /**
     * Insert the promotion meta data into the promotion object.
     */
    public static JSONObject copyCampaignMeta(JSONObject promotionMetaData, JSONObject promotionData) {
        try {

            // Scalar fields are always overwritten from the metadata, taking optX defaults (0,
            // empty string, false) when a field is missing. The content object is changed in place
            // and returned; null means a put failed.
            promotionData.put("cap", promotionMetaData.optInt("cap"));
            promotionData.put("priority", promotionMetaData.optInt("priority"));
            promotionData.put("trigger", promotionMetaData.optInt("trigger"));
            promotionData.put("type", promotionMetaData.optInt("type"));
            promotionData.put("_id", promotionMetaData.optLong("_id"));
            promotionData.put("name", promotionMetaData.optString("name"));
            promotionData.put("enabled", promotionMetaData.optBoolean("enabled"));

            // Content actions take precedence: metadata actions are copied only when the content
            // has none.
            if (promotionData.optJSONArray("actions") == null)
            {
                promotionData.put("actions", promotionMetaData.optJSONArray("actions"));
            }

            // The three objects below are copied only when the metadata has them, so content
            // values survive when metadata lacks them.
            if(promotionMetaData.optJSONObject("steps_filter") != null)
                promotionData.put("steps_filter", promotionMetaData.optJSONObject("steps_filter"));

            if(promotionMetaData.optJSONObject("start_point") != null)
                promotionData.put("start_point", promotionMetaData.optJSONObject("start_point"));

            if(promotionMetaData.optJSONObject("elements") != null)
                promotionData.put("elements", promotionMetaData.optJSONObject("elements"));


            return promotionData;

        } catch (JSONException e) {
            Logger.error("Problem inserting promotion meta data to promotion object: " + e.getMessage());
       }
        return null;
    }

    /**
     * Only a group of type onboarding-list is handled: each direct child of type
     * onboarding-list-item adds its uuid with its completionGoal, empty when absent. Children are
     * cast to WidgetGroup, so a plain element child throws and the failure is only logged, leaving
     * the goal map unregistered.
     */
    @SuppressLint("DefaultLocale")
    private void collectOnboardingGoal(final long promoId, MessageElement element) {
        try {
            if (element instanceof WidgetGroup) {
                String type = ((WidgetGroup) element).getGroupType();
                if (type != null && type.equals("onboarding-list")) {

                    List<MessageElement> elements = ((WidgetGroup) element).getWidgets();
                    Map<String, String> onBoardingMap = new HashMap<>();

                    if (elements != null) {
                        for (MessageElement el : elements) {
                            String elementType = ((WidgetGroup) el).getGroupType();
                            if (elementType != null && elementType.equals("onboarding-list-item")) {
                                onBoardingMap.put(el.getUuid(), el.getStyle().optString("completionGoal", ""));
                            }
                        }
                    }

                    onboardingGoalIds.put(onBoardingMap, promoId);

                    // The attribute oblist_<id> is given the GoalsManager percentage only when it
                    // is not set yet, so recorded progress is not replaced on reload.
                    if (SessionManager.getInstance().getUserAttributes().getAttribute(String.format("oblist_%d", promoId)) == null) {
                        ABBI.setUserAttribute(String.format("oblist_%d", promoId), GoalsManager.getInstance().countPercentage(promoId));
                    }
                }
            }

        } catch (Exception e) {
            Logger.error("Failed to parse goals " + e.getMessage());
        }
    }

    /**
     * Synchronized on the manager so that creating a list and the contains-then-add step are not
     * interleaved between calls of this method.
     */
    private synchronized void addUriStatistic(long promotionId, PromotionWeight uriStatistics) {
        List<PromotionWeight> currentStats = uriStatisticsById.get(promotionId);

        if (currentStats == null) {
            List<PromotionWeight> newStats = new ArrayList<>();
            newStats.add(uriStatistics);
            uriStatisticsById.put(promotionId, newStats);
        } else if (!currentStats.contains(uriStatistics)) {
            currentStats.add(uriStatistics);
        }
    }

    /**
     * Scans every element of one step, including elements nested in groups, for campaign links in
     * the CTA and in rich-text link attributes, and resolves each through resolvePromotionLink. It
     * also starts preloading img URLs and button icon URLs with no target view.
     */
    private void collectLinkedPromotions(Promotion step, Set<Long> linkedPromotions, JSONObject linkedCampaigns) {
        try
        {
            // get link from root of the element
            List<MessageElement> widgets = step.getPromotionWidgets();
            // A null widget list is treated as empty, which skips the scan.
            List<MessageElement> elements = widgets != null
                                            ? new ArrayList<>(widgets)
                                            : new ArrayList<MessageElement>();
            if (!elements.isEmpty()) {
                for (MessageElement element : flattenElements(elements))
                {
                    final String link = element.getCta();

                    // get link from rich text
                    if (element.getRichText() != null)
                    {
                        try
                        {
                            // Rich text is read as a list of ops; only ops whose attributes carry
                            // a non-empty link are resolved, and a malformed op ends the rich-text
                            // scan for this element only.
                            JSONArray ops = element.getRichText().optJSONArray("ops");
                            if (ops != null)
                            {
                                for (int i = 0; i < ops.length(); i++)
                                {
                                    JSONObject attributes = ops.getJSONObject(i).optJSONObject("attributes");
                                    if (attributes != null && !attributes.optString("link").isEmpty())
                                    {
                                        String linkFromRichText = attributes.optString("link");
                                        resolvePromotionLink(linkFromRichText, linkedPromotions, linkedCampaigns);
                                    }
                                }
                            }

                        }
                        catch (Exception e)
                        {
                            Logger.error("failed to get link from rich text " + e.getMessage());
                        }
                    }

                    // The element's own CTA is resolved after its rich-text links; a null CTA does
                    // nothing there.
                    resolvePromotionLink(link, linkedPromotions, linkedCampaigns);

                    // when found image add to the cache pool
                    if (element.getType().equals("img")) {

                        String imageUrl = element.getUrl();
                        if (!TextUtils.isEmpty(imageUrl))
                            ImageLoader.getInstance().loadImageInto(imageUrl, (ImageView) null);
                    }
                    else if (element.getType().equals("btn")) {
                        // when found button with image - add it to the cache pool
                        try
                        {
                            // A button without an icon object throws here and is skipped without
                            // logging.
                            String imageUrl = element.getStyle().optJSONObject("icon").optString("url");
                            if (!TextUtils.isEmpty(imageUrl))
                                ImageLoader.getInstance().loadImageInto(imageUrl, (ImageView) null);

                        }
                        catch (Exception ex) {}
                    }
                }

            }

        } catch (Exception ex) {
            // Any other failure ends the scan for the remaining elements of this step.
            Logger.error("Error: %s" + ex.getMessage());
        }
    }

    /**
     * Walkthrough content lives in its steps, so each step is scanned with the same visited-id
     * set, and a campaign linked from several steps is fetched once.
     */
    private void collectWalkthroughLinks(PromotionFlow promotion, Set<Long> linkedPromotions, JSONObject linkedCampaigns ) {
        List<Promotion> steps = promotion.getSteps();

        if (steps != null) {
            for (Promotion step : steps) {
                collectLinkedPromotions(step, linkedPromotions, linkedCampaigns);
            }
        }
    }

    /**
     * A new event name gets its own list; later campaigns with the same name are appended, keeping
     * load order.
     */
    private void indexByEvent(WMPromotionObject promotion) {
        String event = promotion.getPromotionEventsData().getName();
        if (promotionsByEvent.containsKey(event)) {
            promotionsByEvent.get(event).add(promotion);
        } else {
            List<WMPromotionObject> list = new LinkedList<>();
            list.add(promotion);
            promotionsByEvent.put(event, list);
        }
    }

    private void resolvePromotionLink(String link, Set<Long> linkedPromotions, JSONObject linkedCampaigns) {

        // Only promotion links and safe-start links are handled; any other link, or null, is
        // ignored.
        if (link != null && (CtaClickHandler.isPromotionLink(link) || CtaClickHandler.isSafeStart(link))) {
            String strId = "";
            PromptType type = PromptType.LINKED_PROMOTION;

            if (CtaClickHandler.isPromotionLink(link)) {
                // The id is the text after the first "promotion/", for example a link ending in
                // promotion/123 gives "123".
                String[] split = link.split("promotion/");
                if (split.length > 1) {
                    strId = split[1];
                }
            } else {
                // For safe-start links the id comes from SafeStartDeepLink, and the linked
                // campaign is later marked with the SAFE_START prompt type instead of
                // LINKED_PROMOTION.
                type = PromptType.SAFE_START;

                SafeStartDeepLink safeStart = new SafeStartDeepLink(link);
                if (safeStart.getPromotionId() != null) {
                    strId = safeStart.getPromotionId();
                }
            }

            // When no id was found, strId stays empty and parseLong throws; the exception reaches
            // the caller's catch block.
            long linkedPromotionId = Long.parseLong(strId);
            // The id goes into the shared set before the fetch, so a campaign reached again
            // through another link or a cycle is requested only once, and ids of 0 or below are
            // never fetched.
            if (linkedPromotionId > 0 && !linkedPromotions.contains(linkedPromotionId)) {
                linkedPromotions.add(linkedPromotionId);
                final PromptType finalType = type;
                fetchLinkedPromotion(linkedPromotions, linkedPromotionId, finalType, linkedCampaigns);
            }
        }
    }

    /**
     * Offline path: each campaign is handed to handlePromotionContent with its stored content, or
     * null when none is stored, which still counts it toward completion. When no content file
     * exists at all, nothing is loaded.
     */
    private void processCampaigns(List<JSONObject> campaigns, JSONObject promotionsContentFromFile) {
        if(promotionsContentFromFile != null){
            try {
                for (JSONObject campaign : campaigns) {
                    long campaignId = campaign.optLong("_id");
                    loadCachedPromotions(promotionsContentFromFile.optJSONObject(String.valueOf(campaignId)),
                            campaign, true, promotionsContentFromFile);
                }

            } catch (Exception ex) {
                Logger.error(ex.getLocalizedMessage());
            }
        }
    }

    /**
     * Loads content marked as coming from the cache, so the completion step does not rewrite the
     * store.
     */
    private void loadCachedPromotions(JSONObject res, JSONObject campaign, boolean isFromCache,
                                      JSONObject promotionsContentFromFile) {
        handlePromotionContent(res, campaign, isFromCache, promotionsContentFromFile);
    }

    /**
     * Online path: each campaign either loads from the cache right away or starts its own server
     * request.
     */
    private void processCampaigns(List<JSONObject> campaigns, JSONObject promotionsMetaData,
                                  JSONObject promotionsContentFromFile) {
        for (JSONObject campaign : campaigns) {
            fetchPromotionContent(campaign, promotionsMetaData,
                    promotionsContentFromFile);
        }
    }

    private void fetchLinkedPromotion(final Set<Long> linkedPromotions, final long linkedPromotionId,
                                      final PromptType finalType, final JSONObject linkedCampaigns) {
        try
        {
            // Top-level campaigns are skipped because they load through their own path and are
            // counted by fetchedCount.
            for(JSONObject campaign : campaigns) {
                if(campaign.optLong("_id") == linkedPromotionId){
                    return;
                }
            }

            // let's try to get the linked promotion from server
            final String promoId = String.valueOf(linkedPromotionId);
            // The cached revision_id for this id is sent with the request, or -1 when nothing is
            // cached.
            String revisionId = "-1";
            if (linkedCampaigns != null) {
                JSONObject linkedCampaign = linkedCampaigns.optJSONObject(promoId);
                if(linkedCampaign != null)
                    revisionId = linkedCampaign.optString("revision_id");
            }
            AnalyticsManager.getInstance().getPromotions(linkedPromotionId, revisionId,
                    new FetchCallback() {
                        @Override
                        public void onResponse(JSONObject res, Map<String, List<String>> header) {
                            handleLinkedPromotionData(res, linkedPromotions, linkedPromotionId, finalType, false,
                                    linkedCampaigns);
                        }

                        @Override
                        public void onError(JSONObject res, Error error) {
                            // On failure the cached content for this id, if any, is used instead,
                            // marked as coming from the cache so it is not saved again.
                            Logger.error("Couldn't get promotion: %d", linkedPromotionId);
                            JSONObject promotionFromCache = getNestedObject(promoId, linkedCampaigns);
                            if (promotionFromCache != null) {
                                handleLinkedPromotionData(promotionFromCache, linkedPromotions, linkedPromotionId,
                                        finalType, true, linkedCampaigns);
                            }
                        }
            });

        } catch (Exception ex)
        {
            Logger.logException(ex);
            Logger.error("==ERR Failed to parse linked promotion" + ex.getLocalizedMessage());
        }
    }

    private void handleLinkedPromotionData(JSONObject res, Set<Long> linkedPromotions, long linkedPromotionId,
                                           PromptType finalType, boolean isFromCache, JSONObject linkedCampaigns) {
        try {
            if(res != null){

                // The linked id is written as both _id and promotion_id, so the object built here
                // and the entry saved offline carry the id from the link.
                res.put("_id", linkedPromotionId);
                res.put("promotion_id", linkedPromotionId);

                WMPromotionObject linkedPromotion = WMPromotionObject.promotionWithData(res);

                if(linkedPromotion != null) {
                    linkedPromotion.setPromotionId(linkedPromotionId);
                    linkedPromotion.getPromotionEventsData().setPromptType(finalType);
                    // Linked promotions are registered by id only, not in trigger lists or the
                    // event index, and they do not count toward fetchedCount.
                    promotionsById.put(linkedPromotionId, linkedPromotion);
                    // Scanning with the same set continues the recursion into links of this linked
                    // promotion.
                    collectLinkedPromotionsFor(linkedPromotion, linkedPromotions, linkedCampaigns);

                    collectActionLinks(linkedPromotion, linkedPromotions, linkedCampaigns);

                    promotionDataToSave.add(res);
                    // Fresh server content is saved at once because linked promotions are not
                    // counted by fetchedCount.
                    if(!isFromCache)
                        saveOfflinePromotions();
                }
            } else {
                Logger.error("content promotion of id %s returned empty.", linkedPromotionId);
            }
        } catch (Exception e) {
            Logger.error("Get promotion data by ID error: " + e.getLocalizedMessage());
        }
    }

    /**
     * When loadFromCache finds the same revision, the content is loaded from the cache right away;
     * otherwise the campaign is requested with revision -1.
     */
    private void fetchPromotionContent(final JSONObject campaign, JSONObject promotionsMetaData,
                                       final JSONObject promotionsContentFromFile) {
        try
        {
            final long campaignId = campaign.optLong("_id");

            if(loadFromCache(campaignId, campaign, promotionsMetaData, promotionsContentFromFile)) {
                Logger.debug("got the campaign from the cache: " + campaignId);
                return;
            } else {
                Logger.debug("promotion : " + campaignId + " has new revisionId, taking promotion from the server");
            }

            AnalyticsManager.getInstance().getPromotions(campaignId, "-1", new FetchCallback() {
                @Override
                public void onResponse(JSONObject res, Map<String, List<String>> header) {
                     handlePromotionContent(res, campaign, false, promotionsContentFromFile);
                }

                @Override
                public void onError(JSONObject res, Error error) {
                    final String response = (res != null) ? res.toString() : "no json";
                    Logger.error("getPromotionContent#httpCallCompletedWithError() error. res: " + response);

                    // A failed campaign still counts toward completion; when it is the last one,
                    // pending content is saved and the config applied here, because
                    // handlePromotionContent does not run for it.
                    if (context != null) {
                        if (fetchedCount.incrementAndGet() == campaigns.size()) {
                            saveOfflinePromotions();

                            PromotionDataManager.getInstance().applyConfig(context);
                        }
                    }
                }
            });

        } catch (Exception ex)
        {
            Logger.logException(ex);
            Logger.error("==ERR Failed to parse promotion" + ex.getLocalizedMessage());
        }
    }

    /**
     * Turns one campaign's content into a promotion object, files it and scans it for links and
     * onboarding goals, then checks whether every campaign has finished. Each call moves
     * fetchedCount by at most one, so the completion block runs on the call that brings the count
     * to campaigns.size().
     */
    private void handlePromotionContent(JSONObject res, JSONObject campaign, boolean isFromCache,
                                        JSONObject promotionsContentFromFile) {
        // A null response is not parsed but is still counted.
        if (res == null) {
            fetchedCount.incrementAndGet();
        } else {
        // insert the promotion meta data received and save in cache pool
        try
        {
            final String promoId = campaign.optString("_id");
            // promotion_id becomes the key under which saveOfflinePromotions stores this content.
            res.put("promotion_id", promoId);

            JSONObject json = copyCampaignMeta(campaign, res);
            WMPromotionObject wmPromotionObject = null;

            if(json != null)
                wmPromotionObject = WMPromotionObject.promotionWithData(json);

            if(wmPromotionObject != null)
            {
                // Launcher type is checked before the trigger, so a launcher is never put in the
                // happy-moment or static lists here; campaigns at their capping limit are left out
                // of those two lists but are still indexed below.
                if (wmPromotionObject.getCls() == ExperienceType.LAUNCHER) {
                    // verify that the launcher promotion wasn't already fetched
                    if (!launcherPromotions.contains(wmPromotionObject)) {
                        launcherPromotions.add(wmPromotionObject);
                    }

                } else if (wmPromotionObject.getTrigger() == TriggerMode.HAPPY_MOMENT) {
                    if(!wmPromotionObject.didReachCappingLimit()) {
                        happyMomentPromotions.add(wmPromotionObject);
                    }
                } else if (wmPromotionObject.getTrigger() == TriggerMode.STATIC) {
                    if(!wmPromotionObject.didReachCappingLimit()) {
                        staticPromotions.add(wmPromotionObject);
                    }
                }
                // The campaign's own id seeds the visited set, so a link back to itself is not
                // fetched.
                Set<Long> linkedPromotions = new HashSet<>();
                linkedPromotions.add(wmPromotionObject.getPromotionId());

                promotionsById.put(wmPromotionObject.getPromotionId(), wmPromotionObject);
                indexByEvent(wmPromotionObject);

                collectLinkedPromotionsFor(wmPromotionObject, linkedPromotions,
                        promotionsContentFromFile);

                collectOnboardingGoals(wmPromotionObject);
                collectActionLinks(wmPromotionObject, linkedPromotions, promotionsContentFromFile);

                promotionDataToSave.add(res);

                StringBuilder promotionMetaData = new StringBuilder();
                promotionMetaData.append("Campaign ");
                promotionMetaData.append(wmPromotionObject.getPromotionId());
                promotionMetaData.append(" was fetched from server:\nCampaign type - ");
                promotionMetaData.append(wmPromotionObject.getCls() != null
                        ? wmPromotionObject.getCls().getDisplayName() : "");
                promotionMetaData.append(" ; ");
                promotionMetaData.append("Campaign trigger - ");
                promotionMetaData.append(wmPromotionObject.getTrigger() != null
                        ? wmPromotionObject.getTrigger().getLabel() : "");
                promotionMetaData.append("\n");
                Logger.info(promotionMetaData.toString());
            }

            // Counted after processing; content that produces no promotion object still counts.
            fetchedCount.incrementAndGet();
        }
        catch (Exception ex)
        {
            Logger.error("===ERR getPromotionContent " + ex.getLocalizedMessage());
        }
        }

        // check if finished loading all promotions
        if (fetchedCount.get() == campaigns.size())
        {
            // Runs on whichever call brings the count up to campaigns.size(), whether from the
            // cache or from the server.
            sortByPriority(staticPromotions);
            sortByPriority(happyMomentPromotions);
            sortByPriority(launcherPromotions);

            // add launch promotions
            try
            {
                // Static entries of launcher type are moved to the launcher list, after the
                // launcher list has been sorted.
                Iterator<WMPromotionObject> iter = staticPromotions.iterator();
                while (iter.hasNext()) {

                    WMPromotionObject promotion = iter.next();
                    if (promotion != null && promotion.getCls() == ExperienceType.LAUNCHER) {
                        launcherPromotions.add(promotion);
                        iter.remove();
                    }
                }
            } catch (Exception ex) {
                Logger.error("===ERR set launcher promotions " + ex.getLocalizedMessage());
            }

            // When the final call comes from the cache, no save happens here.
            if(!isFromCache)
                saveOfflinePromotions();

            if (context != null) {
                PromotionDataManager.getInstance().applyConfig(context);
            }

        }
    }

    /**
     * Returns true only when the cached metadata has an entry with the same _id and revision_id
     * and stored content exists for that id; that content is then loaded at once as cached. A
     * missing "*" array throws inside the try and returns false, which sends the campaign to the
     * server.
     */
    private boolean loadFromCache(long campaignId, JSONObject campaign, JSONObject promotionsMetaData,
                                  JSONObject promotionsContentFromFile) {
        try {
            if(promotionsMetaData != null){
                JSONArray promotionsData = promotionsMetaData.optJSONArray("*");
                if(promotionsContentFromFile != null) {
                    for (int i = 0; i < promotionsData.length(); i++) {
                        Object obj = promotionsData.get(i);
                        JSONObject cachedCampaign = (JSONObject) obj;
                        if (campaignId == cachedCampaign.optLong("_id") &&
                                campaign.optString("revision_id").equals(cachedCampaign.optString("revision_id"))) {
                            Logger.debug("promotion : " + campaignId + " has the same revisionId, taking promotion from the cache");
                            JSONObject promotionContent = promotionsContentFromFile.optJSONObject(String.valueOf(campaignId));

                            if (promotionContent == null) {
                                return false;
                            }
                            handlePromotionContent(promotionContent, campaign, true, promotionsContentFromFile);
                            return true;
                        }
                    }
                }
            }
        } catch (Exception e){
            Logger.error("Failed to handle with cached promotion");
        }

        return false;
    }

    private List<JSONObject> filterEligibleCampaigns(List<JSONObject> totalList) {
        List<JSONObject> filterList = new ArrayList<>();
        // While connected, every campaign passes unchanged and PromotionFilter is not applied.
        if(SdkStateManager.getInstance().isConnected())
            return totalList;

        for(JSONObject campaign : totalList) {

            // Disabled campaigns are kept only in error state.
            if(SdkStateManager.getInstance().isErrorState() || campaign.optBoolean("enabled", false)) {
                String period_type = "";
                int periodInterval = 1;
                long promotionId = campaign.optLong("_id");
                // A cap of -1 becomes Integer.MAX_VALUE so the impression check always passes;
                // with cap 2 and 2 impressions the campaign is dropped.
                int cappingLimit = campaign.optInt("cap", 1);
                if(cappingLimit == -1)
                    cappingLimit = Integer.MAX_VALUE;

                try
                {
                    JSONObject frequency = campaign.optJSONObject("frequency");
                    if( frequency != null)
                    {
                        JSONObject betweenSessions = frequency.optJSONObject("betweenSessions");
                        if (betweenSessions != null)
                        {
                            // When betweenSessions exists but has no interval, optInt yields 0
                            // rather than the default 1.
                            periodInterval = betweenSessions.optInt("interval");
                            period_type = betweenSessions.optString("type");
                        }
                    }
                }
                catch(Exception e)
                {
                    Logger.error("" + e.getMessage());
                }

                SdkPreferences sdkPreferences = SdkPreferences.getInstance();
                String promoStatus = sdkPreferences.getPromoStatus(promotionId);
                int displayCount = sdkPreferences.getImpressions(promotionId);
                if (TextUtils.isEmpty(promoStatus)) {
                    if(displayCount < cappingLimit && PeriodHelper.isPeriodPassed(promotionId, periodInterval, period_type)) {
                        filterList.add(campaign);
                    } else {
                        Logger.info(String.format("Campaign %s will not be shown because it reached its impression limit", promotionId));
                    }
                } else {
                    switch(promoStatus){
                        case "abbi://maybe":
                            if(PeriodHelper.isMaybeDue(promotionId)) {
                                if(displayCount < cappingLimit && PeriodHelper.isPeriodPassed(promotionId, periodInterval, period_type)) {
                                    filterList.add(campaign);
                                } else {
                                    Logger.info(String.format("Campaign %s will not be shown because it reached its impression limit", promotionId));
                                }
                            } else {
                                Logger.info(String.format("Campaign %s will not be shown because it is waiting for maybe period to pass", promotionId));
                            }
                            break;
                        case "abbi://never":
                            Logger.info(String.format("Campaign %s will not be shown because CTA never was tapped", promotionId));
                            break;
                        case "abbi://close":
                        case "abbi://ok":
                        default:
                            if(displayCount < cappingLimit && PeriodHelper.isPeriodPassed(promotionId, periodInterval, period_type)) {
                                filterList.add(campaign);
                            } else {
                                Logger.info(String.format("Campaign %s will not be shown because it reached its impression limit", promotionId));
                            }
                    }
                }
            }

        }
        try {
            // Campaigns returned by PromotionFilter are removed from the result; the removal is by
            // instance, so it only matches objects from this same list.
            for(JSONObject campaign : PromotionFilter.filterPromotions(totalList)) {
                filterList.remove(campaign);
            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
        return filterList;
    }

    /**
     * refresh onboarding goals
     */
    private void collectOnboardingGoals(WMPromotionObject campaign) {
        try {
            // Only the top-level widgets of each step, or of the single promotion, are passed on;
            // onboarding items are found inside collectOnboardingGoal.
            if (campaign.isWalkthrough()) {
                for (Promotion step : ((PromotionFlow) campaign).getSteps()) {
                    if (step.getPromotionWidgets() != null) {
                        for (MessageElement element : step.getPromotionWidgets()) {
                            collectOnboardingGoal(campaign.getPromotionId(), element);
                        }
                    }
                }
            } else {
                List<MessageElement> elements = ((Promotion) campaign).getPromotionWidgets();
                if (elements != null) {
                    for (MessageElement element : elements) {
                        collectOnboardingGoal(campaign.getPromotionId(), element);
                    }
                }
            }

        } catch (Exception e) {
            Logger.error("Failed to handle with OnBoarding Goals " + e.getMessage());
        }
    }

    /**
     * Sorts the received promotions by their priority field.
     * Higher priority promotions will have precedence.
     * Bubble sort O(n*n).
     */
    private void sortByPriority(List<WMPromotionObject> promotions) {
        int numOfPromo = promotions.size();

        for (int i = 0; i < numOfPromo; i++)
        {
            for (int j = 0; j < numOfPromo - 1; j++) {
                // Strict > keeps equal priorities in their current order. Example: priorities [1,
                // 3, 2] become [3, 1, 2] and then [3, 2, 1] in the first pass.
                if (promotions.get(j + 1).getPriority() > promotions.get(j).getPriority()) {
                    WMPromotionObject temp = promotions.get(j + 1);
                    promotions.set(j + 1, promotions.get(j));
                    promotions.set(j, temp);
                }
            }
        }
    }

    /**
     * Returns the given elements first and then every group's descendants, depth first. Example:
     * [A, G(B, H(C))] gives [A, G, B, H, C], so groups appear along with their children.
     */
    private List<MessageElement> flattenElements(List<MessageElement> elements) {
        List<MessageElement> list = new ArrayList<>(elements);

        for (MessageElement element : elements) {
            if (element instanceof WidgetGroup) {
                List<MessageElement> subElements = ((WidgetGroup) element).getWidgets();
                if (subElements != null) {
                    list.addAll(flattenElements(subElements));
                }
            }
        }

        return list;
    }

    /**
     * Runs on a background thread and clears oblist_<id> attributes whose id is not among the
     * received campaigns. Example: attributes oblist_5 and oblist_9 with received ids {5} set
     * oblist_9 to null. Nothing happens when no campaigns were received.
     */
    private void removeStaleOnboardingAttributes(final List<JSONObject> received) {
        if (!received.isEmpty()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Map<String, Object> attributes = SessionManager.getInstance().getUserAttributes().getAttributes();
                        Set<String> campaignIds = new HashSet<>();
                        boolean found = false;

                        if (!attributes.isEmpty()) {
                            for (String key : attributes.keySet()) {
                                if (key.startsWith("oblist_")) {
                                    // Splitting on the prefix leaves the campaign id in the second
                                    // part.
                                    String[] split = key.split("oblist_");
                                    if (split.length > 1) {
                                        campaignIds.add(split[1]);
                                    }

                                    found = true;
                                }
                            }

                            if (found) {
                                Set<String> requested = new HashSet<>();

                                for (JSONObject campaign : received) {
                                    requested.add(Long.toString(campaign.optLong("_id")));
                                }

                                for (String saved : campaignIds) {
                                    if (!requested.contains(saved)) {
                                        ABBI.setUserAttribute("oblist_" + saved, null);
                                    }
                                }
                            }
                        }

                    } catch (Exception e) {
                        Logger.error("failed to remove unnecessary onBoarding attribute " + e.getMessage());
                    }
                }
            }).start();
        }
    }

    /**
     * Passes the context's median time to the session as its weight, only when both exist.
     */
    private void applyConfigValue() {
        if(context != null && context.getMedianTime2() != null){
            SessionManager.getInstance().setSessionWeight(context.getMedianTime2());
        }
    }

    private void applyContextIdentity() {
        try {
            // Element definitions and filter expressions from the context go to
            // ElementStateManager; failures are only logged.
            if( context != null && context.getElements2() != null) {
                ElementStateManager.getInstance().updateElements(context.getPromotionFilterExpressions(),
                        context.getElements2(), 0);
            }
        } catch (Exception ex) {
            Logger.error(ex.toString());
        }

    }

    /**
     * Adds the entries collected since the last save to the stored content, keyed by
     * promotion_id, then empties the list. In error state nothing is written and the entries
     * stay pending.
     */
    private void saveOfflinePromotions(){
        if (!SdkStateManager.getInstance().isErrorState()) {
            JSONObject promotions = new JSONObject();
            try {
                JSONObject stored = PersistentStorage.getInstance().getJsonFromFile("PROMOTION_CONTENT");
                if (stored != null)
                    promotions = stored;
                for ( int i=0; i<promotionDataToSave.size(); i++) {
                    // An entry replaces any stored content with the same promotion_id, so the
                    // store keeps the latest content per id.
                    promotions.put(promotionDataToSave.get(i).optString("promotion_id"), promotionDataToSave.get(i));
                }
                promotionDataToSave.clear();

                PersistentStorage.getInstance().saveSecuredString("PROMOTION_CONTENT",
                        promotions.toString());
                Logger.debug("save Promotion Data When Loading Finished for offline");

            } catch (Exception ex) {
                Logger.error("savePromotionDataWhenLoadingFinished");
            }
        }
    }

    public AppConfig getContext() {
        return context;
    }

    /**
     * LongSparseArray returns null for an unknown id.
     */
    public WMPromotionObject getPromotionById(final long promotionId) {
        return promotionsById.get(promotionId);
    }

    /**
     * Walkthroughs are scanned step by step; other promotions are scanned directly as a single
     * step.
     */
    public void collectLinkedPromotionsFor(WMPromotionObject promotion, Set<Long> linkedPromotions,
                                           JSONObject linkedCampaigns) {
        if (promotion.isWalkthrough()) {
            collectWalkthroughLinks((PromotionFlow) promotion, linkedPromotions, linkedCampaigns);
        } else {
            collectLinkedPromotions((Promotion) promotion, linkedPromotions, linkedCampaigns);
        }
    }

    /**
     * Returns the live array, so callers see later changes.
     */
    public android.support.v4.util.LongSparseArray<List<PromotionWeight>> getUriStatisticsById() {
        return uriStatisticsById;
    }

    /**
     * Happy-moment campaigns are searched first; only the first match in either list is counted,
     * and an id in neither list changes nothing.
     */
    public void markDisplayed(long promotionId) {
        for (WMPromotionObject p : happyMomentPromotions) {
            if (p.getPromotionId() == promotionId) {
                p.increaseDisplayCount();
                return;
            }
        }

        for (WMPromotionObject p : staticPromotions) {
            if (p.getPromotionId() == promotionId) {
                p.increaseDisplayCount();
                break;
            }
        }
    }

    /**
     * Resolves links in action URLs, the back-cover CTA, and, for SWT walkthroughs, the connected
     * campaign of each step of type 7, adding each new linked id to the shared set.
     */
    public void collectActionLinks(WMPromotionObject promotion, Set<Long> linkedPromotions, JSONObject linkedCampaigns) {
        try
        {
            List<PromotionAction> actions = promotion.getPromotionActions();

            if (actions != null) {
                for (PromotionAction action : actions)
                {
                    String actionLink = action.getUrl();
                    if (actionLink != null) {
                        resolvePromotionLink(actionLink, linkedPromotions, linkedCampaigns);
                    }
                }
            }

            // Check Back Cover CTA
            if (promotion instanceof Promotion && ((Promotion) promotion).getBackcoverCta() != null)
                resolvePromotionLink(((Promotion) promotion).getBackcoverCta(), linkedPromotions, linkedCampaigns);

            // Check for SWT ctas (step type 7 links to a connected campaign)
            if (promotion.isSWT() && promotion instanceof PromotionFlow) {
                List<Promotion> steps = ((PromotionFlow) promotion).getSteps();

                for (Promotion step : steps) {
                    if (step.getStepType() == 7) {
                        resolvePromotionLink(step.getConnectedCampaign(), linkedPromotions, linkedCampaigns);
                    }
                }
            }

        } catch (Exception ex) {
            Logger.error("Error: %s" + ex.getMessage());
        }
    }

	/**
	 * Returns the live map used for event lookups.
	 */
	public Map<String, List<WMPromotionObject>> getPromotionsByEvent() {
        return promotionsByEvent;
    }

    /**
     * Searches from the end and removes only the last entry with this id; an unknown id changes
     * nothing.
     */
    public void removeLaunchPromotion(long promotionId) {
        try {
            for (int i = launcherPromotions.size() - 1; i >= 0; i--) {
                WMPromotionObject p = launcherPromotions.get(i);
                if (p.getPromotionId() == promotionId) {
                    launcherPromotions.remove(i);
                    return;
                }
            }
        } catch (Exception e) {
            Logger.error("Can't remove promotion from list: " + e.toString());
        }
    }

    public List<WMPromotionObject> getHappyMomentPromotions() {
        return happyMomentPromotions;
    }

    public void removePromotion(long promotionId) {
        try {
            for (int i = staticPromotions.size() - 1; i >= 0; i--) {

                WMPromotionObject p = staticPromotions.get(i);
                String lastCta = p.getLastCta();
                // A static entry is removed when its id matches and its in-session cap is reached,
                // or when its last CTA was never or maybe, whatever its id; only one entry is
                // removed per call.
                if ((p.getPromotionId() == promotionId && p.didReachInSessionCappingLimit())
                        || (lastCta != null && (lastCta.equals("abbi://never")
                        || lastCta.equals("abbi://maybe")))) {
                    staticPromotions.remove(i);
                    return;
                }
            }

            // Happy-moment campaigns are searched only when no static entry was removed.
            for (int i = happyMomentPromotions.size() - 1; i >= 0; i--) {
                WMPromotionObject p = happyMomentPromotions.get(i);
                if (p.getPromotionId() == promotionId) {
                    happyMomentPromotions.remove(i);
                    return;
                }
            }
        } catch (Exception e) {
            Logger.error("Can't remove promotion from list: " + e.toString());
        }

    }

    public List<WMPromotionObject> getStaticPromotions() {
        return staticPromotions;
    }

    public List<WMPromotionObject> getLauncherPromotions() {
        return launcherPromotions;
    }

    public Map<Map<String, String>, Long> getOnboardingGoalIds() {
        return onboardingGoalIds;
    }

    /**
     * Only the trigger lists and the dynamic list are emptied; the id lookup, event index and
     * statistics stay as they are.
     */
    public void clearPromotions() {
        try {
            PromotionDataManager.getInstance().clearDynamicList();
            happyMomentPromotions.clear();
            staticPromotions.clear();
            launcherPromotions.clear();
        } catch (Exception ex) {
            Logger.error("Couldn't clearAllPromotionArrays %s", ex.getMessage());
        }
    }

    /**
     * Sends the data-fetched event with no payload.
     */
    public void notifyDataFetched() {
        EventBus.getInstance().send("walkme.sdk.DATA_FETCHED", null);
    }
}
