/*
 * Hosts the signed-in screens in one fragment container under a bottom navigation bar, and serves
 * as the NotificationListener that child screens call to set the title, switch tab, pass arguments
 * or forward search results. Every tab selection, whether tapped or made through
 * selectNavigationItem, ends in onNavigationItemSelected, which clears the whole back stack and
 * puts a fresh screen for that tab in the container. Screens opened from the More sheet or through
 * replaceFragment stack on top, and Back returns to the one below. A lifecycle callback registered
 * in onCreate tracks the screen under the back stack, so that a tab switch can detach it before
 * popping and remove it with the replacement.
 */
package obronor.elementfleet.tech.obronor.home;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.util.Log;

import com.elementfleet.obronor.R;
import com.google.android.libraries.places.api.model.Place;

import org.json.JSONException;
import org.json.JSONObject;

import obronor.elementfleet.tech.obronor.data.ContactUsFragment;
import obronor.elementfleet.tech.obronor.details.MaintenanceSurveyFragment;
import obronor.elementfleet.tech.obronor.document.DocumentFragment;
import obronor.elementfleet.tech.obronor.findservices.detail.FindServicesFragment;
import obronor.elementfleet.tech.obronor.invoice.InvoiceListFragment;
import obronor.elementfleet.tech.obronor.mileagereporting.fragments.mileage.MileageFragment;
import obronor.elementfleet.tech.obronor.myinformation.MyInfoFragment;
import obronor.elementfleet.tech.obronor.onboarding.ChangePasswordFragment;
import obronor.elementfleet.tech.obronor.onboarding.InteractionTutorialFragment;
import obronor.elementfleet.tech.obronor.onboarding.PrivacyStatementFragment;
import obronor.elementfleet.tech.obronor.onboarding.UpdateSecurityQuestionFragment;
import obronor.elementfleet.tech.obronor.resources.ResourcesFragment;
import obronor.elementfleet.tech.obronor.resources2.ResourceListFragment2;
import obronor.elementfleet.tech.obronor.utilities.SessionManager;
import obronor.elementfleet.tech.obronor.vehicle.VehicleFragment;
import obronor.elementfleet.tech.obronor.windshieldrepair.WindshieldRepairFragment2;

/**
 * The signed-in host: one fragment container and the bottom navigation (home, vehicle, find services,
 * mileage when the driver reports mileage, more). Screens reach each other through NotificationListener
 * and the navigation methods here.
 */
