/*
 * Pager adapter with two tabs, titled from pageTitles. It builds a new list fragment each time the
 * pager asks for a page: a promotion list for the first tab, and an editable list carrying the
 * edit permission for the second.
 */
package abbi.io.abbisdk;

import android.os.Bundle;
import android.support.v4.app.FragmentStatePagerAdapter;

public class ElementPagerAdapter extends FragmentStatePagerAdapter {


    private String[] pageTitles = {"ELEMENTS", "SCREENS"};
    /**
     * Always 2, taken from the length of the titles array, so the page count and the titles cannot
     * get out of step.
     */
    private final int pageCount = pageTitles.length;
    private boolean allowEdit;

    public ElementPagerAdapter(android.support.v4.app.FragmentManager fm, boolean allowEdit) {
        super(fm);
        this.allowEdit = allowEdit;
    }

    public BaseListFragment createPage(int position) {
        BaseListFragment fragment = null;
        Bundle arguments = new Bundle();

        // Any position other than 0 gets the editable fragment; only it receives isAllowToEdit.
        if (position == 0) {
            fragment = new PromotionListFragment();
            arguments.putInt("state", 6);
        } else {
            fragment = new EditableListFragment();
            arguments.putBoolean("isAllowToEdit", allowEdit);
            arguments.putInt("state", 7);
        }

        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public int getCount() {
        return pageCount;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // A position outside 0–1 throws ArrayIndexOutOfBoundsException.
        return pageTitles[position];
    }

    @Override
    public android.support.v4.app.Fragment getItem(int position) {
        // The state pager calls this only when it needs a new fragment for a page, so each call
        // returns a new instance.
        return createPage(position);
    }
}
