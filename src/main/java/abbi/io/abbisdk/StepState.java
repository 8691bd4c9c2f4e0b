package abbi.io.abbisdk;

import org.json.JSONObject;

/**
 * Tracks the progress of one campaign step: its item, a stage number, flags for started,
 * dismissed, skipped, paused and suppressed, and a short-lived pending mark. advance merges a
 * later report into this state, and consumePending reads and clears the pending mark. The item
 * must be non-null for getData, advance and isDataActive.
 */
public class StepState {
    private CampaignItem item;
    private boolean started = false;
    private boolean shown = false;
    private int stage;
    private boolean suppressed = false;
    private boolean skipped = false;
    private boolean paused = false;
    private boolean pending = false;
    private long pendingSince = -1;

    public StepState(CampaignItem item, boolean started, int stage) {
        try {
            this.item = item;
            this.started = started;
            this.stage = stage;
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    public ElementDescription getData() {
        return item.getData();
    }

    /**
     * Stage becomes 2 when the phase and the stored stage are 0 and 1 in either order: stage 1
     * with phase 0 gives 2, while stage 0 with phase 0 stays 0. Phase 1 never changes started. The
     * item's id and name are then filled from the JSON only where they are empty.
     */
    public void advance(int phase, JSONObject item, boolean started) {
        boolean above = phase == 0 && this.stage == 1;
        boolean below = phase == 1 && this.stage == 0;
        if (above || below) {
            this.stage = 2;
        }

        if (phase != 1) {
            this.started = started;
        }
        this.item.fillMissing(item);
    }

    public void setDismissed(boolean dismissed) {
        this.shown = dismissed;
    }

    public CampaignItem getItem() {
        return item;
    }

    public void setSkipped(boolean skipped) {
        this.skipped = skipped;
    }

    public void setPaused(boolean paused) {
        this.paused = paused;
    }

    /**
     * True only when the item has a description and that description reports a web element
     * description.
     */
    public boolean isDataActive() {
        return item.getData() != null && item.getData().hasWebElemDesc();
    }

    public void setSuppressed(boolean suppressed) {
        this.suppressed = suppressed;
    }

    public boolean isStarted() {
        return started;
    }

    public boolean isDismissed() {
        return shown;
    }

    public boolean isSkipped() {
        return skipped;
    }

    public boolean isPaused() {
        return paused;
    }

    /**
     * True while the flag is set or within 1000 ms of the last markPending. Only the flag is
     * cleared, so after a mark at time t, calls at t+300 and t+600 both return true, and a call at
     * t+1200 returns false. The initial pendingSince of -1 makes the time test fail until
     * markPending is called.
     */
    public boolean consumePending() {
        boolean isPending = this.pending || (System.currentTimeMillis() - this.pendingSince) < 1000;
        this.pending = false;
        return isPending;
    }

    public void markPending() {
        this.pending = true;
        this.pendingSince = System.currentTimeMillis();
    }

    public boolean isSuppressed() {
        return suppressed;
    }
}
