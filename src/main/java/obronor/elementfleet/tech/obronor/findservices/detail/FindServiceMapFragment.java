/*
 * Shows one chosen service station on a Google map, with a list below it. A tap on the map or on a
 * marker closes the fragment by popping the back stack. onCreate reads the station from the
 * arguments and the corporate code from shared preferences. onCreateView inflates the views,
 * starts the MapView and records the root height after the first layout, and onViewCreated then
 * calls setupMap. setupMap waits for the map and asks for location permission if neither is held,
 * retrying from onRequestPermissionsResult; otherwise it draws the marker, centres the camera and
 * fills the list.
 */
package obronor.elementfleet.tech.obronor.findservices.detail;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elementfleet.obronor.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.Objects;

import obronor.elementfleet.tech.obronor.findservices.adapters.FindServicesAdapter;
import obronor.elementfleet.tech.obronor.findservices.model.ServiceStation;
import obronor.elementfleet.tech.obronor.home.NotificationListener;

/**
 * Map fragment showing the selected station as a marker above a list of stations. It also acts as
 * the map's marker-click and map-click listener.
 */
public class FindServiceMapFragment extends Fragment implements View.OnTouchListener, GoogleMap.OnMapClickListener,
        GoogleMap.OnMarkerClickListener
{

    /**
     * Hosts the map; onCreate, onResume, onPause, onDestroy and onLowMemory must be forwarded to
     * it from the fragment.
     */
    private MapView mapView;
    private ImageView sliderHandle;
    private RecyclerView recyclerView;
    private NotificationListener listener;
    /**
     * Null until onMapReady runs.
     */
    private GoogleMap googleMap;
    private RelativeLayout rootLayout;
    /**
     * Request code shared by requestPermissions in setupMap and the check in
     * onRequestPermissionsResult.
     */
    private int permissionRequestCode = 99;
    SharedPreferences prefs;
    /**
     * Zoom level used when centring on the station.
     */
    private int zoomLevel = 13;
    /**
     * Root height in pixels, captured once by the global layout listener in onCreateView.
     */
    private int layoutHeight;
    /**
     * Difference between the touch's raw Y and the slider handle's Y, recorded on ACTION_DOWN.
     */
    private int dragOffset;
    /**
     * Stations drawn and listed; setupMap refills it with the single selected station each time
     * the map is ready.
     */
    private ArrayList<obronor.elementfleet.tech.obronor.findservices.model.ServiceStation> stations;

    // Empty, as in FindServicesFragment, until flags are known: a fuel station compares them.
    String chevronEnabled = "", fuelCardNumber = "";
    private String corpCode;
    /**
     * Passed to FindServicesAdapter. No method here assigns searchZone, searchType, showDistance,
     * chevronOnly or wexOnly, so within this class they stay null or false.
     */
    private String searchZone, searchType;
    /**
     * Station read from the arguments; its getWebsite() and getHours() values are parsed as
     * latitude and longitude.
     */
    private ServiceStation selectedStation;
    private boolean showDistance;
    boolean chevronOnly, wexOnly;

    public FindServiceMapFragment()
    {

    }

    /**
     * The station to show is kept in the arguments, so it outlasts a rotation.
     */
    public static FindServiceMapFragment newInstance(ServiceStation station)
    {
        FindServiceMapFragment fragment = new FindServiceMapFragment();
        Bundle args = new Bundle();
        args.putParcelable("selectedStation", station);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle state)
    {
        super.onCreate(state);
        stations = new ArrayList<>();
        // The key matches newInstance; arguments are restored with a recreated fragment, so the
        // station is read again here.
        selectedStation = getArguments().getParcelable("selectedStation");

        // Initialises the Maps SDK with the application context so BitmapDescriptorFactory can be
        // used for the marker icons.
        MapsInitializer.initialize(getActivity().getApplicationContext());

        SharedPreferences preferences = getContext().getSharedPreferences("com.element.xceleratedrivers.sharedprefs", Context.MODE_PRIVATE);
        // A missing code becomes the default "corpCode" and is passed on to the adapter.
        corpCode = preferences.getString("corpCode", "corpCode");
    }

    @Override
    public void onResume()
    {
        super.onResume();
        mapView.onResume();
        // Each resume sets the host message to the find-service title.
        listener.showMessage(getString(R.string.title_find_service));
    }

    @Override
    public void onPause()
    {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onDestroyView()
    {
        // The MapView is destroyed before the fragment's own view teardown.
        mapView.onDestroy();
        super.onDestroyView();
    }

    @Override
    public void onLowMemory()
    {
        super.onLowMemory();
        // mapView is null until onCreateView has run, so this call is guarded.
        if (mapView != null)
        {
            mapView.onLowMemory();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == permissionRequestCode)
        {
            // One granted result is enough: setupMap runs once and the loop stops. If every result
            // is denied, no marker or list is shown.
            for (int result : grantResults)
            {
                if (result == PackageManager.PERMISSION_GRANTED)
                {
                    setupMap();
                    break;
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_find_service_child_marker, container, false);

        rootLayout = (RelativeLayout) v.findViewById(R.id.root_find_service_child);
        mapView = (MapView) v.findViewById(R.id.fragment_find_service_child_marker_map);
        recyclerView = (RecyclerView) v.findViewById(R.id.fragment_find_service_child_marker_recycler);
        sliderHandle = (ImageView) v.findViewById(R.id.fragment_find_service_child_marker_slider);

        // The height is read on the first global layout, once the root has been measured. The
        // listener then removes itself, so the value is captured only once.
        rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout()
            {
                // at this point the layout is complete and the height of the root layout is known.
                layoutHeight = rootLayout.getHeight();
                rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        sliderHandle.setOnTouchListener(this);
        // The MapView gets onCreate with the saved state before onViewCreated calls getMapAsync.
        mapView.onCreate(savedInstanceState);

        return v;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouch(View view, MotionEvent event)
    {
        // X holds the raw vertical screen position.
        final int X = (int) event.getRawY();

        switch (event.getAction() & MotionEvent.ACTION_MASK)
        {
            case MotionEvent.ACTION_DOWN:
                // Only the press is handled; move and release events reach only the invalidate
                // below.
                dragOffset = (int) (X - view.getY());
                break;
        }

        rootLayout.invalidate();
        // Returning true consumes every touch on the handle, so it keeps receiving the rest of the
        // gesture.
        return true;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        setupMap();
    }

    private void setupMap()
    {
        mapView.getMapAsync(new OnMapReadyCallback()
        {
            @Override
            public void onMapReady(GoogleMap gMap)
            {
                googleMap = gMap;
                // Permission is requested only when both fine and coarse are missing; either one
                // lets the my-location layer be enabled.
                if (android.support.v4.app.ActivityCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
                        android.support.v4.app.ActivityCompat.checkSelfPermission(getContext(), android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                {
                    // The result arrives in onRequestPermissionsResult, which calls setupMap
                    // again, so onMapReady runs a second time.
                    requestPermissions(new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION,
                            android.Manifest.permission.ACCESS_COARSE_LOCATION}, permissionRequestCode);
                }
                else
                {
                    googleMap.setMyLocationEnabled(true);

                    // Only selectedStation, read from the arguments in onCreate, is shown.
                    stations.clear();
                    stations.add(selectedStation);

                    addMarkers(stations);

                    // A non-numeric getWebsite() or getHours() value throws NumberFormatException
                    // here.
                    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(
                            new LatLng(Double.valueOf(selectedStation.getWebsite()), Double.valueOf(selectedStation.getHours())),
                            zoomLevel));

                    // Any tap on the map outside a marker pops this fragment through onMapClick.
                    googleMap.setOnMapClickListener(FindServiceMapFragment.this);
                }
            }
        });
    }

    /**
     * Clears the map, then adds one marker for each station whose two coordinate strings are
     * non-null and non-empty, tagged with its list index. Expanded stations get a priced bitmap
     * built from their first fuel price, and other stations go to addMarker. Stations without
     * coordinates are still passed on to setupList.
     */
    private void addMarkers(ArrayList<ServiceStation> services)
    {
        googleMap.clear();

        for (int i = 0; i < services.size(); i++)
        {
            if (services.get(i).getWebsite() != null && !services.get(i).getWebsite().equals(""))
            {
                if (services.get(i).getHours() != null && !services.get(i).getHours().equals(""))
                {
                    if (services.get(i).getExpanded())
                    {
                        // Read again for every expanded station; only the clientNumber lookup uses
                        // it.
                        prefs = getActivity().getSharedPreferences("com.element.xceleratedrivers.sharedprefs", Context.MODE_PRIVATE);
                        // getString with a non-null default never returns null, so the first test
                        // always passes.
                        if ((prefs.getString("clientNumber", "clientNumber") != null)
                                && (chevronEnabled.equalsIgnoreCase("true"))
                                && (services.get(i).getFeatures().contains("Chevron")))
                        {
                            // This branch needs chevronEnabled equal to "true" ignoring case and a
                            // feature list containing "Chevron". addGreenMarker draws the icon
                            // with createChevronMarkerBitmap.
                            addGreenMarker(new LatLng(Double.valueOf(services.get(i).getWebsite()), Double.valueOf(services.get(i).getHours())),
                                    services.get(i).getFuelPrices().get(0).getPrice(), services.get(i).getVerified(), i);
                        }
                        else
                        {
                            // Every other expanded station goes through addChevronMarker, which
                            // draws with createGreenMarkerBitmap. getFuelPrices().get(0) throws
                            // IndexOutOfBoundsException if the station has no prices.
                            addChevronMarker(new LatLng(Double.valueOf(services.get(i).getWebsite()), Double.valueOf(services.get(i).getHours())),
                                    services.get(i).getFuelPrices().get(0).getPrice(), services.get(i).getVerified(), i);
                        }
                    }
                    else
                    {
                        addMarker(new LatLng(Double.valueOf(services.get(i).getWebsite()),
                                Double.valueOf(services.get(i).getHours())), i);
                    }
                }
            }
        }

        // Set after the markers are added; any marker tap then goes to onMarkerClick.
        googleMap.setOnMarkerClickListener(this);

        setupList(services);
    }

    /**
     * Builds a fresh adapter on each call, with this fragment as the adapter's third argument.
     * With chevronOnly true, the adapter gets chevronOnly before chevronEnabled and no wexOnly.
     * Otherwise it gets wexOnly after fuelCardNumber. Both constructors end with two empty
     * strings.
     */
    private void setupList(ArrayList<ServiceStation> services)
    {
        FindServicesAdapter adapter;
        if (chevronOnly)
        {
            adapter = new FindServicesAdapter(getContext(), services, this, searchZone, searchType, showDistance, corpCode, chevronOnly, chevronEnabled, fuelCardNumber, "", "");
        }
        else
        {
            adapter = new FindServicesAdapter(getContext(), services, this, searchZone, searchType, showDistance, corpCode, chevronEnabled, fuelCardNumber, wexOnly, "", "");

        }

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);

        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    /**
     * The marker tag stores the station index.
     */
    private void addChevronMarker(LatLng latLng, String price, boolean verified, int index)
    {
        googleMap.addMarker(new MarkerOptions()
                .position(latLng).icon(BitmapDescriptorFactory.fromBitmap(createGreenMarkerBitmap(price, verified)))).setTag(index);
    }

    /**
     * Does nothing while googleMap is null.
     */
    private void addGreenMarker(LatLng latLng, String price, boolean verified, int index)
    {
        if (googleMap != null)
        {
            googleMap.addMarker(new MarkerOptions()
                    .position(latLng).icon(BitmapDescriptorFactory.fromBitmap(createChevronMarkerBitmap(price, verified)))).setTag(index);
        }
    }

    /**
     * Looks the station up in the stations field by index, which matches addMarkers' list because
     * setupMap passes stations itself.
     */
    private void addMarker(LatLng latLng, int index)
    {
        // use the station's own bitmap, otherwise the default blue marker
        if (stations.get(index).getBitmap() != null)
        {
            googleMap.addMarker(new MarkerOptions()
                    .position(latLng).icon(BitmapDescriptorFactory.fromBitmap(stations.get(index).getBitmap()))).setTag(index);
        }
        else
        {
            googleMap.addMarker(new MarkerOptions()
                    .position(latLng).icon(BitmapDescriptorFactory.fromResource(R.drawable.find_services_marker_blue))).setTag(index);
        }
    }

    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        if (context instanceof NotificationListener)
        {
            listener = (NotificationListener) context;
        }
        else
        {
            Log.d("onAttach: ", " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach()
    {
        super.onDetach();
        listener = null;
    }

    @Override
    public boolean onMarkerClick(Marker marker)
    {
        // Any marker tap closes this fragment. Returning true skips the map's default centring and
        // info window.
        getActivity().getSupportFragmentManager().popBackStack();
        return true;
    }

    @Override
    public void onMapClick(LatLng latLng)
    {
        getActivity().getSupportFragmentManager().popBackStack();
    }

    /**
     * Renders the custom_marker_chevron layout to a bitmap showing "$" and the price; verified
     * stations get green text and the green marker background. measure(0, 0) passes unspecified
     * specs, so the view takes its natural size, and that becomes the bitmap size.
     */
    private Bitmap createChevronMarkerBitmap(String price, boolean verified)
    {
        View markerView = null;
        // requireNonNull throws NullPointerException if no inflater is returned.
        LayoutInflater inflater1 = (LayoutInflater) Objects.requireNonNull(getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
        markerView = inflater1.inflate(R.layout.custom_marker_chevron, null);

        if (markerView != null) //if marker_layout has been inflated
        {
            TextView txt = (TextView) markerView.findViewById(R.id.custom_marker_text);
            txt.setText("$" + price);

            if (verified)
            {
                txt.setTextColor(getResources().getColor(R.color.primary_green));
                txt.setBackground(getResources().getDrawable(R.drawable.marker_background_green));
            }

            markerView.measure(0, 0);
            markerView.layout(0, 0, markerView.getMeasuredWidth(), markerView.getMeasuredHeight());
            markerView.buildDrawingCache();

            Bitmap returnedBitmap = Bitmap.createBitmap(markerView.getMeasuredWidth(),
                    markerView.getMeasuredHeight(), Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(returnedBitmap);

            canvas.drawColor(-1, PorterDuff.Mode.SRC_IN);
            Drawable markerDrawable = markerView.getBackground();

            if (markerDrawable != null)
            {
                // The background is painted first, then markerView.draw paints the view on top.
                markerDrawable.draw(canvas);
            }
            markerView.draw(canvas);
            return returnedBitmap;
        }
        return null;
    }

    /**
     * Renders the same way as createChevronMarkerBitmap but with the custom_marker_green layout.
     * The inflater is checked first, so a missing one returns null instead of throwing.
     */
    @SuppressLint("SetTextI18n")
    private Bitmap createGreenMarkerBitmap(String priceString, boolean verified)
    {
        View markerView = null;
        if (getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE) != null) // inflater from the fragment's context
        {
            LayoutInflater inflater1 = (LayoutInflater) Objects.requireNonNull(getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE));
            markerView = inflater1.inflate(R.layout.custom_marker_green, null);
        }

        if (markerView != null) //if marker_layout has been inflated
        {
            TextView txt = (TextView) markerView.findViewById(R.id.custom_marker_text);
            txt.setText("$" + priceString);

            if (verified)
            {
                txt.setTextColor(getResources().getColor(R.color.primary_green));
                txt.setBackground(getResources().getDrawable(R.drawable.marker_background_green));
            }

            markerView.measure(0, 0);
            markerView.layout(0, 0, markerView.getMeasuredWidth(), markerView.getMeasuredHeight());
            markerView.buildDrawingCache();

            Bitmap returnedBitmap = Bitmap.createBitmap(markerView.getMeasuredWidth(),
                    markerView.getMeasuredHeight(), Bitmap.Config.ARGB_8888);

            Canvas canvas = new Canvas(returnedBitmap);
            canvas.drawColor(-1, PorterDuff.Mode.SRC_IN);
            Drawable markerDrawable = markerView.getBackground();

            if (markerDrawable != null)
            {
                markerDrawable.draw(canvas);
            }
            markerView.draw(canvas);
            return returnedBitmap;
        }
        return null;
    }
}
