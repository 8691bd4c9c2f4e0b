package abbi.io.abbisdk;

/**
 * What every power-mode controller is handed: the power-mode session store, the host that swaps
 * controllers, and the floating bubble, which is built on first use and released on exit.
 */
public class SdkContext {
    private final SdkStateManager sdk;
    /**
     * The store lives only as long as this context. stopState drops the context, and a restart
     * gets a fresh store.
     */
    private final SessionInfo store = new SessionInfo();
    private FloatingBubbleController lazyComponent;

    public SdkContext(SdkStateManager sdk) {
        this.sdk = sdk;
    }

    public SdkStateManager getSdk() {
        return sdk;
    }

    public SessionInfo getStore() {
        return store;
    }

    /**
     * Synchronized so that concurrent callers share one bubble controller. After
     * releaseLazyComponent, the next call builds a new one.
     */
    public synchronized FloatingBubbleController getLazyComponent() {
        if (lazyComponent == null) {
            lazyComponent = new FloatingBubbleController();
        }
        return lazyComponent;
    }

    public synchronized boolean hasLazyComponent() {
        return lazyComponent != null;
    }

    public synchronized void releaseLazyComponent() {
        if (lazyComponent != null) {
            // Views are hidden before the reference is dropped, because nothing else is left to
            // hide them.
            lazyComponent.hideViews();
            lazyComponent = null;
        }
    }
}
