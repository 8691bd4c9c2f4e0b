/*
 * Shows the app, device, session and SDK details as a list inside the power mode screen, plus rows
 * that open user attributes, start or send log tracking, and sync the app. The view is built in
 * code during onCreate. A vertical container is created first. Then infoItems is filled and a
 * ListView is added to the container. Last, a PowerModeListAdapter is attached with this fragment
 * as its action listener. onCreateView only hands back that prebuilt container. The log and sync
 * callbacks store a preference or post an EventBus event, then finish the hosting activity.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.powermode.ui.testcampaigns.WMPromotionsActivity;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.ArrayList;

public class AppInfoFragment extends android.support.v4.app.Fragment implements PowerModeListAdapter.ListActionListener {
    private ListView listView;
    private LinearLayout container;
    /**
     * Label/value rows in display order. populateInfoItems only appends, so calling it twice would
     * duplicate every row.
     */
    private ArrayList<Pair<String, String>> infoItems = new ArrayList<>();

    /**
     * The logs, bypass and hybrid rows appear only when true, and Environment appears only when it
     * is not "PRODUCTION", so the row count differs between setups. The ListView is created at the
     * end, so an exception in any earlier step skips the remaining rows and leaves listView null,
     * which setupListView tolerates.
     */
    private void populateInfoItems() {
        try {
            SessionManager ud = SessionManager.getInstance();

            infoItems.add(new Pair<>("App name", ud.getAppName()));
            infoItems.add(new Pair<>("App version", ud.getAppVersion()));
            infoItems.add(new Pair<>("SDK version", ud.getSdkVersion()));

            if (Logger.isEnabled()) {
                infoItems.add(new Pair<>("Logs Enabled", "True"));
            }

            if (RealtimeManager.getInstance().isBypassed()) {
                infoItems.add(new Pair<>("Bypass Happy Moment", "True"));
            }

            if (SdkSettings2.isHybridApp()) {
                infoItems.add(new Pair<>("App Type Hybrid", "True"));
            }

            if (!ServerConfig.getEnvironment().equals("PRODUCTION")) {
                infoItems.add(new Pair<>("Environment", ServerConfig.getEnvironment()));
            }

            infoItems.add(new Pair<>("OS version", "Android " + ud.getOsVersion()));
            infoItems.add(new Pair<>("Device type", ud.getDeviceModel()));

            String network = ud.getNetwork();

            // A network value of "3G" is shown as "Cellular"; any other value is shown unchanged.
            if (network.equals("3G")) {
                network = "Cellular";
            }

            infoItems.add(new Pair<>("Network", network));
            infoItems.add(new Pair<>("Timezone", ud.getTimeZone()));

            if (!TextUtils.isEmpty(ud.getAppUserId())) {
                infoItems.add(new Pair<>("App User ID", ud.getAppUserId()));
            }
            infoItems.add(new Pair<>("Acme ID", ud.getUserId()));
            infoItems.add(new Pair<>("Session ID", ud.getSessionId()));
            infoItems.add(new Pair<>("Locale", ud.getLocale()));

            AppDefinition accountSettings = SdkCore.getInstance().getConfig();
            // Without a loaded config, the Content Language row still appears, with an empty
            // value.
            String localeMultiLang = (accountSettings != null ? accountSettings.getMultilangName() : "");
            infoItems.add(new Pair<>("Content Language", localeMultiLang));

            infoItems.add(new Pair<>("App key", SdkSettings2.getUserId()));
            infoItems.add(new Pair<>("Number of sessions", ud.getSessionCount()));

            // Add user attributes
            infoItems.add(new Pair<>("User Attributes", ""));

            // Divider
            infoItems.add(new Pair<>("separator", ""));

            // Send logs
            Boolean userTracking = (Boolean) SdkPreferences.getInstance().getDefaultObject("WalkMeUser", "debug_from_pm");

            // The label follows the stored debug flag. After onTrackLogs stores true, the row
            // offers to send tracked logs; after onSendLogs stores false, it offers to start
            // tracking again. A missing preference counts as false.
            if (userTracking != null && userTracking) {
                infoItems.add(new Pair<>("Acme Logs", "Send tracked logs to Acme Support"));
            } else {
                infoItems.add(new Pair<>("Acme Logs", "Start Tracking SDK Logs"));
            }

            // Sync
            infoItems.add(new Pair<>("Sync app", "Sync app version assets"));

            createListView();
        } catch (Exception e) {
            Logger.error(e.getLocalizedMessage());
        }
    }

    /**
     * Runs after populateInfoItems, because the adapter wraps infoItems and the ListView is
     * created there. If that list was never created, nothing is wired up. The click listener
     * reacts only to "User Attributes"; the adapter also receives this fragment as its
     * ListActionListener.
     */
    private void setupListView() {
        PowerModeListAdapter adapter = new PowerModeListAdapter(context, infoItems, this);

        if (null != listView) {
            listView.setAdapter(adapter);
            listView.setDivider(new ColorDrawable(Color.parseColor(UiConstants.colorLightGray)));
            listView.setDividerHeight(2);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        // Rows are matched by label text, so renaming the "User Attributes" label
                        // in populateInfoItems silently breaks this branch.
                        if (((String) ((Pair) parent.getItemAtPosition(position)).first).equals("User Attributes")) {
                            openUserAttributes();
                        }
                    } catch (Exception e) {
                        Logger.error(e.getMessage());
                    }
                }
            });
        }
    }

    /**
     * Set in onAttach and overwritten with the activity in onCreate. Every view this fragment
     * builds uses it.
     */
    private Context context;

    private void createContainer() {
        container = new LinearLayout(context);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setBackgroundColor(Color.WHITE);

        RelativeLayout.LayoutParams fillParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        container.setLayoutParams(fillParams);
    }

    private void createListView() {
        listView = new ListView(context);

        // Without a container, the list is created but never attached to any view.
        if (null != container) {
            container.addView(listView);
        }
    }

    @Override
    public void onSendLogs() {
        // Clearing the flag makes the next visit offer tracking again; the event asks its
        // listeners to deliver the logs.
        SdkPreferences.getInstance().putDefaultValue("WalkMeUser", "debug_from_pm", false);
        EventBus.getInstance().send("walkme.sdk.KEY_SEND_LOGS", null);
        // close the hosting activity
        android.support.v4.app.FragmentActivity fragmentActivity = getActivity();
        if (null != fragmentActivity) {
            fragmentActivity.finish();
        }
    }

    @Override
    public void onSync() {
        EventBus.getInstance().send("walkme.sdk.KEY_SYNC_APP", null);
        // close the hosting activity
        android.support.v4.app.FragmentActivity fragmentActivity = getActivity();
        if (null != fragmentActivity) {
            fragmentActivity.finish();
        }
    }

    @Override
    public void onTrackLogs() {
        // Stores the flag and clears earlier logs, so tracking starts from empty before the screen
        // closes.
        SdkPreferences.getInstance().putDefaultValue("WalkMeUser", "debug_from_pm", true);
        Logger.clearLogs();
        ABBI.setFlag(1739);
        // close the hosting activity
        android.support.v4.app.FragmentActivity fragmentActivity = getActivity();
        if (null != fragmentActivity) {
            fragmentActivity.finish();
        }
    }

    public void openUserAttributes() {
        try {
            if (getActivity() != null && getActivity().getSupportFragmentManager() != null) {
                // Replacing the main power mode layout and adding the transaction to the back
                // stack lets Back return to this list.
                getActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out, android.R.animator.fade_in, android.R.animator.fade_out)
                        .replace(R.id.abbi_walk_power_mode_main_activity_layout, new UserAttributesFragment(), "")
                        .addToBackStack((String) null)
                        .commit();
            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }


    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        context = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Order matters here. The container must exist before populateInfoItems adds the list to
        // it, and the list must exist before setupListView attaches the adapter.
        try {
            context = getActivity();
            createContainer();
            populateInfoItems();
            setupListView();

            if (getActivity() instanceof WMPromotionsActivity) {
                ((WMPromotionsActivity) getActivity()).setToolbarTitle("App Info");
            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // If onCreate failed before building the container, a blank View is returned so the
        // fragment still has a view.
        return this.container == null ? new View(getContext()) : this.container;
    }

    @Override
    public void onResume() {
        super.onResume();

        try {
            // The title is set again on resume, so it is restored when returning from the user
            // attributes screen.
            if (getActivity() instanceof WMPromotionsActivity) {
                ((WMPromotionsActivity) getActivity()).setToolbarTitle("App Info");
            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }
}
