/*
 * Draws one inflated header view over a RecyclerView's rows, and asks the ItemSelectionProvider
 * for each row's label and whether it gets a header. getItemOffsets reserves offset pixels above
 * each selectable row, and onDrawOver later paints the header into that gap. The header view is
 * inflated and measured once, on the first draw, and then reused: its text is changed and it is
 * drawn again at each row that needs it. In sticky mode the header's offset is clamped at zero, so
 * it is not drawn above the list's top edge.
 */
package obronor.elementfleet.tech.obronor.mileagereporting.ui;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elementfleet.obronor.R;

import obronor.elementfleet.tech.obronor.network.ItemSelectionProvider;

public class HeaderDecoration extends RecyclerView.ItemDecoration {

    private final boolean sticky;
    private final int offset;
    private final ItemSelectionProvider provider;
    private View headerView;
    private TextView headerText;

    public HeaderDecoration(int offset, boolean sticky, ItemSelectionProvider provider) {
        this.offset = offset;
        this.sticky = sticky;
        this.provider = provider;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);

        // leave room above items that get a header
        int position = parent.getChildAdapterPosition(view);
        // Only rows the provider reports as selectable get the extra top space, which is where
        // onDrawOver paints the header.
        if (provider.isItemSelectable(position)) {
            outRect.top = offset;
        }
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDrawOver(c, parent, state);
        // The header is created on the first draw, when the list already has a width. It is
        // measured only here, so later label changes keep this first size.
        if (headerView == null) {
            headerView = createHeaderView(parent);
            headerText = (TextView) headerView.findViewById(R.id.mileageHeader);
            layoutHeader(headerView, parent);
        }

        // The empty start value means the first visible row draws a header unless its label is
        // also an empty String.
        CharSequence previousText = "";
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);

            int adapterPosition = parent.getChildAdapterPosition(child);
            CharSequence currentText = provider.getItemLabel(adapterPosition);

            // The text is set before the check, so a drawn header always shows the label of the
            // row it sits above.
            headerText.setText(currentText);
            // A header is drawn when the label differs from the last one drawn, or when the row is
            // selectable. For example, non-selectable rows labelled A, A, B get headers at the
            // first and third rows only.
            if (!previousText.equals(currentText) || provider.isItemSelectable(adapterPosition)) {

                drawHeader(c, child, headerView);

                previousText = currentText;
            }
        }
    }

    private void drawHeader(Canvas c, View child, View headerView) {
        c.save();
        // a sticky header is never drawn above the top edge
        if (sticky) {
            // For example, a child top of 10 and a header height of 40 give max(0, -30) = 0, so
            // the header stays pinned at the top. The non-sticky branch below uses -30 and lets it
            // scroll off.
            c.translate(0, Math.max(0, child.getTop() - headerView.getHeight()));
        } else {
            c.translate(0, child.getTop() - headerView.getHeight());
        }
        headerView.draw(c);
        c.restore();
    }

    private View createHeaderView(RecyclerView parent) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        return inflater.inflate(R.layout.mileage_headers, parent, false);
    }

    private void layoutHeader(View headerView, ViewGroup parent) {

        // The width is forced to the list's width and the height is left unspecified.
        // getChildMeasureSpec then removes the list padding and applies the header's own layout
        // params.
        int widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.UNSPECIFIED);

        int childWidth = ViewGroup.getChildMeasureSpec(widthSpec,
                parent.getPaddingLeft() + parent.getPaddingRight(),
                headerView.getLayoutParams().width);
        int childHeight = ViewGroup.getChildMeasureSpec(heightSpec,
                parent.getPaddingTop() + parent.getPaddingBottom(),
                headerView.getLayoutParams().height);

        headerView.measure(childWidth, childHeight);

        // The header is laid out at the origin, and drawHeader places it by translating the
        // canvas.
        headerView.layout(0, 0, headerView.getMeasuredWidth(), headerView.getMeasuredHeight());
    }
}
