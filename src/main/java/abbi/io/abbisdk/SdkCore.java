/*
 * Process-wide singleton that drives the SDK. applyConfig stores the app definition, rebuilds the
 * rule tracker, and then either loads cached campaign and translation data or fetches translations
 * and then campaigns from the server. Each fetch, failed or not, ends by starting a new
 * SessionTracker with this object as its listener. Through its activity lifecycle callbacks it
 * keeps a weak reference to the activity in front, counts started activities in sessionDepth so
 * the session tracker knows when the app leaves and returns, runs each launching intent's deep
 * link once, and passes screens to the ActivityTracker. installCrashHandler chains to the handler
 * that was the default when the singleton was built, and shutdown restores it.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.app.Application;
import android.arch.lifecycle.Lifecycle;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SdkCore implements SessionTracker.SessionListener, PromotionDismisser.ForegroundListener, Application.ActivityLifecycleCallbacks {
    /**
     * Volatile so the double-checked read in getInstance never sees a half-built object.
     */
    private static volatile SdkCore instance;
    private static final Object lock;
    /**
     * Static and -1 until the first onActivityStarted, which lifts it to 0 before counting. After
     * that it holds the number of started activities that have not yet stopped.
     */
    private static int sessionDepth = -1;
    /**
     * Keyed by the activity's simple class name. An entry is true between start and stop, so a
     * stop only lowers sessionDepth after a matching start.
     */
    private android.support.v4.util.ArrayMap<String, Boolean> activityStarted = new android.support.v4.util.ArrayMap<>();
    private AppDefinition config;
    private ActivityTracker activityTracker;
    private boolean autoStart;
    /**
     * Set from isChangingConfigurations on pause and cleared on resume. While it is set, a stop or
     * start caused by a configuration change does not move the session to the background or
     * foreground.
     */
    private boolean changingConfigurations;
    private RuleBasedGoalTracker campaignManager;
    private BroadcastReceiver configReceiver;
    /**
     * True only while the session tracker reports an active session. It decides whether a crash is
     * uploaded before being handed on.
     */
    private boolean crashing;
    /**
     * Never null itself, though its referent may be. Holding only a weak reference lets a finished
     * activity be collected.
     */
    private WeakReference<Activity> currentActivity;
    /**
     * Captured when the singleton is built, before installCrashHandler replaces the default, so
     * chaining and shutdown always use that earlier handler.
     */
    private Thread.UncaughtExceptionHandler defaultExceptionHandler;
    private List<String> extraEvents;
    private boolean foreground;
    private boolean inspectorStarted;
    private PromotionDataManager promotionManager;
    private SessionTracker sessionTimer;
    // Hybrid apps (the flag app type 11 sets): the first WebView of the screen in front goes to the JS bridge, when
    // its activity resumes and when its window is laid out again (a fragment that shows a WebView).
    private final ViewTreeObserver.OnGlobalLayoutListener webViewFinder = new ViewTreeObserver.OnGlobalLayoutListener() {
        @Override
        public void onGlobalLayout() {
            if (SdkSettings2.isHybridApp()) {
                WebViewBridge.getInstance().setWebView((WebView) ViewUtils2.findViewOfType(WebView.class, ViewUtils2.getDecorView(currentActivity.get())));
            }
        }
    };

    public static SdkCore getInstance() {
        // The local copy means the common path does a single volatile read once the instance
        // exists.
        SdkCore result = instance;
        if (result == null) {
            synchronized (lock) {
                result = instance;
                if (result == null) {
                    result = new SdkCore();
                    instance = result;
                }
            }
        }
        return result;
    }

    static {
        lock = new Object();
    }

    private SdkCore() {
        this.campaignManager = null;
        this.promotionManager = null;
        this.configReceiver = new ConfigurationChangeReceiver();
        this.inspectorStarted = false;
        this.crashing = false;
        this.foreground = false;
        this.autoStart = true;
        this.sessionTimer = null;
        this.extraEvents = new ArrayList<>();
        this.currentActivity = new WeakReference<>(null);
        this.defaultExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
        this.activityTracker = new ActivityTracker();
    }

    /**
     * The crash is logged, uploaded only during an active session, and followed by a one-second
     * pause. The crash then always goes to the saved handler, or the process exits with status 1
     * when there was none, including when the upload or the sleep fails.
     */
    private void handleUncaughtException(Thread thread, Throwable th) {
        Logger.logThrowable(th);
        Logger.error("==ERR Failed to init handleUncaughtException " + th.getLocalizedMessage());
        try {
            if (this.crashing) {
                AnalyticsManager.getInstance().sendErrorLog(thread, th);
            }
            Thread.sleep(1000L);
        } catch (Exception e) {
            Thread.UncaughtExceptionHandler uncaughtExceptionHandler2 = this.defaultExceptionHandler;
            if (uncaughtExceptionHandler2 != null) {
                uncaughtExceptionHandler2.uncaughtException(thread, th);
            } else {
                System.exit(1);
            }
            return;
        } catch (Throwable th2) {
            Thread.UncaughtExceptionHandler uncaughtExceptionHandler3 = this.defaultExceptionHandler;
            if (uncaughtExceptionHandler3 != null) {
                uncaughtExceptionHandler3.uncaughtException(thread, th);
            } else {
                System.exit(1);
            }
            throw th2;
        }
        Thread.UncaughtExceptionHandler uncaughtExceptionHandler = this.defaultExceptionHandler;
        if (uncaughtExceptionHandler != null) {
            uncaughtExceptionHandler.uncaughtException(thread, th);
        } else {
            System.exit(1);
        }
    }

    /**
     * Collects a message for each promotion under "__ctx__" > "promotions" whose "filter" >
     * "pmode" has status "FILTER". Each message is written as "- msg" followed by two line
     * separators, so one filtered promotion with msg "x" yields "- x\n\n". Only a non-empty result
     * is posted on the event bus.
     */
    private void showSimulationErrors(JSONObject response) {
        try {
            // A response without "__ctx__" makes the chained call throw, and the outer catch logs
            // it.
            JSONObject promotions = response.optJSONObject("__ctx__").optJSONObject("promotions");
            StringBuilder sb = new StringBuilder();
            try {
                JSONArray names = promotions.names();
                if (names != null) {
                    for (int i = 0; i < names.length(); i++) {
                        // A promotion without "filter" throws here. The inner catch ends the loop,
                        // but messages collected so far are still posted.
                        JSONObject pmode = promotions.optJSONObject((String) names.get(i)).optJSONObject("filter")
                                .optJSONObject("pmode");
                        if (pmode != null && pmode.optString("status").equals("FILTER")) {
                            String message = pmode.optString("msg");
                            sb.append("- ");
                            sb.append(message);
                            sb.append(System.getProperty("line.separator"));
                            sb.append(System.getProperty("line.separator"));
                        }
                    }
                }
            } catch (Exception e) {
                Logger.logThrowable(e);
            }
            Logger.debug("simulate dialog \n" + sb);
            if (sb.length() != 0) {
                Bundle bundle = new Bundle();
                bundle.putString("message", sb.toString());
                EventBus.getInstance().send("walkme.sdk.BUS_KEY_SIMULATE_ERROR_MESSAGE", bundle);
            }
        } catch (Exception e2) {
            Logger.error(e2.getMessage());
        }
    }

    // Breadth-first search of the view tree for a dialog title widget.
    private boolean hasDialogTitle(View view) {
        // A list with remove(0) serves as the queue. Only children are matched, by their toString,
        // which for a View starts with its class name, so the starting view itself is never
        // tested.
        ArrayList<View> pending = new ArrayList<>();
        pending.add(view);
        do {
            View current = pending.remove(0);
            int i = 0;
            if (current instanceof ViewGroup) {
                while (i < ((ViewGroup) current).getChildCount()) {
                    View childAt = ((ViewGroup) current).getChildAt(i);
                    if (childAt.toString().contains("com.android.internal.widget.DialogTitle")) {
                        return true;
                    }
                    pending.add(childAt);
                    i++;
                }
            }
        } while (!pending.isEmpty());
        return false;
    }

    /**
     * Campaigns are fetched after the language map whether that request succeeds or fails. Without
     * multi-language or a URL they are fetched straight away.
     */
    private void fetchTranslations() {
        if (this.config != null && this.config.isMultiLanguageEnabled() && this.config.getMultilangUrl() != null) {
            Logger.info("Fetching multi language map");
            AnalyticsManager.getInstance().getAppLanguages(this.config.getMultilangUrl(), new FetchCallback() {
                @Override
                public void onError(JSONObject response, Error error) {
                    Logger.error("Fetching multi language map - httpCallCompletedWithError");
                    SdkCore.this.fetchPromotions();
                }

                @Override
                public void onResponse(JSONObject response, Map<String, List<String>> map) {
                    Logger.debug("Fetching multi language map - httpCallCompletedWithOk");
                    if (response != null) {
                        SdkCore.this.promotionManager = PromotionDataManager.getInstance();
                        LanguageManager.getInstance().loadTranslations(response);
                        // The downloaded map is used at once but cached only when the state
                        // manager is not busy.
                        if (!SdkStateManager.getInstance().isBusy()) {
                            PersistentStorage.getInstance().saveSecuredString("TRANSLATION_DATA", response.toString());
                        }
                    }
                    SdkCore.this.fetchPromotions();
                }
            });
            return;
        }
        fetchPromotions();
    }

    private void fetchPromotions() {
        Logger.info("Fetching campaigns from server (getPromotions)");
        // On success the response is checked for simulation errors and stored as fresh (not
        // cached) data. On error any existing promo data is told the fetch finished. Both paths
        // start the session timer.
        AnalyticsManager.getInstance().fetchPromotions(new FetchCallback() {
            @Override
            public void onError(JSONObject response, Error error) {
                if (response == null) {
                    // Replaces a null response so the log line below can call toString.
                    response = new JSONObject();
                }
                Logger.error("httpCallCompletedWithError() promotion request went wrong. error: " + response.toString());
                if (SdkCore.this.promotionManager != null) {
                    PromotionManager2 promoData = SdkCore.this.promotionManager.getPromoData();
                    if (promoData != null) {
                        promoData.notifyDataFetched();
                    }
                }
                SdkCore.this.startSessionTimer();
            }

            @Override
            public void onResponse(JSONObject response, Map<String, List<String>> map) {
                SdkCore.this.showSimulationErrors(response);
                SdkCore.this.promotionManager = PromotionDataManager.getInstance();
                SdkCore.this.promotionManager.setPromoData2(response, false);
                SdkCore.this.startSessionTimer();
            }
        });
    }

    private void startSessionTimer() {
        // Builds a new tracker on every call. The fetch interval falls back to 1800 when no config
        // is present.
        this.sessionTimer = new SessionTracker(this, SdkSettings2.getSessionTimeout(), this.config != null ? this.config.getFetchInterval() : 1800L, this.campaignManager);
        AnalyticsManager.getInstance().onSessionStarted();
    }

    private void logConfig() {
        if (this.config != null) {
            JSONObject caps = this.config.getCaps();
            // Each cap falls back to "Unknown" when its key is absent.
            Logger.info("App data loaded successfully:\nMax impressions in a session: " + caps.optString("max_session_imps", "Unknown") + "\nMax impressions of trigger API in a session: " + caps.optString("max_session_api_imps", "Unknown") + "\nMax impressions of static campaigns in a session: " + caps.optString("max_session_static_imps", "Unknown") + "\nMax impressions of happy moment campaigns in a session: " + caps.optString("max_session_happy_moment_imps", "Unknown") + "\nPower mode number of taps: " + this.config.getPowerModeTaps() + "\nPower mode duration of tap: " + this.config.getPowerModeInterval() + "\n");
        }
    }

    public void applyConfig(AppDefinition appDefinition, boolean fromCache) {
        // Stored first, because logConfig, the rule tracker and the fetch path all read
        // this.config.
        this.config = appDefinition;
        logConfig();
        if (this.autoStart) {
            SdkStateManager.getInstance().ensureStarted();
        }
        ImageLoader.getInstance().init();
        FontCache.getInstance().initForUser();
        if (this.config.getActions() != null) {
            RuleBasedGoalTracker ruleBasedGoalTracker = this.campaignManager;
            // The old tracker stops sampling before the new one is built, so two trackers never
            // sample at once.
            if (ruleBasedGoalTracker != null) {
                ruleBasedGoalTracker.stopSampling();
                this.campaignManager = null;
            }
            this.campaignManager = new RuleBasedGoalTracker(this.config);
            new PluginDataLoader().loadAndApply(this.config.getActions(), this.config.getAttributes());
        }
        // Fresh data (fromCache false) or a cached config while the state manager reports an error
        // both take the network path. Only a cached config in a normal state reads stored data.
        if (!fromCache || SdkStateManager.getInstance().isErrorState()) {
            fetchTranslations();
            return;
        }
        try {
            JSONObject jsonFromFile = PersistentStorage.getInstance().getJsonFromFile("PROMOTION_DATA");
            if (jsonFromFile != null) {
                this.promotionManager = PromotionDataManager.getInstance();
                // Translations are loaded before setPromoData2, so the cached campaigns are
                // applied with their texts already in place.
                JSONObject translations = PersistentStorage.getInstance().getJsonFromFile("TRANSLATION_DATA");
                if (translations != null) {
                    LanguageManager.getInstance().loadTranslations(translations);
                }
                this.promotionManager.setPromoData2(jsonFromFile, true);
            }
        } catch (Exception e) {
            Logger.error(e.getLocalizedMessage());
        }
    }

    public void setCurrentActivity(Activity activity) {
        // A null is ignored, so the last known activity stays recorded.
        if (activity != null) {
            this.currentActivity = new WeakReference<>(activity);
        }
    }

    /**
     * Registers for configuration-change broadcasts and starts screen tracking. If no activity is
     * recorded yet, such as when started after a screen is already showing, it replays start and
     * resume for the top activity so session counting and tracking begin.
     */
    public void startInspector(Application application) {
        Logger.info("App Inspector Started");
        this.inspectorStarted = true;
        application.registerReceiver(this.configReceiver, new IntentFilter("android.intent.action.CONFIGURATION_CHANGED"));
        ActivityTracker tracker = this.activityTracker;
        if (tracker != null) {
            tracker.startTracking();
        }
        try {
            if (this.currentActivity.get() == null) {
                Activity activity = getCurrentActivity();
                // The activity counts as shown if its window already has a decor view or, for an
                // AppCompat activity, its lifecycle is at least CREATED.
                if (activity != null && ((activity.getWindow() != null && activity.getWindow().peekDecorView() != null) || ((activity instanceof android.support.v7.app.AppCompatActivity) && ((android.support.v7.app.AppCompatActivity) activity).getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.CREATED)))) {
                    onActivityStarted(activity);
                    onActivityResumed(activity);
                }
            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    public void addExtraEvents(List<String> list) {
        this.extraEvents.addAll(list);
    }

    @Override
    public void setForeground(boolean foreground) {
        this.foreground = foreground;
    }

    public void stopTracking() {
        ActivityTracker tracker = this.activityTracker;
        if (tracker != null) {
            tracker.stopTracking2();
        }
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public void installCrashHandler() {
        // Replaces the process-wide default. Calling this twice still chains to the handler saved
        // in the constructor, not to the previous wrapper.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable th) {
                SdkCore.this.handleUncaughtException(thread, th);
            }
        });
    }

    public AppDefinition getConfig() {
        return this.config;
    }

    /**
     * Falls back to ViewUtils' top activity and records it when non-null, so later calls skip the
     * lookup.
     */
    public Activity getCurrentActivity() {
        Activity activity;
        if (this.currentActivity.get() != null) {
            activity = this.currentActivity.get();
        } else {
            Activity topActivity = ViewUtils.getCurrentActivity();
            setCurrentActivity(topActivity);
            activity = topActivity;
        }
        return activity;
    }

    // Counts window root views that contain a dialog title, plus one for the main window.
    public int countViewRoots() {
        // Reaches the window manager's private "mGlobal" field and its "mViews" root list by
        // reflection. That list may be an array or an ArrayList, so both are handled. Any
        // reflection failure is logged and the count reached so far is returned, which is at least
        // 1.
        Object windowManager;
        int i = 1;
        try {
            Application app = ABBI.getApp();
            if (!(app == null || (windowManager = app.getSystemService(Context.WINDOW_SERVICE)) == null)) {
                Field declaredField = windowManager.getClass().getDeclaredField("mGlobal");
                declaredField.setAccessible(true);
                Object globalManager = declaredField.get(windowManager);
                Field declaredField2 = globalManager.getClass().getDeclaredField("mViews");
                declaredField2.setAccessible(true);
                Object views = declaredField2.get(globalManager);
                if (views != null) {
                    if (views instanceof Object[]) {
                        for (int i2 = 0; i2 < ((Object[]) views).length; i2++) {
                            if (hasDialogTitle((View) ((Object[]) views)[i2])) {
                                i++;
                            }
                        }
                    } else if (views instanceof ArrayList) {
                        for (int i3 = 0; i3 < ((ArrayList) views).size(); i3++) {
                            if (hasDialogTitle((View) ((ArrayList) views).get(i3))) {
                                i++;
                            }
                        }
                    }
                }
            }
        } catch (NoSuchFieldException e) {
            Logger.error("===ERR NoSuchFieldException on getViewRootViewsCount " + e.getLocalizedMessage());
        } catch (IllegalAccessException e2) {
            Logger.error("===ERR IllegalAccessException on getViewRootViewsCount " + e2.getLocalizedMessage());
        } catch (Exception e3) {
            Logger.error("===ERR Exception on getViewRootViewsCount " + e3.getLocalizedMessage());
        }
        return i;
    }

    public boolean isInspectorStarted() {
        return this.inspectorStarted;
    }

    /**
     * Stops and drops the session, stops screen tracking and restores the crash handler saved at
     * construction.
     */
    public void shutdown() {
        SessionTracker sessionTracker = this.sessionTimer;
        if (sessionTracker != null) {
            sessionTracker.stopSession();
            this.sessionTimer = null;
        }
        this.inspectorStarted = false;
        stopTracking();
        this.campaignManager = null;
        Thread.setDefaultUncaughtExceptionHandler(this.defaultExceptionHandler);
    }

    public boolean isForeground() {
        return this.foreground;
    }

    /**
     * These five getters return a config value or, before any config is applied, a fixed default:
     * 5000, 5, 5, 1000 and 10 in order. The last three read the config's offline days, files and
     * records.
     */
    public int getRequestTimeout() {
        return this.config != null ? this.config.getPowerModeInterval() : 5000;
    }

    public int getTapsLimit() {
        return this.config != null ? this.config.getPowerModeTaps() : 5;
    }

    public int getTapsWindow() {
        return this.config == null ? 5 : this.config.getOfflineDays();
    }

    public int getEventDelay() {
        return this.config == null ? 1000 : this.config.getOfflineFiles();
    }

    public int getMaxRetries() {
        return this.config == null ? 10 : this.config.getOfflineRecords();
    }

    /**
     * Returns the internal list itself, so callers see later additions and can change it.
     */
    public List<String> getExtraEvents() {
        return this.extraEvents;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
        Logger.info("onActivityCreated : " + activity.getClass().getName());
        // Recorded at creation so the activity is current even before it resumes.
        this.currentActivity = new WeakReference<>(activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        Logger.info("onActivityDestroyed : " + activity.getClass().getName());
        ActivityTracker tracker = this.activityTracker;
        if (tracker != null) {
            // Destruction is reported to the tracker as a pause.
            tracker.onActivityPaused(activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        try {
            String canonicalName = activity.getClass().getCanonicalName();
            Logger.debug("onActivityPaused() for activity: %s", canonicalName);
            AnalyticsManager.getInstance().onScreenChanged(true);
            if (!"com.google.android.gms.ads.AdActivity".equals(canonicalName) && this.activityTracker != null) {
                this.activityTracker.onActivityEnding(activity);
            }
            // Read on pause so the onActivityStopped that follows can tell a rotation from leaving
            // the screen.
            this.changingConfigurations = activity.isChangingConfigurations();
        } catch (Exception e) {
            Logger.error("Error: %s", e.toString());
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        try {
            this.currentActivity = new WeakReference<>(activity);
            AnalyticsManager.getInstance().onScreenChanged(false);
            // Ad activities are skipped for screen tracking but still become the current activity.
            if (!"com.google.android.gms.ads.AdActivity".equals(activity.getClass().getCanonicalName()) && this.activityTracker != null) {
                this.activityTracker.onActivityStarting(activity);
            }
            AnalyticsManager.getInstance().sendViewTransition();
            this.changingConfigurations = false;
            // removeOnGlobalLayoutListener needs API 16. Removing before adding keeps repeated
            // resumes from registering the finder twice on the same decor view.
            if (Build.VERSION.SDK_INT >= 16) {
                PromotionDismisser.observe(this.currentActivity, this);
                ViewGroup decor = ViewUtils2.getDecorView(activity);
                if (decor != null) {
                    decor.getViewTreeObserver().removeOnGlobalLayoutListener(this.webViewFinder);
                    decor.getViewTreeObserver().addOnGlobalLayoutListener(this.webViewFinder);
                }
            }
            SdkStateManager.getInstance().onResume();
            // Runs the finder once directly so a WebView already laid out is found without waiting
            // for a layout pass.
            this.webViewFinder.onGlobalLayout();
        } catch (Exception e) {
            Logger.error("Error: %s", e.toString());
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
        Logger.info("onActivitySaveInstanceState : " + activity.getClass().getName());
    }

    @Override
    public void onActivityStarted(Activity activity) {
        Logger.info("onActivityStarted : " + activity.getClass().getName());
        try {
            String simpleName = activity.getClass().getSimpleName();
            // Foreground is reported only when the count is back at 0 after a real stop. On the
            // very first start the count is -1, so nothing is reported: it becomes 0 and then 1.
            if (this.sessionTimer != null && !this.changingConfigurations && sessionDepth == 0) {
                this.sessionTimer.setAppInBackground(false);
            }
            if (sessionDepth < 0) {
                sessionDepth = 0;
            }
            this.activityStarted.put(simpleName, true);
            sessionDepth++;
            Logger.debug("onActivityResumed-- sessionDepth :  " + sessionDepth);
            // The marker extra makes each intent's deep link run once, so restarting the same
            // activity does not repeat the command. Only its presence matters.
            if (!activity.getIntent().hasExtra("wm__DONE")) {
                DeepLinkHandler.handleDeepLink(activity.getIntent());
                activity.getIntent().putExtra("wm__DONE", 0);
            }
        } catch (Exception e) {
            Logger.error("cant handle with getIntent " + e);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        try {
            String simpleName = activity.getClass().getSimpleName();
            if (!(this.activityStarted == null || !this.activityStarted.containsKey(simpleName) || !this.activityStarted.get(simpleName).booleanValue())) {
                sessionDepth--;
                this.activityStarted.put(simpleName, false);
            }
            Logger.debug("onActivityStopped-- sessionDepth : " + sessionDepth);
            // The app counts as backgrounded when the count reaches 0 outside a configuration
            // change and the stopped activity is the current one. For example, A starts (1), B
            // starts (2), A stops (1, nothing), then B stops as the current activity (0,
            // background).
            if (!(this.sessionTimer == null || this.changingConfigurations || sessionDepth != 0 || this.currentActivity.get() == null || !activity.toString().equals(this.currentActivity.get().toString()))) {
                this.sessionTimer.setAppInBackground(true);
                SdkStateManager.getInstance().onPause();
            }
            Logger.info("onActivityStopped : " + activity.getClass().getName());
        } catch (Exception e) {
            Logger.error("Error: %s", e.toString());
        }
    }

    public void pauseCampaigns() {
        RuleBasedGoalTracker ruleBasedGoalTracker = this.campaignManager;
        if (ruleBasedGoalTracker != null) {
            // Only stops sampling. The tracker is kept.
            ruleBasedGoalTracker.stopSampling();
        }
    }

    @Override
    public void onSessionResumed() {
        this.crashing = true;
    }

    @Override
    public void onSessionPaused() {
        // Clearing the activity makes the next getCurrentActivity look up the top activity again.
        // Crash uploads stop until the session resumes.
        this.currentActivity = new WeakReference<>(null);
        this.crashing = false;
    }
}
