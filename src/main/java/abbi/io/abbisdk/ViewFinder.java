/*
 * Finds a recorded UI element in the live Android view hierarchy and can check whether it is
 * visible and scroll its containers toward it. findView checks the activity and picks a strategy
 * by the description's version: version 1 goes to JsonViewFinder and version 2 to findElement.
 * findElement tries, in order, an optional list container, the accessibility id, the view id plus
 * recorded path, class and text, and finally the recorded path alone. findElementAsync first
 * resolves the request through WebViewBridge, then runs findView on the current activity and
 * judges visibility from the returned frame. Scroll work is posted to the main looper, and the
 * shared static scrollPending flag skips a new adapter or ancestor scroll while one is still
 * queued.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Helper class to find views
 */
public class ViewFinder {

    /**
     * Shared by findInAdapter, scrollParentsToView and scrollToChild. It is set before a scroll is
     * posted and cleared by the posted runnable, or cleared at once when no scroll starts, so a
     * request made while one is queued is dropped rather than stacked.
     */
    private static boolean scrollPending = false;

    /**
     * Version 2 lookup. It runs the strategies in a fixed order and returns at the first success.
     * When enabled, the accessibility-id strategy is final and never falls through. Returns null
     * when no strategy matches, when the front root view or the description is missing, or when
     * any exception escapes, because the outer catch swallows it.
     */
    private static FindResult findElement(final CampaignItem request, boolean scroll){
        ElementDescription elementDescription;
        ScreenRules criteria;

        try{
            Logger.debug("FE: using V2 with desc: " + request);
            // Held weakly so the search does not keep the hierarchy alive; each strategy re-checks
            // root.get() and returns null once it has been cleared.
            WeakReference<View> root = new WeakReference<View>(ViewUtils2.getFrontRootView());
            if (root.get() != null && request.getData() != null) {

                elementDescription = request.getData();
                criteria = request.getFlags();
                View finalElement = null;

                final String text = elementDescription.getText();

                // Criteria Flags
                ScreenRules.NativeMatchRule result = null;
                try {
                    AppDefinition settings = SdkCore.getInstance().getConfig();
                    // NativeMatchRule.merge combines the app-wide feature flags with the item's
                    // own flags. If reading either throws, result stays null and every flag below
                    // keeps its default of false: id and class checks stay on, text is compared,
                    // and no regex is used.
                    result = ScreenRules.NativeMatchRule.merge(
                            settings != null && settings.getFeatureFlags() != null
                                    ? settings.getFeatureFlags().getNative() : null,
                            criteria != null ? criteria.getNative() : null);
                } catch (Exception e) {
                    Logger.error(e.getMessage());
                }

                boolean matchId = false, matchAccessibilityId = false, matchAlt = false,
                        matchType = false, matchXPath = false;
                String matchTextRegex = null;

                // The local names differ from the getters they read: matchId holds the ignore-id
                // flag, matchAlt the ignore-text flag and matchType the ignore-class-name flag, so
                // true means skip that check. An empty regex is stored as null, and text is then
                // compared for equality instead.
                if (result != null) {
                    matchXPath = result.isEnableXpathDiff();
                    matchId = result.isIgnoreId();
                    matchAccessibilityId = result.isMatchAccessibilityId();
                    matchAlt = result.isIgnoreText();
                    matchType = result.isIgnoreClassName();
                    matchTextRegex = TextUtils.isEmpty(result.getTextMatchRegex()) ? null : result.getTextMatchRegex();
                }

                // For an element recorded inside a list, the list container is found first by a
                // recursive call on its own description with no flags, and then the item at the
                // recorded position. The search root then narrows to that item. If the container
                // itself is not found, the search continues from the front root unchanged.
                if (elementDescription.getListDesc() != null) {
                    FindResult content = findElement(
                            new CampaignItem(elementDescription.getListDesc(), null), scroll);
                    if (content != null && content.getView() != null) {
                        finalElement = findInGroup((ViewGroup) content.getView(),
                                elementDescription.getViewPositionInList(), elementDescription.getText(), criteria, scroll);
                        // A container with no item at that position ends the search; before
                        // returning null, findInGroup may have queued a scroll toward that
                        // position.
                        if (finalElement == null)
                            return null;
                        root = new WeakReference<View>(finalElement);
                    }
                }

                // Accessibility ID
                if (matchAccessibilityId) {
                    Logger.debug("FE: Trying to find by accessibility id..");

                    // Only descendants of root are searched, not root itself. Every outcome here
                    // returns, so an empty accessibility id or a miss yields null without trying
                    // the other strategies.
                    if (!TextUtils.isEmpty(elementDescription.getAccessibilityId())) {
                        if (root.get() == null)
                            return null;
                        else {
                            View el = findByContentDescription(root, elementDescription.getAccessibilityId());
                            if (el != null) {
                                Logger.debug("FE: Found by accessibility id!");
                                return new FindResult(el, request);
                            }
                        }
                    }
                    Logger.debug("FE: Failed to find by accessibility id");

                    return null;
                }

                // By ID
                if (!matchId) {
                    Logger.debug("FE: Trying to find by id..");

                    View currentView = null;
                    int currentViewId = -1;

                    // An id of -1 means no id was recorded; then only the path-based lookup below
                    // can supply a view.
                    if (elementDescription.getId() != -1) {
                        currentViewId = elementDescription.getId();
                        if (root.get() == null)
                            return null;
                        else
                            currentView = root.get().findViewById(currentViewId);
                    }


                    // At least two path nodes are needed, because the last node is the target
                    // itself and the walk starts from its nearest ancestor.
                    if (elementDescription.getXpath() != null
                            && elementDescription.getXpath().getNodes() != null
                            && elementDescription.getXpath().getNodes().size() > 1) {

                        try {

                            List<NodeInfo> pathNodes = elementDescription.getXpath().getNodes();
                            List<Integer> pathChildIndices = elementDescription.getXpath().getIndexPath();

                            // Walk from the deepest node with an id down the recorded child indices
                            for (int z = pathNodes.size() - 2; z >= 0; z--) {

                                // Example: with nodes A, B, C, T, where B is the deepest ancestor
                                // carrying an id, z is 1. B is found by id, and the loop below
                                // follows the child indices at positions 2 and 3 of a four-entry
                                // index path to reach T.
                                NodeInfo pathNode = pathNodes.get(z);
                                int pathNodeId = pathNode.getId();
                                if (pathNodeId != -1) {
                                    if (root.get() == null)
                                        return null;

                                    View v = root.get().findViewById(pathNodeId);
                                    // A step from a view that is not a ViewGroup leaves v
                                    // unchanged. getChildAt returns null for an out-of-range
                                    // index, so v ends as null when the recorded indices no longer
                                    // fit the layout.
                                    for (int i = z + 1; i < pathChildIndices.size(); ++i) {
                                        if (v instanceof ViewGroup)
                                            v = ((ViewGroup) v).getChildAt(pathChildIndices.get(i));
                                    }
                                    if (v != null) {
                                        // The path result replaces the direct id lookup only when
                                        // nothing was found by id, or when both views carry the
                                        // same id. This lets the path choose among several views
                                        // sharing that id.
                                        if (currentView == null || v.getId() == currentView.getId()) {
                                            currentViewId = pathNodeId;
                                            currentView = v;
                                        }
                                    }
                                    // Only the deepest ancestor with an id is tried; a miss there
                                    // is not retried higher up the path.
                                    break;
                                }
                            }
                        } catch (Exception e) {
                            Logger.error(e.getMessage());
                        }
                    }

                    // Match Id & Match class name
                    if (currentViewId != -1 && currentView != null &&
                            (matchType || (ViewUtils2.getClassName(currentView.getClass()) != null &&
                                    ViewUtils2.getClassName(currentView.getClass())
                                            .equalsIgnoreCase(elementDescription.getClassName())))) {

                        // Match text
                        if (matchTextRegex == null ||
                                matchesRegex(matchTextRegex, ViewUtils2.getViewText(new WeakReference<View>(currentView)))) {
                            // Reached when a view was found, its class name equals the recorded
                            // one ignoring case (unless class names are ignored), and the regex,
                            // if set, fully matches its text.
                            Logger.debug("FE: Found by id!");
                            return new FindResult(currentView, request);
                        }
                    }
                }

                // By Type
                Logger.debug("FE: Trying to find by type..");

                ArrayList<WeakReference<View>> resultViews = new ArrayList<WeakReference<View>>();
                List<WeakReference<View>> candidateViews = null;

                if (root.get() == null)
                    return null;
                // With class names ignored, every view under root, root included, is a candidate;
                // otherwise only views whose class name equals the recorded one exactly.
                if (matchType)
                    candidateViews = collectMatchingViews(root, null);
                else
                    candidateViews = collectMatchingViews(root, elementDescription.getClassName());

                // Without a regex, a candidate needs text equal to the recorded text, so a
                // recorded null text matches nothing here. With ignore-text set, every candidate
                // passes.
                if (!matchAlt) {
                    for (WeakReference<View> candidateViewContainer : candidateViews) {
                        String currentViewText = ViewUtils2.getViewText(candidateViewContainer);

                        if (matchTextRegex != null) {
                            if (matchesRegex(matchTextRegex, currentViewText))
                                resultViews.add(candidateViewContainer);

                        } else {
                            if (text != null && text.equals(currentViewText))
                                resultViews.add(candidateViewContainer);
                        }
                    }
                } else {
                    resultViews.addAll(candidateViews);
                }

                // Match type and parameters, one element only
                if (resultViews.size() == 1) {
                    // A single match is accepted without comparing paths.
                    Logger.debug("FE: Found by type, one element: " + resultViews.get(0));
                    return new FindResult(resultViews.get(0).get(), request);

                } else if (resultViews.size() > 1 && elementDescription.getXpath() != null) {

                    // Several matches are told apart by comparing each one's rebuilt path with the
                    // recorded path. With several matches and no recorded path, this step and the
                    // path lookup below are both skipped, so null is returned.
                    Logger.debug("FE: Found by type number of elements: " + resultViews);

                    View closestView = null;
                    int currentEditDistance = -1;
                    String requestSelectorStr = elementDescription.getXpath().toPathString();


                    for (WeakReference<View> resultView : resultViews) {
                        if (resultView.get() == null)
                            continue;

                        // Selector match
                        NodePath currentSelector = XPathFinder.buildXPath(resultView.get());
                        currentSelector.setMatchIndex(matchType);

                        // With path differences allowed, the candidate whose path string has the
                        // smallest edit distance wins. Only candidates within 5 levels of the
                        // recorded depth, with a positive size, shown and VISIBLE, take part.
                        // Because the test is <=, a later candidate wins a tie. Example: distances
                        // 4, 2, 2 in that order pick the third view.
                        if (matchXPath) {
                            if (Math.abs(currentSelector.getDepth() - elementDescription.getXpath().getDepth()) > 5)
                                continue;

                            if (resultView.get() != null
                                    && resultView.get().getWidth() <= 0)
                                continue;
                            if (resultView.get().getHeight() <= 0)
                                continue;
                            if (!resultView.get().isShown())
                                continue;
                            if (resultView.get().getVisibility() != View.VISIBLE)
                                continue;
                            int distance = editDistance(currentSelector.toPathString(), requestSelectorStr);
                            if (currentEditDistance == -1 || distance <= currentEditDistance) {
                                closestView = resultView.get();
                                currentEditDistance = distance;
                            }

                        } else {
                            // Otherwise the first candidate whose rebuilt path equals the recorded
                            // one is returned; if none does, the path lookup below runs.
                            if (currentSelector.equals(elementDescription.getXpath())) {
                                Logger.debug("FE: Found by type with matching xPath");
                                return new FindResult(resultView.get(), request);
                            }
                        }
                    }

                    // If every candidate was filtered out, closestView is null and the path lookup
                    // below still runs.
                    if (matchXPath && closestView != null)
                        return new FindResult(closestView, request);
                }

                // By xPath
                Logger.debug("FE: Trying to find by xPath..");

                // Last resort: resolve the recorded path directly from root, ignoring types when
                // class names are ignored. The view is accepted if text is ignored, the regex
                // fully matches, or the texts are equal, with both null counting as equal.
                if (elementDescription.getXpath() != null) {

                    if (root.get() == null)
                        return null;

                    View currentView = null;
                    if (matchType)
                        currentView = XPathFinder.findByXPathIgnoringType(root.get(), elementDescription.getXpath());
                    else
                        currentView = XPathFinder.findByXPath(root.get(), elementDescription.getXpath());

                    if (currentView != null) {
                        if (matchAlt) {
                            Logger.debug("FE: Found by xPath with ignore text");
                            return new FindResult(currentView, request);
                        }

                        String currentViewText = ViewUtils2.getViewText(new WeakReference<View>(currentView));

                        if (matchTextRegex != null && matchesRegex(matchTextRegex, currentViewText)) {
                            Logger.debug("FE: Found by xPath with matching text: " + matchTextRegex);
                            return new FindResult(currentView, request);
                        }

                        if ((currentViewText == null && text == null) || (text != null && text.equals(currentViewText))) {
                            Logger.debug("FE: Found by xPath with identical text: " + text);
                            return new FindResult(currentView, request);
                        }
                    }
                }
            }

        } catch (Exception e) {
            Logger.error(e.getMessage());
        }

        return null;
    }

