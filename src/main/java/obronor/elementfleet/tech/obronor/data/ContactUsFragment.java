/*
 * Shows a contact screen in one of two layouts and fills it from a remote contact service.
 * onCreate reads the session values from shared preferences, decrypting them with one of two
 * cipher utilities chosen by API level, and onViewCreated uses the decrypted userType to pick the
 * premium or the personal path. Each path shows a progress dialog, sends a JSON body with the
 * common headers, and parses the reply into text views and a horizontal vehicle list. onClick then
 * handles the accordion sections, the dial buttons and navigation to other fragments. The
 * constructor's premiumUser flag is separate from userType and drives only the toolbar state and
 * the feedback screen.
 */
package obronor.elementfleet.tech.obronor.data;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.elementfleet.obronor.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import obronor.elementfleet.tech.obronor.application.XFDApplication;
import obronor.elementfleet.tech.obronor.network.ResponseCallback;
import obronor.elementfleet.tech.obronor.home.BaseActivity;
import obronor.elementfleet.tech.obronor.home.NotificationListener;
import obronor.elementfleet.tech.obronor.utilities.AesIvCipher;
import obronor.elementfleet.tech.obronor.utilities.AesKeyCipher;
import obronor.elementfleet.tech.obronor.utilities.DialogHelper;
import obronor.elementfleet.tech.obronor.utilities.ProgressDialogHelper;
import obronor.elementfleet.tech.obronor.utilities.RequestHelper;

/**
 * Registers itself as the click listener for every clickable view, so onClick tells the views
 * apart by id.
 */
public class ContactUsFragment extends Fragment implements View.OnClickListener {

    private RecyclerView contactCardList;
    private ImageView callImageView;
    private TextView premiumCallText;
    private TextView premiumEmailText;
    private TextView baseContactText;
    private TextView contactNumberText;
    private TextView giveFeedbackButton;
    private ImageView callIcon;
    /**
     * Set only from a premium response and dialled by call_imageview; on the personal path it is
     * never assigned.
     */
    private String phoneNumber;
    /**
     * Starts as "en" and changes only when setLanguage runs, which happens only on the personal
     * path.
     */
    private String language = "en";
    /**
     * Given only by the one-argument constructor; the no-argument constructor leaves it false.
     */
    private boolean premiumUser;
    /**
     * Starts empty so the request bodies still have a value if decryption throws before it is
     * assigned.
     */
    private String psnId = "";
    private SharedPreferences prefs;
    private ScrollView premiumScrollView;
    private LinearLayout baseUserLayout;
    private LinearLayout cardDetailsLayout;
    private String corpCode;
    LinearLayout accidentServiceLayout;
    LinearLayout maintenanceManagementLayout;
    LinearLayout driverSupportLayout;
    LinearLayout accidentDetailsLayout;
    LinearLayout maintenanceDetailsLayout;
    LinearLayout driverSupportDetailsLayout;
    LinearLayout accidentHeaderLayout;
    LinearLayout maintenanceHeaderLayout;
    LinearLayout driverSupportHeaderLayout;
    TextView driverSupportEmail;
    TextView driverSupportCall;
    TextView accidentEmail;
    TextView accidentCall;
    TextView maintenanceEmail;
    TextView maintenanceCall;
    ImageView driverSupportCallIcon;
    ImageView accidentCallIcon;
    ImageView maintenanceCallIcon;
    ImageView accidentArrow;
    ImageView maintenanceArrow;
    ImageView driverSupportArrow;
    /**
     * Ends up holding the dialect from the "Language_Selected" preferences, and it is sent in the
     * personal request body.
     */
    private String dialectCode;
    /**
     * Both general contact fields are filled from the personal response and used by the header
     * click and the call_icon dial; they stay null on the premium path.
     */
    private String generalContactInfo;
    private String generalContactNumber;
    private RequestHelper apiRequest;
    private NotificationListener activityCallback;
    private SharedPreferences languagePrefs;
    private String ltToken,userLogin,userType, clientNumber;
    /**
     * VehicleDetails is reused as a plain holder here: registration holds the category name, make
     * holds its email and carName holds its phone number.
     */
    private ArrayList<VehicleDetails> categories;
    /**
     * Rebuilt at the start of each parse and handed to CarListAdapter by showVehicles.
     */
    private ArrayList<Vehicle> vehicles;

