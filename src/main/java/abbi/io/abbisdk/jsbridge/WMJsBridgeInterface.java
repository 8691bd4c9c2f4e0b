/*
 * Receives calls from JavaScript in a WebView and passes them on to Java listeners registered with
 * this object. Page script calls the @JavascriptInterface methods, and handleMessage runs any
 * public method of this class named in a JSON message. Element events go only to listeners
 * registered under the key of an ElementInfo built from the event's JSON string and the WebView's
 * location. Screen and click events go to every registered screen or click listener. The listener
 * collections are owned by this object and change only through its add and remove methods.
 */
package abbi.io.abbisdk.jsbridge;

import abbi.io.abbisdk.ABBI;
import abbi.io.abbisdk.AppDefinition;
import abbi.io.abbisdk.ElementInfo;
import abbi.io.abbisdk.GetterInfo;
import abbi.io.abbisdk.Logger;
import abbi.io.abbisdk.SdkCore;
import abbi.io.abbisdk.ViewLocator;

import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * An injectable interface between the JavaScript running in a WebView and the app's
 * Java code.
 */
public class WMJsBridgeInterface {
    private final String TAG = "WMJsBridgeInterface";

    /**
     * Callbacks for tracked custom elements
     */
    public interface ElementListener {

        void onElementClicked2(ElementInfo elementInfo);

        void onEditorAction2(ElementInfo elementInfo);

        void onVisibilityChanged(ElementInfo elementInfo);

        void onFrameChanged(ElementInfo elementInfo);

        void onFocusOut(ElementInfo elementInfo);

    }


    /**
     * Callbacks for screen events
     */
    public interface ScreenListener {

        void onBridgeUnloaded2();

        void onScreenChange2(String screenName);

        void onScreenElementClicked2(String elementInfo);

        /**
         * Receives the whole decoded map of one update, keyed by element id.
         */
        void onElementsVisibilityChanged(HashMap<String, ElementVisibility> elementIds);
    }

    public interface ClickListener {

        void onClick2(ElementInfo elementInfo);
    }
    /**
     * The codes match the integers decoded in onScreenElementsChangedVisibility: 1, 0 and -1.
     */
    public enum ElementVisibility{
        VISIBLE(1),INVISIBLE(0),GONE(-1);

        private int value;

        ElementVisibility(int value) {
            this.value = value;
        }

    }

    /**
     * Keyed by the ElementInfo key of incoming events. A list may hold the same listener more than
     * once, and an emptied list is removed rather than kept.
     */
    private HashMap<String, ArrayList<ElementListener>> mElementListeners = new HashMap<>();
    /**
     * Screen and click listeners are de-duplicated on add, unlike element listeners.
     */
    private ArrayList<ScreenListener> mScreenListeners = new ArrayList<>();

    private ArrayList<ClickListener> mClickListeners = new ArrayList<>();
    /**
     * Weak, so the bridge does not keep the WebView alive; it is only passed to
     * ViewLocator.getWindowLocationOf when building each ElementInfo.
     */
    private WeakReference<WebView> mWebView;

    public WMJsBridgeInterface(WebView webView) {
        mWebView = new WeakReference<WebView>(webView);
    }

    public void addElementListener(String id, ElementListener listener) {
        // A null id or listener is ignored.
        if (id == null || listener == null) return;

        if (mElementListeners.get(id) != null) {
            mElementListeners.get(id).add(listener);
        } else {
            // The anonymous ArrayList subclass seeds the new list with its first listener.
            mElementListeners.put(id, new ArrayList<WMJsBridgeInterface.ElementListener>() {
                {
                    add(listener);
                }
            });
        }
    }

    public void removeElementListener(String id, ElementListener listener) {
        if (id == null) return;

        if (mElementListeners.get(id) != null) {
            // Removes one occurrence of the listener. When the list empties the key is dropped, so
            // getElementListenersCount then returns 0.
            mElementListeners.get(id).remove(listener);

            if (mElementListeners.get(id).size() == 0) {
                mElementListeners.remove(id);
            }
        }
    }

    public int getElementListenersCount(String elementId) {
        ArrayList<ElementListener> elementListeners = mElementListeners.get(elementId);
        if (elementListeners != null) {
            return elementListeners.size();
        }
        return 0;
    }

    public void addScreenListener(ScreenListener listener) {
        if (listener != null) {
            if (!mScreenListeners.contains(listener)) {
                mScreenListeners.add(listener);
            }
        }

    }

    public void addClickListener(ClickListener clickListener) {
        if (clickListener != null) {
            if (!mClickListeners.contains(clickListener)) {
                mClickListeners.add(clickListener);
            }
        }
    }

    public void removeClickListener(ClickListener clickListener) {
        if (clickListener != null) {
            mClickListeners.remove(clickListener);
        }
    }

    public void removeScreenListener(ScreenListener listener) {
        if (listener != null) {
            mScreenListeners.remove(listener);
        }
    }

