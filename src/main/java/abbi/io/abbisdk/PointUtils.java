package abbi.io.abbisdk;

import android.graphics.Point;

/**
 * Point helpers for the tooltip drawables.
 */
public class PointUtils {
    /**
     * Two points are equal when both are null or both have the same coordinates.
     */
    public static boolean equalPoints(Point a, Point b) {
        // Reached when at least one is null; a == b is then true only when both are.
        if (a == null || b == null) {
            return a == b;
        }
        return a.x == b.x && a.y == b.y;
    }
}
