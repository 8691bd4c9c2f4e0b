package abbi.io.abbisdk;

import android.view.View;

/**
 * The states power mode shows on its floating views. Each factory gives one state: the main
 * bubble's picture (MainBubbleView states 0 to 10; 0 is the plain bubble, 1 the loader), whether
 * the secondary bubble shows, the text on the bubble's badge, whether the bubble takes taps,
 * whether the floating views are hidden, and the campaign the progress tracker shows. The capture
 * events built with a buttons state (8 to 11) also set the bubble's precise-capture buttons and
 * show the precise-capture layer while precise capture is on.
 */
public class PreviewStateEvents implements PreviewEvent {
    /**
     * KEEP means "leave as is". A KEEP mainState skips the picture, badge, taps and secondary
     * bubble. A KEEP buttonsState skips the capture buttons and the precise layer.
     */
    private static final int KEEP = -1;

    private int mainState = KEEP;
    private int buttonsState = KEEP;
    private boolean preciseOn;
    private boolean secondaryVisible;
    private String message;
    /**
     * Taps default to on, so every picture event that does not set enabled makes the bubble
     * tappable again.
     */
    private boolean enabled = true;
    private boolean hidden;
    private boolean hasItem;
    private CaptureItem item;

    /**
     * A state that sets the main bubble's picture also ends precise capture (no capture buttons,
     * layer hidden) unless a capture event gives a buttons state.
     */
    private PreviewStateEvents(int mainState, String message) {
        this.mainState = mainState;
        // Example: idle() gets buttons state 0 with preciseOn false. The capture buttons reset,
        // the levels go to state 4, and the precise layer hides.
        this.buttonsState = mainState == KEEP ? KEEP : 0;
        this.message = message;
    }

    /**
     * While capturing, the secondary (stop) bubble shows when asked; the main bubble shows the
     * capturing picture (the failure picture when not enabled) and the message, and takes taps only
     * when enabled. state is the precise-capture buttons state (8 start, 9 greyed start and x, 10
     * greyed start, 11 x and v); precise capture is on, and its layer shows, while capturing with
     * the x shown (9 or 11).
     */
    public static PreviewStateEvents build(boolean capturing, boolean secondary, String message, int state, boolean enabled) {
        // The picture depends only on enabled (9 or 8), not on capturing. The buttons state set by
        // the constructor is replaced just below.
        PreviewStateEvents event = new PreviewStateEvents(enabled ? 9 : 8, message);
        event.secondaryVisible = capturing && secondary;
        event.enabled = enabled;
        event.buttonsState = state;
        // Example: capturing with state 11 turns the layer on. State 9 while not capturing leaves
        // it off and resets the levels to 4.
        event.preciseOn = capturing && (state == 9 || state == 11);
        return event;
    }

    /**
     * A capture message: the loader while busy, the capturing picture when the capture can go on,
     * the failure picture otherwise.
     */
    public static PreviewStateEvents build(boolean loading, String message, boolean ok) {
        // loading takes precedence: loading with ok false still shows the loader (1), yet taps
        // stay off.
        PreviewStateEvents event = new PreviewStateEvents(loading ? 1 : (ok ? 9 : 8), message);
        event.enabled = ok;
        return event;
    }

    /**
     * The same as foreground(visible); build(false) equals hiddenState(). Only the hidden flag is
     * set, so the picture, buttons and tracker content are kept.
     */
    public static PreviewStateEvents build(boolean visible) {
        PreviewStateEvents event = new PreviewStateEvents(KEEP, null);
        event.hidden = !visible;
        return event;
    }

    public static PreviewStateEvents message(boolean loading, String message, boolean enabled) {
        PreviewStateEvents event = new PreviewStateEvents(loading ? 1 : 0, message);
        event.enabled = enabled;
        return event;
    }

    public static PreviewStateEvents buildSelection() {
        return new PreviewStateEvents(10, "Interact within selection to continue");
    }

    public static PreviewStateEvents idle() {
        return new PreviewStateEvents(0, null);
    }

    public static PreviewStateEvents active() {
        return new PreviewStateEvents(2, null);
    }

    public static PreviewStateEvents stateActive() {
        return new PreviewStateEvents(3, null);
    }

    public static PreviewStateEvents loadingState() {
        return new PreviewStateEvents(1, null);
    }

    public static PreviewStateEvents saving() {
        // The loader shows with taps off, so the author cannot act while saving.
        PreviewStateEvents event = new PreviewStateEvents(1, "Saving");
        event.enabled = false;
        return event;
    }

    public static PreviewStateEvents saved() {
        return new PreviewStateEvents(0, "Saved");
    }

    public static PreviewStateEvents promotionSaved() {
        return new PreviewStateEvents(0, "Campaign saved");
    }

