/*
 * Finds, when the object is built, the live view that a recorded campaign item describes, and
 * getFoundView returns it or null. The search first rejects a wrong screen. It then does one of
 * two things: it walks the recorded path of mapped views from its topmost entry down to the
 * target, or, when the target was recorded inside a list, it finds the list container and takes
 * the item at the recorded adapter position. A list item that is not laid out yet can trigger a
 * scroll and still yield null, so a later finder for the same request may then succeed. An
 * optional full-text regex filters the final candidate.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class JsonViewFinder extends BaseViewMapper {

	/**
	 * Result of the single search run by the constructor; it is never recomputed afterwards.
	 */
	private View foundView;
	/**
	 * Support fragment matching the recorded fragment class, or null; calcFindView2 sets it before
	 * any lookup because findViewByPath and findListGroup search its view first.
	 */
	private Fragment fragment;
	/**
	 * Held weakly so a finder does not keep the activity alive; callers re-read it and stop or get
	 * null once it has been cleared.
	 */
	private WeakReference<Activity> activityRef;
	/**
	 * True while a scroll posted by findItemInAdapterView waits on the UI thread; the posted
	 * runnable clears it, so repeated searches do not queue several scrolls.
	 */
	private boolean scrolling;

	private CampaignItem searchRequest;
	/**
	 * When true, a list item that cannot be found yet makes the list scroll toward the recorded
	 * position.
	 */
	private boolean scrollToTarget;

	public JsonViewFinder(Activity activity, CampaignItem searchRequest, boolean scrollToTarget) {
		this.activityRef = new WeakReference<Activity>(activity);
		this.scrolling = false;
		this.searchRequest = searchRequest;
		this.scrollToTarget = scrollToTarget;
		Logger.verbose("JsonToView() starting search for: %s", this.searchRequest.getData() != null ? this.searchRequest.getData().toString() : "");
		try {

			// Any exception thrown anywhere in the search is logged below and leaves foundView
			// null.
			foundView = calcFindView2();

		} catch (Exception ex) {
			Logger.error("JsonToView() error: %s", ex.getMessage());
		}
	}

	/**
	 * Resolves the row at the recorded position inside an already located list, then narrows that
	 * row with ViewUtils.findTargetView using the recorded element data; a missing row is only
	 * logged.
	 */
	private View findItemInGroup(ViewGroup deepest) {
		View foundView = null;

		foundView = findItemAtPosition(deepest);

		if (foundView != null) {
			foundView = ViewUtils.findTargetView(foundView, this.searchRequest.getData());
		} else {

			ElementDescription targetView = this.searchRequest.getData();
			if (targetView != null)
				Logger.warn("Couldn't find item at position %s inside of list. data: %s", targetView.getViewPositionInList(), targetView.toString());
			else
				Logger.warn("Couldn't find item at position inside of list. elementDescription is null");
		}

		return foundView;
	}

	/**
	 * Finds a RecyclerView item by reflectively calling findViewHolderForAdapterPosition on the
	 * group and reading the holder's public itemView field; any reflection failure is logged and
	 * gives null.
	 */
	private View findItemViaReflection(ViewGroup deepest, int targetPosition) {
		View result = null;
		try {

			// The holder is null when no row is laid out for that position, which leaves result
			// null.
			Method getViewMethod = deepest.getClass().getMethod("findViewHolderForAdapterPosition", new Class[] {int.class});
			getViewMethod.setAccessible(true);
			Object viewHolder = getViewMethod.invoke(deepest, targetPosition);
			Field field;
			if (viewHolder != null && (field = viewHolder.getClass().getField("itemView")) != null) {
				result = (View) field.get(viewHolder);
			}

			ElementDescription ed = this.searchRequest.getData();
			// Unless the native flags say to ignore text, a non-empty recorded text that the
			// positional row does not contain makes the search use any child of the list showing
			// that text.
			if ((this.searchRequest.getFlags() == null ||
					this.searchRequest.getFlags().getNative() == null ||
					!this.searchRequest.getFlags().getNative().isIgnoreText()) &&
					ed != null && !TextUtils.isEmpty(ed.getText()) &&
					!ViewUtils2.containsText(result, ed.getText())) {
				View foundViaText = ViewUtils2.findChildWithText(ed.getText(), deepest);

				if (foundViaText != null)
					result = foundViaText;
			}

			if (result != null)
				return result;

			// Unlike the AdapterView path, this scroll runs on the calling thread without the
			// scrolling guard, and the method still returns null for this attempt.
			if (this.scrollToTarget) { // scroll to matching view to refresh results
				scrollGroupToPosition(deepest, targetPosition);
			}

		} catch (Exception ex) {
			Logger.error("Error while trying to access RecyclerView via Reflection. error: %s", ex.getMessage());
		}
		return null;
	}

	/**
	 * AdapterView counterpart of findItemViaReflection: positional lookup, the same text fallback,
	 * then the selected view if it sits at the target position, otherwise an optional scroll and
	 * null.
	 */
	private View findItemInAdapterView(AdapterView deepest, final int targetPosition) {
		View result = null;

		result = ViewUtils2.getAdapterChildView(targetPosition, deepest);

		if ((this.searchRequest.getFlags() == null ||
				this.searchRequest.getFlags().getNative() == null ||
				!this.searchRequest.getFlags().getNative().isIgnoreText()) &&
				this.searchRequest.getData() != null &&
				!TextUtils.isEmpty(this.searchRequest.getData().getText()) &&
				!ViewUtils2.containsText(result, this.searchRequest.getData().getText())) {

			View foundViaText = ViewUtils2.findChildWithText(this.searchRequest.getData().getText(), deepest);
			if (foundViaText != null)
				result = foundViaText;
		}

		if (result != null)
			return result;

		if (deepest.getSelectedItemPosition() == targetPosition) {
			return deepest.getSelectedView();
		} else {
			// we found the list but the item is not yet visible

			if (this.scrolling == false && this.scrollToTarget) { // scroll to matching view to refresh results
				final AdapterView deepestFinal = deepest;

				// runOnUiThread runs the scroll at once when already on the UI thread and posts it
				// otherwise; the flag is raised before that so a second search in between skips
				// scrolling.
				if (activityRef.get() != null) {
					this.scrolling = true;
					activityRef.get().runOnUiThread(
							new Runnable() {
								@Override
								public void run() {
									// Only AbsListView offers smooth scrolling; other AdapterViews
									// jump straight to the position through setSelection.
									if (deepestFinal instanceof AbsListView) {
										((AbsListView) deepestFinal).smoothScrollToPosition(targetPosition);
									} else {
										deepestFinal.setSelection(targetPosition);
									}
									scrolling = false;
								}
							}
					);
				}
			}
		}
		return null;
	}

	/**
	 * Final gate for any candidate: null fails; no flags, no native rule or an empty regex passes;
	 * otherwise the view's text must match the rule's regex.
	 */
	private boolean matchesFilter(View targetView) {
		if (targetView == null) {
			return false;
		}

		if (this.searchRequest.getFlags() == null) {
			return true;
		}

		if (this.searchRequest.getFlags().getNative() == null) {
			return true;
		}

		ScreenRules.NativeMatchRule rule = this.searchRequest.getFlags().getNative();

		if (TextUtils.isEmpty(rule.getTextMatchRegex())) {
			return true;
		}

		String textFromView = ViewUtils2.getViewText(new WeakReference<View>(targetView));

		Pattern pattern = Pattern.compile(rule.getTextMatchRegex());
		Matcher matcher = pattern.matcher(textFromView);

		// matches() needs the whole text to match: with regex "Buy.*", text "Buy now" passes but
		// "Please Buy" fails.
		return matcher.matches();
	}

	/**
	 * The path entry at getIndexOfListInPath is the list container's own descriptor, and its
	 * recorded listType picks the lookup strategy.
	 */
	private View findItemAtPosition(ViewGroup deepest) {
		View foundView = null;

		ElementDescription targetView = this.searchRequest.getData();

		if (targetView == null) {
			return null;
		}

		List<MappedView> orderedMapping = targetView.getPath();
		if (orderedMapping == null) {
			return null;
		}

		MappedView listDescription = orderedMapping.get(targetView.getIndexOfListInPath());
		int targetPosition = targetView.getViewPositionInList();

		switch (listDescription.getListType()) {

			case MappedView.IT_LISTVIEW:
				foundView = findItemInAdapterView((AdapterView) deepest, targetPosition);
				break;

			case MappedView.IT_RECYCLERVIEW:
				foundView = findItemViaReflection(deepest, targetPosition);
				break;

			// Any other list type, including IT_NAVIGATION, yields null.
			default:
				Logger.error("getItemAtPosition: not handled listType received: " + listDescription.getListType());
				break;
		}
		return foundView;
	}

	/**
	 * Works on any group class that exposes a public smoothScrollToPosition(int); reflection
	 * errors propagate to findItemViaReflection's catch.
	 */
	private void scrollGroupToPosition(ViewGroup deepest, int targetPosition) throws IllegalAccessException, NoSuchMethodException, InvocationTargetException {
		Method smoothScrollToPosition = deepest.getClass().getMethod("smoothScrollToPosition", new Class[] {int.class});
		smoothScrollToPosition.setAccessible(true);
		smoothScrollToPosition.invoke(deepest, targetPosition);
	}

	/**
	 * Runs the checks in order: activity still alive, non-empty recorded path, screen match, then
	 * list-based or path-based lookup, then the text filter.
	 */
	private View calcFindView2() {
		// Get the info to match.
		if (this.activityRef.get() == null) {
			Logger.debug("calcFindView() stopped. activity reference returned null. data: %s", this.searchRequest.getData() != null ? this.searchRequest.getData().toString() : "");
			return null;
		}
		ElementDescription wrapper = this.searchRequest.getData();

		if (wrapper == null || wrapper.getPath() == null || wrapper.getPath().isEmpty()) {
			Logger.debug("calcFindView() stopped. wrapper is empty or null. data: %s", wrapper != null ? wrapper.toString() : "");
			return null;
		}

		// Must happen before the lookups below, which read the fragment field.
		fragment = findFragment(); // can return null.

		// With no matching fragment and screen checks not disabled, the current activity's
		// canonical class name must equal the recorded activity name.
		if (fragment == null && (this.searchRequest.getFlags() == null ||
				!this.searchRequest.getFlags().isIgnoreScreen()) &&
				!activityRef.get().getClass().getCanonicalName().equals(wrapper.getActivity())) {
			// fragment/activity mismatch.
			Logger.warn("calcFindView() View had no fragment/activity. data: %s", wrapper.toString());
			return null;
		}

		View itemFound = null;
		if (this.searchRequest.getData() != null && this.searchRequest.getData().hasIndexInList()) {
			itemFound = findViewOfList2();
		} else {
			itemFound = findViewByPath();
		}
		if (!matchesFilter(itemFound))
			return null;
		return itemFound;
	}

	/**
	 * Returns the first support fragment that is an instance of the recorded fragment class
	 * (subclasses count), or null when the activity is not a FragmentActivity, the name is
	 * missing, the class cannot be loaded, or nothing matches.
	 */
	private Fragment findFragment() {

		if (this.searchRequest.getData() == null) {
			return null;
		}

		if (this.searchRequest.getData().getFragment() == null ||
				this.searchRequest.getData().getFragment().isEmpty() ||
				!(this.activityRef.get() instanceof FragmentActivity)) {
			// not a fragment-based application
			return null;
		}

		Class<?> fragmentClass;
		try {
			fragmentClass = Class.forName(this.searchRequest.getData().getFragment());
		} catch (ClassNotFoundException e) {
			Logger.error("calcFindView() failed to find fragment named %s. error: %s", this.searchRequest.getData().getFragment(), e.getMessage());
			return null;
		}

		List<Fragment> fragments = ((FragmentActivity)this.activityRef.get()).getSupportFragmentManager().getFragments();
		if (fragments == null || fragments.isEmpty()) {
			return null;
		}

		for (Fragment fragment: fragments)
		{
			if (fragmentClass.isInstance(fragment)) {
				return fragment;
			}
		}

		return null;
	}

	/**
	 * Locates the topmost recorded entry by id, then descends by stored child indices to entry 0,
	 * the target. Each entry above 0 holds the position of the entry below it among its children.
	 */
	private View findViewByPath() {
		if (this.activityRef.get() == null ||
				this.searchRequest.getData() == null ||
				this.searchRequest.getData().getPath() == null) {
			return null;
		}

		View currentView;

		// since getting here means there is no index in list, go to the view itself.
		// find the final view
		final int lastPosition = this.searchRequest.getData().getPath().size() - 1;
		MappedView lastMV = this.searchRequest.getData().getPath().get(lastPosition);
		// This changes state on the shared descriptor: dialog targets are searched in the front
		// window instead of the fragment or activity.
		lastMV.setFromDecorView(this.searchRequest.getData().isOnDialog());

		currentView = lastMV.findViewInFragment(this.activityRef.get(), this.fragment);

		// walk down the path towards the target view
		if (lastPosition == 0) {
			return currentView;
		} else {
			// Example: for three entries, entry 2 is found by id; with entry 2 storing index 1 and
			// entry 1 storing index 0, the walk takes child 1 of the top view, then child 0 of
			// that child.
			for (int i = lastPosition; i > 0; i--) {
				MappedView mv = this.searchRequest.getData().getPath().get(i);
				// A non-group reached early ends the walk and is returned as is; an out-of-range
				// index gives null, which also ends it.
				if (currentView instanceof ViewGroup) {
					currentView = ((ViewGroup)currentView).getChildAt(mv.getIndexOfChild());
				} else // current view is a final view, but we still have sub-structure for the path.
					break;
			}
		}

		return currentView;
	}

	/**
	 * Two steps: find the list container, then the row inside it; null if the container is not
	 * found.
	 */
	private View findViewOfList2() {
		View currentView;
		// find the parent view of the list
		ViewGroup topmostPublicView;
		topmostPublicView = findListGroup();
		if (topmostPublicView != null) {
			Logger.debug("findViewOfList() found list. diving in.");
			currentView = findItemInGroup(topmostPublicView);
		} else {
			Logger.debug("findViewOfList() couldn't find list instance. data: %s", this.searchRequest.getData() != null ? this.searchRequest.getData().toString() : "");
			return null;
		}
		return currentView;
	}

	/**
	 * Tries three ways to find the list container: an identified list by id, a drop-down popup
	 * list, then a walk from the entries above the list.
	 */
	private ViewGroup findListGroup() {
		ElementDescription targetView = this.searchRequest.getData();

		if (targetView == null) {
			return null;
		}

		List<MappedView> orderedMapping = targetView.getPath();
		if (orderedMapping == null) {
			return null;
		}

		MappedView mvDeepest = orderedMapping.get(targetView.getIndexOfListInPath());
		View listView = null;
		if (mvDeepest.isIdentified()) {
			mvDeepest.setFromDecorView(targetView.isOnDialog());
			View tempView = mvDeepest.findViewInFragment(this.activityRef.get(), this.fragment);
			if (tempView instanceof ViewGroup)
				return (ViewGroup) tempView;
		}

		// Drop-down popup lists live in a separate window, so they are searched from the front
		// root view rather than the activity.
		if(mvDeepest.getClassName().endsWith("DropDownListView") ) {
			try {

				// This permanently switches this descriptor to front-window lookups.
				mvDeepest.setFromDecorView(true);
				listView = mvDeepest.findViewInFragment(activityRef.get(), this.fragment);
				if (listView != null)
					return (ViewGroup)listView;

				// Walks down from the popup root's first child by stored child indices; the result
				// counts only if its class name ends with DropDownListView.
				if(ViewUtils2.isPopupFront()) {
					View rootView = ViewUtils2.getFrontRootView();

					if (rootView != null) {
						ViewGroup view = (ViewGroup) ((ViewGroup) rootView).getChildAt(0);
						if (view != null) {
							List<MappedView> orderedMappings = targetView.getPath();
							int checkIndex;
							if (orderedMappings != null) {
								if (targetView.getIndexOfListInPath() == orderedMappings.size() - 1)
									checkIndex = 0;
								else
									checkIndex = orderedMappings.get(targetView.getIndexOfListInPath() + 1).getIndexOfChild();
								for (int i = orderedMappings.size() - 1; i >= targetView.getIndexOfListInPath(); i--) {
									view = (ViewGroup) (view).getChildAt(checkIndex);
									checkIndex = orderedMappings.get(i).getIndexOfChild();
								}
							}
							if (view != null && view.getClass().toString().endsWith("DropDownListView"))
								return view;
						}
					}
				}

			} catch (Exception e) {
				Logger.error( e.getMessage());
			}
		}



		// try to go one deeper so we can find the index of the list parent.
		final int lastPosition = orderedMapping.size() - 1;
		MappedView lastMV = null;
		View currentView = null;
		// Going from the top of the path down to just above the list, identified entries reset the
		// current view by an id lookup in the activity, and unidentified ones step to a child by
		// their stored index.
		for (int i = lastPosition; i > targetView.getIndexOfListInPath(); i--) {
			lastMV = orderedMapping.get(i);
			if (lastMV.isIdentified()) {
				lastMV.setFromDecorView(targetView.isOnDialog());
				if (activityRef.get() != null)
					currentView = lastMV.findViewInActivity(activityRef.get());
			} else if (currentView != null) {
				currentView = ((ViewGroup)currentView).getChildAt(lastMV.getIndexOfChild());
			}
		}

		// If the list is the topmost entry, the loop never runs and there is no parent to descend
		// from.
		if (lastMV == null || currentView == null) {
			return null;
		}
		// The list is taken as the child of the reached view at the index stored by the entry just
		// above the list.
		return (ViewGroup) ((ViewGroup)currentView).getChildAt(lastMV.getIndexOfChild());
	}


	public final View getFoundView() { return this.foundView; }


}
