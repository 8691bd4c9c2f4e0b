/*
 * Places every adapter item in a grid of columnCount columns, filled row by row from left to
 * right. All cells share one width and one height, taken from the largest measured item.
 * onLayoutChildren measures and places all items at once. The scroll methods then only shift the
 * placed children and track the offset in scrollX and scrollY. Those offsets are clamped against a
 * content size built from the cell size, the padding and the item count, so they depend on a
 * layout having already set cellWidth and cellHeight.
 */
package abbi.io.abbisdk.powermode.ui.sideViews.graph;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Lays a campaign's step graph out as a grid of equal cells, a fixed number of columns per row,
 * each cell as wide as its widest item and each row as tall as its tallest; the grid scrolls in
 * both directions when it is larger than the list.
 */
public class WMFixedGridLayoutManager extends RecyclerView.LayoutManager {
    private int columnCount = 1;
    private int cellWidth;
    private int cellHeight;
    private int scrollX;
    private int scrollY;

    public void setColumnCount(int columnCount) {
        // Values below 1 become 1, which keeps the division and modulo in layout and in
        // getContentHeight away from zero.
        this.columnCount = Math.max(1, columnCount);
        requestLayout();
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT,
                RecyclerView.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // Every item is fetched from the recycler again on each layout and none is kept, so the
        // whole grid is attached, not only its visible part.
        detachAndScrapAttachedViews(recycler);
        int count = state.getItemCount();
        if (count == 0) {
            return;
        }
        cellWidth = 0;
        cellHeight = 0;
        View[] views = new View[count];
        for (int i = 0; i < count; i++) {
            View view = recycler.getViewForPosition(i);
            addView(view);
            measureChildWithMargins(view, 0, 0);
            cellWidth = Math.max(cellWidth, getDecoratedMeasuredWidth(view));
            cellHeight = Math.max(cellHeight, getDecoratedMeasuredHeight(view));
            views[i] = view;
        }
        // Clamps a kept scroll offset to the new content size; when the content is narrower than
        // the list, the upper bound is negative and the offset becomes 0.
        scrollX = Math.max(0, Math.min(scrollX, getContentWidth() - getWidth()));
        scrollY = Math.max(0, Math.min(scrollY, getContentHeight() - getHeight()));
        for (int i = 0; i < count; i++) {
            // Example: with 3 columns, item 4 sits in column 1 and row 1; each item keeps its own
            // measured size, placed at its cell's top-left corner.
            int left = getPaddingLeft() + (i % columnCount) * cellWidth - scrollX;
            int top = getPaddingTop() + (i / columnCount) * cellHeight - scrollY;
            layoutDecorated(views[i], left, top, left + getDecoratedMeasuredWidth(views[i]),
                    top + getDecoratedMeasuredHeight(views[i]));
        }
    }

    private int getContentWidth() {
        return getPaddingLeft() + getPaddingRight() + Math.min(columnCount, getItemCount()) * cellWidth;
    }

    private int getContentHeight() {
        // Ceiling division: 7 items in 3 columns give 3 rows.
        int rows = (getItemCount() + columnCount - 1) / columnCount;
        return getPaddingTop() + getPaddingBottom() + rows * cellHeight;
    }

    @Override
    public boolean canScrollHorizontally() {
        return getContentWidth() > getWidth();
    }

    @Override
    public boolean canScrollVertically() {
        return getContentHeight() > getHeight();
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        // Limits dx so scrollX stays between 0 and the content width minus the list width; with
        // content 1000, width 400, scrollX 550 and dx 100, only 50 is consumed.
        int consumed = Math.max(-scrollX, Math.min(dx, getContentWidth() - getWidth() - scrollX));
        scrollX += consumed;
        offsetChildrenHorizontal(-consumed);
        return consumed;
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int consumed = Math.max(-scrollY, Math.min(dy, getContentHeight() - getHeight() - scrollY));
        scrollY += consumed;
        offsetChildrenVertical(-consumed);
        return consumed;
    }
}
