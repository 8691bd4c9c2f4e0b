/*
 * Singleton that links one weakly held WebView to a JavaScript bridge. setWebView creates a new
 * WMJsBridgeInterface and configures the view on the main thread, which starts a poll that runs
 * every second on a worker thread. The poll injects the cached scripts while the page reports no
 * bridge; once the page reports one, it sends a bus event, opens a message channel or JavaScript
 * interface, and turns on timers and logging. Lookups call named page functions through
 * evaluateScript and wrap the element descriptions that come back as ElementInfo on CampaignItems.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.jsbridge.WMJsBridgeInterface;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.ValueCallback;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebView;

import java.lang.ref.WeakReference;

import org.json.JSONException;
import org.json.JSONObject;

public class WebViewBridge {
    private WeakReference<WebView> webViewRef; //weak reference to the webview
    private WMJsBridgeInterface bridge; //the bridge implementation for the webview
    /**
     * Set from each poll result; while it is false, the find calls answer with no element or
     * return, and tracking calls do nothing.
     */
    private boolean bridgeReady = false; //flag to indicate that the bridge has loaded succefully
    /**
     * Set to true before the page answers, then overwritten with the page's answer; cleared when
     * scripts are injected so that a later poll enables timers on the new bridge.
     */
    private boolean timersEnabled = false;
    /**
     * The single poll task, which reposts itself to jsHandler after each check; stopPolling nulls
     * it, and that ends the chain.
     */
    private Runnable pollRunnable;
    private WorkerThread jsHandler;
    /**
     * Java end of the web message channel on API 23+; closed and replaced each time the channel is
     * set up, and closed on reset.
     */
    private WebMessagePort messagePort;

    private static final WebViewBridge INSTANCE = new WebViewBridge();

    public static WebViewBridge getInstance() {
        return INSTANCE;
    }

    /**
     * Copies the campaign's web match flags into the element info and stores the element info as
     * the campaign's web element description; returns the same item, or null if either argument is
     * null.
     */
    private CampaignItem attachElement(CampaignItem ci, ElementInfo elementInfo) {
        if ((ci == null) || (elementInfo == null)) {
            return null;
        }

        if ((ci.getFlags() != null) && (ci.getFlags().getWeb() != null)) {
            elementInfo.setMatchOptions(ci.getFlags().getWeb());
        }

        if (ci.getData() != null) {
            ci.getData().setWebElemDesc(elementInfo);
        }

        return ci;
    }

    /**
     * An empty or null answer, including the null sent when no view is set, counts as false, and
     * any text other than "true" (case ignored) also parses to false.
     */
    private void checkBridgeLoaded(final ValueCallback<Boolean> callback) {
        evaluateScript("isBridgeLoaded", null, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                boolean result = false;
                if (!TextUtils.isEmpty(s)) {
                    result = Boolean.parseBoolean(s);
                }

                if (callback != null) {
                    callback.onReceiveValue(result);
                }
            }
        });
    }

    /**
     * The first check answers null at once on the caller's thread without posting; the check is
     * repeated on the main thread because the reference can be cleared between posting and
     * running.
     */
    private void evaluateScript(final String functionName, final Object args, final ValueCallback<String> callback) {
        WeakReference<WebView> webViewRef = this.webViewRef;
        if (webViewRef == null || webViewRef.get() == null) {
            if(callback != null) {
                callback.onReceiveValue(null);
            }
            return;
        }

        new Handler(Looper.getMainLooper()) .post(new Runnable() {
            @Override
            public void run() {
                try {
                    WeakReference<WebView> webViewRef = WebViewBridge.this.webViewRef;
                    if ((webViewRef == null) || (webViewRef.get() == null)) {
                        if(callback != null) {
                            callback.onReceiveValue(null);
                        }
                        return;
                    }

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        // For example, "findElement" with a JSONObject argument becomes try{
                        // findElement({"elemKey":"5"}); }catch(e){}, a Boolean becomes true or
                        // false, and null gives an empty call; page exceptions are caught in the
                        // script, so they never reach Java as errors.
                        String evalString = String.format("try{ %s(%s); }catch(e){}", functionName, args != null ? args.toString() : "");
                        WebViewBridge.this.webViewRef.get().evaluateJavascript(evalString, new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String s){
                                Logger.debug(functionName + " = " + s);
                                if(callback != null) {
                                    callback.onReceiveValue(s);
                                }
                            }
                        });
                    }
                    else {
                        // Below KitKat only the bare function name is loaded, without its
                        // arguments, and the callback is never invoked.
                        WebViewBridge.this.webViewRef.get().loadUrl("javascript:" + functionName);
                    }
                }
                catch (Exception e) {
                    Logger.error(e.toString());
                    if (callback != null) {
                        callback.onReceiveValue(null);
                    }
                }
            }
        });
    }

    /**
     * Settings are changed inside a task posted to the main thread, as WebView calls must run
     * there; polling starts only if the view still exists when the task runs.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void setupWebView() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    if ((webViewRef != null) && (webViewRef.get() != null)) {
                        webViewRef.get().getSettings().setJavaScriptEnabled(true); //allow javascript in the webview.
                        webViewRef.get().getSettings().setDomStorageEnabled(true); //allow localstorage in the webview.
                        webViewRef.get().getSettings().setBuiltInZoomControls(false); //no zoom controls in webview.
                        webViewRef.get().getSettings().setAllowFileAccess(true); //allow file access in the webview.
                        webViewRef.get().getSettings().setAppCacheEnabled(true); //allow application cache in the webview.

                        startPolling(); //start checking for js bridge in the webview.
                    }
                } catch (Exception ex) {
                    Logger.error("failed to setupWebView " + ex.getMessage());
                }
            }
        });
    }

    /**
     * On API 23+, closes any old port, opens a new channel, parses each message arriving on port 0
     * as JSON for the bridge, and posts port 1 to the page in a message named "_WM"; below API 23,
     * the bridge object is exposed to the page as WMJsBridgeInterface instead.
     */
    @SuppressLint("AddJavascriptInterface")
    @TargetApi(23)
    private void setupMessageChannel() {

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                //close a previous message port
                if (messagePort != null) {
                    messagePort.close();
                    messagePort = null;
                }

                if ((webViewRef == null) || (webViewRef.get() == null)) {
                    return;
                }

                WebMessagePort[] messagePorts = webViewRef.get().createWebMessageChannel();
                messagePort = messagePorts[0];

                Handler handler;
                // Messages are handled on the poll worker's handler when there is one; otherwise
                // new Handler() binds to the calling thread's Looper, and that constructor throws
                // if the thread has none.
                if (jsHandler != null && jsHandler.getHandler() != null) {
                    handler = jsHandler.getHandler();
                }
                else {
                    handler = new Handler();
                }

                messagePort.setWebMessageCallback(new WebMessagePort.WebMessageCallback() {
                    @Override
                    public void onMessage(final WebMessagePort port, final WebMessage message) {
                        if (message.getData() != null) {
                            try {
                                JSONObject jsonMessage = new JSONObject(message.getData());
                                if (bridge != null) {
                                    bridge.handleMessage(jsonMessage);
                                }
                            } catch (Exception ex) {
                                Logger.error(ex.toString());
                            }
                        }
                    }
                }, handler);

                if ((webViewRef != null) && (webViewRef.get() != null)) {

                    // Port 1 goes to the page, and the Java side keeps port 0, on which the
                    // callback above is set.
                    WebMessage msg = new WebMessage("_WM", new WebMessagePort[] {messagePorts[1]});
                    webViewRef.get().postWebMessage(msg, Uri.EMPTY);
                }
            }
            else {
                if (webViewRef != null && webViewRef.get() != null) {
                    //JSInterfaces using javascript interface allows hacking the code and call the javascript running on the page
                    webViewRef.get().addJavascriptInterface(bridge, "WMJsBridgeInterface");
                }
            }
        }
        catch (Exception ex) {
            Logger.error(ex.toString());
        }
    }

    //checks if the js bridge is loaded. if it fails, then injects it.
    private void startPolling() {

        // The worker thread is created only once; each poll asks the page through
        // checkBridgeLoaded, whose answer arrives on the main thread, and the callback then
        // reposts the poll to this worker 1000 ms later.
        if (jsHandler == null) {
            jsHandler = new WorkerThread("WMJsBridge");
        }

        pollRunnable = new Runnable() {
            @Override
            public void run() {
                checkBridgeLoaded(new ValueCallback<Boolean>() {
                    @Override
                    public void onReceiveValue(Boolean bridgeLoaded) {
                        //if bridge isn't loaded, then inject the scripts into the webview
                        if (!bridgeLoaded) {
                            // A false answer injects the scripts and clears timersEnabled, so a
                            // later poll that finds the bridge turns its timers on.
                            injectScripts();
                            timersEnabled = false;
                        } else if (!bridgeReady) { //bridge was loaded. send out an event
                            // Only the change from not ready to loaded sends the event and opens
                            // the channel, so this happens once per load rather than every second.
                            EventBus.getInstance().send("walkme.sdk.BUS_KEY_JS_BRIDGE_LOADED", null);
                            setupMessageChannel();
                        }

                        // Updated before the view check below, so a detached view still leaves
                        // bridgeReady matching the last answer.
                        bridgeReady = bridgeLoaded;

                        // When the view is gone or no longer attached, the worker quits and the
                        // page is asked to kill its bridge; that callback clears webViewRef and
                        // notifies the bridge.
                        if (webViewRef == null || webViewRef.get() == null || !ViewLocator.isViewAttached(webViewRef.get())) {
                            stopPolling();
                            killBridge();
                            return;
                        }

                        //enable javascript timers
                        if (!timersEnabled && bridgeLoaded) {
                            // Runs once the bridge is loaded while timers are off; enableLogging
                            // receives the current Logger flag, which is written into the call as
                            // true or false.
                            enableTimers();
                            evaluateScript("enableLogging", Logger.isEnabled(), null);
                        }

                        // The repost is skipped once stopPolling has nulled the handler or the
                        // runnable, and that ends the loop.
                        if ((jsHandler != null) && (pollRunnable != null)) {
                            jsHandler.postDelayed(pollRunnable, 1000);
                        }
                    }
                });
            }
        };

        if (jsHandler != null) {
            jsHandler.post(pollRunnable);
        }
    }

    /**
     * Quits the worker thread and drops both references, so the null check at the end of any poll
     * still running stops it from reposting.
     */
    private void stopPolling() {
        if (jsHandler != null) {
            jsHandler.quit();
        }
        jsHandler = null;
        pollRunnable = null;
    }

    private void injectScripts() {

        try {

            if (webViewRef == null || webViewRef.get() == null) {
                return;
            }

            //get a context: the application's, or else the current activity
            Application app = ABBI.getApp();
            // Uses the application context when ABBI.getApp() returns one, and otherwise the
            // current activity; with neither, nothing is injected.
            Context currentContext = null;
            if (app != null) {
                currentContext = app.getApplicationContext();
            }
            else {
                currentContext = SdkCore.getInstance().getCurrentActivity();
            }

            if (currentContext == null) {
                return;
            }

            // A script that is empty or reads as the literal text "null" counts as missing; utils
            // and walkme are both required.
            final String utils = ResourceLoader.getCachedContent(currentContext, "wmm_js_utils_lib");
            final String appPlugin = ResourceLoader.getCachedContent(currentContext, "wm_js_app_plugin");
            final String walkme = ResourceLoader.getCachedContent(currentContext, "wm_js_walkme_web");
            final String nativeBridge = ResourceLoader.getCachedContent(currentContext, "wm_js_native_bridge_android");

            // Posted to the view so evaluation runs on its thread; the reference is checked again
            // because the view may be collected before the task runs.
            webViewRef.get().post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Order matters: utils first, then walkme, then the optional app plugin
                        // and native bridge, each only while the view still exists.
                        if (!TextUtils.isEmpty(walkme) && !walkme.equals("null")) {

                            if (!TextUtils.isEmpty(utils) && !utils.equals("null")) {

                                if (webViewRef == null || webViewRef.get() == null) {
                                    return;
                                }

                                ViewUtils2.evaluateScript(webViewRef.get(), utils);
                                ViewUtils2.evaluateScript(webViewRef.get(), walkme);

                                if (!TextUtils.isEmpty(appPlugin) && !appPlugin.equals("null") && webViewRef.get() != null) {
                                    ViewUtils2.evaluateScript(webViewRef.get(), appPlugin);
                                }

                                if (!TextUtils.isEmpty(nativeBridge) && !nativeBridge.equals("null") && webViewRef.get() != null) {
                                    ViewUtils2.evaluateScript(webViewRef.get(), nativeBridge);
                                }
                            }
                        }
                    } catch (Exception e) {
                        Logger.error("failed to handle with function run " + e.getMessage());
                    }
                }
            });
        }
        catch (Exception ex) {
            Logger.error("failed to inject all scripts " + ex.getMessage());
        }
    }

    /**
     * timersEnabled becomes true at once so that polls don't resend enableTimers while the answer
     * is pending; the page's answer then replaces it.
     */
    private void enableTimers() {
        if (!timersEnabled) {
            timersEnabled = true;
            evaluateScript("enableTimers", true, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                    try {
                        // A null answer, as sent when no view is left, throws here and resets the
                        // flag to false.
                        timersEnabled = s.equals("true");
                    }
                    catch (Exception ex) {
                        Logger.error(ex.toString());
                        timersEnabled = false;
                    }
                }
            });
        }
    }

    /**
     * webViewRef is cleared and the bridge notified only when the page answers, or at once with
     * null when no view is left.
     */
    private void killBridge() {
        evaluateScript("killBridge", null, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                Logger.debug("killBridge: " + s);

                webViewRef = null;

                if (bridge != null) {
                    bridge.onBridgeUnloaded();
                }
            }
        });
    }

    public interface ElementCallback {
        void onNoElement();
        void onElementFound(CampaignItem ci);
    }

    /**
     * Asks the page for the element description at the touch point; a non-empty answer other than
     * "null" becomes a new CampaignItem holding an empty ElementDescription plus the parsed
     * element info, which gets the WebView's window location.
     */
    public void findElementAt(int x, int y, final ElementCallback callback) {

        // When the bridge isn't ready, the callback runs at once on the caller's thread; otherwise
        // it runs later from the main thread.
        if (!bridgeReady) {
            callback.onNoElement();
            return;
        }

        try {
            JSONObject params = new JSONObject();

            // The coordinates go through ViewUtils2.toDp before being sent to the page.
            int xDpp = ViewUtils2.toDp(x);
            int yDpp = ViewUtils2.toDp(y);

            params.put("x", xDpp);
            params.put("y", yDpp);

            evaluateScript("elementDescriptionForTouch", params, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                    if (!TextUtils.isEmpty(s) && !s.equals("null")) {
                        ElementInfo elInfo = new ElementInfo(s, ViewLocator.getWindowLocationOf(webViewRef));
                        CampaignItem ci = new CampaignItem();
                        ci.setData(new ElementDescription());
                        ci = attachElement(ci, elInfo);
                        callback.onElementFound(ci);
                    } else {
                        callback.onNoElement();
                    }
                    Logger.debug("elementDescriptionForTouch: " + s);
                }
            });
        }
        catch (Exception ex) {
            Logger.error(ex.toString());
        }
    }

    /**
     * Sends the campaign's stored web element description, when it has one, along with the key as
     * a decimal string and the scroll flag.
     */
    public void findElement(final long elemKey, final CampaignItem ci, boolean scrollAllowed, final ElementCallback callback) {

        if (!bridgeReady) {
            callback.onNoElement();
            return;
        }

        // If adding a parameter throws, the error is logged and the lookup still runs with the
        // fields added up to that point.
        JSONObject params = new JSONObject();

        try {
            if (ci.getData() != null && ci.getData().getWebElemDesc() != null) {
                String elemDescJoe = ci.getData().getWebElemDesc().getDesc();
                params.put("elemDesc", elemDescJoe);
            }

            params.put("elemKey", Long.toString(elemKey));
            params.put("scrollAllowed", scrollAllowed);
        }
        catch (Exception ex) {
            Logger.error(ex.toString());
        }

        evaluateScript("findElement", params, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                try {
                    if (!TextUtils.isEmpty(s) && !s.equals("null")) {
                        ElementInfo elInfo = new ElementInfo(s, ViewLocator.getWindowLocationOf(webViewRef));
                        // The campaign item passed in is updated in place and handed back through
                        // the callback.
                        CampaignItem newCi = attachElement(ci, elInfo);
                        callback.onElementFound(newCi);
                        Logger.debug("found Element: " + s);
                    } else {
                        callback.onNoElement();
                    }
                } catch (Exception ex) {
                    Logger.error(ex.toString());
                }
            }
        });
    }

    /**
     * Starts tracking in the page only for the first listener of a key; later listeners for the
     * same key are just added to the bridge. A null descriptor or key does nothing.
     */
    public void trackElement(ElementInfo descriptor, WMJsBridgeInterface.ElementListener listener) {

        if (!bridgeReady || bridge == null) {
            return;
        }

        if (descriptor == null) {
            return;
        }

        try {
            String key = descriptor.getKey();
            if (key != null) {
                if (bridge.getElementListenersCount(key) == 0) {
                    evaluateScript("trackElement", descriptor.toJson(), null);
                }
                bridge.addElementListener(key, listener);
            }
        }
        catch (Exception ex) {
            Logger.error(ex.toString());
        }
    }

    /**
     * Asks the page for the parent of the element it captured last; an empty or "null" answer
     * calls onFinished.
     */
    public void findParentElement(final StepNavigator.StepListener listener) {
        if (!bridgeReady) {
            listener.onFinished();
            return;
        }

        try {

            evaluateScript("parentElementDescriptionForLastCapturedElement", null, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                    try {
                        if (!TextUtils.isEmpty(s) && !s.equals("null")) {
                            ElementInfo elInfo = new ElementInfo(s, ViewLocator.getWindowLocationOf(webViewRef));

                            JSONObject desc = new JSONObject(s);

                            // hasParent defaults to true when the field is absent; if building the
                            // ElementInfo or parsing throws, the listener gets neither call.
                            boolean validParent = desc.optBoolean("hasParent", true);
                            listener.onStepReady(elInfo, validParent);
                        } else {
                            listener.onFinished();
                        }
                    }
                    catch (Exception ex) {
                        Logger.error(ex.getMessage());
                    }

                    Logger.debug("elementDescriptionForTouch: " + s);
                }
            });
        }
        catch (Exception ex) {
            Logger.error(ex.toString());
        }
    }

    public void addClickListener(WMJsBridgeInterface.ClickListener listener) {
        if (bridge != null) {
            this.bridge.addClickListener(listener);
        }
    }

    public void removeClickListener(WMJsBridgeInterface.ClickListener listener) {
        if (bridge != null) {
            this.bridge.removeClickListener(listener);
        }
    }

    public void addScreenListener(WMJsBridgeInterface.ScreenListener listener) {
        if (bridge != null) {
            this.bridge.addScreenListener(listener);
        }
    }

    public void removeScreenListener(WMJsBridgeInterface.ScreenListener listener) {
        if (bridge != null) {
            this.bridge.removeScreenListener(listener);
        }
    }

    /**
     * Only a non-null view different from the current one resets state: a new bridge object,
     * cleared readiness and timers, and a fresh setup that restarts polling.
     */
    public void setWebView(WebView wv) {
        if (wv != null) {
            if (webViewRef == null || wv != webViewRef.get()) {
                webViewRef = new WeakReference<WebView>(wv);
                bridge = new WMJsBridgeInterface(wv);

                bridgeReady = false;
                timersEnabled = false;

                setupWebView();
            }
        }
    }

    /**
     * Unlike findElement, nothing is reported when the bridge isn't ready or no element is found;
     * the key is sent as given, with usedForSegmentation set to true.
     */
    public void findElementByKey(final String elemKey, final CampaignItem ci, final ElementCallback callback) {
        if (!bridgeReady) {
            return;
        }

        try {
            JSONObject params = new JSONObject();

            if (ci.getData() != null && ci.getData().getWebElemDesc() != null) {
                String elemDescJoe = ci.getData().getWebElemDesc().getDesc();
                params.put("elemDesc", elemDescJoe);
            }

            params.put("elemKey", elemKey);
            params.put("usedForSegmentation", true);

            evaluateScript("findElement", params, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                    if (!TextUtils.isEmpty(s) && !s.equals("null")) {
                        ElementInfo elInfo = new ElementInfo(s, ViewLocator.getWindowLocationOf(webViewRef));
                        CampaignItem newCi = attachElement(ci, elInfo);
                        callback.onElementFound(newCi);
                        Logger.debug("found Element: " + s);
                    }
                }
            });
        }
        catch (JSONException ex) {
            Logger.error(ex.toString());
        }

    }



    public void untrackElement(String key, WMJsBridgeInterface.ElementListener listener) {
        if (!bridgeReady || bridge == null) {
            return;
        }

        try {
            // The listener is removed first, and the page is told to stop tracking only when no
            // listener is left for the key, the reverse of trackElement.
            bridge.removeElementListener(key, listener);
            if ((key != null) && (bridge.getElementListenersCount(key) == 0)) {
                JSONObject params = new JSONObject();
                params.put("elemKey", key);

                evaluateScript("untrackElement", params, null);
            }
        }
        catch (Exception ex) {
            Logger.error(ex.toString());
        }
    }

    /**
     * Runs even when the bridge isn't ready; the callback logs only the requested value, not the
     * page's answer.
     */
    public void setCaptureClicks(final boolean capture) {
        try {
            evaluateScript("captureClicks", capture, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String s) {
                    try {
                        Logger.debug("captureClicks set to " + capture);
                    }
                    catch (Exception ex) {
                        Logger.error(ex.getMessage());
                    }
                }
            });
        }
        catch (Exception ex) {
            Logger.error(ex.toString());
        }
    }

    /**
     * Drops the view, bridge and flags, closes the message port on API 23+ and quits the poll
     * thread; unlike killBridge, it neither calls the page nor notifies the bridge.
     */
    public void reset() {
        this.webViewRef = null;
        this.bridge = null;
        this.bridgeReady = false;
        this.timersEnabled = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (this.messagePort != null) {
                this.messagePort.close();
                this.messagePort = null;
            }
        }
        stopPolling();
    }
}
