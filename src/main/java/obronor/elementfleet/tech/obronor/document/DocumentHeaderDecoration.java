/*
 * Item decoration that leaves room above header rows in a RecyclerView. The supplied
 * HeaderPositionCheck decides which adapter positions are headers, and getItemOffsets gives each
 * of them a top offset of headerHeight. On the first draw-over pass it also inflates the header
 * layout, then measures and lays it out against the list, and keeps it for later passes.
 */
package obronor.elementfleet.tech.obronor.document;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elementfleet.obronor.R;

public class DocumentHeaderDecoration extends RecyclerView.ItemDecoration {

    public interface HeaderPositionCheck {
        boolean isHeaderPosition(int position);
    }

    private final HeaderPositionCheck headerCheck;
    private final int headerHeight;
    final boolean sticky;
    private View headerView;


    public DocumentHeaderDecoration(int headerHeight, boolean sticky, HeaderPositionCheck headerCheck) {
        this.headerHeight = headerHeight;
        this.sticky = sticky;
        this.headerCheck = headerCheck;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        // getChildAdapterPosition returns RecyclerView.NO_POSITION (-1) for views being removed,
        // so the header check has to accept -1.
        final int adapterPosition = parent.getChildAdapterPosition(view);

        if (headerCheck.isHeaderPosition(adapterPosition)) {
            outRect.top = headerHeight;
        }
    }
    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        super.onDrawOver(c, parent, state);
        // The header is inflated and measured only on the first pass, then reused.
        if (headerView == null) {
            headerView = createHeaderView(parent);
            measureHeader(headerView, parent);
        }
    }

    private View createHeaderView(RecyclerView parent) {
        View headerView = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_document_list_header, parent, false);
        return headerView;
    }

    private void measureHeader(View headerView, ViewGroup parent) {
        // Width is fixed to the list width and height is left open; list padding is then
        // subtracted and the header's own layout params are applied. For example, a 1080-pixel
        // list with 16 pixels of padding on each side and a MATCH_PARENT header width measures the
        // header at exactly 1048 pixels wide.
        int parentWidth = View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.EXACTLY);
        int parentHeight = View.MeasureSpec.makeMeasureSpec(parent.getHeight(), View.MeasureSpec.UNSPECIFIED);
        int childWidth = ViewGroup.getChildMeasureSpec(parentWidth, parent.getPaddingLeft() + parent.getPaddingRight(), headerView.getLayoutParams().width);
        int childHeight = ViewGroup.getChildMeasureSpec(parentHeight, parent.getPaddingTop() + parent.getPaddingBottom(), headerView.getLayoutParams().height);

        headerView.measure(childWidth, childHeight);
        headerView.layout(0, 0, headerView.getMeasuredWidth(), headerView.getMeasuredHeight());
    }
}
