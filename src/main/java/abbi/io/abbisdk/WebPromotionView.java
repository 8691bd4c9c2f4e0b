/*
 * Shows a promotion's web content full screen. The constructor sizes the layout to the screen,
 * applies the background, takes a WebView for the promotion's URL from WebViewPool, loads the URL
 * and registers for promotion-destroyed broadcasts. When a loaded page matches the element's
 * redirect-dismiss pattern, it reports an ok action and broadcasts a dismiss request. When its own
 * promotion is destroyed it hands the WebView back by detaching it.
 */
package abbi.io.abbisdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;
import java.util.Collection;

public class WebPromotionView extends RelativeLayout implements EventBus.BroadcastListener {

    private MessageElement component;
    private boolean dismissed;
    /**
     * Held weakly so this view does not keep the listener alive; the dismiss path checks for a
     * cleared reference.
     */
    private WeakReference<CtaEvent.CtaListener> listenerRef;
    private Promotion promotion;
    private WebView webView;

    public WebPromotionView(Context context, Promotion component, ViewStyle style, MessageElement node, CtaEvent.CtaListener listener) {
        super(context);

        // Any exception is logged and leaves a partly built view; registration comes last, so an
        // earlier failure means no broadcasts are received.
        try {

            promotion = component;
            dismissed = false;
            this.component = node;
            listenerRef = new WeakReference<>(listener);

            RelativeLayout.LayoutParams layoutParameters = new RelativeLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT,
                    LayoutParams.MATCH_PARENT
            );
            Point screenSize = ViewUtils2.getScreenSize();
            layoutParameters.width = screenSize.x;
            layoutParameters.height = screenSize.y;
            layoutParameters.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
            setLayoutParams(layoutParameters);

            PromotionViewFactory.applyBackground(this, (RelativeLayout.LayoutParams) getLayoutParams(), style);
            // Being clickable, the layout consumes touches that would otherwise reach views
            // beneath it.
            setClickable(true);

            createWebView(context);
            loadUrl();

            EventBus.getInstance().register(this, "walkme.sdk.PROMOTION_DESTROYED");
        } catch (Exception e) {
            Logger.error("Failed to create promotion");
        }
    }

    private void loadUrl() {
        final String url = getUrl();
        if (url != null) {
            String protocol = url;
            if (!protocol.contains("http")) protocol = "http://" + protocol;
            if (this.webView != null && !protocol.equals(this.webView.getOriginalUrl())) {
                this.webView.loadUrl(protocol);
            }
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void createWebView(Context context) {
        final String url = getUrl();
        if (this.webView == null && url != null) {
            // Views are shared per URL, so the WebView returned may already hold this page from an
            // earlier promotion.
            this.webView = WebViewPool.getInstance().acquire(url, context);
            WebViewClient webViewClient = new WebViewClient() {
                @Override
                public void onPageFinished(WebView webView, String pageUrl) {
                    super.onPageFinished(webView, pageUrl);
                    // Stops after the first dismissal so later page loads do not fire the action
                    // again.
                    if (dismissed) return;
                    Logger.debug("did finish loading url " + pageUrl);
                    if (component != null) {
                        String redirectDismissRegex = component.getRedirectDismissRegex();
                        // String.matches must match the whole page URL, not a substring.
                        if (redirectDismissRegex != null && pageUrl.matches(redirectDismissRegex)) {
                            long promotionId = promotion.getPromotionId();
                            if (listenerRef != null && listenerRef.get() != null) {
                                (listenerRef.get()).onAction(component.getCtaId(), "abbi://ok", promotionId);
                            }
                            EventBus.getInstance().send("walkme.sdk.PROMOTION_CALL_DISMISS", null);
                            dismissed = true;
                            return;
                        }
                        return;
                    }
                }
            };
            this.webView.getSettings().setJavaScriptEnabled(true);
            this.webView.getSettings().setDomStorageEnabled(true);
            this.webView.setWebViewClient(webViewClient);
            this.webView.setWebChromeClient(new WebChromeClient());
            LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            this.webView.setLayoutParams(layoutParams);
            addView(this.webView);
        }
    }

    /**
     * Detaching rather than destroying leaves the WebView in the pool for reuse; clearing the
     * field lets createWebView acquire one again.
     */
    private void destroyWebView() {
        if (this.webView != null) {
            WebViewPool.getInstance().detachFromParent(this.webView);
        }
        this.webView = null;
    }

    /**
     * An explicit element's URI wins; otherwise the first widget of type "url" over the
     * promotion's canvases in iteration order, or null if none, in which case no WebView is
     * created.
     */
    private String getUrl() {
        if (component != null) return component.getUri();
        Collection<CanvasConfig> canvasConfigs = promotion.getCanvas().values();
        for (CanvasConfig canvasConfig : canvasConfigs) {
            if (canvasConfig.getWidgets() != null) {
                for (MessageElement element : canvasConfig.getWidgets()) {
                    if (element.getType().equals("url")) return element.getUri();
                }
            }
        }
        return null;
    }

    @Override
    public void onEvent(String key, Bundle data) {
        if ("walkme.sdk.PROMOTION_DESTROYED".equals(key)) {
            // A missing promotion_id reads as 0, so only a matching id detaches the view.
            if (data != null && data.getLong("promotion_id") == promotion.getPromotionId()) {
                destroyWebView();
            }
        }
    }
}
