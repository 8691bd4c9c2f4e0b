/*
 * Lists the tips from DataStore in a list view driven by a RecaptureAdapter. Whether items can be
 * edited or clicked depends on the "isAllowToEdit" argument. onCreate must run createContainer,
 * then updateVisibility, then setupAdapter. The container has to exist before the first
 * updateVisibility so that the empty view and list view are added to it, and the list view has to
 * exist before the adapter can be attached. A click on an item passes that ScreenListItem to the
 * hosting activity's PromotionSelectListener.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import java.util.HashMap;
import java.util.List;

public class EditableListFragment extends BaseListFragment implements
        EventBus.BroadcastListener,
        SearchView.OnQueryTextListener,
        android.widget.SearchView.OnQueryTextListener {


    /**
     * Read from the arguments in onCreate. It is passed to the adapter and decides whether the
     * click listener is attached.
     */
    private boolean allowEdit;


    private void setupAdapter () {

        if (items != null) {
            // The unchecked cast needs every tip to be a ScreenListItem. The list is passed to the
            // adapter as is.
            adapter = new RecaptureAdapter(context, (List<ScreenListItem>)items, allowEdit);
        }
        
        
        if (listView != null) {


            // Attach adapter to list view

            if (adapter != null) {
                listView.setAdapter(adapter);

            }

            listView.setDivider(new ColorDrawable(Color.parseColor(UiConstants.colorLightGray)));
            listView.setDividerHeight(2);


            // Items are clickable only when editing is allowed
            if (allowEdit) {
                // When editing is off, no click listener is set, so taps do nothing.
                listView.setOnItemClickListener(itemClickListener);
            }
        }
        


    }

    /**
     * Required empty constructor
     */
    public EditableListFragment() {}



    @Override
    public void onAttach (Activity activity) {
        super.onAttach(activity);

        this.context = activity;

        // This makes sure that the container activity has implemented the callback interface
        // If not, it throws an exception
        try {
            // The host must implement PromotionSelectListener. Any other host fails here, at
            // attach time, rather than on the first click.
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

        context = getActivity();

        // Replaces the map that BaseListFragment created, so each onCreate starts with no
        // selections.
        selectedStates = new HashMap<>();
        items = DataStore.getInstance().getTips();

        Bundle args = getArguments();
        state = args.getInt("state");
        allowEdit = args.getBoolean("isAllowToEdit");


        createContainer();


        // The adapter is still null at this point, so only the visibility switch happens.
        // notifyDataSetChanged is skipped.
        updateVisibility();


        setupAdapter();

    }





    @Override
    public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returns the same container built in onCreate. A blank View is used only when no
        // container was built.
        if (this.container != null) { return this.container; }

        return new View(getContext());
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

            if (listener != null && items != null) {
                // The click position indexes straight into items, so the adapter's rows must be in
                // the same order as items.
                listener.onItemSelected((ScreenListItem)items.get(position));
            }
        }
    };
}
