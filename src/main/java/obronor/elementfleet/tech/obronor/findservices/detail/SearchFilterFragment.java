/*
 * Shows the find-services search screen: an address line, a Places autocomplete box limited to
 * addresses, and up to four filter buttons that open fuel, repair, contact-us or
 * WindshieldRepairFragment2 screens. onCreate restores addressText, compact and embedded from the
 * arguments that newInstance stores. onCreateView sets up the autocomplete child fragment, and
 * onViewCreated picks which buttons show. onStart then fills the address and configures the
 * autocomplete, so it relies on both views already existing. The host activity, kept as a
 * NotificationListener, receives title updates, tab hiding and the selected place, while button
 * taps swap fragments in the activity's support fragment manager and push a back-stack entry.
 */
package obronor.elementfleet.tech.obronor.findservices.detail;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elementfleet.obronor.R;
import com.google.android.gms.common.api.Status;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.TypeFilter;
import com.google.android.libraries.places.widget.AutocompleteSupportFragment;
import com.google.android.libraries.places.widget.listener.PlaceSelectionListener;

import java.util.Arrays;

import obronor.elementfleet.tech.obronor.data.ContactUsFragment;
import obronor.elementfleet.tech.obronor.home.NotificationListener;
import obronor.elementfleet.tech.obronor.utilities.DialogHelper;
import obronor.elementfleet.tech.obronor.windshieldrepair.WindshieldRepairFragment2;

/**
 * A {@link Fragment} subclass.
 * Use the {@link SearchFilterFragment#newInstance} factory method to
 * create an instance of this fragment.
 */

public class SearchFilterFragment extends Fragment implements View.OnClickListener, PlaceSelectionListener {


    /**
     * Child fragment holding the Places search box; it is set in onCreateView and configured again
     * in every onStart, so onStart depends on onCreateView having run.
     */
    AutocompleteSupportFragment autocompleteFragment;

    /**
     * Opened in onCreateView and read in onViewCreated, where the eligibility flag and corpCode
     * decide the button set.
     */
    private SharedPreferences prefs;
    /**
     * onViewCreated, onClick, onStart, onDetach and onPlaceSelected call this without a null
     * check, so the host activity must implement NotificationListener; only onStop tolerates null.
     */
    private NotificationListener listener;

    private RelativeLayout fuelButton;
    private RelativeLayout repairButton;
    private RelativeLayout helpButton;
    private RelativeLayout safeliteButton;
    private TextView addressView;
    /**
     * Placeholder shown until a caller supplies an address through a constructor; the no-argument
     * constructor keeps it, and a fragment the system rebuilds takes addressText back from the
     * arguments in onCreate.
     */
    private String address = "No Address Found";
    /**
     * Shown in addressView on every onStart; onCreate replaces it with the argument whenever
     * arguments exist.
     */
    private String addressText = "No Address Found";
    /**
     * When true, the button row is hidden unless embedded is also true, in which case only fuel
     * and repair show.
     */
    private boolean compact;
    /**
     * When true, onViewCreated skips its title update, and fuel and repair screens are added to
     * R.id.activity_base, with the flag passed on, instead of the base frame.
     */
    private boolean embedded = false;
    int mode = 1;



    /**
     * The system uses this constructor when it recreates the fragment; the field values then come
     * only from the arguments read in onCreate.
     */
    public SearchFilterFragment() {
        // Required empty public constructor
    }

    /**
     * These set the fields only; newInstance also keeps them in the arguments, so a fragment the
     * system rebuilds through the empty constructor takes them again in onCreate.
     */
    @SuppressLint("ValidFragment")
    public SearchFilterFragment(String address, String addressText, boolean compact) {
        this.address = address;
        this.addressText = addressText;
        this.compact = compact;
    }

    /**
     * Same as the three-argument constructor, but also sets embedded.
     */
    @SuppressLint("ValidFragment")
    public SearchFilterFragment(String address, String addressText, boolean compact, boolean embedded) {
        this.address = address;
        this.addressText = addressText;
        this.compact = compact;
        this.embedded = embedded;
    }


    /**
     * Use this rather than the constructors, since only the arguments bundle is read back after
     * recreation.
     */
    public static SearchFilterFragment newInstance(String address, String addressText, boolean compact) {
        return withArguments(new SearchFilterFragment(address, addressText, compact));
    }

    public static SearchFilterFragment newInstance(String address, String addressText, boolean compact, boolean embedded) {
        return withArguments(new SearchFilterFragment(address, addressText, compact, embedded));
    }

    /**
     * Stores the three values under the same keys that onCreate reads back.
     */
    private static SearchFilterFragment withArguments(SearchFilterFragment fragment) {
        Bundle args = new Bundle();
        args.putString("addressText", fragment.addressText);
        args.putBoolean("compact", fragment.compact);
        args.putBoolean("embedded", fragment.embedded);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Without arguments, as when a constructor is used directly, the values set by the constructor
     * stay in place.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            addressText = getArguments().getString("addressText");
            compact = getArguments().getBoolean("compact");
            embedded = getArguments().getBoolean("embedded");
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_find_services_child_search_filter, container, false);
        // Private preferences file; a missing key returns the default given at each read.
        prefs = getContext().getSharedPreferences("com.element.xceleratedrivers.sharedprefs", Context.MODE_PRIVATE);

