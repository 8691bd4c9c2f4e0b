/*
 * Records how the user moves through the app's screens and what they interact with, and sends that
 * history as JSON events to a stats server; it also wraps several API fetches (promotions, app
 * languages, an enablement check). One shared instance holds a rolling path of up to 20 screens
 * and 20 interactions, per-screen visit counts, the previous screen and a ScreenTracker for the
 * current screen. Every screen change first saves the outgoing path in pendingView, then updates
 * the tracker, then calls sendViewTransitionData, which posts a view-transition event. Events that
 * fail to post go to OfflineEventStore and are resent one stored file at a time once the
 * data-fetched bus event arrives.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.jsbridge.WMJsBridgeInterface;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Listens on the EventBus for the data-fetched and bridge-loaded events, and acts as a web bridge
 * ScreenListener so that web page URL changes count as screen transitions.
 */
public class AnalyticsManager implements EventBus.BroadcastListener, WMJsBridgeInterface.ScreenListener {

    /**
     * Guards the one-time creation of the shared instance in getInstance.
     */
    private static final Object instanceLock = new Object();
    private static AnalyticsManager instance;
    /**
     * The single ServerConfig used for every GET and POST here; getEventManager returns the same
     * object.
     */
    public ServerConfig eventSender;
    /**
     * Last screen-changed state that was reported; onScreenChanged flips it with compareAndSet so
     * only a real false-to-true change is broadcast.
     */
    private AtomicBoolean screenChanged = new AtomicBoolean(false);
    /**
     * Rolling list of at most 20 entries; each holds the CRC32 of a visited full path and, once
     * the user leaves that screen, the seconds spent on it.
     */
    private ArrayList<PathElement> viewPath;
    /**
     * Rolling list of at most 20 interaction labels, each stamped with the session second at which
     * the interaction happened.
     */
    private ArrayList<PathElement> actionPath;
    /**
     * Visit count per full path; a key can be null because init and resetView count the tracker's
     * initial path.
     */
    private HashMap<String, Integer> viewCounts;
    private ScreenTracker viewState;
    /**
     * Goes up when addViewToPath appends a screen and down when it drops the oldest one;
     * onSessionStarted sets it to 0 without clearing viewPath; it is sent as views_cnt.
     */
    private int viewsInPath;
    private OfflineEventStore eventStore;
    /**
     * The full path before the latest real transition, sent as from_view and prev_view; it starts
     * empty, so getCurrentViewsPath returns "" until a first transition happens.
     */
    private String previousView;
    /**
     * Despite its name, this counts resends of the stored batch now in flight; sendStoredEvents
     * allows 5 and sets it back to 0 after a success.
     */
    private int previewTime;
    /**
     * Full path taken just before the tracker changes; sendViewTransitionData compares it with the
     * new path and does nothing when they match.
     */
    private String pendingView;
    /**
     * sendEvent posts nothing while this is false; sendUsers and sendErrorLog do not check it.
     */
    private boolean eventsEnabled = false;

    /**
     * Private so that instances come only from getInstance and reset; all state is built by init.
     */
    private AnalyticsManager() {
        init();
    }

    /**
     * Lazy creation with a second null check inside the lock, so two threads that both see null
     * still build only one instance.
     */
    public static AnalyticsManager getInstance() {
        if (instance == null) {
            synchronized (instanceLock) {
                if (instance == null) {
                    // if it's not initialized, sync the initialization
                    instance = new AnalyticsManager();
                }
            }
        }
        return instance;
    }

    /**
     * Joins entries as tag:time separated by pipes and drops the last pipe, e.g. entries (111,0)
     * and (222,35) give "111:0|222:35"; an empty list gives "" because nothing is trimmed when the
     * builder is empty.
     */
    private String encodePath(ArrayList<PathElement> path) {
        StringBuilder sb = new StringBuilder();
        try {
            for (int i = 0; i < path.size(); i++) {
                PathElement pathElem = path.get(i);
                sb.append(pathElem.getTag()).append(':').append(pathElem.getTime()).append('|');
            }
            if (sb.length() > 1) {
                sb.setLength(sb.length() - 1); // remove trailing `|`
            }
        } catch (Exception e) {
            Logger.error("Failed to getCodedUserPath" + e.getLocalizedMessage());
        }
        return sb.toString();
    }

    /**
     * A null or empty label adds nothing; otherwise the label is hashed with the current screen
     * and stamped with the whole-second session duration, and the oldest entry is dropped once the
     * list goes past 20.
     */
    private void addActionToPath(ElementType element, String path) {
        try {
            if (path != null && !path.isEmpty()) {
                int elapsedTime = (int) SessionManager.getInstance().getSessionDuration();
                PathElement pathElem = new PathElement(createInteractionLabel(element, path), elapsedTime);
                actionPath.add(pathElem);
                if (actionPath.size() > 20) {
                    actionPath.remove(0);
                }
            }
        } catch (Exception e) {
            Logger.debug("===ERR addActionToPath " + e.getLocalizedMessage());
        }
    }

