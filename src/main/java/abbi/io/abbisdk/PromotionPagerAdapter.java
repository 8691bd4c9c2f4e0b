/*
 * Supplies the pages of a promotion pager, one per message element, each built by
 * PromotionViewFactory with the shared promotion, layout params and CTA listener. The page views
 * themselves serve as the pager's keys. That is why isViewFromObject compares identity and
 * destroyItem removes the key as a view.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.List;

/**
 * PROMOTION ALERT Adapter
 */
public class PromotionPagerAdapter extends PagerAdapter {

    private List<MessageElement> items;
    private Context context;
    private RelativeLayout.LayoutParams layoutParams;
    private WMPromotionObject promotion;
    private CtaEvent.CtaListener listener;
    private String direction;

    public PromotionPagerAdapter(Context context,
                          List<MessageElement> items,
                          WMPromotionObject promotion,
                          RelativeLayout.LayoutParams layoutParams,
                          CtaEvent.CtaListener listener,
                          String direction) {
        this.context = context;
        this.items = items;
        this.promotion = promotion;
        this.layoutParams = layoutParams;
        this.listener = listener;
        this.direction = direction;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object view) {
        container.removeView((View) view);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View adView = PromotionViewFactory.createView(context,
                promotion, items.get(position), layoutParams, false, listener);

        // A null from the factory adds nothing to the container; a blank unattached view is
        // returned instead, so the pager still gets a non-null key.
        if (adView != null) {
            // With direction "rtl", each page is mirrored by a 180 degree rotation around the Y
            // axis.
            if (direction != null && direction.equals("rtl")) {
                adView.setRotationY(180);
            }

            container.addView(adView);
        }

        return adView != null ? adView : (new View(context));
    }

    @Override
    public boolean isViewFromObject(View v, Object o) {
        return v == o;
    }

}
