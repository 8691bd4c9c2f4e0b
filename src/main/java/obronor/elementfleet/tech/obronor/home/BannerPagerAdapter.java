/*
 * Supplies a pager with one inflated card per banner, showing the banner's description as plain
 * text and its link string. The pager asks getCount for the page total, calls instantiateItem to
 * build and attach a page, calls destroyItem to detach it, and matches pages to keys by identity.
 */
package obronor.elementfleet.tech.obronor.home;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elementfleet.obronor.R;

import java.util.List;

public class BannerPagerAdapter extends PagerAdapter {
    Context context;
    private List<Banner> banners;

    public BannerPagerAdapter(Context context, List<Banner> banners) {
        this.context = context;
        this.banners = banners;
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // instantiateItem returns the inflated card itself as the page key, so identity comparison
        // is enough.
        return view == o;
    }

    @Override
    public Object instantiateItem(ViewGroup container, final int position) {
        LayoutInflater inflater = LayoutInflater.from(context);
        ViewGroup linView = (ViewGroup) inflater.inflate(R.layout.cardview_banners, container, false);
        TextView descriptionTextView = (TextView) linView.findViewById(R.id.cardview_banners_desc);
        TextView linkTextView = (TextView) linView.findViewById(R.id.cardview_banners_link);
        // The description is parsed as HTML and flattened to one line by removing every newline;
        // the fallback text is used only when parsing returns null.
        descriptionTextView.setText(Html.fromHtml(banners.get(position).getDescription()) != null ? Html.fromHtml(banners.get(position).getDescription()).toString().replaceAll("\n","") : "Error Setting Description");
        linkTextView.setText(banners.get(position).getLink() != null ? banners.get(position).getLink() : "Error Setting Link");
        // The page must be added to the container here, because destroyItem removes that same view
        // when the pager drops the page.
        container.addView(linView);
        return linView;
    }

    @Override
    public int getCount() {
        // The constructor keeps the caller's list reference rather than a copy, so the count
        // follows that list.
        return banners.size();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
