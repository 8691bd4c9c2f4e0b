package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.List;

/**
 * Base adapter that builds one view per MessageElement through PromotionViewFactory.
 */
public class PromotionAdapter extends RecyclerView.Adapter {
    private RelativeLayout.LayoutParams layoutParams;
    private Context context;
    private WMPromotionObject promotion;
    private CtaEvent.CtaListener listener;
    private List<MessageElement> items;

    public PromotionAdapter(Context context, List<MessageElement> items, WMPromotionObject promotion, RelativeLayout.LayoutParams layoutParams, CtaEvent.CtaListener listener) {
        this.context = context;
        this.promotion = promotion;
        this.layoutParams = layoutParams;
        this.listener = listener;
        this.items = items;
    }

    // every position is its own view type, so the view type is the index of the item to build
    @Override
    public int getItemViewType(int position) {
        // This means RecyclerView never recycles a view across positions; each row is created once
        // for its own item.
        return position;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createPromotionViewHolder(viewGroup, i);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder genericHolder, int i) {
        bindViewHolder((ViewHolder) genericHolder, i);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public View view;
        public ViewHolder(View v) {
            super(v);
            view = v;
        }
    }

    public ViewHolder createPromotionViewHolder(ViewGroup parent, int viewType) {
        View promotionView = PromotionViewFactory.createView(this.context, this.promotion, items.get(viewType), this.layoutParams, false, this.listener);
        return new ViewHolder(promotionView);
    }

    /**
     * Empty by design: all content is built in createPromotionViewHolder.
     */
    public void bindViewHolder(ViewHolder holder, int position) {

    }



    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return items.size();
    }
}
