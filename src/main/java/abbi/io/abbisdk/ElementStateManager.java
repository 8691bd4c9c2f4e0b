/*
 * Tracks a StepState per element key and keeps its dismissed, suppressed and skipped flags
 * current. updateElements creates or advances states from a JSON response, rebuilds the active
 * subset for the current URL through onUrlChanged, and starts a repeating scan on the worker
 * thread. Each scan locates active elements either natively through ViewFinder or, once the JS
 * bridge is loaded, through WebViewBridge. Bridge visibility reports, web clicks and touched views
 * update the same states. All of this work shares three collections: elementStates, activeElements
 * and visibleElementIds. reset and destroy stop the scan before the singleton is replaced or
 * dropped.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.jsbridge.WMJsBridgeInterface;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public class ElementStateManager implements EventBus.BroadcastListener, WMJsBridgeInterface.ScreenListener
{
    /**
     * Created lazily by getInstance; reset swaps in a fresh instance and destroy sets it to null.
     */
    private static ElementStateManager instance;
    private static final Object lock = new Object();
    /**
     * Stays false until the bridge-loaded event arrives; until then the scan never asks the web
     * bridge about an element.
     */
    private boolean jsBridgeLoaded = false;
    /**
     * Keeps a second repeating scan from being posted; cancelScan clears it so the running chain
     * stops reposting itself.
     */
    private boolean scanScheduled = false;
    private Runnable scanTask;
    /**
     * Delay between scans. The first scan also waits one interval, so it runs 1000 ms after
     * scheduling rather than at once.
     */
    private int scanIntervalMs = 1000;
    private String currentUrl;
    /**
     * Holds every key ever received by updateElements, whether or not it belongs to the current
     * URL.
     */
    private ConcurrentHashMap<String, StepState> elementStates = new ConcurrentHashMap<>();
    /**
     * Holds the subset of elementStates that applies to the current URL. onUrlChanged replaces the
     * whole map rather than editing it, so a loop already running over the old map keeps seeing
     * the old entries.
     */
    private ConcurrentHashMap<String, StepState> activeElements = new ConcurrentHashMap<>();
    /**
     * Holds keys the bridge reported as found. A scan skips the bridge lookup for these keys, and
     * visibility reports apply only to them.
     */
    private Set<String> visibleElementIds = Collections.synchronizedSet(new HashSet<String>());
    /**
     * Runs the self-reposting scan task; cancelScan quits it.
     */
    private WorkerThread stateTimer;


    private ElementStateManager()
    {
        // Registration happens in the constructor, so each instance created by reset registers
        // itself under its own toString key.
        EventBus.getInstance().register(this, "walkme.sdk.BUS_KEY_JS_BRIDGE_LOADED");
        stateTimer = new WorkerThread("WMElementStateManager");
    }

    public static ElementStateManager getInstance()
    {
        ElementStateManager local = instance;
        if (local == null)
        {
            synchronized (lock)
            {
                local = instance;
                if (local == null)
                {
                    // Second check under the lock, so two threads racing past the first null check
                    // still create only one instance.
                    local = instance = new ElementStateManager();
                }
            }
        }
        return local;

    }




    /**
     * Returns the first active state whose description path contains the query, or null.
     * ConcurrentHashMap iteration order is unspecified, so when several states match, the winner
     * is not fixed.
     */
    private StepState findElementByQuery(ElementDescription query)
    {
        StepState foundState = null;
        for (StepState state : activeElements.values())
        {
            ElementDescription desc = state.getData();
            if (desc != null && desc.pathContains(query))
            {
                foundState = state;
                break;
            }
        }

        return foundState;
    }


    /**
     * Checks only started states. For each one, it looks up the state's view in the current
     * activity again and accepts it when that view equals the touched view or
     * ViewUtils2.isDescendantOf holds with the found view first. Returns null when nothing matches
     * or the touched view has been collected.
     */
    private StepState findElementForView(WeakReference<View> view)
    {
        StepState foundState = null;

        for (StepState state : activeElements.values())
        {
            // The touched view is held weakly; once it is collected, no match is possible, so the
            // loop stops.
            if (view.get() == null){
                break;
            }

            if (state.isStarted())
            {
                FindResult result = ViewFinder.findView(new WeakReference<Activity>(SdkCore.getInstance().getCurrentActivity()), state.getItem(), false, true);
                if (result != null && result.isFound() && result.getView() != null && view.get() != null)
                {
                    if (result.getView().equals(view.get()) || ViewUtils2.isDescendantOf(new WeakReference<View>(result.getView()), view))
                    {
                        foundState = state;
                        break;
                    }
                }
            }
        }
        return foundState;
    }

    /**
     * Tolerates null, because both finders return null when nothing matches. A matched state goes
     * back to pending and is paused.
     */
    private void resetElement(StepState state) {
        if (state != null) {
            state.markPending();
            state.setPaused(true);
        }
    }

    /**
     * Quits the old instance's worker before replacing it, so its scan stops reposting. The new
     * instance starts with empty maps and no scan until updateElements runs.
     */
    public static void reset()
    {
        if(instance != null)
        {
            instance.cancelScan();
        }
        instance = new ElementStateManager();
    }

    /**
     * Keeps a state with data when any of three things holds: its item ignores the screen, its
     * screen equals the URL, or its screen is null or empty. For example, with url "b", a state
     * with screen "a" is dropped unless its flags say ignoreScreen. A state with screen "" is
     * kept.
     */
    private ConcurrentHashMap<String, StepState> filterElementsForUrl(String url)
    {
        ConcurrentHashMap<String, StepState> filtered = new ConcurrentHashMap<>();
        for (String key : elementStates.keySet())
        {
            StepState state = elementStates.get(key);
            if (state != null && state.getData() != null)
            {
                String screen = state.getData().getScreen();

                if ((state.getItem().getFlags() != null && state.getItem().getFlags().isIgnoreScreen()) || (screen != null && screen.equals(url)) || TextUtils.isEmpty(screen))
                {
                    filtered.put(key, state);
                }
            }
        }
        return filtered;

    }

    /**
     * Unlike reset, this leaves no instance behind; the next getInstance call builds a new one.
     */
    public static void destroy()
    {
        if (instance != null)
        {
            instance.cancelScan();
            instance = null;
        }
    }

    /**
     * Posts a task that scans and then reposts itself. It reposts only while scanScheduled is true
     * and scanTask is set, so cancelScan ends the chain after the current run.
     */
    private void scheduleScan() {
        if (!scanScheduled)
        {
           scanScheduled = true;
           this.scanTask = new Runnable() {
               @Override
               public void run() {
                   scanElements();
                   if (scanScheduled && scanTask != null)
                   {
                       stateTimer.postDelayed(scanTask, scanIntervalMs);
                   }
               }
           };

           stateTimer.postDelayed(scanTask, scanIntervalMs);
       }
    }

    /**
     * Uses two paths for each active key. States whose data is active are web elements and go to
     * the bridge. All others are looked up natively, with three outcomes that set their flags.
     */
    private void scanElements()
    {
        if (!hasElements())
        {
            return;
        }

        try{

            for (final String key : activeElements.keySet())
            {
               StepState activeState = activeElements.get(key);

               // A null state also lands here, but the inner check rejects it, so nothing is done
               // for it.
               if (activeState == null || activeState.isDataActive())
               {
                    // Already-visible keys skip the lookup. Their later changes arrive through
                    // onElementsVisibilityChanged instead.
                    if (!visibleElementIds.contains(key) && jsBridgeLoaded && activeState != null)
                    {
                        // On a find, the callback copies the web element description into the
                        // stored state's data and marks the key visible. This stops further
                        // lookups and lets visibility reports update the state.
                        WebViewBridge.getInstance().findElementByKey(key, activeState.getItem(),
                                new WebViewBridge.ElementCallback()
                                {
                                    @Override
                                    public void onNoElement() {

                                    }

                                    @Override
                                    public void onElementFound(CampaignItem item) {
                                        StepState state = elementStates.get(key);
                                        if (state != null && item !=null && item.getData() != null && item.getData().getWebElemDesc() != null)
                                        {
                                            if (state.getData() != null)
                                            {
                                                state.getData().setWebElemDesc(item.getData().getWebElemDesc());
                                            }
                                            visibleElementIds.add(key);
                                        }
                                    }
                                });
                    }
                }
                else
                {
                    if (activeElements.get(key) != null && elementStates.get(key) != null)
                    {
                        FindResult fr = ViewFinder.findView(new WeakReference<Activity>(SdkCore.getInstance().getCurrentActivity()), activeElements.get(key).getItem(), false, true);
                        // The view was found, so the state is both dismissed and suppressed.
                        if (fr != null && fr.isFound())
                        {
                            elementStates.get(key).setDismissed(true);
                            elementStates.get(key).setSuppressed(true);

                        }
                        else if (fr != null && fr.getView() != null)
                        {
                            elementStates.get(key).setSuppressed(true);
                            // The dismissed flag is read before it is cleared.
                            if (elementStates.get(key).isDismissed())
                            {
                                elementStates.get(key).setSkipped(true);
                            }
                            elementStates.get(key).setDismissed(false);
                        }
                        else
                        {
                            // No view at all: a dismissed mark becomes skipped and both flags
                            // clear. For example, dismissed=true, suppressed=true leads to
                            // skipped=true, dismissed=false, suppressed=false.
                            if (elementStates.get(key).isDismissed())
                            {
                                elementStates.get(key).setSkipped(true);
                            }
                            elementStates.get(key).setDismissed(false);
                            elementStates.get(key).setSuppressed(false);
                        }
                    }
                }
            }
        } catch (Exception e)
        {
            // An exception ends the rest of this pass only. The task still reposts afterwards
            // because the exception does not escape scanElements.
            Logger.error(e.toString());
        }
    }

    private boolean hasElements()
    {
        return activeElements.size() > 0;

    }

    /**
     * Ignores null and the URL already current; otherwise it does the work on a background thread.
     * currentUrl is updated only at the end of that task.
     */
    public void onUrlChanged(final String url)
    {
        if (url != null && !url.equals(currentUrl))
        {
            BackgroundExecutor.executeParallel(new Runnable() {
                @Override
                public void run() {

                    try
                    {
                        // Bridge findings belong to the old page, so every web key is looked up
                        // again.
                        visibleElementIds.clear();
                        // Keeps the old map so keys that drop out of the new active set can be
                        // found.
                        ConcurrentHashMap<String, StepState> previousActiveElements = activeElements;

                        // With no states at all, the previous active map is left in place.
                        if (elementStates.size() > 0)
                        {
                            activeElements = filterElementsForUrl(url);
                        }
                        for (String key : previousActiveElements.keySet())
                        {
                            StepState state = elementStates.get(key);
                            boolean isGlobal = false;
                            if (state != null)
                            {
                                isGlobal = state.getItem() != null && state.getItem().getFlags() != null && state.getItem().getFlags().isIgnoreScreen();
                            }
                            // Handles keys that left the active set, plus global keys on every
                            // change. Example: a key active on URL A with dismissed=true; after a
                            // change to URL B with its screen still A, it becomes dismissed=false,
                            // skipped=true, suppressed=false.
                            if (state != null && (!activeElements.containsKey(key) || isGlobal))
                            {
                                if (state.isDismissed())
                                {
                                    state.setDismissed(false);
                                    state.setSkipped(true);
                                }
                                state.setSuppressed(false);
                            }
                        }
                        // Set last, so updateElements can force a rebuild by clearing currentUrl
                        // first.
                        currentUrl = url;

                    } catch (Exception e)
                    {
                        Logger.error(e.getMessage());
                    }
                }
            });
        }
    }


    /**
     * Once the bridge is loaded, this manager listens for screen events and web lookups are
     * enabled. Visible keys are cleared so every web key is looked up again.
     */
    @Override
    public void onEvent(String key, Bundle value)
    {
        if (key.equals("walkme.sdk.BUS_KEY_JS_BRIDGE_LOADED"))
        {
            WebViewBridge.getInstance().addScreenListener(this);
            this.jsBridgeLoaded = true;
            this.visibleElementIds.clear();
        }
    }

    @Override
    public void onScreenChange2(String screenDescription) {
    }

    /**
     * Does on a background thread what resetElement does, but by key. Null or unknown keys are
     * ignored.
     */
    @Override
    public void onScreenElementClicked2(final String elementKey) {
        BackgroundExecutor.executeParallel(new Runnable() {
            @Override
            public void run() {
                if (elementKey != null && elementStates.containsKey(elementKey))
                {
                    elementStates.get(elementKey).markPending();
                    elementStates.get(elementKey).setPaused(true);
                }
            }
        });
    }

    @Override
    public void onBridgeUnloaded2() {
    }

    /**
     * Does nothing when no element is active or the view is gone. A WebView is described at the
     * touch point (x, y), and the state whose path contains that description is reset. Any other
     * view is matched through findElementForView.
     */
    public void updateStateForInteractedView2(final WeakReference<View> view, final int x, final int y)
    {
        if (hasElements() && view.get() != null)
        {
            BackgroundExecutor.executeParallel(new Runnable()
            {
                @Override
                public void run()
                {
                    try
                    {
                        if (view.get() instanceof WebView)
                        {
                            ViewElementDescriber.describeWebView(x, y, (WebView) view.get(), new ViewElementDescriber.DescribeCallback()
                            {
                                @Override
                                public void onEmpty() {

                                }

                                @Override
                                public void onDescribed(ElementDescription elem)
                                {
                                    if (elem != null)
                                    {
                                        StepState state = findElementByQuery(elem);
                                        resetElement(state);
                                    }
                                }
                            });
                        } else
                        {
                            StepState foundState = findElementForView(view);
                            resetElement(foundState);
                        }
                    } catch (Exception ex)
                    {
                        Logger.error("updateStateForInteractedView() exception at: %s", ex.getMessage());
                    }
                }
            });

        }
    }

    /**
     * Works like the native scan outcomes, but only for keys already in visibleElementIds that
     * have a known state. VISIBLE leads to dismissed and suppressed. INVISIBLE leads to
     * suppressed, with dismissed turned into skipped. Any other value removes the key from the
     * visible set, so the next scan asks the bridge again, and clears both flags.
     */
    @Override
    public void onElementsVisibilityChanged(final HashMap<String, WMJsBridgeInterface.ElementVisibility> visibilityMap) {
        if (visibilityMap == null)
        {
            return;
        }

        BackgroundExecutor.executeParallel(new Runnable() {
            @Override
            public void run() {
                for (final String key : visibilityMap.keySet()) {
                    if (visibleElementIds.contains(key) && visibilityMap.get(key) != null) {
                        WMJsBridgeInterface.ElementVisibility visibility = visibilityMap.get(key);
                        StepState state = elementStates.get(key);
                        if (state == null) {
                            continue;
                        }

                        if (visibility == WMJsBridgeInterface.ElementVisibility.VISIBLE) {
                            state.setDismissed(true);
                            state.setSuppressed(true);
                        } else if (visibility == WMJsBridgeInterface.ElementVisibility.INVISIBLE) {
                            state.setSuppressed(true);
                            if (state.isDismissed()) {
                                state.setSkipped(true);
                            }
                            state.setDismissed(false);
                        } else {
                            visibleElementIds.remove(key);
                            if (state.isDismissed()) {
                                state.setSkipped(true);
                            }
                            state.setDismissed(false);
                            state.setSuppressed(false);
                        }
                    }
                }
            }
        });

    }


    /**
     * Synchronized so concurrent responses do not interleave creating or advancing states. A null
     * response changes nothing. A key counts as active only when activeElementKeys contains it.
     */
    public synchronized void updateElements(List activeElementKeys, JSONObject response, int version)
    {
        if (response != null)
        {
            try{
                Iterator<String> keys = response.keys();
                while(keys.hasNext()) {
                    String key = keys.next();
                    // optJSONObject returns null for a missing or non-object value, so a state may
                    // be built from null JSON.
                    JSONObject stepJson = response.optJSONObject(key);
                    StepState state = elementStates.get(key);
                    if (state == null)
                    {
                        elementStates.put(key, new StepState(new CampaignItem(stepJson), (activeElementKeys != null && activeElementKeys.contains(key)?true:false), version));

                    }
                    else
                    {
                        state.advance(version, stepJson, (activeElementKeys != null && activeElementKeys.contains(key)?true:false));
                    }
                }

                //reinitialize activeStates based on current URL
                String iterationUrl = currentUrl;
                //force change of url
                currentUrl = null;
                // onUrlChanged ignores null, so if no URL has been seen yet, the active set is not
                // rebuilt and currentUrl stays null.
                onUrlChanged(iterationUrl);


                if (!scanScheduled)
                {
                    scheduleScan();
                }
            } catch (Exception e)
            {
                Logger.error(e.toString());
            }
        }
    }

    /**
     * Returns null for a key that updateElements never received.
     */
    public StepState getElementState(String key)
    {
        return elementStates.get(key);
    }

    public void cancelScan() {
        // Cleared before the worker quits, so a scan already in progress sees it and does not
        // repost.
        scanScheduled = false;
        if (this.stateTimer != null)
        {
            this.stateTimer.quit();
        }
        this.scanTask = null;
    }
}
