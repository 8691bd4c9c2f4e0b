/*
 * Holds SDK-wide flags and the current user and session ids in static fields that other classes
 * read and set directly, with no instance. AppDefinition sets the hybrid flag when it parses an
 * app of type 11.
 */
package abbi.io.abbisdk;

public class SdkSettings2 {
    private static boolean hybridApp;
    private static boolean automationEnabled = true;
    /**
     * Both ids read "-1" until setIds is called.
     */
    private static String sessionId = "-1";
    private static String userId = "-1";
    /**
     * This value is in the same units as AppDefinition's fetchInterval default of 1800. It changes
     * only through setSessionTimeout.
     */
    private static long sessionTimeout = 1800L;

    public static String getUserId() {
        return userId;
    }

    public static void setSessionTimeout(long interval) {
        sessionTimeout = interval;
    }

    /**
     * Replaces both ids together; a null argument is stored as null.
     */
    public static void setIds(String uid, String sid) {
        userId = uid;
        sessionId = sid;
    }

    /**
     * AppDefinition only ever passes true here.
     */
    public static void setHybridApp(boolean enabled) {
        hybridApp = enabled;
    }

    public static String getSessionId() {
        return sessionId;
    }

    public static void setAutomationEnabled(boolean enabled) {
        automationEnabled = enabled;
    }

    public static boolean isHybridApp() {
        return hybridApp;
    }

    public static boolean isAutomationEnabled() {
        return automationEnabled;
    }

    public static long getSessionTimeout() {
        return sessionTimeout;
    }
}