    // Invokes the method named by "handler", passing "data" when present
    public void handleMessage(JSONObject msg) {
        // An unknown name or a missing overload makes getMethod throw. That, and any exception
        // from the invoked method, ends in the catch and is logged.
        try {
            String method = msg.optString("handler");
            // The null fallback makes a missing "data" select the no-argument overload below.
            String key = msg.optString("data", null);
            Method m;
            if (!TextUtils.isEmpty(method)) {
                if (key != null) {
                    // getMethod also finds public methods inherited from Object, so the
                    // declaring-class check limits calls to this class's own methods. Example:
                    // {"handler":"onScreenChange","data":"Home"} calls onScreenChange("Home"), and
                    // {"handler":"onBridgeUnloaded"} calls onBridgeUnloaded().
                    m = WMJsBridgeInterface.class.getMethod(method, String.class);
                    if (m != null && m.getDeclaringClass() == WMJsBridgeInterface.class) {
                        m.invoke(this, key);
                    }
                } else {
                    m = WMJsBridgeInterface.class.getMethod(method);
                    if (m != null && m.getDeclaringClass() == WMJsBridgeInterface.class) {
                        m.invoke(this);
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(e.toString());
        }
    }

    /**
     * Takes a JSON object string of attribute values and stores each one whose key matches,
     * ignoring case, the getter argument of an attribute in the loaded definition. Example:
     * {"Plan":"gold"} with an attribute whose argument is "plan" calls
     * setUserAttribute("Plan","gold") when that attribute is app-public, else
     * setPrivateUserAttribute. Keys with no match are dropped.
     */
    @JavascriptInterface
    public void onAppDataLoaded(final String attributes) {
        try {
            // Without a loaded config, nothing is stored.
            AppDefinition appDefinition = SdkCore.getInstance().getConfig();

            if (appDefinition != null) {
                ArrayList<GetterInfo> attributesInfo = appDefinition.getAttributes();
                // Invalid JSON throws here and is logged together with the raw string.
                JSONObject attributesJson = new JSONObject(attributes);

                Iterator<String> keys = attributesJson.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    for (GetterInfo info : attributesInfo) {
                        // The key as sent by the page is stored, not the getter argument; several
                        // matching attributes store the same key more than once.
                        if (info.getGetterArgument() != null && info.getGetterArgument().toLowerCase().equals(key.toLowerCase())) {
                            if (info.isAppPublic()) {
                                ABBI.setUserAttribute(key, attributesJson.optString(key));
                            } else {
                                ABBI.setPrivateUserAttribute(key, attributesJson.optString(key));
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, "FAILED onAppDataLoaded: " + attributes);
        }
    }

    // When the JS bridge is unloaded
    public void onBridgeUnloaded() {

        // Without @JavascriptInterface, page script cannot call this on API 17 and later; it is
        // reached through handleMessage or from Java. An exception from one listener ends the
        // loop, so the remaining listeners are not notified.
        try {
            for (WMJsBridgeInterface.ScreenListener listener : mScreenListeners) {
                listener.onBridgeUnloaded2();
            }
        } catch (Exception e) {
            Logger.error(TAG, e.toString());
        }
    }

    // Click on an element, forwarded to the click listeners
    @JavascriptInterface
    public void onElementClicked(final String elementClicked) {
        // Like the other @JavascriptInterface methods, this runs on the WebView's background
        // bridge thread rather than the main thread, and so do the listeners it calls.
        try {

            if(mClickListeners != null) {
                // One ElementInfo is built and the same instance goes to every click listener. If
                // building it throws, the raw string is logged and no listener runs.
                ElementInfo elementInfo = new ElementInfo(elementClicked, ViewLocator.getWindowLocationOf(mWebView));

                for (ClickListener clickListener : mClickListeners) {
                    clickListener.onClick2(elementInfo);
                }
            }

        } catch (Exception e) {
            Logger.error(TAG, "onElementClicked: " + elementClicked);
        }
    }

    // Click on a screen element, forwarded to the screen listeners
    @JavascriptInterface
    public void onScreenElementClicked(final String elementClicked) {
        // Null is dropped; any other string goes to the screen listeners as is. There is no catch
        // here, so an exception from a listener propagates to the caller.
        if (elementClicked == null) return;

        for (WMJsBridgeInterface.ScreenListener listener : mScreenListeners) {
            listener.onScreenElementClicked2(elementClicked);
        }
    }

    /**
     * Takes a JSON object mapping element ids to visibility codes and sends one decoded map to
     * every screen listener.
     */
    @JavascriptInterface
    public void onScreenElementsChangedVisibility(final String elementsJsonString) {
        try {
            {
                JSONObject json = new JSONObject(elementsJsonString);
                HashMap<String, ElementVisibility> map = new HashMap<>();
                Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    int value = json.optInt(key);
                    // Codes other than -1, 0 and 1 fall back to GONE, and a non-numeric value
                    // reads as 0 through optInt, giving INVISIBLE. Example: {"a":1,"b":2} maps a
                    // to VISIBLE and b to GONE.
                    ElementVisibility visibility = ElementVisibility.GONE;
                    switch (value) {
                        case -1: {
                            visibility = ElementVisibility.GONE;
                            break;
                        }
                        case 0: {
                            visibility = ElementVisibility.INVISIBLE;
                            break;
                        }
                        case 1: {
                            visibility = ElementVisibility.VISIBLE;
                            break;
                        }
                    }
                    map.put(key, visibility);
                }

                // Every listener receives the same map instance, so a listener that changes it
                // changes what later listeners see.
                for (WMJsBridgeInterface.ScreenListener listener : mScreenListeners) {
                    listener.onElementsVisibilityChanged(map);
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, e.toString());
        }
    }

    // When the screen changes
    @JavascriptInterface
    public void onScreenChange(final String screenName) {
        try {
            for (WMJsBridgeInterface.ScreenListener listener : mScreenListeners) {
                // The name is passed on as given, including null.
                listener.onScreenChange2(screenName);
            }
        } catch (Exception e) {
            Logger.error(TAG, e.toString());
        }
    }

    // Tracked custom element changed visibility
    @JavascriptInterface
    public void onTrackElementChangedVisibility(String elementClicked) {

        try {
            // Only listeners registered under this ElementInfo's exact key are notified.
            ElementInfo elementInfo = new ElementInfo(elementClicked, ViewLocator.getWindowLocationOf(mWebView));
            String elementId = elementInfo.getKey();

            // get list of tracking callbacks
            ArrayList<WMJsBridgeInterface.ElementListener> listeners = mElementListeners.get(elementId);

            if (listeners != null && listeners.size() > 0) {

                // A listener must not add or remove listeners for this element during the
                // callback. The loop would throw ConcurrentModificationException, which the catch
                // logs, and the remaining listeners would be skipped.
                for (WMJsBridgeInterface.ElementListener listener : listeners) {
                    listener.onVisibilityChanged(elementInfo);
                }
            }

        } catch (Exception e) {
            Logger.error(TAG, "onTrackElementChangedVisibility: " + elementClicked);
        }
    }

    // Tracked custom element changed frame
    @JavascriptInterface
    public void onTrackElementChangedFrame(String elementClicked) {
        try {

            ElementInfo elementInfo = new ElementInfo(elementClicked, ViewLocator.getWindowLocationOf(mWebView));
            String elementId = elementInfo.getKey();

            // get list of tracking callbacks
            ArrayList<WMJsBridgeInterface.ElementListener> listeners = mElementListeners.get(elementId);

            // An empty list is never stored, so the null check alone is enough here.
            if (listeners != null) {

                for (WMJsBridgeInterface.ElementListener listener : listeners) {
                    listener.onFrameChanged(elementInfo);
                }
            }

        } catch (Exception e) {
            Logger.error(TAG, "FAILED onTrackElementChangedFrame: " + elementClicked);
        }
    }

    // Tracked custom element lost focus
    @JavascriptInterface
    public void onTrackElementFocusOut(String elementClicked) {
        try {
            ElementInfo elementInfo = new ElementInfo(elementClicked, ViewLocator.getWindowLocationOf(mWebView));
            String elementId = elementInfo.getKey();

            // get list of tracking callbacks
            ArrayList<WMJsBridgeInterface.ElementListener> listeners = mElementListeners.get(elementId);

            if (listeners != null && listeners.size() > 0) {
                for (WMJsBridgeInterface.ElementListener listener : listeners) {
                    listener.onFocusOut(elementInfo);
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, "onTrackElementFocusOut: " + elementClicked);
        }
    }

    // Tracked custom element was clicked
    @JavascriptInterface
    public void onTrackElementClicked(String elementClicked) {
        try {
            ElementInfo elementInfo = new ElementInfo(elementClicked, ViewLocator.getWindowLocationOf(mWebView));
            String elementId = elementInfo.getKey();


            // get list of tracking callbacks
            ArrayList<WMJsBridgeInterface.ElementListener> listeners = mElementListeners.get(elementId);

            if (listeners != null) {

                for (WMJsBridgeInterface.ElementListener listener : listeners) {
                    listener.onElementClicked2(elementInfo);
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, e.toString());
        }
    }

    /**
     * Routed like the other onTrackElement methods, to onEditorAction2 of the listeners registered
     * under the element's key.
     */
    @JavascriptInterface
    public void onTrackElementEditorAction(String elementClicked) {
        try {
            ElementInfo elementInfo = new ElementInfo(elementClicked, ViewLocator.getWindowLocationOf(mWebView));
            String elementId = elementInfo.getKey();

            // get list of tracking callbacks
            ArrayList<WMJsBridgeInterface.ElementListener> listeners = mElementListeners.get(elementId);
            if (listeners != null && listeners.size() > 0) {

                for (WMJsBridgeInterface.ElementListener listener : listeners) {
                    listener.onEditorAction2(elementInfo);
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, e.toString());
        }
    }
}
