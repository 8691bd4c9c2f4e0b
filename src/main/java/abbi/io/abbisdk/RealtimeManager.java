/*
 * Holds one process-wide set of impression sampling state: counters per trigger kind and per
 * promotion id, plus timestamps for the last impression, the next allowed time and the last
 * evaluation. startSampling2 fetches the PromotionManager and starts a timer that asks it to
 * reload promotions every second. stopSampling2 calls its onResume, zeroes the timestamps, quits
 * the worker thread and cancels the timer, so a later start creates a new one. recordImpression
 * stamps the current time and then bumps the counters.
 */
package abbi.io.abbisdk;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class RealtimeManager {

    /**
     * 12 hours in milliseconds: 12*60*60*1000 = 43,200,000, which still fits in the int arithmetic
     * used to compute it.
     */
    public static long SAMPLING_INTERVAL_MILLIS = 12 * 60 * 60 * 1000;
    private static final RealtimeManager INSTANCE = new RealtimeManager();
    private final WorkerThread dataStore = new WorkerThread("ABRealtimeData");
    private static final Object lock = new Object();
    private SamplingState state = new SamplingState();
    private Timer timer;
    private PromotionManager promotionDecider;
    private boolean realtimeBypassed;

    private RealtimeManager() {
    }

    public static RealtimeManager getInstance() {
        return INSTANCE;
    }

    /**
     * Static and happy-moment impressions each have their own counter; other trigger kinds only
     * update the per-promotion map. A missing entry counts as 0, so the first impression of id 7
     * stores 1 and the second stores 2.
     */
    private void increaseImpressionCount(long promotionId, ModeTypes.TriggerMode triggerKind) {
        if (triggerKind == ModeTypes.TriggerMode.STATIC) {
            state.staticImpressions += 1;
            Logger.verbose("increaseImpressionsCounter() -- promotion : %d , static, increase capping. cap= %d", promotionId, state.staticImpressions);
        } else if (triggerKind == ModeTypes.TriggerMode.HAPPY_MOMENT) {
            state.happyImpressions += 1;
            Logger.verbose("increaseImpressionsCounter() -- promotion : %d , happy, increase capping. cap= %d", promotionId, state.happyImpressions);
        }
        int impressionCount = 0;
        if (state.getImpressionCounts().containsKey(promotionId)) {
            impressionCount = state.getImpressionCounts().get(promotionId);
        }

        state.getImpressionCounts().put(promotionId, impressionCount + 1);

    }

    private void startTimer() {
        // Checked again under lock so that concurrent starts create only one timer; repeated
        // starts while it runs do nothing.
        if (timer == null) {
            synchronized (lock) {
                if (timer == null) {
                    timer = new Timer();
                    // The first run fires at once, with the start date set to now, and then every
                    // 1000 ms. Each run does nothing until promotionDecider is set.
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            if (promotionDecider != null) {
                                promotionDecider.reloadPromotions();
                            }
                        }
                    }, new Date(), 1000);
                }
            }
        }
    }


    public void setNextAllowedTime(long delayMillis) {
        // Stores an absolute time, now plus the delay, so a delay of 0 allows the next impression
        // immediately.
        state.nextAllowedTime = System.currentTimeMillis() + delayMillis;
    }

    public void recordImpression(long promotionId, ModeTypes.TriggerMode triggerKind) {
        state.lastImpressionTime = System.currentTimeMillis();
        Logger.verbose("updateLastImpressionTimestamp() new timestamp: %s", state.lastImpressionTime);

        increaseImpressionCount(promotionId, triggerKind);
    }

    public void resetState() {
        // Replaces the whole state object, so a SamplingState obtained earlier from getState keeps
        // the old values.
        state = new SamplingState();
    }

    public WorkerThread getDataStore() {
        return dataStore;
    }

    public SamplingState getState() {
        return state;
    }


    public void startSampling2() {
        try {
            if (this.promotionDecider == null) {
                this.promotionDecider = PromotionManager.getInstance();
            }

            Logger.debug("startSampling() called.");
            startTimer();

        } catch (Exception e) {
            Logger.debug("startSampling#run() error: " + e.getMessage());
        }
    }

    public void stopSampling2() {
        try {
            if (this.promotionDecider != null) {
                promotionDecider.onResume();
                Logger.debug("stopSampling() called. Stopping PromotionDecider.");
            } else {
                Logger.debug("stopSampling() called. Couldn't stop PromotionDecider because it wasn't initialized.");
            }

            // Timestamps are zeroed here, but the impression counters are kept; clearCounters
            // resets those separately.
            this.state.nextAllowedTime = 0;
            this.state.lastEvaluationTime = 0;
            this.state.lastImpressionTime = 0;
            this.dataStore.quit();
        } catch (Exception e) {
            Logger.error("stopSampling#run() error: " + e.getMessage());
        }

        // Outside the try, so the timer is cancelled even if the steps above throw; nulling it
        // lets startTimer create a new one.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }


    public void enableBypass() {
        this.realtimeBypassed = true;
        Logger.info("bypassRealtimeAlgo TRUE");
    }

    public void clearLastImpressionTimestamp() {
        // Sets the next allowed time to now; lastImpressionTime itself is left unchanged.
        setNextAllowedTime(0);
    }


    public void updateEvaluationTimestamp() {
        this.state.lastEvaluationTime = System.currentTimeMillis();
    }

    public boolean isBypassed() {
        return this.realtimeBypassed;
    }

    public void clearCounters() {
        // Only the counters are reset; all timestamps keep their values.
        state.staticImpressions = 0;
        state.happyImpressions = 0;
        state.getImpressionCounts().clear();
    }

    public static class SamplingState {

        private int staticImpressions;
        private int happyImpressions;

        private long lastImpressionTime;
        private long nextAllowedTime;
        private long lastEvaluationTime;
        private Map<Long, Integer> impressionCounts = new HashMap<>();

        private SamplingState() {
        }

        public Map<Long, Integer> getImpressionCounts() {
            return impressionCounts;
        }

        public int getStaticCount() {
            return staticImpressions;
        }

        public int getHappyCount() {
            return happyImpressions;
        }


        public long getNextAllowedTime() {
            return nextAllowedTime;
        }

        public long getLastEvaluationTime() {
            return lastEvaluationTime;
        }
    }
}
