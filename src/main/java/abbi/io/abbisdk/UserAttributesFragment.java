/*
 * Shows the session's user attributes as a read-only list of key/value rows. A "Public" heading
 * row is followed by the public attributes, and a "Private" heading row by the extra attributes,
 * all fed to a PairListAdapter. onCreate builds the container, fills the rows, and attaches the
 * adapter, in that order. Any failure is logged, not thrown. When hosted in WMPromotionsActivity,
 * it also sets the toolbar title.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.powermode.ui.testcampaigns.WMPromotionsActivity;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

public class UserAttributesFragment extends Fragment {



	private Context context;
	private LinearLayout container;
	private ListView listView;

	/**
	 * Rows are only ever appended, never cleared.
	 */
	private ArrayList<Pair<String, String>> pairs = new ArrayList<>();

	private void setupAttributes() {


		try {
			Map publicAttributes = SessionManager.getInstance().getUserAttributes().getAttributes();
			Map privateAttributes = SessionManager.getInstance().getUserAttributes().getExtraAttributes();

			// Heading rows use the section name as the key and an empty value.
			pairs.add(new Pair<String, String>("Public", ""));

			Set<String> keys = publicAttributes.keySet();
			for (String key : keys) {
				// String.valueOf turns a null attribute value into the text "null".
				pairs.add(new Pair<String, String>(key, String.valueOf(publicAttributes.get(key))));
			}

			pairs.add(new Pair<String, String>("Private", ""));

			keys = privateAttributes.keySet();
			for (String key : keys) {
				pairs.add(new Pair<String, String>(key, String.valueOf(privateAttributes.get(key))));
			}


			// The list view is created only after both maps have been read. If either read throws,
			// there is no list view, and setupListView attaches nothing.
			addListToContainer();

		} catch (Exception e) {
			Logger.error(e.getLocalizedMessage());
		}

	}

	private void setupListView() {
		// The adapter is built even when the list view is missing, but it is only attached when
		// the list view exists.
		PairListAdapter adapter = new PairListAdapter(context,pairs);
		if (listView != null) {
			listView.setAdapter(adapter);
			listView.setDivider(new ColorDrawable(Color.parseColor(UiConstants.colorLightGray)));
			listView.setDividerHeight(2);
		}
	}

	/**
	 * Required empty constructor
	 */
	public UserAttributesFragment() {
	}

	// Creating the layout created a LinearLayout with vertical orientation, white backgroun and full height and width
	private void createContainer() {
		// A vertical, white LinearLayout that fills its parent and holds the list view.
		container = new LinearLayout(context);

		container.setOrientation(LinearLayout.VERTICAL);
		container.setBackgroundColor(Color.WHITE);

		RelativeLayout.LayoutParams lpView = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		container.setLayoutParams(lpView);
	}



	private void addListToContainer() {
		listView = new ListView(context);

		if (container != null) {
			container.addView(listView);
		}
	}

	@Override
	public void onAttach (Context context) {
		super.onAttach(context);

		this.context = context;
	}

	@Override
	public void onCreate (Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {

			// Overrides the context set in onAttach with the activity. createContainer needs it.
			context = getActivity();
			createContainer();
			setupAttributes();
			setupListView();
			// The title is set only when the host is a WMPromotionsActivity.
			if(context instanceof WMPromotionsActivity) {

				((WMPromotionsActivity) context).setToolbarTitle("User Attributes");
			}
		} catch(Exception e) {
			Logger.error(e.getMessage());
		}
	}

	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Returns the container built in onCreate. A blank View is used only when none exists.
		if (this.container != null) {

			return this.container;
		}

		return new View(getContext());
	}
}
