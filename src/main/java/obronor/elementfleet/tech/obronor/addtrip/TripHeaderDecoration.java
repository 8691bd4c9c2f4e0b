/*
 * Draws section headers over a RecyclerView using one inflated header view that is reused for
 * every header. HeaderCallback decides which adapter positions start a section and which title
 * each position has. getItemOffsets reserves headerOffset pixels above header rows. onDrawOver
 * draws the shared view above each row whose title changes, pinning it to the top edge when sticky
 * is set.
 */
package obronor.elementfleet.tech.obronor.addtrip;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elementfleet.obronor.R;

class TripHeaderDecoration extends RecyclerView.ItemDecoration {

    private final boolean sticky;
    private final int headerOffset;
    private final HeaderCallback callback;
    private TextView headerText;
    /**
     * Created on the first draw and then reused, so its size is fixed by the parent's width and
     * padding at that moment.
     */
    private View headerView;

    TripHeaderDecoration(int headerOffset, boolean sticky, HeaderCallback callback) {

        this.headerOffset = headerOffset;
        this.sticky = sticky;
        this.callback = callback;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

        super.getItemOffsets(outRect, view, parent, state);
        int pos = parent.getChildAdapterPosition(view);
        if(callback.isHeaderPosition(pos)) {

            // This space above each header row is where drawHeader places the header.
            outRect.top = headerOffset;
        }
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {

        super.onDrawOver(c, parent, state);

        if(headerView == null) {

            headerView = createHeaderView(parent);
            headerText = (TextView) headerView.findViewById(R.id.tripLogsHeader);
            layoutHeader(headerView, parent);
        }

        CharSequence previousHeader = "";

        // Children are visited in layout order, and the text is replaced before each possible
        // draw, so a header always shows the title of the row beneath it. A header is drawn at a
        // header position or whenever the title differs from the last one drawn, so the first
        // visible row normally gets one even in mid-section.
        for(int i = 0; i < parent.getChildCount(); i++) {

            View child = parent.getChildAt(i);

            int position = parent.getChildAdapterPosition(child);
            CharSequence headerTitle = callback.getHeaderText(position);
            headerText.setText(headerTitle);

            if(!previousHeader.equals(headerTitle) || callback.isHeaderPosition(position)) {

                drawHeader(c, child, headerView);
                previousHeader = headerTitle;
            }
        }
    }

    private void drawHeader(Canvas canvas, View child, View headerView) {

        canvas.save();

        if(sticky) {

            // Sticky mode clamps at 0. With a child top of 20 and a header height of 60,
            // non-sticky draws at -40, partly off screen, while sticky draws at 0.
            canvas.translate(0, Math.max(0, child.getTop() - headerView.getHeight()));
        }
        else {

            canvas.translate(0, child.getTop() - headerView.getHeight());
        }

        headerView.draw(canvas);
        canvas.restore();
    }

    private View createHeaderView(RecyclerView parent) {

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.trip_logs_view_header, parent, false);
        return view;
    }

    /**
     * Width follows the header layout's own width parameter, bounded by the parent width minus
     * horizontal padding. Height is unconstrained, so the header takes its measured height. The
     * view stays at the origin, and drawHeader moves the canvas instead.
     */
    private void layoutHeader(View view, ViewGroup parent) {

        int widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.UNSPECIFIED);

        int childWidth = ViewGroup.getChildMeasureSpec(widthSpec,
                parent.getPaddingLeft() + parent.getPaddingRight(), view.getLayoutParams().width);

        int childHeight = ViewGroup.getChildMeasureSpec(heightSpec,
                parent.getPaddingTop() + parent.getPaddingBottom(), view.getLayoutParams().height);

        view.measure(childWidth, childHeight);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
    }

    public interface HeaderCallback {
        boolean isHeaderPosition(int position);
        CharSequence getHeaderText(int position);
    }
}
