package abbi.io.abbisdk;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;

import java.lang.ref.WeakReference;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Creates/generates the json object (list of mapped views) from a given root view until the activity's root is met.
 *
 */
public final class ViewPathMapper extends BaseViewMapper {

	private List<MappedView> mappedViews = new ArrayList<>();
	private final ElementDescription description;

	/**
	 * ViewToJson.
	 * @param rootView view as root for mapping.
	 * @param activity the activity from which rootView is a child view.
	 * @param _mapOnDecorView create the mapped list on from the decorView.
	 */
	public ViewPathMapper(View rootView, Activity activity, boolean _mapOnDecorView) {

		MappedView mv = new MappedView(rootView);
		mappedViews.add(mv);
		// -1 means no list lies on the path.
		int indexOfListInChain = -1;

		// Walks parents recursively, appending a MappedView per ancestor, so entry 0 is rootView
		// and later entries are outer ancestors.
		int posInList = inspectParentView2(rootView);

		if (_mapOnDecorView)
			indexOfListInChain = updateChain(mv, posInList);
		else
			indexOfListInChain = findDeepestListIndex();

		Fragment fragment = findFragment(activity);

		String text = ViewUtils2.getViewText(new WeakReference<View>(rootView));

		boolean isOnDialog = false;
		// The dialog flag comes from a view tag; an absent tag means not on a dialog.
		if (rootView.getTag(R.id.abbi_CaptureViewsMapperAndTouchListener_onTouch_isOnDialog) != null) {
			isOnDialog = (boolean)rootView.getTag(R.id.abbi_CaptureViewsMapperAndTouchListener_onTouch_isOnDialog);
		}

		description = new ElementDescription(activity, fragment, mappedViews, indexOfListInChain, posInList, text, isOnDialog);
	}

	/**
	 * resolves the position of a view inside its list parent.
	 * @param position original view position
	 * @param current the current processed MappedView
	 * @param group parent/ancestor
	 * @return position, the position found further up for an unidentified list, or -1
	 */
	private int resolvePosition(int position, MappedView current, ViewGroup group) {
		// A popup drop-down keeps the raw position even though its MappedView may not be
		// identified.
		if (group.getClass().toString().contains("DropDownListView"))
			return position;
		if (current.isListType()) {
			if (!current.isIdentified()) {
				// An unidentified list cannot be relocated by id, so the position from a list
				// further up is used instead.
				return inspectParentView2(group);
			} else if (position != -1) {
				return position;
			} else {
				return -1;
			}
		} else {
			return -1;
		}
	}

	/**
	 * Trims the chain when mapping from the decor view: an identified view without a list position
	 * needs only itself; otherwise the chain is cut at the first identified ancestor or after the
	 * deepest list.
	 */
	private int updateChain(MappedView mv, int posInList) {
		boolean hasPosition = posInList != -1 ? true : false;
		if (mv.isIdentified()) {
			if (!hasPosition) {
				mappedViews.clear();
				mappedViews.add(mv);
				return -1;
			} else {
				return findDeepestListIndex();
			}
		} else {
			if (!hasPosition) {
				// Keep the chain only up to the first identified ancestor
				for (int i = 1; i < mappedViews.size(); i++) {
					if (mappedViews.get(i).isIdentified()) {
						// subList keeps indexes 0..i inclusive, so the identified ancestor remains
						// as the search anchor.
						mappedViews = mappedViews.subList(0, i+1);
						break;
					}
				}
				return -1;
			} else {
				return findDeepestListIndex();
			}
		}
	}

	private int inspectParentView2(View childView) {
		ViewParent tempParent = childView.getParent();
		int position = -1;
		if (tempParent instanceof ViewGroup) {
			ViewGroup parent = (ViewGroup)tempParent;

			int indexOfChild = parent.indexOfChild(childView);
			MappedView mv = new MappedView(parent, indexOfChild);
			mappedViews.add(mv);

			if (parent instanceof AdapterView) {
				mv.setListType(MappedView.IT_LISTVIEW);
				position = resolvePosition(((AdapterView) parent).getPositionForView(childView), mv, parent);
			} else if (getRecyclerViewClass().isAssignableFrom(parent.getClass())) {
				try {
					mv.setListType(MappedView.IT_RECYCLERVIEW);
					position = getChildPosition(childView, parent);
					Logger.debug("inspectParentView() position of view inside recycler-adapter: %s", position);
					position = resolvePosition(position, mv, parent);
				} catch (Exception ex) {
					Logger.error("inspectParentView() reflection error: " + ex.getMessage());
					// On reflection failure the view is treated as an ordinary container and the
					// search continues upward.
					position = inspectParentView2(parent);
				}
			} else if(getNavigationViewClass().isAssignableFrom(parent.getClass())) {
				mv.setListType(MappedView.IT_NAVIGATION);
				String className = mappedViews.get(0).getClassName();
				// For navigation items an inner BaselineLayout entry is dropped from the start, so
				// the path begins at the BaselineLayout.
				if(!className.equals("android.support.design.internal.BaselineLayout")) {
					String className1 = mappedViews.get(1).getClassName();
					if(className1.equals("android.support.design.internal.BaselineLayout"))
						mappedViews.remove(0);
				}
				position = parent.indexOfChild(childView);
			} else {
				position = inspectParentView2(parent);
			}
		}
		return position;
	}

	/**
	 * Calls getChildLayoutPosition(View) by reflection; any failure is thrown to the caller.
	 */
	private int getChildPosition(View childView, ViewGroup parent) throws IllegalAccessException, NoSuchMethodException, java.lang.reflect.InvocationTargetException {
		Method getChildPositionMethod = parent.getClass().getMethod("getChildLayoutPosition", new Class[] {View.class});
		return (int)getChildPositionMethod.invoke(parent, childView);
	}

	/**
	 * Searches for the activity's fragment that contains the last mapped view.
	 * If such fragment was found, it will be returned. Otherwise, null is returned instead.
	 * @param activity The current activity instance.
	 * @return Returns the fragment instance or null.
	 */
	private Fragment findFragment(Activity activity) {
		if(activity instanceof FragmentActivity) {
			List<Fragment> frg = ((FragmentActivity)activity).getSupportFragmentManager().getFragments();

			if (frg != null && frg.size() > 0) {
				// The outermost mapped view decides which fragment holds the path; the first
				// fragment whose view contains it wins.
				int iViewIdsList = mappedViews.size() - 1;
				MappedView mappedView = mappedViews.get(iViewIdsList);

				for (int i = 0; i < frg.size(); i++) {
					Fragment fragment = frg.get(i);

					if (fragment != null && fragment.getView() != null && mappedView.findViewInFragment(activity, fragment) != null) {
						return fragment;
					}
				}
			}
		}

		return null;
	}

	/**
	 * Returns the index of the outermost list in the chain, skipping entry 0, and cuts the chain
	 * just after the first identified view above that list so relocation can start from it.
	 */
	private int findDeepestListIndex () {
		int deepestListIndex = -1;
		for (int i = 1; i < mappedViews.size(); i++) {
			MappedView currentMV = mappedViews.get(i);
			if (currentMV.isListType()) {
				deepestListIndex = i;
			} else if (deepestListIndex != -1 && currentMV.isIdentified()) {
				mappedViews = mappedViews.subList(0, i+1);
				break;
			}
		}

		return deepestListIndex;
	}

	public ElementDescription getDescription() {
		return description;
	}
}