    /**
     * Public entry point. Returns null for a missing or finishing activity, missing data, an
     * unknown version or any exception. A version 1 lookup always yields a FindResult, which may
     * hold a null view. Visibility is computed only when check is true and a view was found. In
     * that case, when scroll is true, a scroll toward a hidden view may start as a side effect.
     */
    public static FindResult findView(WeakReference<Activity> activity, final CampaignItem request, final boolean scroll, boolean check) {

        final FindResult result;

        // check activity before
        try {
            // Check activity
            if (activity == null || activity.get() == null || activity.get().isFinishing())
                return null;

            // Start looking
            if (request.getData() != null) {
                if (request.getData().getVersion() == 1) {
                    JsonViewFinder finder = new JsonViewFinder(activity.get(), request, scroll);
                    View elementFound = finder.getFoundView();
                    result = new FindResult(elementFound, request);

                } else if (request.getData().getVersion() == 2) {
                    result = findElement(request,scroll);

                } else {
                    result = null;
                }

            } else {
                result = null;
            }

        } catch (Exception e) {
            Logger.logException(e);
            return null;
        }

        // check activity after
        try {

            // Check visibility
            if (activity.get() != null && !activity.get().isFinishing()
                    && check && result != null && result.getView() != null)
                result.setVisible(isViewVisible(result.getView(), scroll));

            return result;

        } catch (Exception e) {
            Logger.logException(e);
            return null;
        }
    }

