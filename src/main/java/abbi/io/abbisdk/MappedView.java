/*
 * Describes one view of a recorded view path so it can be stored as JSON and found again in a live
 * hierarchy. A descriptor is built from a live view, which decides whether its numeric id reliably
 * identifies it, or from a JSON object using the keys that toJson writes. Lookups through
 * findViewInFragment, findViewInActivity and findInDecorView all end in findViewInView. That
 * method searches by numeric id and by resource entry name and, when the two give different views,
 * chooses with the recorded class name and child index. Callers set the per-instance fromDecorView
 * flag before a lookup to pick the window that is searched.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * MappedView is the json / internal representation of a view, that can be later re-located.
 * as part as a list of such views, it can indicate the path from some recognized id to a mapped view.
 */
public final class MappedView {

	/**
	 * List type codes kept in listType; isListType counts only the first two as lists.
	 */
	static final int IT_LISTVIEW = 10;
	static final int IT_RECYCLERVIEW = 20;
	static final int IT_NAVIGATION = 30;

	/**
	 * Mutable lookup mode that stays in effect for later calls on the same instance; when true,
	 * findViewInFragment searches only the front window.
	 */
	private boolean fromDecorView = false;
	public void setFromDecorView(boolean value) {
		this.fromDecorView = value;
	}

	private int viewId;
	/**
	 * NO_SUSPECT when the id reliably finds this view, otherwise GENERIC_SUSPECT; isIdentified
	 * reads it.
	 */
	private int suspectType;
	private String idName;
	/**
	 * Child index given at creation; -1 from the one-argument constructor means none, and
	 * findViewInView then skips its index check.
	 */
	private int indexOfChild;
	/**
	 * Stays 0 for descriptors built from a view unless setListType is called; JSON without the key
	 * gives -1.
	 */
	private int listType;
	private String className;


	/**
	 * Creates the Mapped view without an index inside its parent.
	 */
	public MappedView(View rootViewifier) { this(rootViewifier, -1); }

	/**
	 * Creates the Mapped view from the passed view
	 */
	public MappedView(View rootViewifier, int indexOfChild) {
		// Get the view's id and verify that searching the root view by this id finds this very view
		viewId = rootViewifier.getId();

		// Counts as identified only if the id is set, a search of the whole root by that id
		// returns this very view rather than another with the same id, and the id exceeds 1000.
		if (viewId != View.NO_ID && findViewInView(rootViewifier.getRootView()) == rootViewifier && viewId > 1000) {
			// there is such id and even the view so its an identified view
			suspectType = MappedView.NO_SUSPECT;
			// Entry name without package or type; an empty string if the lookup fails.
			idName = getResourceName(rootViewifier.getContext(), viewId);
		} else {
			suspectType = MappedView.GENERIC_SUSPECT;
		}

		this.indexOfChild = indexOfChild;

		className = rootViewifier.getClass().getCanonicalName();
	}

	/**
	 * Missing keys fall back to defaults: listType -1, indexOfChild 0, idName "", id NO_ID,
	 * className null.
	 */
	public MappedView(JSONObject jsonObject) {
		this.listType = jsonObject.optInt("listType", -1);
		this.indexOfChild = jsonObject.optInt("indexOfChild", 0);
		this.idName = jsonObject.optString("idName", "");
		this.viewId = jsonObject.optInt("id", View.NO_ID);
		// Without a stored suspectType, any set id counts as identified.
		this.suspectType = jsonObject.optInt("suspectType", this.viewId != View.NO_ID ? MappedView.NO_SUSPECT : MappedView.GENERIC_SUSPECT);
		this.className = jsonObject.optString("viewClassCanonicalName", null);
		Logger.debug("findViewById() initialized MappedView with data: %s", toString());
	}

	/**
	 * Resolves an entry name to an id, first in the app package and then in system resources; a
	 * null name or any exception gives -1, and a name found in neither gives 0.
	 */
	private static int getIdentifierFromName(Context _context, String idName){
		int id=-1;
		try{
			if(idName == null) {
				Logger.debug("resource name returned null. stopping.");
				throw new NullPointerException("ID name is null.");
			}
			Resources resources =_context.getResources();
			String namespace = _context.getPackageName();
			id = resources.getIdentifier(idName, "id", namespace);
			if(id == 0){
				// Look for an Id in the system resources
				id = Resources.getSystem().getIdentifier(idName, "id", _context.getPackageName());
			}
		}catch(Exception e){
			Logger.error( "ERR  getResourceInt , Couldn't find id of resource name");
			return -1;
		}
		return id;
	}

