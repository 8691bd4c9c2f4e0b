package abbi.io.abbisdk;

import android.content.Context;
import android.support.v7.widget.SearchView;

/**
 * The campaign search in the power-mode toolbar: a SearchView that also tells when it expands
 * into the search field and when it collapses back to its icon.
 */
public class SearchBarView extends SearchView {

    public interface SearchCollapsedListener {
        void onSearchCollapsed();
    }

    public interface SearchExpandedListener {
        void onSearchExpanded();
    }

    /**
     * One listener of each kind. Setting another replaces it, and null stops the callbacks.
     */
    private SearchCollapsedListener collapsedListener;
    private SearchExpandedListener expandedListener;

    public SearchBarView(Context context) {
        super(context);
    }

    public void setOnSearchViewCollapsedEventListener(SearchCollapsedListener listener) {
        this.collapsedListener = listener;
    }

    public void setOnSearchViewExpandedEventListener(SearchExpandedListener listener) {
        this.expandedListener = listener;
    }

    @Override
    public void onActionViewExpanded() {
        // The super call runs first, so the listener sees the view already expanded or collapsed.
        super.onActionViewExpanded();
        if (expandedListener != null) {
            expandedListener.onSearchExpanded();
        }
    }

    @Override
    public void onActionViewCollapsed() {
        super.onActionViewCollapsed();
        if (collapsedListener != null) {
            collapsedListener.onSearchCollapsed();
        }
    }
}
