/*
 * Records how to find a view again, in one of two layouts. Version 1 keeps a list of MappedView
 * steps plus list indexes; version 2 keeps resource id, id name, class name, index on parent, a
 * NodePath and an optional description of the enclosing list. The constructors fill one layout or
 * the other, or read either from JSON. toJson writes all fields under the same keys, so stored
 * descriptions can be read back. equals compares only the fields both sides have. Web elements
 * carry an ElementInfo, which decides isInput and supplies the frame used for width and alignment.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.text.TextUtils;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Describes a view in two formats: version 1 keeps a mapped path and list indexes, version 2 keeps
 * id, class name, index on parent and an NodePath.
 */
public class ElementDescription {
    private String screen;
    private String activity; /* Activity canonical name */
    private boolean inputFlag = false;
    private String fragment; /* Fragment canonical name */
    private List<MappedView> path;
    /**
     * hasIndexInList treats -1 as no list; the default 0 counts as a list index.
     */
    private int indexOfListInPath;
    private int viewPositionInList;
    private String text;
    private int id;
    private String accessibilityId;
    private String idName;
    private String className;
    private boolean isOnDialog;

    private ElementInfo webElemDesc;
    /**
     * Only the JSON constructor sets this from data; every other path keeps portrait.
     */
    private int screenMode = android.content.res.Configuration.ORIENTATION_PORTRAIT;

    /**
     * 1 for the path-based forms and for JSON without a version, 2 for the id-based constructor;
     * the copy constructor copies it.
     */
    private int version;
    private int indexOnParent;
    private NodePath xpath;
    private ElementDescription listDesc;

    /**
     * The JSON constructor and toJson share these keys; renaming one breaks reading descriptions
     * that were stored earlier.
     */
    private final String screenKey = "screen";
    private final String activityKey = "activity";
    private final String isInputKey = "isInput";
    private final String fragmentKey = "fragment";
    private final String pathKey = "path";
    private final String indexOfListInPathKey = "indexOfListInPath";
    private final String viewPositionInListKey = "viewPositionInList";
    private final String textKey = "text";
    private final String webElemDescKey = "webElemDesc";
    private final String isOnDialogKey = "isOnDialog";
    private final String screenModeKey = "screenMode";
    private final String versionKey = "version";
    private final String idKey = "id";
    private final String accessibilityIdKey = "accessibilityId";
    private final String idNameKey = "id_name";
    private final String classNameKey = "class_name";
    private final String indexOnParentKey = "index_on_parent";
    private final String xpathKey = "xpath";
    private final String listDescKey = "list_desc";

    public ElementDescription() {
        this.version = 1;
    }

    /**
     * listDesc is copied recursively, but path, xpath and webElemDesc are shared references.
     * screenMode is not copied and stays portrait. A null argument leaves every field at its
     * default, including version 0.
     */
    public ElementDescription(ElementDescription elementDescription) {
        if (elementDescription != null) {
            screen = elementDescription.screen;
            activity = elementDescription.getActivity();
            inputFlag = elementDescription.isInput();
            fragment = elementDescription.getFragment();
            path = elementDescription.getPath();

            indexOfListInPath = elementDescription.getIndexOfListInPath();
            viewPositionInList = elementDescription.getViewPositionInList();

            if (elementDescription.getListDesc() != null) {
                listDesc = new ElementDescription(elementDescription.getListDesc());
            }

            text = elementDescription.getText();

            webElemDesc = elementDescription.getWebElemDesc();
            isOnDialog = elementDescription.isOnDialog();
            version = elementDescription.getVersion();

            id = elementDescription.getId();
            idName = elementDescription.getIdName();
            accessibilityId = elementDescription.getAccessibilityId();
            className = elementDescription.getClassName();
            indexOnParent = elementDescription.getIndexOnParent();
            xpath = elementDescription.getXpath();
        }
    }

    public ElementDescription(Activity activity, android.support.v4.app.Fragment fragment,
                              List<MappedView> path, int indexOfListInPath, int viewPositionInList,
                              String text, boolean isOnDialog) {
        // activity must be non-null. Class.getCanonicalName returns null for anonymous and local
        // classes, so activity or fragment can still end up null.
        this.activity = activity.getClass().getCanonicalName();
        this.fragment =  fragment != null ? fragment.getClass().getCanonicalName() : null;
        this.path = path;
        this.indexOfListInPath = indexOfListInPath;
        this.viewPositionInList = viewPositionInList;
        this.text = text;
        this.isOnDialog = isOnDialog;
        this.version = 1;
    }

    /**
     * The version 2 form: the NodePath argument is stored as xpath, path stays null and
     * indexOfListInPath stays 0.
     */
    public ElementDescription(String activityName, String fragmentName, String text, int id,
                              String accessibilityId, String idName, String className,
                              int indexOnParent, boolean isOnDialog, NodePath path,
                              ElementDescription listDesc, int positionInList) {
        this.id = id;
        this.accessibilityId = accessibilityId;
        this.idName = idName;
        this.className = className;
        this.text = text;
        this.isOnDialog = isOnDialog;
        this.activity = activityName;
        this.fragment = fragmentName;
        this.indexOnParent = indexOnParent;
        this.version = 2;
        this.xpath = path;
        this.listDesc = listDesc;
        this.viewPositionInList = positionInList;
    }