	/**
	 * An empty string is returned when the id has no resource entry or lookup throws.
	 */
	private static String getResourceName(Context context, int viewId){
		String result = "";
		try {
			result = context.getResources().getResourceEntryName(viewId);
		}catch (Exception e){
			Logger.error( "ERR getResourceName ,Couldn't find id of resource name" + e.getLocalizedMessage());
		}
		return result;
	}

	public static List<MappedView> fromJsonArray(JSONArray chainJson) throws JSONException {
		List<MappedView> chainList = new ArrayList<MappedView>();
		for (int i =0; i < chainJson.length(); i++) {
			JSONObject item = chainJson.getJSONObject(i);
			chainList.add(new MappedView(item));
		}
		return chainList;
	}

	public static JSONArray toJsonArray(List<MappedView> chainList) {
		JSONArray chainJson = new JSONArray();
		for (MappedView mv: chainList) {
			chainJson.put(mv.toJson());
		}
		return chainJson;
	}

	/**
	 * Searches the activity's decor view; null when there is no decor view.
	 */
	public View findViewInActivity(Activity activity) {
		View currentView = null;
		View decorView = ViewUtils2.getDecorView(activity);

		if (decorView != null) {
			currentView = findViewInView(decorView);
		}

		return currentView;
	}

	/**
	 * Without fromDecorView, the fragment's own view is searched first, so a view inside that
	 * fragment is chosen over one elsewhere in the activity with the same id; the whole activity
	 * is the fallback.
	 */
	public View findViewInFragment(Activity activity, Fragment fragment) {
		if (activity == null)
			return null;

		View currentView = null;
		if (this.fromDecorView) {
			currentView = findInDecorView();
		} else {
			boolean found = false;
			if (fragment != null && fragment.getView() != null) {
				currentView = findViewInView(fragment.getView());
				if (currentView != null)
					found = true;
			}

			if (!found)
				currentView = findViewInActivity(activity);
		}
		return currentView;
	}

	/**
	 * Looks the view up twice, by numeric id and by resource name, and settles disagreements
	 * below; any exception gives null.
	 */
	public View findViewInView(View decorView) {
		try {
			View viewFromInt = decorView.findViewById(this.viewId);
			View viewFromString = null;

			if (this.idName != null) {
				try {
					//find view by id name
					viewFromString = decorView.findViewById(getIdentifierFromName(decorView.getContext(), this.idName));
				} catch (Exception ex) {
					Logger.debug("ERR findViewById(getResourceInt " + ex.getLocalizedMessage());
				}
			}
			// The numeric lookup is retried in the current activity's decor view, which may differ
			// from the view passed in.
			if (viewFromInt == null) {
				Logger.debug("findViewById()  viewFromInt is null try getDecorView");
				// try again from the current activity's decor view
				Activity activity = SdkCore.getInstance().getCurrentActivity();
				if (activity != null) {
					View rootView = activity.getWindow().peekDecorView();
					if (rootView != null) {
						viewFromInt = rootView.findViewById(this.viewId);
					}
				}
			}
			// Only one lookup succeeded, or both found the same view: use it.
			if (viewFromInt == null) {
				Logger.debug("findViewById() viewFromInt is null.");
				return viewFromString;
			} else if (viewFromString == null) {
				Logger.debug("findViewById() viewFromInt and viewFromString are null.");
				return viewFromInt;
			} else if (viewFromInt == viewFromString) {
				Logger.debug("findViewById() both view options are the same. found view: %s", viewFromString.toString());
				return viewFromInt;
			} else {
				//compare class and return the correct one
				try {

					Class recordedViewClass = Class.forName(this.className);
					if(recordedViewClass != null) {
						boolean viewStringIsMatch  = recordedViewClass.isAssignableFrom(viewFromString.getClass());
						boolean viewIntegerIsMatch = recordedViewClass.isAssignableFrom(viewFromInt.getClass());

						Logger.debug("findViewById() both types of views were found with different view pointers. string-view class: %s, int-view class: %s. recorded view class: %s", viewFromString.getClass().getCanonicalName(), viewFromInt.getClass().getCanonicalName(), this.className);

						if (viewStringIsMatch)
						{
							if (!viewIntegerIsMatch) {
								Logger.debug("findViewById() view-string has the same class, view-int doesn't.");
								return viewFromString;
							}

							Logger.debug("findViewById() both views had the same classes. searching via index");
							// Ties are broken by comparing each view's position in its own parent
							// with the stored index; the name-based view is the default.
							if (this.indexOfChild != -1) {
								if (viewFromString.getParent() instanceof ViewGroup &&
									 (((ViewGroup) viewFromString.getParent()).indexOfChild(viewFromString) == this.indexOfChild)) {
									Logger.debug("findViewById() view-string has the right index of %s", this.indexOfChild);
									return viewFromString;
								}

								if (viewFromInt.getParent() instanceof ViewGroup &&
										(((ViewGroup) viewFromInt.getParent()).indexOfChild(viewFromInt) == this.indexOfChild)) {
									Logger.debug("findViewById() view-int has the right index of", this.indexOfChild);
									return viewFromInt;
								}
							} else {
								return viewFromString;
							}

							Logger.debug("findViewById() no view had the right index. returning default view-string.");
							return viewFromString;
						} else {
							if (viewIntegerIsMatch) {
								Logger.debug("findViewById() view-int has the right class.");
								return viewFromInt;
							} else {
								Logger.debug("findViewById() both views have the wrong type of class. returning view-string");
								return viewFromString;
							}
						}
					}
				} catch(Exception ex) {
					Logger.error("Failed to get proper view in findViewById#1. error: %s", ex.getMessage());
					return viewFromString;
				}
				return null;
			}
		} catch(Exception ex) {
			Logger.error("Failed to get proper view in findViewById#2. error: %s", ex.getMessage());
			return null;
		}
	}

