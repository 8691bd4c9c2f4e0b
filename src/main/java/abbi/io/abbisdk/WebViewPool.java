/*
 * Keeps one WebView per URL in a process-wide singleton created on the first getInstance call, so
 * promotions showing the same URL reuse its loaded page. acquire hands out views and
 * detachFromParent removes one from its parent on the main thread. destroy and destroyAll tear
 * views down and drop them from the map.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.HashMap;

public class WebViewPool {
    private static WebViewPool instance;
    private HashMap<String, WebView> webViews = new HashMap<>();

    private WebViewPool() {
    }

    public static WebViewPool getInstance() {
        if (instance == null) instance = new WebViewPool();
        return instance;
    }

    /**
     * A cached view may still be attached elsewhere. It is detached before this returns.
     */
    public WebView acquire(String url, Context context) {
        WebView webView = this.webViews.get(url);
        if (webView == null) {
            webView = new WebView(context);
            this.webViews.put(url, webView);
        } else if (webView.getParent() != null) {
            ((ViewGroup) webView.getParent()).removeView(webView);
        }
        return webView;
    }

    public void detachFromParent(final WebView webView) {
        if (webView.getParent() == null) return;
        // The parent is checked again in the runnable because it may change before the posted task
        // runs.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (webView.getParent() == null) return;
                ((ViewGroup) webView.getParent()).removeView(webView);
            }
        });
    }

    public void destroy(String url) {
        WebView webView = this.webViews.remove(url);
        if (webView != null) {
            try {
                if (webView.getParent() != null) ((ViewGroup) webView.getParent()).removeView(webView);
                // The page is blanked and paused before destroy, and any failure is logged rather
                // than thrown.
                webView.loadUrl("about:blank");
                webView.onPause();
                webView.removeAllViews();
                webView.destroyDrawingCache();
                webView.destroy();
            } catch (Exception e) {
                Logger.error(e.getMessage());
            }
        }
    }

    public void destroyAll() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // iterate over a copy, destroy() removes entries from the map
                for (String key : new ArrayList<>(webViews.keySet())) destroy(key);
            }
        });
    }
}
