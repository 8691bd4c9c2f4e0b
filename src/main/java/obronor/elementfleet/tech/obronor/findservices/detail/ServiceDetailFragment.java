/*
 * Shows the detail card for one service station in the find-services flow and wires its call,
 * directions, select and schedule actions. The station and display flags are handed to a
 * constructor and kept in plain fields rather than a Bundle. After the view is inflated, bindViews
 * looks up every widget and populateViews fills them, choosing one of three layouts from the
 * station's expanded and open flags. It calls bindClickListeners part way through, so later
 * visibility settings override that method's. The host activity, taken as a NotificationListener
 * in onAttach, receives the title from onResume and onHiddenChanged and a message from
 * onDestroyView.
 */
package obronor.elementfleet.tech.obronor.findservices.detail;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elementfleet.obronor.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import obronor.elementfleet.tech.obronor.application.AppState;
import obronor.elementfleet.tech.obronor.application.XFDApplication;
import obronor.elementfleet.tech.obronor.bookappointment.MultipleVehicleFragment;
import obronor.elementfleet.tech.obronor.findservices.adapters.PlainStringAdapter;
import obronor.elementfleet.tech.obronor.findservices.model.FuelPrice;
import obronor.elementfleet.tech.obronor.findservices.model.ServiceStation;
import obronor.elementfleet.tech.obronor.home.NotificationListener;
import obronor.elementfleet.tech.obronor.utilities.FleetCodeMapper;
import obronor.elementfleet.tech.obronor.vehicle.VehicleFragment;
import obronor.elementfleet.tech.obronor.vehicle.maintenance.PmAcknowledgementFragment;

public class ServiceDetailFragment extends Fragment {

    /**
     * Read as the strings "true" and "false" with equalsIgnoreCase when picking the logo for an
     * expanded station, so both must be non-null in that case or a NullPointerException is thrown.
     */
    String chevronFlag;
    String shellFlag;
    /**
     * Set through Boolean.parseBoolean, so any value other than "true" in any letter case,
     * including null, gives false.
     */
    boolean hideAppointment;
    /**
     * Only the second constructor sets this; in onResume it decides whether the street is sent
     * with true and a fallback title, or with false as it stands.
     */
    private boolean compact = false;
    /**
     * Only the first constructor sets this; when true the card shows the select button and hides
     * the schedule row.
     */
    private boolean canBookAppointment = false;
    /**
     * Filled only in onAttach, and only when a VehicleFragment is found in the same fragment
     * manager.
     */
    AppState appSession;
    /**
     * Holds the station's getName value, which populateViews parses as a date.
     */
    String lastUpdated;
    private ImageView logoImage;
    RelativeLayout fuelLayout;
    TextView preferredText;
    private LinearLayout callLayout;
    ImageView backImage;
    String country;
    private LinearLayout directionsLayout;
    private TextView titleText;
    private TextView lastUpdatedText;
    private TextView nameText;
    private TextView phoneText;
    private TextView addressLine1Text;
    private TextView addressLine2Text;
    private TextView distanceText;
    private TextView wexSupplierTitleText;
    private TextView wexSupplierTypeText;
    RelativeLayout wexSupplierLayout;
    private LinearLayout fuelTypesLayout;
    private RecyclerView fuelTypesList;
    private RecyclerView vehicleTypesList;
    private RecyclerView serviceTypesList;
    private RelativeLayout vehicleTypesLayout;
    private RelativeLayout serviceTypesLayout;
    private View wexDivider;
    private View vehicleTypesDivider;
    private View serviceTypesDivider;
    private Button selectButton;
    private RelativeLayout appointmentLayout;
    private TextView prohibitedText;
    private ServiceStation service;
    private boolean appointmentEnabled;
    private LinearLayout scheduleAppointmentLayout;
    /**
     * Together with originLng, becomes the start point of the directions request.
     */
    private String originLat;
    private String originLng;
    /**
     * The host activity when it implements NotificationListener; cleared again in onDetach.
     */
    private NotificationListener listener;
    String detailCode;
    /**
     * Opened in onCreate and read in populateViews for the client number.
     */
    private SharedPreferences preferences;

    /**
     * The no-argument constructor lets the framework recreate the fragment; created this way,
     * service stays null, so onResume returns early and populateViews fills nothing.
     */
    public ServiceDetailFragment() {
    }

