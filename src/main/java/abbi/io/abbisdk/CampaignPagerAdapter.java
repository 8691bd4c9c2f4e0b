/*
 * Supplies a pager with two tabs, campaigns and goals, creating a fresh list fragment for each
 * with a "state" argument and a count listener. Each listener rewrites its own tab's title from
 * the count. It then calls notifyDataSetChanged, so the pager reads the new title through
 * getPageTitle.
 */
package abbi.io.abbisdk;

import android.os.Bundle;
import android.support.v4.app.FragmentStatePagerAdapter;

public class CampaignPagerAdapter extends FragmentStatePagerAdapter {
    /**
     * Must equal the length of pageTitles, since getPageTitle indexes that array directly with
     * positions below this count.
     */
    final int pageCount = 2;
    /**
     * The count listeners overwrite these entries: a count of 3 on the campaigns tab gives
     * "CAMPAIGNS (3)", and a count of 0 restores "CAMPAIGNS".
     */
    private String[] pageTitles = {"CAMPAIGNS", "GOALS"};//titles of tabs

    public CampaignPagerAdapter(android.support.v4.app.FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    /**
     * Returns the campaigns fragment for position 0, otherwise the goals fragment.
     */
    @Override
    public android.support.v4.app.Fragment getItem(int i) {
        // Each call builds a new fragment and listener; all listeners write into the same
        // pageTitles array.
        Bundle bundle = new Bundle();

        if (i == 0) {
            PromotionSelectFragment itemFragment = new PromotionSelectFragment();
            itemFragment.setSelectionListener(new CountListener() {
                @Override
                public void onCountChanged(int count) {
                    if (count != 0) {
                        pageTitles[0] = "CAMPAIGNS (" + count + ")";
                    } else {
                        pageTitles[0] = "CAMPAIGNS";
                    }
                    notifyDataSetChanged();
                }
            });
            bundle.putInt("state", 2);
            itemFragment.setArguments(bundle);
            return itemFragment;
        } else {
            SelectableListFragment selectableListFragment = new SelectableListFragment();
            selectableListFragment.setSelectionListener(new CountListener() {
                @Override
                public void onCountChanged(int count) {
                    if (count != 0) {
                        pageTitles[1] = "GOALS (" + count + ")";
                    } else {
                        pageTitles[1] = "GOALS";
                    }
                    notifyDataSetChanged();
                }
            });
            bundle.putInt("state", 4);
            selectableListFragment.setArguments(bundle);
            return selectableListFragment;
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return pageTitles[position];
    }

    public interface CountListener {
        void onCountChanged(int count);
    }
}
