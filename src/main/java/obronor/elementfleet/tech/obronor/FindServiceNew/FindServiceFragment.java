/*
 * Fragment for finding service stations. On creation it reads a decrypted person id and a corp
 * code from shared preferences, applies the user's saved language to the app resources, and loads
 * the search prompts in that language. Once its view exists, tapping the search bar stacks a
 * SearchFilterFragment over the screen with those prompts. While it is registered with the default
 * EventBus, from onStart until onPause, each posted Place updates the stored coordinates and,
 * through a reverse geocode, the postal code.
 */
package obronor.elementfleet.tech.obronor.FindServiceNew;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elementfleet.obronor.R;
import com.google.android.libraries.places.api.model.Place;

import org.greenrobot.eventbus.Subscribe;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import obronor.elementfleet.tech.obronor.application.XFDApplication;
import obronor.elementfleet.tech.obronor.findservices.detail.SearchFilterFragment;
import obronor.elementfleet.tech.obronor.findservices.model.ServiceStation;
import obronor.elementfleet.tech.obronor.utilities.AesIvCipher;
import obronor.elementfleet.tech.obronor.utilities.AesKeyCipher;

/**
 * Lint's fragment-constructor check is suppressed. The class still keeps a public no-argument
 * constructor, which the framework needs to recreate the fragment.
 */
@SuppressLint("ValidFragment")
public class FindServiceFragment extends Fragment {

    private RecyclerView recyclerView;
    private String beginSearchText;
    private String unableFindLocationText;
    /**
     * When false, onCreate loads the preferences and applies the locale, and the search filter is
     * added to the base-frame container. When true, that setup is skipped and the filter is added
     * to activity_base with an extra true argument.
     */
    boolean useBaseFrame = false;
    private SharedPreferences prefs;
    private String corpCode = "", psnId = "",  postalCode = "", longitude = "";
    private String latitude = "", latitudeText = "", longitudeText = "";
    private String searchText = "";
    private String radius = "10";
    private String languageCode, languageName;
    Locale locale;
    Configuration configuration;
    private boolean useCurrentLocation;
    private TextView searchTextView;
    private int searchLayoutHeight;
    String extraText = "";
    boolean extraFlag = false;
    ArrayList<ServiceStation> extraResults = new ArrayList<>();

    // Should hold the data required to show in the list.
    private ArrayList<ServiceStation> results;

    public FindServiceFragment() {
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_one, container, false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!useBaseFrame) {
            prefs = getContext().getSharedPreferences("com.element.xceleratedrivers.sharedprefs", Context.MODE_PRIVATE);



            // The preference key is itself stored encrypted, so the name "psnID" is encrypted to
            // find the entry and the stored value is then decrypted. Devices at API level O_MR1 or
            // above use AesIvCipher and older ones use AesKeyCipher. Any failure is only logged,
            // and psnId keeps its initial value.
            try {
                if( android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1 ) {
                    psnId = AesIvCipher.decryptString("", prefs.getString(AesIvCipher.encryptString("", "psnID"), "psnID"));
                } else {
                    psnId = AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES", "psnID"), "psnID"));
                }
            } catch (Exception e) {
                Log.d("DecryptionEx:", e.toString());
            }

            // This must run before the getString calls below, so that those prompts are read from
            // resources in the chosen language.
            applyLocale();

            if (!useBaseFrame) {
                corpCode = prefs.getString("corpCode", "corpCode");
            }
        }

        results = new ArrayList<>();

        beginSearchText = getString(R.string.find_services_begin_search);
        unableFindLocationText = getString(R.string.find_services_unable_find_location);

        ((XFDApplication) getActivity().getApplication()).getAppState().setActive(false);
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        RelativeLayout searchLayout = view.findViewById(R.id.searchLinearLayout);
        // This reads the height from the layout params rather than a measured size. It can
        // therefore be a fixed pixel value or one of the negative MATCH_PARENT/WRAP_CONTENT
        // constants.
        searchLayoutHeight = ((RelativeLayout.LayoutParams)searchLayout.getLayoutParams()).height;
        recyclerView = view.findViewById(R.id.recycler_view);
        searchTextView = view.findViewById(R.id.fragment_find_service_tv_search);