public class BaseActivity extends AppCompatActivity implements NotificationListener,
        BottomNavigationView.OnNavigationItemSelectedListener {

    /**
     * Log tag used when a home notification cannot be dismissed.
     */
    public static final String TAG = "BaseActivity";

    /** True while a Touch ID / password re-authentication prompt is showing. */
    public static boolean touchIdInProgress;
    /** True when the driver reports mileage: the mileage screens get their own tab. */
    public static boolean mileageTabEnabled;
    /** "fromBase" when the glass repair screen was opened from this activity's menu. */
    public static String launchSource = "";

    public BottomNavigationView bottomNavigationView;
    /**
     * Set by openScreen and handed out by getArguments in place of the launch extras; it is never
     * cleared, so every later reader gets the last bundle passed in.
     */
    private Bundle screenArguments;
    /**
     * True only while selectNavigationItem runs, so the navigation handler can tell More marked
     * from code (only marked) from More tapped by the user (opens the sheet).
     */
    private boolean selectingFromCode;
    /** The screen shown under the back stack: the one that popping the whole back stack brings back. */
    private Fragment screenUnderBackStack;

    /**
     * Static, so the flag outlives this activity instance and is shared across the process.
     */
    public static void setTouchIdInProgress(boolean inProgress) {
        touchIdInProgress = inProgress;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);
        // Only a stored hasMileageEntry equal to "true", ignoring case, shows the mileage tab; a
        // missing key reads as "", which leaves it hidden.
        mileageTabEnabled = "true".equalsIgnoreCase(getSharedPreferences("com.element.xceleratedrivers.sharedprefs",
                MODE_PRIVATE).getString("hasMileageEntry", ""));
        bottomNavigationView = findViewById(R.id.bottomNavigationView);
        bottomNavigationView.getMenu().findItem(R.id.action_mileage).setVisible(mileageTabEnabled);
        bottomNavigationView.setOnNavigationItemSelectedListener(this);
        // The false flag limits the callback to fragments of this manager, not their children; the
        // container fragment whose view is created while the back stack is empty is the root
        // screen and is remembered.
        getSupportFragmentManager().registerFragmentLifecycleCallbacks(new FragmentManager.FragmentLifecycleCallbacks() {
            @Override
            public void onFragmentViewCreated(FragmentManager fm, Fragment f, View v, Bundle savedInstanceState) {
                if (f.getId() == R.id.activity_base_frame_for_fragments && fm.getBackStackEntryCount() == 0) {
                    screenUnderBackStack = f;
                }
            }
        }, false);
        // Only on a fresh start; after recreation the fragment manager restores the container's
        // fragment itself, so adding here would put a second screen in it.
        if (savedInstanceState == null) {
            // the first home load goes through the maintenance survey, which hands on to HomeFragment
            bottomNavigationView.setSelectedItemId(R.id.action_home);
            // If setSelectedItemId above ran the navigation handler, that queued a HomeFragment
            // first; this replace is committed after it, so the survey is what ends up shown.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.activity_base_frame_for_fragments, new MaintenanceSurveyFragment()).commit();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // An EXIT=true intent brings the user back to the home tab, which also clears the back
        // stack through the navigation handler.
        if (intent.getBooleanExtra("EXIT", false)) {
            selectNavigationItem(R.id.action_home);
        }
    }

    /** Selects a bottom navigation entry and shows its screen (the More entry is only marked). */
    public void selectNavigationItem(int itemId) {
        selectingFromCode = true;
        // For an item that is already selected the handler is called directly, so re-selecting a
        // tab still rebuilds its screen from an empty back stack.
        if (bottomNavigationView.getSelectedItemId() == itemId) {
            onNavigationItemSelected(bottomNavigationView.getMenu().findItem(itemId));
        } else {
            bottomNavigationView.setSelectedItemId(itemId);
        }
        // The handler runs inside the calls above, so resetting here makes later taps on More open
        // the sheet again.
        selectingFromCode = false;
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        // More never becomes a screen: from code it is only marked (true), while a tap opens the
        // sheet and returns false so the previous tab stays highlighted.
        if (id == R.id.action_more) {
            if (selectingFromCode) {
                return true;
            }
            new MoreFragment().show(getSupportFragmentManager(), "more");
            return false;
        }
        FragmentManager fragments = getSupportFragmentManager();
        // The screen under the back stack is detached first, so that popping the back stack does not bring it back
        // (and start it again) only to be replaced below; it is removed with that replacement.
        Fragment under = fragments.getBackStackEntryCount() > 0 && screenUnderBackStack != null
                && screenUnderBackStack.getFragmentManager() == fragments ? screenUnderBackStack : null;
        if (under != null) {
            fragments.beginTransaction().detach(under).commitNow();
        }
        // A null name with INCLUSIVE pops every entry, and doing it immediately means the replace
        // below acts on the bare root screen.
        fragments.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        Fragment fragment;
        // Any id not matched below, including home, falls back to HomeFragment.
        if (id == R.id.action_vehicle) {
            fragment = new VehicleFragment();
        } else if (id == R.id.action_find_services) {
            fragment = new FindServicesFragment();
            // The tab always opens the finder with FindService set to ViewAll.
            Bundle findServiceArgs = new Bundle();
            findServiceArgs.putString("FindService", "ViewAll");
            fragment.setArguments(findServiceArgs);
        } else if (id == R.id.action_mileage) {
            fragment = new MileageFragment();
        } else {
            fragment = new HomeFragment();
        }
        FragmentTransaction transaction = fragments.beginTransaction();
        if (under != null) {
            transaction.remove(under);
        }
        // Returning true marks the chosen item selected in the bar.
        transaction.replace(R.id.activity_base_frame_for_fragments, fragment).commit();
        return true;
    }

    /** Shows a screen over the current one; Back returns to it. */
    public void replaceFragment(Fragment fragment) {
        // Each call adds an unnamed entry; Back pops one, and a tab switch pops all of them at
        // once.
        getSupportFragmentManager().beginTransaction().replace(R.id.activity_base_frame_for_fragments, fragment)
                .addToBackStack(null).commit();
    }

    @Override
    public void onItemSelected(MoreFragment f, int position) {
        // Position 0 leaves the sheet open; any other position dismisses it first. A null sheet is
        // accepted, so these actions can run without one.
        if (f != null && position != 0) {
            f.dismiss();
        }
        switch (position) {
            case 1:
                // The session is cleared before finish() closes this host.
                new SessionManager(this).logout();
                finish();
                break;
            case 2:
                replaceFragment(new ContactUsFragment());
                break;
            case 3:
                replaceFragment(new MyInfoFragment());
                break;
            case 4:
                // Goes to the vehicle tab rather than stacking a screen, so the back stack is
                // cleared.
                selectNavigationItem(R.id.action_vehicle);
                break;
            case 5:
                showSettings();
                break;
            case 6:
                replaceFragment(new ResourcesFragment());
                break;
            case 7:
                openLink("isatslink");
                break;
            case 8:
                replaceFragment(InvoiceListFragment.newInstance("", ""));
                break;
            case 9:
                replaceFragment(new DocumentFragment());
                break;
            case 10:
                replaceFragment(new ResourceListFragment2());
                break;
            case 11:
                openLink("isceilink");
                break;
            case 12:
                // Set before the screen is created so it can read it; the static value stays
                // "fromBase" after that screen closes.
                launchSource = "fromBase";
                replaceFragment(new WindshieldRepairFragment2());
                break;
            // Unknown positions, and 0, do nothing here.
            default:
                break;
        }
    }

    /** The account settings: password, security questions, privacy statement and the tutorial. */
    private void showSettings() {
        String[] entries = {getString(R.string.change_password), getString(R.string.security_questions),
                getString(R.string.privacy_statement), getString(R.string.tutorial)};
        // The dialog index maps one to one onto the screens array, so both lists must keep the
        // same order and length; only the chosen screen is shown.
        new AlertDialog.Builder(this).setItems(entries, (dialog, which) -> {
            Fragment[] screens = {new ChangePasswordFragment(), new UpdateSecurityQuestionFragment(),
                    new PrivacyStatementFragment(), new InteractionTutorialFragment()};
            replaceFragment(screens[which]);
        }).show();
    }

    /**
     * Opens a view intent only for a stored value that is non-empty and does not contain the text
     * "null", so an unset link does nothing.
     */
    private void openLink(String key) {
        String url = getSharedPreferences("com.element.xceleratedrivers.sharedprefs", MODE_PRIVATE).getString(key, "");
        if (!url.isEmpty() && !url.contains("null")) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        }
    }

    /**
     * This host shows no loading state of its own.
     */
    @Override
    public void setLoading(boolean loading) {
    }

    /** Shows the message as the screen's title. */
    @Override
    public void showMessage(String message) {
        // Unlike updateState, always hides the up arrow; without an action bar nothing is shown.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setTitle(message);
        }
    }

    @Override
    public void updateState(String title, boolean hasBack) {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(title);
            getSupportActionBar().setDisplayHomeAsUpEnabled(hasBack);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up acts as Back: pops the stacked screen, or leaves the activity when none is stacked.
        onBackPressed();
        return true;
    }

    @Override
    public void onJsonReceived(JSONObject jsonObject) {
        // Only top-level fragments are searched; a load failure is shown as the title rather than
        // thrown.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof FindServicesFragment) {
                try {
                    ((FindServicesFragment) fragment).loadFuelSuppliers(jsonObject);
                } catch (Exception e) {
                    showMessage(e.toString());
                }
            }
        }
    }

    @Override
    public void onJsonUpdated(JSONObject jsonObject) {
        // Same forwarding as onJsonReceived, but for the maintenance supplier list.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof FindServicesFragment) {
                try {
                    ((FindServicesFragment) fragment).loadMaintenanceSuppliers(jsonObject);
                } catch (Exception e) {
                    showMessage(e.toString());
                }
            }
        }
    }

    @Override
    public void onPlaceSelected(Place place) {
        // Forwarded without a catch, so an exception from applyPlace reaches the caller.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof FindServicesFragment) {
                ((FindServicesFragment) fragment).applyPlace(place);
            }
        }
    }

    /** A notification row's delete button: home dismisses that notification. */
    @Override
    public void openSection(String pageName) {
        // Acts only when home is the screen in the container; otherwise the name is ignored, and
        // parse failures are only logged.
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.activity_base_frame_for_fragments);
        if (shown instanceof HomeFragment) {
            try {
                ((HomeFragment) shown).dismissNotification(pageName);
            } catch (JSONException e) {
                Log.d(TAG, e.toString());
            }
        }
    }

    /** Keeps the arguments that the next screen reads through getArguments(). */
    @Override
    public void openScreen(Bundle bundle) {
        screenArguments = bundle;
    }

    @Override
    public void selectTab(int tabPosition) {
        selectNavigationItem(tabPosition);
    }

    @Override
    public Bundle getArguments() {
        // Until openScreen has run, this is the launch intent's extras, which is null when it has
        // none.
        return screenArguments != null ? screenArguments : getIntent().getExtras();
    }

    @Override
    public void setSelectedPage(int position) {
    }

    @Override
    public void hideTab(int position) {
        // The value is looked up as a menu item id; the item is hidden, not removed.
        bottomNavigationView.getMenu().findItem(position).setVisible(false);
    }
}
