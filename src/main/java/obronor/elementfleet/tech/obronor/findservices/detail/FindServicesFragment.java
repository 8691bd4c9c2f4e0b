package obronor.elementfleet.tech.obronor.findservices.detail;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.NavigationView;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.elementfleet.obronor.R;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.google.android.libraries.places.api.model.TypeFilter;
import com.google.android.libraries.places.widget.AutocompleteSupportFragment;
import com.google.android.libraries.places.widget.listener.PlaceSelectionListener;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import obronor.elementfleet.tech.obronor.application.XFDApplication;
import obronor.elementfleet.tech.obronor.findservices.adapters.FilterAdapter;
import obronor.elementfleet.tech.obronor.findservices.adapters.FindServicesAdapter;
import obronor.elementfleet.tech.obronor.findservices.adapters.FuelCheckAdapter;
import obronor.elementfleet.tech.obronor.findservices.adapters.FuelRadioAdapter;
import obronor.elementfleet.tech.obronor.findservices.model.FuelPrice;
import obronor.elementfleet.tech.obronor.findservices.model.ServiceCategory;
import obronor.elementfleet.tech.obronor.findservices.model.ServiceOption;
import obronor.elementfleet.tech.obronor.findservices.model.ServiceStation;
import obronor.elementfleet.tech.obronor.home.BaseActivity;
import obronor.elementfleet.tech.obronor.home.NotificationListener;
import obronor.elementfleet.tech.obronor.login.FindServiceActivity;
import obronor.elementfleet.tech.obronor.network.BitmapLoadListener;
import obronor.elementfleet.tech.obronor.network.ImageLoadListener;
import obronor.elementfleet.tech.obronor.network.ResponseCallback;
import obronor.elementfleet.tech.obronor.utilities.AesIvCipher;
import obronor.elementfleet.tech.obronor.utilities.AesKeyCipher;
import obronor.elementfleet.tech.obronor.utilities.DialogHelper;
import obronor.elementfleet.tech.obronor.utilities.FleetCodeMapper;
import obronor.elementfleet.tech.obronor.utilities.ProgressDialogHelper;
import obronor.elementfleet.tech.obronor.utilities.RequestHelper;
import obronor.elementfleet.tech.obronor.windshieldrepair.WindshieldRepairFragment2;

/**
 * Find Services screen: map and list of fuel stations and repair shops with filters.
 */
