/*
 * Captures a targeted view, either a native view or an element inside a WebView, and serializes it
 * as a JSON "element" record. The constructors describe the view and record the current screen,
 * the action and the label. They also measure the element's on-screen position and derive a
 * readable view name. Setters add the swipe, skippable and tap-dismiss options. toJson assembles
 * everything, including a CRC32 artifact id computed over the serialized description. Failures
 * while capturing are logged and leave the field defaults in place.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONObject;

public class WalkthroughElement {

    /**
     * Defaults to empty so the name fallback and toJson still have a string when the screen is
     * never read.
     */
    private String currentScreen = "";
    private String action;
    /**
     * JSON text built by captureElementPosition, or empty when measuring failed.
     */
    private String position = "";
    private String label;
    private String viewName = "";
    /**
     * Set only by the WebView constructor; for native views it stays null.
     */
    private String webDescription;
    /**
     * Null when describing the view failed; toJson then omits the artifact fields and is_hybrid.
     */
    private ElementDescription element;
    private boolean skippable;
    /**
     * Stored as given; toJson writes 100 minus this value.
     */
    private int swipeSensitivity;
    private String swipeDirection;
    private String scrollDirection;
    private boolean dismissOnAnyTap;


    public WalkthroughElement(View view, Activity currentActivity) {
        // All steps share one try, so an early failure such as in describeView skips the rest and
        // leaves the defaults.
        try {

            element = ViewElementDescriber.describeView(view, true);
            currentScreen = AnalyticsManager.getInstance().getCurrentView();
            // EditText targets are recorded as "input"; every other view is recorded as "click".
            action = view instanceof EditText ? "input" : "click";
            label = ViewUtils2.getViewDisplayText(view);

            captureElementPosition(view, currentActivity);
            resolveViewName(currentActivity);
        } catch (Exception ex) {
            Logger.error("failed to create WalkthroughElement " + ex.getMessage());
        }

    }

    /**
     * Has no try: exceptions reach the caller, and elementInfo must be non-null because getDesc is
     * called on it directly.
     */
    public WalkthroughElement(WebView webViewWTTarget, Activity activity, ElementInfo elementInfo, String value, String label) {
        element = ViewElementDescriber.describeView(webViewWTTarget, true);
        webDescription = elementInfo.getDesc();
        if (element != null) {
            // toJson derives is_hybrid from element.hasWebElemDesc(), so the web info must be
            // attached here.
            element.setWebElemDesc(elementInfo);
        }
        currentScreen = AnalyticsManager.getInstance().getCurrentView();
        action = value;
        this.label = label;

        captureElementPosition(webViewWTTarget, activity);
        resolveViewName(activity);
    }

    /**
     * Prefers the action bar title, checking the support-library AppCompat bar first and the
     * platform bar otherwise. Without a title it spaces out the screen name:
     * "MainSettingsActivity" loses "Activity" and becomes "Main Settings".
     */
    private void resolveViewName(Activity currentActivity) {
        try {
            String currentViewTitle = "";

            try {
                // Referencing the support-library class throws NoClassDefFoundError when it is not
                // on the classpath; the Throwable catch below keeps the fallback working.
                if (currentActivity instanceof android.support.v7.app.AppCompatActivity) {
                    android.support.v7.app.ActionBar actionBar = ((android.support.v7.app.AppCompatActivity) currentActivity).getSupportActionBar();
                    if (actionBar != null && actionBar.getTitle() != null) {
                        currentViewTitle = actionBar.getTitle().toString();
                    }
                } else {
                    android.app.ActionBar actionBar = currentActivity.getActionBar();
                    if (actionBar != null) {
                        // A bar with a null title throws here; the catch leaves the title empty,
                        // so the screen-name fallback is used.
                        currentViewTitle = actionBar.getTitle().toString();
                    }
                }

            } catch (Throwable e) {
                Logger.error(e.toString());
            }

            if (currentViewTitle.isEmpty()) {
                // A null currentScreen throws at replace; the outer catch then leaves viewName
                // empty.
                viewName = toWords(currentScreen.replace("Activity", "").replace("Fragment", ""));
            } else {
                viewName = currentViewTitle;
            }

        } catch (Exception e) {
            Logger.error(e.toString());
        }
    }

    private void captureElementPosition(View view, Activity activity) {
        try {
            // HighlightTarget supplies the screen size, element size and anchor point, all stored
            // as one JSON string.
            HighlightTarget target = new HighlightTarget(activity, view);
            JSONObject positionObject = new JSONObject();
            positionObject.put("screenWidth", target.getScreenWidth());
            positionObject.put("screenHeight", target.getScreenHeight());
            positionObject.put("elementWidth", target.getViewWidth());
            positionObject.put("elementHeight", target.getViewHeight());
            positionObject.put("x", target.getAnchorX());
            positionObject.put("y", target.getAnchorY());
            position = positionObject.toString();
        } catch (Exception ex) {
            Logger.error(ex.getMessage());
        }
    }

    private String toWords(String str) {
        // Inserts a space only where a lowercase letter meets an uppercase one, using Unicode
        // classes, so "userIDField" becomes "user IDField".
        return str.replaceAll("(\\p{Ll})(\\p{Lu})", "$1 $2");
    }

    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            if (element != null) {
                JSONObject elementDescriptionJson = element.toJson();
                // The web description goes into the description before hashing, so the artifact id
                // depends on it; org.json drops the key when the value is null.
                elementDescriptionJson.put("web_element_description", webDescription);
                String descriptionJsonString = elementDescriptionJson.toString();
                jsonObject.put("artifact_data", descriptionJsonString);
                // The id is the CRC32 of the exact string stored in artifact_data, so the two
                // always match.
                jsonObject.put("artifact_id", Crc32Util.crc32(descriptionJsonString));
                
                // Without a label, the first non-empty "idName" along the description's path
                // becomes the label and is kept in the field for later calls.
                boolean autoLabel = (label == null || label.equals("")) ? true : false;
                if (autoLabel) {
                    JSONArray pathArray = elementDescriptionJson.optJSONArray("path");
                    if (pathArray != null && pathArray.length() > 0) {
                        for (int i = 0; i < pathArray.length(); i++) {
                            String idName = pathArray.getJSONObject(i).optString("idName");
                            if (idName != null && !idName.isEmpty()) {
                                label = idName;
                                break;
                            }
                            // Entries without an idName leave the label empty, so a path with no
                            // names yields "". With no path, the label stays null and the
                            // artifact_label key is dropped.
                            label = "";
                        }
                    }
                }
                jsonObject.put("artifact_label", label);
            }
            jsonObject.put("view_id", currentScreen);
            jsonObject.put("view_name", viewName);
            jsonObject.put("action", action);
            jsonObject.put("position", position);
            jsonObject.put("type", "element");
            if (element != null) {
                jsonObject.put("is_hybrid", element.hasWebElemDesc());
            }
            jsonObject.put("skippable", skippable);
            jsonObject.put("dismiss_on_any_tap", dismissOnAnyTap);

            // Swipe fields are written only for the "swipe" action, and the sensitivity is
            // inverted as text: 30 becomes "70".
            if ("swipe".equals(action)) {
                jsonObject.put("swipe_direction", swipeDirection);
                jsonObject.put("scroll_direction", scrollDirection);
                jsonObject.put("swipe_sensitivity", Integer.toString(100 - swipeSensitivity));
            }
        } catch (Exception ex) {
            Logger.error("failed to create json object " + ex.getMessage());
        }
        return jsonObject;
    }

    @Override
    public String toString() {
        return "WalkthroughElement{" +
                "mElementJson=" + element +
                ", mElementLabel='" + label + '\'' +
                ", mCurrentScreen='" + currentScreen + '\'' +
                ", mAction='" + action + '\'' +
                ", mPosition='" + position + '\'' +
                '}';
    }

    public void setSwipeSensitivity(int swipeSensitivity) {
        this.swipeSensitivity = swipeSensitivity;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setSkippable(boolean v) {
        skippable = v;
    }

    public ElementDescription getElement() {
        return element;
    }

    public void setScrollDirection(String scrollDirection) {
        this.scrollDirection = scrollDirection;
    }

    public void setSwipeDirection(String swipeDirection) {
        this.swipeDirection = swipeDirection;
    }

    public void setDismissOnAnyTap(boolean state) {
        this.dismissOnAnyTap = state;
    }

    public String getAction() {
        return action;
    }

    public String getPosition() {
        return position;
    }
}