    public static PreviewStateEvents hiddenState() {
        PreviewStateEvents event = new PreviewStateEvents(KEEP, null);
        event.hidden = true;
        return event;
    }

    public static PreviewStateEvents foreground(boolean foreground) {
        PreviewStateEvents event = new PreviewStateEvents(KEEP, null);
        event.hidden = !foreground;
        return event;
    }

    public static PreviewStateEvents campaignListState() {
        return new PreviewStateEvents(5, null);
    }

    public static PreviewStateEvents simulateStarted() {
        return new PreviewStateEvents(7, "Simulating");
    }

    /**
     * The captured-items screens: editing one item, or the list (with the secondary bubble to
     * leave it).
     */
    public static PreviewStateEvents create(boolean editing, boolean secondary) {
        PreviewStateEvents event = new PreviewStateEvents(editing ? 4 : 6, null);
        event.secondaryVisible = secondary;
        return event;
    }

    public static PreviewStateEvents createEvent() {
        return create(false, true);
    }

    /**
     * Previewing a campaign: the progress tracker shows its steps (or is cleared for null).
     */
    public static PreviewStateEvents captureState(CaptureItem item) {
        // This differs from stateOf(item) only in the picture (6 vs 4). A null item clears and
        // hides the tracker.
        PreviewStateEvents event = new PreviewStateEvents(6, null);
        event.hasItem = true;
        event.item = item;
        return event;
    }

    public static PreviewStateEvents stateOf(CaptureItem item) {
        PreviewStateEvents event = new PreviewStateEvents(4, null);
        event.hasItem = true;
        event.item = item;
        return event;
    }

    /**
     * Whether the step being edited was found on screen.
     */
    public static PreviewStateEvents stateOf(boolean found) {
        // Example: false shows the failure picture 8 with the badge "Step not found"; true shows
        // picture 4 with no badge.
        return new PreviewStateEvents(found ? 4 : 8, found ? null : "Step not found");
    }

    /**
     * Looking for the step: the loader while searching, the step picture once done.
     */
    public static PreviewStateEvents stepSearchState(boolean searching) {
        return new PreviewStateEvents(searching ? 1 : 4, null);
    }

    public int getMainState() {
        return mainState;
    }

    public String getMessage() {
        return message;
    }

    public boolean isHidden() {
        return hidden;
    }

    @Override
    public void registerView(View view) {
        if (view == null) {
            return;
        }
        if (view instanceof WalkMeBubbleLayout) {
            WalkMeBubbleLayout bubble = (WalkMeBubbleLayout) view;
            // Every event sets the bubble's visibility, so any event that is not hidden shows the
            // bubble again.
            bubble.setVisibility(hidden ? View.GONE : View.VISIBLE);
            if (mainState != KEEP) {
                bubble.getMainBubbleView().setMainBubbleState(mainState);
                bubble.getMainBubbleView().setVisibility(View.VISIBLE);
                bubble.getMainBubbleView().setEnabled(enabled);
                bubble.getSecondaryBubbleView().setVisibility(secondaryVisible ? View.VISIBLE : View.GONE);
                // The badge is replaced even by a null message. Example: idle() after saved()
                // removes the "Saved" badge.
                bubble.getEditWtBadge().setText(message);
                bubble.getEditWtBadge().setVisibility(message == null ? View.GONE : View.VISIBLE);
            }
            if (buttonsState != KEEP) {
                bubble.getPreciseCaptureButtonsLayout().setPreciseCaptureButtonsState(buttonsState);
                // Levels state 4 is applied whenever precise capture is not on, including a
                // buttons state of 0.
                if (!preciseOn) {
                    bubble.getPreciseCaptureButtonsLayout().setPreciseCaptureLevelsState(4);
                }
            }
        } else if (view instanceof PreciseCaptureView && buttonsState != KEEP) {
            // The layer is re-centred each time it comes back on.
            boolean wasShown = view.getVisibility() == View.VISIBLE;
            view.setVisibility(preciseOn ? View.VISIBLE : View.GONE);
            // The layer is centred only when it goes from hidden to shown, so repeated events
            // while it is on do not move it.
            if (preciseOn && !wasShown) {
                ((PreciseCaptureView) view).centerOnScreen();
            }
        } else if (view instanceof ProgressTracker) {
            ProgressTracker tracker = (ProgressTracker) view;
            // hasItem separates "set the tracker", even to nothing, from events that leave the
            // tracker alone.
            if (hasItem) {
                if (item != null) {
                    tracker.setProgressData(item);
                    tracker.setVisibility(View.VISIBLE);
                } else {
                    tracker.reset();
                    tracker.setVisibility(View.GONE);
                }
            } else if (hidden) {
                tracker.setVisibility(View.GONE);
            }
        } else if (hidden) {
            view.setVisibility(View.GONE);
        }
    }
}