    /**
     * When the framework recreates a fragment it calls the no-argument constructor, so after
     * recreation premiumUser reads false.
     */
    @SuppressLint("ValidFragment")
    public ContactUsFragment(boolean premiumUser) {
        this.premiumUser = premiumUser;
    }

    /**
     * The framework needs this public no-argument constructor to recreate the fragment.
     */
    public ContactUsFragment() {
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Holds the session values in private mode; setLanguage reads "phhDialectCd" from this
        // file as well.
        prefs = getContext().getSharedPreferences("com.element.xceleratedrivers.sharedprefs", Context.MODE_PRIVATE);
        try {

            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O_MR1){
                // On API 27 and up values go through AesIvCipher and below through
                // AesKeyCipher, so both the stored key and the stored value must have been
                // written by the same utility; the preference key itself is the encrypted form of
                // the plain name.
                psnId = AesIvCipher.decryptString("", prefs.getString(AesIvCipher.encryptString("", "psnID"), "psnID"));
                // Plain preference reads return the key's own name when the key is missing, so for
                // example corpCode becomes the literal "corpCode".
                corpCode = prefs.getString("corpCode", "corpCode");
                languagePrefs = getContext().getSharedPreferences("Language_Selected", Context.MODE_PRIVATE);
                ltToken = AesIvCipher.decryptString("", prefs.getString(AesIvCipher.encryptString("", "ltToken"), ""));
                userLogin = AesIvCipher.decryptString("", prefs.getString(AesIvCipher.encryptString("", "login"), ""));
                clientNumber =prefs.getString("clientNumber", "clientNumber");
                // The first read is replaced at once by the next line, so the value kept comes
                // from "Language_Selected" and is empty when that key is missing.
                dialectCode = prefs.getString("phhDialectCd", "phhDialectCd");
                // A missing "phhDialectCd" in "Language_Selected" gives an empty dialectCode,
                // which is then sent as is in the personal body.
                dialectCode=languagePrefs.getString("phhDialectCd","");
                userType=AesIvCipher.decryptString("", prefs.getString(AesIvCipher.encryptString("", "userType"), ""));

            }else {
                // Same reads as the branch above, but through AesKeyCipher with the "AES"
                // argument, for devices below API 27.
                psnId = AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES", "psnID"), "psnID"));
                corpCode = prefs.getString("corpCode", "corpCode");
                languagePrefs = getContext().getSharedPreferences("Language_Selected", Context.MODE_PRIVATE);
                ltToken = AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES", "ltToken"), ""));
                userLogin = AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES", "login"), ""));
                clientNumber =prefs.getString("clientNumber", "clientNumber");
                dialectCode = prefs.getString("phhDialectCd", "phhDialectCd");
                dialectCode=languagePrefs.getString("phhDialectCd","");
                userType=AesKeyCipher.decryptString("AES",prefs.getString(AesKeyCipher.encryptString("AES", "userType") , ""));

            }
        }catch (Exception e) {
            // If any read or decryption throws, the fields assigned after that point keep their
            // defaults: psnId "", language "en", and null for the strings. A null userType then
            // makes onViewCreated go to its catch block.
            Log.d("DecryptionEx:",e.toString());

        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_contact_us, container, false);

