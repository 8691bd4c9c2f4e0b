/*
 * Provides a vertical RecyclerView, built from code, that shows a scrollbar and can draw thin
 * colored dividers between rows. The constructor installs a LinearLayoutManager and sets up
 * scrollbars reflectively. setDivider adds a DividerItemDecoration. Its getItemOffsets reserves a
 * gap above every row after the first, and its onDraw paints the divider into those gaps.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import java.lang.reflect.Method;

public class DividerRecyclerView extends RecyclerView {

    public DividerRecyclerView(Context context) {
        super(context);

        setLayoutManager(new LinearLayoutManager(context));

        try {
            // scrollbars are set up reflectively since the view is created from code
            TypedArray a = context.getTheme().obtainStyledAttributes(new int[0]);
            Method initializeScrollbars = View.class.getDeclaredMethod("initializeScrollbars", TypedArray.class);
            initializeScrollbars.invoke(this, a);
            setVerticalScrollBarEnabled(true);
            a.recycle();
        } catch (Throwable t) {
            Logger.error(t.getMessage());
        }
    }

    /**
     * Each call with show set adds one more decoration on top of any earlier ones. A color string
     * that Color.parseColor rejects throws, is logged, and no divider is added.
     */
    public void setDivider(DividerConfig dividerConfig) {
        try {
            if (dividerConfig.isShow()) {
                ShapeDrawable shape = new ShapeDrawable(new RectShape());
                // This 2 pixel intrinsic height sets both the gap reserved above each row and the
                // thickness of the drawn divider.
                shape.setIntrinsicHeight(2);
                shape.getPaint().setColor(Color.parseColor(dividerConfig.getColor()));
                addItemDecoration(new DividerItemDecoration(shape));
            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    static class DividerItemDecoration extends RecyclerView.ItemDecoration {

        private Drawable divider;

        DividerItemDecoration(Drawable drawable) {
            divider = drawable;
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            // Adapter position 0 gets no gap, so no divider appears above the first row.
            if (parent.getChildAdapterPosition(view) == 0) {
                return;
            }

            outRect.top = divider.getIntrinsicHeight();
        }

        @Override
        public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
            int dividerLeft = parent.getPaddingLeft();
            int dividerRight = parent.getWidth() - parent.getPaddingRight();

            int childCount = parent.getChildCount();
            // Stops before the last attached child, so nothing is drawn below the bottom visible
            // row. Each divider fills the gap reserved above the next row and spans the list's
            // width inside its horizontal padding.
            for (int i = 0; i < childCount - 1; i++) {
                View child = parent.getChildAt(i);

                RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

                int dividerTop = child.getBottom() + params.bottomMargin;
                int dividerBottom = dividerTop + divider.getIntrinsicHeight();

                divider.setBounds(dividerLeft, dividerTop, dividerRight, dividerBottom);
                divider.draw(c);
            }
        }
    }
}