public class FindServicesFragment extends Fragment implements NavigationView.OnNavigationItemSelectedListener,
        DrawerLayout.DrawerListener, TextWatcher, View.OnClickListener, View.OnTouchListener,
        AdapterView.OnItemSelectedListener, GoogleMap.OnMarkerClickListener, PlaceSelectionListener {

    /**
     * Static, so every instance shares it: the view-all tab click stores "ViewAllchecked" and the
     * fuel and repair tab clicks store an empty string.
     */
    public static String activeTab;
    /**
     * Static switch read in onViewCreated and parseSuppliersResponse. While it is true, the screen
     * opens locked to the repair tab with the other tabs and the filter icon hidden. The first
     * parsed response then reads both the fuel and the maintenance arrays and sets the switch back
     * to false.
     */
    public static boolean initialLoad;
    static final String TAG = "b";
    /**
     * Static; receives the code passed with a vehicle-type row that is unchecked at any position
     * other than 1.
     */
    static String lastSupplierId;
    /**
     * Static; set to true when the national-accounts row is tapped while dealerClickState is still
     * 0, and set back to false by applyMaintenanceFilter.
     */
    public static boolean dealerSelected;
    /**
     * Localized labels for the vehicle-type filter rows, filled in onViewCreated after applyLocale
     * has switched the resources. The first entry is the "my vehicle" label, which addVehicleType
     * handles apart from the others.
     */
    private static String[] vehicleTypes;
    /**
     * Localized labels for the repair-type filter rows; refreshRepairList turns each one into a
     * ServiceOption when the row list is empty.
     */
    private static String[] repairTypeLabels;
    TextView sortOptionText;
    RelativeLayout sortLayout;
    ImageView winshieldImage;
    ImageView winshieldCloseImage;
    /**
     * Labels shown by the sort popup. This must be filled before createSortPopup runs, because
     * createSortAdapter builds its rows from it.
     */
    String[] sortOptions;
    PopupWindow sortPopup;
    String selectedSortOption;
    RelativeLayout winshieldLayout;
    LinearLayout viewAllTab;
    LinearLayout fuelTab;
    LinearLayout repairTab;
    TextView repairTabText;
    TextView fuelTabText;
    TextView viewAllTabText;
    /**
     * Read from the phhDialectCd preference. The values "3" and "5" widen the tab and label
     * layouts in onViewCreated; they are the same codes that applyLocale maps to French and
     * Spanish.
     */
    String dialectCode;
    /**
     * Taken from the host intent's "language" extra and passed to the adapters and the detail
     * screen. onViewCreated also compares it with "Spanish" and "French" when the dialect code is
     * empty, so in that case it must be present.
     */
    String language;
    LinearLayout fuelIncludeLayout;
    LinearLayout repairIncludeLayout;
    DrawerLayout drawerLayout;
    LinearLayout fuelSectionLayout;
    LinearLayout repairSectionLayout;
    /**
     * Camera set for view-all mode: up to ten entries whose getExpanded() is true, followed by up
     * to ten whose getExpanded() is false, handed to fitMapBounds.
     */
    ArrayList<ServiceStation> combinedSuppliers;
    /**
     * Entries that showSuppliers picks for the camera fit in fuel and repair modes; in view-all
     * mode they form the second half of combinedSuppliers.
     */
    ArrayList<ServiceStation> nearbySuppliers;
    private int lastPosition;
    /**
     * Distance between the finger and the top of the slide-up handle, recorded on each ACTION_DOWN
     * in onTouch.
     */
    private int touchOffsetY;
    private RelativeLayout rootLayout;
    /**
     * Height of the root layout, captured once by a global layout listener that removes itself.
     */
    private int rootHeight;
    private TextView noResultsText;
    private int searchLayoutHeight;
    private MapView mapView;
    /**
     * Text shown in the search field and in the autocomplete box. It starts as the begin-search
     * prompt, is replaced by reverseGeocode with "Locality, Country" and extended by
     * showPlaceName, and is written back into the autocomplete box on every tab switch.
     */
    private String locationName;
    /**
     * Set together with locationName by reverseGeocode; it starts as the unable-to-find-location
     * message.
     */
    private String locationErrorMessage;
    private TextView searchText;
    /**
     * Null until the MapView reports ready in setupMap. loadSuppliers checks for null, but
     * loadFuelSuppliers, loadMaintenanceSuppliers, showSuppliers and fitMapBounds call into it
     * directly, so the map must be ready before they run.
     */
    private GoogleMap map;
    private RecyclerView resultsList;
    private FindServicesAdapter supplierAdapter;
    private RequestHelper serviceRequester;
    private SharedPreferences prefs;
    /**
     * Four date filters. Their row click listeners and restoreFilterUi keep at most one of them
     * checked, and resolveDateFilter turns the checked one into appDate.
     */
    RadioButton last24Radio;
    RadioButton last48Radio;
    RadioButton lastWeekRadio;
    RadioButton lastMonthRadio;
    /**
     * Request date in MM/dd/yyyy form, written by resolveDateFilter through convertDate. When no
     * date radio is checked it keeps whatever value it had before.
     */
    String appDate;
    /**
     * Price text last read from priceEdit by getPriceFilter, or "0.0" after resetFuelFilters;
     * restoreFuelFilters writes it back into the field.
     */
    String priceText;
    RelativeLayout last24Layout;
    RelativeLayout lastMonthLayout;
    RelativeLayout lastWeekLayout;
    RelativeLayout last48Layout;
    /**
     * Applied state of wexTick, written when fuel filters or all filters are applied and read back
     * by restoreFilterUi.
     */
    boolean wexFilterOn;
    /**
     * Applied dealer and national-account states that updateFilterCounts puts back on the ticks
     * after the drawer closes; clearRepairFilters sets both to false.
     */
    boolean pendingDealerChecked;
    boolean pendingNationalChecked;
    /**
     * Country code from the geocoder; null until reverseGeocode or applyPlace has run. "US" makes
     * the lists sort with distanceComparator and any other value with ratingComparator; it is also
     * sent as countryCd in the request bodies.
     */
    String countryCode;
    /**
     * Copy of the application's active flag, taken in onResume; onCreate and onDestroyView set
     * that flag to false.
     */
    boolean appActive;
    private TextView noDataText;
    private String languageCode;
    private String languageName;
    private Spinner sortSpinner;
    private RecyclerView serviceAvailableList;
    private RecyclerView vehicleServicedList;
    /**
     * Rows of the vehicle-type filter. Each ServiceCategory has two states: selected is what the
     * drawer shows and enabled is what was last applied. saveFilterSelections copies selected into
     * enabled, and restoreRepairFilters copies it back.
     */
    private ArrayList<ServiceCategory> vehicleTypesList;
    /**
     * Vehicle class codes returned by the vehicle-type request. addVehicleType marks the rows
     * whose localized name matches one of them, and the number of distinct codes plus one becomes
     * the default repair filter count.
     */
    private ArrayList<String> vehicleClassCodes;
    private FilterAdapter vehicleTypeAdapter;
    private LinearLayoutManager vehicleLayoutManager;
    private LinearLayoutManager repairLayoutManager;
    /**
     * Rows of the repair-type filter, with the same selected and enabled pair as vehicleTypesList.
     */
    private ArrayList<ServiceOption> repairTypesList;
    private FuelCheckAdapter repairTypeAdapter;
    private TextView fuelCountText;
    private TextView repairCountText;
    private ImageView repairArrowImage;
    private ImageView fuelArrowImage;
    private TextView filtersText;
    /**
     * The host activity when it implements NotificationListener, otherwise null. onDetach clears
     * it; onResume, setActivityTitle, onPlaceSelected and onDetach call it.
     */
    private NotificationListener activityListener;
    /**
     * Cleared before each request and filled by the parse methods. After parsing, supplierResults
     * points to this same list object, so an add through one name shows through the other.
     */
    private ArrayList<ServiceStation> allSuppliers;
    /**
     * Suppliers from the last response. Marker tags and list positions are indices into this list.
     */
    private ArrayList<ServiceStation> supplierResults;
    /**
     * Suppliers from the prohibited array. showSuppliers appends them to the list it draws, and
     * showResults places them after the sorted entries.
     */
    private ArrayList<ServiceStation> prohibitedSuppliers;
    private ArrayList<ServiceStation> fuelStations;
    private ArrayList<ServiceStation> maintenanceSuppliers;
    private ArrayList<ServiceStation> pendingSuppliers;
    /**
     * The hasServiceCard value from the last response, passed to the list adapter and to the
     * detail screen.
     */
    private boolean listReady;
    private FusedLocationProviderClient locationClient;
    /**
     * Receives the location updates that are requested when the last known location is null; each
     * update calls requestLocation again.
     */
    private LocationCallback locationCallback;
    private ImageView slideUpImage;
    Locale myLocale;
    private RadioButton dealerTick;
    private RadioButton nationalTick;
    private EditText priceEdit;
    /**
     * Applied state of wexTick used by restoreFuelFilters; resetFuelFilters clears it.
     */
    private boolean wexFilterSaved;
    private RadioButton wexTick;
    /**
     * Fuel-type options in display order. Position 1 is the default selection, and mapFuelType
     * changes "Regular" before it is sent.
     */
    private String[] fuelTypes;
    private ArrayList<String> fuelTypeNames;
    private FuelRadioAdapter fuelTypeAdapter;
    /**
     * Filter count shown beside the fuel section header in view-all mode.
     */
    private int fuelFilterCount;
    /**
     * Filter count shown beside the repair section header in view-all mode.
     */
    private int repairFilterCount;
    private TextView resetText;
    Configuration appConfig;
    /**
     * Taken from the "num" argument, or 1 when there are no arguments. The logo callbacks in the
     * prohibited and maintenance parsers refresh the list only when it is 1.
     */
    int argNumber;
    /**
     * Child autocomplete fragment. When the child fragment manager still holds one from an earlier
     * view, that instance is reused, so its listener and settings carry over.
     */
    AutocompleteSupportFragment placesFragment;
    RelativeLayout searchLayout;
    ImageView viewAllImage;
    ImageView fuelImage;
    ImageView repairImage;
    ImageView filterImage;
    /**
     * The "FindService" argument. "FindRepair", "FindFuel", "ViewAll", "MaintanceTab" and "Recall"
     * decide the starting tab, and parseSuppliersResponse falls back to this value when no mode
     * flag is set.
     */
    String findServiceType;
    TextView listViewText;
    TextView mapText;
    TextView doneText;
    RelativeLayout autocompleteLayout;
    View mapTabView;
    View listTabView;
    /**
     * Request code for the requestPermissions calls, matched again in onRequestPermissionsResult.
     */
    private int permissionRequestCode = 99;
    private String psnId = "";
    /**
     * latitude and longitude are sent with every request, while currentLatitude and
     * currentLongitude place the camera and the "Current Location" marker. A device fix or a
     * chosen place sets both pairs together; they are empty strings until then.
     */
    private String latitude = "";
    private String currentLongitude = "";
    private String currentLatitude = "";
    private String longitude = "";
    private String postalCode = "";
    /**
     * Search radius sent with every supplier request, kept as a string.
     */
    private String searchRadius = "10";
    /**
     * Zoom level for the first camera move after a location fix.
     */
    private int zoomLevel = 10;
    /**
     * Corporate code read from preferences, or the pin code passed to the guest constructor;
     * several request bodies send it as corpCd.
     */
    private String corpCode = "";
    /**
     * Added to the user's latitude when the camera is centered, which puts the center north of the
     * user, so the user's position sits below the middle of the map.
     */
    private Double latitudeOffset = 0.073;
    private Double longitudeOffset = 0.003;
    /**
     * JSON keys used both in request bodies and in response parsing.
     */
    private String radiusKey = "radius";
    private String originLatitudeKey = "originLatitude";
    private String postalCodeKey = "postalCode";
    private String originLongitudeKey = "originLongitude";
    private String latitudeKey = "latitude";
    private String longitudeKey = "longitude";
    /**
     * Used only as a log tag.
     */
    private String screenTitle = "Find Services";
    /**
     * Vehicle type passed to the four-argument constructor; buildMaintenanceBody sends it as
     * vehicleMake.
     */
    private String vehicleMake = "";
    private String frenchLanguage = "French";
    private String spanishLanguage = "Spanish";
    private String englishLanguage = "English";
    /**
     * The shellExcluded value from the last response, passed through to the list adapter and the
     * detail screen.
     */
    private String shellExcludedFlag = "";
    /**
     * Set only by the guest constructor. In guest mode onCreate skips the preferences and locale
     * work, no vehicle types are requested, fixed corporate values go into the headers and body,
     * and the progress dialog uses the context passed in.
     */
    boolean guestMode = false;
    boolean preferredOnly = false;
    /**
     * The isChevron value from the last response. "true" makes showSuppliers draw matching
     * stations with the alternate price marker.
     */
    String chevronFlag = "";
    /**
     * Rebuilt for each parsed fuel station and handed to that station as its features, so after
     * parsing it holds the last station's brands.
     */
    List<String> brands = new ArrayList<>();
    boolean viewAllMode = false;
    public boolean fuelMode = false;
    public boolean repairMode = false;
    /**
     * Maintenance sort order sent as maintenanceSortBy, either "preferred" or "distance", chosen
     * through the spinner.
     */
    String sortBy = "preferred";
    /**
     * Set once the distance sort has been chosen, so that going back to preferred triggers a
     * reload; the repair tab clears it.
     */
    public boolean distanceSortActive = false;
    List<String> selectedBrands = new ArrayList<>();
    HashMap<String, List<String>> supplierMap = new HashMap<>();
    /**
     * Applied supplier-type ticks, read by getSupplierTypeCodes.
     */
    private boolean dealerChecked = false;
    private boolean nationalChecked = false;
    /**
     * When true, onViewCreated hides the wexTick row and does not wire it.
     */
    boolean wexDisabled = false;
    /**
     * Applied fuel-type position; restoreFuelFilters pushes it back to the adapter.
     */
    private int fuelTypeIndex = 1;
    /**
     * Price parsed by getPriceFilter; 0.0 means no price filter to restoreFilterUi and to the
     * reset paths.
     */
    private double priceValue = 0.0;
    /**
     * Number shown in the Filters label. The row listeners change it one step at a time, and the
     * reset, tab and drawer paths recompute it.
     */
    private int totalFilterCount = 0;
    boolean dealerFilterApplied = false;
    /**
     * Whether the text in priceEdit already adds one to the counters, so typing more digits does
     * not count it again.
     */
    boolean priceFilterActive = false;
    private int savedFilterCount = 0;
    /**
     * Fuel-type position that restoreFilterUi selects again.
     */
    private int savedFuelTypeIndex = 1;
    /**
     * Set to "FilterApply" by Done and Reset, so that onDrawerClosed keeps the applied filters.
     * Tab clicks set it back to an empty string; with that value a plain drawer close resets the
     * filters.
     */
    public String filterAction = "";
    /**
     * Label of the applied date range, written by resolveDateFilter; restoreFilterUi reads it to
     * check the matching radio again.
     */
    String dateFilterLabel = "";
    int nationalSelectedCount = 0;
    int dealerSelectedCount = 0;
    /**
     * Either 0 or 1; it stops a switch from one date radio to another from counting the date
     * filter twice.
     */
    int fuelSearchCount = 0;
    /**
     * Either 0 or 1, shared by the dealer and national-account rows: whichever is picked first
     * adds one to the counts, and switching between them adds nothing.
     */
    public int dealerClickState = 0;
    /**
     * View-all entries whose getExpanded() is true, at most ten; they open combinedSuppliers.
     */
    ArrayList<ServiceStation> preferredSupplierList = new ArrayList<>();
    /**
     * Chooses the maintenance-supplier endpoint in loadSuppliers. When it is false, onResume asks
     * the host to open its screen.
     */
    private boolean preventiveMode;
    /**
     * Context passed to the guest constructor; in guest mode the progress dialog is shown on it.
     */
    Context context;
    /**
     * When true, onDetach sets the action bar title to "Vehicle".
     */
    private boolean titleBarMode;
    /**
     * When true, loadSuppliers sends buildMaintenanceBody with buildStHeaders, and fitMapBounds
     * simply centers on the current location at zoom 10.
     */
    private boolean vehicleSearch;

    /**
     * Used when the framework recreates the fragment. The other constructors keep their values
     * only in fields, so a recreated instance starts with the default guestMode, preventiveMode
     * and other flags.
     */
    public FindServicesFragment() {
    }

    @SuppressLint("ValidFragment")
    public FindServicesFragment(boolean preventiveMaintanence) {
        this.preventiveMode = preventiveMaintanence;
    }

    @SuppressLint("ValidFragment")
    public FindServicesFragment(boolean preventiveMaintanence, boolean preferredOnly) {
        this.preventiveMode = preventiveMaintanence;
        this.preferredOnly = preferredOnly;
    }

    /**
     * Guest entry point: the pin code becomes corpCode, and the context is kept for the progress
     * dialog.
     */
    @SuppressLint("ValidFragment")
    public FindServicesFragment(boolean preventiveMaintanence, boolean guestMode, String pincode, Context context) {
        this.preventiveMode = preventiveMaintanence;
        this.guestMode = guestMode;
        this.corpCode = pincode;
        this.context = context;
    }

    /**
     * Vehicle search entry point; the vehicle type becomes vehicleMake in the maintenance request
     * body.
     */
    @SuppressLint("ValidFragment")
    public FindServicesFragment(boolean preventiveMaintenance, boolean titleBarMode, boolean vehicleSearch, String selectedVehicleType) {
        this.preventiveMode = preventiveMaintenance;
        this.titleBarMode = titleBarMode;
        this.vehicleSearch = vehicleSearch;
        this.vehicleMake = selectedVehicleType;
    }

    /**
     * Reads identity and locale before any view exists. For a logged-in user it decrypts the
     * stored person id, switches the resources to the saved language and reads corpCode; then both
     * modes allocate the supplier lists and load the prompt strings, which come after applyLocale
     * so they resolve in the chosen language.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // Missing arguments give 1, which lets the logo callbacks refresh the list.
        argNumber = getArguments() != null ? getArguments().getInt("num") : 1;

        if (!guestMode) {

            prefs = getContext().getSharedPreferences("com.element.xceleratedrivers.sharedprefs", Context.MODE_PRIVATE);
            // Both the stored key and the stored value go through the cipher: AesIvCipher from API
            // 27 on, AesKeyCipher below it. A failure is only logged and leaves psnId as an empty
            // string.
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                    psnId = AesIvCipher.decryptString("", prefs.getString(AesIvCipher.encryptString("", "psnID"), "psnID"));
                }
                else {
                    psnId = AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES", "psnID"), "psnID"));
                }
            } catch (Exception e) {
                Log.d("DecryptionEx:", e.toString());

            }
            // Must run before the getString calls below and before onViewCreated builds its label
            // arrays, so that those come out in the saved language.
            applyLocale();
            if (!guestMode) {

                // Falls back to the literal "corpCode" when the preference is missing.
                corpCode = prefs.getString("corpCode", "corpCode");
            }
        }
        allSuppliers = new ArrayList<>();
        supplierResults = new ArrayList<>();
        prohibitedSuppliers = new ArrayList<>();
        locationName = getString(R.string.find_services_begin_search);
        locationErrorMessage = getString(R.string.find_services_unable_find_location);
        ((XFDApplication) getActivity().getApplication()).getAppState().setActive(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The inflated layout holds the map, the results list, the tab bar and the filter drawer
        // that onViewCreated looks up.
        return inflater.inflate(R.layout.app_bar_main, container, false);
    }

    /**
     * Builds the screen in a fixed order: the autocomplete fragment, the label arrays and the
     * vehicle-type request, the view lookups, the date and price rows, the two filter adapters and
     * their count listeners, the drawer buttons, layout widths by language, the windshield banner,
     * the sort controls, the tab listeners and finally the map. The adapters must exist before
     * their listeners are attached, and mapView.onCreate must run before setupMap asks for the
     * map.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A separate preference file that records whether the windshield banner was closed.
        final SharedPreferences.Editor editor = getActivity().getSharedPreferences("winshield_sharepref", Context.MODE_PRIVATE).edit();
        String winshieldChecked = getActivity().getSharedPreferences("winshield_sharepref", Context.MODE_PRIVATE).getString("Winshield_checked", "");

        // Places is set up once per process; later views reuse it.
        if (!Places.isInitialized()) {
            Places.initialize(getActivity().getApplicationContext(), getResources().getString(R.string.google_api_key_prod_places));
        }
        // A child fragment left from an earlier view is reused; only a newly created one is given
        // this fragment as its place listener.
        placesFragment = (AutocompleteSupportFragment) getChildFragmentManager().findFragmentById(R.id.autocomplete_fragment);
        if (placesFragment == null) {
            placesFragment = (AutocompleteSupportFragment) AutocompleteSupportFragment.instantiate(getContext(), "com.google.android.libraries.places.widget.AutocompleteSupportFragment");
            placesFragment.setOnPlaceSelectedListener(this);
            placesFragment.setAllowReturnTransitionOverlap(false);
        }
        getChildFragmentManager().beginTransaction().replace(R.id.autocomplete_fragment, placesFragment).commit();
        vehicleTypesList = new ArrayList<>();
        repairTypesList = new ArrayList<>();
        // Built here, after applyLocale, so each label is in the chosen language; addVehicleType
        // compares these labels with the localized names from FleetCodeMapper.
        vehicleTypes = new String[]{getString(R.string.my_vehicle), getString(R.string.vehicle_cars), getString(R.string.light_trucks), getString(R.string.medium_trucks),
                getString(R.string.heavy_trucks), getString(R.string.buses), getString(R.string.trailers), getString(R.string.forklifts), getString(R.string.equipment)};

        repairTypeLabels = new String[]{getString(R.string.oil_change), getString(R.string.brakes), getString(R.string.tires), getString(R.string.batteries),
                getString(R.string.mechanical_repairs), getString(R.string.transmissions), getString(R.string.inspections)};
        vehicleClassCodes = new ArrayList<>();
        // The request is asynchronous: refreshVehicleList below first builds the rows with no
        // codes, and parseVehicleTypes rebuilds them when the response arrives.
        if (!guestMode) {
            try {
                loadVehicleTypes();
            } catch (JSONException e) {
                Log.d("JsonEx:", e.toString());
            }
        }
        mapView = view.findViewById(R.id.mapView);
        resultsList = view.findViewById(R.id.recycler_view);
        lastPosition = 0;
        rootLayout = view.findViewById(R.id.root);
        noResultsText = view.findViewById(R.id.fragment_find_service_tv_no_data);
        searchLayout = view.findViewById(R.id.searchLinearLayout);
        searchLayoutHeight = ((RelativeLayout.LayoutParams) searchLayout.getLayoutParams()).height;
        noDataText = view.findViewById(R.id.fragment_find_service_tv_no_data);
        viewAllImage = view.findViewById(R.id.imgviewall_checked);
        fuelImage = view.findViewById(R.id.imgfuel);
        repairImage = view.findViewById(R.id.imgrepair);
        filterImage = view.findViewById(R.id.imgfilter);
        mapText = view.findViewById(R.id.txtmap);
        autocompleteLayout = view.findViewById(R.id.autocomplete_fragment);
        mapTabView = view.findViewById(R.id.viewmap);
        listViewText = view.findViewById(R.id.txtlistview);
        listTabView = view.findViewById(R.id.viewlist);
        sortLayout = view.findViewById(R.id.viewsort);
        sortOptionText = view.findViewById(R.id.txtsortoption);
        winshieldLayout = view.findViewById(R.id.relative_winshield);
        winshieldImage = view.findViewById(R.id.img_winshield);
        winshieldCloseImage = view.findViewById(R.id.imgclose);
        viewAllTab = view.findViewById(R.id.linearviewall);
        fuelTab = view.findViewById(R.id.linearfuel);
        repairTab = view.findViewById(R.id.linearrepair);
        repairTabText = view.findViewById(R.id.txt_repair);
        fuelTabText = view.findViewById(R.id.txt_fuel);
        viewAllTabText = view.findViewById(R.id.txt_viewall);
        fuelSectionLayout = view.findViewById(R.id.linearfuelss);
        fuelIncludeLayout = view.findViewById(R.id.linear_fuelinclude);
        drawerLayout = view.findViewById(R.id.drawer_layout);
        doneText = view.findViewById(R.id.txt_done);
        repairSectionLayout = view.findViewById(R.id.linearrepairss);
        repairIncludeLayout = view.findViewById(R.id.linear_repairinclude);
        serviceAvailableList = view.findViewById(R.id.fragment_find_services_child_repair_list_service_available);
        // Needed for onDrawerClosed, which decides whether the edits made in the drawer are kept
        // or reset.
        drawerLayout.setDrawerListener(this);
        vehicleServicedList = view.findViewById(R.id.fragment_find_services_child_repair_list_vehicle_serviced);
        fuelCountText = view.findViewById(R.id.txtfuelid);
        repairCountText = view.findViewById(R.id.txtrepairid);
        repairArrowImage = view.findViewById(R.id.imgrepair11);
        fuelArrowImage = view.findViewById(R.id.imgfuel11);
        filtersText = view.findViewById(R.id.txt_filters);
        dealerTick = view.findViewById(R.id.fragment_find_services_child_repair_iv_dealer_tick);
        nationalTick = view.findViewById(R.id.nationalaccountstick_imageview);
        final RelativeLayout wexLayout = view.findViewById(R.id.fragment_find_services_child_fuel_layout_wex);
        lastMonthRadio = view.findViewById(R.id.radio_lastmonth);
        lastWeekRadio = view.findViewById(R.id.radio_lastweek);
        last48Radio = view.findViewById(R.id.radio_last48);
        last24Radio = view.findViewById(R.id.radio_last24);
        last24Layout = view.findViewById(R.id.relative_24);
        last48Layout = view.findViewById(R.id.relative_48);
        lastWeekLayout = view.findViewById(R.id.relative_lastweek);
        lastMonthLayout = view.findViewById(R.id.relative_lastmonth);
        resetText = view.findViewById(R.id.txt_reset);
        fuelStations = new ArrayList<>();
        pendingSuppliers = new ArrayList<>();
        maintenanceSuppliers = new ArrayList<>();
        RelativeLayout dealerRelativeLayout = view.findViewById(R.id.dealer_relativelayout);
        RelativeLayout nationalRelativeLayout = view.findViewById(R.id.nationalaccounts_relativelayout);
        dealerTick = view.findViewById(R.id.fragment_find_services_child_repair_iv_dealer_tick);
        nationalTick = view.findViewById(R.id.nationalaccountstick_imageview);
        // Both rows go to onClick(View), which keeps them mutually exclusive.
        dealerRelativeLayout.setOnClickListener(this);
        nationalRelativeLayout.setOnClickListener(this);
        priceEdit = view.findViewById(R.id.fragment_find_services_child_fuel_edt_price);
        combinedSuppliers = new ArrayList<>();
        nearbySuppliers = new ArrayList<>();
        // Each of the four date rows checks its own radio and clears the others.
        // updateDateFilterCount does not read the boolean it is given; the change in count comes
        // from the radio states and fuelSearchCount. Example: with nothing checked and
        // fuelSearchCount 0, tapping this row adds one to both counters and sets fuelSearchCount
        // to 1, and tapping another date row afterwards leaves the counters as they are.
        last24Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                last24Radio.setChecked(true);
                boolean checked = last24Radio.isChecked();
                if (last48Radio.isChecked() || lastMonthRadio.isChecked() || lastWeekRadio.isChecked()) {
                    last48Radio.setChecked(false);
                    lastMonthRadio.setChecked(false);
                    lastWeekRadio.setChecked(false);
                    updateDateFilterCount(false);
                }
                updateDateFilterCount(checked);
            }
        });
        last48Layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                last48Radio.setChecked(true);
                boolean checked = last48Radio.isChecked();
                if (last24Radio.isChecked() || lastMonthRadio.isChecked() || lastWeekRadio.isChecked()) {
                    last24Radio.setChecked(false);
                    lastMonthRadio.setChecked(false);
                    lastWeekRadio.setChecked(false);
                    updateDateFilterCount(false);
                }
                updateDateFilterCount(checked);
            }
        });
        lastMonthLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lastMonthRadio.setChecked(true);
                boolean checked = lastMonthRadio.isChecked();
                if (last24Radio.isChecked() || last48Radio.isChecked() || lastWeekRadio.isChecked()) {
                    last24Radio.setChecked(false);
                    last48Radio.setChecked(false);
                    lastWeekRadio.setChecked(false);
                    updateDateFilterCount(false);
                }
                updateDateFilterCount(checked);
            }
        });
        lastWeekLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                lastWeekRadio.setChecked(true);
                boolean checked = lastWeekRadio.isChecked();
                if (last24Radio.isChecked() || last48Radio.isChecked() || lastMonthRadio.isChecked()) {
                    last24Radio.setChecked(false);
                    last48Radio.setChecked(false);
                    lastMonthRadio.setChecked(false);
                    updateDateFilterCount(false);
                }
                updateDateFilterCount(checked);
            }
        });
        wexTick = view.findViewById(R.id.fragment_find_services_child_fuel_iv_wex);
        // When the row is shown, the tick starts unchecked and each tap toggles it.
        if (wexDisabled) {
            wexLayout.setVisibility(View.GONE);
        }
        else {
            wexTick.setChecked(false);
            wexLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideKeyboard(getActivity());
                    // The counts follow the state before the toggle at the end: an unchecked tick
                    // adds one and a checked tick removes one. Example: with a total of 3 and the
                    // tick off, a tap gives 4 and turns the tick on.
                    if (wexTick.isChecked()) {
                        totalFilterCount = totalFilterCount - 1;
                        fuelFilterCount = fuelFilterCount - 1;
                        if (viewAllMode) {
                            fuelCountText.setText(getResources().getString(R.string.txt_fuel112) + " (" + fuelFilterCount + ")");
                        }
                        if (totalFilterCount == 0) {
                            filtersText.setText(getResources().getString(R.string.txt_fiters));
                        }
                        else {
                            filtersText.setText(getResources().getString(R.string.txt_fiters) + " (" + totalFilterCount + ")");
                        }
                    }
                    else {
                        totalFilterCount = totalFilterCount + 1;
                        fuelFilterCount = fuelFilterCount + 1;
                        filtersText.setText(getResources().getString(R.string.txt_fiters) + " (" + totalFilterCount + ")");
                        if (viewAllMode) {
                            fuelCountText.setText(getResources().getString(R.string.txt_fuel112) + " (" + fuelFilterCount + ")");
                        }
                    }

                    wexTick.setChecked(!wexTick.isChecked());
                }
            });
        }
        // Every edit to the price field goes through onTextChanged, which reformats the text and
        // updates the counts.
        priceEdit.addTextChangedListener(this);
        // Neither filter list scrolls by itself, so its rows move only with the layout that
        // contains it.
        repairLayoutManager = new LinearLayoutManager(getContext()) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        };
        vehicleLayoutManager = new LinearLayoutManager(getContext()) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        };
        // Creates the two filter adapters; the listeners attached right after would fail on a null
        // adapter.
        refreshVehicleList();
        refreshRepairList();
        // Each toggle of a repair-type row changes the counts by one.
        repairTypeAdapter.setListener(new FuelCheckAdapter.FuelCheckListener() {
            @Override
            public void onItemChecked(int position, boolean isChecked) {
                if (isChecked) {
                    totalFilterCount = totalFilterCount + 1;
                    repairFilterCount = repairFilterCount + 1;
                    filtersText.setText(getResources().getString(R.string.txt_fiters) + " (" + totalFilterCount + ")");
                    if (viewAllMode)
                        repairCountText.setText(getResources().getString(R.string.repair_shops) + " (" + repairFilterCount + ")");
                } else {
                    totalFilterCount = totalFilterCount - 1;
                    repairFilterCount = repairFilterCount - 1;
                    if (totalFilterCount == 0) {
                        filtersText.setText(getResources().getString(R.string.txt_fiters));
                    } else {
                        filtersText.setText(getResources().getString(R.string.txt_fiters) + " (" + totalFilterCount + ")");
                    }
                    if (viewAllMode) {
                        if (repairFilterCount == 0) {
                            repairCountText.setText(getResources().getString(R.string.repair_shops));
                        }
                        else {
                            repairCountText.setText(getResources().getString(R.string.repair_shops) + " (" + repairFilterCount + ")");
                        }
                    }
                }
            }
        });

        // Vehicle-type rows. For a logged-in user a check recounts from scratch: total =
        // fuelFilterCount + checked vehicles + checked repair types + dealer tick + national tick,
        // with fuelFilterCount forced to 0 in repair mode. Example in view-all mode with
        // fuelFilterCount 1, two vehicles, one repair type and the dealer tick: total 5, repair 4.
        // Guests change the counts by one instead.
        vehicleTypeAdapter.setListener(new FilterAdapter.FilterListener() {
            @Override
            public void onItemChanged(int position, boolean isChecked, String code) {
                int count;
                int repairCheckedCount;
                int dealerTemp;
                int nationalAccounts;
                if (isChecked) {
                    if (!guestMode) {
                        count = 0;
                        for (int i = 0; i < vehicleTypeAdapter.getItems().size(); i++) {
                            if (vehicleTypeAdapter.getItems().get(i).getSelected()) {
                                count++;
                            }
                        }
                        repairCheckedCount = 0;
                        for (int i = 0; i < repairTypeAdapter.getItems().size(); i++) {
                            if (repairTypeAdapter.getItems().get(i).getSelected()) {
                                repairCheckedCount++;
                            }
                        }
                        dealerTemp = dealerTick.isChecked() ? 1 : 0;
                        nationalAccounts = nationalTick.isChecked() ? 1 : 0;
                        if (repairMode) {
                            fuelFilterCount = 0;
                        }
                        totalFilterCount = fuelFilterCount + count + repairCheckedCount + dealerTemp + nationalAccounts;
                        repairFilterCount = count + repairCheckedCount + dealerTemp + nationalAccounts;
                    }
                    else {
                        totalFilterCount = totalFilterCount + 1;
                        repairFilterCount = repairFilterCount + 1;
                        // Guest in view-all mode: a total that lands on 0 falls back to the fuel
                        // count.
                        if (viewAllMode && totalFilterCount == 0) {
                            totalFilterCount = fuelFilterCount;
                        }
                    }

                    if (totalFilterCount == 0) {
                        filtersText.setText(getResources().getString(R.string.txt_fiters));
                    } else {
                        filtersText.setText(getResources().getString(R.string.txt_fiters) + " (" + totalFilterCount + ")");
                    }
                    if (viewAllMode) {
                        repairCountText.setText(getResources().getString(R.string.repair_shops) + " (" + repairFilterCount + ")");
                    }
                } else {

                    // Unchecking the row at position 1 takes the same full recount for a logged-in
                    // user and sets FilterAdapter.matchFlag to false. Other rows subtract one and
                    // record their code in lastSupplierId.
                    if (position == 1) {
                        if (!guestMode) {
                            count = 0;
                            for (int i = 0; i < vehicleTypeAdapter.getItems().size(); i++) {
                                if (vehicleTypeAdapter.getItems().get(i).getSelected()) {
                                    count++;
                                }
                            }
                            repairCheckedCount = 0;
                            for (int i = 0; i < repairTypeAdapter.getItems().size(); i++) {
                                if (repairTypeAdapter.getItems().get(i).getSelected()) {
                                    repairCheckedCount++;
                                }
                            }
                            dealerTemp = dealerTick.isChecked() ? 1 : 0;
                            nationalAccounts = nationalTick.isChecked() ? 1 : 0;
                            if (repairMode) {
                                fuelFilterCount = 0;
                            }
                            totalFilterCount = fuelFilterCount + count + repairCheckedCount + dealerTemp + nationalAccounts;
                            repairFilterCount = count + repairCheckedCount + dealerTemp + nationalAccounts;
                        } else {
                            totalFilterCount = totalFilterCount - 1;
                            // In view-all mode a repair count of -1 is raised to 0, and a total of
                            // 0 falls back to the fuel count.
                            if (viewAllMode && repairFilterCount == -1) {
                                repairFilterCount = 0;
                                if (totalFilterCount == 0) {
                                    totalFilterCount = fuelFilterCount;
                                }
                            }
                            repairFilterCount = repairFilterCount - 1;

                        }
                        FilterAdapter.matchFlag = false;
                    }
                    else {
                        lastSupplierId = code;
                        totalFilterCount = totalFilterCount - 1;
                        repairFilterCount = repairFilterCount - 1;
                        if (viewAllMode && repairFilterCount == -1) {
                            repairFilterCount = 0;
                            if (totalFilterCount == 0) {
                                totalFilterCount = fuelFilterCount;
                            }
                        }

                    }
                    if (totalFilterCount == 0) {
                        filtersText.setText(getResources().getString(R.string.txt_fiters));
                    } else {
                        filtersText.setText(getResources().getString(R.string.txt_fiters) + " (" + totalFilterCount + ")");
                    }
                    if (viewAllMode) {
                        // A repair count of 0 or -1 shows the header without a number.
                        if (repairFilterCount != 0 && repairFilterCount != -1) {
                            repairCountText.setText(getResources().getString(R.string.repair_shops) + " (" + repairFilterCount + ")");
                        } else {
                            repairCountText.setText(getResources().getString(R.string.repair_shops));
                        }
                    }
                }
            }
        });

        // The section headers collapse and expand only in view-all mode; in the single-section
        // modes a tap changes nothing.
        repairSectionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (repairIncludeLayout.getVisibility() == View.VISIBLE) {
                    if (viewAllMode) {
                        repairIncludeLayout.setVisibility(View.GONE);
                        repairArrowImage.setImageDrawable(getResources().getDrawable(R.drawable.collaps));
                    }
                }
                else if (viewAllMode) {
                    repairIncludeLayout.setVisibility(View.VISIBLE);
                    repairArrowImage.setImageDrawable(getResources().getDrawable(R.drawable.view_collaps));
                }
            }
        });

        fuelSectionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (fuelIncludeLayout.getVisibility() == View.VISIBLE) {
                    if (viewAllMode) {
                        fuelIncludeLayout.setVisibility(View.GONE);
                        fuelArrowImage.setImageDrawable(getResources().getDrawable(R.drawable.collaps));
                    }
                }
                else if (viewAllMode) {
                    fuelIncludeLayout.setVisibility(View.VISIBLE);
                    fuelArrowImage.setImageDrawable(getResources().getDrawable(R.drawable.view_collaps));
                }
            }
        });

        // Reset closes the drawer, marks the close as an apply so that onDrawerClosed keeps the
        // result, clears the date radios, sets the current mode's filters back to their defaults
        // and reloads.
        resetText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.closeDrawer(GravityCompat.END);
                fuelSearchCount = 0;
                dateFilterLabel = "";
                filterAction = "FilterApply";
                last48Radio.setChecked(false);
                lastMonthRadio.setChecked(false);
                lastWeekRadio.setChecked(false);
                last24Radio.setChecked(false);
                if (repairMode) {
                    dealerClickState = 0;
                    // clearRepairFilters drops the applied state and empties the vehicle rows;
                    // restoreRepairFilters then rebuilds the rows through refreshVehicleList, so
                    // the fleet's vehicle classes come back marked.
                    clearRepairFilters();
                    restoreRepairFilters();
                    ArrayList<String> vehicleCodes = vehicleClassCodes;
                    Set<String> uniqueCodes = new HashSet<>(vehicleCodes);
                    // Distinct vehicle codes plus one. Example: the codes A, B, A form a set of
                    // two, so the count is 3.
                    totalFilterCount = uniqueCodes.size() + 1;
                    if (!guestMode) {
                        filtersText.setText(getResources().getString(R.string.txt_fiters) + " (" + totalFilterCount + ")");
                    }
                    else {
                        filtersText.setText(getResources().getString(R.string.txt_fiters));
                    }
                    applyMaintenanceFilter();
                }
                else if (fuelMode) {
                    fuelSearchCount = 0;
                    dateFilterLabel = "";
                    // Clears the price before restoreFuelFilters writes priceText, now "0.0", into
                    // the field; onTextChanged reduces that text to an empty field.
                    priceValue = 0.0;
                    resetFuelFilters();
                    restoreFuelFilters();
                    totalFilterCount = 1;
                    filtersText.setText(getResources().getString(R.string.txt_fiters) + " (" + totalFilterCount + ")");
                    applyFuelFilters();
                }
                else if (viewAllMode) {
                    fuelSearchCount = 0;
                    dealerClickState = 0;
                    dateFilterLabel = "";
                    priceValue = 0.0;
                    resetFuelFilters();
                    restoreFuelFilters();
                    clearRepairFilters();
                    restoreRepairFilters();
                    // Default for view-all: fuel 1, and for a logged-in user a repair count of
                    // distinct codes plus one; a guest gets 1 and 0.
                    fuelFilterCount = 1;
                    if (guestMode) {
                        totalFilterCount = 1;
                        repairFilterCount = 0;
                    }
                    else {
                        ArrayList<String> vehicleCodes = vehicleClassCodes;
                        Set<String> uniqueCodes = new HashSet<>(vehicleCodes);
                        repairFilterCount = uniqueCodes.size() + 1;
                        totalFilterCount = fuelFilterCount + repairFilterCount;
                    }
                    filtersText.setText(getResources().getString(R.string.txt_fiters) + " (" + totalFilterCount + ")");

                    fuelCountText.setText(getResources().getString(R.string.txt_fuel112) + " (" + fuelFilterCount + ")");
                    if (guestMode) {
                        repairCountText.setText(getResources().getString(R.string.repair_shops));
                    }
                    else {
                        repairCountText.setText(getResources().getString(R.string.repair_shops) + " (" + repairFilterCount + ")");
                    }
                    applyAllFilters();
                }
            }
        });
        // Done applies the drawer's current selections for the active mode and reloads. The close
        // it starts keeps them, because filterAction is set before it.
        doneText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.closeDrawer(GravityCompat.END);
                filterAction = "FilterApply";
                if (repairMode) {
                    applyMaintenanceFilter();
                }
                else if (fuelMode) {
                    applyFuelFilters();
                }
                else if (viewAllMode) {
                    applyAllFilters();
                }
            }
        });
        // Only the midgrade label comes from resources. All five are sent as shown, except
        // "Regular", which mapFuelType translates.
        fuelTypes = new String[]{"E85", "Regular", getString(R.string.midgrade), "Premium", "Diesel"};
        RecyclerView fuelListView = view.findViewById(R.id.fuel_listview);
        fuelTypeNames = new ArrayList<>();
        Collections.addAll(fuelTypeNames, fuelTypes);
        fuelTypeAdapter = new FuelRadioAdapter(fuelTypeNames);
        fuelListView.setAdapter(fuelTypeAdapter);
        fuelListView.setLayoutManager(new LinearLayoutManager(getContext()));

        // Widths are in raw pixels. Dialect codes "5" and "3" get wider tab and label widths; any
        // other value only widens the list tab.
        SharedPreferences sharedPref = getActivity().getSharedPreferences("com.element.xceleratedrivers.sharedprefs", Context.MODE_PRIVATE);
        Bundle extras = getActivity().getIntent().getExtras();
        if (extras != null) {
            language = extras.getString("language");
        }
        dialectCode = sharedPref.getString("phhDialectCd", "");
        if (dialectCode.equalsIgnoreCase("5")) {
            mapTabView.getLayoutParams().width = 132;
            listViewText.getLayoutParams().width = 200;
            mapText.getLayoutParams().width = 200;
            listTabView.getLayoutParams().width = 130;
            fuelTab.getLayoutParams().width = 350;
            repairTab.getLayoutParams().width = 300;
        }
        else if (dialectCode.equalsIgnoreCase("3")) {
            mapTabView.getLayoutParams().width = 132;
            listViewText.getLayoutParams().width = 200;
            mapText.getLayoutParams().width = 200;
            listTabView.getLayoutParams().width = 130;
            fuelTab.getLayoutParams().width = 350;
            repairTab.getLayoutParams().width = 300;
        }
        else {
            listTabView.getLayoutParams().width = 230;
        }
        // With no dialect code the intent's language decides the widths, so the "language" extra
        // must be present here.
        if (dialectCode.equalsIgnoreCase("")) {
            if (language.equalsIgnoreCase("Spanish")) {
                mapTabView.getLayoutParams().width = 132;
                listViewText.getLayoutParams().width = 200;
                mapText.getLayoutParams().width = 200;
                listTabView.getLayoutParams().width = 130;
                fuelTab.getLayoutParams().width = 350;
            }
            else if (language.equalsIgnoreCase("French")) {
                mapTabView.getLayoutParams().width = 132;
                listViewText.getLayoutParams().width = 200;
                mapText.getLayoutParams().width = 200;
                listTabView.getLayoutParams().width = 130;
                fuelTab.getLayoutParams().width = 350;
            }
            else {
                listTabView.getLayoutParams().width = 230;
            }
        }
        // The windshield banner shows only for a logged-in user whose eligibility preference is
        // "true", who has not closed it, and whose stored corpCode is not "MX". Once closed, the
        // banner stays hidden and its image gets the white icon.
        if (!guestMode) {
            String isSafeLite_Eligible = prefs.getString("isSafeLiteElgible", "isSafeLiteElgible");
            if (isSafeLite_Eligible.equalsIgnoreCase("true")) {
                if (winshieldChecked.equalsIgnoreCase("true")) {
                    winshieldLayout.setVisibility(View.GONE);
                    winshieldImage.setImageDrawable(getResources().getDrawable(R.drawable.winshiled_white1));
                }
                else if (prefs.getString("corpCode", "corpCode").equalsIgnoreCase("MX")) {
                    winshieldLayout.setVisibility(View.GONE);
                    winshieldImage.setVisibility(View.GONE);
                }
                else {
                    winshieldLayout.setVisibility(View.VISIBLE);
                    winshieldImage.setVisibility(View.VISIBLE);
                    winshieldImage.setImageDrawable(getResources().getDrawable(R.drawable.winshield_icon));
                }
            }
            else {
                winshieldLayout.setVisibility(View.GONE);
                winshieldImage.setVisibility(View.GONE);
            }
        }
        else {
            winshieldLayout.setVisibility(View.GONE);
            winshieldImage.setVisibility(View.GONE);
        }
        // Closing the banner stores "true" under Winshield_checked, so it stays hidden on later
        // visits; apply writes the value in the background.
        winshieldCloseImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                winshieldLayout.setVisibility(View.GONE);
                winshieldImage.setImageDrawable(getResources().getDrawable(R.drawable.winshiled_white1));
                editor.putString("Winshield_checked", "true");
                editor.apply();
            }
        });

        // Both the banner and its icon hide the action bar and open the windshield repair screen
        // on top of this one.
        winshieldLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
                WindshieldRepairFragment2 fragment = new WindshieldRepairFragment2();
                showFragment(fragment);
            }
        });
        winshieldImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
                WindshieldRepairFragment2 fragment = new WindshieldRepairFragment2();
                showFragment(fragment);
            }
        });
        // Position 0 is preferred and position 1 is distance; onItemSelected depends on this
        // order.
        String[] spinnerOptions = {getActivity().getResources().getString(R.string.txt_preferred),
                getActivity().getResources().getString(R.string.txt_distance)};
        sortSpinner = view.findViewById(R.id.spinner);

        ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), R.layout.mytextview, spinnerOptions);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        sortSpinner.setPadding(0, 0, 0, 0);
        sortSpinner.setAdapter(adapter);
        // The spinner reports its first selection, position 0, once it is laid out. onItemSelected
        // reloads for position 0 only after a distance sort, so that first report sends no
        // request.
        sortSpinner.setOnItemSelectedListener(this);
        List<String> sortOptionList = new ArrayList<>();
        sortOptionList.add(getResources().getString(R.string.txt_preferred));
        sortOptionList.add(getResources().getString(R.string.txt_distance));
        // sortOptions must be filled before createSortPopup, which builds its adapter from it.
        sortOptions = new String[sortOptionList.size()];
        sortOptionList.toArray(sortOptions);
        sortPopup = createSortPopup();
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.txtsortoption) {
                    sortPopup.showAsDropDown(v, -5, 0);
                }
            }
        };
        sortOptionText.setOnClickListener(listener);
        // List tab: hides the map and shows the results. The sort bar appears only in repair mode,
        // or for FindRepair when no mode flag is set.
        listViewText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (locationName != null) {
                    placesFragment.setText(locationName);
                }
                mapView.setVisibility(View.INVISIBLE);
                resultsList.setVisibility(View.VISIBLE);
                mapTabView.setVisibility(View.GONE);
                listTabView.setVisibility(View.VISIBLE);
                if (findServiceType != null) {

                    if (repairMode) {
                        sortLayout.setVisibility(View.VISIBLE);
                        repairSectionLayout.setVisibility(View.VISIBLE);
                        fuelSectionLayout.setVisibility(View.GONE);
                        repairCountText.setText(getResources().getString(R.string.repair_shops));
                    }
                    else if (fuelMode) {
                        sortLayout.setVisibility(View.GONE);
                        repairSectionLayout.setVisibility(View.GONE);
                        fuelSectionLayout.setVisibility(View.VISIBLE);
                        fuelCountText.setText(getResources().getString(R.string.txt_fuel112));
                    }
                    else if (viewAllMode) {
                        sortLayout.setVisibility(View.GONE);
                        repairSectionLayout.setVisibility(View.VISIBLE);
                        fuelSectionLayout.setVisibility(View.VISIBLE);
                        repairIncludeLayout.setVisibility(View.VISIBLE);
                        fuelIncludeLayout.setVisibility(View.VISIBLE);
                        repairArrowImage.setVisibility(View.VISIBLE);
                        fuelArrowImage.setVisibility(View.VISIBLE);
                        if (repairFilterCount == 0) {
                            repairCountText.setText(getResources().getString(R.string.repair_shops));
                        }
                        else {
                            repairCountText.setText(getResources().getString(R.string.repair_shops) + " (" + repairFilterCount + ")");
                        }
                    }
                    else if (findServiceType.equalsIgnoreCase("FindRepair")) {
                        sortLayout.setVisibility(View.VISIBLE);
                    }

                }
            }
        });
        // Map tab: shows the map and hides the list and the sort bar, whatever the mode.
        mapText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (locationName != null) {
                    placesFragment.setText(locationName);
                }
                mapView.setVisibility(View.VISIBLE);
                resultsList.setVisibility(View.INVISIBLE);
                mapTabView.setVisibility(View.VISIBLE);
                listTabView.setVisibility(View.GONE);
                sortLayout.setVisibility(View.GONE);
            }
        });

        filterImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.openDrawer(GravityCompat.END);
            }
        });

        // When initialLoad is set, the screen is locked to the repair tab whatever the FindService
        // argument says; that argument is still read and kept for later.
        if (initialLoad) {
            // getArguments must return a bundle here and in the branch below.
            findServiceType = getArguments().getString("FindService");

            repairTab.setClickable(false);
            repairTab.setBackgroundColor(getResources().getColor(R.color.background_text));
            repairTabText.setTextColor(getResources().getColor(R.color.text_color_white));
            repairImage.setImageDrawable(getResources().getDrawable(R.drawable.white_checked));
            repairTab.setVisibility(View.VISIBLE);
            viewAllTab.setVisibility(View.GONE);
            fuelTab.setVisibility(View.GONE);
            filterImage.setVisibility(View.GONE);

            repairTab.setClickable(false);

            repairMode = true;
        }
        else {
            // Each starting value sets the tab colors and the section layout. "MaintanceTab" sets
            // no mode flag, so parseSuppliersResponse falls back to findServiceType for it.
            findServiceType = getArguments().getString("FindService");

            if (findServiceType != null) {

                if (findServiceType.equalsIgnoreCase("FindRepair")) {

                    // A logged-in repair screen starts at one filter and a guest at none; for a
                    // logged-in user the vehicle-type response recomputes the count later.
                    if (!guestMode) {
                        totalFilterCount = 1;
                        filtersText.setText(getResources().getString(R.string.txt_fiters) + " (" + totalFilterCount + ")");
                    }
                    else {
                        totalFilterCount = 0;
                        filtersText.setText(getResources().getString(R.string.txt_fiters));
                    }
                    repairCountText.setText(getResources().getString(R.string.repair_shops));
                    repairImage.setImageDrawable(getResources().getDrawable(R.drawable.white_checked));
                    repairTab.setBackgroundColor(getResources().getColor(R.color.background_text));
                    repairTabText.setTextColor(getResources().getColor(R.color.text_color_white));
                    repairMode = true;
                    repairSectionLayout.setVisibility(View.VISIBLE);
                    fuelSectionLayout.setVisibility(View.GONE);
                    repairArrowImage.setVisibility(View.GONE);
                    repairIncludeLayout.setVisibility(View.VISIBLE);
                }
                else if (findServiceType.equalsIgnoreCase("FindFuel")) {
                    fuelMode = true;
                    fuelSearchCount = 0;
                    totalFilterCount = 1;
                    filtersText.setText(getResources().getString(R.string.txt_fiters) + " (" + totalFilterCount + ")");
                    fuelCountText.setText(getResources().getString(R.string.txt_fuel112));
                    fuelImage.setImageDrawable(getResources().getDrawable(R.drawable.white_checked));
                    fuelTab.setBackgroundColor(getResources().getColor(R.color.background_text));
                    fuelTabText.setTextColor(getResources().getColor(R.color.text_color_white));
                    repairSectionLayout.setVisibility(View.GONE);
                    fuelSectionLayout.setVisibility(View.VISIBLE);
                    fuelIncludeLayout.setVisibility(View.VISIBLE);
                    repairIncludeLayout.setVisibility(View.GONE);
                    fuelCountText.setText(getResources().getString(R.string.txt_fuel112));
                    fuelArrowImage.setVisibility(View.GONE);
                }
                else if (findServiceType.equalsIgnoreCase("ViewAll")) {
                    fuelSearchCount = 0;

                    viewAllImage.setImageDrawable(getResources().getDrawable(R.drawable.white_checked));
                    viewAllTab.setBackgroundColor(getResources().getColor(R.color.background_text));
                    viewAllTabText.setTextColor(getResources().getColor(R.color.text_color_white));
                    fuelSectionLayout.setVisibility(View.VISIBLE);
                    repairSectionLayout.setVisibility(View.VISIBLE);
                    repairIncludeLayout.setVisibility(View.VISIBLE);
                    fuelIncludeLayout.setVisibility(View.VISIBLE);
                    repairArrowImage.setVisibility(View.VISIBLE);
                    fuelArrowImage.setVisibility(View.VISIBLE);
                    repairIncludeLayout.setVisibility(View.VISIBLE);
                    fuelIncludeLayout.setVisibility(View.VISIBLE);
                    viewAllMode = true;
                }
                else if (findServiceType.equalsIgnoreCase("MaintanceTab")) {
                    viewAllTab.setBackgroundColor(getResources().getColor(R.color.background_text));
                    viewAllTabText.setTextColor(getResources().getColor(R.color.text_color_white));
                    viewAllImage.setImageDrawable(getResources().getDrawable(R.drawable.white_checked));
                    filterImage.setVisibility(View.GONE);
                    repairTab.setClickable(false);
                }
                else if (findServiceType.equalsIgnoreCase("Recall")) {
                    repairTab.setClickable(false);
                    repairTab.setBackgroundColor(getResources().getColor(R.color.background_text));
                    repairTabText.setTextColor(getResources().getColor(R.color.text_color_white));
                    repairImage.setImageDrawable(getResources().getDrawable(R.drawable.white_checked));
                    repairTab.setVisibility(View.VISIBLE);
                    viewAllTab.setVisibility(View.GONE);
                    fuelTab.setVisibility(View.GONE);
                    filterImage.setVisibility(View.GONE);
                    repairMode = true;
                }
            }
        }
        // View-all tab: drops every on-screen and applied filter, sets the default counts (fuel 1
        // and repair distinct codes plus one; guests get 1 and 0), shows both sections and
        // reloads.
        viewAllTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dateFilterLabel = "";
                filterAction = "";
                fuelSearchCount = 0;
                clearRepairFilters();
                restoreRepairFilters();
                resetFuelFilters();
                restoreFuelFilters();
                if (!guestMode) {
                    fuelFilterCount = 1;
                    ArrayList<String> vehicleCodes = vehicleClassCodes;
                    Set<String> uniqueCodes = new HashSet<>(vehicleCodes);
                    repairFilterCount = uniqueCodes.size() + 1;
                    totalFilterCount = fuelFilterCount + repairFilterCount;
                }
                else {
                    totalFilterCount = 1;
                    fuelFilterCount = 1;
                    repairFilterCount = 0;
                }
                if (locationName != null) {
                    placesFragment.setText(locationName);
                }
                sortLayout.setVisibility(View.GONE);
                viewAllImage.setImageDrawable(getResources().getDrawable(R.drawable.white_checked));
                viewAllTab.setBackgroundColor(getResources().getColor(R.color.background_text));
                fuelTab.setBackgroundColor(getResources().getColor(R.color.backgroundtab));
                repairTab.setBackgroundColor(getResources().getColor(R.color.backgroundtab));
                fuelSectionLayout.setVisibility(View.VISIBLE);
                repairSectionLayout.setVisibility(View.VISIBLE);
                repairIncludeLayout.setVisibility(View.VISIBLE);
                fuelIncludeLayout.setVisibility(View.VISIBLE);
                fuelImage.setImageDrawable(getResources().getDrawable(R.drawable.green_circle1));
                repairImage.setImageDrawable(getResources().getDrawable(R.drawable.green_circle1));
                viewAllMode = true;
                repairMode = false;
                fuelMode = false;
                activeTab = "ViewAllchecked";
                viewAllTabText.setTextColor(getResources().getColor(R.color.text_color_white));
                fuelTabText.setTextColor(getResources().getColor(R.color.background_text));
                repairTabText.setTextColor(getResources().getColor(R.color.background_text));
                fuelCountText.setText(getResources().getString(R.string.txt_fuel112) + " (" + fuelFilterCount + ")");
                if (repairFilterCount == 0) {
                    repairCountText.setText(getResources().getString(R.string.repair_shops));
                }
                else {
                    repairCountText.setText(getResources().getString(R.string.repair_shops) + " (" + repairFilterCount + ")");
                }
                filtersText.setText(getResources().getString(R.string.txt_fiters) + " (" + totalFilterCount + ")");
                repairArrowImage.setVisibility(View.VISIBLE);
                fuelArrowImage.setVisibility(View.VISIBLE);
                try {
                    loadSuppliers();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // Repair tab: back to the preferred sort and the default repair filters. For
        // "MaintanceTab" and "Recall" only the counts and the sections change; the tab colors,
        // mode flags and reload are skipped.
        repairTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sortSpinner.setSelection(0);
                sortBy = "preferred";
                distanceSortActive = false;
                filterAction = "";
                dateFilterLabel = "";
                fuelFilterCount = 0;
                clearRepairFilters();
                restoreRepairFilters();
                if (!guestMode) {
                    ArrayList<String> vehicleCodes = vehicleClassCodes;
                    Set<String> uniqueCodes = new HashSet<>(vehicleCodes);
                    repairFilterCount = uniqueCodes.size() + 1;
                    totalFilterCount = fuelFilterCount + repairFilterCount;
                }
                else {
                    // Guests get a repair count of 1 but a total of 0, so the Filters label shows
                    // no number.
                    repairFilterCount = 1;
                    totalFilterCount = 0;
                }
                if (!guestMode)
                    filtersText.setText(getResources().getString(R.string.txt_fiters) + " (" + totalFilterCount + ")");
                else
                    filtersText.setText(getResources().getString(R.string.txt_fiters));
                repairCountText.setText(getResources().getString(R.string.repair_shops));
                fuelSectionLayout.setVisibility(View.GONE);
                repairSectionLayout.setVisibility(View.VISIBLE);
                repairArrowImage.setVisibility(View.GONE);
                fuelIncludeLayout.setVisibility(View.GONE);
                repairIncludeLayout.setVisibility(View.VISIBLE);
                if (!findServiceType.equalsIgnoreCase("MaintanceTab") && !findServiceType.equalsIgnoreCase("Recall")) {
                    if (locationName != null) {
                        placesFragment.setText(locationName);
                    }
                    repairImage.setImageDrawable(getResources().getDrawable(R.drawable.white_checked));
                    repairTab.setBackgroundColor(getResources().getColor(R.color.background_text));
                    viewAllTab.setBackgroundColor(getResources().getColor(R.color.backgroundtab));
                    fuelTab.setBackgroundColor(getResources().getColor(R.color.backgroundtab));
                    repairTabText.setTextColor(getResources().getColor(R.color.text_color_white));
                    viewAllTabText.setTextColor(getResources().getColor(R.color.background_text));
                    fuelTabText.setTextColor(getResources().getColor(R.color.background_text));
                    viewAllImage.setImageDrawable(getResources().getDrawable(R.drawable.green_circle1));
                    fuelImage.setImageDrawable(getResources().getDrawable(R.drawable.green_circle1));
                    activeTab = "";
                    repairMode = true;
                    fuelMode = false;
                    viewAllMode = false;
                    // The sort bar follows the list: it shows only while the results list is
                    // visible.
                    if (resultsList.getVisibility() == View.VISIBLE) {
                        sortLayout.setVisibility(View.VISIBLE);
                    }
                    else {
                        sortLayout.setVisibility(View.GONE);
                    }

                    try {
                        loadSuppliers();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            }
        });
        // Fuel tab: sets the fuel filters back to their defaults, shows only the fuel section and
        // reloads with one counted filter.
        fuelTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fuelSearchCount = 0;
                filterAction = "";
                dateFilterLabel = "";
                resetFuelFilters();
                restoreFuelFilters();
                totalFilterCount = 1;
                filtersText.setText(getResources().getString(R.string.txt_fiters) + " (" + totalFilterCount + ")");
                fuelCountText.setText(getResources().getString(R.string.txt_fuel112));
                repairIncludeLayout.setVisibility(View.GONE);
                fuelIncludeLayout.setVisibility(View.VISIBLE);
                fuelSectionLayout.setVisibility(View.VISIBLE);
                repairSectionLayout.setVisibility(View.GONE);
                fuelArrowImage.setVisibility(View.GONE);
                if (locationName != null) {
                    placesFragment.setText(locationName);
                }
                fuelImage.setImageDrawable(getResources().getDrawable(R.drawable.white_checked));
                viewAllImage.setImageDrawable(getResources().getDrawable(R.drawable.green_circle1));
                fuelTab.setBackgroundColor(getResources().getColor(R.color.background_text));
                viewAllTab.setBackgroundColor(getResources().getColor(R.color.backgroundtab));
                repairTab.setBackgroundColor(getResources().getColor(R.color.backgroundtab));
                fuelTabText.setTextColor(getResources().getColor(R.color.text_color_white));
                viewAllTabText.setTextColor(getResources().getColor(R.color.background_text));
                repairTabText.setTextColor(getResources().getColor(R.color.background_text));
                repairImage.setImageDrawable(getResources().getDrawable(R.drawable.green_circle1));
                viewAllMode = false;
                repairMode = false;
                fuelMode = true;
                sortLayout.setVisibility(View.GONE);
                activeTab = "";
                try {
                    loadSuppliers();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        });
        searchText = view.findViewById(R.id.fragment_find_service_tv_search);
        slideUpImage = view.findViewById(R.id.slideupIV);

        // The listener removes itself after the first layout pass, so rootHeight holds the first
        // measured height.
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                rootHeight = rootLayout.getHeight();
                rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
        slideUpImage.setOnTouchListener(this);
        // MapView needs the fragment's lifecycle passed on to it: onCreate here must come before
        // getMapAsync in setupMap, and onResume and onPause pass on the rest.
        mapView.onCreate(savedInstanceState);
        setupMap();
    }

    /*
     * Puts the fuel filter views back to the last applied values.
     */
    private void restoreFuelFilters() {
        wexTick.setChecked(wexFilterSaved);
        fuelTypeAdapter.setSelectedPosition(fuelTypeIndex);
        fuelTypeAdapter.notifyDataSetChanged();
        // Writing the text runs onTextChanged, which reformats it; the "0.0" left by
        // resetFuelFilters is reduced to an empty field.
        priceEdit.setText(String.valueOf(priceText));
    }

    /*
     * Puts the repair filter views back to the last applied values.
     */
    private void restoreRepairFilters() {
        // Only the on-screen state changes here; the applied values in dealerChecked,
        // nationalChecked and each row's enabled flag stay as they are.
        dealerTick.setChecked(dealerChecked);
        nationalTick.setChecked(nationalChecked);
        for (int i = 0; i < repairTypesList.size(); i++) {
            repairTypesList.get(i).setSelected(repairTypesList.get(i).getEnabled());
        }
        for (int i = 0; i < vehicleTypesList.size(); i++) {
            vehicleTypesList.get(i).setSelected(vehicleTypesList.get(i).getEnabled());
        }
        repairTypeAdapter.notifyDataSetChanged();
        // Rebuilds the vehicle rows if the list was emptied, and attaches the adapter again so the
        // rows redraw.
        refreshVehicleList();
    }

    /**
     * Drops the applied repair filters: both ticks off, every repair row's enabled flag false, and
     * the vehicle rows removed so that the next refreshVehicleList builds them again from
     * vehicleClassCodes. The on-screen selections change only when restoreRepairFilters follows.
     */
    private void clearRepairFilters() {
        dealerChecked = false;
        nationalChecked = false;
        pendingDealerChecked = false;
        pendingNationalChecked = false;
        for (int i = 0; i < repairTypesList.size(); i++) {
            repairTypesList.get(i).setEnabled(false);
        }
        vehicleTypesList.clear();
    }

    /**
     * Sets the applied fuel state back to its defaults: tick off, fuel type 1, price "0.0" and no
     * date range. Only the date radios change on screen here; restoreFuelFilters pushes the rest.
     */
    private void resetFuelFilters() {
        wexFilterSaved = false;
        wexFilterOn = false;
        fuelTypeIndex = 1;
        fuelSearchCount = 0;
        priceText = String.valueOf(0.0);
        last24Radio.setChecked(false);
        last48Radio.setChecked(false);
        lastWeekRadio.setChecked(false);
        lastMonthRadio.setChecked(false);
        dateFilterLabel = "";
    }

    /*
     * Updates the filter counters after one of the date radio buttons changed.
     */
    private void updateDateFilterCount(boolean checked) {
        // With all radios unchecked, one filter is removed. Otherwise one is added only when
        // fuelSearchCount is not yet 1, so moving between radios counts once. The reset and tab
        // paths set fuelSearchCount back to 0, so the next pick counts again.
        if (!last24Radio.isChecked() && !last48Radio.isChecked() && !lastMonthRadio.isChecked() && !lastWeekRadio.isChecked()) {
            totalFilterCount--;
            fuelFilterCount--;
            if (viewAllMode) {
                fuelCountText.setText(getResources().getString(R.string.txt_fuel112) + " (" + fuelFilterCount + ")");
            }
            if (totalFilterCount == 0) {
                filtersText.setText(getResources().getString(R.string.txt_fiters));
            } else {
                filtersText.setText(getResources().getString(R.string.txt_fiters) + " (" + totalFilterCount + ")");
            }
        } else if (fuelSearchCount != 1) {
            fuelSearchCount = 1;
            totalFilterCount++;
            fuelFilterCount++;
            if (viewAllMode) {
                fuelCountText.setText(getResources().getString(R.string.txt_fuel112) + " (" + fuelFilterCount + ")");
            }
            filtersText.setText(getResources().getString(R.string.txt_fiters) + " (" + totalFilterCount + ")");
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
    }

    /**
     * Records the touch offset on ACTION_DOWN and invalidates the root; returning true consumes
     * every touch event on the handle.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        final int Y = (int) event.getRawY();
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                touchOffsetY = (int) (Y - view.getY());
                break;
            default:
                break;
        }
        rootLayout.invalidate();
        return true;
    }

    /**
     * Hides the soft keyboard for the activity's focused view; with no focused view it uses a new
     * View, so the call still has a view to take a window token from.
     */
    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm =
                (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();

        if (view == null)
            view = new View(activity);

        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Reads the preferences again, which guest mode needs because onCreate skipped them and the
     * request builders read them. It also gets the location client and sets up the autocomplete
     * box: addresses only, a 16sp input, and the soft keyboard kept hidden.
     */
    @Override
    public void onStart() {

        super.onStart();
        prefs = getContext().getSharedPreferences("com.element.xceleratedrivers.sharedprefs", Context.MODE_PRIVATE);
        MapsInitializer.initialize(getActivity().getApplicationContext());
        locationClient = LocationServices.getFusedLocationProviderClient(getContext());

        placesFragment.setTypeFilter(TypeFilter.ADDRESS);
        // The place details request the ID, name, address (read by showPlaceName) and location. Fields
        // not listed here come back absent from the Place.
        placesFragment.setPlaceFields(Arrays.asList(Place.Field.ID, Place.Field.NAME, Place.Field.ADDRESS, Place.Field.LAT_LNG));
        // placesFragment.getView() must not be null here, so the child transaction committed in
        // onViewCreated must already have created its view.
        EditText searchBox = placesFragment.getView().findViewById(R.id.places_autocomplete_search_input);
        searchBox.setTextSize(16.0F);
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Sorts in view-all and fuel modes (distanceComparator for "US", ratingComparator otherwise),
     * while repair mode keeps the server order. It then appends the prohibited suppliers and
     * installs a new adapter. Callers pass a copy with the prohibited entries removed, so each one
     * appears once, at the end.
     */
    private void showResults(ArrayList<ServiceStation> serviceResults) {
        if (viewAllMode || fuelMode) {
            // countryCode must be set by now.
            if (countryCode.equalsIgnoreCase("US")) {
                Collections.sort(serviceResults, ServiceStation.distanceComparator);
            }
            else {
                Collections.sort(serviceResults, ServiceStation.ratingComparator);
            }
        }
        // Adding at index size() appends, so the prohibited entries follow the sorted ones.
        serviceResults.addAll(serviceResults.size(), prohibitedSuppliers);
        // The logged-in and guest adapters differ in one extra flag: preferredOnly for the first
        // and guestMode for the second.
        if (!guestMode) {
            supplierAdapter = new FindServicesAdapter(getContext(), serviceResults, this, latitude, longitude,
                    isListReady(), corpCode, chevronFlag, shellExcludedFlag, preferredOnly, language, countryCode);
        }
        else {
            supplierAdapter = new FindServicesAdapter(getContext(), serviceResults, this, latitude, longitude,
                    isListReady(), corpCode, guestMode, chevronFlag, shellExcludedFlag, language, countryCode);
        }
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        resultsList.setLayoutManager(layoutManager);
        resultsList.setItemAnimator(new DefaultItemAnimator());
        resultsList.setAdapter(supplierAdapter);
    }

    /**
     * Shows the action bar that onStop hid and resumes the map. When not in preventive mode, it
     * hands the host its own arguments back with fromPreventiveMaintenance set to false.
     */
    @Override
    public void onResume() {
        super.onResume();
        Objects.requireNonNull(((AppCompatActivity) getActivity()).getSupportActionBar()).show();
        mapView.onResume();
        appActive = ((XFDApplication) getActivity().getApplication()).getAppState().getActive();
        if (!preventiveMode) {
            Bundle bundle = activityListener.getArguments();
            if (bundle != null) {
                bundle.putBoolean("fromPreventiveMaintenance", false);
            }
            activityListener.openScreen(bundle);
        }
    }

    /**
     * Hides the action bar; onResume shows it again.
     */
    @Override
    public void onStop() {
        super.onStop();
        Objects.requireNonNull(((AppCompatActivity) getActivity()).getSupportActionBar()).hide();
    }

    /**
     * Only a logged-in user updates the host's title.
     */
    public void setActivityTitle() {
        if (!guestMode)
            activityListener.updateState(getString(R.string.title_find_service), true);
    }

    /**
     * Pauses the map before the fragment itself, the reverse of the order in onResume.
     */
    @Override
    public void onPause() {
        mapView.onPause();
        super.onPause();
    }

    /**
     * Waits for the map, then either asks for location permission, whose answer arrives in
     * onRequestPermissionsResult, or starts the location lookup and turns on the my-location
     * layer. The two branches differ only in the activity type they cast to: BaseActivity for a
     * logged-in user and FindServiceActivity for a guest.
     */
    private void setupMap() {
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map = googleMap;
                if (!guestMode) {
                    BaseActivity mainActivity = (BaseActivity) getActivity();
                    if (mainActivity != null) {
                        // The request branch runs only when both fine and coarse location are
                        // denied; either one granted goes ahead.
                        if (ActivityCompat.checkSelfPermission(mainActivity, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                                && ActivityCompat.checkSelfPermission(mainActivity, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION}, permissionRequestCode);
                        } else {
                            requestLocation();
                            map.setMyLocationEnabled(true);
                        }
                    }
                }
                else {
                    FindServiceActivity guestActivity = (FindServiceActivity) getActivity();
                    if (guestActivity != null) {
                        if (ActivityCompat.checkSelfPermission(guestActivity, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                                && ActivityCompat.checkSelfPermission(guestActivity, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                            requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION}, permissionRequestCode);
                        } else {
                            requestLocation();
                            map.setMyLocationEnabled(true);
                        }
                    }
                }
            }
        });
    }

    /**
     * Headers for supplier requests. A logged-in user sends the decrypted login and long-term
     * token, with the cipher chosen by API level as in onCreate; a decryption failure is logged
     * and the headers go out without them. Guests send a fixed corporate code instead.
     */
    private HashMap<String, String> buildAuthHeaders() {

        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("X-DEVICETYPE", "ANDROID");

        if (!guestMode) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                    headers.put("X-USER", AesIvCipher.decryptString("AES", prefs.getString(AesIvCipher.encryptString("AES", "login"), "login")));
                    headers.put("X-AUTH-LT", AesIvCipher.decryptString("AES", prefs.getString(AesIvCipher.encryptString("AES", "ltToken"), "ltToken")));
                }
                else {
                    headers.put("X-USER", AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES", "login"), "login")));
                    headers.put("X-AUTH-LT", AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES", "ltToken"), "ltToken")));
                }
            } catch (Exception e) {
                Log.d("DecryptionEx:", e.toString());
            }
        }
        else {
            headers.put("X-CORPCD", "FA");
        }
        return headers;
    }

    /**
     * The same logged-in headers as buildAuthHeaders plus X-AUTH-ST, with no guest branch;
     * loadSuppliers uses them only for vehicle searches.
     */
    private HashMap<String, String> buildStHeaders() {

        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("X-DEVICETYPE", "ANDROID");

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                headers.put("X-USER", AesIvCipher.decryptString("", prefs.getString(AesIvCipher.encryptString("", "login"), "login")));
                headers.put("X-AUTH-LT", AesIvCipher.decryptString("", prefs.getString(AesIvCipher.encryptString("", "ltToken"), "ltToken")));
                headers.put("X-AUTH-ST", AesIvCipher.decryptString("", prefs.getString(AesIvCipher.encryptString("", "stToken"), "")));
            }
            else {
                headers.put("X-USER", AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES", "login"), "login")));
                headers.put("X-AUTH-LT", AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES", "ltToken"), "ltToken")));
                headers.put("X-AUTH-ST", AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES", "stToken"), "")));
            }
        } catch (Exception e) {
            Log.d("DecryptionEx:", e.toString());
        }
        return headers;
    }

    /*
     * Requests the suppliers list around the current location from the server.
     */
    private void loadSuppliers() throws JSONException {
        // The "find_services" tag lets onDestroyView cancel this request together with the logo
        // loads.
        serviceRequester = new RequestHelper("find_services");
        allSuppliers.clear();
        supplierResults.clear();
        prohibitedSuppliers.clear();
        // Removes the previous markers before the new request goes out.
        if (map != null) {
            map.clear();
        }

        if (guestMode) {
            ProgressDialogHelper.getInstance().show(context);
        }
        else {
            ProgressDialogHelper.getInstance().show(getContext());
        }
        String servicesUrl;
        // preventiveMode picks the maintenance-supplier endpoint; otherwise the general supplier
        // endpoint is used.
        if (preventiveMode) {
            servicesUrl = "https://api.fleet-driver.example/v2.0/service/data/location/getMaintanceSuppliers";
        } else {
            servicesUrl = "https://api.fleet-driver.example/v2.0/service/data/location/getSuppliers";
        }
        // Vehicle searches send buildMaintenanceBody with buildStHeaders. Everything else sends
        // buildSuppliersBody, which also marks the current filter selections as applied, with
        // buildAuthHeaders.
        serviceRequester.requestJsonObject(1, servicesUrl, vehicleSearch ? buildMaintenanceBody() : buildSuppliersBody(),
                vehicleSearch ? buildStHeaders() : buildAuthHeaders(), new ResponseCallback() {

            @Override
            public void onSuccess(String result) {
                try {
                    // A parse error is logged, and the screen is drawn with whatever was parsed
                    // before the error.
                    parseSuppliersResponse(result);
                } catch (JSONException e) {
                    Log.d(screenTitle, e.toString());
                }
                ProgressDialogHelper.getInstance().dismiss();
                // showSuppliers appends the prohibited suppliers to supplierResults itself, so the
                // logo loop and the marker indices cover them too; the copy built below removes
                // them again before showResults puts them at the end.
                showSuppliers(supplierResults);
                loadSupplierImages();
                if (!supplierResults.isEmpty()) {
                    ArrayList<ServiceStation> serviceResults = new ArrayList<>();
                    serviceResults.clear();
                    serviceResults.addAll(supplierResults);
                    serviceResults.removeAll(prohibitedSuppliers);
                    showResults(serviceResults);
                }
            }

            @Override
            public void onErrorResponse(String result) {
                // A failed request is only logged.
                Log.d("ServiceEx:", result);
            }

            @Override
            public void onBadResponse() {}
        });
    }

    /*
     * Requests fuel suppliers matching the given filters.
     */
    public void loadFuelSuppliers(JSONObject filterParams) throws JSONException {
        // Adds the location, radius, client number and corporate code to the caller's filter body,
        // which buildFuelSearchBody has filled with the fuel type, price, date and tick state.
        serviceRequester = new RequestHelper("find_services");
        filterParams.put(latitudeKey, latitude);
        filterParams.put(longitudeKey, longitude);
        filterParams.put(postalCodeKey, postalCode);
        filterParams.put(radiusKey, searchRadius);
        filterParams.put("clientNo", prefs.getString("clientNumber", "clientNumber"));
        filterParams.put("corpCd", prefs.getString("corpCode", "corpCode"));
        if (guestMode) {
            ProgressDialogHelper.getInstance().show(context);
        }
        else {
            ProgressDialogHelper.getInstance().show(getContext());
        }
        allSuppliers.clear();
        // The map must already be ready.
        map.clear();
        serviceRequester.requestJsonObject(1, "https://api.fleet-driver.example/v2.0/service/data/location/getFuelSuppliers", filterParams,
                buildAuthHeaders(), new ResponseCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    parseSuppliersResponse(result);
                } catch (JSONException e) {
                    Log.d("JsonEx:", e.toString());
                }
                ProgressDialogHelper.getInstance().dismiss();
                // Draws allSuppliers, which after parsing is the same list as supplierResults.
                showSuppliers(allSuppliers);
                loadSupplierImages();
                if (!supplierResults.isEmpty()) {
                    ArrayList<ServiceStation> serviceResults = new ArrayList<>();
                    serviceResults.clear();
                    serviceResults.addAll(supplierResults);
                    serviceResults.removeAll(prohibitedSuppliers);
                    showResults(serviceResults);
                }
            }

            @Override
            public void onErrorResponse(String result) {
                // A failure closes the progress dialog and is logged.
                ProgressDialogHelper.getInstance().dismiss();
                Log.d("ServiceEx:", result);
            }

            @Override
            public void onBadResponse() {
            }
        });
    }

    /*
     * Requests maintenance suppliers matching the given filters.
     */
    public void loadMaintenanceSuppliers(JSONObject filterParams) throws JSONException {
        // Adds location, radius, country, the breakdown preference, the sort order and the client
        // number to the body from buildMaintenanceFilterBody and posts it to the maintenance
        // endpoint; the response then takes the same path as in loadFuelSuppliers.
        allSuppliers.clear();
        supplierResults.clear();
        prohibitedSuppliers.clear();
        serviceRequester = new RequestHelper("find_services");
        filterParams.put(latitudeKey, latitude);
        filterParams.put(longitudeKey, longitude);
        filterParams.put(postalCodeKey, postalCode);
        filterParams.put(radiusKey, searchRadius);
        // countryCode is sent as it is, so it is null before the first geocode.
        filterParams.put("countryCd", countryCode);
        filterParams.put("breakdown", prefs.getString("bkdn", "bkdn"));
        filterParams.put("maintenanceSortBy", sortBy);
        filterParams.put("clientNo", prefs.getString("clientNumber", "clientNumber"));
        if (guestMode) {
            ProgressDialogHelper.getInstance().show(context);
        }
        else {
            ProgressDialogHelper.getInstance().show(getContext());
        }
        allSuppliers.clear();
        map.clear();
        serviceRequester.requestJsonObject(1, "https://api.fleet-driver.example/v2.0/service/data/location/getMaintanceSuppliers", filterParams,
                buildAuthHeaders(), new ResponseCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    parseSuppliersResponse(result);
                } catch (JSONException e) {
                    Log.d("JsonEx:", e.toString());
                }
                ProgressDialogHelper.getInstance().dismiss();
                showSuppliers(allSuppliers);
                loadSupplierImages();
                if (!supplierResults.isEmpty()) {
                    ArrayList<ServiceStation> serviceResults = new ArrayList<>();
                    serviceResults.clear();
                    serviceResults.addAll(supplierResults);
                    serviceResults.removeAll(prohibitedSuppliers);
                    showResults(serviceResults);
                }
            }

            @Override
            public void onErrorResponse(String result) {
                ProgressDialogHelper.getInstance().dismiss();
                Log.d("ServiceEx:", result);
            }

            @Override
            public void onBadResponse() {
            }
        });
    }

    /**
     * Body for the general supplier request. resolveDateFilter refreshes appDate, and
     * saveFilterSelections marks the current rows as applied, so building the body changes filter
     * state as well as reading it. Guests send a fixed corporate code and an empty person id;
     * apart from that the keys are the same.
     */
    private JSONObject buildSuppliersBody() throws JSONException {
        resolveDateFilter();
        saveFilterSelections();
        JSONObject params = new JSONObject();
        if (!guestMode) {
            params.put("psnId", psnId);
            params.put("corpCd", corpCode);
            params.put("wexFilter", String.valueOf(wexTick.isChecked()));
            params.put("appName", "Native");
            params.put("syncDate", "");
            params.put("vehTypCdList", getVehicleTypeCodes());
            params.put("supTypCdList", getSupplierTypeCodes());
            params.put(latitudeKey, latitude);
            params.put(postalCodeKey, postalCode);
            params.put(radiusKey, searchRadius);
            params.put(longitudeKey, longitude);
            params.put("svcTypCdList", getServiceTypeCodes());
            params.put("clientNo", prefs.getString("clientNumber", "clientNumber"));
            // The sort order is sent only in repair mode.
            if (repairMode) {
                params.put("maintenanceSortBy", sortBy);
            }
            // The checked fuel-type label, with "Regular" changed by mapFuelType.
            params.put("fuelType", mapFuelType(fuelTypeNames.get(fuelTypeAdapter.getSelectedPosition())));
            params.put("appDate", appDate);
            // getPriceFilter also updates priceText and priceValue.
            params.put("price", String.valueOf(getPriceFilter()));
            params.put("breakdown", prefs.getString("bkdn", "bkdn"));
            params.put("countryCd", countryCode);
        }
        else {
            params.put("appName", "Native");
            params.put("corpCd", "FA");
            params.put("latitude", latitude);
            params.put("longitude", longitude);
            params.put("postalCode", postalCode);
            params.put("psnId", "");
            params.put("radius", searchRadius);
            params.put("supTypCdList", getSupplierTypeCodes());
            params.put("svcTypCdList", getServiceTypeCodes());
            params.put("syncDate", "");
            params.put("vehTypCdList", getVehicleTypeCodes());
            params.put("wexFilter", String.valueOf(wexTick.isChecked()));
            params.put("clientNo", prefs.getString("clientNumber", "clientNumber"));
            if (repairMode) {
                params.put("maintenanceSortBy", sortBy);
            }
            params.put("fuelType", mapFuelType(fuelTypeNames.get(fuelTypeAdapter.getSelectedPosition())));
            params.put("appDate", appDate);
            params.put("price", String.valueOf(getPriceFilter()));
            params.put("breakdown", prefs.getString("bkdn", "bkdn"));
            params.put("countryCd", countryCode);
        }
        return params;
    }

    /**
     * Body for vehicle searches: the vehicle, location, radius, sort order and country, with no
     * filter state.
     */
    private JSONObject buildMaintenanceBody() throws JSONException {
        JSONObject params = new JSONObject();
        params.put("vehicleMake", vehicleMake);
        params.put(latitudeKey, latitude);
        params.put(radiusKey, searchRadius);
        params.put(longitudeKey, longitude);
        params.put("maintenanceSortBy", sortBy);
        params.put("countryCd", countryCode);
        return params;
    }

    /*
     * Adds a green price marker to the map.
     */
    private void addGreenPriceMarker(LatLng position, String title, boolean premium, int index) {
        // The tag is the station's index in the list being drawn; onMarkerClick uses it to open
        // that station's details.
        if (map != null) {
            map.addMarker(new MarkerOptions().position(position).icon(BitmapDescriptorFactory.fromBitmap(createGreenMarkerBitmap(title, premium))))
                    .setTag(index);
        }
    }

    /*
     * Adds a Chevron price marker to the map.
     */
    private void addChevronPriceMarker(LatLng position, String title, boolean premium, int index) {
        // No tag is set, so onMarkerClick ignores taps on these markers.
        if (map != null) {
            map.addMarker(new MarkerOptions()
                    .position(position)
                    .icon(BitmapDescriptorFactory.fromBitmap(createChevronMarkerBitmap(title, premium))));
        }
    }

    /**
     * Renders the marker layout off screen into a bitmap. The price gets a "$" prefix, premium
     * stations get green text and a green background, and the view is then measured at its natural
     * size, laid out and drawn onto an ARGB bitmap of that size. It returns null only when
     * inflation gives no view.
     */
    private Bitmap createChevronMarkerBitmap(String title, boolean premium) {

        Bitmap markerBitmap = null;
        View customMarkerView = ((LayoutInflater) Objects.requireNonNull(getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))).inflate(R.layout.custom_marker_chevron, null);
        if (customMarkerView != null) {
            final TextView markerText = customMarkerView.findViewById(R.id.custom_marker_text);

            markerText.setText("$" + title);
            if (premium) {
                markerText.setTextColor(getResources().getColor(R.color.primary_green));
                markerText.setBackground(getResources().getDrawable(R.drawable.marker_background_green));
            }

            // The view is not attached to a window, so it has to be measured and laid out by hand
            // before drawing gives any output.
            customMarkerView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            customMarkerView.layout(0, 0, customMarkerView.getMeasuredWidth(), customMarkerView.getMeasuredHeight());
            customMarkerView.buildDrawingCache();
            markerBitmap = Bitmap.createBitmap(customMarkerView.getMeasuredWidth(), customMarkerView.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(markerBitmap);
            canvas.drawColor(Color.WHITE, PorterDuff.Mode.SRC_IN);
            Drawable drawable = customMarkerView.getBackground();
            if (drawable != null) {
                drawable.draw(canvas);
            }
            customMarkerView.draw(canvas);
        }
        return markerBitmap;
    }

    /**
     * A cached logo bitmap becomes the icon, and a station without a logo URL gets the default
     * fuel icon. A station that has a logo URL but no bitmap yet gets no marker here;
     * addLogoMarker draws it once loadSupplierImages receives the image.
     */
    private void addSupplierMarker(LatLng position, int index, ServiceStation serviceStation) {

        if (serviceStation.getBitmap() != null) {
            map.addMarker(new MarkerOptions().position(position).icon(BitmapDescriptorFactory.fromBitmap(serviceStation.getBitmap())))
                    .setTag(index);
        }
        else if (serviceStation.getOwner().equals("") || serviceStation.getOwner() == null || serviceStation.getOwner().equalsIgnoreCase("null")) {
            map.addMarker(new MarkerOptions().position(position).icon(BitmapDescriptorFactory.fromResource(R.drawable.fuel_map))).setTag(index);
        }
    }

    /*
     * Adds a marker with a logo image to the map.
     */
    private void addLogoMarker(Bitmap icon, int index) {
        Bitmap scaledIcon = Bitmap.createScaledBitmap(icon, 80, 80, false);

        map.addMarker(new MarkerOptions().position(new LatLng(Double.valueOf(supplierResults.get(index).getWebsite()), Double.valueOf(supplierResults.get(index).getHours())))
                .icon(BitmapDescriptorFactory.fromBitmap(scaledIcon)))
                .setTag(index);
    }

    /**
     * Opens the supplier detail for the tapped marker's index in supplierResults. Every
     * FindServicesFragment in the activity is hidden, and the detail is added on the back stack so
     * Back returns to the map; guests use another container and other detail arguments. Returning
     * false lets the map also run its default marker behavior.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        if (marker.getTag() != null) {
            FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            for (Fragment fragment : fragmentManager.getFragments()) {
                if (fragment instanceof FindServicesFragment) {
                    fragmentTransaction.hide(fragment);
                }
            }
            if (!guestMode) {
                fragmentTransaction.add(R.id.activity_base_frame_for_fragments, ServiceDetailFragment.newInstance(supplierResults.get(Integer.valueOf(marker.getTag().toString())),
                        isListReady(), latitude, longitude, chevronFlag, shellExcludedFlag, preferredOnly, dialectCode, language, countryCode));
            } else {
                fragmentTransaction.add(R.id.activity_find_service_root, ServiceDetailFragment.newInstance(supplierResults.get(Integer.valueOf(marker.getTag().toString())),
                        isListReady(), latitude, longitude, true, chevronFlag, shellExcludedFlag, corpCode, dialectCode, language, countryCode));
            }
            fragmentTransaction.addToBackStack((String) null);
            fragmentTransaction.commit();
        }
        return false;
    }

    /*
     * Shows the suppliers on the map and centers the camera on the nearest ones.
     */
    private void showSuppliers(ArrayList<ServiceStation> serviceStations) {
        map.clear();
        nearbySuppliers.clear();
        // The prohibited suppliers are added to the caller's list itself, so they take part in the
        // sorting, the camera fit and the markers below.
        serviceStations.addAll(prohibitedSuppliers);
        // With nothing to show, a dialog says so, and the list, if visible, gives way to the
        // no-data text; the marker loop then has nothing to draw.
        if (serviceStations.isEmpty()) {

            DialogHelper.showSimpleDialog(getContext(), getResources().getString(R.string.app_name), getString(R.string.no_supplier_found), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            if (resultsList.getVisibility() == View.VISIBLE) {
                noDataText.setVisibility(View.VISIBLE);
                resultsList.setVisibility(View.GONE);
            }
        }
        else {
            noDataText.setVisibility(View.GONE);
            map.getUiSettings().setMapToolbarEnabled(false);
            // Sets the process default locale to US English from here on; the Geocoder in
            // reverseGeocode then uses it.
            Locale.setDefault(new Locale("en", "US"));
            // Fuel mode fits the camera to the entries whose getExpanded() is true, in sorted
            // order. The size check runs before each add, so adds happen at sizes 0 through 9 and
            // the list stops at ten.
            if (fuelMode) {
                nearbySuppliers.clear();
                try {
                    if (countryCode.equalsIgnoreCase("US")) {
                        Collections.sort(serviceStations, ServiceStation.distanceComparator);
                    }
                    else {
                        Collections.sort(serviceStations, ServiceStation.ratingComparator);
                    }
                }
                catch (Exception e) {
                }
                for (int k = 0; k < serviceStations.size(); k++) {
                    if (serviceStations.get(k).getExpanded() && nearbySuppliers.size() <= 9) {
                        ServiceStation s = new ServiceStation();
                        s = serviceStations.get(k);
                        nearbySuppliers.add(s);
                    }
                }
                fitMapBounds(nearbySuppliers);
                Log.d("list_data", String.valueOf(nearbySuppliers.size()));
                for (ServiceStation serviceStation : nearbySuppliers) {
                    Log.v("Tag", serviceStation.getStreet());
                }
            }
            else if (repairMode) {
                // Repair mode sorts a copy, so the drawn list and the marker tags keep the server
                // order, and takes up to ten entries whose getExpanded() is false. With fewer than
                // nine suppliers none are taken, and fitMapBounds falls back to centering on the
                // current location at zoom 8.
                ArrayList<ServiceStation> sortedStations = new ArrayList<>();
                sortedStations.addAll(serviceStations);
                try {
                    if (countryCode.equalsIgnoreCase("US")) {
                        Collections.sort(sortedStations, ServiceStation.distanceComparator);
                    }
                    else {
                        Collections.sort(sortedStations, ServiceStation.ratingComparator);
                    }
                }
                catch (Exception e) {
                }
                nearbySuppliers.clear();
                for (int k = 0; k < sortedStations.size(); k++) {
                    if (sortedStations.size() >= 9 && !sortedStations.get(k).getExpanded() && nearbySuppliers.size() <= 9) {
                        ServiceStation s = new ServiceStation();
                        s = sortedStations.get(k);
                        nearbySuppliers.add(s);
                    }
                }
                fitMapBounds(nearbySuppliers);
                Log.d("list_data", String.valueOf(nearbySuppliers.size()));
                for (ServiceStation serviceStation : nearbySuppliers) {
                    Log.v("Tag", serviceStation.getStreet());
                }
            }
            else if (viewAllMode) {
                // View-all mode sorts the drawn list itself, so the marker tags follow the sorted
                // order. It then combines up to ten expanded entries with up to ten others, and
                // takes the others only when there are at least nine suppliers.
                if (countryCode != null) {
                    if (countryCode.equalsIgnoreCase("US")) {
                        Collections.sort(serviceStations, ServiceStation.distanceComparator);
                    } else {
                        Collections.sort(serviceStations, ServiceStation.ratingComparator);
                    }
                }
                Log.v("VVVVVTest", String.valueOf(serviceStations.size()));
                nearbySuppliers.clear();
                preferredSupplierList.clear();
                combinedSuppliers.clear();
                for (int k = 0; k < serviceStations.size(); k++) {
                    if (serviceStations.get(k).getExpanded() && preferredSupplierList.size() <= 9) {
                        ServiceStation s = new ServiceStation();
                        s = serviceStations.get(k);
                        preferredSupplierList.add(s);
                    }
                }
                combinedSuppliers.addAll(preferredSupplierList);
                for (int k = 0; k < serviceStations.size(); k++) {
                    if (serviceStations.size() >= 9 && !serviceStations.get(k).getExpanded() && nearbySuppliers.size() <= 9) {
                        ServiceStation s = new ServiceStation();
                        s = serviceStations.get(k);
                        nearbySuppliers.add(s);
                    }
                }
                combinedSuppliers.addAll(nearbySuppliers);
                fitMapBounds(combinedSuppliers);
                Log.v("Tag3", String.valueOf(serviceStations.size()));
                for (ServiceStation s : combinedSuppliers) {
                    Log.v("Tag", s.getStreet());
                }
            }
        }
        // Draws one marker for each supplier that has both coordinates, with the loop index as its
        // tag. Entries whose getExpanded() is true get a price marker from their first fuel price,
        // so they need at least one price; the others get a logo or the default icon.
        for (int i = 0; i < serviceStations.size(); i++) {
            if (!serviceStations.get(i).getWebsite().equals("") && serviceStations.get(i).getWebsite() != null
                    && !serviceStations.get(i).getHours().equals("") && serviceStations.get(i).getHours() != null) {
                if (serviceStations.get(i).getExpanded()) {
                    // The alternate marker is used only when the response flag is "true" and the
                    // station's brands include the name tested here.
                    if (prefs.getString("clientNumber", "clientNumber") != null && chevronFlag.equalsIgnoreCase("true") && serviceStations.get(i).getFeatures().contains("Chevron")) {
                        addChevronPriceMarker(new LatLng(Double.valueOf(serviceStations.get(i).getWebsite()), Double.valueOf(serviceStations.get(i).getHours())),
                                serviceStations.get(i).getFuelPrices().get(0).getPrice(), serviceStations.get(i).getPremium(), i);
                    }
                    else {
                        addGreenPriceMarker(new LatLng(Double.valueOf(serviceStations.get(i).getWebsite()), Double.valueOf(serviceStations.get(i).getHours())),
                                serviceStations.get(i).getFuelPrices().get(0).getPrice(), serviceStations.get(i).getPremium(), i);
                    }
                }
                else {
                    addSupplierMarker(new LatLng(Double.valueOf(serviceStations.get(i).getWebsite()), Double.valueOf(serviceStations.get(i).getHours())), i, serviceStations.get(i));
                }
            }
        }
        // Set after the markers are added, so that taps go to onMarkerClick.
        map.setOnMarkerClickListener(this);
    }

    /**
     * Builds bounds over the given suppliers plus a point just south-east of the user (latitude
     * 0.006 lower, longitude 0.003 higher), then chooses a camera move by mode, by count and by
     * the first entry's distance field, which holds miles.
     */
    private void fitMapBounds(ArrayList<ServiceStation> serviceStations) {
        Log.v("Tag2", String.valueOf(serviceStations.size()));
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        List<LatLng> points = new ArrayList<>();
        LatLngBounds bounds;

        if (serviceStations != null && serviceStations.size() > 0) {
            int totalSize;
            if (fuelMode) {
                totalSize = serviceStations.size();
            }
            else if (repairMode) {
                totalSize = serviceStations.size();
                Log.d("repaircount", String.valueOf(totalSize));
            }
            else if (viewAllMode) {
                totalSize = serviceStations.size();
                Log.d("totoal_size", String.valueOf(totalSize));
            }
            else {
                totalSize = 0;
            }
            // Every supplier passed in is included; a state with none of the three mode flags adds
            // no points, leaving only the user's point.
            for (int i = 0; i < totalSize; i++) {
                LatLng point = new LatLng(Double.parseDouble(serviceStations.get(i).getWebsite()), Double.parseDouble(serviceStations.get(i).getHours()));
                builder = builder.include(point);
                points.add(point);
            }
            // latitude and longitude must hold numbers by now.
            bounds = builder.include(new LatLng(Double.valueOf(latitude) - 0.006, Double.valueOf(longitude) + 0.003)).build();
        }
        else {
            bounds = null;
        }
        // Vehicle searches skip the bounds and center on the current location at zoom 10.
        if (vehicleSearch) {
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Double.valueOf(currentLatitude), Double.valueOf(currentLongitude)), 10.0F));
            map.addMarker(new MarkerOptions().title("Current Location").position(new LatLng(Double.valueOf(currentLatitude), Double.valueOf(currentLongitude))));
        } else if (serviceStations.size() != 0) {

            int width = getResources().getDisplayMetrics().widthPixels;
            int w = mapView.getMeasuredWidth();

            int height = getResources().getDisplayMetrics().heightPixels;
            int h = mapView.getMeasuredHeight();

            Log.d("Padding", String.valueOf((int) (width * 0.3)));

            // View-all: up to ten suppliers are shown at zoom 8.5 around the user. With more, the
            // bounds are fitted into a square as wide as the screen, with padding of 20% of the
            // width when the first supplier is within 0.5 and 12% otherwise. Example: a screen
            // 1080 pixels wide gives a padding of 216 or 129.
            if (!fuelMode && !repairMode) {
                if (serviceStations.size() <= 10) {
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Double.valueOf(currentLatitude), Double.valueOf(currentLongitude)), 8.5F));
                    map.addMarker(new MarkerOptions().title("Current Location").position(new LatLng(Double.valueOf(currentLatitude), Double.valueOf(currentLongitude))));
                }
                else if (Double.valueOf(serviceStations.get(0).getDistance()) <= Double.valueOf("0.5")) {
                    // This marker sits at the same south-east offset that was added to the bounds.
                    map.addMarker(new MarkerOptions().title("Current Location").position(new LatLng(Double.valueOf(currentLatitude) - 0.006, Double.valueOf(currentLongitude) + 0.003)).visible(true));
                    int widths = getResources().getDisplayMetrics().widthPixels;
                    int heights = getResources().getDisplayMetrics().heightPixels;
                    CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, widths, widths, (int) (widths * 0.2));
                    map.moveCamera(cu);
                }
                else {
                    int widths = getResources().getDisplayMetrics().widthPixels;
                    int heights = getResources().getDisplayMetrics().heightPixels;
                    CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds, widths, widths, (int) (widths * 0.12));
                    map.moveCamera(cu);
                    map.addMarker(new MarkerOptions().title("Current Location").position(new LatLng(Double.valueOf(currentLatitude), Double.valueOf(currentLongitude))));
                }
            }
            else {
                // Fuel and repair: the bounds are first fitted into the map view's measured size
                // with 200 pixels of padding, and a later move may replace that. Five or fewer
                // suppliers center at zoom 10, north of the user by latitudeOffset; otherwise a
                // square fit with padding 50 when the first supplier is within 0.5, or 120.
                Log.d("zoom_level", String.valueOf(map.getCameraPosition().zoom));
                map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, w, h, 200));
                // Stops any camera animation still running, such as the one started by
                // onLocationReceived, so it does not continue past these moves.
                map.stopAnimation();

                if (serviceStations.size() <= 5) {
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Double.valueOf(currentLatitude) + latitudeOffset, Double.valueOf(currentLongitude)), 10.0F));
                    map.addMarker(new MarkerOptions().title("Current Location").position(new LatLng(Double.valueOf(currentLatitude), Double.valueOf(currentLongitude))));
                } else if (Double.valueOf(serviceStations.get(0).getDistance()) <= Double.valueOf("0.5")) {
                    map.addMarker(new MarkerOptions().title("Current Location").position(new LatLng(Double.valueOf(currentLatitude) - 0.006, Double.valueOf(currentLongitude) + 0.003)));
                    map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, w, w, 50));
                }
                else {
                    map.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds, w, w, 120));
                    map.addMarker(new MarkerOptions().position(new LatLng(Double.valueOf(currentLatitude), Double.valueOf(currentLongitude))));
                }
            }
        }
        else {
            // Empty list: zoom 8, centered north of the user by latitudeOffset, with a marker at
            // the user.
            map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Double.valueOf(currentLatitude) + latitudeOffset, Double.valueOf(currentLongitude)), 8.0F));
            map.addMarker(new MarkerOptions().title("Current Location").position(new LatLng(Double.valueOf(currentLatitude), Double.valueOf(currentLongitude))));
        }
    }

    /**
     * Takes the last known location and hands it to onLocationReceived. The callback built here is
     * registered by onLocationReceived only when that location is null; each update then calls
     * this method again, so the cycle runs until getLastLocation returns a fix and
     * onLocationReceived removes the updates. Without permission it asks for it instead.
     */
    private void requestLocation() {
        try {
            if (ActivityCompat.checkSelfPermission(getActivity().getBaseContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestLocationPermission();
            } else {

                locationClient = LocationServices.getFusedLocationProviderClient(getContext());
                locationCallback = new LocationCallback() {

                    @Override
                    public void onLocationResult(LocationResult locationResult) {
                        requestLocation();
                    }
                };

                locationClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>() {
                    @Override
                    public void onSuccess(Location location) {
                        onLocationReceived(location);
                    }
                });
            }
        } catch (Exception e) {
            // Any exception is printed, and the lookup stops there.
            e.printStackTrace();
        }
    }

    /*
     * Triggered when the last known location is received from the device.
     */
    private void onLocationReceived(Location loc) {

        if (loc != null) {
            // Stops the update cycle started further down, if there is one.
            locationClient.removeLocationUpdates(locationCallback);
            latitude = String.valueOf(loc.getLatitude());
            longitude = String.valueOf(loc.getLongitude());
            currentLatitude = String.valueOf(loc.getLatitude());
            currentLongitude = String.valueOf(loc.getLongitude());

            // Animates to the fix at zoomLevel with latitudeOffset added; fitMapBounds may move
            // the camera again once the suppliers arrive.
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(Double.valueOf(latitude) + latitudeOffset, Double.valueOf(longitude)), zoomLevel));
            // Must run before loadSuppliers, because it sets countryCode and postalCode, which the
            // request body and the sorting read.
            reverseGeocode();

            try {
                loadSuppliers();
            } catch (JSONException e) {
                Log.d("JsonEx:", e.toString());
            }
        } else {

            Log.d("no Location", screenTitle);
            if (ActivityCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && ActivityCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                requestLocationPermission();
            } else {
                // A null fix with permission granted registers for updates with a default
                // LocationRequest; the callback loops back through requestLocation.
                locationClient.requestLocationUpdates(new LocationRequest(), locationCallback, null);
            }
        }
    }

    /*
     * Translates the retrieved location into a location name.
     */
    private void reverseGeocode() {

        try {
            Geocoder geoCoder = new Geocoder(getContext(), Locale.getDefault());
            if (Geocoder.isPresent()) {
                List<Address> addresses = geoCoder.getFromLocation(Double.valueOf(latitude), Double.valueOf(longitude), 1);
                if (addresses != null && !addresses.isEmpty()) {
                    if (addresses.get(0).getLocality() != null) {
                        locationErrorMessage = (addresses.get(0).getLocality().equalsIgnoreCase("null") ? "" : addresses.get(0).getLocality()) + (addresses.get(0).getCountryName().equalsIgnoreCase("null") ? "" : ", " + addresses.get(0).getCountryName());
                        locationName = (addresses.get(0).getLocality().equalsIgnoreCase("null") ? "" : addresses.get(0).getLocality()) + (addresses.get(0).getCountryName().equalsIgnoreCase("null") ? "" : ", " + addresses.get(0).getCountryName());
                    }
                    if (locationName != null) {
                        org.greenrobot.eventbus.EventBus.getDefault().post(locationName);
                        searchText.setText(locationName);
                        placesFragment.setText(locationName);
                    }
                    postalCode = addresses.get(0).getPostalCode();
                    countryCode = addresses.get(0).getCountryCode();
                }
            }
        } catch (IOException e) {
            Log.d("IOEx", e.toString());
        }
    }

    /**
     * Adds the part of the address after its first comma to the place name. Example: the name
     * "Main St" and the address "100 Main St, Springfield, IL, USA" give "Main St Springfield, IL,
     * USA". An address with no comma is added whole, and a missing name keeps the previous
     * locationName as the start.
     */
    private void showPlaceName(Place place) {
        locationName = place.getName() != null && !place.getName().toString().equalsIgnoreCase("null") ? place.getName().toString() : locationName;
        locationName += place.getAddress() != null && !place.getAddress().toString().equalsIgnoreCase("null") ? (place.getAddress().toString().substring(place.getAddress().toString().indexOf(',') + 1, place.getAddress().toString().length())) : "";
        searchText.setText(locationName);
    }

    /*
     * Parses the location search response into the supplier lists.
     */
    private void parseSuppliersResponse(String response) throws JSONException {

        JSONObject json = new JSONObject(response);
        shellExcludedFlag = json.optString("shellExcluded");
        chevronFlag = json.optString("isChevron");
        JSONObject appointment = json.opt("showAppoinmentResponse").toString().equalsIgnoreCase("null") ? null : (JSONObject) json.opt("showAppoinmentResponse");
        if (appointment != null)
            setListReady(appointment.optBoolean("hasServiceCard"));

        // prohibitedSuppliers is not cleared here; loadSuppliers and loadMaintenanceSuppliers
        // clear it before their requests.
        allSuppliers.clear();
        supplierResults.clear();

        JSONArray maintenanceLocations = json.optJSONArray("maintenanceLocations").toString().equalsIgnoreCase("null") ? null : json.optJSONArray("maintenanceLocations");
        JSONArray fuelLocations = json.opt("fuelLocations").toString().equalsIgnoreCase("null") ? null : (JSONArray) json.opt("fuelLocations");
        JSONArray prohibitedLocations = json.opt("prohibitedLocations").toString().equalsIgnoreCase("null") ? null : (JSONArray) json.opt("prohibitedLocations");
        String findServiceFlag = findServiceType;

        if (initialLoad) {
            initialLoad = false;
            if (fuelLocations != null) {
                parseFuelStations(fuelLocations);
            }
            if (maintenanceLocations != null) {
                parseMaintenanceSuppliers(maintenanceLocations);
            }
        }
        else if (viewAllMode) {
            if (fuelLocations != null) {
                parseFuelStations(fuelLocations);
            }
            if (maintenanceLocations != null) {
                parseMaintenanceSuppliers(maintenanceLocations);
            }
            if (prohibitedLocations != null) {
                parseProhibitedSuppliers(prohibitedLocations);
            }
        }
        else if (fuelMode) {
            if (fuelLocations != null) {
                parseFuelStations(fuelLocations);
            }
        }
        else if (repairMode) {
            if (maintenanceLocations != null) {
                parseMaintenanceSuppliers(maintenanceLocations);
            }
            if (prohibitedLocations != null) {
                parseProhibitedSuppliers(prohibitedLocations);
            }
        }
        else if (findServiceFlag.equalsIgnoreCase("FindFuel")) {
            if (fuelLocations != null) {
                parseFuelStations(fuelLocations);
            }
        } else if (findServiceType.equalsIgnoreCase("MaintanceTab")) {
            if (maintenanceLocations != null) {
                parseMaintenanceSuppliers(maintenanceLocations);
            }
        } else if (findServiceType.equalsIgnoreCase("FindRepair")) {
            if (maintenanceLocations != null) {
                parseMaintenanceSuppliers(maintenanceLocations);
                // A FindRepair response that reaches this fallback puts the screen into repair
                // mode, and the prohibited array is read only when a maintenance array came back.
                repairMode = true;
                if (prohibitedLocations != null) {
                    parseProhibitedSuppliers(prohibitedLocations);
                }
            }
        } else {
            if (fuelLocations != null) {
                parseFuelStations(fuelLocations);
            }
            if (maintenanceLocations != null) {
                parseMaintenanceSuppliers(maintenanceLocations);
            }
        }
    }

    /**
     * Builds a ServiceStation for each prohibited dealer and adds it only to prohibitedSuppliers.
     * The fields go into setters under other names, the same layout as in
     * parseMaintenanceSuppliers: coordinates in website and hours, miles in distance, kilometers
     * in rating, and the address parts shifted into city, state, zip and country.
     * distanceFromLocation is required; a missing one throws and ends the parse.
     */
    private void parseProhibitedSuppliers(JSONArray suppliers) throws JSONException {
        for (int i = 0; i < suppliers.length(); i++) {
            JSONObject supplier = suppliers.getJSONObject(i);
            final ServiceStation serviceStation = new ServiceStation(false);
            serviceStation.setCategory(supplier.optString("dlrId"));
            serviceStation.setStreet(supplier.optString("dlrNam"));
            // An address line holding a literal "null" becomes empty, and the two lines are joined
            // with a space.
            serviceStation.setCity((supplier.optString("dlrAddr1").equalsIgnoreCase("null") ? "" : supplier.optString("dlrAddr1")) + " " + (supplier.optString("dlrAddr2").equalsIgnoreCase("null") ? "" : supplier.optString("dlrAddr2")));
            serviceStation.setState(supplier.optString("dlrCity"));
            serviceStation.setZip(supplier.optString("dlrSt"));
            serviceStation.setCountry(supplier.optString("dlrZip"));
            serviceStation.setPhone(supplier.optString("dlrPhone"));
            JSONObject distance = supplier.getJSONObject("distanceFromLocation");
            if (distance != null) {
                serviceStation.setDistance(distance.optString("valueInMile"));
                serviceStation.setRating(distance.optString("valueInKilometer"));
            }
            serviceStation.setAmenities(supplier.optString("typesServiced"));
            serviceStation.setNotes(supplier.optString("nntlAcctSplrNm"));
            serviceStation.setWebsite(supplier.optString(latitudeKey));
            serviceStation.setHours(supplier.optString(longitudeKey));
            serviceStation.setDescription(supplier.optString("supplierType"));
            serviceStation.setServices(supplier.optString("serviceType"));
            serviceStation.setSelected(Boolean.valueOf(supplier.optString("preferred")));
            // The prohibited flag is stored through setOpen.
            serviceStation.setOpen(Boolean.valueOf(supplier.optString("prohibited")));
            serviceStation.setBrand(supplier.optString("bigLogoUrl"));
            serviceStation.setOwner(supplier.optString(""));

            if (!serviceStation.getOwner().equals("") && serviceStation.getOwner() != null
                    && !serviceStation.getOwner().equalsIgnoreCase("null")) {
                // The logo loads in the background; when it arrives it is cached on the station,
                // and the list refreshes if argNumber is 1.
                new RequestHelper("find_services").loadImage(serviceStation.getOwner(), new BitmapLoadListener() {
                    @Override
                    public void onBitmapReady(Bitmap bitmap) {
                        try {
                            serviceStation.setBitmap(bitmap);
                            if (argNumber == 1) {
                                supplierAdapter.notifyDataSetChanged();
                            }
                        } catch (IndexOutOfBoundsException exception) {
                            Log.e("OnSuccessImage", exception.getMessage());
                        }
                    }

                    @Override
                    public void onBitmapFailed(String error) {
                        Log.d("Volley Image Err: ", error);
                    }
                });
            }

            serviceStation.setOpen24Hours(Boolean.parseBoolean(supplier.optString("appointmentOption")));
            serviceStation.setRegion(supplier.optString("syncDate"));
            serviceStation.setPostalCode(supplier.optString("spinSupplierId"));
            serviceStation.setCountryCode(supplier.optString("vndrPhhNo"));
            serviceStation.setImageUrl(supplier.optString("vendorLocationId"));
            serviceStation.setThumbnailUrl(supplier.optString("vendorStoreNo"));
            serviceStation.setIconUrl(supplier.optString("privacyPolicyUrl"));
            prohibitedSuppliers.add(serviceStation);
        }
    }

    /**
     * Uses the same field layout as parseProhibitedSuppliers, with the logo taken from
     * smallLogoUrl. Each station is added to allSuppliers and maintenanceSuppliers, and
     * supplierResults is pointed at allSuppliers, so from then on both names refer to one list.
     */
    private void parseMaintenanceSuppliers(JSONArray suppliers) throws JSONException {
        for (int i = 0; i < suppliers.length(); i++) {
            JSONObject supplier = suppliers.getJSONObject(i);
            final ServiceStation serviceStation = new ServiceStation(false);
            serviceStation.setCategory(supplier.optString("dlrId"));
            serviceStation.setStreet(supplier.optString("dlrNam"));
            serviceStation.setCity((supplier.optString("dlrAddr1").equalsIgnoreCase("null") ? "" : supplier.optString("dlrAddr1")) + " " + (supplier.optString("dlrAddr2").equalsIgnoreCase("null") ? "" : supplier.optString("dlrAddr2")));
            serviceStation.setState(supplier.optString("dlrCity"));
            serviceStation.setZip(supplier.optString("dlrSt"));
            serviceStation.setCountry(supplier.optString("dlrZip"));
            serviceStation.setPhone(supplier.optString("dlrPhone"));
            serviceStation.setAmenities(supplier.optString("typesServiced"));
            serviceStation.setNotes(supplier.optString("nntlAcctSplrNm"));
            serviceStation.setWebsite(supplier.optString(latitudeKey));
            serviceStation.setHours(supplier.optString(longitudeKey));
            serviceStation.setDescription(supplier.optString("supplierType"));
            serviceStation.setServices(supplier.optString("serviceType"));
            serviceStation.setSelected(Boolean.valueOf(supplier.optString("preferred")));
            serviceStation.setBrand(supplier.optString("bigLogoUrl"));
            // The owner field decides how addSupplierMarker and loadSupplierImages draw this
            // station's marker.
            serviceStation.setOwner(supplier.optString("smallLogoUrl"));

            JSONObject distance = supplier.getJSONObject("distanceFromLocation");
            if (distance != null) {
                serviceStation.setDistance(distance.optString("valueInMile"));
                serviceStation.setRating(distance.optString("valueInKilometer"));
            }

            if (!serviceStation.getOwner().equals("") && serviceStation.getOwner() != null
                    && !serviceStation.getOwner().equalsIgnoreCase("null")) {
                new RequestHelper("find_services").loadImage(serviceStation.getOwner(), new BitmapLoadListener() {
                    @Override
                    public void onBitmapReady(Bitmap bitmap) {
                        try {
                            serviceStation.setBitmap(bitmap);
                            if (argNumber == 1) {
                                supplierAdapter.notifyDataSetChanged();
                            }
                        } catch (IndexOutOfBoundsException exception) {
                            Log.e("OnSuccessImage", exception.getMessage());
                        }
                    }

                    @Override
                    public void onBitmapFailed(String error) {
                        Log.d("Volley Image Err: ", error);
                    }
                });
            }

            serviceStation.setOpen24Hours(Boolean.parseBoolean(supplier.optString("appointmentOption")));
            serviceStation.setRegion(supplier.optString("syncDate"));
            serviceStation.setPostalCode(supplier.optString("spinSupplierId"));
            serviceStation.setCountryCode(supplier.optString("vndrPhhNo"));
            serviceStation.setImageUrl(supplier.optString("vendorLocationId"));
            serviceStation.setThumbnailUrl(supplier.optString("vendorStoreNo"));
            serviceStation.setIconUrl(supplier.optString("privacyPolicyUrl"));
            allSuppliers.add(serviceStation);
            maintenanceSuppliers.add(serviceStation);
            supplierResults = allSuppliers;
            for (int j = 0; j < allSuppliers.size(); j++) {
                allSuppliers.size();
            }
        }
    }

    /**
     * Builds one fuel station per entry, with its brand list and price list, and adds it to
     * fuelStations and allSuppliers; supplierResults is then pointed at allSuppliers, even when
     * the array is empty. lowPrice, brands, fuelPrices and distanceFromLocation are read with the
     * throwing getters, so a station missing any of them stops the parse.
     */
    private void parseFuelStations(JSONArray stations) throws JSONException {
        for (int i = 0; i < stations.length(); i++) {
            JSONObject fuelStation = stations.getJSONObject(i);
            ServiceStation serviceStation = new ServiceStation(true);
            serviceStation.setStreet(fuelStation.optString("name"));
            serviceStation.setTitle(fuelStation.optString("isFuel"));
            serviceStation.setCity(fuelStation.optString("streetAddress"));
            serviceStation.setState(fuelStation.optString("city"));
            serviceStation.setZip(fuelStation.optString("stateProvince"));
            serviceStation.setCountry(fuelStation.optString(postalCodeKey));
            serviceStation.setPhone(fuelStation.optString("phoneNumber"));
            // Coordinates go to hours (longitude) and website (latitude), the same slots that the
            // maintenance parsers use.
            serviceStation.setHours(fuelStation.optString(longitudeKey));
            serviceStation.setWebsite(fuelStation.optString(latitudeKey));
            serviceStation.setServices(fuelStation.optString("serviceTypes"));
            serviceStation.setLastUpdated(fuelStation.optString("website"));
            serviceStation.setTimestamp(fuelStation.optString("open"));
            serviceStation.setNote(fuelStation.optString("hours"));
            serviceStation.setOwner(fuelStation.optString("smallLogoUrl"));
            serviceStation.setSponsored(fuelStation.optInt("wexStationFlag"));
            serviceStation.setName(fuelStation.optString("updatedDate"));
            serviceStation.setVerified(Boolean.valueOf(fuelStation.getString("lowPrice")));
            // lowPrice sets both flags; getPremium later picks the green style of the price
            // marker.
            serviceStation.setPremium(Boolean.valueOf(fuelStation.getString("lowPrice")));
            JSONObject distance = fuelStation.getJSONObject("distanceFromLocation");
            if (distance != null) {
                serviceStation.setDistance(distance.optString("valueInMile"));
                serviceStation.setRating(distance.optString("valueInKilometer"));
            }

            List<FuelPrice> fuelPrices = new ArrayList<>();
            JSONArray brandName = fuelStation.getJSONArray("brands");
            brands = new ArrayList<>();
            for (int l = 0; l < brandName.length(); l++) {
                brands.add(brandName.optString(l));
            }
            serviceStation.setFeatures(brands);
            JSONArray fuelPricesJson = fuelStation.getJSONArray("fuelPrices");
            // Order matters here: the markers show the first price in this list.
            for (int j = 0; j < fuelPricesJson.length(); j++) {
                FuelPrice fuelPrice = new FuelPrice();
                JSONObject fuelPriceJson = fuelPricesJson.getJSONObject(j);
                fuelPrice.setFuelType(fuelPriceJson.optString("type"));
                fuelPrice.setLabel(fuelPriceJson.optString("date"));
                fuelPrice.setPrice(fuelPriceJson.optString("price"));
                fuelPrice.setSubtitle(fuelPriceJson.optString("time"));
                fuelPrices.add(fuelPrice);
            }
            serviceStation.setFuelPrices(fuelPrices);
            fuelStations.add(serviceStation);
            allSuppliers.add(serviceStation);
            mapTabView.getVisibility();
        }
        for (int i = 0; i < allSuppliers.size(); i++) {
            allSuppliers.size();
        }
        supplierResults = allSuppliers;
    }

    /*
     * Preloads the logo images of the suppliers and puts them on the map.
     */
    private void loadSupplierImages() {

        for (int i = 0; i < supplierResults.size(); i++) {
            supplierResults.get(i).getOwner();
            if (!supplierResults.get(i).getOwner().equalsIgnoreCase(null) && supplierResults.get(i).getOwner() != null && !supplierResults.get(i).getOwner().equalsIgnoreCase("null")) {
                new RequestHelper("find_services").loadIndexedImage(i, supplierResults.get(i).getOwner(), new ImageLoadListener() {
                    @Override
                    public void onImageLoaded(Bitmap response, int index) {
                        if (response != null) {
                            try {
                                addLogoMarker(response, index);
                                if (supplierResults.get(index) != null) {
                                    supplierResults.get(index).setBitmap(response);
                                }
                                supplierAdapter.notifyDataSetChanged();
                            } catch (IndexOutOfBoundsException exception) {
                                Log.e("OnsuccessImage", exception.getMessage());
                            }
                        }
                    }

                    @Override
                    public void onImageFailed(String error) {
                        Log.d("Volley Image Err: ", error);
                    }
                });
            }
        }
    }

    /**
     * Asks only when both fine and coarse location are denied.
     */
    public void requestLocationPermission() {
        if (ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(getActivity(), android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // The fragment's own request, so the result arrives in onRequestPermissionsResult with
            // code 99.
            requestPermissions(
                    new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION},
                    permissionRequestCode);
        }
    }

    /**
     * Only the first result, fine location, is checked. A grant starts the lookup again; a denial
     * shows a dialog whose button asks again, and this repeats for as long as the user keeps
     * denying.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] grantPermissions, int[] grantResults) {
        if (requestCode == permissionRequestCode) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Log.d("permission granted", "permission Request");
                requestLocation();
            } else {
                DialogHelper.showSimpleDialog(getContext(), getResources().getString(R.string.app_name), "Please provide location access ", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        requestLocationPermission();
                    }
                });
            }
        }
    }

    /**
     * The hasServiceCard value from the last response.
     */
    public boolean isListReady() {
        return listReady;
    }

    public void setListReady(boolean listReady) {
        this.listReady = listReady;
    }

    /**
     * Keeps the host as activityListener only when it implements NotificationListener; otherwise
     * the fragment runs without one and only logs.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof NotificationListener) {
            activityListener = (NotificationListener) context;
        } else {
            Log.d("onAttach: ", " must implement OnFragmentInteractionListener");
        }
    }

    /**
     * For the flows opened from a vehicle screen, sets the title and host state back to "Vehicle",
     * then drops the listener and hides the keyboard.
     */
    @Override
    public void onDetach() {
        if (titleBarMode && ((AppCompatActivity) getActivity()).getSupportActionBar() != null) {
            Objects.requireNonNull(((AppCompatActivity) getActivity()).getSupportActionBar()).setTitle("Vehicle");
        }
        if (preventiveMode && vehicleSearch && !guestMode) {
            activityListener.updateState("Vehicle", false);
        }
        super.onDetach();
        activityListener = null;

        hideKeyboard(getActivity());
    }

    /**
     * Cancels the outstanding requests tagged "find_services", which are the supplier lists and
     * the logos; the vehicle-type request uses another tag and is not covered.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ((XFDApplication) getActivity().getApplication()).getAppState().setActive(false);
        XFDApplication.getInstance().cancelPendingRequests("find_services");
    }

    /*
     * Reloads the suppliers list when the user selects a new location.
     */
    public void applyPlace(Place place) {
        currentLatitude = String.valueOf(place.getLatLng().latitude);
        currentLongitude = String.valueOf(place.getLatLng().longitude);
        latitude = String.valueOf(place.getLatLng().latitude);
        longitude = String.valueOf(place.getLatLng().longitude);

        try {
            // A failed lookup is logged and keeps the previous country and postal code.
            List<Address> addresses = new Geocoder(getContext(), Locale.getDefault()).getFromLocation(Double.valueOf(latitude), Double.valueOf(longitude), 1);
            countryCode = addresses.get(0).getCountryCode();
            postalCode = addresses.get(0).getPostalCode();
        } catch (IOException e) {
            Log.d("IOEx", e.toString());
        }
        try {
            loadSuppliers();
        } catch (JSONException e) {
            Log.d("JsonEx:", e.toString());
        }
        showPlaceName(place);
    }

    @SuppressLint("SetTextI18n")
    private Bitmap createGreenMarkerBitmap(String title, boolean isPreferred) {
        Bitmap markerBitmap = null;
        View customMarkerView = ((LayoutInflater) Objects.requireNonNull(getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE))).inflate(R.layout.custom_marker_green, null);
        if (customMarkerView != null) {
            final TextView markerText = customMarkerView.findViewById(R.id.custom_marker_text);

            markerText.setText("$" + title);
            if (isPreferred) {
                markerText.setTextColor(getResources().getColor(R.color.primary_green));
                markerText.setBackground(getResources().getDrawable(R.drawable.marker_background_green));
            }

            customMarkerView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            customMarkerView.layout(0, 0, customMarkerView.getMeasuredWidth(), customMarkerView.getMeasuredHeight());
            customMarkerView.buildDrawingCache();
            markerBitmap = Bitmap.createBitmap(customMarkerView.getMeasuredWidth(), customMarkerView.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(markerBitmap);
            canvas.drawColor(Color.WHITE, PorterDuff.Mode.SRC_IN);
            Drawable drawable = customMarkerView.getBackground();
            if (drawable != null) {
                drawable.draw(canvas);
            }
            customMarkerView.draw(canvas);
        }
        return markerBitmap;
    }

    /**
     * Maps dialect code "3" to French, "5" to Spanish and anything else to English, sets the
     * default locale and updates the activity's resources, so later getString calls return that
     * language. In guest mode the locale stays as it is.
     */
    private void applyLocale() {

        if (!guestMode) {
            SharedPreferences sharedPref = getActivity().getSharedPreferences("com.element.xceleratedrivers.sharedprefs", Context.MODE_PRIVATE);
            String dialectCode = sharedPref.getString("phhDialectCd", "");
            if (dialectCode.equalsIgnoreCase("3")) {
                languageCode = "fr";
                languageName = "French";
            }
            else if (dialectCode.equalsIgnoreCase("5")) {
                languageCode = "es";
                languageName = "Spanish";
            }
            else {
                languageCode = "en";
                languageName = "English";
            }

            myLocale = new Locale(languageCode);
            Locale.setDefault(myLocale);
            appConfig = new Configuration();
            appConfig.locale = myLocale;
            getActivity().getResources().updateConfiguration(appConfig, getActivity().getResources().getDisplayMetrics());
        }
    }

    /*
     * Triggered when the user selects a new location.
     */
    @Override
    public void onPlaceSelected(Place place) {
        // A distance sort in repair mode goes back to preferred. The place goes to the host
        // through activityListener; this method sends no request, and the fields show the old
        // locationName until applyPlace replaces it.
        if (repairMode && sortBy.equalsIgnoreCase("distance")) {
            sortBy = "preferred";
            sortSpinner.setSelection(0);
        }
        activityListener.onPlaceSelected(place);
        autocompleteLayout.setVisibility(View.VISIBLE);
        searchLayout.setVisibility(View.VISIBLE);
        searchText.setText(locationName);
        placesFragment.setText(locationName);
    }

    /**
     * Autocomplete errors are ignored.
     */
    @Override
    public void onError(Status status) {
    }

    /*
     * Creates the popup with the sort options.
     */
    public PopupWindow createSortPopup() {

        PopupWindow popupWindow = new PopupWindow(getContext());
        ListView listView = new ListView(getActivity());
        listView.setAdapter(createSortAdapter(sortOptions));
        listView.setDivider(getResources().getDrawable(R.color.text_color_white));
        listView.setPadding(3, 3, 3, 3);

        // Focusable with a background drawable set, so a tap outside or Back dismisses it; its
        // size is fixed at 250 by 600 pixels.
        popupWindow.setFocusable(true);
        popupWindow.setWidth(250);
        popupWindow.setHeight(600);
        popupWindow.setBackgroundDrawable(new ColorDrawable(0));
        popupWindow.setContentView(listView);

        return popupWindow;
    }

    /*
     * Creates the adapter for the sort options popup.
     */
    private ArrayAdapter<String> createSortAdapter(String[] strings) {
        // Builds a fresh TextView for every row instead of reusing convertView. A tap copies the
        // row's text into selectedSortOption and the sort label and closes the popup; it does not
        // change sortBy, which only the spinner sets.
        return new ArrayAdapter<String>(getContext(), android.R.layout.simple_list_item_1, strings) {

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                final String item = getItem(position);

                final TextView tv = new TextView(getActivity());
                tv.setText(item);
                tv.setTextSize(15.0F);
                tv.setPadding(5, 5, 5, 5);
                tv.setTextColor(getResources().getColor(R.color.color_black));

                tv.setBackground(getResources().getDrawable(R.color.text_color_white));
                tv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        selectedSortOption = ((TextView) v).getText().toString();
                        sortOptionText.setText(selectedSortOption);
                        sortPopup.dismiss();
                    }
                });

                // Greys the row on touch and returns false, so the tap still reaches the click
                // listener.
                tv.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View view, MotionEvent event) {
                        tv.setBackgroundColor(getResources().getColor(R.color.gray1));
                        return false;
                    }
                });

                return tv;
            }
        };
    }

    /**
     * Adds the fragment over the base frame without removing this one and puts the change on the
     * back stack, so Back returns here; the action bar is hidden for the new screen.
     */
    private void showFragment(Fragment fragment) {
        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        for (Fragment findServicesFragment : fragmentManager.getFragments()) {
            boolean isFindServices = findServicesFragment instanceof FindServicesFragment;
        }
        fragmentTransaction.add(R.id.activity_base_frame_for_fragments, fragment);
        fragmentTransaction.addToBackStack((String) null);
        fragmentTransaction.commit();
        ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
    }

    /**
     * Position 0 reloads only after a distance sort has happened, which keeps the spinner's first
     * report from sending a request; position 1 reloads every time. Both set sortBy, which the
     * request bodies send as maintenanceSortBy.
     */
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        switch (position) {
            case 0:
                sortBy = "preferred";
                sortSpinner.setSelection(0);
                if (distanceSortActive) {
                    try {
                        loadSuppliers();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                break;
            case 1:
                sortBy = "distance";
                sortSpinner.setSelection(1);
                distanceSortActive = true;
                try {
                    loadSuppliers();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }

    @Override
    public void onDrawerSlide(View drawerView, float slideOffset) {
    }

    @Override
    public void onDrawerOpened(View drawerView) {
    }

    /**
     * After Done or Reset the applied filters are redrawn and recounted: restoreFilterUi for fuel
     * and view-all, updateFilterCounts for repair. A close without either throws away the drawer's
     * edits; for repair it also clears the applied repair filters, so the next request uses the
     * defaults. filterAction is not cleared here, so later closes keep taking the first path until
     * a tab click resets it.
     */
    @Override
    public void onDrawerClosed(View drawerView) {
        if (filterAction.equalsIgnoreCase("FilterApply")) {
            if (fuelMode) {
                restoreFilterUi();
            } else if (repairMode) {
                updateFilterCounts();
            } else if (viewAllMode) {
                restoreFilterUi();
            }
        }
        else if (repairMode) {
            dealerClickState = 0;
            clearRepairFilters();
            restoreRepairFilters();
            if (!guestMode) {
                // The logged-in repair default is shown as 2.
                totalFilterCount = 2;
                filtersText.setText(getResources().getString(R.string.txt_fiters) + " (" + totalFilterCount + ")");
            }
            else {
                totalFilterCount = 0;
                filtersText.setText(getResources().getString(R.string.txt_fiters));
            }
        }
        else if (fuelMode) {
            dateFilterLabel = "";
            resetFuelFilters();
            restoreFuelFilters();
            totalFilterCount = 1;
            filtersText.setText(getResources().getString(R.string.txt_fiters) + " (" + totalFilterCount + ")");
        }
        else if (viewAllMode) {
            dateFilterLabel = "";
            resetFuelFilters();
            restoreFuelFilters();
            clearRepairFilters();
            restoreRepairFilters();
            // These labels are first set with the old counts and then again with the counts
            // recomputed below.
            filtersText.setText(getResources().getString(R.string.txt_fiters) + " (" + totalFilterCount + ")");
            fuelCountText.setText(getResources().getString(R.string.txt_fuel112) + " (" + fuelFilterCount + ")");
            if (guestMode) {
                fuelFilterCount = 1;
                repairFilterCount = 0;
                totalFilterCount = 1;
                repairCountText.setText(getResources().getString(R.string.repair_shops));
                filtersText.setText(getResources().getString(R.string.txt_fiters) + " (" + totalFilterCount + ")");
                fuelCountText.setText(getResources().getString(R.string.txt_fuel112) + " (" + fuelFilterCount + ")");
            }
            else {
                fuelFilterCount = 1;
                ArrayList<String> vehicleCodes = vehicleClassCodes;
                repairFilterCount = new HashSet<>(vehicleCodes).size() + 1;
                totalFilterCount = fuelFilterCount + repairFilterCount;
                repairCountText.setText(getResources().getString(R.string.repair_shops) + " (" + repairFilterCount + ")");
                filtersText.setText(getResources().getString(R.string.txt_fiters) + " (" + totalFilterCount + ")");
                fuelCountText.setText(getResources().getString(R.string.txt_fuel112) + " (" + fuelFilterCount + ")");
            }
        }
    }

    @Override
    public void onDrawerStateChanged(int newState) {
    }

    /**
     * The dealer and national-account rows act as one choice: tapping either checks it and
     * unchecks the other. The first tap on either adds one to the total and repair counts and sets
     * dealerClickState; later taps on either row add nothing until a reset sets it back to 0.
     * Example: total 3, a dealer tap gives 4, then a national tap keeps 4.
     */
    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.dealer_relativelayout) {
            dealerTick.isChecked();
            nationalTick.setChecked(false);
            dealerTick.setChecked(true);
            if (dealerClickState != 1) {
                dealerClickState = 1;
                totalFilterCount++;
                repairFilterCount++;
                if (totalFilterCount == 0)
                    filtersText.setText(getResources().getString(R.string.txt_fiters));
                else
                    filtersText.setText(getResources().getString(R.string.txt_fiters) + " (" + totalFilterCount + ")");
                if (viewAllMode) {
                    repairCountText.setText(getResources().getString(R.string.repair_shops) + " (" + repairFilterCount + ")");
                }
            }
        } else if (id == R.id.nationalaccounts_relativelayout) {
            nationalTick.isChecked();
            dealerTick.setChecked(false);
            nationalTick.setChecked(true);
            if (dealerClickState != 1) {
                totalFilterCount++;
                repairFilterCount++;
                // Only the national row sets dealerSelected.
                dealerSelected = true;
                dealerClickState = 1;
                if (totalFilterCount == 0)
                    filtersText.setText(getResources().getString(R.string.txt_fiters));
                else
                    filtersText.setText(getResources().getString(R.string.txt_fiters) + " (" + totalFilterCount + ")");
                if (viewAllMode) {
                    repairCountText.setText(getResources().getString(R.string.repair_shops) + " (" + repairFilterCount + ")");
                }
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
    }

    /*
     * Formats the typed digits as a price with two decimals.
     */
    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        try {
            // The watcher is removed while the field is rewritten, because setText would otherwise
            // call this method again; it is added back at the end, also after an error.
            priceEdit.removeTextChangedListener(this);

            // Up to three leading zeros are dropped from the digits, and the last two digits
            // become cents. Typing 3, 5, 9 gives 0.03; then 0.035 gives the digits 0035, stripped
            // to 35 and shown as 0.35; then 0.359 gives 0359, stripped to 359 and shown as 3.59. A
            // fourth digit leaves two digits before the point (3599 becomes 35.99) and hides the
            // keyboard; five or more digits are shown without a point.
            String originalString = priceEdit.getText().toString().replaceAll("[^0-9]", "");

            if (originalString != null && !originalString.equals("")) {
                if (originalString.startsWith("0")) {
                    originalString = originalString.substring(1, originalString.length());
                }
                if (originalString.startsWith("0")) {
                    originalString = originalString.substring(1, originalString.length());
                }
                if (originalString.startsWith("0")) {
                    originalString = originalString.substring(1, originalString.length());
                }
                if (originalString.length() == 1) {
                    originalString = "0.0" + originalString;
                } else if (originalString.length() == 2) {
                    originalString = "0." + originalString;
                } else if (originalString.length() == 3) {
                    originalString = originalString.substring(0, 1) + "." + originalString.substring(1, 3);
                } else if (originalString.length() == 4) {
                    originalString = originalString.substring(0, 2) + "." + originalString.substring(2, 4);
                    hideKeyboard(getActivity());
                }
                priceEdit.setText(originalString);
                // The first non-empty formatted value is counted once; priceFilterActive stops
                // later digits from counting again.
                if (!priceFilterActive) {
                    totalFilterCount++;
                    fuelFilterCount++;
                    filtersText.setText(getResources().getString(R.string.txt_fiters) + " (" + totalFilterCount + ")");
                    if (viewAllMode) {
                        fuelCountText.setText(getResources().getString(R.string.txt_fuel112) + " (" + fuelFilterCount + ")");
                    }
                    priceFilterActive = true;
                }
                // Reached only for digits that strip down to nothing, such as "0.0". If the flag
                // was false, the increment above is undone for a net change of zero; if it was
                // already true, the price filter stops being counted. Clearing the field
                // completely skips this whole block, so the counts stay as they were.
                if (priceFilterActive && originalString.equalsIgnoreCase("")) {
                    priceFilterActive = false;
                    totalFilterCount--;
                    if (totalFilterCount == 0) {
                        filtersText.setText(getResources().getString(R.string.txt_fiters));
                    } else {
                        filtersText.setText(getResources().getString(R.string.txt_fiters) + " (" + totalFilterCount + ")");
                    }
                    fuelFilterCount--;
                    if (viewAllMode) {
                        fuelCountText.setText(getResources().getString(R.string.txt_fuel112) + " (" + fuelFilterCount + ")");
                    }
                }
            }
            priceEdit.addTextChangedListener(this);
            // Keeps the caret after the last character.
            priceEdit.setSelection(priceEdit.getText().toString().length());
        }
        catch (Exception e) {
            priceEdit.addTextChangedListener(this);
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {
    }

    /**
     * Builds the rows only when the list is empty, creates the adapter once, and attaches the
     * layout manager and adapter every time so the rows redraw from the current list.
     */
    private void refreshVehicleList() {
        if (vehicleTypesList.isEmpty()) {
            String[] types = vehicleTypes;
            for (String s : types) {
                addVehicleType(s);
            }
        }

        if (vehicleTypeAdapter == null)
            vehicleTypeAdapter = new FilterAdapter(vehicleTypesList, getActivity());
        vehicleServicedList.setLayoutManager(vehicleLayoutManager);
        vehicleServicedList.setAdapter(vehicleTypeAdapter);
    }

    /**
     * A label that matches the localized name of any fleet vehicle code gets the four-argument
     * ServiceCategory with all flags true, and any other label gets the one-argument form. The "my
     * vehicle" row is added only for a logged-in user, with its third flag false. Errors are
     * logged and the row is skipped.
     */
    private void addVehicleType(String name) {
        try {
            boolean isMyVehicle = name.equalsIgnoreCase(getResources().getString(R.string.my_vehicle));
            boolean found = false;
            if (!isMyVehicle) {
                for (String code : vehicleClassCodes) {
                    if (FleetCodeMapper.getLocalizedName(code, getContext()).equalsIgnoreCase(name)) {
                        vehicleTypesList.add(new ServiceCategory(name, true, true, true));
                        found = true;
                        break;
                    }
                }
                if (!found) {
                    vehicleTypesList.add(new ServiceCategory(name));
                }
                return;
            }
            if (!guestMode) {
                vehicleTypesList.add(new ServiceCategory(name, true, false, true));
            }
        } catch (Exception e) {
            Log.e("Error", e.getMessage());
        }
    }

    /**
     * Same pattern as refreshVehicleList, for the repair rows.
     */
    private void refreshRepairList() {
        if (repairTypesList.isEmpty()) {
            for (String s : repairTypeLabels) {
                repairTypesList.add(new ServiceOption(s));
            }
        }

        if (repairTypeAdapter == null)
            repairTypeAdapter = new FuelCheckAdapter(repairTypesList);
        serviceAvailableList.setAdapter(repairTypeAdapter);
        serviceAvailableList.setLayoutManager(repairLayoutManager);
    }

    /**
     * Loads the fleet's vehicle types from the server.
     */
    private void loadVehicleTypes() throws JSONException {
        RequestHelper vehicleTypeRequester = new RequestHelper("get_vehicle_type");
        ProgressDialogHelper.getInstance().show(getContext());
        // The success path clears the codes and the rows before parsing, so a repeated response
        // does not add them twice; parseVehicleTypes closes the progress dialog.
        vehicleTypeRequester.requestJsonArray(1, "https://api.fleet-driver.example/v2.0/service/data/vehicle/getVehicleType", buildVehicleTypeBody(), buildVehicleHeaders(), new ResponseCallback() {
            @Override
            public void onSuccess(String result) {
                try {
                    vehicleClassCodes.clear();
                    Log.e("Resultcars", result);
                    vehicleTypesList.clear();
                    parseVehicleTypes(result);
                } catch (JSONException e) {
                    Log.d("JsonEx:", e.toString());
                }
            }

            @Override
            public void onErrorResponse(String result) {
                Log.d("GetVehicleTypes Err: ", result);
                ProgressDialogHelper.getInstance().dismiss();
            }

            @Override
            public void onBadResponse() {
                ProgressDialogHelper.getInstance().dismiss();
            }
        });
    }

    /**
     * The decrypted person id must parse as an integer; if decryption or parsing fails, the body
     * goes out with only the corporate code.
     */
    private JSONObject buildVehicleTypeBody() throws JSONException {
        JSONObject params = new JSONObject();
        params.put("corpCd", prefs.getString("corpCode", "corpCode"));
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                params.put("enterprisePsnId", Integer.valueOf(AesIvCipher.decryptString("", prefs.getString(AesIvCipher.encryptString("", "psnID"), "psnID"))));
            } else {
                params.put("enterprisePsnId", Integer.valueOf(AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES", "psnID"), "psnID"))));
            }
        } catch (Exception e) {
            Log.d("DecryptionEx:", e.toString());
        }
        return params;
    }

    /**
     * The same headers as buildStHeaders.
     */
    private HashMap<String, String> buildVehicleHeaders() {

        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("X-DEVICETYPE", "ANDROID");

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                headers.put("X-USER", AesIvCipher.decryptString("", prefs.getString(AesIvCipher.encryptString("", "login"), "login")));
                headers.put("X-AUTH-LT", AesIvCipher.decryptString("", prefs.getString(AesIvCipher.encryptString("", "ltToken"), "ltToken")));
                headers.put("X-AUTH-ST", AesIvCipher.decryptString("", prefs.getString(AesIvCipher.encryptString("", "stToken"), "")));
            }
            else {
                headers.put("X-USER", AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES", "login"), "login")));
                headers.put("X-AUTH-LT", AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES", "ltToken"), "ltToken")));
                headers.put("X-AUTH-ST", AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES", "stToken"), "")));
            }
        } catch (Exception e) {
            Log.d("DecryptionEx:", e.toString());
        }
        return headers;
    }

    /**
     * Parses the vehicle class codes returned by the server.
     */
    private void parseVehicleTypes(String result) throws JSONException {
        JSONArray types = new JSONArray(result);
        if (types.length() > 0) {
            for (int i = 0; i < types.length(); i++) {
                JSONObject type = types.getJSONObject(i);
                vehicleClassCodes.add(type.optString("prodClasCd"));
            }
        }
        // Rebuilds the vehicle rows now that the codes are known; the caller has emptied the row
        // list, so addVehicleType runs for every label.
        refreshVehicleList();
        ProgressDialogHelper.getInstance().dismiss();
        // Default counts: fuel 1, repair equal to the distinct codes plus one, and a total of
        // their sum. Example: the codes A, B, B give repair 3 and total 4. The guest branch gives
        // 1, 0 and 3.
        if (!guestMode) {
            fuelFilterCount = 1;
            ArrayList<String> vehicleCodes = vehicleClassCodes;
            repairFilterCount = new HashSet<>(vehicleCodes).size() + 1;
            totalFilterCount = fuelFilterCount + repairFilterCount;
        }
        else {
            repairFilterCount = 0;
            totalFilterCount = 3;
            fuelFilterCount = 1;
        }
        filtersText.setText(getResources().getString(R.string.txt_fiters) + " (" + totalFilterCount + ")");
        fuelCountText.setText(getResources().getString(R.string.txt_fuel112) + " (" + fuelFilterCount + ")");
        repairCountText.setText(getResources().getString(R.string.repair_shops) + " (" + repairFilterCount + ")");
    }

    /*
     * Restores the applied repair filters and recounts them.
     */
    private void updateFilterCounts() {
        dealerSelectedCount = 0;
        nationalSelectedCount = 0;
        // The pending ticks and each row's enabled flag hold the applied state; copying them back
        // undoes the edits made in the drawer since the last apply.
        dealerTick.setChecked(pendingDealerChecked);
        nationalTick.setChecked(pendingNationalChecked);
        for (int i = 0; i < repairTypesList.size(); i++) {
            repairTypesList.get(i).setSelected(repairTypesList.get(i).getEnabled());
        }
        for (int i = 0; i < vehicleTypesList.size(); i++) {
            vehicleTypesList.get(i).setSelected(vehicleTypesList.get(i).getEnabled());
        }
        repairTypeAdapter.notifyDataSetChanged();
        refreshVehicleList();

        int vehicleCount = 0;
        for (int j = 0; j < vehicleTypeAdapter.getItems().size(); j++) {
            if (vehicleTypeAdapter.getItems().get(j).getSelected())
                vehicleCount++;
        }
        int repairCount = 0;
        for (int j = 0; j < repairTypeAdapter.getItems().size(); j++) {
            if (repairTypeAdapter.getItems().get(j).getSelected())
                repairCount++;
        }

        if (pendingDealerChecked) {
            dealerTick.setChecked(true);
            dealerSelectedCount++;
        }
        if (pendingNationalChecked) {
            nationalTick.setChecked(true);
            nationalSelectedCount++;
        }
        if (repairMode) {
            fuelFilterCount = 0;
        }
        // Example: two vehicle rows, one repair row and the dealer tick give a repair count of 4;
        // with fuelFilterCount 2 in view-all mode the total is 6, while repair mode counts fuel as
        // 0 for a total of 4.
        int checkedCount = vehicleCount + repairCount;
        totalFilterCount = checkedCount + nationalSelectedCount + dealerSelectedCount + fuelFilterCount;
        repairFilterCount = checkedCount + nationalSelectedCount + dealerSelectedCount;
        if (totalFilterCount == 0) {
            filtersText.setText(getResources().getString(R.string.txt_fiters));
            if (viewAllMode) {
                repairCountText.setText(getResources().getString(R.string.repair_shops));
            }
        }
        else {
            filtersText.setText(getResources().getString(R.string.txt_fiters) + " (" + totalFilterCount + ")");
            if (viewAllMode) {
                if (repairFilterCount == 0) {
                    repairCountText.setText(getResources().getString(R.string.repair_shops));
                }
                else {
                    repairCountText.setText(getResources().getString(R.string.repair_shops) + " (" + repairFilterCount + ")");
                }
            }
        }
    }

    /**
     * Copies the ticks into the applied and pending fields, marks the current rows as applied, and
     * posts the maintenance request with those selections.
     */
    private void applyMaintenanceFilter() {
        dealerChecked = dealerTick.isChecked();
        nationalChecked = nationalTick.isChecked();
        pendingNationalChecked = nationalChecked;
        pendingDealerChecked = dealerChecked;
        dealerSelected = false;
        saveFilterSelections();
        try {
            loadMaintenanceSuppliers(buildMaintenanceFilterBody());
        } catch (JSONException e) {
            Log.d("JsonEx:", e.toString());
        }
    }

    /**
     * Holds only the filter codes and the corporate code; loadMaintenanceSuppliers adds location,
     * radius and the rest.
     */
    private JSONObject buildMaintenanceFilterBody() throws JSONException {
        JSONObject params = new JSONObject();
        params.put("supTypCdList", getSupplierTypeCodes());
        params.put("appName", "Native");
        params.put("svcTypCdList", getServiceTypeCodes());
        params.put("syncDate", "");
        params.put("vehTypCdList", getVehicleTypeCodes());
        params.put("corpCd", corpCode);
        return params;
    }

    /**
     * Turns the applied ticks into the supplier-type list: both give "DEA,NAT", dealer alone
     * "DEA,IND", national alone "NAT", and neither an empty string.
     */
    private String getSupplierTypeCodes() {
        if (dealerChecked && nationalChecked) {
            return "DEA,NAT";
        }
        if (dealerChecked) {
            return "DEA,IND";
        }
        if (nationalChecked) {
            return "NAT";
        }
        return "";
    }

    /**
     * Joins the codes of the checked repair rows with commas and drops the trailing comma, so
     * "X,Y," becomes "X,Y". A row counts only when its label maps to a code in the current
     * language; the code appended is then looked up from the label through getServiceCodeFromName.
     */
    private String getServiceTypeCodes() {
        StringBuilder resultList = new StringBuilder();
        for (ServiceOption item : repairTypeAdapter.getItems()) {
            if (item.getSelected() && !FleetCodeMapper.getServiceCodeFromLocalizedName(item.getLabel(), getContext()).equals("")) {
                resultList.append(FleetCodeMapper.getServiceCodeFromName(item.getLabel()));
                resultList.append(",");
            }
        }
        String supplierTypeCodesList = resultList.toString();
        return supplierTypeCodesList.endsWith(",") ? supplierTypeCodesList.substring(0, supplierTypeCodesList.length() - 1) : supplierTypeCodesList;
    }

    /**
     * The same joining for the checked vehicle rows, looking each label up in the current
     * language; rows whose label maps to no code are left out.
     */
    private String getVehicleTypeCodes() {
        StringBuilder resultList = new StringBuilder();
        for (int i = 0; i < vehicleTypeAdapter.getItems().size(); i++) {
            if (vehicleTypeAdapter.getItems().get(i).getSelected()
                    && !FleetCodeMapper.getCodeFromLocalizedName(vehicleTypeAdapter.getItems().get(i).getLabel(), getActivity()).equals("")) {
                resultList.append(FleetCodeMapper.getCodeFromLocalizedName(vehicleTypeAdapter.getItems().get(i).getLabel(), getActivity()));
                resultList.append(",");
            }
        }
        String vehicleTypeCodesList = resultList.toString();
        return vehicleTypeCodesList.endsWith(",") ? vehicleTypeCodesList.substring(0, vehicleTypeCodesList.length() - 1) : vehicleTypeCodesList;
    }

    /*
     * Stores the current repair and vehicle type selections as applied.
     */
    public void saveFilterSelections() {
        // Called from buildSuppliersBody and applyMaintenanceFilter, so each of those requests
        // marks what is on screen as applied.
        for (int i = 0; i < repairTypesList.size(); i++) {
            repairTypesList.get(i).setEnabled(repairTypesList.get(i).getSelected());
        }
        for (int i = 0; i < vehicleTypesList.size(); i++) {
            vehicleTypesList.get(i).setEnabled(vehicleTypesList.get(i).getSelected());
        }
    }

    /*
     * Restores the previous fuel filter UI state and recounts the filters.
     */
    private void restoreFilterUi() {
        wexTick.setChecked(wexFilterOn);
        // A zero price clears the field; any other price writes the text back as it is, which runs
        // onTextChanged again on the same value.
        if (priceValue == 0.0) {
            priceEdit.setText("");
        }
        else {
            String currentPrice = priceEdit.getText().toString();
            priceEdit.setText(currentPrice);
        }
        int index = savedFuelTypeIndex;
        fuelTypeAdapter.setSelectedPosition(index);
        fuelTypeAdapter.notifyDataSetChanged();
        // The stored label decides which radio is checked; an empty or unknown label unchecks all
        // four.
        if (dateFilterLabel.equalsIgnoreCase("Last 24")) {
            last24Radio.setChecked(true);
            lastMonthRadio.setChecked(false);
            lastWeekRadio.setChecked(false);
            last48Radio.setChecked(false);
        }
        else if (dateFilterLabel.equalsIgnoreCase("Last 48")) {
            last48Radio.setChecked(true);
            last24Radio.setChecked(false);
            lastMonthRadio.setChecked(false);
            lastWeekRadio.setChecked(false);
        }
        else if (dateFilterLabel.equalsIgnoreCase("Last week")) {
            lastWeekRadio.setChecked(true);
            last48Radio.setChecked(false);
            last24Radio.setChecked(false);
            lastMonthRadio.setChecked(false);
        }
        else if (dateFilterLabel.equalsIgnoreCase("Last month")) {
            lastMonthRadio.setChecked(true);
            lastWeekRadio.setChecked(false);
            last48Radio.setChecked(false);
            last24Radio.setChecked(false);
        }
        else {
            lastMonthRadio.setChecked(false);
            lastWeekRadio.setChecked(false);
            last48Radio.setChecked(false);
            last24Radio.setChecked(false);
        }
        if (fuelMode) {
            totalFilterCount = 1;
        }
        // Recount from a base of 1, plus one each for the tick, a non-zero price and a date range.
        // Example: the tick on, a price of 3.59 and last week give 4.
        fuelFilterCount = 1;
        if (wexFilterOn) {
            fuelFilterCount++;
        }
        if (priceValue != 0.0) {
            fuelFilterCount++;
        }
        if (last48Radio.isChecked() || last24Radio.isChecked() || lastWeekRadio.isChecked() || lastMonthRadio.isChecked()) {
            fuelFilterCount++;
        }
        if (fuelMode) {
            totalFilterCount = fuelFilterCount;
            filtersText.setText(getResources().getString(R.string.txt_fiters) + " (" + fuelFilterCount + ")");
        }
        if (viewAllMode) {
            fuelCountText.setText(getResources().getString(R.string.txt_fuel112) + " (" + fuelFilterCount + ")");
            // In view-all mode the repair side is restored too, and updateFilterCounts adds this
            // fuel count into the total.
            updateFilterCounts();
        }
    }

    /**
     * Updates the fuel suppliers list with the new filters.
     */
    private void applyFuelFilters() {
        // Records the tick and the fuel type as applied before the request, so a later drawer
        // close can restore them.
        wexFilterSaved = wexTick.isChecked();
        wexFilterOn = wexTick.isChecked();
        fuelTypeIndex = fuelTypeAdapter.getSelectedPosition();
        savedFuelTypeIndex = fuelTypeAdapter.getSelectedPosition();
        try {
            loadFuelSuppliers(buildFuelSearchBody());
        } catch (JSONException e) {
            Log.d("JsonEx", e.toString());
        }
    }

    /**
     * Stores the field text in priceText and its value in priceValue, which is 0.0 when the text
     * is empty. Returns the text, or "00.00" when it is empty or the literal "null".
     */
    private String getPriceFilter() {
        priceText = priceEdit.getText().toString();
        priceValue = priceText.isEmpty() ? 0.0 : Double.valueOf(priceText);
        return !priceText.equals("") && !priceText.equalsIgnoreCase("null") ? priceText : "00.00";
    }

    /**
     * Updates the suppliers list with the new fuel and repair filters.
     */
    private void applyAllFilters() {
        // Records the fuel and supplier-type state as applied. The repair and vehicle rows are
        // marked applied inside buildSuppliersBody when loadSuppliers builds the request, unless
        // this is a vehicle search.
        wexFilterSaved = wexTick.isChecked();
        wexFilterOn = wexTick.isChecked();
        fuelTypeIndex = fuelTypeAdapter.getSelectedPosition();
        savedFuelTypeIndex = fuelTypeAdapter.getSelectedPosition();
        dealerChecked = dealerTick.isChecked();
        pendingDealerChecked = dealerTick.isChecked();
        nationalChecked = nationalTick.isChecked();
        pendingNationalChecked = nationalTick.isChecked();
        try {
            loadSuppliers();
        } catch (JSONException e) {
            Log.d("JsonEx", e.toString());
        }
    }

    /**
     * resolveDateFilter runs first, so appDate matches the checked radio; loadFuelSuppliers adds
     * the location fields.
     */
    private JSONObject buildFuelSearchBody() throws JSONException {
        resolveDateFilter();
        JSONObject params = new JSONObject();
        params.put("fuelType", mapFuelType(fuelTypeNames.get(fuelTypeAdapter.getSelectedPosition())));
        params.put("wexFilter", String.valueOf(wexTick.isChecked()));
        params.put("price", String.valueOf(getPriceFilter()));
        params.put("appDate", appDate);
        return params;
    }

    /*
     * Converts a date in dd/MM/yyyy format to MM/dd/yyyy format.
     */
    public void convertDate(String date) {
        DateFormat inputFormat = new SimpleDateFormat("dd/MM/yyyy");
        SimpleDateFormat outputFormat = new SimpleDateFormat("MM/dd/yyyy");
        try {
            // Example: day 5 of month 3 comes in as 5/3/… and goes out as 03/05/…. A parse failure
            // leaves appDate in its day-first form.
            appDate = outputFormat.format(inputFormat.parse(date));
        } catch (ParseException e) {
        }
    }

    /**
     * Only "Regular" changes, to "Unleaded"; the comparison ignores case.
     */
    private String mapFuelType(String fuelName) {
        return fuelName.equalsIgnoreCase("Regular") ? "Unleaded" : fuelName;
    }

    /**
     * Sets appDate to the start of the checked range (one day back, two days back, seven days
     * back, or day 1 of the previous month) and records the matching dateFilterLabel. With no
     * radio checked, neither field changes.
     */
    public void resolveDateFilter() {
        if (last24Radio.isChecked()) {
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DATE, -1);
            appDate = formatCalendarDate(cal);
            convertDate(appDate);
            dateFilterLabel = "Last 24";
        }
        else if (last48Radio.isChecked()) {
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DATE, -2);
            appDate = formatCalendarDate(cal);
            convertDate(appDate);
            dateFilterLabel = "Last 48";
        }
        else if (lastWeekRadio.isChecked()) {
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DATE, -7);
            appDate = formatCalendarDate(cal);
            convertDate(appDate);
            dateFilterLabel = "Last week";
        }
        else if (lastMonthRadio.isChecked()) {
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.MONTH, -1);
            // Together with the next line, this lands on day 1 of the previous month. From any day
            // in month 3, going back one month gives month 2, and setting the minimum day (1)
            // stays in that month.
            cal.set(Calendar.DATE, cal.getActualMinimum(Calendar.DATE));
            cal.set(Calendar.DATE, 1);
            appDate = formatCalendarDate(cal);
            convertDate(appDate);
            dateFilterLabel = "Last month";
        }
    }

    /**
     * Gives day/month/year without zero padding, the form that convertDate parses.
     */
    public static String formatCalendarDate(Calendar cal) {
        // Calendar months start at zero
        return cal.get(Calendar.DATE) + "/" + (cal.get(Calendar.MONTH) + 1) + "/" + cal.get(Calendar.YEAR);
    }

    /**
     * Returning false leaves the menu item unselected; no navigation happens here.
     */
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        return false;
    }
}
