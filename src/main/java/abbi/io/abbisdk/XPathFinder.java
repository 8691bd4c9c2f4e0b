package abbi.io.abbisdk;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Builds the path of a view from its root (one node per ancestor: id, class name and index in its
 * parent, with the index path beside it) and finds a view again from such a path.
 */
public class XPathFinder {

    /**
     * The walk climbs until a parent is not a View, so the topmost View becomes the first node,
     * with index 0.
     */
    public static NodePath buildXPath(View view) {
        List<NodeInfo> nodes = new ArrayList<>();
        List<Integer> indexPath = new ArrayList<>();
        View current = view;
        while (current != null) {
            ViewParent parent = current.getParent();
            // A parent that is not a ViewGroup gives index 0.
            int index = parent instanceof ViewGroup ? ((ViewGroup) parent).indexOfChild(current) : 0;
            nodes.add(new NodeInfo(current.getId(), current.getClass().getName(), index));
            indexPath.add(index);
            current = parent instanceof View ? (View) parent : null;
        }
        // Nodes are gathered leaf first; reversing puts the root first, which find expects.
        Collections.reverse(nodes);
        Collections.reverse(indexPath);
        return new NodePath(nodes, indexPath);
    }

    public static View findByXPath(View root, NodePath path) {
        return find(root, path, false);
    }

    public static View findByXPathIgnoringType(View root, NodePath path) {
        return find(root, path, true);
    }

    /**
     * Walks down from the root along the recorded child indices; each step must match the
     * recorded class name unless the type is ignored. The first node is the root itself.
     */
    private static View find(View root, NodePath path, boolean ignoreType) {
        if (root == null || path == null || path.getNodes() == null || path.getNodes().isEmpty()) {
            return null;
        }
        List<NodeInfo> nodes = path.getNodes();
        View current = root;
        // The first node's index is never used; only its class is checked against the root.
        if (!ignoreType && !root.getClass().getName().equals(nodes.get(0).getClassName())) {
            return null;
        }
        for (int i = 1; i < nodes.size(); i++) {
            if (!(current instanceof ViewGroup)) {
                return null;
            }
            NodeInfo node = nodes.get(i);
            ViewGroup group = (ViewGroup) current;
            // A recorded index outside the current children, as after the tree changed, gives null
            // rather than an exception.
            if (node.getIndex() < 0 || node.getIndex() >= group.getChildCount()) {
                return null;
            }
            current = group.getChildAt(node.getIndex());
            // Matching uses the child index and class name only; recorded ids are not compared.
            if (!ignoreType && !current.getClass().getName().equals(node.getClassName())) {
                return null;
            }
        }
        return current;
    }
}
