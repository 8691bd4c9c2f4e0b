/*
 * Holds one walkthrough step or promotion. It parses campaign JSON into step elements, layout
 * components and numbered canvases, and toJson writes them back in a shape the JSON constructor
 * can read again. Schema version 1 and above reads "components" and "canvas" directly. Older
 * payloads go through parseWidgets, which builds a backcover or mask canvas plus a promotion
 * canvas from flat "widgets". The copy constructor turns a parsed step into a runtime instance
 * bound to captured walkthrough data, storing its single step element under key 0 so that
 * getElement finds it.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Promotion extends WMPromotionObject {

    /**
     * Canvas configs keyed by canvas id. Components reach them through getCanvasId, so a component
     * whose id has no entry here is skipped by every lookup below.
     */
    private HashMap<Integer, CanvasConfig> canvas = new HashMap<>();
    /**
     * Layout components in parse order. The copy constructor assigns its source's list object
     * here, so both instances hold the same list.
     */
    private List<ElementComponent> components = new ArrayList<>();
    /**
     * Set only by parseComponents when it meets a scroll component.
     */
    private boolean scroll;

    //Step promotion
    private HashMap<Long, StepElement> elements; //step elements
    /**
     * Raw "step_actions" array; it is never parsed and toJson writes it back as is.
     */
    private JSONArray actions;

    /**
     * Read from JSON for parsed steps, but taken from the analytics manager's current view when
     * the copy constructor builds a runtime instance.
     */
    private String filterView;
    private String viewId;
    private String groupId;
    private String backcoverCta;
    private String validation;
    /**
     * Set by parseComponents or copied from a source promotion, so legacy-schema steps parsed
     * through parseWidgets leave it false.
     */
    private boolean hasTooltip;
    private boolean highlight;
    private WalkthroughElement captureData;

    /**
     * Key of the active entry in elements. The copy constructor never assigns it, so it stays 0
     * there, which matches the key that constructor stores under.
     */
    private long elementId;
    private String filterId;

    /**
     * 0 means inactive (see isActive). Once the value is 2 or 3, setState ignores further changes
     * until reset sets it back to 0.
     */
    private int state;
    /**
     * Starts as -1 when JSON has no "stepType". The values 0 and 1 count as modal, and 5 routes
     * through nextStepMap instead of nextStepId.
     */
    private int stepType;
    private RippleSettings automation;
    private Integer stepUuid;
    /**
     * Null when JSON gave -1 or no value; toJson then writes nextStepMap instead.
     */
    private Integer nextStepId;
    /**
     * Built only for step type 5; entries whose JSON value was -1 or missing hold null.
     */
    private HashMap<String, Integer> nextStepMap;
    private Animation2 animation;
    private String connectedCampaign;
    /**
     * Cache filled by getCampaignType from connectedCampaign on first use.
     */
    private PromotionLinkParser.PromotionInfo campaignType;
    private String displayText;
    private String stepDisplayText;
    private String connectedClass;

    /**
     * -1 means no start point, as hasStartPoint and toJson test.
     */
    private Integer startPointSegmentId = -1;
    private String startPointRepresentative;

    /**
     * Builds a runtime copy of promo bound to captured walkthrough data. With increment == 1 the
     * copy keeps the source widget text and takes over its start point. Any other value clears
     * translatable fields on the copied canvases and writes text into the first non-empty text
     * widget found. Automation settings, the step uuid and nextStepId are carried over.
     */
    public Promotion(Promotion promo, WalkthroughElement data, String text, int increment) {
        mCls = promo.getCls();
        mTrigger = promo.getTrigger();
        filterView = AnalyticsManager.getInstance().getCurrentView();
        viewId = promo.getViewId();
        // Each canvas entry is rebuilt through the CanvasConfig copy constructor before
        // finishWidgets and findTextWidget work on its widgets.
        canvas = copyCanvas(promo.getCanvas());
        if (increment != 1) finishWidgets(canvas);
        components = promo.getComponents();
        groupId  = promo.getGroupId();
        validation = promo.getValidation();
        mCap = promo.getCap();
        this.hasTooltip = promo.hasTooltip();
        this.highlight = promo.isHighlight();
        this.captureData = data;
        this.state = promo.getState();
        this.elements = new HashMap<>();

        // The element goes under key 0 because elementId is not set in this constructor and stays
        // 0, which is the key getElement looks up. Capture position, action and description come
        // from data, which this branch dereferences.
        if (promo.getElement() != null) {
            StepElement element = new StepElement(promo.getElement());
            element.setCapturePosition(data.getPosition());
            element.setAction(data.getAction());
            element.setData(new ElementDescription(data.getElement()));
            this.elements.put((long) 0, element);
        }
        // findTextWidget walks getComponents and getCanvas, so it has to run after both fields are
        // assigned above.
        MessageElement widget = findTextWidget();
        if (widget != null && increment != 1) widget.setText(text);
        if (increment == 1) {
            startPointSegmentId = promo.startPointSegmentId;
            startPointRepresentative = promo.startPointRepresentative;
        }
        this.stepType = promo.getStepType();
        //custom ripple settings
        if (promo.isAutomationEnabled()) {
            try {
                JSONObject automationObj = new JSONObject();
                automationObj.put("enabled", true);
                automationObj.put("delay", promo.getAutomationDelay());
                automationObj.put("paused", promo.isAutomationPaused());
                automationObj.put("tap_effect", promo.isTapEffectEnabled());
                this.automation = new RippleSettings(automationObj);
            } catch (Exception e) {
                Logger.error("" + e.getMessage());
            }
        }
        this.stepUuid = promo.getStepUuid();
        this.nextStepId = promo.getNextStepId();
    }

    /**
     * Parses a step from campaign JSON. A schemaVersion of 1 or higher selects the components and
     * canvas model; lower values select the legacy widgets model. A non-zero elementIdBackup
     * replaces the promotion id.
     */
    public Promotion(JSONObject promoJson, int schemaVersion, long elementIdBackup) {
        super(promoJson);
        elements = new HashMap<>();

        JSONObject elementsJson = promoJson.optJSONObject("elements");
        if (elementsJson != null && elementsJson.length() != 0) {
            Iterator<String> keys = elementsJson.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                try {
                    StepElement el = new StepElement(elementsJson.getJSONObject(key), key);
                    // Element keys are parsed as longs, and the same key string becomes the
                    // element's id through the StepElement constructor.
                    elements.put(Long.valueOf(key), el);
                } catch (JSONException e) {
                    Logger.error("Can't add element object from JSON - " + e.getMessage());
                }
            }
        }

        this.elementId = promoJson.optLong("elementid");
        filterView = promoJson.optString("filter_view");
        viewId = promoJson.optString("view_id");
        groupId  = promoJson.optString("group_id");
        validation = promoJson.optString("validation");
        this.highlight = promoJson.optBoolean("is_highlight", false);
        //filter
        filterId = promoJson.optString("filter_id", null);
        stepType = promoJson.optInt("stepType", -1);
        actions = promoJson.optJSONArray("step_actions");
        this.connectedCampaign = promoJson.optString("connected_campaign", null);
        this.stepDisplayText = promoJson.optString("stepDisplayText", null);
        this.connectedClass = promoJson.optString("connectedCls", null);
        //start point
        startPointSegmentId = promoJson.optInt("startPointSegmentId", -1);
        startPointRepresentative = promoJson.optString("startPointRepresentativeString", null);
        // Takes "text" when it is non-empty, else "segmentDisplayName". Because toJson writes
        // displayText back under "segmentDisplayName", a round trip without "text" still restores
        // it.
        this.displayText = promoJson.optString(TextUtils.isEmpty(promoJson.optString("text")) ? "segmentDisplayName" : "text");
        JSONObject objAutomation = promoJson.optJSONObject("automation");
        this.automation = objAutomation != null ? new RippleSettings(objAutomation) : null;

        // This has to happen before parseCanvas and parseWidgets, which pass getPromotionId() to
        // each canvas and widget they build.
        if (elementIdBackup != 0) mPromotionId = elementIdBackup;
        if (schemaVersion >= 1.0) {
            parseComponents(promoJson);
            parseCanvas(promoJson);
        } else {
            parseWidgets(promoJson);
        }
        // This runs after parsing because parseComponents sets hasTooltip. For example, no
        // "stepType", one element and a tooltip component give 1. The legacy path gives 0 here
        // because hasTooltip stays false.
        if (stepType == -1 && elements.size() > 0) stepType = hasTooltip ? 1 : 0;
        // optInt yields 0 when "step_uuid" is absent.
        this.stepUuid = promoJson.optInt("step_uuid");
        // Type 5 fills nextStepMap and leaves nextStepId null, so toJson writes the map branch.
        if (this.stepType == 5 ) {
            this.nextStepMap = new HashMap<>();
            parseNextStepMap(promoJson);
        } else {
            this.nextStepId = promoJson.optInt("next_step_id", -1);
            // -1 is also what optInt returns for a missing or non-numeric value; either way it is
            // stored as null.
            if (this.nextStepId == -1) this.nextStepId = null;
        }

        try {
            JSONObject animationJson = promoJson.optJSONObject("animation");
            this.animation = animationJson != null ? new Animation2(animationJson) : null;
        } catch (Exception e) {
            Logger.error("" + e.getMessage());
        }
    }

    /**
     * Walks tooltip and promotion components in list order and returns the first "text" widget
     * with non-empty text in the canvas each one points to. Returns null if there is none. getText
     * runs the same search but returns the string.
     */
    private MessageElement findTextWidget() {
        for (ElementComponent component : getComponents()) {
            if (component.getType()==ElementComponent.ComponentType.COMPONENT_TYPE_TOOLTIP ||
                    component.getType()==ElementComponent.ComponentType.COMPONENT_TYPE_PROMOTION){
                int canvasId = component.getCanvasId();
                CanvasConfig canvas = getCanvas().get(canvasId);
                if (canvas!=null) {
                    List<MessageElement> widgets = canvas.getWidgets();
                    if(widgets!=null) {
                        for (MessageElement widget : widgets) {
                            if (widget.getType().equals("text") && !TextUtils.isEmpty(widget.getText())) {

                                return widget;
                            }
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Calls clearTranslatableFields on every widget of every canvas in the given map. Canvases
     * without a widget list are skipped.
     */
    private void finishWidgets(HashMap<Integer, CanvasConfig> canvas) {
        for (Map.Entry<Integer, CanvasConfig> pairs : canvas.entrySet()) {
            if (pairs.getValue().getWidgets() != null) {
                for (int i = 0; i < pairs.getValue().getWidgets().size(); i++) {
                    pairs.getValue().getWidgets().get(i).clearTranslatableFields();
                }
            }
        }
    }

    /**
     * Copies "next_step_map" key by key. A value of -1, a missing value or a non-numeric value
     * becomes null; for example {"a":7,"b":"x"} gives a→7, b→null. Any failure is logged and
     * leaves the entries added so far.
     */
    private void parseNextStepMap(JSONObject promoJson) {
        try {
            JSONObject nextStepMapObj = promoJson.optJSONObject("next_step_map");
            if (nextStepMapObj != null) {
                if (nextStepMap == null) nextStepMap = new HashMap<>();
                Iterator<String> keys = nextStepMapObj.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    int val = nextStepMapObj.optInt(key,-1);
                    this.nextStepMap.put(key, val == -1 ? null : Integer.valueOf(val));
                }
            }
        } catch (Exception e) {
            Logger.error("failed tp parse Next Step Map " + e.getMessage());
        }
    }

    /**
     * Returns a new map with the same keys, each value rebuilt through the CanvasConfig copy
     * constructor.
     */
    private HashMap<Integer, CanvasConfig> copyCanvas(HashMap<Integer, CanvasConfig> canvas) {
        HashMap<Integer, CanvasConfig> copyCanvas = new HashMap<>();
        for (Map.Entry<Integer,CanvasConfig> pairs :
                canvas.entrySet()) {
            CanvasConfig configCopy = new CanvasConfig(pairs.getValue());
            copyCanvas.put(pairs.getKey(), configCopy);
        }
        return copyCanvas;
    }

    /**
     * Replaces components with entries from the "components" object in its key order, without the
     * numeric sort parseCanvas applies. Entries that fail to parse are logged and skipped.
     */
    private void parseComponents(JSONObject promoJson) {

        components = new ArrayList<>();
        JSONObject widgetsJson = promoJson.optJSONObject("components");

        if (widgetsJson != null && widgetsJson.length() != 0) {

            Iterator<String> keys = widgetsJson.keys();

            while (keys.hasNext()) {
                String key = keys.next();
                try {
                    ElementComponent component = new ElementComponent(widgetsJson.getJSONObject(key));
                    if (component.getType()==ElementComponent.ComponentType.COMPONENT_TYPE_TOOLTIP) {
                        hasTooltip = true;
                    } else if (component.getType()==ElementComponent.ComponentType.COMPONENT_TYPE_SCROLL) {
                        scroll = true;
                        // The component is hidden, and getMainCanvasJson needs a visible
                        // component, so a scroll component parsed here is never chosen as the main
                        // canvas.
                        component.setVisible(false);
                    }
                    components.add(component);
                } catch (JSONException e) {
                    Logger.error("Can't add component object from JSON - " + e.getMessage());
                }
            }
        }
    }

    /**
     * Replaces canvas with the entries of "canvas", with keys sorted by ViewUtils2's numeric
     * comparator before building. Entries that fail are logged and skipped.
     */
    private void parseCanvas(JSONObject promoJson) {
        canvas = new HashMap<>();
        JSONObject canvasJson = promoJson.optJSONObject("canvas");
        if (canvasJson != null && canvasJson.length() != 0) {
            ArrayList<String> userArrayKeysRestore = new ArrayList<>();
            Iterator<String> listKeysLocal = canvasJson.keys();
            while (listKeysLocal.hasNext()) {
                String key = listKeysLocal.next();
                if (key != null) {
                    userArrayKeysRestore.add(key);
                }
            }
            Collections.sort(userArrayKeysRestore, ViewUtils2.getNumericComparator());
            for (String key : userArrayKeysRestore) {
                try {
                    // The key serves as both the map key and the canvas id handed to CanvasConfig,
                    // along with the promotion id.
                    CanvasConfig canvasConfig = new CanvasConfig(canvasJson.getJSONObject(key), getPromotionId(), Integer.parseInt(key));
                    canvas.put(Integer.valueOf(key), canvasConfig);
                } catch (JSONException e) {
                    Logger.error("Can't add canvas object from JSON - " + e.getMessage());
                }
            }
        }
    }

    /**
     * Converts the legacy flat "widgets" payload into components and canvases. Widgets are built
     * in numeric key order. When the style is enabled, canvas 0 becomes a mask (if the first
     * widget is "mask") or a plain backcover, and the promotion canvas goes to key 1; otherwise it
     * goes to key 0. Example: enabled style with a leading mask gives components [MASK with id
     * elementId, PROMOTION].
     */
    private void parseWidgets(JSONObject promoJson) {
        try {
            components = new ArrayList<>();
            canvas = new HashMap<>();
            JSONObject viewStyle = promoJson.optJSONObject("style");
            List<MessageElement> messages = new ArrayList<>();
            // widgets
            JSONObject jsonStory = promoJson.optJSONObject("widgets");
            if (jsonStory != null && jsonStory.length() != 0) {
                ArrayList<String> userArrayKeysRestore = new ArrayList<>();
                Iterator<String> listKeysLocal = jsonStory.keys();
                while (listKeysLocal.hasNext()) {
                    String key = listKeysLocal.next();
                    if (key != null) {
                        userArrayKeysRestore.add(key);
                    }
                }
                Collections.sort(userArrayKeysRestore, ViewUtils2.getNumericComparator());
                for (String key : userArrayKeysRestore) {
                    try {
                        MessageElement messageElement = WidgetFactory.createWidget(jsonStory.getJSONObject(key), getPromotionId());
                        messages.add(messageElement);
                    } catch (Exception e) {
                        Logger.error("Can't add widget object from JSON - " + e.getMessage());
                    }
                }
            }
            // extract backcover
            MessageElement maskElement = messages.isEmpty() ? null : messages.get(0);
            //components
            ViewStyle style1 = ViewStyleParser.parseViewStyle(viewStyle);
            // Stays null when the style is disabled, which moves the promotion canvas down to key
            // 0.
            CanvasConfig backcoverWidget = null;
            if (style1.isEnabled()) {
                //add bottom as mask
                long id = 0;
                ElementComponent.ComponentType componentType;
                JSONObject maskStyle;
                // Only a leading "mask" widget turns the bottom layer into a mask carrying its
                // style and elementId. Otherwise a backcover with an empty style and id 0 is used.
                if (maskElement != null && maskElement.getType().equals("mask")) {
                    componentType = ElementComponent.ComponentType.COMPONENT_TYPE_MASK;
                    id = elementId;
                    maskStyle = maskElement.getStyle();
                } else {
                    maskStyle = new JSONObject();
                    componentType = ElementComponent.ComponentType.COMPONENT_TYPE_BACKCOVER;
                }
                backcoverWidget = new CanvasConfig(maskStyle, null, 0);
                ElementComponent component = new ElementComponent(id, componentType, 0, false);
                components.add(component);
                canvas.put(0, backcoverWidget);
            }
            // promo canvas goes above the backcover when there is one
            int canvasZIndex = backcoverWidget == null ? 0 : 1;
            ElementComponent promoComponent =  new ElementComponent(elementId, ElementComponent.ComponentType.COMPONENT_TYPE_PROMOTION, canvasZIndex, false);
            // Every parsed widget, a leading mask widget included, goes into the promotion canvas
            // along with the view style.
            CanvasConfig backcoverWidget1 = new CanvasConfig(viewStyle, messages, 0);
            components.add(promoComponent);
            canvas.put(canvasZIndex, backcoverWidget1);

            // Read last, so an exception anywhere above leaves backcoverCta unset and the lists
            // only partly filled.
            this.backcoverCta = promoJson.optString("backcover_cta");
        } catch (Exception e) {
            Logger.error("Parse to new model failed with exception: " + e.getMessage());
        }
    }

    /**
     * 0 and 1 are also the values the JSON constructor falls back to when "stepType" is absent and
     * elements exist.
     */
    public boolean isModal() { return stepType == 0 || stepType == 1; }

    public boolean isAutomationEnabled() {
        // Automation counts as on only while automation is enabled globally, whatever the stored flag
        // says.
        return automation!=null && automation.isEnabled() && SdkSettings2.isAutomationEnabled();
    }
    /**
     * The paused state lives in RippleSettings' active flag. setAutomationPaused writes it through
     * setActive, and this method reads it back through isActive, but only while automation counts
     * as enabled.
     */
    public boolean isAutomationPaused() {
        return isAutomationEnabled() && automation!=null && automation.isActive();
    }
    public boolean isTapEffectEnabled() { return  isAutomationEnabled() && automation!=null && automation.isTapEffect(); }
    /**
     * Ignores the enabled flags and returns 0 when no settings exist.
     */
    public int getAutomationDelay() {
        return automation!=null ? automation.getDelay() : 0;
    }
    public String getDisplayText() {
        return displayText;
    }

    public Animation2 getAnimation() {
        return animation;
    }

    public JSONArray getActions() {
        return actions;
    }

    public Integer getStepUuid() {
        return stepUuid;
    }

    public HashMap<String, Integer> getNextStepMap() {
        return nextStepMap;
    }

    public Integer getNextStepId() {
        return nextStepId;
    }

    /**
     * Prefers displayText, then falls back to the first non-empty text widget, with the same
     * search as findTextWidget. An exception is logged and yields "", as does finding nothing.
     */
    public String getText() {
        try {
            if (!TextUtils.isEmpty(getDisplayText())) return getDisplayText();
            for (ElementComponent component : getComponents()) {
                if (component.getType() == ElementComponent.ComponentType.COMPONENT_TYPE_TOOLTIP ||
                        component.getType() == ElementComponent.ComponentType.COMPONENT_TYPE_PROMOTION){
                    int canvasId = component.getCanvasId();
                    CanvasConfig canvas = getCanvas().get(canvasId);
                    if (canvas!=null) {
                        List<MessageElement> widgets = canvas.getWidgets();
                        if(widgets!=null) {
                            for (MessageElement widget : widgets) {
                                if (widget.getType().equals("text") && !TextUtils.isEmpty(widget.getText())) {

                                    return widget.getText();
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.error("" + e.getMessage());
        }
        return "";
    }

    public String getConnectedCampaign() {
        return connectedCampaign;
    }

    /**
     * Resolves connectedCampaign once and caches the result. A null result is not cached, so the
     * next call resolves again.
     */
    public PromotionLinkParser.PromotionInfo getCampaignType() {
        if (campaignType == null && connectedCampaign != null)
            campaignType = PromotionLinkParser.resolvePromotion(connectedCampaign);
        return campaignType;
    }

    /**
     * The null check covers the boxed field before it is compared with -1.
     */
    public boolean hasStartPoint() {
        return startPointSegmentId != null && startPointSegmentId > -1;
    }

    ///Actions

    public void setAutomationPaused(boolean automationPaused) {
        try {
            if (automation!=null) this.automation.setActive(automationPaused);
        } catch (Exception e) {
            Logger.error(""+e.getMessage());
        }
    }

    /**
     * States 2 and 3 are final. Only reset can move the step out of them, because it assigns state
     * directly.
     */
    public void setState(int state) {
        if (this.state!=2 && this.state!=3) {
            this.state = state;
        }
    }

    public void setStepType(int type) {
        this.stepType = type;
    }

    /**
     * Creates empty settings when none exist, so enabling works on a step that had no automation
     * JSON.
     */
    public void setAutomationEnabled(boolean enabled) {
        try {
            if (automation == null) {
                automation = new RippleSettings(new JSONObject());
            }
            automation.setEnabled(enabled);
        } catch (Exception e) {
            Logger.error(""+e.getMessage());
        }
    }

    /**
     * A step the user acts on: its element has an action (tap, input, swipe).
     */
    public boolean isActionable() {
        StepElement element = getElement();
        return element != null && !android.text.TextUtils.isEmpty(element.getAction()) && !"pending".equals(element.getAction());
    }

    /**
     * Any non-zero state counts as active, including the final states 2 and 3.
     */
    public boolean isActive() {
        return state != 0;
    }

    /**
     * Clears the captured data and sets state to 0 without going through setState's lock.
     */
    public void reset() {
        captureData = null;
        state = 0;
    }

    /**
     * Returns the widget list of the first promotion or tooltip component whose canvas exists, or
     * null if there is none.
     */
    public List<MessageElement> getPromotionWidgets() {
        for (ElementComponent component : components) {
            CanvasConfig canvasConfig = canvas.get(component.getCanvasId());
            if(canvasConfig!=null){
                if (component.getType()==ElementComponent.ComponentType.COMPONENT_TYPE_PROMOTION ||
                        component.getType()==ElementComponent.ComponentType.COMPONENT_TYPE_TOOLTIP){
                    return canvasConfig.getWidgets();
                }
            }
        }
        return null;
    }

    /**
     * Picks the first visible promotion, tooltip or scroll component and returns its canvas style.
     * Returns null if no component matches or its canvas is missing; canvas.get(-1) just returns
     * null before the check.
     */
    public JSONObject getMainCanvasJson() {
        int mainCanvasId = -1;
        for (ElementComponent component : components) {
            if((component.getType()==ElementComponent.ComponentType.COMPONENT_TYPE_PROMOTION ||
                    component.getType()==ElementComponent.ComponentType.COMPONENT_TYPE_TOOLTIP ||
                    component.getType()==ElementComponent.ComponentType.COMPONENT_TYPE_SCROLL)
                    && component.isVisible()){
                mainCanvasId = component.getCanvasId();
                break;
            }
        }
        CanvasConfig canvasConfig = canvas.get(mainCanvasId);
        if(mainCanvasId!=-1 && canvasConfig !=null){
            return canvasConfig.getStyle();
        }
        return null;
    }

    /// getters


    public StepElement getElement() {
        // Returns null when the map is empty or has no entry under elementId.
        if (!elements.isEmpty()) {
            return elements.get(elementId);
        }
        return null;
    }

    public String getFilterView() {
        return filterView;
    }

    public String getViewId() {
        return viewId;
    }

    public HashMap<Integer, CanvasConfig> getCanvas() {
        return canvas;
    }

    public List<ElementComponent> getComponents() {
        return components;
    }

    public String getGroupId() {
        return groupId;
    }

    public String getValidation() {
        return validation;
    }

    public boolean hasTooltip() {
        return hasTooltip;
    }

    public boolean isScroll() {
        return scroll;
    }

    public boolean isHighlight() {
        return highlight;
    }

    public int getState() {
        return state;
    }

    public String getBackcoverCta() {
        return backcoverCta;
    }

    /**
     * Serialises into the field names the JSON constructor reads, starting from the superclass
     * JSON. Any exception is logged, stops further writes, and the object built so far is
     * returned. For example, a non-numeric viewId fails in Integer.valueOf before any other field
     * is written.
     */
    @Override
    public JSONObject toJson() {

        JSONObject jsonObject = new JSONObject();

        try {
            //super
            jsonObject = super.toJson();
            // view id
            if (viewId != null && !TextUtils.isEmpty(viewId))
                jsonObject.put("view_id", Integer.valueOf(viewId));
            // Only the active element is written, and its own id replaces "elementid".
            if (elements!=null) {
                StepElement element = elements.get(elementId);
                if (element !=null)
                    jsonObject.put("elementid", element.getId());
            }
            jsonObject.put("type", 0);
            jsonObject.put("showEdit", false);

             // Width and height come from the last canvas with both values set, in the HashMap's
             // iteration order.
             if (canvas != null && canvas.entrySet().iterator().hasNext()) {
                CanvasConfig canvasConfig = null;
                for (Map.Entry<Integer, CanvasConfig> pairs : canvas.entrySet()) {
                    if(pairs.getValue().getStyle()!=null && !TextUtils.isEmpty(pairs.getValue().getStyle().optString("width")) && !TextUtils.isEmpty(pairs.getValue().getStyle().optString("height")))
                    canvasConfig = pairs.getValue();
                }
                if(canvasConfig!=null) {
                    jsonObject.put("width", canvasConfig.getStyle().optString("width"));
                    jsonObject.put("height", canvasConfig.getStyle().optString("height"));
                }
             }
            // promotion_id, type and showEdit are fixed values, whatever the step holds.
            jsonObject.put("promotion_id", 0);
            jsonObject.put("stepType", stepType);
            jsonObject.put("is_highlight", highlight);
            if (filterView != null) jsonObject.put("filter_view", filterView);
            if (filterId != null) jsonObject.put("filter_id", filterId);
            // Written under "segmentDisplayName" so the JSON constructor restores it when "text"
            // is empty.
            if (displayText != null) jsonObject.put("segmentDisplayName", displayText);

            if (elements!=null) {
                StepElement element = elements.get(elementId);
                if (element !=null) {
                    JSONObject elementsJson = new JSONObject();
                    // Keyed by the element id, which the JSON constructor parses back as the map
                    // key.
                    elementsJson.put(element.getId(), element.toJson());
                    jsonObject.put("elements", elementsJson);
                }
            }

            if (actions!=null) jsonObject.put("step_actions", actions);
             //components
            if (components!=null && !components.isEmpty()) {
                // Components are keyed by list index "0", "1" and so on, which parseComponents
                // reads back in order.
                JSONObject components = new JSONObject();
                for (int i = 0; i < this.components.size(); i++) {
                    ElementComponent object = this.components.get(i);
                    components.put(String.valueOf(i), object.toJson());
                }
                jsonObject.put("components", components);
            }
            //canvas
            if (canvas != null) {
                JSONObject canvasConfigs = new JSONObject();
                for (Map.Entry<Integer, CanvasConfig> pairs : canvas.entrySet()) {
                    CanvasConfig canvasConfig = pairs.getValue();
                    canvasConfigs.put(String.valueOf(pairs.getKey()), canvasConfig.toJson());
                }
                jsonObject.put("canvas", canvasConfigs);
            }
            if (captureData!=null) jsonObject.put("capture_data", captureData.toJson());
            if (automation!=null) jsonObject.put("automation", automation.toJson());
            // org.json drops a key whose value is null, so a null stepUuid writes nothing.
            jsonObject.put("step_uuid", stepUuid);
            // A non-null nextStepId takes priority; the map is written only when nextStepId is
            // null.
            if (nextStepId!=null) {
                jsonObject.put("next_step_id", nextStepId);
            } else {
                if (this.nextStepMap != null) {
                    JSONObject nextObj = new JSONObject();
                    for (Map.Entry<String, Integer> pairs: nextStepMap.entrySet()) {
                        // Null map values are dropped by put. On reparsing, optInt then returns -1
                        // for those keys, which becomes null again.
                        nextObj.put(pairs.getKey(), pairs.getValue());
                    }
                    jsonObject.put("next_step_map", nextObj);
                }
            }
            if (connectedCampaign != null) jsonObject.put("connected_campaign", connectedCampaign);
            if (stepDisplayText != null) jsonObject.put("stepDisplayText", stepDisplayText);
            if (connectedClass != null) jsonObject.put("connectedCls", connectedClass);

            // Written only for a real start point; -1 is left out.
            if (startPointSegmentId > -1) jsonObject.put("startPointSegmentId", startPointSegmentId);
            if (startPointRepresentative != null) jsonObject.put("startPointRepresentativeString", startPointRepresentative);
        } catch (Exception e) {
            Logger.error("" + e.getMessage());
        }

        return jsonObject;
    }

    // Step Promotions
    public int getStepType() {
        return stepType;
    }

    public String getFilterId() {
        return filterId;
    }

    public boolean isStepType3() {
        return this.stepType == 3;
    }
    public boolean isStepType4() {
        return this.stepType == 4;
    }
    public boolean isStepType2() { return this.stepType == 2; }
    public boolean isStepType6() { return this.stepType == 6; }

}
