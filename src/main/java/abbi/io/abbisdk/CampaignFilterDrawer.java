/*
 * Wraps a caller's content layout in a DrawerLayout whose right-side panel lists campaign filters,
 * each labelled with a count drawn from DataStore promotions and labels. The constructor builds
 * the rows with populateFilters and only then binds them with setupList, so the adapter receives a
 * filled list. Tapping row 0 clears the selection; tapping any other row that has a checkbox
 * toggles that row's name in selectedFilters. The registered listener is told about the selection
 * only when the drawer closes, not on each tap.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.widget.DrawerLayout;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;

public class CampaignFilterDrawer {
	/**
	 * Names of checked filters, stored as row text with its " (n)" count suffix removed; also
	 * passed to the adapter in setupList.
	 */
	private ArrayList<String> selectedFilters;
	private OnFilterChangedListener listener;
	/**
	 * One pair per list row: first is a row key ("Button", "Title", a campaign type, or a color
	 * string for status and label rows), second is the text shown.
	 */
	private ArrayList<Pair<String,String>> filterItems = new ArrayList();
	private Context context;
	private ListView listView;
	private FilterListAdapter adapter;
	private DrawerLayout drawer;

	/**
	 * The container becomes the drawer's content and the list panel becomes the right-gravity
	 * drawer.
	 */
	public CampaignFilterDrawer(Context context, LinearLayout container){
		this.context = context;
		this.selectedFilters = new ArrayList<>();
		drawer = new DrawerLayout(this.context);
		DrawerLayout.LayoutParams params = new DrawerLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		params.gravity = Gravity.RIGHT;
		listView = new ListView(this.context);
		listView.setBackgroundColor(Color.WHITE);
		LinearLayout LL = new LinearLayout(this.context);
		// A clickable panel consumes touches on its empty area instead of letting them reach the
		// content beneath.
		LL.setClickable(true);
		LL.setLayoutParams(params);
		LL.addView(listView, params);
		LL.setOrientation(LinearLayout.VERTICAL);
		// DrawerLayout treats its first child as the main content, so the container must be added
		// before the gravity-tagged panel.
		drawer.addView(container, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		drawer.addView(LL, params);
		drawer.addDrawerListener(drawerListener);
		populateFilters();
		setupList();
	}

	/**
	 * Returns one count per label, index-aligned with filters: for each promotion, every label
	 * whose id, parsed as a long, is in the promotion's label list adds one. E.g. labels with ids
	 * "3" and "7" and promotions labelled [3] and [3,7] give {2,1}. A null promotion list gives
	 * all zeros; a non-numeric id throws, which populateFilters catches.
	 */
	private int[] countByLabel (ArrayList<CampaignLabel> filters){
		int[] result = new int[filters.size()];
		ArrayList<WMPromotionObject> promotions = DataStore.getInstance().getPromotions();
		if (promotions == null){
			return result;
		}
		for (WMPromotionObject promotionObject: promotions){
			for (int i=0;i<filters.size();i++) {
				if (promotionObject.getLabels()!= null && promotionObject.getLabels().contains(Long.parseLong(filters.get(i).getId()))){
					result[i]++;
				}
			}
		}
		return result;

	}

	/**
	 * Row order is fixed, and the click handler relies on the "Clear filters" button being at
	 * index 0. Smart Walk-Thru appears only when its count is above zero, and the custom-label
	 * section only when there are labels. Any exception is logged, and rows added before it stay
	 * in the list.
	 */
	private void populateFilters(){
		try {
			filterItems.add(new Pair<String, String>("Button", "Clear filters"));
			filterItems.add(new Pair<String, String>("Title", "Campaign Types"));

			// Indices follow countCampaigns: walkthroughs, shoutouts, launchers, surveys, smart
			// walk-thrus, active, inactive.
			int[] campaignsCount = countCampaigns();
			filterItems.add(new Pair<String, String>("WalkThru", "Walk-Thru (" + campaignsCount[0] + ")"));
			filterItems.add(new Pair<String, String>("ShoutOut", "ShoutOut (" + campaignsCount[1] + ")"));
			filterItems.add(new Pair<String, String>("Launcher", "Launcher (" + campaignsCount[2] + ")"));
			filterItems.add(new Pair<String, String>("Survey", "Survey (" + campaignsCount[3] + ")"));
			if (campaignsCount[4] > 0) {
				filterItems.add(new Pair<String, String>("SWT", "Smart Walk-Thru (" + campaignsCount[4] + ")"));
			}
			filterItems.add(new Pair<String, String>("Title", "Campaign Status"));
			filterItems.add(new Pair<String, String>("#FF00EB97", "Published (" + campaignsCount[5] + ")"));
			filterItems.add(new Pair<String, String>("#FFFF6060", "Not Published (" + campaignsCount[6] + ")"));
			ArrayList<CampaignLabel> filters = DataStore.getInstance().getEvents();
			if (!filters.isEmpty()) {
				int[] labelsCount = countByLabel(filters);
				filterItems.add(new Pair<String, String>("Title", "Custom Labels"));
				for (int i = 0; i < filters.size(); i++) {
					filterItems.add(new Pair<String, String>(filters.get(i).getColor(), filters.get(i).getName() + " (" + labelsCount[i] + ")"));
				}
			}
		}
		catch (Exception e){
			Logger.error(e.getLocalizedMessage());
		}
	}
      private void setupList(){
		  adapter = new FilterListAdapter(context, filterItems, selectedFilters);
		  adapter.setOnItemClickListener(itemClickListener);
		  listView.setAdapter(adapter);
		  listView.setDivider(new ColorDrawable(Color.WHITE));
		  listView.setDividerHeight(2);
		  listView.setOnItemClickListener(itemClickListener);
	  }

	/**
	 * Handles taps coming from both the adapter and the ListView.
	 */
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
			try {
				if (position == 0) {
					selectedFilters.clear();
					// Only row views currently attached to the list are unchecked here.
					int pos = listView.getChildCount();
					for (int i=0;i<pos;i++){
						if (listView.getChildAt(i).findViewById(R.id.abbi_walk_power_mode_check_box_view)!= null)
							((CheckBox)listView.getChildAt(i).findViewById(R.id.abbi_walk_power_mode_check_box_view)).setChecked(false);
					}
					CampaignFilterDrawer.this.adapter.updateButtonColor();
				} else {
					// Rows without the checkbox view, such as titles, are ignored.
					if (v.findViewById(R.id.abbi_walk_power_mode_check_box_view) != null) {
						String filter = filterItems.get(position).second;
						// The filter name is the text before " (", e.g. "ShoutOut (3)": indexOf
						// gives 9, substring(0, 8) is "ShoutOut". Text without "(" makes substring
						// throw, which is caught and logged below.
						int endPosition = filterItems.get(position).second.indexOf("(");
						filter = filter.substring(0, endPosition - 1);
						boolean checked = false;
						if (selectedFilters.contains(filter)) {

							selectedFilters.remove(filter);
						} else {
							checked = true;
							selectedFilters.add(filter);
						}
						((CheckBox) v.findViewById(R.id.abbi_walk_power_mode_check_box_view)).setChecked(checked);
						CampaignFilterDrawer.this.adapter.updateButtonColor();
					}
				}
			}catch (Exception e){
				Logger.error("failed to handle with itemClicked "+e.getMessage());
			}

		}
	};

	/**
	 * Returns seven counts in the order populateFilters indexes them. Null entries are skipped
	 * entirely; an entry with a null class counts only toward active or inactive. SURVEY and
	 * NATIVE_SURVEY both add to surveys, and any other class adds to no type count. A null
	 * promotion list gives seven zeros.
	 */
	private int[] countCampaigns() {
		ArrayList<WMPromotionObject> promotions = DataStore.getInstance().getPromotions();
		if (promotions == null) {
			return new int[] {0, 0, 0, 0, 0, 0, 0};
		}
		int walkthroughs = 0;
		int shoutouts = 0;
		int launchers = 0;
		int surveys = 0;
		int swt = 0;
		int enabled = 0;
		int disabled = 0;
		for (WMPromotionObject object : promotions) {
			if (object == null) {
				continue;
			}
			if (object.isActive()) {
				enabled++;
			}
			else {
				disabled++;
			}
			if (object.getCls() == null) {
				continue;
			}
			switch (object.getCls()) {
				case WALKTHROUGH : walkthroughs++; break;
				case SWT : swt++; break;
				case LAUNCHER : launchers++; break;
				case PROMOTION : shoutouts++; break;
				case SURVEY : surveys++; break;
				case NATIVE_SURVEY : surveys++; break;
			}
		}
		return new int[] {walkthroughs, shoutouts, launchers, surveys, swt, enabled, disabled};
	}

	public DrawerLayout getDrawer(){

		return drawer;
	}
	private DrawerLayout.DrawerListener drawerListener = new DrawerLayout.DrawerListener() {
		@Override
		public void onDrawerSlide(View drawerView, float slideOffset) {

		}

		@Override
		public void onDrawerOpened(View drawerView) {

		}

		@Override
		public void onDrawerClosed(View drawerView) {
			// Passes the same selectedFilters list this drawer keeps changing, not a copy.
			if (listener != null) {
				listener.onFiltersChanged(selectedFilters);
			}
		}

		@Override
		public void onDrawerStateChanged(int newState) {

		}
	};

	public void setListener(OnFilterChangedListener listener) {
		this.listener = listener;
	}

	public interface OnFilterChangedListener {

		void onFiltersChanged(ArrayList<String> selectedFilters);

	}


}