    /**
     * Helper method to find a view in a Recycler view
     *
     * @param recycler     - recycler view
     * @param index        - index of view
     * @param text         - optional alt text of view
     * @param flags        - optional flags to ignore
     * @param shouldScroll - boolean to determine if the list needs to scroll to the view
     * @return - view found in a recycler view
     */
    private static View findInRecycler(final RecyclerView recycler, final int index, String text, ScreenRules flags, final boolean shouldScroll) {

        try {
            View v = null;
            try {
                // Maps the adapter position to an attached item view; the holder is null when that
                // item is not laid out. If the call throws, index is used as a position among the
                // attached children instead.
                RecyclerView.ViewHolder holder = recycler.findViewHolderForAdapterPosition(index);
                if (holder != null)
                    v = holder.itemView;
            } catch (Throwable ignored) {
                if (index < recycler.getChildCount())
                    v = recycler.getChildAt(index);
            }

            // matchText holds the ignore-text flag. When text is not ignored and the item at index
            // lacks the recorded text, any child of the recycler that contains it is used instead,
            // so a row that moved to another position can still be returned.
            boolean matchText = flags != null && flags.getNative() != null && flags.getNative().isIgnoreText();
            if (!matchText && !TextUtils.isEmpty(text) && !ViewUtils2.containsText(v, text)) {
                View verificationView = ViewUtils2.findChildWithText(text, recycler);
                if (verificationView != null)
                    v = verificationView;
            }
            if (v != null)
                return v;

            // No view at that position: a smooth scroll is requested and this call returns null.
            // Unlike the adapter case, this scroll is not guarded by scrollPending.
            if (shouldScroll)
                scrollRecyclerTo(recycler, index);

        } catch (Exception e) {
            Logger.error("Error while trying to access RecyclerView via Reflection. error: %s", e.getMessage());
        }

        return null;
    }

