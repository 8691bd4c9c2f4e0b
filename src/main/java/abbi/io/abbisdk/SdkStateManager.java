package abbi.io.abbisdk;

/**
 * Hosts power mode: keeps the power-mode controller that is in charge and tells the rest of the
 * SDK which mode that puts the app in. Power mode is off (idle) while only the simulate
 * controller listens for the long press; previewing a campaign is the connected state, editing a
 * step the linked state, and simulating campaigns is the error state, in which campaigns that are
 * not published are shown too.
 */
public class SdkStateManager {
    private static final SdkStateManager INSTANCE = new SdkStateManager();

    private SdkContext context;
    /**
     * Volatile so that onResume, onPause and the state checks read the latest controller without
     * taking the lock that pushController holds.
     */
    private volatile BasePowerModeController current;

    private SdkStateManager() {
    }

    public static SdkStateManager getInstance() {
        return INSTANCE;
    }

    /**
     * Starts power mode's first controller, which waits for the long press, unless started before.
     */
    public synchronized void ensureStarted() {
        // A null context means power mode was never started or has been stopped since.
        if (context == null) {
            context = new SdkContext(this);
            pushController(new PowerModeSimulateController(context));
        }
    }

    /**
     * The controller in charge is unregistered and the new one registered.
     */
    public synchronized void pushController(BasePowerModeController controller) {
        // The old controller is unregistered before the new one registers, so the two are never
        // registered together. Passing null leaves no controller in charge.
        BasePowerModeController previous = current;
        if (previous != null) {
            previous.unregister();
        }
        current = controller;
        if (controller != null) {
            controller.register();
        }
    }

    /**
     * Leaves power mode: the controller in charge is dropped and a later ensureStarted starts
     * again from the long-press wait.
     */
    public synchronized void stopState() {
        pushController(null);
        if (context != null) {
            context.releaseLazyComponent();
            context = null;
        }
    }

    /**
     * The app's screen came to the front: the controller in charge resumes.
     */
    public void onResume() {
        // The field is read once into a local, so a concurrent pushController cannot make it null
        // between the check and the call.
        BasePowerModeController controller = current;
        if (controller != null) {
            controller.onResume();
        }
    }

    /**
     * The app went to the background: the controller in charge pauses.
     */
    public void onPause() {
        BasePowerModeController controller = current;
        if (controller != null) {
            controller.onPause();
        }
    }

    public boolean isBusy() {
        BasePowerModeController controller = current;
        // No controller, or only the simulate controller waiting for the long press, counts as
        // idle.
        return controller != null && !(controller instanceof PowerModeSimulateController);
    }

    public boolean isConnected() {
        // Editing a step also counts as connected, not only previewing.
        return current instanceof PromotionPreviewPresenter || isLinkedState();
    }

    public boolean isLinkedState() {
        return current instanceof StepEditor;
    }

    public boolean isErrorState() {
        return current instanceof PowerModeSimulator;
    }
}
