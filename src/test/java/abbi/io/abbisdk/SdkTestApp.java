package abbi.io.abbisdk;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import obronor.elementfleet.tech.obronor.application.XFDApplication;
import stubserver.StubServer;

/**
 * The app as a test process starts it. Robolectric makes a new Application for every test in one JVM, while
 * the guidance SDK keeps its state in process-wide singletons; a real start happens in a new process with none
 * of it. So before the app's own onCreate (which starts the SDK) the SDK's singletons are dropped, and the
 * stand-in server is started so that the SDK's first calls reach it.
 */
public class SdkTestApp extends XFDApplication {

    /**
     * These are the classes whose static fields are cleared. A singleton left off this list keeps
     * its state into the next test.
     */
    private static final Class<?>[] SINGLETONS = {
            AbbiSdkManager.class, SdkCore.class, SessionManager.class, AnalyticsManager.class, SdkPreferences.class,
            PersistentStorage.class, GoalsManager.class, ElementStateManager.class, DataStore.class, CtaTracker.class,
            PromotionEvaluator.class, PromotionManager.class, LanguageManager.class, FontCache.class, ImageLoader.class,
    };

    @Override
    public void onCreate() {
        try {
            StubServer.start();
            // The server is up, and the state dropped, before super.onCreate starts the SDK, whose
            // first calls must reach the server.
            freshProcess();
        } catch (Exception e) {
            // A failure here stops the test rather than running it against an SDK with leftover
            // state.
            throw new IllegalStateException(e);
        }
        super.onCreate();
    }

    /** Drops the SDK's process-wide state, as a new process has none. */
    static void freshProcess() throws Exception {
        for (Class<?> type : SINGLETONS) {
            for (Field f : type.getDeclaredFields()) {
                int m = f.getModifiers();
                // Only static, non-final object references are nulled. Finals cannot be set this
                // way, primitives cannot take null, and Strings are left as they are.
                if (Modifier.isStatic(m) && !Modifier.isFinal(m) && !f.getType().isPrimitive()
                        && !f.getType().equals(String.class)) {
                    f.setAccessible(true);
                    f.set(null, null);
                }
            }
        }
        // The loop skips primitive fields, so "stopped" is reset here by hand.
        Field stopped = AbbiSdkManager.class.getDeclaredField("stopped");
        stopped.setAccessible(true);
        stopped.setBoolean(null, false);
        // HttpRequestTask is not among SINGLETONS, so its stored key is cleared separately.
        Field apiKey = HttpRequestTask.class.getDeclaredField("apiKey");
        apiKey.setAccessible(true);
        apiKey.set(null, null);
        Field depth = SdkCore.class.getDeclaredField("sessionDepth");
        depth.setAccessible(true);
        // sessionDepth is set back to -1.
        depth.setInt(null, -1);
        PromotionDataManager.getInstance().reset();
        // RealtimeManager is kept and reset in place instead of being dropped.
        RealtimeManager realtime = RealtimeManager.getInstance();
        realtime.resetState();
        for (String name : new String[]{"promotionDecider", "realtimeBypassed"}) {
            Field f = RealtimeManager.class.getDeclaredField(name);
            f.setAccessible(true);
            // The boolean field is set to false and the other field to null.
            f.set(realtime, f.getType() == boolean.class ? (Object) false : null);
        }
        SdkStateManager.getInstance().stopState();
    }
}
