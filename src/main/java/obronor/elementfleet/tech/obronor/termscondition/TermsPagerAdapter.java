/*
 * Supplies a ViewPager with one page per layout id, inflating a page when the pager asks for it
 * and removing it when the pager destroys it; the inflated View is itself the key object the pager
 * tracks.
 */
package obronor.elementfleet.tech.obronor.termscondition;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class TermsPagerAdapter extends PagerAdapter {
    private final int[] layoutIds;
    private final Context context;

    public TermsPagerAdapter(int[] layoutIds, Context context) {
        this.layoutIds = layoutIds;
        this.context = context;
    }

    @Override
    public Object instantiateItem(ViewGroup collection, int position) {
        View layout = null;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater != null) {
            // Inflated without attaching, then added once by addView, since the pager expects
            // instantiateItem to add the page to the container.
            layout = inflater.inflate(layoutIds[position], collection, false);
        }
        collection.addView(layout);
        return layout;
    }

    @Override
    public int getCount() {
        return layoutIds.length;
    }

    @Override
    public void destroyItem(ViewGroup collection, int position, Object view) {
        collection.removeView((View) view);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Identity comparison suffices because instantiateItem returns the page view itself as its
        // key.
        return view == object;
    }
}
