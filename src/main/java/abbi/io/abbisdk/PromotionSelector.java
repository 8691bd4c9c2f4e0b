/*
 * Keeps a pool of promotions in which each one appears once per unit of weight, and draws one at
 * random, returning null more often early in the session. setDynamicPromotions must run first,
 * because the pool starts empty: it stores the PromotionManager2 and appends weighted copies.
 * pickPromotion then draws an index uniformly, widening the range while the session is shorter
 * than its weight threshold. If the drawn promotion has an entry for the current view path whose
 * threshold is not yet reached, the result comes from a second draw instead.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class PromotionSelector {

    /**
     * Holds duplicates on purpose, so a uniform pick over indices is a weighted pick over
     * promotions.
     */
    private ArrayList<WMPromotionObject> promotions = new ArrayList<>();
    private AnalyticsManager profile;
    private PromotionManager2 dynamicPromotions;

    public PromotionSelector() {
        profile = AnalyticsManager.getInstance();

    }


    public WMPromotionObject pickPromotion() {
        try {

            double sessionDurationInSeconds = SessionManager.getInstance().getSessionDuration();
            double threshHoldInSeconds = SessionManager.getInstance().getSessionWeight();

            if (promotions.size() <= 0) return null;

            int maxIndex = promotions.size() - 1;
            long randomMax = maxIndex;

            // Early in the session the range grows, so a pick past the last index yields nothing
            if (threshHoldInSeconds > 0 && sessionDurationInSeconds < threshHoldInSeconds) {
                double effectiveTime = sessionDurationInSeconds / threshHoldInSeconds;

                // With 5 entries (maxIndex 4), a threshold of 60 s and 15 s elapsed, effectiveTime
                // is 0.25 and randomMax becomes 4 + 3 = 7, so 3 of 8 draws return null.
                randomMax += (long) (maxIndex * (1 - effectiveTime));

            }

            Random rand = new Random();


            // The bound is randomMax + 1 so the last index can be drawn; with a single entry the
            // bound is 1 and index 0 is always picked.
            int chosen = rand.nextInt((int) randomMax + 1);
            if (chosen > maxIndex) return null;

            long promotionId = promotions.get(chosen).getPromotionId();
            String currentPath = profile.getCurrentViewsPath();

            if (dynamicPromotions != null) {
                List<PromotionWeight> list = dynamicPromotions.getUriStatisticsById().get(promotionId);
                if (list != null) {
                    for (PromotionWeight item : list) {
                        if (item.getKey().contentEquals(currentPath)) {
                            double sduration = item.getThreshold();
                            if (sessionDurationInSeconds < sduration) {

                                // With a threshold of 100 and 30 s elapsed, effectiveness is 7 and
                                // choices is 8, so the promotion at the entry's stored index is
                                // returned 1 time in 8 and null otherwise; near the threshold
                                // choices falls to 1 and it always returns.
                                double effectiveness = 10 * (1 - sessionDurationInSeconds / sduration);
                                int choices = (int) (1 + effectiveness);

                                Random dynamicRandom = new Random();

                                int chanceMax = dynamicRandom.nextInt(choices);
                                if (chanceMax == choices - 1) {
                                    return promotions.get((int) item.getIndex());
                                } else {
                                    return null;
                                }

                            }
                        }
                    }

                }
            }


            // Reached when no path entry matches or the session has passed every matching
            // threshold.
            return promotions.get(chosen);

        } catch (Exception e) {
            Logger.error("===ERR getCurrentDynamicPromotion " + e.getLocalizedMessage());
            return null;
        }
    }

    /**
     * Each call appends to the pool without clearing it; promotions already shown at least once
     * are skipped.
     */
    public void setDynamicPromotions(PromotionManager2 data) {
        Logger.verbose("setDynamicPromotionsList   ");

        try {
            if (data == null) {
                Logger.verbose("===ERR setDynamicPromotionsList  , data is null");
                return;
            }

            this.dynamicPromotions = data;

            String currentPath = profile.getCurrentViewsPath();


            List<WMPromotionObject> list = dynamicPromotions.getHappyMomentPromotions();
            for (WMPromotionObject item : list) {
                if (item.getPromotionCount() >= 1) continue;

                int chances = 1;
                List<PromotionWeight> path = dynamicPromotions.getUriStatisticsById().get(item.getPromotionId());
                if (path != null) {
                    for (PromotionWeight promom : path) {
                        if (currentPath.contentEquals(promom.getKey())) {
                            // A weight of 0.5 gives (int)(0.4 * 10) = 4 extra chances; weights of
                            // 0.1 or less add none.
                            int weig = (int) ((promom.getWeight()-0.1) * 10);

                            if(weig>0)
                                chances+=weig;
                        }
                    }
                }

                // Each promotion is added once per weighted chance
                int priority = (item.getPriority());
                // Priority 2 with 5 chances adds 10 copies; a priority of 0 or less adds none.
                int max = priority*chances;
                for (int i=0; i<max; i++) {
                    promotions.add(item);
                }
            }

        } catch (Exception e) {
            // Entries appended before the failure stay in the pool.
            Logger.error("===ERR setDynamicPromotionsList " + e.getLocalizedMessage());

        }

    }
}
