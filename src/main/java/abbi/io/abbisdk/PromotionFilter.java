/*
 * Decides which promotions to hide so that at most one promotion per group is kept. Enabled
 * promotions, or every promotion while the SDK is in its error state, are grouped under each name
 * in their "groups" array. For each group, the one to keep is chosen in this order: a stored
 * choice that is still in the group, then the first promotion with any saved status, then a random
 * pick that is stored. The group-to-id map is read from SdkPreferences at the start and saved once
 * at the end, so picks stay stable across calls.
 */
package abbi.io.abbisdk;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class PromotionFilter {

    // Keeps one promotion per group and returns all the others, which are to be filtered out
    public static List<JSONObject> filterPromotions(List<JSONObject> promotions) {
        // Promotions that are disabled or have no groups never appear in any group, so they are
        // neither kept nor returned.
        Map<String, List<JSONObject>> groups = groupByGroup(promotions);
        Map<String, String> promotionForGroup = SdkPreferences.getInstance().getPromotionForGroup();

        List<JSONObject> toFilterPromotions = new ArrayList<>();
        try {
            for (String key : groups.keySet()) {
                List<JSONObject> promoGroups = groups.get(key);
                if (promoGroups == null) {
                    continue;
                }

                String promotionIdToShow = promotionForGroup.get(key);
                // A stored id that no longer matches any promotion in the group is dropped from
                // the map, and the saved map loses it too.
                if (promotionIdToShow != null && !containsId(promoGroups, promotionIdToShow)) {
                    promotionForGroup.remove(key);
                    promotionIdToShow = null;
                }
                if (TextUtils.isEmpty(promotionIdToShow)) {
                    for (JSONObject promo : promoGroups) {
                        // The status lookup uses the id read as a long, while the kept id is
                        // compared as a string.
                        Object status =
                                SdkPreferences.getInstance().getPromoStatus(promo.optLong("_id"));
                        if (status != null) {
                            promotionIdToShow = promo.optString("_id");
                            break;
                        }
                    }

                    if (TextUtils.isEmpty(promotionIdToShow)) {
                        // Each list holds at least one promotion, because groupByGroup creates a
                        // list only when adding to it, so nextInt always gets a positive bound.
                        // For example, with A, B and C, none stored and none with a status, index
                        // 1 keeps B, saves it, and returns A and C.
                        int index = new Random().nextInt(promoGroups.size());
                        promotionIdToShow = promoGroups.get(index).optString("_id");
                        promotionForGroup.put(key, promotionIdToShow);
                    }
                }


                StringBuilder filterPromotionsStr = new StringBuilder();
                for (JSONObject promo : promoGroups) {
                    // A promotion in several groups can be filtered by one group while kept by
                    // another, and can appear in the result more than once. A stored id that is
                    // no longer in the group has been dropped above.
                    if (!promo.optString("_id").equals(promotionIdToShow)) {
                        filterPromotionsStr.append(String.format("%s, ", promo.optString("_id")));
                        toFilterPromotions.add(promo);
                    }
                }

                Logger.debug(String.format("Selected promotion: %s for group: %s. " +
                                "Filtering out promotions: %s",
                        promotionIdToShow, key, filterPromotionsStr.toString()));
            }

            // An exception earlier in the loop skips this save, so random picks from that call are
            // not kept.
            SdkPreferences.getInstance().savePromotionForGroup(promotionForGroup);
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }

        return toFilterPromotions;
    }

    private static boolean containsId(List<JSONObject> promos, String id) {
        for (JSONObject promo : promos) {
            if (promo.optString("_id").equals(id)) {
                return true;
            }
        }
        return false;
    }

    private static Map<String, List<JSONObject>> groupByGroup(List<JSONObject> promotions) {
        Map<String, List<JSONObject>> groups = new HashMap<>();

        for (JSONObject promo : promotions) {
            if (SdkStateManager.getInstance().isErrorState()
                || (promo.optBoolean("enabled", false))) {
                try {
                    JSONArray groupsJsonArr = promo.optJSONArray("groups");
                    if (groupsJsonArr != null) {
                        for (int j = 0; j < groupsJsonArr.length(); j++) {
                            List<JSONObject> tempPromosGroup = groups.get(groupsJsonArr.getString(j));
                            if (tempPromosGroup == null) {
                                tempPromosGroup = new ArrayList<>();
                            }

                            tempPromosGroup.add(promo);
                            groups.put(groupsJsonArr.getString(j), tempPromosGroup);
                        }
                    }
                } catch (Exception e) {
                    Logger.error(e.getMessage());
                }
            }
        }

        return groups;
    }
}