        //Initialize Google Places Client
        if (!Places.isInitialized()) {
            // Places must be initialized before the autocomplete fragment is used, and the check
            // avoids a second initialization when the screen is opened again.
            Places.initialize(getActivity().getApplicationContext(), getResources().getString(R.string.google_api_key_prod_places));
        }

        // Initialize the AutocompleteSupportFragment.
        autocompleteFragment = (AutocompleteSupportFragment) getChildFragmentManager().findFragmentById(R.id.autocomplete_fragment);
        // One found in the child manager may have been restored after recreation without any
        // listener, so either one gets this as its place listener.
        if (autocompleteFragment == null) {
            autocompleteFragment = (AutocompleteSupportFragment) AutocompleteSupportFragment.instantiate(this.getContext(),AutocompleteSupportFragment.class.getName());
        }
        autocompleteFragment.setOnPlaceSelectedListener(this);

        // The commit is scheduled rather than run at once; the child's view is next used in
        // onStart.
        getChildFragmentManager().beginTransaction().replace(R.id.autocomplete_fragment,autocompleteFragment).commit();
        //End autocomplete

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * Runs after onCreateView, so prefs is already open when the button choice below reads it.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Only a standalone instance sets the find-service title here.
        if (!embedded)
            listener.updateState(getString(R.string.find_service), true);

        fuelButton = view.findViewById(R.id.button_fuel_filter);
        repairButton = view.findViewById(R.id.button_repair_filter);
        helpButton = view.findViewById(R.id.button_help_filter);
        safeliteButton = view.findViewById(R.id.button_safelite_filter);
        addressView = view.findViewById(R.id.fragment_find_services_child_search_filter_tv_address);
        LinearLayout linearLayout = view.findViewById(R.id.searchfilter_LinearLayout);
        setClickListeners();

