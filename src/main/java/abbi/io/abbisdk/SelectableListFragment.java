/*
 * Lists the steps from DataStore as rows the user can check and uncheck, through a
 * ScreenItemAdapter. The fragment and the adapter share the selectedStates map, keyed by the
 * numeric step id parsed from each item's string id. A tap toggles that id, sets the row's
 * checkbox to match, and reports the new map size to an optional count listener. getSelectedIds
 * returns the checked ids. getSelectedNames returns them paired with their item titles.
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
import android.widget.CheckBox;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectableListFragment extends BaseListFragment implements
        EventBus.BroadcastListener,
        SearchView.OnQueryTextListener,
        android.widget.SearchView.OnQueryTextListener {

    /**
     * Optional. Told the map size after each tap.
     */
    private CampaignPagerAdapter.CountListener selectionListener;


    private void setupAdapter () {

        if (items != null) {
            // The same selectedStates map is passed in, so the adapter and this fragment share one
            // selection state.
            adapter = new ScreenItemAdapter(context, (List<ScreenListItem>)items, selectedStates);
        }


        if (listView != null) {

            // Attach adapter to list view
            if (adapter != null) {
                listView.setAdapter(adapter);
            }
            // The click listener is attached even without an adapter.
            listView.setOnItemClickListener(itemClickListener);
        }
    }

    /**
     * Required empty constructor
     */
    public SelectableListFragment() {}

    public void setSelectionListener(CampaignPagerAdapter.CountListener listener) {

        selectionListener = listener;
    }


    /**
     * Keys with a true value, in HashMap order. An empty map gives an empty array.
     */
    public long[] getSelectedIds() {

        List<Long> ids = new ArrayList<>();

        for (Map.Entry<Long,Boolean> entry : selectedStates.entrySet()) {
            if (entry.getValue()) {
                ids.add(entry.getKey());
            }
        }

        long[] selectedIds = new long[ids.size()];

        for (int i = 0; i < selectedIds.length; i++) {
            selectedIds[i] = ids.get(i);
        }

        return selectedIds;
    }

    /**
     * First maps every item's parsed id to its title, then keeps only the selected ids. A selected
     * id with no matching item maps to null. If two items share an id, the later title wins. A
     * non-numeric item id throws NumberFormatException here.
     */
    public HashMap<Long,String> getSelectedNames() {
        HashMap<Long, String> pairs = new HashMap<>();
        if(this.items != null) {
            for(ScreenListItem item:this.items) {
                pairs.put(Long.parseLong(item.getId()),item.getTitle());
            }
        }


        HashMap<Long, String> toReturn = new HashMap<>();

        for (Map.Entry<Long,Boolean> entry : selectedStates.entrySet()) {
            if (entry.getValue()) {
                toReturn.put(entry.getKey(),pairs.get(entry.getKey()));
            }
        }
        return toReturn;

    }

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

        // Loaded before the container and views are built, so the first visibility choice is based
        // on this list. Context and state come from the base onCreate.
        items = DataStore.getInstance().getSteps();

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

            // A null item at the clicked position leaves the key as 0 and toggles that entry. A
            // non-null item must have a numeric id, or parseLong throws.
            Long stepId = 0L;
            if (items != null && items .get(position) != null) {
                stepId = Long.parseLong(items .get(position).getId());
            }

            boolean currentSelectedState;
            // Toggle trace: the first tap on id 12 stores true and gives true. A second tap
            // removes 12 and gives false. A stored false becomes true.
            if (selectedStates.containsKey(stepId)){
                currentSelectedState = selectedStates.get(stepId);
                if (currentSelectedState) {
                    selectedStates.remove(stepId);
                } else {
                    selectedStates.put(stepId, true);
                }
                currentSelectedState = !currentSelectedState;
            } else {
                selectedStates.put(stepId, true);
                currentSelectedState = true;
            }

            ((CheckBox) view.findViewById(R.id.abbi_walk_power_mode_check_box_view)).setChecked(currentSelectedState);

            if (selectionListener != null) {
                // The size counts every map key. Since deselection removes keys, it equals the
                // number checked.
                selectionListener.onCountChanged(selectedStates.size());
            }

        }
    };
}
