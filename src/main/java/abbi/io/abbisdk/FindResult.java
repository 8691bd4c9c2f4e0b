package abbi.io.abbisdk;

import android.view.View;

/**
 * The outcome of looking up a campaign element on screen: the view found (null when nothing
 * matched), the request it answers and whether the view is visible.
 */
public class FindResult implements ActionResult {
    private final View view;
    private final CampaignItem request;
    /**
     * Starts true, so a found view counts as visible until setVisible(false) is called.
     */
    private boolean visible = true;

    public FindResult(View view, CampaignItem request) {
        this.view = view;
        this.request = request;
    }

    public View getView() {
        return view;
    }

    /**
     * This only says whether a native view was found. A virtual web element can still be matched,
     * so check isVirtualElement as well.
     */
    public boolean isFound() {
        return view != null;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public CampaignItem getCampaignItem() {
        return request;
    }

    /**
     * An element inside a web page: it has bounds from the page but no native view of its own.
     */
    public boolean isVirtualElement() {
        // False when the request or its data is null.
        return request != null && request.getData() != null && request.getData().hasWebElemDesc();
    }
}