        // Three layouts: compact with embedded shows fuel and repair with a weight sum of 2;
        // compact alone hides the whole row; otherwise fuel and repair always show, and help plus
        // the windshield button are added when the eligibility flag is true and corpCode is not
        // MX, giving a weight sum of 4 instead of 3.
        if (compact) {
            if (embedded) {
                safeliteButton.setVisibility(View.GONE);
                fuelButton.setVisibility(View.VISIBLE);
                helpButton.setVisibility(View.GONE);
                repairButton.setVisibility(View.VISIBLE);
                linearLayout.setWeightSum(2.0f);
                linearLayout.setVisibility(View.VISIBLE);
            } else {
                linearLayout.setVisibility(View.GONE);
            }
        } else {
            // A missing key returns its own name as the default, which is never "true", so an
            // absent flag counts as not eligible.
            if (prefs.getString("isSafeLiteElgible", "isSafeLiteElgible").equalsIgnoreCase("true")) {
                // The comparison ignores case, so "mx" also hides help and the windshield button,
                // even for an eligible user.
                if (prefs.getString("corpCode", "corpCode").equalsIgnoreCase("MX")) {
                    safeliteButton.setVisibility(View.GONE);
                    helpButton.setVisibility(View.GONE);
                    linearLayout.setWeightSum(3.0f);
                } else {
                    safeliteButton.setVisibility(View.VISIBLE);
                    helpButton.setVisibility(View.VISIBLE);
                    linearLayout.setWeightSum(4.0f);
                }

            } else {
                safeliteButton.setVisibility(View.GONE);
                helpButton.setVisibility(View.GONE);
                linearLayout.setWeightSum(3.0f);
            }
            fuelButton.setVisibility(View.VISIBLE);
            repairButton.setVisibility(View.VISIBLE);
            linearLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Needs the four button views found first, so onViewCreated calls it only after the
     * findViewById lookups.
     */
    private void setClickListeners() {
        fuelButton.setOnClickListener(this);
        repairButton.setOnClickListener(this);
        helpButton.setOnClickListener(this);
        safeliteButton.setOnClickListener(this);
    }

    /**
     * Dispatches on view id: help and the windshield button go through replaceFragment and always
     * add a new screen, while fuel and repair reuse an existing screen when one is already added.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.button_fuel_filter:
                showFuelFragment();
                break;
            case R.id.button_help_filter:
                replaceFragment(new ContactUsFragment(true));
                listener.updateState(getResources().getString(R.string.contact_us), true);
                break;
            case R.id.button_repair_filter:
                showRepairFragment();
                break;
            case R.id.button_safelite_filter:
                replaceFragment(new WindshieldRepairFragment2());
                break;
        }
    }

    /**
     * Queues a pop, hides every FindServicesFragment, and adds the new screen to the base frame as
     * a new back-stack entry; other visible fragments are not hidden here.
     */
    private void replaceFragment(Fragment fragment) {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        // Pops the newest back-stack entry first.
        fragmentManager.popBackStack();

        FragmentTransaction transaction = fragmentManager.beginTransaction();
        for (Fragment fragments : fragmentManager.getFragments()) {
            if (fragments instanceof FindServicesFragment) {
                transaction.hide(fragments);
            }
        }
        transaction.add(R.id.activity_base_frame_for_fragments, fragment);
        // A null name means the entry is popped only in order, never by name.
        transaction.addToBackStack((String) null);
        transaction.commit();
    }

    /**
     * Set to true when an existing fuel or repair fragment is shown. Both fuel and repair use this
     * one flag, so each tap clears it first and a screen that does not exist yet is still added.
     */
    private boolean fuelOpened;
    /**
     * If a FindServiceFuelFragment is already added, it is shown and the title set, and every
     * other visible fragment is hidden in the same transaction. Otherwise a new fuel screen is
     * added to the base frame, or to R.id.activity_base when embedded.
     */
    private void showFuelFragment() {
        fuelOpened = false;
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        fragmentManager.popBackStack();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        // popBackStack only queues the pop, so this loop still sees the fragments that were added
        // before it.
        for (Fragment fragment : fragmentManager.getFragments()) {
            if (fragment instanceof FindServiceFuelFragment) {
                transaction.show(fragment);
                listener.updateState(getString(R.string.find_fuel), true);
                fuelOpened = true;
            } else if(!fragment.isHidden()){
                transaction.hide(fragment);
            }
        }
        if (!fuelOpened) {
            if(!embedded) {
                transaction.add(R.id.activity_base_frame_for_fragments, new FindServiceFuelFragment());
            }else{
                transaction.add(R.id.activity_base, new FindServiceFuelFragment(embedded));
            }
        }
        // Each tap adds a back-stack entry, so the back button undoes this show or add.
        transaction.addToBackStack((String) null);
        transaction.commit();
    }

    /**
     * Same flow as showFuelFragment, applied to RepairServicesFragment, except that no title
     * update is sent.
     */
    private void showRepairFragment() {
        fuelOpened = false;
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        fragmentManager.popBackStack();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        for (Fragment fragment : fragmentManager.getFragments()) {
            if (fragment instanceof RepairServicesFragment) {
                transaction.show(fragment);
                fuelOpened = true;
            } else if(!fragment.isHidden()){
                transaction.hide(fragment);
            }
        }
        if (!fuelOpened) {
            if(!embedded) {
                transaction.add(R.id.activity_base_frame_for_fragments, new RepairServicesFragment());
            }else{
                transaction.add(R.id.activity_base, new RepairServicesFragment(embedded));
            }
        }
        transaction.addToBackStack((String) null);
        transaction.commit();
    }

    /**
     * Keeps the host as the listener; a host without the interface is only logged, which leaves
     * listener null.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof NotificationListener) {
            listener = (NotificationListener) context;
        } else {
            Log.i("onAttach", " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * Runs on every start, so the address text, autocomplete settings and title are reapplied each
     * time the user returns to the screen.
     */
    @Override
    public void onStart() {
        super.onStart();

        addressView.setText(addressText);
        //Setup Autocomplete
        autocompleteFragment.setTypeFilter(TypeFilter.ADDRESS);
        // Specify the types of place data to return.
        autocompleteFragment.setPlaceFields(Arrays.asList(Place.Field.ID, Place.Field.NAME, Place.Field.ADDRESS, Place.Field.LAT_LNG));
        // Finds the Places input box by its library id; this needs the child fragment from
        // onCreateView to have its view by now.
        EditText editText = autocompleteFragment.getView().findViewById(R.id.places_autocomplete_search_input);
        editText.setTextSize(16f);
        autocompleteFragment.getAllowEnterTransitionOverlap();
        // Asks the window to keep the soft keyboard hidden, so the search box does not open it on
        // start.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        listener.updateState(getString(R.string.find_service), true);

    }
    /**
     * Hides the keyboard while the activity is still reachable, then calls hideTab with 2 on the
     * host.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        hideKeyboard(getActivity());
        listener.hideTab(2);
    }

    /**
     * Passes the picked place, carrying the fields set in onStart, to the host after calling
     * hideTab with 2.
     */
    @Override
    public void onPlaceSelected(Place place) {
        listener.hideTab(2);
        listener.onPlaceSelected(place);
    }

    /**
     * Shows a one-button dialog whose button only closes it; the status is not shown to the user.
     */
    @Override
    public void onError(Status status) {
        DialogHelper.showOneButtonDialog(this.getContext(),
                getResources().getString(R.string.app_name),
                "There was an error. Please try again.",
                "OK",
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Do Nothing
                    }
                });
    }

    @Override
    public void onStop() {
        super.onStop();
        hideKeyboard(getActivity());

        if (listener != null) {
            hideKeyboard(getActivity());
            // On each stop, the host receives the find-service string through showMessage.
            listener.showMessage(getString(R.string.find_service));
        }
    }

    /**
     * Static, so any screen with an activity can call it; it hides the soft keyboard through the
     * window token of the view that has focus.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        //Find the currently focused view, so we can grab the correct window token from it.
        View view = activity.getCurrentFocus();
        //If no view currently has focus, create a new one, just so we can grab a window token from it
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }



}
