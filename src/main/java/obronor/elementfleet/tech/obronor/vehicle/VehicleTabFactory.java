package obronor.elementfleet.tech.obronor.vehicle;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Makes the page for a vehicle tab that has no screen of its own (positions beyond the fixed ones):
 * a page showing the tab's title on the tab's colour, with its badge count when there is one.
 */
public final class VehicleTabFactory {

    private VehicleTabFactory() {
    }

    /**
     * The values travel in the fragment's arguments Bundle rather than in fields, so the page can
     * be rebuilt with them when the system recreates the fragment.
     */
    public static Fragment create(CharSequence title, int color, int badgeCount) {
        Fragment fragment = new TabPageFragment();
        Bundle args = new Bundle();
        args.putCharSequence("title", title);
        args.putInt("color", color);
        args.putInt("badgeCount", badgeCount);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Keep this public and static with a no-argument constructor, since the system recreates
     * fragments by reflection.
     */
    public static class TabPageFragment extends Fragment {
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            Bundle args = getArguments();
            TextView page = new TextView(getContext());
            page.setGravity(Gravity.CENTER);
            page.setBackgroundColor(args.getInt("color"));
            CharSequence title = args.getCharSequence("title");
            int badge = args.getInt("badgeCount");
            // A count of zero or less shows only the title. For example, "Fuel" with 3 shows "Fuel
            // (3)".
            page.setText(badge > 0 ? title + " (" + badge + ")" : title);
            return page;
        }
    }
}
