/*
 * Holds one view node's id, class name and sibling index, converts it to and from JSON under fixed
 * keys, and defines the equality used when matching view paths.
 */
package abbi.io.abbisdk;

import org.json.JSONException;
import org.json.JSONObject;

public class NodeInfo {

    private static String idKey = "id";
    private static String classNameKey = "classsName";
    private static String indexKey = "index";

    private int id;
    private int index;
    private String className;

    public NodeInfo(int id, String className, int index) {
        this.id = id;
        this.className = className;
        this.index = index;
    }

    /**
     * A missing id or index reads as -1 and a missing class name as an empty string; a null object
     * is caught and leaves id and index at 0.
     */
    public NodeInfo(JSONObject jo) {
        try {
            id = jo.optInt(idKey, -1);
            this.className = jo.optString(classNameKey);
            index = jo.optInt(indexKey, -1);
        } catch (Exception ex) {
            Logger.error(ex.getMessage());
        }
    }

    /**
     * Serializes this node to its JSON representation.
     *
     * @return the node as a {@link JSONObject}
     */
    public JSONObject toJson() {
        JSONObject jo = new JSONObject();
        try {
            jo.put(idKey, id);
            // The class name is written only when set, so a node built with a null name reads back
            // with an empty string.
            if (className != null) {
                jo.put(classNameKey, className);
            }
            jo.put(indexKey, index);
        } catch (JSONException ex) {
            Logger.error(ex.getMessage());
        }
        return jo;
    }

    public int getIndex() {
        return index;
    }

    public String getClassName() {
        return className;
    }

    public int getId() {
        return id;
    }

    /**
     * Equality compares only index and class name, not id; a node whose class name is null equals
     * nothing, not even itself.
     */
    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof NodeInfo)) {
            return false;
        }

        try {
            NodeInfo nodeInfo = (NodeInfo) obj;
            return nodeInfo.getIndex() == getIndex()
                    && getClassName() != null
                    && getClassName().equals(nodeInfo.getClassName());
        } catch (Exception ex) {
            Logger.error(ex.getMessage());
        }

        return false;
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal nodes hash alike.
        return 31 * index + (className != null ? className.hashCode() : 0);
    }
}
