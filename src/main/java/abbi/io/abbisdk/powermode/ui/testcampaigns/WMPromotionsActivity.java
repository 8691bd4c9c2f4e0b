/*
 * Hosts a power-mode screen whose content depends on an integer state read from the launching
 * intent: 1 preview, 2 simulate, 3 app info, 5 captured items. onCreate reads that state, creates
 * the search view and loads icons. It then builds the layout in code: a vertical root with a
 * toolbar, wrapped in a right-side filter drawer for states 1 and 2. Page content is added only
 * from onCreateOptionsMenu, after the search, filter and simulate items exist. It is either one
 * fragment or a tab pager whose selected page receives search text. Selections and back navigation
 * finish the activity and report through EventBus messages that carry the state.
 */
package abbi.io.abbisdk.powermode.ui.testcampaigns;

import abbi.io.abbisdk.R;
import abbi.io.abbisdk.EventBus;
import abbi.io.abbisdk.UiConstants;
import abbi.io.abbisdk.ImageKeys;
import abbi.io.abbisdk.Logger;
import abbi.io.abbisdk.ElementPagerAdapter;
import abbi.io.abbisdk.ElementItem;
import abbi.io.abbisdk.ScreenListItem;
import abbi.io.abbisdk.CampaignPagerAdapter;
import abbi.io.abbisdk.AppInfoFragment;
import abbi.io.abbisdk.BaseListFragment;
import abbi.io.abbisdk.PromotionListFragment;
import abbi.io.abbisdk.SelectableListFragment;
import abbi.io.abbisdk.PromotionSelectFragment;
import abbi.io.abbisdk.EditableListFragment;
import abbi.io.abbisdk.CampaignFilterDrawer;
import abbi.io.abbisdk.SearchBarView;
import abbi.io.abbisdk.ImageLoader;
import abbi.io.abbisdk.BitmapHolder;
import abbi.io.abbisdk.SdkPreferences;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Implements the select listener so hosted list fragments report chosen elements, screens or id
 * arrays back to this activity, which closes itself and forwards them.
 */
public class WMPromotionsActivity extends AppCompatActivity implements PromotionSelectFragment.PromotionSelectListener
{
	private Toolbar toolbar;
	private LinearLayout layoutRoot;
	/**
	 * Set only by setupDrawer, in states 1 and 2; stays null otherwise, which the back and filter
	 * handlers check.
	 */
	private DrawerLayout drawerLayout;
	/**
	 * Read once in onCreate from the "activity_state" extra; 1 preview, 2 simulate, 3 app info, 5
	 * captured items; any other value gets no title and no content.
	 */
	private int activityState;
	/**
	 * Passed to the element pager adapter in captured-items mode; defaults to true when the extra
	 * is absent.
	 */
	private boolean allowEditing;
	private SearchBarView searchView;
	/**
	 * Created by setupTabs, so it is non-null only in states 2 and 5.
	 */
	private ViewPager viewPager;
	/**
	 * Assigned only in preview mode; the drawer's filter listener uses it before falling back to
	 * the pager.
	 */
	private PromotionSelectFragment promotionsFragment;
	/**
	 * Assigned only by setupFilterPager in simulate mode; submitSimulation reads pages 0 and 1
	 * from it.
	 */
	private PagerAdapter pagerAdapter;

	private MenuItem searchMenuItem;
	private MenuItem simulateMenuItem;
	/**
	 * Exists only in states 1 and 2; in simulate mode the page listener shows it on page 0 and
	 * hides it elsewhere.
	 */
	private MenuItem filterMenuItem;

	//Icons
	private BitmapHolder expandedSearchIcon;
	private BitmapHolder simulateIcon;
	private BitmapHolder searchIcon;
	private BitmapHolder navigationIcon;
	private BitmapHolder filterIcon;
	private BitmapHolder activeFilterIcon;