    /**
     * optString gives an empty string for a missing key, so text fields read in are "" rather than
     * null; accessibilityId is the exception and defaults to null. id defaults to -1. Any
     * exception is logged, and the fields not yet read keep their defaults. listDesc is parsed
     * recursively.
     */
    public ElementDescription(JSONObject jsonObject) {
        try {
            screen = jsonObject.optString(screenKey);
            activity = jsonObject.optString(activityKey);
            inputFlag = jsonObject.optBoolean(isInputKey);
            fragment = jsonObject.optString(fragmentKey);
            JSONArray pathJson = jsonObject.optJSONArray(pathKey);
            if (pathJson != null) {
                path = MappedView.fromJsonArray(pathJson);
            }

            indexOfListInPath = jsonObject.optInt(indexOfListInPathKey);
            viewPositionInList = jsonObject.optInt(viewPositionInListKey);
            text = jsonObject.optString(textKey);
            isOnDialog = jsonObject.optBoolean(isOnDialogKey);
            screenMode = jsonObject.optInt(screenModeKey, android.content.res.Configuration.ORIENTATION_PORTRAIT);
            version = jsonObject.optInt(versionKey, 1);

            id = jsonObject.optInt(idKey, -1);
            accessibilityId = jsonObject.optString(accessibilityIdKey, null);
            idName = jsonObject.optString(idNameKey);
            className = jsonObject.optString(classNameKey);
            indexOnParent = jsonObject.optInt(indexOnParentKey);

            // toJson stores the web description as a JSON string rather than a nested object, so
            // it is read back as a string and handed to ElementInfo.
            String webElemDescJson = jsonObject.optString(webElemDescKey);
            if (!TextUtils.isEmpty(webElemDescJson)) {
                webElemDesc = new ElementInfo(webElemDescJson, null);
            }

            JSONObject xpathJson = jsonObject.optJSONObject(xpathKey);
            this.xpath = (xpathJson != null) ? new NodePath(xpathJson) : null;

            JSONObject listDescJson = jsonObject.optJSONObject(listDescKey);
            this.listDesc = (listDescJson != null) ? new ElementDescription(listDescJson) : null;
        } catch (Exception e) {
            Logger.error(e.toString());
        }
    }

    public String getScreen() {
        return screen;
    }

    public void attachListener(ScreenRules.WebMatchRule matchRule) {
        if (webElemDesc != null) {
            webElemDesc.setMatchOptions(matchRule);
        }
    }

    public void setWebElemDesc(ElementInfo bounds) {
        webElemDesc = bounds;
    }

    public void setScreen(String screen) {
        this.screen = screen;
    }

    /**
     * True when the other description's path holds every MappedView of this one, compared with
     * MappedView.equals; an empty path here gives true. It is false if either path is null.
     */
    public boolean pathContains(ElementDescription elementDescription) {
        if (elementDescription != null &&
                elementDescription.path != null &&
                path != null) {
            return elementDescription.path.containsAll(path);
        } else {
            return false;
        }
    }

    public String getActivity() {
        return activity;
    }

    public void setActivity(String activity) {
        this.activity = activity;
    }

    /**
     * A web description, when present, overrides the stored input flag.
     */
    public boolean isInput() {
        return  (webElemDesc != null)  ? webElemDesc.isInput() : inputFlag;
    }

    public boolean hasWebElemDesc(){
        return  (webElemDesc != null);
    }

    public ElementInfo getWebElemDesc(){
        return  webElemDesc;
    }

    /**
     * Lenient match: className, text, idName, xpath, listDesc, activity and fragment only reject a
     * match when both sides have a value and the values differ. For example, "Button" against an
     * empty class name passes. indexOnParent and isOnDialog must always be equal. id,
     * accessibilityId, path and version are not compared.
     */
    @Override
    public boolean equals(Object o) {
        if(!(o instanceof ElementDescription)){
            return  false;
        }
        ElementDescription other = (ElementDescription) o;
        if (!TextUtils.isEmpty(className) && !TextUtils.isEmpty(other.getClassName()) &&
                !className.equals(other.getClassName())) {
                return false;
        }

        if (!TextUtils.isEmpty(text) && !TextUtils.isEmpty(other.getText()) &&
                !text.equals(other.getText())) {
            return false;
        }

        if (!TextUtils.isEmpty(idName) && !TextUtils.isEmpty(other.getIdName()) &&
                !idName.equals(other.getIdName())) {
            return false;
        }

        if (this.xpath != null &&
                other.getXpath() != null &&
                !this.xpath.equals(other.getXpath())) {
            return false;
        }

        if (this.listDesc != null &&
                other.getListDesc() != null &&
                !this.listDesc.equals(other.getListDesc())) {
            return false;
        }

        if (!TextUtils.isEmpty(activity) && !TextUtils.isEmpty(other.getActivity()) &&
                !activity.equals(other.getActivity())) {
            return false;
        }

        if (!TextUtils.isEmpty(fragment) && !TextUtils.isEmpty(other.getFragment()) &&
                !fragment.equals(other.getFragment())) {
            return false;
        }

        if (this.indexOnParent != other.getIndexOnParent()) {
            return false;
        }

        if (this.isOnDialog != other.isOnDialog()) {
            return  false;
        }

        return true;
    }

