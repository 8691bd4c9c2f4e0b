/*
 * Models a multi-step promotion. The constructor parses the "steps" array into a list and, for SWT
 * promotions, also into a map keyed by step uuid, then registers element references from the steps
 * filter and the start point. The current step is found in the map by currentStepId when isSWT()
 * is true, and by list position otherwise; most step queries go through getCurrentStepOrNull.
 * setTarget stores the highlighted view and recomputes the navigation-ancestor and scroll flags,
 * plus width and alignment from the current step's style. serialize and toJson write the steps
 * back in two different JSON shapes.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.support.v4.widget.NestedScrollView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PromotionFlow extends WMPromotionObject {
    private List<Promotion> steps;
    /**
     * Filled only when isSWT() is true during construction and the step has a uuid; otherwise it
     * stays empty.
     */
    private HashMap<Integer,Promotion> stepsById;
    private Integer initialStepId;
    /**
     * Used as a map key when isSWT() is true, and otherwise as a list index into steps.
     */
    private int currentStepId;
    private HighlightTarget target;
    private boolean targetFound;
    private ViewGroup containerView;
    private ViewGroup scrollContainer;
    private boolean scrollable;
    private int padding;
    private boolean rightAligned;
    private int targetWidth;
    private JSONObject stepsFilter;
    private JSONObject startPoint;
    private Animation2 animation;
    private JSONObject context;

    public PromotionFlow(JSONObject promotion,int version) {
        super(promotion);
        steps = new ArrayList<>();
        stepsById = new HashMap<>();

        JSONArray array = promotion.optJSONArray("steps");
        if (array != null && array.length() != 0) {
            for (int i = 0; i < array.length(); i++) {
                try {
                    // A step that is not a JSON object throws and is skipped, so the steps after
                    // it move down one position in the list.
                    Promotion promotions = new Promotion(array.getJSONObject(i),version,getPromotionId());
                    steps.add(promotions);
                    if (promotions.getStepUuid() != null && isSWT()) {
                        stepsById.put(promotions.getStepUuid(), promotions);
                    }
                } catch (JSONException e) {
                    Logger.error("Can't add step object from JSON - " + e.getMessage());
                }
            }
        }

        // optInt yields 0 when the key is missing, so initialStepId is never null after this line.
        this.initialStepId = promotion.optInt("initial_step_id");

        if (isSWT()) {
            // Non-SWT flows keep the default 0, which is the first list entry.
            currentStepId = initialStepId;
        }

        // Width and alignment come from the current step's element data only when the step, its
        // element and the data all exist; otherwise they stay 0 and false.
        if (getTarget() != null) {
            targetFound = isTargetCompatible();
            this.scrollable = isScrollableTarget();
            if (getCurrentStep()!=null && getCurrentStep().getElement()!=null && getCurrentStep().getElement().getData()!=null) {
                this.targetWidth = getCurrentStep().getElement().getData().getTargetWidth();
                this.rightAligned = getCurrentStep().getElement().getData().isRightAligned();
            }
        }

        stepsFilter = promotion.optJSONObject("steps_filter");
        // Both the steps filter and the start point feed their element references to
        // ElementStateManager against the same "elements" object.
        applyElements(promotion.optJSONObject("elements"),stepsFilter);
        startPoint = promotion.optJSONObject("start_point");
        applyElements(promotion.optJSONObject("elements"),startPoint);
        try{
            // A failing Animation2 parse is logged and leaves animation null.
            JSONObject animation = promotion.optJSONObject("animation");
            this.animation = animation != null ? new Animation2(animation) : null;
        }catch (Exception e){
            Logger.error("" + e.getMessage());
        }
        context = promotion.optJSONObject("context");
    }

    /**
     * True when the target view has an ancestor of either class returned by the two lookups; a
     * lookup that fails falls back to TextView, and then an ancestor TextView counts.
     */
    private boolean isTargetCompatible() {
        boolean result = false;
        try {
            Class appBarLayoutClass = getNavigationViewClass();
            Class collapsingToolbarLayoutClass = getNavigationMenuViewClass();
            if (target != null && target.getView() != null && collapsingToolbarLayoutClass != null
                    && appBarLayoutClass != null) {
                View collapsingToolbarLayout = ViewUtils2.findAncestorOfTypes(
                        target.getView(),
                        new Class[]{collapsingToolbarLayoutClass, appBarLayoutClass}
                );
                if (collapsingToolbarLayout != null) {
                    result = true;
                }
            }
        } catch (Exception e) { }

        return result;
    }

    private boolean isScrollableTarget() {
        if (target != null && target.getView() != null) {
            View scrollable = target.getView();
            View scrollView = ViewUtils2.findAncestorOfTypes(
                    scrollable, new Class[]{ScrollView.class, NestedScrollView.class});
            // A WebView target counts as scrollable by itself, with no scroll-view ancestor
            // needed.
            if (scrollView != null || scrollable instanceof WebView) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns {0, 0} when no scroll container is set; otherwise it returns the container's current
     * screen position.
     */
    private int[] getScrollLocation() {
        int[] scrollLocation = new int[2];
        if (getScrollContainer() != null) {
            getScrollContainer().getLocationOnScreen(scrollLocation);
            Logger.error("Current location of scroll view on screen: "
                        + "x: " + scrollLocation[0] + " "
                        + "y: " + scrollLocation[1]);
        }
        return scrollLocation;
    }

    /**
     * Cached after the first lookup, including the TextView fallback, so Class.forName runs at
     * most once per instance for this field.
     */
    private Class navigationViewClass;
    private Class getNavigationViewClass() {
        if (navigationViewClass == null) {
            try {
                navigationViewClass = Class.forName("android.support.design.widget.NavigationView");
            } catch (Exception e) {
                Logger.error("Couldn't find AppBarLayout class. error: " + e.getMessage());
                navigationViewClass = TextView.class;
            }
        }
        return navigationViewClass;
    }

    private Class navigationMenuViewClass;
    private Class getNavigationMenuViewClass() {
        if (navigationMenuViewClass == null) {
            try {
                navigationMenuViewClass = Class.forName("android.support.design.internal.NavigationMenuView");
            } catch (Exception e) {
                Logger.error("Couldn't find AppBarLayout class. error: " + e.getMessage());
                navigationMenuViewClass = TextView.class;
            }
        }
        return navigationMenuViewClass;
    }

    /**
     * Collects element ids from every value in filter through ViewUtils.parseInteractedElements
     * and passes them to ElementStateManager in one call; any failure drops the whole batch.
     */
    private void applyElements(JSONObject elements, JSONObject filter) {
        if (elements != null && filter != null) {
            List<String> stringArray = new ArrayList<>();
            try {
                Iterator<String> keys = filter.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    stringArray.addAll(ViewUtils.parseInteractedElements(filter.optString(key)));
                }
                ElementStateManager.getInstance().updateElements(stringArray, elements, 0);
            } catch (Exception e) {
                Logger.error(""+e.getMessage());
            }
        }
    }
    
    /*
     * returns the promotion json object with its steps as an array
     * @return promotion json object with the steps array
     */
    private JSONObject buildJsonWithSteps() {

        JSONObject promotionJson = new JSONObject();
        try {
            promotionJson = super.toJson();
            // SWT flows write steps in the HashMap's iteration order, which need not match uuid or
            // insertion order; other flows keep list order.
            if (promotionJson != null && isSWT() && stepsById != null) {
                JSONArray jsonObjects = new JSONArray();
                for (Map.Entry<Integer, Promotion> entry : stepsById.entrySet()) {
                    promotionJson.put("style", new JSONObject());
                    jsonObjects.put(entry.getValue().toJson());
                }
                promotionJson.put("steps", jsonObjects);
                // Both branches mark the output as version 1, whatever version the flow was built
                // with.
                promotionJson.put("version", 1);
                if(initialStepId != null) {
                    promotionJson.put("initial_step_id", initialStepId);
                }
            } else if (promotionJson != null && steps != null) {
                JSONArray jsonObjects = new JSONArray();
                for (int i = 0; i < this.steps.size(); i++) {
                    promotionJson.put("style", new JSONObject());
                    jsonObjects.put(this.steps.get(i).toJson());
                }
                promotionJson.put("steps", jsonObjects);
                promotionJson.put("version", 1);
            }
        } catch (Exception e) {
            Logger.error("JSONException: " + e.getMessage());
        }
        return promotionJson;
    }

    public Promotion getStep(int stepCount) {
        // Throws IndexOutOfBoundsException for a count outside 0 to getStepCount() - 1.
        return steps.get(stepCount);
    }

    /**
     * Returns null for an unknown id, and always for non-SWT flows, whose map stays empty.
     */
    public Promotion getStepById(Integer stepId) {
        return stepsById.get(stepId);
    }

    public JSONObject serialize() {

        JSONObject promotionJson = new JSONObject();
        try {
            promotionJson = super.toJson();
            // The check is true whenever either collection exists, and the constructor always
            // creates both, so the JSON with steps from buildJsonWithSteps is returned.
            if(steps != null || stepsById != null) {
                promotionJson = buildJsonWithSteps();
            }
        } catch (Exception e) {
            Logger.error("JSONException: " + e.getMessage());
        }
        return promotionJson;
    }

    public void applyStyle(ElementDescription style) {
        Promotion step = getCurrentStepOrNull();
        if (step != null && step.getElement() != null) {
            // Replaces the element data on the current step only; the cached targetWidth and
            // rightAligned change only on the next setTarget.
            step.getElement().setData(style);
        }
    }

    /**
     * Call after the current step is set, because width and alignment are read from the current
     * step's style.
     */
    public void setTarget(HighlightTarget target) {
        this.target = target;
        if (target != null) {
            targetFound = isTargetCompatible();
            this.scrollable = isScrollableTarget();
            ElementDescription style = getStyle();
            if (style != null) {
                this.targetWidth = style.getTargetWidth();
                this.rightAligned = style.isRightAligned();
            }
        }
    }

    /**
     * Overrides the compatibility result computed by setTarget.
     */
    public void setTargetFound(boolean targetFound) {
        this.targetFound = targetFound;
    }

    /**
     * Example: height 1000, scroll y 200, target y 900, containerHeight 1200. Then 1000 - 900 is
     * not <= 0, but 800 < 900, so the start is visible, and 1200 > 900. The target is then
     * rejected only if y is at or past the live scroll container's bottom.
     */
    public boolean isTargetVisibleInScroll(int[] location, int height, int[] scrollLocation, int containerHeight) {
        boolean scrollViewScrolled = containerHeight > location[1];
        boolean startVisible =
                (height - location[1]) <= 0
                || (height - scrollLocation[1]) < location[1];
        boolean visible =
                startVisible
                 && scrollViewScrolled;
        if (visible) {
            ViewGroup scrollContainer = getScrollContainer();
            if (scrollContainer != null) {
                int[] scrollCurrentLocation = getScrollLocation();
                int containerHeightCurrent = scrollContainer.getHeight();
                // Uses the container's live position and height, not the passed-in values, for the
                // bottom edge.
                if (location[1] >= scrollCurrentLocation[1] + containerHeightCurrent) {
                    visible = false;
                }
            }
        }
        Logger.error("TargetView: "
                + "is targetView visible: " + visible);
        return visible;
    }

    /**
     * Works like isTargetVisibleInScroll but is measured against the container's screen y. It also
     * requires the target y to sit above the container's bottom edge, so with no container it
     * returns false.
     */
    public boolean isTargetVisibleInScreen(int[] location, int[] containerLocation,
                                           int[] scrollCurrentLocation, int containerHeightCurrent) {
        boolean startVisible =
                (containerLocation[1] - location[1]) <= 0
                || (containerLocation[1] - scrollCurrentLocation[1]) < location[1];
        boolean scrollViewScrolled = containerHeightCurrent > location[1];
        boolean visible =
                startVisible
                 && scrollViewScrolled
                 && (getContainer() != null
                         && containerLocation[1] + getContainer().getHeight() > location[1]);
        Logger.debug("TargetView: "
                + "is targetView visible: " + visible);
        return visible;
    }

    /**
     * Read as a uuid or a list index depending on isSWT(); no range check happens here.
     */
    public void setCurrentStepId(int currentStepId) {
        this.currentStepId = currentStepId;
    }
    
    /**
     * An exception from the current-step lookup, such as a list index out of range, reads as not
     * highlighted.
     */
    public boolean isHighlighted() {
        boolean highlighted = false;
        try {
            highlighted = getCurrentStep() != null && getCurrentStep().getElement() != null
                    && getCurrentStep().isHighlight();
        } catch (Exception e) { }
        return highlighted;
    }
    
    @Override
    public boolean isCampaignHasAutoSteps() {
        for (Promotion step : getSteps()) {
            if (step != null && step.isAutomationEnabled()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isCurrentStepWT() {
        // True when the current step exists and has an element.
        Promotion step = getCurrentStepOrNull();
        return step != null && step.getElement() != null;
    }

    /**
     * Whether the current step points at an element inside a web page, which the bridge tracks.
     */
    public boolean isTrackingElement() {
        Promotion step = getCurrentStepOrNull();
        return step != null && step.getElement() != null && step.getElement().isHybrid();
    }

    /**
     * Only the list lookup can throw here; the SWT map lookup returns null for an unknown id.
     */
    private Promotion getCurrentStepOrNull() {
        try {
            return getCurrentStep();
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
    }

    public Promotion getCurrentStep() {
        if (isSWT()) {
            return stepsById.get(currentStepId);
        } else {
            // Throws IndexOutOfBoundsException when currentStepId is outside the list, which
            // getCurrentStepOrNull turns into null.
            return steps.get(currentStepId);
        }
    }

    /**
     * Returns {0, 0} without a target view; the size is read live on each call.
     */
    public int[] getTargetSize() {
        int width = 0;
        int height = 0;
        if (target != null && target.getView() != null) {
            width = target.getView().getWidth();
            height = target.getView().getHeight();
            Logger.debug("Current target view size: width" + width
                    + " height: " + height);
        }
        int[] size = new int[]{width, height};
        return size;
    }

    public int[] getContainerLocation() {
        // Stays {0, 0} when no container is set.
        int[] containerLocation = new int[2];
        if (getContainer() != null) {
            getContainer().getLocationOnScreen(containerLocation);
        }
        return containerLocation;
    }

    /**
     * counts the number of edited steps of the current promotion
     * @return (int) editCount, number of edited steps
     *
     */
    public int countEditedSteps() {
        int editCount = 0;
        // Counts steps whose isActive() is true, from the map for SWT flows and from the list
        // otherwise.
        if (isSWT() && stepsById != null) {
            for (Map.Entry<Integer, Promotion> entry : stepsById.entrySet()) {
                if(entry.getValue().isActive()) {
                    Logger.debug("step " + entry.getKey() + " was edited");
                    editCount++;
                }
            }
        } else {
            if (steps != null) {
                for (int i = 0; i < this.steps.size(); i++) {
                    if(steps.get(i).isActive()) {
                        Logger.debug("step " + i + " was edited");
                        editCount++;
                    }
                }
            }
        }
        return editCount;
    }

    /*
     * clears the edits for any step that has been edited
     */
    public void clearEdits() {
        // Unlike countEditedSteps, this always walks the list, which holds every parsed step in
        // both modes.
        if (steps != null) {
            for (int i = 0; i < this.steps.size(); i++) {
                if(steps.get(i).isActive()) {
                    Promotion step = steps.get(i);
                    step.reset();
                    Logger.debug("step " + i + " clear edit");
                }
            }
        }
    }

    public List<Promotion> getSteps() {
        return steps;
    }

    public int getStepCount() {
        return steps.size();
    }

    public HashMap<Integer, Promotion> getStepsById() {
        return stepsById;
    }

    public int getCurrentStepId() {
        return currentStepId;
    }

    public HighlightTarget getTarget() {
        return target;
    }

    /**
     * Null when there is no current step or the step has no element.
     */
    public ElementDescription getStyle() {
        Promotion step = getCurrentStepOrNull();
        if (step != null && step.getElement() != null) {
            return step.getElement().getData();
        }
        return null;
    }

    public boolean isTargetFound() {
        return targetFound;
    }

    public ViewGroup getContainer() {
        return containerView;
    }

    public int getPadding() {
        return padding;
    }

    public ViewGroup getScrollContainer() {
        return scrollContainer;
    }

    public boolean isScrollable() {
        return scrollable;
    }

    public boolean isRightAligned() {
        return rightAligned;
    }

    public int getTargetWidth() {
        return targetWidth;
    }

    public JSONObject getStepsFilter() {
        return stepsFilter;
    }

    public JSONObject getStartPoint() {
        return startPoint;
    }

    public Animation2 getAnimation() {
        return animation;
    }

    public JSONObject getContext() {
        return context;
    }

    public Integer getInitialStepId() {
        return initialStepId;
    }

    @Override
    public JSONObject toJson() {
        JSONObject promotionJson = new JSONObject();
        try {
            promotionJson = super.toJson();
            if (promotionJson != null && isSWT() && stepsById != null) {
                JSONObject jsonObjects = new JSONObject();

                // count numbers the map entries in iteration order, so the keys run from 0 to n -
                // 1 whatever the step uuids are.
                int count = 0;
                for (Map.Entry<Integer, Promotion> entry : stepsById.entrySet()) {
                    JSONObject singleObject = new JSONObject();
                    singleObject.put(String.valueOf(count), entry.getValue().toJson());
                    jsonObjects.put(String.valueOf(count), singleObject);
                    count++;
                }
                promotionJson.put("steps", jsonObjects);

            } else if (promotionJson != null && steps != null) {
                JSONObject jsonObjects = new JSONObject();

                for (int i = 0; i < this.steps.size(); i++) {
                    JSONObject singleObject = new JSONObject();
                    singleObject.put(String.valueOf(i), this.steps.get(i).toJson());
                    jsonObjects.put(String.valueOf(i), singleObject);
                }
                promotionJson.put("steps", jsonObjects);
            }

            if (promotionJson != null) {
                promotionJson.put("initial_step_id", initialStepId);
            }
        } catch (Exception e) {
            Logger.error(""+e.getMessage());
        }
        return promotionJson;
    }
}