    /**
     * This constructor ignores detailCode and reads hideAppointment as "true"/"false". Arguments
     * passed this way are not kept in a Bundle.
     */
    @SuppressLint("ValidFragment")
    public ServiceDetailFragment(ServiceStation service, boolean appointmentEnabled, String originLat, String originLng,
                                 String chevronFlag, String shellFlag, boolean canBookAppointment, String hideAppointment, String detailCode, String country) {
        this.service = service;
        this.appointmentEnabled = appointmentEnabled;
        this.originLat = originLat;
        this.originLng = originLng;
        this.chevronFlag=chevronFlag;
        this.shellFlag=shellFlag;
        this.canBookAppointment = canBookAppointment;
        this.hideAppointment = Boolean.parseBoolean(hideAppointment);
        this.country = country;
    }
    /**
     * Here canBookAppointment stays false, and the address2Format argument is not stored.
     */
    @SuppressLint("ValidFragment")
    public ServiceDetailFragment(ServiceStation service, boolean appointmentEnabled, String originLat, String originLng, boolean compact
            , String chevronFlag, String shellFlag, String detailCode,String hideAppointment, String address2Format, String country) {
        this.service = service;
        this.appointmentEnabled = appointmentEnabled;
        this.originLat = originLat;
        this.originLng = originLng;
        this.compact = compact;
        this.chevronFlag=chevronFlag;
        this.shellFlag=shellFlag;
        this.detailCode = detailCode;
        this.hideAppointment = Boolean.parseBoolean(hideAppointment);
        this.country = country;
    }
    /**
     * Forwards to the first constructor, where the address2Format argument lands in the detailCode
     * slot and is not stored.
     */
    public static ServiceDetailFragment newInstance(ServiceStation service, boolean appointmentEnabled, String originLat,
                                                    String originLng , String chevronFlag, String shellFlag, boolean bookAppointment,String hideAppointment, String address2Format, String country) {
        return new ServiceDetailFragment(service, appointmentEnabled, originLat, originLng, chevronFlag, shellFlag, bookAppointment, hideAppointment, address2Format, country);
    }
    /**
     * The last arguments are passed on in the constructor's order (hideAppointment, then
     * address2Format).
     */
    public static ServiceDetailFragment newInstance(ServiceStation service, boolean appointmentEnabled, String originLat,
                                                    String originLng , boolean compact, String chevronFlag, String shellFlag, String detailCode, String address2Format,String hideAppointment, String country) {
        return new ServiceDetailFragment(service, appointmentEnabled, originLat, originLng, compact,chevronFlag, shellFlag, detailCode, hideAppointment, address2Format, country);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A null station only triggers onDestroy here; onCreate still continues, and onResume
        // returns early when there is no station.
        if (service == null) {
            onDestroy();
        }

        // Opened in private mode under a fixed name; getContext is usable here because the
        // fragment is already attached when onCreate runs.
        String archivepref = "com.element.xceleratedrivers.sharedprefs";
        preferences = getContext().getSharedPreferences(archivepref, Context.MODE_PRIVATE);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching to the container, since the fragment manager adds the
        // returned view itself.
        View v = inflater.inflate(R.layout.fragment_find_services_child_item, container, false);
        return v;
    }
    @Override
    public void onResume() {
        super.onResume();
        if (service == null) {
            return;
        }
        // A full card sends the street, or "Find Services" when the street is null, with true; a
        // compact card sends the street as it stands, even null, with false.
        if(!compact) {
            if (service.getStreet() != null)
                listener.updateState(service.getStreet(), true);
            else
                listener.updateState("Find Services", true);
        }else{
            listener.updateState(service.getStreet(), false);
        }

    }
    /**
     * When the fragment is shown again, for example after the back stack reverses the hide done by
     * the schedule flow, the street is sent again with true.
     */
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if(!hidden && service != null){
            listener.updateState(service.getStreet(), true);
        }
    }
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs on every view creation, so a recreated view is bound and filled again from the same
        // fields.
        bindViews(view);
    }

    private void bindViews(View v) {
        // Bind views
        scheduleAppointmentLayout = v.findViewById(R.id.linear_scheduleappt);
        selectButton = v.findViewById(R.id.fragment_find_services_child_item_btn_select);
        appointmentLayout = v.findViewById(R.id.fragment_find_services_child_item_layout_appointment);
        logoImage = v.findViewById(R.id.fragment_find_services_child_item_icon_logo);
        callLayout = v.findViewById(R.id.linear_call);
        directionsLayout = v.findViewById(R.id.linear_directions);
        titleText = v.findViewById(R.id.fragment_find_services_child_item_tv_title);
        phoneText = v.findViewById(R.id.phno);
        addressLine1Text = v.findViewById(R.id.fragment_find_services_child_item_tv_address_line1);
        addressLine2Text = v.findViewById(R.id.fragment_find_services_child_item_tv_address_line2);
        distanceText = v.findViewById(R.id.fragment_find_services_child_item_tv_distance1);
        lastUpdatedText  =  v.findViewById(R.id.fragment_find_services_last_updated) ;
        wexSupplierTitleText = v.findViewById(R.id.fragment_find_services_child_item_tv_wex_supplier_type_title);
        wexSupplierTypeText = v.findViewById(R.id.fragment_find_services_child_item_tv_wex_supplier_type);
        wexSupplierLayout = v.findViewById(R.id.fragment_find_services_child_item_layout_wex_supplier_type);
        fuelTypesList = v.findViewById(R.id.fragment_find_services_child_item_list_fuel_types);
        vehicleTypesList = v.findViewById(R.id.fragment_find_services_child_item_list_vehicle_types);
        serviceTypesList = v.findViewById(R.id.fragment_find_services_child_item_list_service_types);
        fuelTypesLayout = v.findViewById(R.id.fragment_find_services_child_item_layout_fuel_types);
        vehicleTypesLayout = v.findViewById(R.id.fragment_find_services_child_item_layout_vehicle_types);
        serviceTypesLayout = v.findViewById(R.id.fragment_find_services_child_item_layout_service_types);
        wexDivider = v.findViewById(R.id.fragment_find_services_child_item_divider_wex);
        vehicleTypesDivider = v.findViewById(R.id.fragment_find_services_child_item_divider_vehicle_types);
        serviceTypesDivider = v.findViewById(R.id.fragment_find_services_child_item_divider_service_types);
        nameText = v.findViewById(R.id.txtname);
        backImage=v.findViewById(R.id.imgback);
        fuelLayout=v.findViewById(R.id.relative_fuel);
        preferredText=v.findViewById(R.id.txt_preferred);
        prohibitedText=v.findViewById(R.id.txtProhabited);
        // Delegates to the activity's back handling, which pops the back stack if it has entries.
        backImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        // Populate views
        populateViews();

    }

    @SuppressLint("SetTextI18n")
    private void populateViews() {
       if (service != null) {
            // The preferred badge is only updated when the street is non-null; otherwise it keeps
            // its layout default.
            if (service.getStreet() != null) {
                titleText.setText(service.getStreet());
                nameText.setText(service.getStreet());
                if(service.getSelected()){
                    preferredText.setVisibility(View.VISIBLE);
                }else{
                    preferredText.setVisibility(View.GONE);
                }
            }
            // The phone text is only set for a non-null number; otherwise the layout default
            // stays.
            if (service.getPhone() != null)
                phoneText.setText(formatPhone(service.getPhone()));
            lastUpdated=service.getName();
            // The value from getName is read as a last-updated date in MM/dd/yy form and shown as,
            // for example, "03/07/21" to "Mar 07, 2021". If parsing fails, the last-updated row
            // is hidden.
            if(lastUpdated !=null) {
                // SimpleDateFormat is lenient by default, so an out-of-range value rolls over
                // instead of failing: "13/01/21" parses as January 2022 and shows as "Jan 01,
                // 2022".
                SimpleDateFormat parser = new SimpleDateFormat("MM/dd/yy");
                SimpleDateFormat formatter = new SimpleDateFormat("MMM dd, yyyy");
                Date date=null;
                String lastUpdatedTimeStamp = lastUpdated;
                try {
                    date = parser.parse(lastUpdatedTimeStamp);
                } catch (ParseException e) {
                    e.printStackTrace();
                }
                if (date != null) {
                    String output = formatter.format(date);
                    lastUpdatedText.setText(getResources().getString(R.string.last_updated)+" "+output);
                } else {
                    lastUpdatedText.setVisibility(View.GONE);
                }
            }else{
                lastUpdatedText.setVisibility(View.GONE);
            }


           // Runs before the address, distance and appointment lines below, so the visibility they
           // set for the select button and schedule row takes precedence.
           bindClickListeners();
            // getCity must be non-null; an empty city hides the first address line.
            if(!service.getCity().equals(""))
                addressLine1Text.setText(service.getCity());
            else
                addressLine1Text.setVisibility(View.GONE);
            // Joins state, zip and country, for example "TX, 75001 US".
            addressLine2Text.setText(service.getState() + ", " + service.getZip() + " " + service.getCountry());
            // country must be non-null; "US" in any case shows getDistance with the away1 string,
            // any other country shows getRating with away2.
            if(country.equalsIgnoreCase("US"))
            distanceText.setText(service.getDistance() + " "+getResources().getString(R.string.away1));
         else
             distanceText.setText(service.getRating() + " "+getResources().getString(R.string.away2));

            // Because bindClickListeners has already run, for canBookAppointment this leaves the
            // select button visible and the schedule row hidden, even though bindClickListeners
            // had made the row visible and hidden the button.
            if (canBookAppointment) {
                appointmentLayout.setVisibility(View.VISIBLE);
                selectButton.setVisibility(View.VISIBLE);
                scheduleAppointmentLayout.setVisibility(View.GONE);
            } else {
                appointmentLayout.setVisibility(View.GONE);
                selectButton.setVisibility(View.GONE);
            }
            // getString returns the given default when the key is absent, so the value is non-null
            // in that case.
            String clientNumberValue = preferences.getString("clientNumber", "clientNumber");
            // An expanded station gets the fuel layout; otherwise an open station gets the
            // prohibited layout; any other station gets the repair layout.
            if (service.getExpanded()) {
                // For example chevronFlag "TRUE" with features containing "Chevron" gives the
                // Chevron logo; shellFlag "false" with "Shell" gives the Shell logo; anything else
                // gives the generic fuel logo.
                if(clientNumberValue!=null && chevronFlag.equalsIgnoreCase("true") && service.getFeatures().contains("Chevron"))
                    logoImage.setImageResource(R.drawable.chevron_icon);
                else if(clientNumberValue!=null && shellFlag.equalsIgnoreCase("false") && service.getFeatures().contains("Shell"))
                    logoImage.setImageResource(R.drawable.shell_new1);
                else
                    logoImage.setImageResource(R.drawable.copy_fuel);
                wexSupplierTitleText.setText(R.string.title_acceptsw_wex);
                    // Shows the yes or no string from the station's sponsored flag.
                    wexSupplierTypeText.setText(getString(service.getSponsored() ? R.string.yes_caps_y : R.string.no_caps_n));
                serviceTypesLayout.setVisibility(View.GONE);
                serviceTypesDivider.setVisibility(View.GONE);
                vehicleTypesLayout.setVisibility(View.GONE);
                vehicleTypesDivider.setVisibility(View.GONE);
                wexDivider.setVisibility(View.VISIBLE);
               fuelTypesList.setLayoutManager(new LinearLayoutManager(getContext()));
                // Each fuel price becomes one row of text, built by buildFuelLabels.
                fuelTypesList.setAdapter(new PlainStringAdapter(buildFuelLabels(service.getFuelPrices()), getContext()));
            }
            else if (service.getOpen()){
                // The open branch shows the prohibited message and hides the fuel block and the
                // last-updated row, even if a date was parsed above.
                logoImage.setImageResource(R.drawable.prohabited);
                prohibitedText.setVisibility(View.VISIBLE);
                prohibitedText.setText(getResources().getString(R.string.prohabited_client));
                wexSupplierTitleText.setText(R.string.find_services_supplier_type);
                // The supplier type text comes from passing getDescription through
                // FleetCodeMapper.
                wexSupplierTypeText.setText(FleetCodeMapper.getEnglishName(service.getDescription()));
                fuelTypesLayout.setVisibility(View.VISIBLE);
                fuelLayout.setVisibility(View.GONE);
                wexDivider.setVisibility(View.GONE);
                lastUpdatedText.setVisibility(View.GONE);
                vehicleTypesList.setAdapter(new PlainStringAdapter(service.getAmenities(), getContext()));
                vehicleTypesList.setLayoutManager(new LinearLayoutManager(getContext()));
                serviceTypesList.setAdapter(new PlainStringAdapter(service.getServices(), getContext()));
                serviceTypesList.setLayoutManager(new LinearLayoutManager(getContext()));
                // getServices and getAmenities must be non-null; an empty list hides its section
                // and divider.
                if(service.getServices().isEmpty()){
                    serviceTypesLayout.setVisibility(View.GONE);
                    serviceTypesDivider.setVisibility(View.GONE);
                }
                if(service.getAmenities().isEmpty()){
                    vehicleTypesLayout.setVisibility(View.GONE);
                    vehicleTypesDivider.setVisibility(View.GONE);
                }
            }
            else {

                // A downloaded bitmap is preferred; without one the generic repair logo is shown.
                if (service.getBitmap() != null) {
                    logoImage.setImageBitmap(service.getBitmap());
                } else {
                    logoImage.setImageResource(R.drawable.copy_repair);
                }
                wexSupplierTitleText.setText(R.string.find_services_supplier_type);
                service.getDescription();

                wexSupplierTypeText.setText(FleetCodeMapper.getEnglishName(service.getDescription()));
                fuelTypesLayout.setVisibility(View.VISIBLE);
                fuelLayout.setVisibility(View.GONE);
                wexDivider.setVisibility(View.GONE);
                lastUpdatedText.setVisibility(View.GONE);
                vehicleTypesList.setAdapter(new PlainStringAdapter(service.getAmenities(), getContext()));
                vehicleTypesList.setLayoutManager(new LinearLayoutManager(getContext()));
                serviceTypesList.setAdapter(new PlainStringAdapter(service.getServices(), getContext()));
                serviceTypesList.setLayoutManager(new LinearLayoutManager(getContext()));
                if(service.getServices().isEmpty()){
                    serviceTypesLayout.setVisibility(View.GONE);
                    serviceTypesDivider.setVisibility(View.GONE);
                }
                if(service.getAmenities().isEmpty()){
                    vehicleTypesLayout.setVisibility(View.GONE);
                    vehicleTypesDivider.setVisibility(View.GONE);
                }
                // getDescription must be non-null; an empty description hides the supplier row and
                // the services divider.
                if (service.getDescription().isEmpty()) {
                    wexSupplierLayout.setVisibility(View.GONE);
                    serviceTypesDivider.setVisibility(View.GONE);
                }else{
                    // The supplier row is shown only when the description contains "NAT", "DEA" or
                    // "IND"; its divider then depends on whether services exist, so "NAT" with no
                    // services shows the row without a divider.
                    if (service.getDescription().contains("NAT") || (service.getDescription().contains("DEA")) || (service.getDescription().contains("IND"))) {
                        wexSupplierLayout.setVisibility(View.VISIBLE);
                        if (service.getServices().isEmpty()) {
                            serviceTypesDivider.setVisibility(View.GONE);
                        }else{
                            serviceTypesDivider.setVisibility(View.VISIBLE);
                        }
                    }else{
                        wexSupplierLayout.setVisibility(View.GONE);
                        serviceTypesDivider.setVisibility(View.GONE);
                    }
                }
            }
        }
    }

    /**
     * Both the call row and the phone number open the dialer with the station's number.
     */
    private void bindClickListeners() {
        callLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialPhone(service.getPhone());
            }
        });
        phoneText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialPhone(service.getPhone());
            }
        });
        directionsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The destination pair is made from the station's getWebsite and getHours values
                // joined by a comma, and the start pair from originLat and originLng; the view
                // intent is started through the context.
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                        Uri.parse("http://maps.google.com/maps?saddr="
                                + originLat + "," + originLng + "&daddr="
                                + service.getWebsite() + "," + service.getHours()));

                getContext().startActivity(intent);
            }
        });

        // hideAppointment comes from the constructor's "true"/"false" argument.
        if(hideAppointment){
            // The visibility computed further down overwrites this, so hideAppointment alone does
            // not decide the final state of the row.
            scheduleAppointmentLayout.setVisibility(View.GONE);
        }
        if (canBookAppointment) {
            distanceText.setVisibility(View.VISIBLE);
            directionsLayout.setVisibility(View.VISIBLE);
            scheduleAppointmentLayout.setVisibility(View.GONE);
            scheduleAppointmentLayout.setVisibility(View.GONE);
            selectButton.setVisibility(View.VISIBLE);
            // Selecting the station closes the find-services screens and returns the station to an
            // acknowledgement screen.
            selectButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Any exception thrown while walking the fragments stops the loop and is only
                    // printed; removals already committed still take effect.
                    try {

                        FragmentManager fm = getActivity().getSupportFragmentManager();
                        // Every detail, list and map fragment is removed from the manager with its
                        // own transaction, and one back-stack entry is popped for each.
                        // Then any PmAcknowledgementFragment still in the list receives the chosen
                        // station.
                        for (Fragment f : fm.getFragments()) {
                            if (f instanceof ServiceDetailFragment
                                    || f instanceof FindServicesFragment
                                    || f instanceof FindServiceMapFragment) {
                                FragmentTransaction transaction = fm.beginTransaction();
                                transaction.remove(f);
                                transaction.commit();
                                // popBackStack is queued rather than run at once, so the pops
                                // happen after the loop along with the queued removals.
                                fm.popBackStack();
                            }

                            // This check runs for every fragment, independent of the removal check
                            // above.
                            if (f instanceof PmAcknowledgementFragment)
                                ((PmAcknowledgementFragment) f).fillFromServiceLocation(service);

                        }
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
            });
        }
        // Visible when the station is not expanded, appointments are enabled and it is open around
        // the clock, or when canBookAppointment is set; an expanded station with
        // canBookAppointment false is always hidden.
        scheduleAppointmentLayout.setVisibility(((!service.getExpanded() && appointmentEnabled
                    && service.getOpen24Hours()) || canBookAppointment) ? View.VISIBLE : View.GONE);
        // When the row is visible it replaces the select button and gets the schedule click
        // action.
        if (scheduleAppointmentLayout.getVisibility() != View.GONE) {
            selectButton.setVisibility(View.GONE);
            scheduleAppointmentLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    FragmentTransaction transaction = fm.beginTransaction();
                    // Every detail fragment is hidden in one transaction and the vehicle chooser
                    // is added over them; the back-stack entry lets back reverse both steps, which
                    // calls onHiddenChanged with false.
                    for (Fragment f : fm.getFragments()) {
                        if (f instanceof ServiceDetailFragment) {
                            transaction.hide(f);
                        }
                    }
                    transaction.add(R.id.activity_base_frame_for_fragments, MultipleVehicleFragment.newInstance(service));
                    transaction.addToBackStack(null);
                    transaction.commit();
                }
            });
        }
    }

    /**
     * For example a price of 3.19 with type "Unleaded Regular" becomes "$3.19 Regular"; the list
     * must be non-null, and an empty list gives an empty label list.
     */
    private List<String> buildFuelLabels(List<FuelPrice> fuelPrices) {
        List<String> fuelLabels = new ArrayList<>();
        for (int i = 0; i < fuelPrices.size(); i++)
            fuelLabels.add("$" + fuelPrices.get(i).getPrice() + " " + shortFuelName(fuelPrices.get(i).getFuelType()));
        return fuelLabels;
    }
    /**
     * ACTION_DIAL opens the dialer with the number filled in and does not place the call; a null
     * number gives "tel:null".
     */
    private void dialPhone(String phone) {
        Intent intent = new Intent(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + phone));
        startActivity(intent);
    }
    /**
     * Numbers longer than nine characters are split after the third and sixth characters:
     * "5551234567" gives "555-123-4567" and "15551234567" gives "155-512-34567"; shorter numbers
     * are returned unchanged.
     */
    private String formatPhone(String phone) {
        if (phone.length() > 9)
            return phone.substring(0, 3) + "-" + phone.substring(3, 6) + "-" + phone.substring(6, phone.length());
        else return phone;
    }
    /**
     * Maps known fuel names to short labels and returns any other name unchanged; a switch on a
     * null string throws a NullPointerException.
     */
    private String shortFuelName(String fuelName) {
        switch (fuelName) {
            case "E85":
                return "E85";
            case "Unleaded Regular":
                return "Regular";
            case "Unleaded Premium":
                return "Premium";
            case "Unleaded Plus":
                return "Midgrade";
            case "Diesel Regular":
                return "Diesel";
            default:
                return fuelName;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        for (Fragment f : getFragmentManager().getFragments()) {
            if (f instanceof VehicleFragment) {
                appSession = ((XFDApplication) getActivity().getApplication()).getAppState();
                appSession.setActive(true);
                break;
            }
        }
        // A host that does not implement NotificationListener is only logged, and listener stays
        // null.
        if (context instanceof NotificationListener) {
            listener = (NotificationListener) context;
        } else {
            Log.d("onAttach: ", " must implement OnFragmentInteractionListener");
        }

    }
    /**
     * Dropping the listener here keeps the fragment from referring to the detached activity.
     */
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    /**
     * Each time the view is destroyed, for example when select removes this fragment, the host is
     * sent the find-service string.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        listener.showMessage(getString(R.string.find_service));

    }



}