    /**
     * Helper method to find a view in a ViewGroup or a RecyclerView
     *
     * @param viewGroup    - viewGroup to search from
     * @param index        - index of view
     * @param text         - optional alt text of view
     * @param flags        - optional flags to ignore
     * @param shouldScroll - boolean to determine if the list needs to scroll to the view
     * @return - view found in the viewGroup or RecyclerView
     */
    private static View findInGroup(ViewGroup viewGroup, int index, String text, ScreenRules flags, boolean shouldScroll) {

        // Find in Adapter
        if (viewGroup instanceof AdapterView) {
            return findInAdapter((AdapterView) viewGroup, index, text, flags, shouldScroll);
        }
        // Find in RecyclerView
        else if (viewGroup instanceof RecyclerView || ViewUtils2.isRecyclerView(viewGroup)) {
            return findInRecycler(((RecyclerView) viewGroup), index, text, flags, shouldScroll);
        }

        // Any other container type yields null, which makes findElement give up on the list item.
        return null;
    }

    /**
     * Applies the same text check as findInRecycler, then two fallbacks. The first is the selected
     * view when the selection is at index. Otherwise, one guarded scroll toward index is posted to
     * the main thread, and null is returned while it is pending.
     */
    private static View findInAdapter(final AdapterView adapter, final int index, String text, ScreenRules flags, boolean shouldScroll) {

        // Get adapter item
        View v = ViewUtils2.getAdapterChildView(index, adapter);

        boolean ignoreText = flags != null && flags.getNative() != null && flags.getNative().isIgnoreText();
        if (!ignoreText && !TextUtils.isEmpty(text) && !ViewUtils2.containsText(v, text)) {
            View verificationView = ViewUtils2.findChildWithText(text, adapter);
            if (verificationView != null)
                v = verificationView;
        }
        if (v != null)
            return v;

        // By selection
        if (adapter.getSelectedItemPosition() == index)
            return adapter.getSelectedView();

        // While the guard is held, a new scroll request is dropped and the method simply returns
        // null.
        if (!scrollPending && shouldScroll) {
            scrollPending = true;
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // AbsListView subclasses such as ListView and GridView support smooth
                    // scrolling; other adapter views only take a selection.
                    if (adapter instanceof AbsListView) {
                        ((AbsListView) adapter).smoothScrollToPosition(index);
                    } else {
                        adapter.setSelection(index);
                    }
                    // Releases the guard once the scroll call has been made, not when the scroll
                    // animation ends.
                    scrollPending = false;
                }
            });
        }

        return null;
    }

    /**
     * Looks up AppBarLayout by name, first in the support design package and then in the material
     * package, so neither is needed at compile time. Returns the first direct child of parent that
     * is an instance. Returns null when neither class loads, parent is null or no child matches.
     */
    private static Object findAppBarLayout(ViewGroup parent) {
        Class appBarClass = null;
        try{ appBarClass = Class.forName("android.support.design.widget.AppBarLayout");} catch ( Throwable ignored ) { };
        if (appBarClass == null)
            try{ appBarClass = Class.forName("com.google.android.material.appbar.AppBarLayout");} catch ( Throwable ignored ) { };

        if (appBarClass == null || parent == null)
            return null;

        try {
            for(int i = 0; i < parent.getChildCount(); i++) {
                Object child = parent.getChildAt(i);
                if (appBarClass.isInstance(child))
                    return child;
            }
        }catch (Throwable e){

            Logger.error(e.getMessage());
            return null;
        }

        return null;
    }

    /**
     * Get Matching Views Helper
     *
     * @param parentContainer - view to search from
     * @param className       - class name to match, or null to match any view
     * @return - list of matching views
     */
    private static List<WeakReference<View>> collectMatchingViews(WeakReference<View> parentContainer, String className) {
        List<WeakReference<View>> ret = new ArrayList<WeakReference<View>>();

        if(parentContainer.get() == null)//Guard
            return ret;

        try {
            // Pre-order walk: each container is added before its children, so results follow
            // layout order.
            if (matchesClassName(parentContainer.get(), className))
                ret.add(parentContainer);

            // A root that is not a ViewGroup makes this cast throw; the catch logs it, and the
            // list then holds just the root if it matched.
            int childCount = ((ViewGroup) parentContainer.get()).getChildCount();
            // The weak reference is re-checked on each pass, so a cleared root stops the walk.
            for (int i = 0; i < childCount && parentContainer.get() != null; i++) {
                View v = ((ViewGroup) parentContainer.get()).getChildAt(i);
                if (v instanceof ViewGroup)
                    ret.addAll(collectMatchingViews(new WeakReference<View>(v), className));
                else {
                    if (matchesClassName(v, className))
                        ret.add(new WeakReference<View>(v));
                }
            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }

        return ret;
    }

    /**
     * Asynchronously resolves the request through the request manager, then looks up the element
     * in the current activity and reports the result (or null) to the callback.
     *
     * @param findRequest - find request to resolve
     */
    public static void findElementAsync(final CampaignItem findRequest, final boolean scroll, final FindCallback callback) {
        // The request id must parse as a long; otherwise NumberFormatException is thrown from this
        // call before any callback runs. Every path through the two callback methods reports once
        // to the callback, when one is given.
        WebViewBridge.getInstance().findElement(Long.parseLong(findRequest.getId()), findRequest, scroll, new WebViewBridge.ElementCallback() {
            @Override
            public void onElementFound(CampaignItem request) {
                try {
                    if (request == null) {
                        if (callback != null)
                            callback.onResult(null);

                        return;
                    }

                    // Data properties
                    ElementInfo elementBounds = null;
                    if (request.getData() != null)
                        elementBounds = request.getData().getWebElemDesc();

                    // Without a web element description there is no frame to judge, so the result
                    // is null.
                    if (elementBounds == null) {
                        if (callback != null)
                            callback.onResult(null);

                        return;
                    }

                    // Recreate data, check for visiblity
                    Point viewScreenSize = ViewUtils2.getScreenSize();
                    RectF bounds = elementBounds.getFrame();
                    RectF screenBounds = new RectF(0f, 0f, viewScreenSize.x, viewScreenSize.y);
                    // RectF.intersect replaces screenBounds with the overlap when it returns true.
                    // The second call then intersects that overlap with bounds and again returns
                    // true. So visible means the element overlaps the screen and its on-screen
                    // part covers at least 10% of its area. Example: a 100x100 element with 5x100
                    // on screen covers 500, under the 1000 needed, so it is not visible.
                    boolean visible = screenBounds.intersect(bounds) && (!screenBounds.intersect(bounds)
                            || (screenBounds.width() * screenBounds.height() >= bounds.width() * bounds.height() * .1));

                    // Update Element Description Bounds
                    ElementDescription desc = request.getData();
                    if (desc != null)
                        desc.setWebElemDesc(elementBounds);
                    // check is false, so findView runs no visibility test or scroll of its own.
                    // The visible flag instead combines the web frame test with a visibility value
                    // of zero on the element info.
                    FindResult result = findView(new WeakReference<Activity>(SdkCore.getInstance().getCurrentActivity()), request,
                            scroll, false);
                    if (result != null)
                        result.setVisible(elementBounds.getVisibility() == 0 && visible);

                    if (callback != null)
                        callback.onResult(result);

                } catch (Exception e) {
                    Logger.error(e.toString());
                    if (callback != null)
                        callback.onResult(null);
                }
            }

            @Override
            public void onNoElement() {
                if (callback != null)
                    callback.onResult(null);
            }
        });
    }

    /**
     * Helper to smooth scroll a RecyclerView to a given position
     *
     * @param recycler   - recycler view to scroll
     * @param scrollToId - node to scroll to, by adapter index
     */
    private static void scrollRecyclerTo(final RecyclerView recycler, final int scrollToId) {

        // Scroll recycler
        try {
            recycler.smoothScrollToPosition(scrollToId);

        } catch (Throwable e) {
            Logger.error(e.getMessage());
        }
    }

    /**
     * Walks up from the view to the first scrollable ancestor and asks it to bring the view into
     * view; returns at once if a scroll is already pending. After a scroll starts, scrollPending
     * stays true until the runnable posted by scrollToChild clears it. When there is no scrollable
     * ancestor, or on error, it is cleared here.
     */
    private static void scrollParentsToView(View rootView) {
        if (scrollPending)
            return;
        scrollPending = true;

        try {
            ViewParent parent = rootView.getParent();
            // CoordinatorLayout is looked up by name in the support and androidx packages; either
            // may be absent.
            Class coordinatorLayoutClass = null;
            try{ coordinatorLayoutClass = Class.forName("android.support.design.widget.CoordinatorLayout");} catch ( Throwable ignored ) { };
            if (coordinatorLayoutClass == null)
                try{ coordinatorLayoutClass = Class.forName("androidx.coordinatorlayout.widget.CoordinatorLayout");} catch ( Throwable ignored ) { };

            while (parent != null) {
                boolean scrolledToView = false;

                if (parent instanceof ScrollView || parent instanceof HorizontalScrollView) {

                    scrollToChild((ViewGroup) parent, rootView);
                    scrolledToView = true;
                }

                // The androidx NestedScrollView is matched by canonical name because only the
                // support class is imported. Nested scroll views go through
                // handleCoordinatorScroll so an enclosing app bar can be collapsed first.
                if (parent instanceof NestedScrollView || parent.getClass().getCanonicalName().equals("androidx.core.widget.NestedScrollView")) {

                    handleCoordinatorScroll((View) parent, rootView);
                    scrolledToView = true;
                }

                if (!scrolledToView && coordinatorLayoutClass != null && coordinatorLayoutClass.isInstance(parent)) {

                    findAppBarLayout((ViewGroup) parent);
                }

                // Only the nearest scrollable ancestor is scrolled; outer ones are left alone.
                if (scrolledToView)
                    return;

                parent = parent.getParent();
            }

            // No scrollable parent, nothing pending
            scrollPending = false;
        } catch (Throwable e) {
            Logger.error(e.getMessage());
            scrollPending = false;
        }
    }

    /**
     * Collapses the app bar of the nearest enclosing CoordinatorLayout, when that layout has one
     * as a direct child, then scrolls the nested scroll view to the child. With no
     * CoordinatorLayout class on the classpath, it only scrolls.
     */
    private static void handleCoordinatorScroll(View scrollableParent, View childView) {
        Class coordinatorLayoutClass = null;
        try{ coordinatorLayoutClass = Class.forName("android.support.design.widget.CoordinatorLayout");} catch ( Throwable ignored ) { };
        if (coordinatorLayoutClass == null)
            try{ coordinatorLayoutClass = Class.forName("androidx.coordinatorlayout.widget.CoordinatorLayout");} catch ( Throwable ignored ) { };

        if (coordinatorLayoutClass == null) {
            scrollToChild((ViewGroup) scrollableParent, childView);
            return;
        }

        try {
            // The search starts at the scroll view's parent and stops at the first
            // CoordinatorLayout. If it reaches the top of the hierarchy, currentCoordinator is
            // left null.
            ViewParent currentCoordinator = scrollableParent.getParent();

            while (currentCoordinator != null) {

                if (coordinatorLayoutClass.isInstance(currentCoordinator))
                    break;
                else
                    currentCoordinator = currentCoordinator.getParent();
            }

            Object appBarLayout = null;
            if (currentCoordinator != null)
                appBarLayout = findAppBarLayout((ViewGroup) currentCoordinator);

            if (appBarLayout != null)
                collapseAppBarReflect(scrollableParent, appBarLayout, currentCoordinator);

            // The collapse is posted before the scroll, and both run on the main looper in the
            // order posted.
            scrollToChild((ViewGroup) scrollableParent, childView);

        } catch (Throwable e) {
            Logger.error(e.getMessage());
            return;
        }
    }

    /**
     * Forward a simulated nested pre-scroll to the app bar's behavior using reflection,
     * so the app bar collapses
     */
    private static void collapseAppBarReflect(final View scrollableParent, final Object appBarLayout, final Object coordinatorLayout) {

        Class appBarClass = null;

        try{

            // AppBarLayout is loaded by name again because the passed object is only typed as
            // Object.
            try{ appBarClass = Class.forName("android.support.design.widget.AppBarLayout");} catch ( Throwable ignored ) { };
            if (appBarClass == null)
                try{ appBarClass = Class.forName("com.google.android.material.appbar.AppBarLayout");} catch ( Throwable ignored ) { };

            if (appBarClass == null)
                return;

            if (appBarLayout == null || coordinatorLayout == null || !appBarClass.isInstance(appBarLayout))
                return;

            // Each step is found reflectively: the layout params, then their behavior, then
            // onNestedPreScroll on the behavior's runtime class. getMethod matches parameter types
            // exactly, and the first type given is the coordinator's runtime class. Any lookup
            // failure lands in the outer catch, and nothing is posted.
            Method getLayoutParams = appBarLayout.getClass().getMethod("getLayoutParams");
            getLayoutParams.setAccessible(true);
            final Object layoutParams = getLayoutParams.invoke(appBarLayout);

            if (layoutParams != null) {
                Method getBehavior = layoutParams.getClass().getMethod("getBehavior");
                getBehavior.setAccessible(true);
                final Object behavior = getBehavior.invoke(layoutParams);

                if (behavior != null) {
                    Method onNestedPreScroll = behavior.getClass().getMethod("onNestedPreScroll",
                            coordinatorLayout.getClass(), View.class, View.class, int.class, int.class, int[].class);

                    onNestedPreScroll.setAccessible(true);

                    final Method finalOnNestedPreScroll = onNestedPreScroll;
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {

                                // Arguments are the coordinator, the app bar as the child, the
                                // scroll view as the target, dx 0, dy 1000 and a fresh two-int
                                // consumed array. This runs later on the main thread, so failures
                                // there are only logged.
                                finalOnNestedPreScroll.invoke(behavior, coordinatorLayout, appBarLayout,
                                        scrollableParent, 0, 1000, new int[2]);
                            } catch (Throwable e) {
                                Logger.debug("handleAppBarLayoutCollapseUsingReflection Exception: " + e);
                            }
                        }
                    });
                }
            }
        }catch (Exception e){
            Logger.debug("handleAppBarLayoutCollapseUsingReflection Exception: " + e);
        }
    }

    /**
     * Scroll in a scroll view to a given child
     *
     * @param scrollView - the scroll view to scroll in
     * @param child      - the child to search for and scroll to
     */
    private static void scrollToChild(final ViewGroup scrollView, final View child) {
        // Posted to the main thread because view scrolling must run there. scrollPending is
        // cleared at the end whatever happened, which releases the guard set by
        // scrollParentsToView.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {

                try {
                    if (scrollView instanceof ScrollView || scrollView instanceof HorizontalScrollView)
                        try {
                            // requestChildFocus makes a ScrollView or HorizontalScrollView scroll
                            // the child into view; if it throws, the view scrolls vertically to
                            // the child's accumulated offset instead.
                            scrollView.requestChildFocus(child, child);

                        } catch (Exception e) {
                            scrollView.scrollTo(0, offsetFromParent(scrollView, child).y);
                        }
                    else if (scrollView instanceof NestedScrollView || scrollView.getClass().getCanonicalName().equals("androidx.core.widget.NestedScrollView"))
                        scrollView.scrollTo(0, offsetFromParent(scrollView, child).y);

                } catch (Exception e) {
                    Logger.error(e.getMessage());
                }

                scrollPending = false;
            }
        });
    }

    /**
     * Determine offset of a view element from a given parent
     *
     * @param parent the given parent
     * @param child  a view that is a child of the given parent
     * @return Point offset of the child from the parent, in pixels
     */
    private static Point offsetFromParent(ViewGroup parent, View child) {
        // Starts from the child's position in its own parent and adds the left and top of each
        // ancestor below parent. Example: a child at top 40 inside a layout at top 200, which sits
        // directly in parent, gives y 240. If parent is not an ancestor, the walk fails at a null
        // or non-ViewGroup parent, and the partial sum is returned after logging.
        Point offset = new Point(child.getLeft(), child.getTop());
        try {

            ViewGroup currentParent = (ViewGroup) child.getParent();

            while (!currentParent.equals(parent)) {
                offset.x += currentParent.getLeft();
                offset.y += currentParent.getTop();
                currentParent = (ViewGroup) currentParent.getParent();
            }

        } catch (Exception e) {
            Logger.error(e.getMessage());
        }

        return offset;
    }

    /**
     * Checks if a class matches the name provided
     */
    private static boolean matchesClassName(View view, String className) {
        // A null className matches any view; otherwise the comparison is exact and case-sensitive.
        return className == null || (ViewUtils2.getClassName(view.getClass()) != null
                && ViewUtils2.getClassName(view.getClass()).equals(className));
    }

    /**
     * Is {@link View} visible
     *
     * @param view         - view to check
     * @param shouldScroll - scroll the view's parents towards it when it is not visible
     * @return boolean - is visible
     */
    private static boolean isViewVisible(View view, boolean shouldScroll) {


        // Returns true only when the view has a positive size, is VISIBLE, is not clipped by more
        // than 30% in width or height, and is topmost at its spot. In every other case it returns
        // false, first starting a scroll of its ancestors toward the view when shouldScroll is
        // set.
        try {

            // Basic allocation check
            if (view == null || view.getWidth() <= 0 || view.getHeight() <= 0 || view.getVisibility() != View.VISIBLE)
                return false;

            Rect visibility = new Rect();
            View rootView = view.getRootView();

            // Visible rect
            boolean shouldCheckTopMost = ViewUtils2.hasFrontmostView();
            boolean visible = true;
            Point viewScreenSize = ViewUtils2.getDisplaySize(rootView.getContext());

            boolean isShown = view.getGlobalVisibleRect(visibility);
            // Clipping is the gap between the view's size and its visible rect. Example: a view
            // 200 high with 130 visible leaves a gap of 70, above 60 (30% of 200), so it counts as
            // not visible.
            int widthDifference = Math.abs(view.getWidth() - visibility.width());
            int heightDifference = Math.abs(view.getHeight() - visibility.height());
            if (!isShown || ((heightDifference > view.getHeight() * .3f) || (widthDifference > view.getWidth() * .3f))) {
                // A view larger than the screen counts as visible when it is shown at all
                if (isShown && (viewScreenSize.x < view.getWidth() || viewScreenSize.y < view.getHeight()))
                    visible = true;
                else
                    visible = false;
            }

            // If is top-most
            boolean isTopMost = shouldCheckTopMost || (rootView != null && isTopmost(new WeakReference<View>(view), new WeakReference<View>(rootView)));

            // When ViewUtils2.hasFrontmostView() is true, the hit test is skipped and the view is
            // taken as topmost.
            if (visible && isTopMost)
                return true;

            if (shouldScroll) {
                try {
                    scrollParentsToView(view);
                } catch (Exception e) {
                    Logger.error("Crashed while tyring to scroll. error: %s", e.getMessage());
                }
            }

        } catch (Exception e) {
            Logger.error(e.getMessage());
        }

        // Not visible, or an error occurred
        return false;
    }

    /**
     * Does a string match the given regex?
     */
    private static boolean matchesRegex(String regex, String candidate) {
        if (candidate == null)
            return false;

        // The pattern is compiled on every call. matches needs the whole text to match, so "Buy"
        // does not match "Buy now". A malformed regex throws PatternSyntaxException to the caller;
        // in findElement, that ends the search with null.
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(candidate);

        return matcher.matches();
    }

    /**
     * Is given view the top most view at the position specified
     */
    private static boolean isTopmost(WeakReference<View> view, WeakReference<View> rootView) {

        try {
            // Find all views at coordinates
            Rect visibility = new Rect();

            if (view.get() != null) {
                // The view's on-screen rect is the probe area; ViewHitTester returns the views
                // found in it, and the last entry is taken as the topmost.
                view.get().getGlobalVisibleRect(visibility);

                ArrayList<WeakReference<View>> views = ViewHitTester
                        .findViewsInRect(new WeakReference<ViewGroup>((ViewGroup) rootView.get()), visibility);
                // No views in the rect means the view cannot be topmost.
                if (views.size() <= 0) {
                    return false;
                } else {
                    View topMost = views.get(views.size() - 1).get();
                    // Views are compared by id, so a different view carrying the same id also
                    // passes; otherwise ViewUtils2.isDescendantOf decides, given the view and the
                    // topmost view.
                    return topMost != null && (topMost.getId() == view.get().getId()
                            || ViewUtils2.isDescendantOf(view, new WeakReference<View>(topMost)));
                }
            }

        } catch (Exception e) {
            Logger.error(e.getMessage());
        }

        return false;
    }

    /**
     * Edit distance with unit cost for insert, delete and substitute, kept in two rows sized to s1
     * that are swapped after each character of s2. It only ranks path strings, where a smaller
     * value means a closer path.
     */
    private static int editDistance(String s1, String s2) {
        int[] costs = new int[s1.length() + 1];
        int[] previousCosts = new int[s1.length() + 1];
        for (int i = 0; i <= s1.length(); i++)
            previousCosts[i] = i;

        for (int j = 1; j < s2.length() + 1; j++) {
            costs[0] = j - 1;

            for (int i = 1; i <= s1.length(); i++) {

                int match = (s1.charAt(i - 1) == s2.charAt(j - 1)) ? 0 : 1;
                int costReplace = previousCosts[i - 1] + match;
                int costInsert = costs[i - 1] + 1;
                int costDelete = previousCosts[i] + 1;

                costs[i] = Math.min(Math.min(costInsert, costDelete), costReplace);
            }

            int[] swap = previousCosts;
            previousCosts = costs;
            costs = swap;
        }

        // After the last swap, previousCosts holds the final row. Identical strings give 0, and an
        // empty s2 skips the loop and gives the length of s1.
        return previousCosts[s1.length()];
    }

    /**
     * Find a view below the given root whose content description equals the given text.
     */
    private static View findByContentDescription(WeakReference<View> rootView, String text) {
        View response = null;
        // Depth-first search of root's descendants, not root itself, returning the first view
        // whose content description equals text. Empty text, a root that is not a ViewGroup, or an
        // error gives null.
        if (rootView.get() instanceof ViewGroup) {
            int childViewCount = ((ViewGroup) rootView.get()).getChildCount();

            try {
                if (!TextUtils.isEmpty(text)) {
                    String matchedViewText = null;
                    // The loop also stops as soon as a nested search returns a view.
                    for (int i = 0; i < childViewCount && response == null && rootView.get() != null; i++) {
                        if (rootView.get() instanceof ViewGroup) {
                            View v = ((ViewGroup) rootView.get()).getChildAt(i);
                            Object accessibilityId = v.getContentDescription();
                            if (accessibilityId != null)
                                matchedViewText = accessibilityId.toString();
                            if (text.equals(matchedViewText))
                                return v;
                            if (v instanceof ViewGroup)
                                response = findByContentDescription(new WeakReference<View>(v), text);
                        }
                    }
                }
            } catch (Exception e) {
                Logger.error("Failed to find element by accessibility Id " + e.getMessage());
            }
        }
        return response;
    }

    /**
     * Receives the outcome of findElementAsync; result is null when nothing was found or an error
     * occurred.
     */
    public interface FindCallback {
        void onResult(FindResult result);
    }
}
