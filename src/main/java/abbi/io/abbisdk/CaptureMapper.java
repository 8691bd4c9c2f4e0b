/*
 * Records the elements a user taps during capture, for both native views and elements inside a
 * WebView, and hands the collected list and screenshots to the listener when notifyFinished runs.
 * Native touches arrive through onMappedViewTouch2 or onElementCaptured. A touch on a WebView
 * instead turns on click capture in WebViewBridge, whose onClick2 callback builds the web element
 * and routes it through handleHybridStep. Both paths append to captures and may key a screenshot
 * by the list size, and some add a spotlight overlay to the content root, which a tap inside the
 * highlighted bounds removes. onResume tears down the overlay, the views, the web click capture
 * and the touch registration.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.jsbridge.WMJsBridgeInterface;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Maps user touches to capture records during element capture. Each capture appends a WalkthroughElement
 * to captures, and its screenshot is stored under the list size right after that append, so the
 * keys count up from "1".
 */
public class CaptureMapper extends CaptureOverlay
        implements TouchDispatcher.TouchDispatcherListener, WMJsBridgeInterface.ClickListener, View.OnTouchListener {

    /**
     * Spotlight layer added to the root held in rootRef; detachOverlay and dismissOverlay remove
     * it from there.
     */
    private RelativeLayout overlay;
    /**
     * Region the overlay's touch listener tests taps against; replaced on each showHighlight call.
     */
    private HighlightTarget highlight;
    /**
     * Held weakly, so the root can be collected with its activity, and every use checks it for
     * null.
     */
    private WeakReference<ViewGroup> rootRef;
    /**
     * Nothing is stored when screenshot mode is "off" or no config is loaded, and a failed posted
     * screenshot stores nothing, so a capture can lack an entry.
     */
    private final HashMap<String, byte[]> screenshots;
    private final ArrayList<WalkthroughElement> captures = new ArrayList<>();
    /**
     * Set only when a touch lands on a WebView, so onClick2 knows which page a bridge click
     * belongs to; a touch on any other non-dialog view clears it.
     */
    private WeakReference<WebView> webViewRef = null;
    /**
     * View tag key whose Boolean true marks a view as shown inside a dialog; onMappedViewTouch2
     * checks it before anything else.
     */
    private final int dialogTagKey = R.id.abbi_CaptureViewsMapperAndTouchListener_onTouch_isOnDialog;

    /**
     * Activity current at construction; the native capture and layout methods fall back to
     * SdkCore's current activity once it is collected.
     */
    private WeakReference<Activity> activityRef;

    public CaptureMapper(CaptureListener listener) {
        super(listener);
        Activity currentActivity = SdkCore.getInstance().getCurrentActivity();
        activityRef = new WeakReference<Activity>(currentActivity);
        screenshots = new HashMap<String, byte[]>();
    }

    /**
     * Records a web element: wraps it with its WebView and activity, appends it, optionally
     * screenshots its frame and spotlights it, then tells the listener. A null description returns
     * with no listener call; a missing web descriptor or activity still notifies the listener
     * without recording anything. Any exception is logged and swallowed.
     */
    private void handleHybridStep(ElementDescription elementDescription, WebView webView, boolean highlightElement) {
        if(elementDescription == null)
            return;
        try{
            Activity currentActivity = null;

            // The WebView's own context is used when it is an activity; any other context falls
            // back to SdkCore's current activity.
            if(webView.getContext() instanceof Activity && webView.getContext() != null){
                currentActivity = (Activity) webView.getContext();
            }
            else{
                currentActivity = SdkCore.getInstance().getCurrentActivity();
            }

            ElementInfo elemDesc = elementDescription.getWebElemDesc();
            if(elemDesc != null && currentActivity != null){
                WalkthroughElement mappedView = new WalkthroughElement(webView, currentActivity, elemDesc,
                        elemDesc.getType(), elemDesc.getLabel());
                captures.add(mappedView);

                AppDefinition config = SdkCore.getInstance().getConfig();
                // The screenshot is taken here on the calling thread, unlike onMappedViewTouch2,
                // which posts it to the main looper.
                if (config != null && !config.getScreenshotMode().equals("off"))
                    screenshots.put(Integer.toString(captures.size()), ViewUtils.takeScreenshot(elemDesc.getFrame()));
                // onClick2 passes false, so elements picked by a web click are recorded without an
                // overlay; onElementCaptured passes true.
                if (highlightElement)
                    showHighlight(webView, elemDesc.getFrame());
            }

            if (listener != null)
                listener.onElementReady(elementDescription, webView);
        }
        catch (Exception e) {
            Logger.error("Can't handle new hybrid step: " + e.getMessage());
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void showHighlight(View view, RectF bounds) {
        disableTouchCapture();
        Activity currentActivity = SdkCore.getInstance().getCurrentActivity();
        if (currentActivity == null)
            return;
        int[] coords = new int[2];
        view.getLocationInWindow(coords);

        highlight = (bounds == null) ? new HighlightTarget(currentActivity, view) : new HighlightTarget(currentActivity, view, bounds);
        SpotlightDrawable highlightDrawable = new SpotlightDrawable(highlight);

        overlay = new RelativeLayout(currentActivity);
        overlay.setTag("WALKME_VIEW");
        // The root must be resolved first, because buildOverlayLayoutParams sizes the overlay from
        // rootRef and otherwise looks the root up again.
        rootRef = new WeakReference<ViewGroup>(findContentRoot());
        overlay.setLayoutParams(buildOverlayLayoutParams());
        ViewUtils2.setViewBackground(overlay, highlightDrawable);

        overlay.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean isTouchOnButton = false;
                if (highlight != null && highlight.getBounds().contains(event.getX(), event.getY())) {
                    isTouchOnButton = true;
                    dismissOverlay();
                    TouchDispatcher.getInstance().ignoreEvent(event);
                }
                return !isTouchOnButton;
            }
        });
        // add display overlay to screen if relative view ready.
        if (rootRef.get() != null) {
            rootRef.get().addView(overlay);
        }
    }

    /**
     * With showHighlightOnScreenshot true, records a native view and a screenshot of its on-screen
     * rectangle; with false it only notifies the listener, which is how onMappedViewTouch2 uses it
     * after recording the view itself. With no activity it returns without calling the listener.
     */
    private void handleCaptureElement(View view, boolean showHighlightOnScreenshot) {
        Activity currentActivity;
        if(activityRef.get() != null)
            currentActivity = activityRef.get();
        else
            currentActivity = SdkCore.getInstance().getCurrentActivity();
        if (currentActivity == null)
            return;

        try {
            if(showHighlightOnScreenshot){
                WalkthroughElement mappedView = new WalkthroughElement(view, currentActivity);
                captures.add(mappedView);
                AppDefinition config = SdkCore.getInstance().getConfig();
                if (config != null && !config.getScreenshotMode().equals("off"))
                    screenshots.put(Integer.toString(captures.size()), ViewUtils.takeScreenshot(ViewUtils2.getViewRectOnScreen(view)));
            }

            if (listener != null)
                listener.onElementReady(null, view);
        }
        catch (Exception e) {
            Logger.error("handleCaptureElement#onMappedViewTouch() json exception while trying to parse ViewToJson. error: %s", e.getMessage());
        }
    }


    /**
     * Called from the overlay's own touch listener, so besides removing the overlay it reports the
     * capture as finished; detachOverlay removes it without telling the listener.
     */
    private void dismissOverlay() {
        if (rootRef != null && rootRef.get() != null)
            rootRef.get().removeView(overlay);
        if(listener != null)
            listener.onCaptureFinished();
    }

    private void detachOverlay() {
        if (rootRef != null && rootRef.get() != null && overlay != null)
            rootRef.get().removeView(overlay);
    }

    /**
     * Picks the overlay's parent: the front window's root view when the activity shows an action
     * bar, otherwise that window's android.R.id.content. Returns null with no window root or no
     * activity; an exception, such as a cast failure when the root is not a ViewGroup, is
     * swallowed and whatever was assigned before it is returned.
     */
    private ViewGroup findContentRoot() {
        ViewGroup contentRoot = null;
        View windowRoot;
        boolean actionBarVisible = false;
        try {
            Activity currentActivity;
            windowRoot = ViewUtils2.getFrontRootView();
            if(activityRef.get() != null)
                currentActivity = activityRef.get();
            else
                currentActivity = SdkCore.getInstance().getCurrentActivity();
            if(currentActivity == null)
                return null;
            actionBarVisible = ViewUtils.hasActionBar(currentActivity);
            if(windowRoot == null)
                return null;
            contentRoot = (ViewGroup) windowRoot;
            if(!actionBarVisible){
                contentRoot = (ViewGroup) windowRoot.findViewById(android.R.id.content);
            }
        } catch (Exception e) {
        }
        return contentRoot;
    }

    /**
     * Sizes the overlay to the root's content size and moves it below the status bar when an
     * action bar is shown. Example: a 1080x1920 root with a 72 px status bar gets 1080x1920 with
     * topMargin 72, but with a FrameLayout root on API 23 or lower it gets 1080x1992 and no
     * margin. Without an action bar the offset is 0.
     */
    private ViewGroup.LayoutParams buildOverlayLayoutParams() {
        Activity currentActivity;
        if(activityRef.get() != null)
            currentActivity = activityRef.get();
        else
            currentActivity = SdkCore.getInstance().getCurrentActivity();
        View windowRoot = ViewUtils2.getFrontRootView();
        boolean actionBarVisible = ViewUtils.hasActionBar(currentActivity);
        ViewGroup rootGroup = rootRef != null
                && rootRef.get() != null ? rootRef.get() : findContentRoot();
        // Falls back to the front window root when no content root is found; the cast assumes that
        // root is a ViewGroup.
        if (rootGroup == null)
            rootGroup = (ViewGroup) windowRoot;
        Point rootSz = ViewUtils2.getContentSize(rootGroup);

        int statusBarHeight = 0;
        if(actionBarVisible)
            statusBarHeight = ViewUtils2.getStatusBarHeight(currentActivity);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(rootSz.x, rootSz.y);
        if(rootGroup instanceof FrameLayout && Build.VERSION.SDK_INT <= 23)
            layoutParams = new RelativeLayout.LayoutParams(rootSz.x, rootSz.y + statusBarHeight);
        else
            layoutParams.topMargin = statusBarHeight;
        return layoutParams;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Always false, so this listener never consumes a touch.
        return false;
    }

    /**
     * Used once per WebView tap: onMappedViewTouch2 enables capture, and the resulting onClick2, a
     * new highlight or onResume disables it.
     */
    private void enableTouchCapture(){
        WebViewBridge.getInstance().addClickListener(this);
        WebViewBridge.getInstance().setCaptureClicks(true);
    }

    private void disableTouchCapture(){
        WebViewBridge.getInstance().setCaptureClicks(false);
        WebViewBridge.getInstance().removeClickListener(this);
    }

    @Override
    void onCaptureRequested(int x, int y, View view) {
        handleCaptureElement(view, true);
    }

    @Override
    public void onCaptureDismissed() {
        super.onCaptureDismissed();
        TouchDispatcher.getInstance().addTouchListener(this);
    }

    @Override
    public void onClick2(ElementInfo elemDesc) {
        if(elemDesc != null && webViewRef != null && webViewRef.get() != null){
            ElementDescription elementDescription = new ElementDescription();
            elementDescription.setWebElemDesc(elemDesc);
            if(activityRef.get() != null)
                elementDescription.setActivity(activityRef.get().getClass().getCanonicalName());
            elementDescription.setScreen(AnalyticsManager.getInstance().getCurrentView());
            handleHybridStep(elementDescription, webViewRef.get(), false);
        }
        disableTouchCapture();
    }

    @Override
    public void onElementCaptured(View view, ElementDescription elm, int x, int y, boolean webviewJSCallback) {
        if (view instanceof WebView) {
            handleHybridStep(elm, (WebView) view, true);
        }
        // current part will handle with native views
        else {
            Logger.warn("onMappedViewTouch() current activity returned null.");
            handleCaptureElement(view, true);
            showHighlight(view, null);
        }
    }

    @Override
    public boolean onMappedViewTouch2(View view, int x, int y, boolean webviewJSCallback) {
        if(view.getTag(dialogTagKey) != null && (boolean)view.getTag(dialogTagKey)){
            showCaptureOverlay(x, y, view, true);
            return true;
        }
        final Activity currentActivity = SdkCore.getInstance().getCurrentActivity();
        if (currentActivity == null) {
            Logger.warn("onMappedViewTouch() current activity returned null.");
            return false;
        }

        if (view instanceof WebView) {
            webViewRef = new WeakReference<>((WebView)view);
            enableTouchCapture();
            return false;
        }
        else
            webViewRef = null;

        try {
            WalkthroughElement mappedView = new WalkthroughElement(view, currentActivity);
            captures.add(mappedView);

            final RectF bounds = ViewUtils2.getViewRectOnScreen(view);
            // The key is fixed before the post, so a screenshot that lands later is still stored
            // under this capture's index even if more captures are added in between.
            final String key = Integer.toString(captures.size());
            AppDefinition config = SdkCore.getInstance().getConfig();
            if (config != null && !config.getScreenshotMode().equals("off")) {
                // Posted to the main looper, so the screenshot is taken after this touch handling
                // returns; a failure there is logged and leaves this capture without an image.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            screenshots.put(key, ViewUtils.takeScreenshot(bounds));
                        } catch (Exception e) {
                            Logger.error("failed to take a screenshot " + e.getMessage());
                        }
                    }
                });

            }

            // False here because the view is already in captures; this call only notifies the
            // listener.
            handleCaptureElement(view, false);
        }
        catch (Exception e) {
            Logger.error("message: " + e.getMessage());
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Detaches without calling onCaptureFinished, unlike dismissOverlay.
        detachOverlay();
        removeViews();
        disableTouchCapture();
        TouchDispatcher.getInstance().removeTouchListener(this);
    }

    @Override
    protected void removeViews() {
        super.removeViews();
    }

    @Override
    public void notifyFinished() {
        removeViews();
        if (listener != null)
            listener.onElementsLoaded(captures, screenshots);
    }
}
