/*
 * Hosts FindServicesFragment and relays NotificationListener callbacks to the fragments currently
 * in its FragmentManager. onCreate reads the language and service type from the intent and maps
 * the language to a region code. It passes both to the fragment through its constructor and its
 * arguments, committing the fragment synchronously. Place selection pops the back stack and
 * applies the place to FindServicesFragment. Received or updated JSON loads fuel or maintenance
 * suppliers into that fragment, hides the matching detail fragment and resets the action-bar
 * title. The tabs layout opens LoginActivity, and several callbacks deliberately do nothing.
 */
package obronor.elementfleet.tech.obronor.login;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.elementfleet.obronor.R;
import com.google.android.libraries.places.api.model.Place;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

import obronor.elementfleet.tech.obronor.application.XFDApplication;
import obronor.elementfleet.tech.obronor.findservices.detail.FindServiceFuelFragment;
import obronor.elementfleet.tech.obronor.findservices.detail.FindServicesFragment;
import obronor.elementfleet.tech.obronor.findservices.detail.RepairServicesFragment;
import obronor.elementfleet.tech.obronor.home.MoreFragment;
import obronor.elementfleet.tech.obronor.home.NotificationListener;

public class FindServiceActivity extends android.support.v7.app.AppCompatActivity implements NotificationListener {
    LinearLayout tabsLayout;
    String serviceType;
    String countryCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_findservice);
        getSupportActionBar().show();
        // Panning keeps a focused input visible by shifting the window instead of resizing the
        // layout.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        if (getIntent() != null) {
            String language = getIntent().getStringExtra("language");
            serviceType = getIntent().getStringExtra("FindService");
            // Map the chosen language to the region code used by the service search
            if(language.equalsIgnoreCase("English")){
                // The checks are independent, so at most one matches a given value. If the
                // language matches none of them, countryCode stays null and is passed on as such.
                countryCode = "FA";
            }
            if(language.equalsIgnoreCase("French")){
                countryCode = "CA";
            }
            if(language.equalsIgnoreCase("Spanish")){
                countryCode = "MX";
            }
        }

        bindViews();
        setupBackButton();
        Bundle arguments = new Bundle();
        arguments.putString("FindService", serviceType);
        arguments.putString("language", countryCode);
        // The activity passes itself as the listener, so the fragment's notifications arrive at
        // the overrides below.
        FindServicesFragment findServicesFragment = new FindServicesFragment(false, true, countryCode, this);
        findServicesFragment.setArguments(arguments);

        // After a configuration change the restored fragment, which lost the values passed to its
        // constructor, is replaced at once, before it builds its view.
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.activity_find_service_root, findServicesFragment);
        // Committing synchronously puts the fragment in the container before onCreate returns.
        // Allowing state loss means the commit does not throw if the state was already saved.
        transaction.commitNowAllowingStateLoss();
    }

    @Override
    public void finish() {
        super.finish();
        // Passing 0 for both animations suppresses the exit transition whenever this activity
        // finishes.
        overridePendingTransition(0, 0);
    }

    @Override
    public void onItemSelected(MoreFragment item, int position) {

    }

    @Override
    public void selectTab(int index) {

    }

    @Override
    public void showMessage(String message) {
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        if(getSupportActionBar() != null){
            getSupportActionBar().setTitle(message);
        }
    }

    @Override
    public void updateState(String title, boolean hasBack) {
        // The "find service" title always gets a back arrow while the application state is active,
        // whatever the caller passed in.
        if(title.equalsIgnoreCase("find service") && ((XFDApplication)getApplication()).getAppState().getActive()){
            hasBack = true;
        }
        if(getSupportActionBar() != null){
            getSupportActionBar().setTitle(title);
            getSupportActionBar().setDisplayHomeAsUpEnabled(hasBack);
        }
    }

    @Override
    public void hideTab(int index) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        List<Fragment> fragments = fragmentManager.getFragments();
        for (Fragment fragment : fragments) {
            if (fragment instanceof FindServicesFragment) {

            }
        }
    }

    @Override
    public void setSelectedPage(int index) {

    }

    @Override
    public void setLoading(boolean loading) {

    }

    public void setSubtitle(String subtitle) {

    }

    @Override
    public void openSection(String pageName) {

    }

    @Override
    public void openScreen(Bundle args) {
    }

    @Override
    public Bundle getArguments() {
        return null;
    }

    @Override
    public void onPlaceSelected(Place place) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        // The pop runs immediately, so the fragment list read next already reflects the popped
        // back stack.
        fragmentManager.popBackStackImmediate();
        List<Fragment> fragments = fragmentManager.getFragments();
        for (Fragment fragment : fragments) {
            if (fragment instanceof FindServicesFragment) {
                ((FindServicesFragment)fragment).applyPlace(place);
            }
        }
    }
    @Override
    public void onJsonReceived(JSONObject jsonObject) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        List<Fragment> fragments = fragmentManager.getFragments();
        for (Fragment fragment : fragments) {
            if (fragment instanceof FindServicesFragment) {
                // If loading throws JSONException, the error is only logged and that fragment is
                // not shown.
                try {
                    ((FindServicesFragment)fragment).loadFuelSuppliers(jsonObject);
                    // Each show or hide is a separate asynchronous commit, applied after this loop
                    // finishes.
                    fragmentManager.beginTransaction().show(fragment).commit();
                } catch (JSONException e) {
                    Log.d("JsonEx:", e.toString());
                }
            }else if(fragment instanceof FindServiceFuelFragment){
                fragmentManager.beginTransaction().hide(fragment).commit();
            }
        }
        // The title is reset to the find-service string after the fragments switch.
        showMessage(getString(R.string.find_service));
    }

    @Override
    public void onJsonUpdated(JSONObject jsonObject) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        List<Fragment> fragments = fragmentManager.getFragments();
        for (Fragment fragment : fragments) {
            if (fragment instanceof FindServicesFragment) {
                try {
                    ((FindServicesFragment)fragment).loadMaintenanceSuppliers(jsonObject);
                    // This mirrors onJsonReceived, but loads maintenance suppliers and hides
                    // RepairServicesFragment instead of the fuel fragment.
                    fragmentManager.beginTransaction().show(fragment).commit();
                } catch (JSONException e) {
                    Log.d("JsonEx", e.toString());
                }
            }else if(fragment instanceof RepairServicesFragment){
                fragmentManager.beginTransaction().hide(fragment).commit();
            }
        }
        showMessage(getString(R.string.find_service));
    }
    private void bindViews() {
        tabsLayout = findViewById(R.id.tabs_buttons_find_service);
    }

    private void setupBackButton() {
        tabsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // LoginActivity is started on top, and this activity is not finished.
                Intent intent=new Intent(FindServiceActivity.this, LoginActivity.class);
                startActivity(intent);
            }
        });
    }
}