    public NodePath getXpath() {
        return xpath;
    }

    public String getText() {
        return text;
    }

    public List<MappedView> getPath() {
        return path;
    }

    /**
     * This is the identity hash, so hash-based collections find entries by instance rather than by
     * equals.
     */
    @Override
    public int hashCode() {
        return super.hashCode();
    }

    public int getIndexOfListInPath() {
        return indexOfListInPath;
    }

    public String getFragment() {
        return fragment;
    }

    public int getViewPositionInList() {
        return viewPositionInList;
    }

    /**
     * Only -1 means the element is not in a list.
     */
    public boolean hasIndexInList() {
        return indexOfListInPath != -1;
    }

    /**
     * The orientation the element was captured in.
     */
    public int getScreenMode() {
        return screenMode;
    }

    public boolean isOnDialog() {
        return isOnDialog;
    }

    public int getVersion() {
        return version;
    }

    public String getClassName() {
        return className;
    }

    public int getId() {
        return id;
    }


    public String getAccessibilityId() {
        return accessibilityId;
    }

    public String getIdName() {
        return idName;
    }


    public int getIndexOnParent() {
        return indexOnParent;
    }

    /**
     * fragment and idName are written only when not empty. JSONObject.put with a null value
     * removes the key, so a null screen or text is simply absent and reads back as "". sdk_ver is
     * written but the JSON constructor does not read it.
     */
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(screenKey, screen);
            jsonObject.put(activityKey, activity);
            jsonObject.put(isInputKey, inputFlag);
            if (!TextUtils.isEmpty(fragment)) {
                jsonObject.put(fragmentKey, fragment);
            }
             if (path != null) {
                JSONArray jsonArray = MappedView.toJsonArray(path);
                jsonObject.put(pathKey, jsonArray);
            }
            jsonObject.put(indexOfListInPathKey, indexOfListInPath);
            jsonObject.put(viewPositionInListKey, viewPositionInList);
            jsonObject.put(textKey, text);



            if (webElemDesc != null) {
                // Stored as a string, which matches how the JSON constructor reads it.
                jsonObject.put(webElemDescKey, webElemDesc.toKeyJson().toString());
            }

            jsonObject.put(isOnDialogKey, isOnDialog);
            jsonObject.put(screenModeKey, screenMode);
            jsonObject.put("sdk_ver", SessionManager.getInstance().getSdkVersion());
            jsonObject.put(versionKey, version);

            jsonObject.put(idKey, id);
            if (!TextUtils.isEmpty(idName)) {
                jsonObject.put(idNameKey, idName);
            }
            jsonObject.put(accessibilityIdKey, accessibilityId);
            jsonObject.put(classNameKey, className);
            jsonObject.put(indexOnParentKey, indexOnParent);

            if (xpath != null) {
                jsonObject.put(xpathKey, xpath.toJson());
            }
            if (listDesc != null) {
                jsonObject.put(listDescKey, listDesc.toJson());
            }
        } catch (Exception e) {
            Logger.error(e.toString());
        }

        return jsonObject;
    }

    @Override
    public String toString() {
        return "WMElementDescription {" +
                "mScreen=" + screen +
                ", mActivityCanonicalName=" + activity +
                "\', mIsInput=\'" + inputFlag +
                "\', mFragmentCanonicalName=\'" + fragment +
                "\', mIndexOfListInPath=\'" + indexOfListInPath +
                "\', mViewPositionInList=\'" + viewPositionInList +
                "\', mText=\'" + text +
                "\', mId=\'" + id +
                "\', mAccessibilityId=\'" + accessibilityId +
                "\', mIdName=\'" + idName +
                "\', mClassName=\'" + className +
                "\', mVersion=\'" + version +
                "\', mViewIndexOnParent=\'" +indexOnParent +
                "\'}";
    }

    public ElementDescription getListDesc() {
        return listDesc;
    }

    /**
     * Width of the element's frame, 0 when it has none.
     */
    public int getTargetWidth() {
        // The frame width is cut to an int; for example, 120.7 becomes 120.
        return webElemDesc != null && webElemDesc.getFrame() != null ? (int) webElemDesc.getFrame().width() : 0;
    }

    /**
     * True when the element's frame lies in the right half of the screen.
     */
    public boolean isRightAligned() {
        // Uses integer half of the screen width. On a 1080-wide screen the cut is 540, and a
        // center exactly at 540 is not right-aligned.
        return webElemDesc != null && webElemDesc.getFrame() != null
                && webElemDesc.getFrame().centerX() > ViewUtils2.getScreenSize().x / 2;
    }
}
