/*
 * Builds an ElementDescription for a tapped or selected view. For native views, describeView picks
 * the mapping method from the runtime feature flags. Method 1 uses ViewPathMapper; method 2
 * collects id, class, text, index on parent, an XPath and, inside a list, a recursive description
 * of the list plus the item's adapter position. describeViewAt sends WebViews to the
 * WebViewBridge, which answers later through the callback; other views are answered at once. Every
 * description made here gets the current activity and screen set on it.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;
import android.widget.AdapterView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;

import org.json.JSONObject;

public class ViewElementDescriber {

    public interface DescribeCallback {
        void onEmpty();
        void onDescribed(ElementDescription viewDescription);
    }

    /**
     * Climbs from actualView to the child directly under listView, then asks the list for that
     * child's position. AdapterView uses getPositionForView, while RecyclerView and ViewUtils2
     * list views are called through reflection on getChildLayoutPosition. Other types, or any
     * exception, give 0. If listView is not an ancestor, the climb ends at the top view.
     */
    private static int getPositionInAdapter(View listView, View actualView) {
        int actualPosition = 0;
        try {
            ViewParent nextParent = actualView.getParent();
            View nextView = actualView;

            while (nextParent != null) {
                if (listView == nextParent) {
                    break;
                } else {
                    nextView = (ViewGroup) nextParent;
                    nextParent = nextView.getParent();
                }
            }

            if (listView instanceof AdapterView) {
                AdapterView listAdapterView = (AdapterView) listView;
                actualPosition = listAdapterView.getPositionForView(nextView);
            } else if (listView instanceof RecyclerView || ViewUtils2.isListView(listView)) {
                Method method = listView.getClass().getMethod("getChildLayoutPosition",
                        View.class);
                Object value = method.invoke(listView, nextView);
                // invoke returns a boxed Integer, so both branches unbox the same value.
                actualPosition = (value instanceof Integer) ? (Integer) value : (int) value;
            } else {
                actualPosition = 0;
            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
        return actualPosition;
    }

    /**
     * Returns null when there is no current activity, when the method flag is neither 1 nor 2, or
     * when any exception is thrown.
     */
    public static ElementDescription describeView(View selectedView, boolean ignoreCaptureFlag) {
        ElementDescription description = null;
        try {
            Activity currentActivity = SdkCore.getInstance().getCurrentActivity();
            if (currentActivity == null) {
                return  null;
            }

            int browserChoice = ScreenRules.defaultFeMethod;
            try {
                AppDefinition runtimeConfig = SdkCore.getInstance().getConfig();
                ScreenRules screenRules = runtimeConfig != null ? runtimeConfig.getFeatureFlags() : null;
                if (screenRules != null) {
                    ScreenRules.NativeMatchRule feConfig = screenRules.getNative();
                    if (feConfig != null) {
                        browserChoice = feConfig.getFeMethod();
                    }
                }
            }catch (Exception e){}
             // The feature flag lookup swallows its errors, so a missing or broken config falls
             // back to ScreenRules.defaultFeMethod.
             if (browserChoice == 1) {
                ViewPathMapper mapper = new ViewPathMapper(selectedView, currentActivity, ignoreCaptureFlag);
                // Goes through JSON so the result is built by the JSON constructor, with its
                // defaults such as empty strings and an id of -1.
                JSONObject descriptionJson = mapper.getDescription().toJson();
                description = new ElementDescription(descriptionJson);
            } else if (browserChoice == 2) {
                 int viewId = selectedView.getId();
                 CharSequence contentDesc = selectedView.getContentDescription();
                 String stringDesc = (TextUtils.isEmpty(contentDesc)) ? null : contentDesc.toString();
                 String activityName = ViewUtils2.getClassName(currentActivity.getClass());
                 String viewText =  ViewUtils2.getViewText(new WeakReference<View>(selectedView));
                 String viewType = ViewUtils2.getClassName(selectedView.getClass());
                 String viewName = null;
                 if (viewId != View.NO_ID) {
                     try {
                         viewName = selectedView.getContext().getResources().getResourceEntryName(viewId);
                     } catch (Exception e) {
                         viewName = null;
                     }
                 }

                 // Ids below 100 are stored as -1, the same value the JSON constructor uses for a
                 // missing id.
                 if (viewId < 100) {
                     viewId = -1;
                 }

                 // -1 when the view has no ViewGroup parent.
                 int position = -1;
                 ViewParent parent = selectedView.getParent();
                 if (parent instanceof ViewGroup) {
                     position = ((ViewGroup) parent).indexOfChild(selectedView);
                 }

                 // find list or grid parent
                 View listView = findListAncestor(selectedView);
                 int humanPosition = -1;
                 ElementDescription listDescription = null;
                 if (listView != null) {
                     // Recursive: the list's own description may find an outer list, so nested
                     // lists form a chain through listDesc. The list is always described with
                     // ignoreCaptureFlag false.
                     listDescription = describeView(listView, false);
                     humanPosition = getPositionInAdapter(listView, selectedView);
                 }

                 boolean isOnDialog = false;
                 // A tag value that is not a Boolean throws on the cast; the outer catch then
                 // makes the whole result null.
                 if (selectedView.getTag(R.id.abbi_CaptureViewsMapperAndTouchListener_onTouch_isOnDialog) != null) {
                     isOnDialog = (boolean) selectedView
                             .getTag(R.id.abbi_CaptureViewsMapperAndTouchListener_onTouch_isOnDialog);
                 }

                 NodePath path = XPathFinder.buildXPath(selectedView);
                description = new ElementDescription(activityName, null, viewText,
                        viewId, stringDesc, viewName, viewType,
                        position, isOnDialog, path, listDescription, humanPosition);
            }

            // Applies to both methods, replacing the activity name from the mapper and setting the
            // screen from AnalyticsManager.
            if (description != null) {
                description.setActivity(ViewUtils2.getClassName(currentActivity.getClass()));
                description.setScreen(AnalyticsManager.getInstance().getCurrentView());
            }
        } catch (Exception e) {
            Logger.error(e.toString());
            description = null;
        }
        return description;
    }

    /**
     * Walks up through parents until it finds an AdapterView, a RecyclerView or a view ViewUtils2
     * counts as a list, and returns null at the first parent that is not a View. Each parent is
     * cast to ViewGroup.
     */
    private static View findListAncestor(View selectedView) {
        View listAncestor = null;
        if (selectedView.getParent() == null) {
            return null;
        }

        ViewGroup parent = (ViewGroup) selectedView.getParent();
        while (parent != null) {
            if (parent instanceof AdapterView || parent instanceof RecyclerView ||
                    ViewUtils2.isListView(parent)) {
                listAncestor = parent;
                break;
            } else if (parent.getParent() != null && parent.getParent() instanceof View) {
                parent = (ViewGroup) parent.getParent();
            } else {
                parent = null;
            }
        }
        return listAncestor;
    }

    /**
     * For native views the callback always gets onDescribed, even with a null description; onEmpty
     * is only reached through the web path.
     */
    public static void describeViewAt(int x, int y, View selectedView, boolean ignoreCaptureFlag,
                                      DescribeCallback callback) {
        ElementDescription description = null;
        if (selectedView instanceof  WebView) {
            describeWebView(x, y, (WebView) selectedView, callback);
        } else {
            description = describeView(selectedView, ignoreCaptureFlag);
            if (callback != null) {
                callback.onDescribed(description);
            }
        }
    }

    public static void describeWebView(int x, int y, WebView selectedView, DescribeCallback callback) {
        // The activity is taken when the call is made, not when the bridge answers.
        Activity currentActivity = SdkCore.getInstance().getCurrentActivity();
        WebViewBridge.getInstance().findElementAt(x, y, new WebViewBridge.ElementCallback() {
            @Override
            public void onElementFound(CampaignItem item) {
                // If an item is found but has no web description, neither callback method is
                // called.
                if (item != null && item.getData() != null &&
                        item.getData().getWebElemDesc() != null) {
                    ElementDescription description = new ElementDescription();
                    description.setWebElemDesc(item.getData().getWebElemDesc());
                    if (currentActivity != null) {
                        description.setActivity(ViewUtils2.getClassName(currentActivity.getClass()));
                    }
                    description.setScreen(AnalyticsManager.getInstance().getCurrentView());

                    if (callback != null) {
                        callback.onDescribed(description);
                    }
                }
            }

            @Override
            public void onNoElement() {
                if (callback != null) {
                    callback.onEmpty();
                }
            }
        });
    }
}
