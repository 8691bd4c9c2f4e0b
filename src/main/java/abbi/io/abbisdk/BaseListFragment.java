package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

/**
 * Base fragment for a searchable list with an empty-state view
 */
public class BaseListFragment extends Fragment implements
		EventBus.BroadcastListener,
		SearchView.OnQueryTextListener,
		android.widget.SearchView.OnQueryTextListener {

	protected Context context;

	protected int state;

	protected ListView listView;
	protected TextView emptyView;

	protected List<? extends ScreenListItem> items;
	protected BaseItemAdapter adapter;
	protected HashMap<Long, Boolean> selectedStates = new HashMap<>();

	/**
	 * Layout which holds both the listView and emptyView
	 */
	protected LinearLayout container;
	protected PromotionSelectFragment.PromotionSelectListener listener;


	/**
	 * The first call builds the empty view and list view and adds both to the container; later
	 * calls reuse the existing views.
	 */
	protected void updateVisibility() {
		if (listView == null) {
			createViews();
		}
		// An empty or null item list shows the empty view instead of the list.
		if (items != null && !items.isEmpty()) {
			if (listView != null) {
				listView.setVisibility(View.VISIBLE);
			}

			if (emptyView != null) {
				emptyView.setVisibility(View.GONE);
			}

			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}

		} else {
			if (listView != null) {
				listView.setVisibility(View.GONE);
			}

			if (emptyView != null) {
				emptyView.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onEvent(String name, Bundle event) {
		switch (name) {
			// A restart of power user mode re-evaluates which view is visible.
			case "walkme.sdk.START_POWER_USER_MODE":
				updateVisibility();
				break;
		}
	}

	// Creating the layout created a LinearLayout with vertical orientation, white backgroun and full height and width
	protected void createContainer() {
		container = new LinearLayout(context);

		container.setOrientation(LinearLayout.VERTICAL);
		container.setBackgroundColor(Color.WHITE);

		RelativeLayout.LayoutParams lpView = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		container.setLayoutParams(lpView);
	}


	// Creating the view for when the list is empty
	protected void createViews() {
		emptyView = new TextView(context);

		emptyView.setText("\nNothing here yet");
		emptyView.setTextSize(20.0f);
		emptyView.setGravity(Gravity.CENTER);
		emptyView.setTextColor(Color.parseColor(UiConstants.colorGray));

		listView = new ListView(context);

		listView.setDivider(new ColorDrawable(Color.parseColor(UiConstants.colorLightGray)));
		listView.setDividerHeight(2);

		// Without a container the views exist but are never displayed.
		if (container != null) {
			container.addView(emptyView);
			container.addView(listView);
		}
	}

	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		context = getActivity();


		// With no arguments, state stays 0.
		Bundle args = getArguments();
		if (args != null) {
			state = args.getInt("state");
		}


	}


	@Override
	public boolean onQueryTextChange(String q) {
		if (adapter != null) {
			// A null or empty query is passed as "" so the adapter clears its filter.
			if (TextUtils.isEmpty(q)) {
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
}
