/*
 * Manages foreground sessions. The constructor starts one, setAppInBackground(true) pauses an
 * active session and records when, and a later foreground call uses the idle seconds to choose
 * between three outcomes: resume, restart the session in place, or restart the whole SDK. Each
 * pause, stop and foreground call broadcasts the foreground flag over EventBus, and every
 * transition tells the weakly held SessionListener, inside a finally block. sessionActive and
 * pausedAtMillis carry state between the background and foreground calls.
 */
package abbi.io.abbisdk;

import android.os.Bundle;

import java.lang.ref.WeakReference;

public class SessionTracker
{
    private WeakReference<SessionListener> listenerRef;
    private long minIdleSeconds;
    private long maxIdleSeconds;
    /**
     * -1 means no pause is recorded; the foreground path treats that as 0 idle seconds.
     */
    private long pausedAtMillis = -1;
    /**
     * Only an active session is paused when the app goes to the background, so repeated background
     * calls pause it once.
     */
    private boolean sessionActive;
    /**
     * Refreshed during an in-place session restart.
     */
    private RuleBasedGoalTracker resetCallback;

    public SessionTracker(SessionListener listener, long minIdleSeconds, long maxIdleSeconds, RuleBasedGoalTracker resetCallback)
    {
        this.listenerRef = new WeakReference<SessionListener>(listener);
        this.minIdleSeconds = minIdleSeconds;
        this.maxIdleSeconds = maxIdleSeconds;
        this.sessionActive = true;
        this.resetCallback = resetCallback;

        // A session starts as soon as the tracker is built, which also bumps the session counter.
        startSession();
    }

    /**
     * The listener call and the sessionActive update sit in finally, so they happen even if
     * stopping sampling throws. Errors as well as Exceptions are caught.
     */
    private void pauseSession() {

        final Bundle b = new Bundle();
        b.putBoolean("walkme.sdk.IS_APP_FOREGROUND", false);
        EventBus.getInstance().send("walkme.sdk.IS_APP_FOREGROUND", b);

        Logger.debug("pauseSession");
        try {
            pausedAtMillis = System.currentTimeMillis();
            RealtimeManager.getInstance().stopSampling2();
            AnalyticsManager.getInstance().resetView();
        } catch (final Exception | Error e) {
            Logger.error("pauseSession " + e.getLocalizedMessage());
        } finally {
            if (this.listenerRef != null && this.listenerRef.get() != null) {
                this.listenerRef.get().onSessionPaused();
            }
            sessionActive = false;
        }
    }

    /**
     * Restarts sampling only; unlike startSession, it neither bumps the session counter nor clears
     * realtime counters.
     */
    private void resumeSession()
    {
        Logger.debug("session resumed");

        try
        {
            RealtimeManager.getInstance().startSampling2();
        } catch (final Exception | Error e) {
            Logger.error("startSession " + e.getLocalizedMessage());
        } finally
        {
            if (this.listenerRef != null && this.listenerRef.get() != null)
            {
                this.listenerRef.get().onSessionResumed();
            }
            sessionActive = true;
        }
    }

    /**
     * A new session bumps the stored counter and clears realtime counters before sampling starts
     * again.
     */
    private void startSession()
    {
        Logger.debug("startSession");
        Logger.debug("##### New Session #####");

        try
        {
            updateSessionCounter();
            RealtimeManager.getInstance().clearCounters();
            RealtimeManager.getInstance().startSampling2();
        } catch (final Exception | Error e) {
            Logger.error("startSession " + e.getLocalizedMessage());
        } finally
        {
            if (this.listenerRef != null && this.listenerRef.get() != null)
            {
                this.listenerRef.get().onSessionResumed();
            }
            sessionActive = true;
        }
    }

    /**
     * A stored String is trimmed, parsed and incremented, so " 4" becomes "5". Otherwise the count
     * comes from the promotion app config and may be null. A non-numeric string throws
     * NumberFormatException, which is logged, and nothing is stored.
     */
    private void updateSessionCounter()
    {
        try
        {
            String sessionCount;
            Object counter = SdkPreferences.getInstance().getStoredObject("WalkMeUser", "session_counter");
            if (counter instanceof String)
            {
                sessionCount = Integer.toString(Integer.parseInt(((String) counter).trim()) + 1);
            } else
            {
                PromotionManager2 promoData = PromotionDataManager.getInstance().getPromoData();
                AppConfig appConfig = promoData != null? promoData.getContext():null;
                sessionCount = appConfig != null? appConfig.getSessionCount():null;
            }
            SessionManager.getInstance().setSessionCount(sessionCount);
            SdkPreferences.getInstance().putValue("WalkMeUser", "session_counter", sessionCount);
        } catch (Exception e)
        {
            Logger.error("failed to set session counter " + e.getMessage());
        }
    }