	/**
	 * Loads the toolbar icons, then builds the views
	 */
	private void initIcons()
	{
		try {
			expandedSearchIcon = new BitmapHolder();
			simulateIcon = new BitmapHolder();
			searchIcon = new BitmapHolder();
			navigationIcon = new BitmapHolder();
			filterIcon = new BitmapHolder();
			activeFilterIcon = new BitmapHolder();
			// Holders are created before loading, so later null checks pass. Each holder is handed
			// to the loader, and the toolbar and menu code read its bitmap when they build
			// drawables.
			ImageLoader.getInstance().loadImageCallback(ImageKeys.IC_PROMOTIONS_SEARCH_EXPANDED_ICON, expandedSearchIcon);
			ImageLoader.getInstance().loadImageCallback(ImageKeys.IC_PROMOTIONS_SIMULATE_TOOLBAR_ICON, simulateIcon);
			ImageLoader.getInstance().loadImageCallback(ImageKeys.IC_PROMOTIONS_SEARCH_COLLAPSED_ICON, searchIcon);
			ImageLoader.getInstance().loadImageCallback(ImageKeys.IC_PROMOTIONS_NAVIGATION_ICON, navigationIcon);
			ImageLoader.getInstance().loadImageCallback(ImageKeys.IC_PRO_FILTER, filterIcon);
			ImageLoader.getInstance().loadImageCallback(ImageKeys.IC_PRO_FILTER_ACTIVE, activeFilterIcon);
			// initViews runs inside this try, so an exception from layout setup is also caught
			// here.
			initViews();
		}catch (Exception ignored){

		}
	}
	private void showFragmentForState(int state)
	{
		// Picks the content by the activityState field; the argument only goes into the fragment's
		// bundle, and the one caller passes the same value.
		switch(activityState)
		{
			case 1: // preview
				promotionsFragment = new PromotionSelectFragment();
				Bundle b = new Bundle();
				b.putInt("state", state);
				promotionsFragment.setArguments(b);
				// In preview mode the search box sends query text straight to this single
				// fragment; in pager modes the page listener rebinds it instead.
				if(searchView!=null)
					searchView.setOnQueryTextListener(promotionsFragment);
				// Adds into layoutRoot, whose id is this container id, so the fragment stacks
				// below the toolbar.
				getSupportFragmentManager().beginTransaction()
						.add(R.id.abbi_walk_power_mode_main_activity_layout, promotionsFragment)
						.commit();
				break;
			case 2: // simulate
				// Simulate mode gets promotion and goal tabs via the campaign adapter.
				setupTabs();
				setupFilterPager();
				break;
			case 3: // app info
				AppInfoFragment appInfoFragment = new AppInfoFragment();
				getSupportFragmentManager().beginTransaction()
						.add(R.id.abbi_walk_power_mode_main_activity_layout, appInfoFragment, "")
						.commit();
				break;

			case 5: // captured items
				// Captured-items mode shares the tab layout but uses the element adapter.
				setupTabs();
				setupSearchPager();
				break;
		}
	}

	private void setupDrawer(LinearLayout layoutRoot)
	{
		try
		{
			// The drawer wraps layoutRoot, and its DrawerLayout, not the root, becomes the content
			// view.
			CampaignFilterDrawer drawer = new CampaignFilterDrawer(this, layoutRoot);
			drawerLayout = drawer.getDrawer();

			DrawerLayout.LayoutParams params = new DrawerLayout.LayoutParams(
					DrawerLayout.LayoutParams.MATCH_PARENT,
					DrawerLayout.LayoutParams.MATCH_PARENT);
			params.gravity = Gravity.RIGHT;

			setContentView(drawerLayout, params);
			drawer.setListener(new CampaignFilterDrawer.OnFilterChangedListener() {
				@Override
				public void onFiltersChanged(ArrayList<String> filters) {
					// change toolbar icon
					if (filterMenuItem!=null)
					{
						// An empty filter list restores the plain icon; one or more filters shows
						// the active icon.
						if (filters.isEmpty())
						{
							if (filterIcon!= null) {
								filterMenuItem.setIcon(new BitmapDrawable(getResources(), filterIcon.getBitmap()));
							}
						}
						else
						{
							if (activeFilterIcon!= null) {
								filterMenuItem.setIcon(new BitmapDrawable(getResources(), activeFilterIcon.getBitmap()));
							}
						}
					}

					// add filter to pager fragments
					PromotionSelectFragment fragment = null;
					// Preview mode targets its single fragment; simulate mode targets pager page
					// 0; with neither there is nothing to filter.
					if (promotionsFragment != null) {
						fragment = promotionsFragment;
					}
					else if (pagerAdapter != null && viewPager!=null) {
						fragment = (PromotionSelectFragment) pagerAdapter.instantiateItem(viewPager, 0); // applies only to first list
					}
					else
						return;

					fragment.applyFilter(filters);
				}
			});
		}
		catch (Exception ex)
		{
			Logger.error("Failed to create filter view" + ex.getMessage());
		}
	}