        premiumScrollView = view.findViewById(R.id.premeruser_scroll_layout);
        baseUserLayout = view.findViewById(R.id.baseuser_linearlayout);
        premiumCallText = view.findViewById(R.id.premium_usercall_text);
        premiumEmailText = view.findViewById(R.id.premium_emailaddress_text);
        contactCardList = view.findViewById(R.id.contactus_rv_cardetails);
        cardDetailsLayout = view.findViewById(R.id.cardetails_linearlayout);
        giveFeedbackButton = view.findViewById(R.id.givefeedback_button);
        accidentServiceLayout = view.findViewById(R.id.ll_accidentservice);
        maintenanceManagementLayout = view.findViewById(R.id.ll_maintenancemanagement);
        driverSupportLayout = view.findViewById(R.id.ll_driversupportcenter);
        callImageView = view.findViewById(R.id.call_imageview);
        baseContactText = view.findViewById(R.id.base_contxtview_details);
        contactNumberText = view.findViewById(R.id.contactno_textview);
        callIcon = view.findViewById(R.id.call_icon);
        accidentDetailsLayout = view.findViewById(R.id.accident_contactdetails);
        maintenanceDetailsLayout = view.findViewById(R.id.maintenance_contactdetails);
        driverSupportDetailsLayout = view.findViewById(R.id.driversupport_contactdetails);
        accidentHeaderLayout = view.findViewById(R.id.ll_accidentserviceheader);
        maintenanceHeaderLayout = view.findViewById(R.id.ll_maintenancemanagementheader);
        driverSupportHeaderLayout = view.findViewById(R.id.ll_driversupportcenterheader);
        driverSupportEmail = view.findViewById(R.id.driversupport_email);
        driverSupportCall = view.findViewById(R.id.driversupport_call);
        accidentEmail = view.findViewById(R.id.accident_email);
        accidentCall = view.findViewById(R.id.accident_call);
        maintenanceEmail = view.findViewById(R.id.maintenance_email);
        maintenanceCall = view.findViewById(R.id.maintenance_call);
        driverSupportCallIcon = view.findViewById(R.id.driversupport_callicon);
        accidentCallIcon = view.findViewById(R.id.accident_callicon);
        maintenanceCallIcon = view.findViewById(R.id.maintenance_callicon);
        accidentArrow = view.findViewById(R.id.accidentdropdownarrow_imageview);
        maintenanceArrow = view.findViewById(R.id.maintenancedropdownarrow_imageview);
        driverSupportArrow = view.findViewById(R.id.dropdownarrow_imageview);

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        try {
            // The layout is chosen from the decrypted userType, compared without regard to case,
            // and not from the premiumUser constructor flag. The accordion headers and section
            // call icons get listeners only on this premium branch.
            if (userType.equalsIgnoreCase("PREMIUM")) {
                baseUserLayout.setVisibility(View.GONE);
                premiumScrollView.setVisibility(View.VISIBLE);
                loadPremiumContacts();
                accidentHeaderLayout.setOnClickListener(this);
                maintenanceHeaderLayout.setOnClickListener(this);
                driverSupportHeaderLayout.setOnClickListener(this);
                driverSupportCallIcon.setOnClickListener(this);
                accidentCallIcon.setOnClickListener(this);
                maintenanceCallIcon.setOnClickListener(this);
            } else {
                premiumScrollView.setVisibility(View.GONE);
                baseUserLayout.setVisibility(View.VISIBLE);
                loadPersonalContacts();
            }
        } catch (Exception e){
            Log.e("Exception",e.getMessage());
        }
        // These listeners are set after the try block, so they are registered on both paths even
        // when loading throws.
        callImageView.setOnClickListener(this);
        giveFeedbackButton.setOnClickListener(this);
        callIcon.setOnClickListener(this);
        view.findViewById(R.id.header).setOnClickListener(this);

    }

    /**
     * Maps the dialect code from prefs to a locale and stores a language name: "3" gives
     * fr/French, "5" gives es/Spanish, "1" or "2" gives en/English. Any other code leaves language
     * as it was and writes no "Language" entry.
     */
    private void setLanguage(){
        String dialect = prefs.getString("phhDialectCd", "");

        SharedPreferences.Editor languageEditor = languagePrefs.edit();
        if (dialect.equalsIgnoreCase("3")) {
            language = "fr";
            languageEditor.putString("Language","French");
        }
        else if(dialect.equalsIgnoreCase("5")){
            language = "es";
            languageEditor.putString("Language", "Spanish");
        }
       else if(dialect.equalsIgnoreCase("1")){
            language = "en";
            languageEditor.putString("Language","English");
        }


        if(dialect.equalsIgnoreCase("2")){
            language = "en";
            languageEditor.putString("Language","English");
        }
        // commit writes to disk synchronously before the locale is applied below.
        languageEditor.commit();

        // Fetching language and set the language
        Locale locale = new Locale(language);
        // Sets the process-wide default locale, and the next lines push it into the activity's
        // base context resources so later getString calls use the new language.
        Locale.setDefault(locale);
        Configuration config = new Configuration();
        config.locale = locale;
        getActivity().getBaseContext().getResources().updateConfiguration(config, getActivity().getBaseContext().getResources().getDisplayMetrics());
    }

    /**
     * Builds a new adapter over the current vehicles list every time it is called, and lays the
     * cards out in a single horizontal row.
     */
    private void showVehicles() {
        CarListAdapter carListAdapter = new CarListAdapter(getActivity(), vehicles);
        LinearLayoutManager horizontalLayoutManager
                = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
        contactCardList.setVisibility(View.VISIBLE);
        contactCardList.setAdapter(carListAdapter);
        contactCardList.setLayoutManager(horizontalLayoutManager);
        carListAdapter.notifyDataSetChanged();
    }

    /**
     * The progress dialog shown here is dismissed inside parsePremiumResponse on success, or by
     * the error and bad-response callbacks. categories must be reset before the request, because
     * parseCategories only adds to it.
     */
    private void loadPremiumContacts() {
        try {
            ProgressDialogHelper.getInstance().show(getContext());
            apiRequest = new RequestHelper(getContext());
            categories = new ArrayList<>();
            vehicles = new ArrayList<>();
            // The premium request uses a context-based RequestHelper, unlike the personal one which
            // is tagged "help" and cancelled in onDestroy.
            apiRequest.requestJsonObject(1, "https://api.mobility-portal.example/v2.0/service/data/premium/getContactInfoData",
                    buildPremiumBody(), buildHeaders(), new ResponseCallback() {
                        @Override
                        public void onSuccess(String response) {
                            // Success does not dismiss the dialog here, because
                            // parsePremiumResponse does that as its first step.
                            parsePremiumResponse(response);
                        }

                        @Override
                        public void onErrorResponse(String error) {
                            ProgressDialogHelper.getInstance().dismiss();
                            DialogHelper.showSimpleDialog(getContext(), "", getString(R.string.error_loading_contacts), new android.content.DialogInterface.OnClickListener() {
                                public void onClick(android.content.DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                        }

                        @Override
                        public void onBadResponse() {
                            ProgressDialogHelper.getInstance().dismiss();
                        }
                    });
        } catch (Exception e) {
            // Covers a failure while setting up the request, so the progress dialog does not stay
            // open.
            ProgressDialogHelper.getInstance().dismiss();
        }
    }

    /**
     * Expects an object with "contactInfo" holding "categoryContactInfoList", "emailId" and
     * "phoneNumber", and a top-level "vehicalDetaillist". Without "contactInfo" nothing on the
     * screen changes, not even the vehicle list.
     */
    private void parsePremiumResponse(String response) {
        vehicles = new ArrayList<>();
        // Dismissed before parsing, so a JSONException below still leaves the dialog closed before
        // the error dialog opens.
        ProgressDialogHelper.getInstance().dismiss();
        try {
            JSONObject json = new JSONObject(response);
            JSONObject contactDetails = json.optJSONObject("contactInfo");

            if (contactDetails != null) {
                // Must run before updateContactDetails, which reads the categories filled here.
                parseCategories(contactDetails.optJSONArray("categoryContactInfoList"));
                JSONArray vehicleDetailsArray = json.optJSONArray("vehicalDetaillist");
                if (vehicleDetailsArray != null) {
                    for (int i = 0; i < vehicleDetailsArray.length(); i++) {
                        JSONObject vehicleObject = vehicleDetailsArray.getJSONObject(i);
                        Vehicle vehicle = new Vehicle();
                        vehicle.setAssetId(vehicleObject.optString("assetId"));
                        vehicle.setClientNumber(vehicleObject.optString("clientNumber"));
                        vehicle.setMake(vehicleObject.optString("make"));
                        vehicle.setModel(vehicleObject.optString("model"));
                        vehicle.setNmpl(vehicleObject.optString("nmpl"));
                        vehicle.setModelYear(vehicleObject.optString("modelYear"));
                        vehicle.setUnitNo(vehicleObject.optString("unitNo"));
                        vehicles.add(vehicle);
                    }
                    // An absent vehicle array hides the card area, but an empty array still shows
                    // it with no cards.
                    cardDetailsLayout.setVisibility(View.VISIBLE);
                    showVehicles();

                } else {
                    cardDetailsLayout.setVisibility(View.GONE);
                }
                // Categories missing from the list leave their section's email and phone text
                // unchanged.
                updateContactDetails();
                premiumEmailText.setText(contactDetails.optString("emailId"));
                // optString returns an empty string for a missing key, so the number shown and
                // dialled can be empty.
                phoneNumber = contactDetails.optString("phoneNumber");

                if (phoneNumber != null) {
                    premiumCallText.setText(phoneNumber);
                } else {
                    premiumCallText.setText("");
                }
            }
        } catch (JSONException e) {
            DialogHelper.showSimpleDialog(getContext(), "", getString(R.string.error_loading_contacts), new android.content.DialogInterface.OnClickListener() {
                public void onClick(android.content.DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
        }

    }

    /**
     * Matches each trimmed category name without regard to case against three fixed names. If one
     * name appears twice, the later entry overwrites the earlier, and unknown names are ignored.
     */
    private void updateContactDetails() {
        // Fill in the email and phone of each known category
        for (int i = 0; i < categories.size(); i++) {
            VehicleDetails details = categories.get(i);
            String categoryName = details.getRegistration().trim();
            if (categoryName.equalsIgnoreCase("Accident Services")) {
                accidentEmail.setText(details.getMake().trim());
                accidentCall.setText(details.getCarName().trim());
            }

            // Both spellings are accepted, so either form from the server fills the maintenance
            // section.
            if (categoryName.equalsIgnoreCase("Maintenance Management") || categoryName.equalsIgnoreCase("Maintenance Managment")) {
                maintenanceEmail.setText(details.getMake().trim());
                maintenanceCall.setText(details.getCarName().trim());
            }
            if (categoryName.equalsIgnoreCase("Driver Support Center")) {
                driverSupportEmail.setText(details.getMake().trim());
                driverSupportCall.setText(details.getCarName().trim());
            }
        }
    }

    /**
     * A null array adds nothing. An element that is not an object throws, is logged and skipped,
     * and the loop carries on with the rest.
     */
    private void parseCategories(JSONArray categoriesJsonArray) {
        if (categoriesJsonArray != null) {
            for (int i = 0; i < categoriesJsonArray.length(); i++) {
                try {
                    JSONObject categoryObject = categoriesJsonArray.getJSONObject(i);
                    VehicleDetails category = new VehicleDetails();
                    category.setRegistration(categoryObject.optString("categoryName"));
                    category.setMake(categoryObject.optString("emailId"));
                    category.setCarName(categoryObject.optString("phoneNumber"));
                    categories.add(category);
                } catch (JSONException e) {
                    Log.d("JSON Exception", e.toString());
                }
            }
        }
    }

    /**
     * Shared by both requests: the login and long-term token decrypted in onCreate go in the
     * X-USER and X-AUTH-LT headers, along with a fixed device type.
     */
    private HashMap<String, String> buildHeaders() {
        HashMap<String, String> header = new HashMap<>();
        header.put("Content-Type", "application/json");
        header.put("X-USER", userLogin);
        header.put("X-AUTH-LT", ltToken);
        header.put("X-DEVICETYPE", "ANDROID");
        return header;
    }

    /**
     * With org.json, putting a null value removes the key, so a field left null by failed
     * decryption is simply missing from the body.
     */
    private JSONObject buildPremiumBody() {
        JSONObject premiumJsonBody = new JSONObject();
        try {
            premiumJsonBody.put("psnId", psnId);
            // On this path setLanguage has not run in this fragment, so locale carries the field's
            // current value, "en" by default.
            premiumJsonBody.put("locale", language);
            premiumJsonBody.put("corpCode", corpCode);
            premiumJsonBody.put("clientId", clientNumber);

        } catch (JSONException e)
        {
            Log.d("JsonEx:", e.toString());
        }
        return premiumJsonBody;
    }

    /**
     * Unlike the premium request, this one sends dialectCode instead of a locale and no clientId.
     */
    private void loadPersonalContacts() {
        try {
            ProgressDialogHelper.getInstance().show(getContext());
            apiRequest = new RequestHelper("help");
            apiRequest.requestJsonObject(1, "https://api.mobility-portal.example/v2.0/service/data/personalize/contactData",
                    buildPersonalBody(), buildHeaders(), new ResponseCallback() {
                        @Override
                        public void onSuccess(String response) {
                            // Here the dialog is dismissed before parsing, because
                            // parsePersonalResponse does not dismiss it.
                            ProgressDialogHelper.getInstance().dismiss();
                            parsePersonalResponse(response);
                        }

                        @Override
                        public void onErrorResponse(String error) {
                            ProgressDialogHelper.getInstance().dismiss();
                            DialogHelper.showSimpleDialog(getContext(), "", getString(R.string.error_loading_contacts), new android.content.DialogInterface.OnClickListener() {
                                public void onClick(android.content.DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });
                        }

                        @Override
                        public void onBadResponse() {
                            ProgressDialogHelper.getInstance().dismiss();
                        }
                    });
        } catch (Exception e) {
            ProgressDialogHelper.getInstance().dismiss();
        }
    }

    /**
     * Unlike the premium parser, the vehicle array is read whether or not "contactInfo" is
     * present.
     */
    private void parsePersonalResponse(String response) {
        vehicles = new ArrayList<>();
        try {
            JSONObject json = new JSONObject(response);
            JSONObject contactDetails = json.optJSONObject("contactInfo");
            if (contactDetails != null) {
                generalContactInfo = contactDetails.optString("generalContactInfo1");
                generalContactNumber = contactDetails.optString("generalContactNumber1");
                // Runs before the comparison below, so language already reflects the stored
                // dialect when the Spanish check is made.
                setLanguage();

                // Only this exact English sentence is swapped for the localized resource, and only
                // when language is "es"; any other text from the server is shown as sent.
                if (generalContactInfo.equalsIgnoreCase("If you have a question that was not addressed anywhere else in the site, please call:")) {
                    if (language.equalsIgnoreCase("es")) {
                        baseContactText.setText(getString(R.string.contact_us_baseuser_text));
                    } else {
                        baseContactText.setText(generalContactInfo);
                    }
                } else {
                    baseContactText.setText(generalContactInfo);
                }
                // Formats a ten-digit number as a North American style string, e.g. "5551234567"
                // becomes "(555) 123-4567". A number shorter than six characters is shown as sent.
                if (generalContactNumber.length() >= 6) {
                    contactNumberText.setText("(" + generalContactNumber.substring(0, 3) + ") "
                            + generalContactNumber.substring(3, 6) + "-" + generalContactNumber.substring(6));
                } else {
                    contactNumberText.setText(generalContactNumber);
                }
            }

            // Parsed the same way as in the premium response: an absent array hides the card area.
            JSONArray vehicleDetailsArray = json.optJSONArray("vehicalDetaillist");
            if (vehicleDetailsArray != null) {
                for (int i = 0; i < vehicleDetailsArray.length(); i++) {
                    JSONObject vehicleObject = vehicleDetailsArray.getJSONObject(i);
                    Vehicle vehicle = new Vehicle();
                    vehicle.setAssetId(vehicleObject.optString("assetId"));
                    vehicle.setClientNumber(vehicleObject.optString("clientNumber"));
                    vehicle.setMake(vehicleObject.optString("make"));
                    vehicle.setModel(vehicleObject.optString("model"));
                    vehicle.setNmpl(vehicleObject.optString("nmpl"));
                    vehicle.setModelYear(vehicleObject.optString("modelYear"));
                    vehicle.setUnitNo(vehicleObject.optString("unitNo"));
                    vehicles.add(vehicle);
                }
                cardDetailsLayout.setVisibility(View.VISIBLE);
                showVehicles();
            } else {
                cardDetailsLayout.setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            // This parser shows a fixed English message, while the premium one uses the
            // error_loading_contacts string resource.
            DialogHelper.showSimpleDialog(getContext(), "", "Error in Fetching Data", new android.content.DialogInterface.OnClickListener() {
                public void onClick(android.content.DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
        }

    }

    private JSONObject buildPersonalBody() {
        JSONObject personalJsonBody = new JSONObject();
        try {
            personalJsonBody.put("psnId", psnId);
            // dialectCode may be empty when "Language_Selected" has no "phhDialectCd", and it is
            // still sent.
            personalJsonBody.put("dialectCode", dialectCode);
            personalJsonBody.put("corpCode", corpCode);

        } catch (JSONException e) {
            Log.d("JsonEx:", e.toString());
        }
        return personalJsonBody;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // activityCallback stays null when the host activity does not implement
        // NotificationListener; onResume and onDetach use it without a null check.
        if (context instanceof NotificationListener) {
            activityCallback = (NotificationListener) context;
        }
    }

    /**
     * Passes the contact_us title along with premiumUser, so the boolean sent matches the
     * constructor flag.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (premiumUser) {
            activityCallback.updateState(getResources().getString(R.string.contact_us), true);
        } else {
            activityCallback.updateState(getResources().getString(R.string.contact_us), false);
        }
    }

    /**
     * Only premium screens hand the find_service title back to the activity on detach, and then
     * the callback reference is dropped.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        if (premiumUser) {
            activityCallback.updateState(getResources().getString(R.string.find_service), false);
        }
        activityCallback = null;
    }

    @Override
    public void onClick(View v) {
        Intent callIntent;
        switch (v.getId()) {
            case R.id.givefeedback_button:
                // Both branches pass the same value as premiumUser, so the feedback screen gets
                // the constructor flag.
                if (premiumUser) {
                    ((BaseActivity) getActivity()).replaceFragment(new FeedbackFragment(premiumUser));
                } else {
                    ((BaseActivity) getActivity()).replaceFragment(new FeedbackFragment(false));
                }
                break;

            // Passes the general contact text under "email" and the raw number under "phone"; on
            // the premium path both are null. The cast below requires the host to be a
            // BaseActivity.
            case R.id.header:
                UserDetailsFragment userDetailsFragment = new UserDetailsFragment();
                Bundle bundle = new Bundle();
                bundle.putString("email", generalContactInfo);
                bundle.putString("phone", generalContactNumber);
                userDetailsFragment.setArguments(bundle);
                ((BaseActivity) getContext()).replaceFragment(userDetailsFragment);
                break;
            // The three headers work as an accordion: the clicked section toggles and its arrow
            // flips, while the other two always close. This keeps at most one section open.
            case R.id.ll_accidentserviceheader:
                if (accidentDetailsLayout.getVisibility() == View.GONE) {
                    accidentDetailsLayout.setVisibility(View.VISIBLE);
                    accidentArrow.setImageResource(R.drawable.up_arrow);
                } else {
                    accidentDetailsLayout.setVisibility(View.GONE);
                    accidentArrow.setImageResource(R.drawable.down_arrow);
                }
                maintenanceDetailsLayout.setVisibility(View.GONE);
                maintenanceArrow.setImageResource(R.drawable.down_arrow);
                driverSupportDetailsLayout.setVisibility(View.GONE);
                driverSupportArrow.setImageResource(R.drawable.down_arrow);
                break;
            case R.id.ll_driversupportcenterheader:
                accidentDetailsLayout.setVisibility(View.GONE);
                accidentArrow.setImageResource(R.drawable.down_arrow);
                maintenanceDetailsLayout.setVisibility(View.GONE);
                maintenanceArrow.setImageResource(R.drawable.down_arrow);
                if (driverSupportDetailsLayout.getVisibility() == View.GONE) {
                    driverSupportDetailsLayout.setVisibility(View.VISIBLE);
                    driverSupportArrow.setImageResource(R.drawable.up_arrow);

                } else {
                    driverSupportDetailsLayout.setVisibility(View.GONE);
                    driverSupportArrow.setImageResource(R.drawable.down_arrow);
                }
                break;
            case R.id.ll_maintenancemanagementheader:
                accidentDetailsLayout.setVisibility(View.GONE);
                accidentArrow.setImageResource(R.drawable.down_arrow);
                if (maintenanceDetailsLayout.getVisibility() == View.GONE) {
                    maintenanceDetailsLayout.setVisibility(View.VISIBLE);
                    maintenanceArrow.setImageResource(R.drawable.up_arrow);

                } else {
                    maintenanceDetailsLayout.setVisibility(View.GONE);
                    maintenanceArrow.setImageResource(R.drawable.down_arrow);
                }
                driverSupportDetailsLayout.setVisibility(View.GONE);
                driverSupportArrow.setImageResource(R.drawable.down_arrow);
                break;

            // ACTION_DIAL opens the dialer with the number filled in and does not place the call,
            // so no call permission is needed. The number is taken from the text the section
            // currently shows.
            case R.id.driversupport_callicon:
                callIntent = new Intent(Intent.ACTION_DIAL);
                callIntent.setData(Uri.parse("tel:" + driverSupportCall.getText()));
                startActivity(callIntent);
                break;
            case R.id.accident_callicon:
                callIntent = new Intent(Intent.ACTION_DIAL);
                callIntent.setData(Uri.parse("tel:" + accidentCall.getText()));
                startActivity(callIntent);
                break;
            case R.id.maintenance_callicon:
                callIntent = new Intent(Intent.ACTION_DIAL);
                callIntent.setData(Uri.parse("tel:" + maintenanceCall.getText()));
                startActivity(callIntent);
                break;

            case R.id.call_icon:
                callIntent = new Intent(Intent.ACTION_DIAL);
                // Dials the raw server number, not the bracketed form shown in contactNumberText.
                callIntent.setData(Uri.parse("tel:" + generalContactNumber));
                startActivity(callIntent);
                break;
            case R.id.call_imageview:
                callIntent = new Intent(Intent.ACTION_DIAL);
                // phoneNumber is set only by a premium response; on the personal path this button
                // dials whatever the field holds.
                callIntent.setData(Uri.parse("tel:" + phoneNumber));
                startActivity(callIntent);
                break;
        }
    }

    /**
     * Cancels only the requests tagged "help", which is the tag given to the personal request.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        XFDApplication.getInstance().cancelPendingRequests("help");
    }
}