	/**
	 * Writes the same keys the JSON constructor reads, so a descriptor survives a round trip
	 * except for fromDecorView.
	 */
	public JSONObject toJson() {
		JSONObject result = new JSONObject();
		try {
			result.put("suspectType", suspectType);
			result.put("listType", listType);
			result.put("indexOfChild", indexOfChild);
			result.put("idName", idName);
			result.put("id", viewId);
			result.put("viewClassCanonicalName", className);
		} catch (Exception ex) {
			Logger.error("failed to create json object " + ex.getMessage());
		}
		return result;
	}
	public boolean matchesId(int id) {return id == this.viewId;}

	@Override
	public String toString() {
		return "MappedView{" +
				"type=" + suspectType +
				", listType=" + listType +
				", indexOfChild=" + indexOfChild +
				", id=" + viewId +
				", idName='" + idName + '\'' +
				", className='" + className + '\'' +
				'}';
	}

	public View findInDecorView() {
		View decorView = ViewUtils2.getFrontRootView();
		View currentView = null;
		if (!ViewUtils2.hasFrontmostView() || decorView == null) {
			return null;
		}

		currentView = findViewInView(decorView);

		return currentView;
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}

	public void setListType(int listType) {
		this.listType = listType;
	}

	/**
	 * Child indices are compared only when both are set (not -1) and this entry is not a list, so
	 * list entries and index-less entries match at any position.
	 */
	@Override
	public boolean equals(Object other) {
		if (!(other instanceof MappedView)) {
			return false;
		}

		MappedView otherMV = (MappedView)other;

		if (otherMV.viewId != this.viewId ||
			otherMV.suspectType != this.suspectType ||
			otherMV.listType != this.listType ||
			(this.indexOfChild != otherMV.indexOfChild && otherMV.indexOfChild != -1 && this.indexOfChild != -1 && !isListType()) ||
			(idName == null ? otherMV.idName != null : !idName.equals(otherMV.idName)) ||
			(className == null ? otherMV.className != null : !className.equals(otherMV.className))) {
			return false;
		}

		return true;
	}

	/**
	 * True only for descriptors whose id lookup proved reliable when they were created or whose
	 * stored suspectType says so.
	 */
	public final boolean isIdentified() { return this.suspectType == MappedView.NO_SUSPECT; }

	public final boolean isListType() { return this.listType == MappedView.IT_RECYCLERVIEW || this.listType == MappedView.IT_LISTVIEW; }

	public int getListType() { return this.listType; }

	public int getIndexOfChild() { return this.indexOfChild; }

	public String getClassName() { return this.className; }

	public final static int NO_SUSPECT = 0;

	public final static int GENERIC_SUSPECT = 1;

}
