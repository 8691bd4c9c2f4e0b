/*
 * Shows the DataStore promotions in a list, either for picking one or for checking several,
 * depending on the "state" argument. Selections are kept in selectedStates, keyed by promotion id.
 * The same map object is handed to PromotionSelectAdapter, so the list rows and getSelectedIds
 * read one shared state. onCreate builds the container, then the views, then the adapter. Clicks
 * toggle the map, and then either report the id right away (state 1) or tick the row's checkbox
 * (state 2). Afterward the count listener is told the map's size. Search text and filter lists are
 * passed on to the adapter.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PromotionSelectFragment extends Fragment implements
		EventBus.BroadcastListener,
		SearchView.OnQueryTextListener,
		android.widget.SearchView.OnQueryTextListener {

	private Context context;
	private int state;

	private ListView listView;

	private TextView emptyView;
	/**
	 * A fresh ArrayList built from the DataStore promotions, so this fragment holds its own list
	 * object. It stays null when the store has none.
	 */
	private ArrayList<WMPromotionObject> items;
	private PromotionSelectAdapter adapter;
	/**
	 * Shared with the adapter. Deselecting removes the key rather than storing false.
	 */
	private HashMap<Long, Boolean> selectedStates;
	/**
	 * Told the number of map entries after every click.
	 */
	private CampaignPagerAdapter.CountListener selectionCountListener;


	private LinearLayout container;
	private PromotionSelectFragment.PromotionSelectListener listener;

	/**
	 * Hides the list and shows "No Campaigns" when items is null or empty. Otherwise it shows the
	 * list and refreshes the adapter, if there is one.
	 */
	private void updateVisibility() {
		// The first call adds the empty view and list view to the container; later calls reuse
		// them.
		if (listView == null) {
			createEmptyView();
		}

		if (items == null || items.isEmpty()) {
			if (listView != null) {
				listView.setVisibility(View.GONE);
			}

			if (emptyView != null) {
				emptyView.setVisibility(View.VISIBLE);
			}
		} else {
			if (listView != null) {
				listView.setVisibility(View.VISIBLE);
			}

			if (emptyView != null) {
				emptyView.setVisibility(View.GONE);
			}

			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	private void setupAdapter () {

		if (items != null) {
			// The adapter is built only when items exist. With no promotions, the list view has no
			// adapter and stays hidden behind the empty view.
			adapter = new PromotionSelectAdapter(this.getActivity(), items, state, selectedStates);

			if (listView != null) {

				// Attach adapter to list view
				listView.setAdapter(adapter);
				listView.setDivider(new ColorDrawable(Color.parseColor(UiConstants.colorLightGray)));
				listView.setDividerHeight(2);

				listView.setOnItemClickListener(itemClickListener);
				// A fixed resource id is given to the list view.
				listView.setId(R.id.abbi_walk_power_mode_layout);



			}
		}

	}



	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {

			if(PromotionSelectFragment.this.items == null) return;

			// The id comes from the promotion at the clicked position, so adapter rows must match
			// the order of items.
			Long stepId = PromotionSelectFragment.this.items.get(position).getPromotionId();
			boolean currentSelectedState;
			// Toggle trace: the first tap on id 7 finds no key, stores true and yields true. A
			// second tap finds true, removes 7 and yields false. A stored false counts as
			// unselected and becomes true.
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

			// In state 1 the tapped id is sent on every tap, whatever the toggle result. In state
			// 2 only the row's checkbox is updated. Other states change only the map.
			if (state == 1) {
				listener.onIdsSelected(new long[]{PromotionSelectFragment.this.items.get(position).getPromotionId()});
			} else if (state == 2) {
				((CheckBox) view.findViewById(R.id.abbi_walk_power_mode_check_box_view)).setChecked(currentSelectedState);
			}


			if (selectionCountListener != null) {
				// The size counts every key in the map. Because this handler removes deselections
				// instead of storing false, this equals the number selected.
				selectionCountListener.onCountChanged(selectedStates.size());
			}
		}
	};

	// Creating the layout created a LinearLayout with vertical orientation, white backgroun and full height and width
	private void createContainer() {
		// A vertical, white LinearLayout that fills its parent. Both the empty view and the list
		// view are added to it.
		container = new LinearLayout(context);

		container.setOrientation(LinearLayout.VERTICAL);
		container.setBackgroundColor(Color.WHITE);

		RelativeLayout.LayoutParams lpView = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		container.setLayoutParams(lpView);
	}

	// Creating the view for when the list is empty
	private void createEmptyView() {
		// The empty label and the list view are both built here. The divider, adapter and click
		// listener are set later in setupAdapter.
		emptyView = new TextView(context);

		emptyView.setText("\nNo Campaigns");
		emptyView.setTextSize(20.0f);
		emptyView.setGravity(Gravity.CENTER);
		emptyView.setTextColor(Color.parseColor(UiConstants.colorGray));

		listView = new ListView(context);

		// Without a container the views are created but never shown. That is why onCreate calls
		// createContainer first.
		if (container != null) {
			container.addView(emptyView);
			container.addView(listView);
		}
	}

	/**
	 * Required empty constructor
	 */
	public PromotionSelectFragment() {}

	public void setSelectionListener(CampaignPagerAdapter.CountListener listener) {
		selectionCountListener = listener;
	}

	/**
	 * Every host activity of these list fragments must implement this interface. onAttach enforces
	 * it with a cast.
	 */
	public static interface PromotionSelectListener extends Serializable {
		void onPromotionSelected(ElementItem item);
		void onItemSelected(ScreenListItem item);
		void onIdsSelected(long[] ids);
	}

	@Override
	public void onEvent(String name, Bundle event) {
		switch (name) {
			// Re-runs the visibility check when power-user mode starts. Any other event name is
			// ignored.
			case "walkme.sdk.START_POWER_USER_MODE":
				updateVisibility();
				break;
		}
	}

	@Override
	public void onAttach (Activity activity) {
		super.onAttach(activity);

		this.context = activity;

		// This makes sure that the container activity has implemented the callback interface
		// If not, it throws an exception
		try {
			// A host that does not implement PromotionSelectListener fails at attach, before any
			// click can reach a null listener.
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

		selectedStates = new HashMap<>();
		// getPromotions is called twice. The null check guards the copy.
		if (DataStore.getInstance().getPromotions() != null) {
			items = new ArrayList<>(DataStore.getInstance().getPromotions());
		}

		Bundle args = getArguments();
		// Without arguments, state stays 0, which matches neither of the click branches.
		if (args != null) {
			state = args.getInt("state");
		}



		createContainer();
		updateVisibility();
		setupAdapter();

	}

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (this.container != null) { return this.container; }

		return new View(getContext());
	}


	public void applyFilter(ArrayList<String> filters) {
		if (adapter != null) {
			// Filtering is done by the adapter. Before setupAdapter has run, or when there are no
			// promotions, the call does nothing.
			adapter.applyFilters(filters);
		}
	}

	@Override
	public boolean onQueryTextChange(String q) {
		if (adapter != null) {
			if (TextUtils.isEmpty(q)) {
				// An empty or null query is passed as "" to the adapter.
				adapter.filter("");
			} else {
				adapter.filter(q);
			}
		}

		return true;
	}

	@Override
	public boolean onQueryTextSubmit(String q) {
		return true;
	}

	/**
	 * Collects the keys whose value is true. The order follows HashMap iteration, not the list
	 * order. No selection gives an empty array.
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

}