        // Each tap adds a new SearchFilterFragment on top of this one instead of replacing it, and
        // addToBackStack lets Back remove it. commitAllowingStateLoss lets the commit go through
        // even after the activity has saved its state, but the transaction is lost if the activity
        // is then recreated.
        searchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Fragment fragment;
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();

                if (!useBaseFrame) {
                    fragment = SearchFilterFragment.newInstance(beginSearchText, unableFindLocationText, useCurrentLocation);
                    transaction.add(R.id.activity_base_frame_for_fragments, fragment);
                } else {
                    fragment = SearchFilterFragment.newInstance(beginSearchText, unableFindLocationText, useCurrentLocation, true);
                    transaction.add(R.id.activity_base, fragment);
                }

                transaction.addToBackStack(null);
                transaction.commitAllowingStateLoss();
            }
        });
    }

    /**
     * Maps the saved dialect code to a language: "3" gives French, "5" gives Spanish, and anything
     * else, including a missing value, gives English. It sets the JVM default locale and updates
     * the activity's resource configuration, so later resource lookups and the Geocoder in
     * onPlaceSelected use that language.
     */
    private void applyLocale() {

        if(!useBaseFrame) {
            SharedPreferences prefs = getActivity().getSharedPreferences("com.element.xceleratedrivers.sharedprefs", Context.MODE_PRIVATE);
            String dialectCodeID = prefs.getString("phhDialectCd", "");

            if (dialectCodeID.equalsIgnoreCase("3")) {
                languageCode = "fr";
                languageName = "French";
            } else if (dialectCodeID.equalsIgnoreCase("5")) {
                languageCode = "es";
                languageName = "Spanish";
            } else {
                languageCode = "en";
                languageName = "English";
            }
            locale = new Locale(languageCode);
            Locale.setDefault(locale);
            configuration = new Configuration();
            configuration.locale = locale;
            getActivity().getResources().updateConfiguration(configuration, getActivity().getResources().getDisplayMetrics());

        }
    }

    /**
     * Stores the coordinates and the postal code of the selected place.
     * @param place Selected Place
     */
    @Subscribe
    public void onPlaceSelected(Place place) {

        // latitude and latitudeText receive the same value, as do longitude and longitudeText. The
        // geocoder call below, which mixes latitude with longitudeText, therefore still gets the
        // place's exact position.
        latitudeText = String.valueOf(place.getLatLng().latitude);
        longitude = String.valueOf(place.getLatLng().longitude);
        latitude = String.valueOf(place.getLatLng().latitude);
        longitudeText = String.valueOf(place.getLatLng().longitude);

        try {
            // getFromLocation runs synchronously on the calling thread and is capped here at one
            // result. If no address comes back, postalCode keeps its previous value. It becomes
            // null if the address carries no postal code.
            Geocoder geocoder = new Geocoder(getContext(), Locale.getDefault());

            List<Address> listAddresses = null;


            listAddresses = geocoder.getFromLocation(Double.valueOf(latitude),
                    Double.valueOf(longitudeText),
                    1);


            if (listAddresses != null && !listAddresses.isEmpty()) {
                Address address = listAddresses.get(0);

                postalCode = address.getPostalCode();
            }

        } catch (IOException ioex) {
            // The coordinates were already stored above, so a lookup failure only leaves
            // postalCode stale.
            Log.d("IOEx", ioex.toString());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration makes onPlaceSelected receive Place events posted to the default bus.
        org.greenrobot.eventbus.EventBus.getDefault().register(this);
    }
    @Override
    public void onPause() {
        super.onPause();
        // After this, Place events posted while the fragment is paused or stopped are not
        // delivered to it.
        org.greenrobot.eventbus.EventBus.getDefault().unregister(this);
    }
}