    /**
     * One step of a loop: each successful POST deletes the oldest stored file and schedules the
     * next read, which continues until readEventsFile returns null. On an error the same array is
     * resent, but only when the error body is not null.
     */
    private void sendStoredEvents(final JSONArray events) {
        FetchCallback callback = new FetchCallback() {

            @Override
            public void onResponse(JSONObject jsonObject, Map<String, List<String>> headers) {
                eventStore.deleteOldestFile();
                previewTime = 0;
                sendStoredEventsAsync();
            }

            @Override
            public void onError(JSONObject jsonObject, Error abbiError) {
                // The counter starts at 0 and stops at 5, so one batch gets at most 5 resends; a
                // failure with a null body ends the loop at once.
                if (jsonObject != null && previewTime < 5) {
                    previewTime++;
                    sendStoredEvents(events);
                }
            }
        };
        eventSender.post2(events, eventSender.getStatsUrl() + "events", callback);
    }

    private String createInteractionLabel(ElementType elementType, String label) {
        StringBuilder sb = new StringBuilder();
        try {
            // Append current full path CRC32 value
            if (viewState.getFullPath() != null) {
                sb.append(Crc32Util.crc32(viewState.getFullPath()));
            }

            // Append interaction element tag (i.e. @t@ for TextView)
            sb.append(elementType.getTag());

            // Append label CRC32 (if there's a label)
            if (label != null) {
                sb.append(Crc32Util.crc32(label));
            }
        } catch (Exception e) {
            Logger.error("==ERR Failed to createInteractionLabel " + e.getLocalizedMessage());
        }

        return sb.toString();
    }

    /**
     * Drops the shared instance and builds a new one at once, so init runs again, including the
     * bus registration and the creation of a new event store.
     */
    public static void reset() {
        instance = null;
        getInstance();
    }

