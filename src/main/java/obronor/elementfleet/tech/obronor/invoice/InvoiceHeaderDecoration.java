/*
 * Draws section headers over a RecyclerView's items, asking a HeaderProvider which adapter
 * positions start a section and what section text each position has. getItemOffsets leaves a gap
 * of the given height above each header position, and onDrawOver paints one shared header view
 * into those gaps, or pins it to the list's top edge when sticky. The header view is inflated,
 * measured and laid out once, on the first draw; after that only its text changes between draws.
 */
package obronor.elementfleet.tech.obronor.invoice;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elementfleet.obronor.R;

public class InvoiceHeaderDecoration extends RecyclerView.ItemDecoration {

    private final HeaderProvider callback;
    private final int headerOffset;
    private final boolean sticky;
    /**
     * Created on the first onDrawOver, when the parent has a size to measure against. The same
     * instance is redrawn at every header spot.
     */
    private View headerView;
    private TextView headerText;

    public InvoiceHeaderDecoration(int headerHeight, boolean isSticky, HeaderProvider headerProvider) {
        headerOffset = headerHeight;
        sticky = isSticky;
        callback = headerProvider;

    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        int pos = parent.getChildAdapterPosition(view);
        // getChildAdapterPosition can return RecyclerView.NO_POSITION (-1), for example for an
        // item still animating out; that value reaches the provider unchanged.
        if (callback.isHeaderPosition(pos)) {
            outRect.top = headerOffset;
        }
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDrawOver(c, parent, state);

        //Lazy-initialise the header view

        if (headerView == null) {
            headerView = inflateHeader(parent);
            headerText = headerView.findViewById(R.id.invoice_list_header_item);

            layoutHeader(headerView, parent);

        }
        // Starting from "" means the first visible child gets a header whenever its text is
        // non-empty, even in mid-section. Later children get one only when the text changes or
        // they open a section. For example, visible texts A, A, B draw headers above the first and
        // third child.
        CharSequence previousHeaderText = "";
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt((i));
            int position = parent.getChildAdapterPosition(child);

            CharSequence headerText = callback.headerTextAt(position);

            (this.headerText).setText(headerText);
            if (!previousHeaderText.equals(headerText) || (callback.isHeaderPosition(position))) {
                drawHeader(c, child, headerView);
                previousHeaderText = headerText;
            }
        }
    }

    private void drawHeader(Canvas c, View child, View headerView) {
        c.save();
        if (sticky) {
            // Sticky clamps the offset at 0 so the header rests at the top edge. With a child top
            // of 30 and a header height of 50, this branch draws at 0, while the non-sticky branch
            // draws at -20, partly above the list.
            c.translate(0, Math.max(0, child.getTop() - headerView.getHeight()));
        } else {
            c.translate(0, child.getTop() - headerView.getHeight());
        }

        headerView.draw(c);
        c.restore();

    }

    private View inflateHeader(RecyclerView parent) {
        return LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_invoice_list_header, parent, false);
    }

    private void layoutHeader(View headerView, ViewGroup parent) {
        //Specs for parent(RecyclerView)
        int widthSpec = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.UNSPECIFIED);

        //Specs for children(Header)
        int childWidthSpec = ViewGroup.getChildMeasureSpec(widthSpec, parent.getPaddingLeft() + parent.getPaddingRight(), headerView.getLayoutParams().width);
        int childHeightSpec = ViewGroup.getChildMeasureSpec(heightSpec, parent.getPaddingTop() + parent.getPaddingBottom(), headerView.getLayoutParams().height);
        // When the header's layout width is MATCH_PARENT, its width becomes the parent's width
        // minus horizontal padding. Height is unconstrained, so the header keeps its wrapped or
        // fixed height.
        headerView.measure(childWidthSpec, childHeightSpec);
        headerView.layout(0, 0, headerView.getMeasuredWidth(), headerView.getMeasuredHeight());

    }

    public interface HeaderProvider {
        CharSequence headerTextAt(int position);

        boolean isHeaderPosition(int pos);

    }
}
