/*
 * Turns a picked view into an ElementDescription and reports it through the CaptureListener. After
 * onCaptureDismissed, it registers with TouchDispatcher so touches on mapped views arrive in
 * onMappedViewTouch2. onResume and onMapperReleased unregister it. A touched view that carries the
 * picked tag gets a new spotlight over it; any other view is described at once.
 */
package abbi.io.abbisdk;

import android.view.View;

public class ElementCaptureOverlay extends CaptureOverlay implements TouchDispatcher.TouchDispatcherListener {

    public ElementCaptureOverlay(CaptureListener listener) {
        super(listener);
    }

    @Override
    void onCaptureRequested(int x, int y, View targetView) {
        captureElement(x, y, targetView);
    }

    @Override
    public void onElementCaptured(View view, ElementDescription element, int x, int y, boolean isOnDialog) {

    }

    @Override
    public void onCaptureDismissed() {
        super.onCaptureDismissed();
        // register as a mapped-view touch listener to get the view the user touches
        TouchDispatcher.getInstance().addTouchListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        TouchDispatcher.getInstance().removeTouchListener(this);
    }

    @Override
    public void onMapperReleased() {
        onResume();
    }

    private void captureElement(final int x, final int y, final View view) {
        try {
            // describeViewAt reports through the callback. An empty result cancels the capture,
            // and a null description is ignored without telling the listener.
            ViewElementDescriber.describeViewAt(x, y, view, true, new ViewElementDescriber.DescribeCallback() {
                @Override
                public void onEmpty() {
                    if (listener != null) {
                        listener.onCaptureCancelled();
                    }
                }

                @Override
                public void onDescribed(ElementDescription elementDescription) {
                    if (elementDescription == null) {
                        return;
                    }
                    try {
                        if (listener != null) {
                            listener.onElementReady(elementDescription, view);
                        }
                    } catch (Exception e) {
                        Logger.error(e.toString());
                    }
                }
            });
            // onCaptureFinished is called once describeViewAt returns without throwing, whichever
            // callback fired.
            if (listener != null) {
                listener.onCaptureFinished();
            }
        } catch (Exception ex) {
            Logger.error("Exception while trying to create element description. error: %s", ex.getMessage());
        }
    }

    @Override
    public boolean onMappedViewTouch2(final View targetView, final int x, final int y, boolean isOnDialog) {
        try {
            Object clicked = targetView.getTag(tagKey);
            // The tag is true only on a view already chosen inside a spotlight, so touching it
            // again reopens the spotlight rather than capturing it.
            if (clicked != null && (Boolean) clicked) {
                // prepare highlight to child
                showCaptureOverlay(x, y, targetView, false);
                return true;
            }
            captureElement(x, y, targetView);
        } catch (Exception ex) {
            Logger.error("handleCaptureElement#onMappedViewTouch() exception while trying to create element. error: %s", ex.getMessage());
        }
        // Returns true in every case, including after an exception, so every mapped-view touch
        // counts as handled.
        return true;
    }

}