    /**
     * Builds one event on top of the session JSON, posts it to the stats events endpoint and then
     * calls sendUsers. On success or failure a background task logs the result; a failed event is
     * kept in the offline store, and an app-background event also asks the store to flush.
     */
    private void sendEvent(final EventType type, JSONObject extras) {
        AppDefinition config = SdkCore.getInstance().getConfig();

        if (!eventsEnabled) {
            return;
        }

        // Event names listed in SdkCore's extra events are dropped, but this check only applies
        // when a config has loaded.
        if (config != null && SdkCore.getInstance().getExtraEvents().contains(type.getEventName())) {
            return;
        }

        final JSONObject event = SessionManager.getInstance().toJson();

        try {
            // The first state that matches decides the mode: connected gives pm_preview, otherwise
            // an error state gives pm_simulate, otherwise busy gives pm, and otherwise player.
            String mode = SdkStateManager.getInstance().isConnected() ? "pm_preview" :
                    SdkStateManager.getInstance().isErrorState() ? "pm_simulate" :
                            SdkStateManager.getInstance().isBusy() ? "pm" : "player";
            event.put("mode", mode);

            event.put("type", type.getEventName());
            event.put("to_view", viewState.getFullPath());
            event.put("from_view", previousView);
            event.put("views_cnt", viewsInPath);
            event.put("path", encodePath(viewPath));
            event.put("action_path", encodePath(actionPath));
            event.put("session_id", SessionManager.getInstance().getSessionId());
            // Single quotes are stripped from the pdr here; sendErrorLog sends the quoted value
            // unchanged.
            event.put("pdr", SessionManager.getInstance().getQuotedUserPdr().replace("'", ""));
            event.put("ssid", SessionManager.getInstance().getSsid());
            event.put("timezone", SessionManager.getInstance().getTimeZone());
            event.put("network", SessionManager.getInstance().getNetwork());
            if (config != null) {
                // Goals come from the SdkCore config; joinLastItems gets the limit 20 and a pipe
                // separator.
                event.put("goals", ViewUtils.joinLastItems(config.getUserGoals(), 20, "|"));
            }
            // Seconds since the last transition, read before sendViewTransitionData resets the
            // index, so a view-transition event carries the time spent on the screen being left.
            event.put("view_duration", getViewDuration());
            event.put("offline", "0");

            AppDefinition session = SdkCore.getInstance().getConfig();
            if (session != null) {
                event.put("multi_lang", session.getMultilangName());
            }

            // Extras are copied last, so any key they share with the fields above replaces that
            // field's value.
            if (extras != null) {
                Iterator<String> keys = extras.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    event.put(key, extras.opt(key));
                }
            }
        } catch (Exception e) {
            Logger.error(e.toString());
        }
        eventSender.post2(event, eventSender.getStatsUrl() + "events",
                new FetchCallback() {
                    @Override
                    public void onResponse(JSONObject jsonObject, Map<String, List<String>> headers) {
                        BackgroundExecutor.executeParallel(new Runnable() {
                            @Override
                            public void run() {
                                Logger.info("\"%s\" event was sent to server", type.getEventName());
                                // Background events flush the store even on success, so events
                                // stored earlier are written out before the app is suspended.
                                if (type == AnalyticsManager.EventType.APP_ENTERED_BG) {
                                    eventStore.flushEvents();
                                }
                            }
                        });
                    }

                    @Override
                    public void onError(final JSONObject jsonObject, Error abbiError) {
                        BackgroundExecutor.executeParallel(new Runnable() {
                            @Override
                            public void run() {
                                Logger.error("Couldn't send \"%s\" event to server", type.getEventName());
                                // The whole built event is kept so that sendStoredEvents can
                                // resend it later inside a stored batch.
                                eventStore.addEvent(event);

                                if (type == EventType.APP_ENTERED_BG) {
                                    eventStore.flushEvents();
                                }
                            }
                        });
                    }
                });
        // Runs after every event that passes the gates above, so pending user attributes go out
        // alongside the event.
        sendUsers(null);
    }

    /**
     * A missing count or one below 1 becomes 1, otherwise it goes up by one; e.g. "Home" absent
     * gives 1, and the next visit gives 2.
     */
    private void incrementViewCount(String viewClassName) {
        Integer count = viewCounts.get(viewClassName);
        if (count == null || count < 1) {
            viewCounts.put(viewClassName, 1);
        } else {
            viewCounts.put(viewClassName, count + 1);
        }
    }

    /**
     * Replaces every collection and the tracker, counts the tracker's first path, clears
     * previousView and the counters, and registers this instance for the two bus events. Called by
     * the constructor and by reinit.
     */
    private void init() {
        eventSender = new ServerConfig();
        viewPath = new ArrayList<>();
        actionPath = new ArrayList<>();
        viewCounts = new HashMap<>();
        viewState = new ScreenTracker();
        incrementViewCount(viewState.getFullPath());
        previousView = "";
        viewsInPath = 0;
        previewTime = 0;
        EventBus.getInstance().register(this, "walkme.sdk.DATA_FETCHED", "walkme.sdk.BUS_KEY_JS_BRIDGE_LOADED");
        // An existing store is kept, so reinit keeps events that are already stored offline.
        if (eventStore == null) {
            initEventStore();
        }
    }

    /**
     * Sizes the store from SdkCore's taps window, event delay and retry limit, read at creation
     * time only.
     */
    private void initEventStore() {
        int maxStored = SdkCore.getInstance().getTapsWindow();
        int interval = SdkCore.getInstance().getEventDelay();
        int maxRetries = SdkCore.getInstance().getMaxRetries();
        eventStore = new OfflineEventStore(maxStored, interval, maxRetries);
    }

    /**
     * True only when the name equals the current full path exactly; empty or null gives false.
     */
    public boolean isInView2(String viewClassName) {

        if (TextUtils.isEmpty(viewClassName)) {
            return false;
        }

        boolean result = viewClassName.equals(viewState.getFullPath());
        Logger.debug(" Eval : isInView() mCurrentView [ " + viewState.getFullPath() + "] viewClassName [" + viewClassName + "] ==> isInCurrentView [" + result + "]");
        return result;
    }

    /**
     * Reads a stored batch on a background thread; a null read means nothing is stored, and that
     * ends the send loop.
     */
    private void sendStoredEventsAsync() {
        BackgroundExecutor.executeParallel(new Runnable() {
            @Override
            public void run() {
                try {
                    if (eventStore != null) {
                        JSONArray events = eventStore.readEventsFile();
                        if (events != null) {
                            sendStoredEvents(events);
                        }
                    }
                } catch (Exception e) {
                    Logger.error("failed to sendEventsStored " + e.getMessage());
                }
            }
        });
    }

    /**
     * Synchronized so that concurrent screen changes do not interleave the path updates. The order
     * matters: the outgoing screen's entry gets its duration before the new entry is added, and
     * the event is sent before updateTimeInView resets the view timer.
     */
    private synchronized void sendViewTransitionData() {
        try {
            // With no pending path (e.g. a first call) the transition goes ahead; an unchanged
            // path returns without an event and leaves previousView as it was.
            if (pendingView != null) {
                if (!pendingView.equals(viewState.getFullPath())) {
                    previousView = pendingView;
                } else {
                    return;
                }
            }
            // Moves the realtime evaluation timestamp before any path or count changes.
            RealtimeManager.getInstance().updateEvaluationTimestamp();
            updatePreviewTime();
            addViewToPath();

            if (viewState.getFullPath() != null) {
                // Counting only non-null paths keeps hasSeenView correct for a real screen.
                incrementViewCount(viewState.getFullPath());
            }
            sendEvent(EventType.VIEW_TRANSITION, null);
            updateTimeInView();
            // The dynamic promotion list is refreshed after the event, once the new screen and
            // counts are in place.
            PromotionDataManager.getInstance().refreshDynamicList();
        } catch (Exception e) {
            Logger.error("===ERR sendViewTransitionDataToServer " + e.getMessage());
        }
    }

    /**
     * Appends the CRC32 of the current path with time 0; updatePreviewTime fills in the real time
     * when the user leaves. An empty path adds nothing.
     */
    private void addViewToPath() {

        try {
            if ((viewState != null) && !TextUtils.isEmpty(viewState.getFullPath())) {
                PathElement pathElem = new PathElement(Crc32Util.crc32(viewState.getFullPath()), 0);
                viewPath.add(pathElem);
                viewsInPath++;
                if (viewPath.size() > 20) {
                    viewPath.remove(0);
                    viewsInPath--;
                }
            }
        } catch (Exception e) {
            Logger.error("===ERR addViewToPath " + e.getLocalizedMessage());
        }
    }

    /**
     * Writes the current view duration into the newest path entry, which is still the screen being
     * left; e.g. session at 95s with index 60 stores 35. An empty list does nothing.
     */
    private void updatePreviewTime() {
        try {
            int index = viewPath.size() - 1;
            if (index == -1) {
                return;
            }
            int previewDuration = getViewDuration();

            PathElement pathElem = viewPath.get(index);
            pathElem.setTime(previewDuration);
        } catch (Exception e) {
            Logger.error("===ERR updatePreviewTime " + e.getLocalizedMessage());
        }
    }

    /**
     * Sets the session index to the current whole second, so getViewDuration counts from 0 again
     * for the new screen.
     */
    private void updateTimeInView() {
        try {
            int seconds = (int) SessionManager.getInstance().getSessionDuration();
            SessionManager.getInstance().setSessionIndex(seconds);
        } catch (Exception e) {
            Logger.error("===ERR updateTimeInView " + e.getLocalizedMessage());
        }
    }

    /**
     * Keeps the old path, then lets the tracker build a list-item path from the position and the
     * current activity before the transition is sent.
     */
    public void sendListOrRecyclerViewTransition(int position) {
        try {
            Activity visible = SdkCore.getInstance().getCurrentActivity();
            pendingView = viewState.getFullPath();
            viewState.setListPath(position, visible);

            sendViewTransitionData();
        } catch (Exception e) {
            Logger.error("===ERR sendListOrRecyclerViewTransition" + e.getMessage());
        }
    }

    /**
     * Fetches one promotion with the given revision. The response field content is Base64 text of
     * a JSON object, which is decoded as UTF-8 and parsed; revision_id (default "-1"),
     * steps_filter, start_point and elements are copied onto the parsed object, which goes to the
     * callback on the UI thread.
     */
    public void getPromotions(long id, String revisionId, final FetchCallback callback) {
        JSONObject json = SessionManager.getInstance().toJson();
        try {
            json.put("revision_id", revisionId);
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
        eventSender.get(json, eventSender.getApiUrl() + "promotions/" + id, false,
                new FetchCallback() {
                    @Override
                    public void onResponse(final JSONObject jsonObject, Map<String, List<String>> headers) {
                        Logger.debug("getPromotions Success");
                        BackgroundExecutor.executeOnUi(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    String content = jsonObject.optString("content");
                                    if (content != null) {
                                        byte[] encodeToByte = Base64.decode(content.getBytes(), Base64.DEFAULT);
                                        String decodedString = new String(encodeToByte, "UTF-8");

                                        JSONObject resJson = new JSONObject(decodedString);
                                        String revisionId = jsonObject.optString("revision_id", "-1");
                                        resJson.put("revision_id", revisionId);

                                        JSONObject stepsFilter = jsonObject.optJSONObject("steps_filter");
                                        if (stepsFilter != null) {
                                            resJson.put("steps_filter", stepsFilter);
                                        }
                                        JSONObject startPoint = jsonObject.optJSONObject("start_point");
                                        if (startPoint != null) {
                                            resJson.put("start_point", startPoint);
                                        }
                                        JSONObject elements = jsonObject.optJSONObject("elements");
                                        if (elements != null) {
                                            resJson.put("elements", elements);
                                        }
                                        callback.onResponse(resJson, headers);
                                    }
                                } catch (Exception e) {
                                    Logger.error(e.getMessage());
                                    callback.onError(jsonObject, null);
                                }
                            }
                        });
                    }

                    @Override
                    public void onError(final JSONObject jsonObject, Error error) {
                        BackgroundExecutor.executeOnUi(new Runnable() {
                            @Override
                            public void run() {
                                Logger.error("getPromotions FAILED");
                                callback.onError(jsonObject, error);
                            }
                        });
                    }
                });
    }

    /**
     * Posts pending user attributes merged into the session JSON to the stats users endpoint. A
     * null merge result, or "users" listed in extra events, ends without a post and without
     * calling the callback. On failure the payload is stored offline and the callback, if any,
     * gets a null body.
     */
    public void sendUsers(final FetchCallback callback) {
        JSONObject json = SessionManager.getInstance().toJson();
        try {

            final JSONObject users = SessionManager.getInstance().getUserAttributes().appendPendingAttributes(json);

            if (users == null) {
                return;
            }

            if (SdkCore.getInstance().getExtraEvents().contains("users")) {
                return;
            }

            eventSender.post2(users, eventSender.getStatsUrl() + "users",
                    new FetchCallback() {
                        @Override
                        public void onResponse(final JSONObject jsonObject, Map<String, List<String>> headers) {
                            BackgroundExecutor.executeParallel(new Runnable() {
                                @Override
                                public void run() {
                                    Logger.info("\"users\" event was sent to server (atts: %s)",
                                            SessionManager.getInstance().getUserAttributes().getAttributes());
                                    if (callback != null) {
                                        callback.onResponse(jsonObject, headers);
                                    }
                                }
                            });
                        }

                        @Override
                        public void onError(JSONObject jsonObject, final Error abbiError) {
                            BackgroundExecutor.executeParallel(new Runnable() {
                                @Override
                                public void run() {
                                    Logger.error("send \"users\" FAILED");
                                    eventStore.addEvent(users);
                                    if (callback != null) {
                                        callback.onError(null, abbiError);
                                    }
                                }
                            });
                        }
                    });
        } catch (Exception e) {
            Logger.error(e.toString());
        }
    }

    /**
     * Adds the interaction to the action path first, so the path already holds this interaction;
     * then sends an interaction event with the hashed label and the unhashed local label.
     */
    public void sendInteraction(ElementType element, String label, String localLabel) {
        addActionToPath(element, label);
        try {
            JSONObject extras = new JSONObject();
            extras.put("element", element);
            extras.put("label", createInteractionLabel(element, label));
            extras.put("loc_label", localLabel);
            sendEvent(EventType.INTERACTION, extras);
        } catch (Exception e) {
            Logger.logException(e);
        }
    }

    /**
     * Passes straight to sendEvent, so the events-enabled and extra-events checks apply.
     */
    public void reportEvent(EventType type, JSONObject extraParams) {
        sendEvent(type, extraParams);
    }

    /**
     * Forwards to the tracker; a later transition builds the full path with or without the domain.
     */
    public void setCurrentViewFlag(Boolean isCurrentViewDomainScoped) {
        viewState.setIncludeDomain(isCurrentViewDomainScoped);
    }

    /**
     * An empty URL returns at once and the callback is never called; otherwise the result reaches
     * the callback on the UI thread.
     */
    public void getAppLanguages(String url, final FetchCallback callback) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        eventSender.get(new JSONObject(), url, true, new FetchCallback() {
            @Override
            public void onResponse(final JSONObject jsonObject, Map<String, List<String>> headers) {
                BackgroundExecutor.executeOnUi(new Runnable() {
                    @Override
                    public void run() {
                        Logger.info("getAppLanguages Success Event-manager");
                        callback.onResponse(jsonObject, headers);
                    }
                });
            }

            @Override
            public void onError(final JSONObject jsonObject, Error error) {
                BackgroundExecutor.executeOnUi(new Runnable() {
                    @Override
                    public void run() {
                        Logger.error("getAppLanguages FAILED Event-manager");
                        callback.onError(jsonObject, error);
                    }
                });
            }
        });
    }

    /**
     * The data-fetched event starts the offline resend loop; bridge-loaded registers this instance
     * for web screen callbacks. Any other name is ignored.
     */
    @Override
    public void onEvent(final String eventName, Bundle dataBundle) {
        switch (eventName) {
            case "walkme.sdk.DATA_FETCHED":
                sendStoredEventsAsync();
                break;
            case "walkme.sdk.BUS_KEY_JS_BRIDGE_LOADED":
                WebViewBridge.getInstance().addScreenListener(this);
                break;
        }
    }

    /**
     * Sends an onboarding-item event with the promotion id, goal name and trigger as extras.
     */
    public void sendOnboardingItemCompleted(String goalName, Long promotionId, String trigger) {
        try {

            JSONObject extras = new JSONObject();

            extras.put("promotion_id", promotionId);
            extras.put("goal_id", goalName);
            extras.put("trigger", trigger);

            sendEvent(EventType.OB_ITM_COMPLETED, extras);

        } catch (Exception e) {
            Logger.error("failed to send OB event " + e.getMessage());
        }
    }

    /**
     * Sends a goal event whose extras are a copy of the session JSON plus the goal fields, then
     * adds the goal to the session's user goals. In error state the goal name is also broadcast on
     * the bus.
     */
    public void sendGoal(final String goalName, JSONObject userAttributes, String trigger) {

        try {

            if (SdkStateManager.getInstance().isErrorState()) {
                Bundle bundle = new Bundle();
                bundle.putString("goalName", goalName);
                EventBus.getInstance().send("walkme.sdk.BUS_KEY_SIMULATE_GOAL_REACHED_MESSAGE", bundle);
            }
            JSONObject goalMap = new JSONObject();
            // A null value becomes an empty object, so __attributes__ is always present.
            if (userAttributes == null) {
                userAttributes = new JSONObject();
            }
            goalMap.put("__attributes__", userAttributes);
            goalMap.put("goal_id", goalName);
            if (trigger != null) {
                goalMap.put("trigger", trigger);
            }

            JSONObject duplicate = SessionManager.getInstance().toJson();
            Iterator<String> iterator = goalMap.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                // Send __attributes__ as JSON object instead of string
                if (key.equals("__attributes__")) {
                    duplicate.put("__attributes__", goalMap.optJSONObject("__attributes__"));
                } else {
                    // Fields other than the attributes are copied as strings; "-1" is used only if
                    // a key has no value.
                    String value = goalMap.optString(key, "-1");
                    duplicate.put(key, value);
                }
            }

            sendEvent(EventType.GOAL, duplicate);

            // Append goal to user goals
            AppDefinition session = SessionManager.getInstance().getSession();
            if (session != null) {
                session.getUserGoals().add(goalName);
            }
        } catch (Exception e) {
            Logger.error(e.toString());
        }
    }

    /**
     * compareAndSet succeeds only when the stored flag differs from the new one; e.g. false then
     * true broadcasts, a second true does nothing, and false resets the flag without a broadcast.
     */
    public void onScreenChanged(boolean changed) {
        if (screenChanged.compareAndSet(!changed, changed) && changed) {
            EventBus.getInstance().send("walkme.sdk.SCREEN_CHANGED", null);
        }
    }

    /**
     * Compose JSON with error data to be sent to server for logging
     *
     * @param thread    Crashed thread info
     * @param throwable Throwable object containing the exception details
     */
    public void sendErrorLog(Thread thread, Throwable throwable) {
        // Posts to the stats logs endpoint without checking eventsEnabled; a failed post is only
        // logged and is not stored offline.
        final JSONObject body = SessionManager.getInstance().toJson();

        try {
            body.put("thread", thread);
            body.put("log_type", "Error");
            body.put("msg_type", throwable.getClass().getName());
            body.put("msg_name", throwable.getMessage());

            body.put("pdr", SessionManager.getInstance().getQuotedUserPdr());
            body.put("ssid", SessionManager.getInstance().getSsid());
            body.put("timezone", SessionManager.getInstance().getTimeZone());
            body.put("network", SessionManager.getInstance().getNetwork());
            body.put("view_duration", getViewDuration());

            // Create stack trace string from first 20 (or less) lines in the current exception's stack trace
            StringBuilder stackTrace = new StringBuilder();
            // At most 20 frames are kept, each followed by an arrow; e.g. three frames a, b, c
            // give "a-->b-->c-->".
            for (int i = 0; (i < 20 && i < throwable.getStackTrace().length); i++) {
                stackTrace.append(throwable.getStackTrace()[i]).append("-->");
            }

            body.put("msg_content", stackTrace.toString());
            body.put("cur_view", viewState.getFullPath());
            body.put("prev_view", previousView);
            body.put("path", encodePath(viewPath));
            body.put("action_path", encodePath(actionPath));
        } catch (Exception e) {
            Logger.logException(e);
            Logger.error("==ERR Failed to send error log " + throwable.getLocalizedMessage());
        }

        eventSender.post2(body, eventSender.getStatsUrl() + "logs",
                new FetchCallback() {
                    @Override
                    public void onResponse(JSONObject jsonObject, Map<String, List<String>> headers) {
                        Logger.info("sendErrorLog Success");
                    }

                    @Override
                    public void onError(JSONObject jsonObject, Error abbiError) {
                        Logger.error("sendErrorLog FAILED");
                    }
                });
    }

    @Override
    public void onBridgeUnloaded2() {
        // Makes the current path the previous one and clears the domain, without sending a
        // transition event.
        previousView = viewState.getFullPath();
        viewState.setDomain(null);
    }

    @Override
    public void onElementsVisibilityChanged(HashMap<String, WMJsBridgeInterface.ElementVisibility> elementVisibility) {
    }

    /**
     * Looks up the stored time for this key; true only if it is later than the current session's
     * start. A missing value gives false.
     */
    public boolean hasPromoSeenSince(long timestamp) {
        long sessionStartTime = SessionManager.getInstance().getSessionStartMillis();
        SdkPreferences accountPreferences = SdkPreferences.getInstance();
        Long sessionOfPromoSeen = (Long) accountPreferences.getStoredObject("ABBI_SDK_PROMOS_SEEN_TIMESTAMP", String.valueOf(timestamp));

        return (sessionOfPromoSeen != null) && (sessionOfPromoSeen > sessionStartTime);
    }

    /**
     * True only if the stored time is earlier than the session start; a value equal to the start
     * makes both checks false.
     */
    public boolean hasPromoNotSeenSince(long timestamp) {
        long sessionStartTime = SessionManager.getInstance().getSessionStartMillis();
        SdkPreferences accountPreferences = SdkPreferences.getInstance();
        Long sessionOfPromoSeen = (Long) accountPreferences.getStoredObject("ABBI_SDK_PROMOS_SEEN_TIMESTAMP", String.valueOf(timestamp));

        return (sessionOfPromoSeen != null) && (sessionOfPromoSeen < sessionStartTime);
    }

    /**
     * Same match as isInView2, but reads through getCurrentView, skips the log line and catches
     * any exception as false.
     */
    public boolean isInScreen(String className) {
        try {
            if (!TextUtils.isEmpty(className)) {
                return className.equals(getCurrentView());
            }
        } catch (Exception e) {
            Logger.error("failed to check screen " + e.getMessage());
        }
        return false;
    }

    /**
     * Keeps the old path, then lets the tracker build a tab path from the page and the current
     * activity before the transition is sent.
     */
    public void sendTabbedViewTransition(int page) {
        try {
            Activity visible = SdkCore.getInstance().getCurrentActivity();
            pendingView = viewState.getFullPath();

            viewState.setTabbedPath(page, visible);

            sendViewTransitionData();
        } catch (Exception e) {
            Logger.error("===ERR sendTabbedViewTransition" + e.getMessage());
        }
    }

    /**
     * Self-hosted setups use a separate endpoint name; either way the callback runs on the UI
     * thread.
     */
    public void fetchPromotions(final FetchCallback callback) {
        JSONObject data = SessionManager.getInstance().toJson();

        String url = eventSender.getApiUrl() + "promotions";
        if (eventSender.isSelfHosted()) {
            url = eventSender.getApiUrl() + "promotionsSelfHosted";
        }

        Logger.debug("getPromotions Event-manager");
        eventSender.get(data, url, false, new FetchCallback() {
            @Override
            public void onResponse(final JSONObject jsonObject, Map<String, List<String>> headers) {
                BackgroundExecutor.executeOnUi(new Runnable() {
                    @Override
                    public void run() {
                        Logger.info("getPromotions Success Event-manager");
                        callback.onResponse(jsonObject, headers);
                    }
                });
            }

            @Override
            public void onError(final JSONObject jsonObject, Error error) {
                BackgroundExecutor.executeOnUi(new Runnable() {
                    @Override
                    public void run() {
                        Logger.error("getPromotions FAILED Event-manager");
                        callback.onError(jsonObject, error);
                    }
                });
            }
        });
    }

    /**
     * Passes straight to sendEvent like reportEvent, with the same checks.
     */
    public void reportEventNow(EventType type, JSONObject extras) {
        sendEvent(type, extras);
    }

    public void setEventsEnabled(boolean eventsEnabled) {
        this.eventsEnabled = eventsEnabled;
    }

    /**
     * A visit to the current screen is already counted, so when the name is the current screen a
     * count above 1 is needed; e.g. a count of 1 gives false on that screen and true anywhere
     * else.
     */
    public boolean hasSeenView(String viewClassName) {

        if (TextUtils.isEmpty(viewClassName)) {
            return false;
        }

        boolean isInCurrentView = viewClassName.equals(viewState.getFullPath());
        if (viewCounts.get(viewClassName) != null) {
            Integer countOfHasSeen = viewCounts.get(viewClassName);
            if (countOfHasSeen != null) {
                return isInCurrentView ? (countOfHasSeen > 1) : (countOfHasSeen >= 1);
            }
        }
        return false;
    }

    /**
     * Reinit also adds the new tracker's path to the path list, which a bare init does not.
     */
    public void reinit() {
        init();
        addViewToPath();
    }

    /**
     * Applies any saved redirect config before asking the apps endpoint whether the SDK is on. Two
     * error codes log set messages, and the response always goes to the callback on the UI thread.
     */
    public void getIsSdkEnabled(final FetchCallback callback) {
        JSONObject json = SessionManager.getInstance().toJson();
        try {
            String appRedirect = SdkPreferences.getInstance().getUserString("APP_URL_REDIRECT_GDPR", "env");
            if (!TextUtils.isEmpty(appRedirect)) {
                ServerConfig.applyServerConfig(new JSONObject(appRedirect));
            }
        } catch (Exception e) {
            Logger.error(e.getLocalizedMessage());
        }

        eventSender.get(json, eventSender.getApiUrl() + "apps", false, new FetchCallback() {
            @Override
            public void onResponse(final JSONObject jsonObject, Map<String, List<String>> headers) {
                Logger.debug("getIsSDKEnabled Success");
                BackgroundExecutor.executeOnUi(new Runnable() {
                    @Override
                    public void run() {
                        String err = jsonObject.optString("err");
                        if (err != null) {
                            if (err.equals("200814")) {
                                String msg = "ABBI_SDK | Error | Wrong platform - Pleas make sure you have created an iOS app on console";
                                Log.e(ABBI.class.getName(), msg);
                                Logger.error(msg);
                            } else if (err.equals("090218")) {
                                String msg = "ABBI_SDK | Error | Application key not found";
                                Log.e(ABBI.class.getName(), msg);
                                Logger.error(msg);
                            }
                        }
                        callback.onResponse(jsonObject, headers);
                    }
                });
            }

            @Override
            public void onError(final JSONObject jsonObject, final Error error) {
                Logger.error("getIsSDKEnabled FAILED");
                BackgroundExecutor.executeOnUi(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // A failure with no body is passed straight to the callback.
                            if (jsonObject == null) {
                                callback.onError(jsonObject, error);
                            } else {
                                // When the failure body carries locations they are saved and
                                // applied, and the check is repeated; without locations the
                                // callback receives the error.
                                JSONObject locations = jsonObject.optJSONObject("locations");
                                if (locations != null) {
                                    // The locations are saved so that the next call applies them
                                    // before its request.
                                    SdkPreferences.getInstance().putValue("APP_URL_REDIRECT_GDPR", "env", locations.toString());
                                    ServerConfig.applyServerConfig(locations);
                                    // Retry with the redirected locations
                                    getIsSdkEnabled(callback);
                                } else {
                                    callback.onError(jsonObject, error);
                                }
                            }
                        } catch (Exception e) {
                            Logger.error("getIsSDKEnabled FAILED " + e.getLocalizedMessage());
                            callback.onError(jsonObject, error);
                        }
                    }
                });
            }
        });
    }

    /**
     * Sets or clears the override path. A new non-null path while one is already set reports a
     * screen change; otherwise a changed path reports true only when it is cleared. The transition
     * is sent afterward and is skipped if the full path did not change.
     */
    public void onViewChanged(String newView) {
        try {
            boolean sameView = (newView != null) && newView.equals(viewState.getOverridePath());
            if (newView != null && viewState.getOverridePath() != null) {
                onScreenChanged(true);
            }
            pendingView = viewState.getFullPath();
            viewState.setOverridePath(newView);

            ElementStateManager.getInstance().onUrlChanged(viewState.getFullPath());

            if (!sameView) {
                onScreenChanged(newView == null);
            }

            sendViewTransitionData();
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    /**
     * Reads the tracker's full path, which can be null or empty before any screen is known.
     */
    public String getCurrentView() {
        return viewState.getFullPath();
    }

    @Override
    public void onScreenChange2(String url) {

        if (url != null) {

            String domain = ViewUtils.urlToScreenName(url);

            pendingView = viewState.getFullPath();
            viewState.setDomain(domain);
            viewState.setIncludeDomain(true);
            ElementStateManager.getInstance().onUrlChanged(viewState.getFullPath());

            sendViewTransitionData();
        }
    }

    /**
     * Returns the same sender as the public field.
     */
    public ServerConfig getEventManager() {
        return eventSender;
    }

    @Override
    public void onScreenElementClicked2(String elementPath) {
    }

    /**
     * The counter is set to 0 before sending, so the session-started event carries views_cnt 0.
     */
    public void onSessionStarted() {
        viewsInPath = 0;
        // Send session-started event
        sendEvent(EventType.SESSION_STARTED, null);
    }

    public void onSessionStopped() {
        sendEvent(EventType.SESSION_STOPPED, null);
    }

    public void onAppEnteredBackground() {
        sendEvent(EventType.APP_ENTERED_BG, null);
    }

    public void onAppEnteredForeground() {
        sendEvent(EventType.APP_ENTERED_FG, null);
    }

    /**
     * Replaces only the tracker; viewPath, previousView and the earlier counts stay as they are.
     */
    public void resetView() {
        viewState = new ScreenTracker();
        incrementViewCount(viewState.getFullPath());
    }

    /**
     * The tracker rebuilds its path from the current state; element state is told the new path
     * before the event goes out.
     */
    public void sendViewTransition() {
        try {
            pendingView = viewState.getFullPath();
            viewState.updateCurrentPath();
            ElementStateManager.getInstance().onUrlChanged(viewState.getFullPath());
            sendViewTransitionData();
        } catch (Exception e) {
            Logger.error("===ERR sendViewTransition" + e.getMessage());
        }
    }

    /**
     * Gives "previous|current", e.g. "Login|Home", or "" when either part is empty.
     */
    public String getCurrentViewsPath() {
        String viewsPath = "";
        try {
            // If no transitions through screens we can't create a path so nothing to return
            if (TextUtils.isEmpty(viewState.getFullPath()) || TextUtils.isEmpty(previousView)) {
                return "";
            }
            // Append previous and current full path
            viewsPath = previousView + "|" + viewState.getFullPath();
        } catch (Exception e) {
            Logger.error("Failed to getCurrentViewsPathCRC32" + e.getLocalizedMessage());
        }
        return viewsPath;
    }

    /**
     * Whole session seconds minus the index set at the last transition; e.g. 95 minus 60 gives 35.
     */
    public int getViewDuration() {
        return (int) SessionManager.getInstance().getSessionDuration() - SessionManager.getInstance().getSessionIndex();
    }

    public enum ElementType {
        BUTTON("b"),
        IMAGE("i"),
        TEXT("t"),
        WEBVIEW("W"),
        VIEW("v");

        private final String tag;

        ElementType(String tag) {
            this.tag = tag;
        }

        /**
         * Button is checked inside the TextView branch because a Button is a TextView; checking
         * TextView alone would class every button as TEXT.
         */
        public static ElementType fromView(View view) {
            if (view instanceof TextView) {
                if (view instanceof Button) {
                    return ElementType.BUTTON;
                }
                return ElementType.TEXT;
            } else if (view instanceof ImageView) {
                return ElementType.IMAGE;
            } else if (view instanceof WebView) {
                return ElementType.WEBVIEW;
            } else {
                return ElementType.VIEW;
            }
        }

        public String getTag() {
            return "@" + tag + "@";
        }
    }

    /**
     * Each constant carries the type string sent to the server and matched against SdkCore's extra
     * events list.
     */
    public enum EventType {
        SESSION_STARTED("session_started"),
        SESSION_STOPPED("session_stopped"),
        APP_ENTERED_FG("app_entered_fg"),
        APP_ENTERED_BG("app_entered_bg"),
        PROMO_IMP("promo_imp"),
        PROMO_CLK("promo_clk"),
        STEP_IMP("step_imp"),
        STEP_CLK("step_clk"),
        INTERACTION("interaction"),
        GOAL("goal"),
        VIEW_TRANSITION("view_transition"),
        MONITORING_VIEW("monitoring_view"),
        MONITORING_ELEMENT("monitoring_element"),
        OB_ITM_COMPLETED("ob_itm_completed");

        private final String eventName;

        EventType(String eventName) {
            this.eventName = eventName;
        }

        public String getEventName() {
            return eventName;
        }
    }
}
