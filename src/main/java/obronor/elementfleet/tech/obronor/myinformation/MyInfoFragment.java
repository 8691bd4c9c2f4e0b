/*
 * Shows the driver's information as tabs in a ViewPager and chooses which tabs exist from the corp
 * code, the client migration flag and the user type decrypted from preferences. onAttach keeps the
 * activity as a NotificationListener, which onViewCreated and onResume use to set the screen
 * title. onStart reads a "toNavigate" argument and selects a tab by its index. Through
 * InfoCallback, onResult fills the driver name and address, and onDismiss builds the tabs again.
 */
package obronor.elementfleet.tech.obronor.myinformation;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elementfleet.obronor.R;

import java.util.ArrayList;
import java.util.List;

import obronor.elementfleet.tech.obronor.home.NotificationListener;
import obronor.elementfleet.tech.obronor.utilities.AesIvCipher;
import obronor.elementfleet.tech.obronor.utilities.AesKeyCipher;

public class MyInfoFragment extends Fragment implements InfoCallback {

    ViewPager viewPager;
    /**
     * Static, so one value is shared by all instances and read or written only through the static
     * accessors.
     */
    static boolean refreshRequested;
    String navigationTarget;
    private NotificationListener host;
    private TextView driverNameView;
    private TextView driverAddressView;
    private SharedPreferences prefs;
    private boolean isMexicoCorp;
    private String userType;
    private String clientMigrated;

    @Override
    public boolean getAllowEnterTransitionOverlap() {
        return super.getAllowEnterTransitionOverlap();
    }

    public static boolean isRefreshRequested() {
        return refreshRequested;
    }

    public static void setRefreshRequested(boolean refreshRequested) {
        MyInfoFragment.refreshRequested = refreshRequested;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_myinfo, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        prefs = getContext().getSharedPreferences("com.element.xceleratedrivers.sharedprefs", Context.MODE_PRIVATE);
        // True only when corpCode equals "MX" ignoring case; a missing key gives the default
        // "corpCode", which is false.
        isMexicoCorp = prefs.getString("corpCode", "corpCode").equalsIgnoreCase("MX");
        // Kept as the raw string; setupTabs compares it with "true", so a missing key counts as
        // not migrated.
        clientMigrated = prefs.getString("isClientMigrated", "isClientMigrated");
        try {
            // Values stored on API 27+ use a different cipher than older releases
            if (Build.VERSION.SDK_INT >= 27) {
                // A missing entry passes the default "BASE" to decryptString; if decryption
                // throws, userType keeps its previous value.
                userType = AesIvCipher.decryptString("AES", prefs.getString(AesIvCipher.encryptString("AES", "userType"), "BASE"));
            } else {
                userType = AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES", "userType"), "BASE"));
            }
        } catch (Exception ex) {
            Log.d("DecryptionEx:", ex.toString());
        }
        viewPager = view.findViewById(R.id.viewpager);
        TabLayout tabLayout = view.findViewById(R.id.tabs);
        driverNameView = view.findViewById(R.id.tv_my_info_driver_name);
        driverAddressView = view.findViewById(R.id.tv_my_info_driver_address);
        // setupTabs uses prefs, userType, isMexicoCorp and clientMigrated, so it has to run after
        // they are read above.
        setupTabs(viewPager);
        tabLayout.setupWithViewPager(viewPager);
        host.updateState(getResources().getString(R.string.my_info_title), false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The indexes are positions in the page list from setupTabs: "policy" selects 1, while
        // "violation" and "mvr" select 2 for a PREMIUM user and 1 otherwise.
        if (getArguments() != null) {
            navigationTarget = getArguments().getString("toNavigate");
            assert navigationTarget != null;
            if (navigationTarget.equalsIgnoreCase("policy")) {
                viewPager.setCurrentItem(1, true);
            }

            if (navigationTarget.equalsIgnoreCase("violation")) {
                if (prefs != null && userType.equalsIgnoreCase("PREMIUM")) {
                    viewPager.setCurrentItem(2, true);
                } else {
                    viewPager.setCurrentItem(1, true);
                }
            }

            if (navigationTarget.equalsIgnoreCase("mvr")) {
                if (prefs != null && userType.equalsIgnoreCase("PREMIUM")) {
                    viewPager.setCurrentItem(2, true);
                } else {
                    viewPager.setCurrentItem(1, true);
                }
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof NotificationListener) {
            // host stays null when the activity does not implement NotificationListener; onResume
            // checks for that.
            host = (NotificationListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        host = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (host != null) {
            host.updateState(getResources().getString(R.string.my_info_title), false);
        }
    }

    /**
     * Titles are kept in a list parallel to fragments, so pages must be added only through addPage
     * to keep the positions matched; getItem returns the same instance each time.
     */
    class MyInfoPagerAdapter extends android.support.v4.app.FragmentPagerAdapter {
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        private MyInfoPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        public void addPage(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }

    /**
     * Page order: Profile always; MVR/Safety when clientMigrated is "true"; Policy for a PREMIUM
     * user outside MX; Violations outside MX. Example: a BASE, non-migrated MX user gets only
     * Profile. If a check throws, the error is printed and the adapter is set with the pages added
     * so far. Each call builds a new adapter with new fragments.
     */
    private void setupTabs(ViewPager viewPager) {
        MyInfoPagerAdapter adapter;
        adapter = new MyInfoPagerAdapter(getChildFragmentManager());
        adapter.addPage(new MyInfoFragment2(), getResources().getString(R.string.my_info_profile));
        try {
                if (clientMigrated.equalsIgnoreCase("true")) {
                    adapter.addPage(new MvrSafetyFragment(), getResources().getString(R.string.my_info_mvr_safety));
                }

            if (prefs != null && userType.equalsIgnoreCase("PREMIUM") && !isMexicoCorp) {
                adapter.addPage(new PolicyFragment(), getResources().getString(R.string.my_info_policy));
            }

            if (!isMexicoCorp) {
                adapter.addPage(new ViolationsFragment(), getResources().getString(R.string.my_info_violation));
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        viewPager.setAdapter(adapter);
    }

    @Override
    public void onResult(String nameResult, String addressResult) {
        driverNameView.setText(nameResult);
        driverAddressView.setText(addressResult);
    }

    @Override
    public void onDismiss() {
        // Builds all the tabs again, so the pages shown reflect the current field values.
        setupTabs(viewPager);
    }
}
