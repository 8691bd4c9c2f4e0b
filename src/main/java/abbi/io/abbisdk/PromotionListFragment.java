/*
 * Lists the forms from DataStore through a ScreenElementAdapter and passes a tapped form to the
 * hosting activity. The base onCreate supplies context and the "state" argument. This onCreate
 * then loads the forms, builds the container and views, and attaches the adapter, in that order.
 * Only items whose element is present and not "-1" can be selected. Other taps are ignored.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import java.util.List;

public class PromotionListFragment extends BaseListFragment implements
        EventBus.BroadcastListener,
        SearchView.OnQueryTextListener,
        android.widget.SearchView.OnQueryTextListener {

    private void setupAdapter () {


        if (items != null) {
            // The unchecked cast needs every form to be an ElementItem. The same assumption is
            // made again in the click listener's cast.
            adapter = new ScreenElementAdapter(context, (List<ElementItem>) items);
        }


        if (listView != null) {

            // Attach adapter to list view
            if (adapter != null) {
                listView.setAdapter(adapter);
            }
            // The click listener is set even when there is no adapter. The handler checks for null
            // items itself.
            listView.setOnItemClickListener(itemClickListener);



        }
    }

    /**
     * Required empty constructor
     */
    public PromotionListFragment() {}



    @Override
    public void onAttach (Activity activity) {
        super.onAttach(activity);

        this.context = activity;

        // This makes sure that the container activity has implemented the callback interface
        // If not, it throws an exception
        try {
            // The host must implement PromotionSelectListener or attach fails with a
            // ClassCastException.
            listener = (PromotionSelectFragment.PromotionSelectListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
        }
    }

    @Override
    public void onAttach (Context context) {
        super.onAttach(context);

        this.context = context;

        // This makes sure that the container activity has implemented the callback interface
        // If not, it throws an exception
        try {
            listener = (PromotionSelectFragment.PromotionSelectListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString() + " must implement OnHeadlineSelectedListener");
        }
    }

    @Override
    public void onCreate (Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Loaded before createContainer and updateVisibility, so the first visibility choice is
        // based on this list.
        items = DataStore.getInstance().getForms();



        createContainer();
        updateVisibility();
        setupAdapter();

    }

    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returns the container built in onCreate. A blank View is used only when none exists.
        if (this.container != null) { return this.container; }

        return new View(getContext());
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

            if (items != null) {
                // The click position indexes straight into items, so the adapter rows must match
                // the order of items.
                ElementItem item = (ElementItem)items .get(position);

                // Items without an element ("-1") are not selectable
                if (listener != null && item.getElement() != null && !item.getElement().equals("-1")) {
                    listener.onPromotionSelected((ElementItem)items.get(position));
                }
            }

        }
    };
}
