/*
 * Stores a view's location as a list of NodeInfo entries plus a list of child indices, read from
 * and written to JSON under "nodes" and "indexPath". equals compares the node lists position by
 * position. setMatchIndex relaxes that check so that, at a position where the indices agree, the
 * nodes count as a match even if their class names differ. toPathString and getDepth are derived
 * from the index list alone.
 */
package abbi.io.abbisdk;

import android.annotation.SuppressLint;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A simple model class to store view node information. It is used to match view nodes.
 */

public class NodePath {
    private List<NodeInfo> nodes = new ArrayList<>();
    private List<Integer> indexPath = new ArrayList<>();
    private boolean matchIndex;

    /**
     * Keeps the given lists rather than copying them, so later changes by the caller show through.
     */
    public NodePath(List<NodeInfo> nodes, List<Integer> indexPath) {
        this.nodes = nodes;
        this.indexPath = indexPath;
    }

    public NodePath(JSONObject jsonObject) {
        try {
            JSONArray jsonArray = jsonObject.optJSONArray("nodes");
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jo = jsonArray.optJSONObject(i);
                    if (jo != null) {
                        nodes.add(new NodeInfo(jo));
                    }
                }
            }

            jsonArray = jsonObject.optJSONArray("indexPath");
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    indexPath.add(jsonArray.optInt(i));
                }
            }
        } catch (Exception ex) {
            Logger.error(ex.getMessage());
        }
    }

    public JSONObject toJson() {
        JSONObject data = new JSONObject();
        try {
            // Empty lists are left out of the JSON; reading such JSON back yields empty lists
            // again.
            if (!nodes.isEmpty()) {
                JSONArray array = new JSONArray();
                for (NodeInfo node : nodes) {
                    array.put(node.toJson());
                }
                data.put("nodes", array);
            }
            if (!indexPath.isEmpty()) {
                JSONArray indexJson = new JSONArray();
                for (Integer index : indexPath) {
                    indexJson.put(index);
                }
                data.put("indexPath", indexJson);
            }
        } catch (Exception ex) {
            Logger.error(ex.getMessage());
        }
        return data;
    }

    public void setMatchIndex(boolean enabled) {
        matchIndex = enabled;
    }

    public List<NodeInfo> getNodes() {
        return nodes;
    }

    @SuppressLint("DefaultLocale")
    public String toPathString() {
        StringBuilder builder = new StringBuilder();
        Iterator<Integer> iterator = indexPath.iterator();
        while (iterator.hasNext()) {
            // For indices [0, 3, 1] this yields "/0/3/1"; an empty path yields an empty string.
            builder.append(String.format("/%d", iterator.next()));
        }
        return builder.toString();
    }

    public List<Integer> getIndexPath() {
        return indexPath;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof NodePath)) {
            return false;
        }

        List<NodeInfo> otherNodes = ((NodePath)obj).getNodes();
        // Paths of different lengths never match; only the node lists are compared, not indexPath.
        if (otherNodes.size() != getNodes().size()) {
            return false;
        }

        for (int i = 0; i < otherNodes.size(); i++) {
            // With matchIndex set on this path, equal indices skip the class-name check; otherwise
            // NodeInfo.equals decides, and it also requires equal indices.
            if (matchIndex && nodes.get(i).getIndex() == otherNodes.get(i).getIndex()) {
                continue;
            }
            if (!otherNodes.get(i).equals(nodes.get(i))) {
                return false;
            }
        }

        return true;
    }

    /**
     * Depth counts indexPath entries, which can differ from the number of nodes.
     */
    public int getDepth() {
        return indexPath.size();
    }

    @Override
    public int hashCode() {
        return super.hashCode();
    }
}