	private void initViews()
	{
		// Must run before any setContentView, which happens next in setupRootLayout.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Root first, since setupToolbar adds the toolbar into layoutRoot.
		setupRootLayout();
		setupToolbar();

		applyStatusBarColor();

	}

	private void applyStatusBarColor()
	{
		Window window = getWindow();
		if (Build.VERSION.SDK_INT >= 21) { //sdk 21 is lollipop
			window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			String colorName = UiConstants.colorBlueDark;
			window.setStatusBarColor(Color.parseColor(colorName));
		}
	}

	private void setupToolbar()
	{
		//create toolbar
		RelativeLayout.LayoutParams toolbarParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		toolbarParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);

		toolbar = new Toolbar(this);
		toolbar.setId(R.id.abbi_walk_power_mode_searchtoolbar);
		toolbar.setBackgroundColor(Color.parseColor(UiConstants.colorPrimary));
		toolbar.setTitleTextColor(Color.WHITE);
		toolbar.setLayoutParams(toolbarParams);
		// The navigation icon is set 10 ms later on the main looper instead of now, reading
		// whatever bitmap the holder has at that moment.
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				if (toolbar != null && navigationIcon != null) {
					toolbar.setNavigationIcon(new BitmapDrawable(getResources(), navigationIcon.getBitmap()));
				}
			}
		}, 10);

		// States outside these four leave the toolbar untitled.
		switch (activityState)
		{
			case 5:
				toolbar.setTitle("Captured Items");
				break;
			case 2:
				toolbar.setTitle("Simulate");
				break;
			case 3:
				toolbar.setTitle("App Info");
				break;
			case 1:
				toolbar.setTitle("Preview");
				break;
		}

		ViewCompat.setElevation(toolbar, 1);
		// Making it the action bar is what places the onCreateOptionsMenu items on this toolbar.
		setSupportActionBar(toolbar);

		toolbar.setNavigationOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Reuses the back logic, so the navigation icon closes an open drawer before
				// leaving.
				onBackPressed();
			}
		});

		// As the root's first child, the toolbar sits above everything added later by
		// showFragmentForState.
		if(layoutRoot!=null)
			layoutRoot.addView(toolbar);
	}

	private void setupRootLayout()
	{
		layoutRoot = new LinearLayout(this);
		RelativeLayout.LayoutParams l = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		layoutRoot.setOrientation(LinearLayout.VERTICAL);
		layoutRoot.setBackgroundColor(Color.WHITE);
		layoutRoot.setId(R.id.abbi_walk_power_mode_main_activity_layout);
		// simulate and preview modes get the filter drawer
		if (activityState == 2 || activityState == 1){
			setupDrawer(layoutRoot);
		}else {
			// Only this branch needs the params here; the drawer path passes DrawerLayout params
			// to setContentView instead.
			layoutRoot.setLayoutParams(l);
			setContentView(layoutRoot);
		}
	}

	private void setupSearchListeners()
	{
		if (searchView != null)
		{
			// Expanding search turns the toolbar white with the expanded icon; collapsing restores
			// the blue and the simulate icon. The menu icon changes only in state 2, per
			// updateToolbarStyle.
			searchView.setOnSearchViewCollapsedEventListener(new SearchBarView.SearchCollapsedListener() {
				@Override
				public void onSearchCollapsed() {
					if (simulateIcon!= null) {
						updateToolbarStyle(Color.parseColor("#FF0084FF"), new BitmapDrawable(getResources(), simulateIcon.getBitmap()));
					}
				}
			});
			searchView.setOnSearchViewExpandedEventListener(new SearchBarView.SearchExpandedListener() {
				@Override
				public void onSearchExpanded() {
					if (expandedSearchIcon != null) {
						updateToolbarStyle(Color.parseColor("#FFFFFFFF"), new BitmapDrawable(getResources(), expandedSearchIcon.getBitmap()));
					}
				}
			});
		}
	}

	private void createSearchView()
	{
		// Created in onCreate because the menu uses it as the search action view and
		// showFragmentForState attaches query listeners to it.
		searchView = new SearchBarView(this);
		searchView.setQueryHint("Search Campaigns");
		searchView.setSubmitButtonEnabled(false);
	}

	private void setupTabs()
	{
		LinearLayout layoutTabs = new LinearLayout(this);
		ViewGroup.LayoutParams tabsParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		layoutTabs.setOrientation (LinearLayout.VERTICAL);
		layoutTabs.setLayoutParams(tabsParams);

		viewPager = new ViewPager(this);
		viewPager.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		// A fixed id lets page fragments be attached to this pager.
		viewPager.setId(R.id.abbi_walk_power_mode_view_pager);

		//create tab bar
		try
		{
			TabLayout tabLayout = new TabLayout(this);
			LinearLayout.LayoutParams tabBarParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			tabLayout.setBackgroundColor(Color.parseColor(UiConstants.colorPrimary));
			tabLayout.setLayoutParams(tabBarParams);
			try {
				// Kept in its own try so a failure here is logged without skipping the rest of the
				// tab setup; an outer failure still leaves the pager added, without tabs.
				tabLayout.setTabTextColors(Color.parseColor(UiConstants.colorWhite), Color.parseColor(UiConstants.colorWhite));
			}
			catch (Throwable t){
				Logger.error(t.getMessage());
			}
			tabLayout.setSelectedTabIndicatorColor(Color.parseColor(UiConstants.colorWhite));
			ViewPager.LayoutParams viewPagerParam = new ViewPager.LayoutParams();

			viewPagerParam.height = ViewPager.LayoutParams.WRAP_CONTENT;
			viewPagerParam.width = ViewPager.LayoutParams.MATCH_PARENT;
			viewPagerParam.gravity = Gravity.TOP;

			// The tab bar is placed inside the pager with top gravity, above the pages, not as a
			// sibling in layoutTabs.
			viewPager.addView(tabLayout, viewPagerParam);
		}
		catch(Throwable t)
		{
			Logger.error(t.getMessage());
		}

		layoutTabs.addView(viewPager);
		if(layoutRoot!=null)
			layoutRoot.addView(layoutTabs);
	}

	private void setupSearchPager(){
		ElementPagerAdapter adapter = new ElementPagerAdapter(getSupportFragmentManager(), allowEditing);
		if(viewPager!=null)
			viewPager.setAdapter(adapter);
		adapter.notifyDataSetChanged();
		final ElementPagerAdapter finalAdapter = adapter;
		ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int i, float v, int i1) {

			}

			@Override
			public void onPageSelected(int i) {
				if(searchView!=null)
				{
					// Page 0 is a promotion list and every other page an editable list; both serve
					// as the query listener, so search filters only the visible page.
					BaseListFragment listFragment = i != 0 ?
							(EditableListFragment) finalAdapter.instantiateItem(viewPager, i)
							: (PromotionListFragment) finalAdapter.instantiateItem(viewPager, i);
					searchView.setOnQueryTextListener(listFragment);

				}
			}

			@Override
			public void onPageScrollStateChanged(int i) {

			}
		};
		if(viewPager!=null)
		{
			viewPager.addOnPageChangeListener(onPageChangeListener);

			final ViewPager.OnPageChangeListener finalOnPageChangeListener = onPageChangeListener;
			// Selecting the first page does not fire the listener, so it is run once by hand for
			// the current page after the pager's next queued turn.
			viewPager.post(new Runnable()
			{
				@Override
				public void run()
				{
					if(viewPager!=null)
						finalOnPageChangeListener.onPageSelected(viewPager.getCurrentItem());
				}
			});
		}
	}

	private void setupFilterPager(){
		pagerAdapter = new CampaignPagerAdapter(getSupportFragmentManager());
		if(viewPager!=null)
			viewPager.setAdapter(pagerAdapter);
		pagerAdapter.notifyDataSetChanged();
		ViewPager.OnPageChangeListener onPageChangeListener = new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int i, float v, int i1) {

			}

			@Override
			public void onPageSelected(int i) {
				// Page 0 holds promotions and is the only page the filter drawer acts on, so the
				// filter item shows only there.
				if(i == 0)
				{
					if(searchView!=null && pagerAdapter !=null)
						searchView.setOnQueryTextListener((PromotionSelectFragment) pagerAdapter.instantiateItem(viewPager, i)
						);
					if(filterMenuItem != null) {
						filterMenuItem.setVisible(true);
					}
				}
				else {
					if (searchView!=null && pagerAdapter !=null) {
						searchView.setOnQueryTextListener((SelectableListFragment) pagerAdapter.instantiateItem(viewPager, i));
					}
					if(filterMenuItem != null) {
						filterMenuItem.setVisible(false);
					}
				}
			}

			@Override
			public void onPageScrollStateChanged(int i) {

			}
		};
		if(viewPager!=null)
		{
			viewPager.addOnPageChangeListener(onPageChangeListener);
			final ViewPager.OnPageChangeListener finalOnPageChangeListener = onPageChangeListener;
			viewPager.post(new Runnable()
			{
				@Override
				public void run()
				{
					if(viewPager!=null)
						finalOnPageChangeListener.onPageSelected(viewPager.getCurrentItem());
				}
			});
		}
	}

	private void submitSimulation()
	{
		if (pagerAdapter != null)
		{
			// Page 0 holds promotions and page 1 goals; instantiateItem is used to reach these
			// page fragments.
			PromotionSelectFragment promotionsFragment = (PromotionSelectFragment) pagerAdapter.instantiateItem(viewPager, 0);
			SelectableListFragment goalsFragment = (SelectableListFragment) pagerAdapter.instantiateItem(viewPager, 1);

			// Goes ahead if either list has a selection; with both empty nothing happens and the
			// activity stays open.
			if (goalsFragment.getSelectedIds().length > 0 || promotionsFragment.getSelectedIds().length > 0)
			{
				// finish() inside this call only schedules the close, so the goal names below are
				// still stored.
				onPromotionsAndGoalsSelected(promotionsFragment.getSelectedIds(), goalsFragment.getSelectedIds());
				// Stores only the goal names, never the promotion names, under a fixed key, as a JSON
				// object keyed by goal id (the form SdkPreferences.getGoalNames reads).
				HashMap<String, String> goalNames = new HashMap<>();
				// JSON keys must be strings, so ids are converted; goal 42 named "Checkout"
				// becomes {"42":"Checkout"}.
				for (Map.Entry<Long, String> goal : goalsFragment.getSelectedNames().entrySet()) goalNames.put(String.valueOf(goal.getKey()), goal.getValue());
				SdkPreferences.getInstance().putDefaultValue(SdkPreferences.sdkPrefsName, "POWER_MODE_SIMULATE_GOALS_NAMES", new JSONObject(goalNames));
			}
		}
	}

	public void updateToolbarStyle(final int color, final Drawable icon)
	{
		// Posted to the UI thread; when already on it, the runnable runs at once.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (toolbar!=null) {
					toolbar.setBackgroundColor(color);
				}
				// The simulate item exists only in state 2, so elsewhere only the toolbar colour
				// changes.
				if (activityState == 2)
				{
					if (simulateMenuItem != null)
						simulateMenuItem.setIcon(icon);
				}
			}
		});
	}

	@Override
	public void onPromotionSelected(ElementItem element)
	{
		try
		{
			// The activity finishes first and the event goes out 200 ms later on the main looper;
			// the bundle is final so the delayed runnable can use it.
			finish();
			final Bundle b = new Bundle();
			b.putString("element", element.getId());
			b.putInt("state", activityState);
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					EventBus.getInstance().send("walkme.sdk.BUS_KEY_SHOW_ELEMENT_CHOSEN", b);
				}
			}, 200);
			Logger.debug("Start Find Element for: "+element);
		}
		catch(Exception e)
		{
			Logger.error("Problem selecting promotions: "+e.getLocalizedMessage());
		}
	}

	@Override
	public void onItemSelected(ScreenListItem screenItem) {
		try
		{
			// Same close-then-delayed-send order as element selection, but reporting a screen id
			// under the recapture key.
			finish();
			final Bundle b = new Bundle();
			b.putString("screen", screenItem.getId());
			b.putInt("state", activityState);
			new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
				@Override
				public void run() {
					EventBus.getInstance().send("walkme.sdk.BUS_KEY_RECAPTURE_SCREEN_CHOSEN", b);
				}
			}, 200);
		}
		catch(Exception e)
		{
			Logger.error("Problem selecting promotions: "+e.getLocalizedMessage());
		}
	}

	public void setToolbarTitle(String title)
	{
		try
		{
			if(toolbar!=null)
				toolbar.setTitle(title);
		}
		catch(Error e)
		{
			Logger.error(e.getMessage());
		}
	}

	@Override
	public void onIdsSelected(long[] ids){
		try
		{
			finish();
			Bundle b = new Bundle();
			b.putLongArray("promotions",ids);
			b.putInt("state", activityState);

			// Unlike the element and screen paths, this event is sent at once, with no delay.
			EventBus.getInstance().send("walkme.sdk.BUS_KEY_PROMOTION_CHOSEN", b);
		}
		catch(Exception e)
		{
			Logger.error("Problem selecting promotions: "+e.getLocalizedMessage());
		}
	}

	/**
	 * Reached from submitSimulation, where at least one of the two arrays is non-empty; the other
	 * may be empty.
	 */
	public void onPromotionsAndGoalsSelected(long[] promIds, long[] goalsIds){
		try
		{
			finish();
			Bundle b = new Bundle();
			b.putLongArray("promotions",promIds);
			b.putInt("state", activityState);
			b.putLongArray("goals", goalsIds);

			EventBus.getInstance().send("walkme.sdk.BUS_KEY_PROMOTION_CHOSEN", b);
		}
		catch(Exception e)
		{
			Logger.error("Problem selecting promotions: "+e.getLocalizedMessage());
		}
	}


	@Override
	public void onBackPressed() {

		// With the drawer open, back only closes it and the activity stays.
		if (drawerLayout != null && drawerLayout.isDrawerOpen(Gravity.RIGHT)) {
			drawerLayout.closeDrawer(Gravity.RIGHT);
		} else {
			Bundle b = new Bundle();
			b.putInt("state", activityState);
			// The gone event carries the state and is sent before super, which finishes the
			// activity.
			EventBus.getInstance().send("walkme.sdk.BUS_KEY_PROMOTION_ACTIVITY_GONE", b);


			super.onBackPressed();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		Intent intent = getIntent();
		// A missing extra gives 0, so the screen gets no title or content, though the search item
		// is still added.
		activityState = intent.getIntExtra("activity_state", 0);
		allowEditing = intent.getBooleanExtra("is_allow_to_edit", true);

		createSearchView();

		initIcons();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// no search or actions in app info mode
		if(activityState != 3)
		{

			// Item id 123 has no case in onOptionsItemSelected; the search view attached as its
			// action view does the work.
			searchMenuItem = menu.add(0, 123, 0, "Search");
            if (searchIcon!= null) {
                searchMenuItem.setIcon(new BitmapDrawable(getResources(), searchIcon.getBitmap()));
            }
			searchMenuItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
			searchMenuItem.setActionView(searchView);
			// Wired here because the search view already exists from onCreate and is now in the
			// menu.
			setupSearchListeners();

			// Filter only where the drawer exists; simulate only in state 2, matching
			// submitSimulation's pager.
			if (activityState == 2 || activityState == 1) {

				filterMenuItem = menu.add(0, R.id.abbi_walk_power_mode_filter_toolbar_icon, 0, "Filter");
                if (filterIcon!= null) {
                    filterMenuItem.setIcon(new BitmapDrawable(getResources(), filterIcon.getBitmap()));
                }
				filterMenuItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			}
			if (activityState == 2)
			{
				simulateMenuItem = menu.add(0, R.id.abbi_walk_power_mode_simulate_toolbar_icon, 0, "Simulate");
                if(simulateIcon!=null)
                    simulateMenuItem.setIcon(new BitmapDrawable(getResources(), simulateIcon.getBitmap()));
				simulateMenuItem.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			}
		}

		// Content is built here, after the menu items, so filterMenuItem exists when the simulate
		// page listener toggles it.
		switch (activityState) {
			case 1:
			case 2:
			case 3:
			case 5:
				showFragmentForState(activityState);
				break;
		}
		// Returning true shows the menu.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();

		if (id == R.id.abbi_walk_power_mode_simulate_toolbar_icon) {
			submitSimulation();
		}
		else if (id == R.id.abbi_walk_power_mode_filter_toolbar_icon) {
			// drawerLayout is null outside states 1 and 2, so the filter item does nothing there.
			if (drawerLayout != null)
				drawerLayout.openDrawer(Gravity.RIGHT);
		}

		// Other items, including the search item, fall through to the default handling.
		return super.onOptionsItemSelected(item);
	}

}