    /**
     * Works like pauseSession, but also reinitialises analytics and stores the current time as the
     * last session end.
     */
    public void stopSession()
    {
        final Bundle b = new Bundle();
        b.putBoolean("walkme.sdk.IS_APP_FOREGROUND", false);
        EventBus.getInstance().send("walkme.sdk.IS_APP_FOREGROUND", b);

        Logger.debug("stopSession");

        try
        {
            pausedAtMillis = System.currentTimeMillis();
            RealtimeManager.getInstance().stopSampling2();
            AnalyticsManager.getInstance().reinit();
            SdkPreferences.getInstance().putValue(SdkPreferences.appPackageName, "user.last_session_end_ts", Long.valueOf(System.currentTimeMillis()));
        } catch (final Exception | Error e)
        {
            Logger.error("stopSession " + e.getLocalizedMessage());
        } finally
        {
            if (this.listenerRef != null && this.listenerRef.get() != null)
            {
                this.listenerRef.get().onSessionPaused();
            }
            sessionActive = false;
        }
    }

    /**
     * Synchronized so background and foreground transitions do not interleave on pausedAtMillis
     * and sessionActive.
     */
    public synchronized void setAppInBackground(final boolean isAppInBackground) {
        Logger.debug("setAppInBackground");
        SdkPreferences.getInstance().setAppInBackground(isAppInBackground);
        if (isAppInBackground) {

            //Set the time we went in to the background
            if (sessionActive) {
                AnalyticsManager.getInstance().onAppEnteredBackground();
                pauseSession();
            }

        } else
        {
            final Bundle b = new Bundle();
            b.putBoolean("walkme.sdk.IS_APP_FOREGROUND", true);
            EventBus.getInstance().send("walkme.sdk.IS_APP_FOREGROUND", b);
            AnalyticsManager.getInstance().onAppEnteredForeground();

            final long pausedAt = pausedAtMillis;
            // Consumed here, so a second foreground call without a pause in between counts 0 idle
            // seconds.
            pausedAtMillis = -1;
            // Integer division: a pause of 90,500 ms gives 90 seconds. With a minimum of 60 and a
            // maximum of 1800, 90 gives an in-place restart. 2000 restarts the SDK with a fetch.
            // Under 60, or while the SDK is busy without being in an error state, the session just
            // resumes.
            long secondsPassed = pausedAt < 0 ? 0 : (System.currentTimeMillis() - pausedAt) / 1000;

            // after a long enough idle time start a new session, otherwise just resume the current one
            if (secondsPassed >= this.minIdleSeconds && (!SdkStateManager.getInstance().isBusy() || SdkStateManager.getInstance().isErrorState())) {

                if (secondsPassed > this.maxIdleSeconds) {
                    Logger.debug("time passed: " + secondsPassed + " should fetch the data");
                    AbbiSdkManager.restart(false);
                } else {
                    Logger.debug("time passed: " + secondsPassed + " restart session without fetching the data");
                    // Runs off the calling thread. The existing session's promotion, analytics,
                    // element states and promotion data are reset before the new session is
                    // started.
                    BackgroundExecutor.executeParallel(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                EventBus.getInstance().send("walkme.sdk.PROMOTION_CALL_DISMISS", null);
                                SessionManager.reinitialize();
                                AnalyticsManager.getInstance().reinit();
                                ElementStateManager.reset();
                                if (SessionTracker.this.resetCallback != null) {
                                    SessionTracker.this.resetCallback.refresh();
                                }
                                PromotionDataManager.getInstance().restartPromoData2();
                                // Stores the time of the pause rather than now, because the
                                // previous session ended when the app went to the background.
                                SdkPreferences.getInstance().putValue(SdkPreferences.appPackageName, "user.last_session_end_ts", Long.valueOf(pausedAt));
                                AnalyticsManager.getInstance().onSessionStarted();
                                SessionTracker.this.startSession();
                            } catch (Exception e) {
                                Logger.error("Failed to reset session " + e.getMessage());
                            }
                        }
                    });
                }
            } else {
                resumeSession();
            }
        }
    }

    /**
     * Called on each start, resume, pause or stop, but only while the listener is still reachable.
     */
    public interface SessionListener
    {
        void onSessionResumed();
        void onSessionPaused();
    }
}
