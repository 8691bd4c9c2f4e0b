/*
 * Runs the contact-details step of booking a service appointment: it shows a form for the driver's
 * first name, last name, email, phone and odometer, plus the chosen station and vehicle, and then
 * moves on to BaseSelectServicesFragment. The "isHomeFragment" argument picks the mode and
 * defaults to true when absent. In home mode the saved contact details come from one network
 * request that buildRequestBody and buildHeaders prepare. In the other mode the fields are filled
 * from the parcelable appointmentPojo. Loading runs from onStart through loadDataIfVisible, and
 * the user-visible hint gates it so it runs once per arming; onCreate and onTouchIdSuccess arm it.
 * Credentials and the submitted form values sit in SharedPreferences, and every lookup and write
 * passes through AesIvCipher on SDK 27 and above, or AesKeyCipher below that.
 */
package obronor.elementfleet.tech.obronor.bookappointment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.URLSpan;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.elementfleet.obronor.R;

import java.net.URL;
import java.util.HashMap;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import obronor.elementfleet.tech.obronor.application.XFDApplication;
import obronor.elementfleet.tech.obronor.findservices.model.ServiceStation;
import obronor.elementfleet.tech.obronor.home.BaseActivity;
import obronor.elementfleet.tech.obronor.home.HomeFragment;
import obronor.elementfleet.tech.obronor.home.NotificationListener;
import obronor.elementfleet.tech.obronor.login.TouchIdListener;
import obronor.elementfleet.tech.obronor.login.TouchIdLoginFragment;
import obronor.elementfleet.tech.obronor.network.ResponseCallback;
import obronor.elementfleet.tech.obronor.utilities.AesIvCipher;
import obronor.elementfleet.tech.obronor.utilities.AesKeyCipher;
import obronor.elementfleet.tech.obronor.utilities.FleetCodeMapper;
import obronor.elementfleet.tech.obronor.utilities.ProgressDialogHelper;
import obronor.elementfleet.tech.obronor.utilities.RequestHelper;

/**
 * Implements TouchIdListener so that the TouchIdLoginFragment opened in handleError can report
 * back, through onTouchIdSuccess or onTouchIdFailure, whether the user signed in again.
 */
public class ContactInfoFragment extends Fragment implements TouchIdListener {

  /**
   * Set in onAttach only when the host activity implements NotificationListener, and cleared in
   * onDetach, so onResume must null-check it before use.
   */
  private NotificationListener fragmentListener;
  private Button nextButton;
  private TextView backText;
  private EditText firstNameEdit;
  private EditText lastNameEdit;
  private EditText emailEdit;
  private EditText phoneEdit;
  private EditText odometerEdit;
  /**
   * These five hold raw strings from the home-mode response. JSON null arrives as the literal text
   * "null", and populateFields filters that out.
   */
  private String firstName;
  private String lastName;
  private String emailId;
  private String phoneNumber;
  private String odometerReading;
  private TextView privacyPolicyText;
  private ImageButton callButton;
  private TextView phoneNumberText;
  private TextView address1Text;
  private TextView address2Text;
  /**
   * Read from the arguments in onCreateView and read again in applyServiceItem. openMap uses it in
   * home mode and onNextClicked forwards it.
   */
  private ServiceStation serviceItem;
  private ImageView businessNameImage;
  private ImageView vehicleImage;
  private TextView statusText;
  private TextView carProdlineText;
  private TextView issidTagText;
  private TextView unitNumberText;
  private TextInputLayout firstNameLayout;
  private TextInputLayout lastNameLayout;
  private TextInputLayout odometerLayout;
  private TextInputLayout phoneLayout;
  private TextView odometerContentText;
  /**
   * Assigned only in home mode, inside loadDataIfVisible, before loadAppointment runs.
   * buildRequestBody and the success callback both dereference it.
   */
  private Vehicle vehicleData;
  /**
   * Read once in onViewCreated. handleError treats the value "Expired" as an auth failure even
   * when the error text does not say so. If decryption fails, it stays null.
   */
  private String stToken;
  private SharedPreferences prefs;
  private RelativeLayout rootLayout;
  private ScrollView scrollView;
  private CardView cardView;
  private RelativeLayout numbersTextsLayout;
  /**
   * Opens the same preferences file that onCreateView clears the "stringBuffer" key from.
   * onNextClicked forwards whatever value that key holds then as "stringBufferOld".
   */
  SharedPreferences stringBufferPrefs;
  private AppointmentDetails appointmentPojo;
  /**
   * Passed on to BaseSelectServicesFragment. In history mode it is overwritten from the arguments,
   * and Bundle.getString gives null when that key is missing.
   */
  private String selectedServices = "";
  /**
   * Set once, in the first global layout pass of onCreateView, and used by the scroll listener as
   * the full height of the collapsible header.
   */
  private int headerHeight = 0; //initial height of numbers_texts_layout when text is showing

  @Override
  public void onCreate(Bundle savedInstanceState){
    super.onCreate(savedInstanceState);
    // Arms the visibility flag so the first onStart loads data. loadDataIfVisible clears the flag
    // afterwards, so later onStart calls, for example after returning from the dialer, do not
    // reload.
    setUserVisibleHint(true);

  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

    // Inflates with the container's context, so this fragment must be placed in a parent view. A
    // null container would throw here.
    View rootView = LayoutInflater.from(container.getContext()).inflate(R.layout.fragment_contact_info, container, false);
    bindViews(rootView);

    AppCompatActivity appCompatActivity = (AppCompatActivity) getActivity();
    ActionBar actionBar = appCompatActivity.getSupportActionBar();
    // The action bar stays hidden while this screen exists, and onDestroy shows it again.
    actionBar.hide();

    rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
      @Override
      public void onGlobalLayout() {
         // Distance from the header's top to the scroll view's top, which is the header's laid-out
         // height when nothing is above it. For example, a scrollView y of 300 and a header y of
         // 120 give 180. The listener removes itself so this is measured only on the first pass.
         headerHeight = (int)scrollView.getY() - (int)numbersTextsLayout.getY();
          rootLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);

      }
    });

    // Clears "stringBuffer" every time the view is created. Unless something writes the key again
    // before Next, onNextClicked forwards an empty string.
    SharedPreferences pref = getActivity().getSharedPreferences("stringbuffercheck", Context.MODE_PRIVATE);
    pref.edit().remove("stringBuffer").apply();

    // pojo for Appointment history
    if(getArguments()!= null) {
      // Both parcelables are optional. In home mode only serviceItem is expected, and in history
      // mode appointmentPojo.
      appointmentPojo = getArguments().getParcelable("combinedAppointmentPojo");
      serviceItem = getArguments().getParcelable("serviceItem");
    }
    // Assigned again in onViewCreated. The stored values are read back in buildRequestBody and
    // buildHeaders, and written in saveFormValues.
    prefs = getContext().getSharedPreferences("com.element.xceleratedrivers.sharedprefs", Context.MODE_PRIVATE);
    stringBufferPrefs = getActivity().getSharedPreferences("stringbuffercheck", Context.MODE_PRIVATE);

    setupScrollListener();
    nextButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        onNextClicked();
      }
    });

    backText.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Home mode (or a missing flag) just pops the top back-stack entry. History mode pops
        // everything down to and including the first entry, then opens the confirmation screen for
        // appointmentPojo's id. That path needs a non-empty back stack, or getBackStackEntryAt(0)
        // throws, and a non-null appointmentPojo.
        if(getArguments() != null && getArguments().getBoolean("isHomeFragment", true))
          getActivity().getSupportFragmentManager().popBackStack();
        else{
          FragmentManager fragmentManager = getFragmentManager();
          fragmentManager.popBackStack(fragmentManager.getBackStackEntryAt(0).getId(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
          BookAppointmentConfirmationFragment profileSummaryFragment = new BookAppointmentConfirmationFragment();
          Bundle bundle = new Bundle();
          putFromHomeFlag(bundle);
          bundle.putString("appointmentId",appointmentPojo.getAppointmentId());
          bundle.putBoolean("isHomeFragment", false);
          // The key is spelled "isRechedule" and the receiver reads it under that exact spelling,
          // so the two must stay in sync.
          bundle.putString("isRechedule", "notscheduled");
          profileSummaryFragment.setArguments(bundle);
          ((BaseActivity) getActivity()).replaceFragment(profileSummaryFragment);
        }
      }
    });

    callButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        String phoneNum = phoneNumberText.getText().toString();
        // Dashes are removed before building the tel: URI, so "555-123-4567" dials
        // "tel:5551234567". ACTION_DIAL only opens the dialer and places no call.
        String strippedPhoneNum = phoneNum.replaceAll("-", "");
        Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + strippedPhoneNum));
        startActivity(callIntent);
      }
    });
    // Swaps the underlined link spans for plain ones before the click listener is attached. The
    // click itself goes through openMap, which opens a URL that depends on the mode.
    linkifyPrivacyPolicy();
    privacyPolicyText.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        openMap();
      }
    });
    return rootView;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    prefs = getContext().getSharedPreferences("com.element.xceleratedrivers.sharedprefs", Context.MODE_PRIVATE);
    try {

      // Picks the cipher helper by SDK level, matching the write paths in saveFormValues. The
      // preference key itself also passes through encryptString, so reads and writes only line up
      // when both use the same helper. Any exception is logged and stToken stays unchanged.
      if(Build.VERSION.SDK_INT >= 27) {
        stToken = AesIvCipher.decryptString("",prefs.getString(AesIvCipher.encryptString("","stToken"), ""));
      }else {
        stToken = AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES","stToken"), ""));
      }

    }catch (Exception exception){
      Log.d("DecryptionEx:",exception.toString());
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    if (fragmentListener != null) {
      // Sets the host's title to the appointment string. The false argument is passed through to
      // the host.
      fragmentListener.updateState(getString(R.string.appointment), false);
    }

  }

  @Override
  public void onStart() {
    super.onStart();
    loadDataIfVisible();
  }

  private void loadAppointment() {
    // The tag matches the one onDestroy passes to cancelPendingRequests, so a request still in
    // flight is dropped when this fragment is destroyed.
    RequestHelper requestHelper = new RequestHelper("book_appointment_contact_info");
    String url = "https://api.servicebooking.example/v2.0/service/data/location/requestForDetails";

    // The progress dialog is shown before the request. Each of the three callbacks dismisses it
    // first.
    ProgressDialogHelper.getInstance().show(getContext());
    try {
      // Passes method code 1, the JSON body and the header map to RequestHelper. The outer catch
      // below only sees a JSONException thrown while issuing the call, not one thrown inside the
      // callbacks.
      requestHelper.requestJsonObject(1,
              url,
              buildRequestBody(),
              buildHeaders(),
              new ResponseCallback() {
                @Override
                public void onSuccess(String response) {
                  try {
                    Log.d("XXXXXXXXX", response);
                    ProgressDialogHelper.getInstance().dismiss();
                    JSONObject serviceObject = new JSONObject(response);
                    // JSONObject.getString throws for a missing key and never returns null. It
                    // returns the text "null" for a JSON null, so only a present, non-"null",
                    // non-empty first name counts as saved contact data. If any of the four later
                    // keys is missing, the JSONException skips the rest and the screen stays
                    // unfilled.
                    if(serviceObject.getString("firstName") != null && !serviceObject.getString("firstName").equals("null") && !serviceObject.getString("firstName").isEmpty()) {
                      firstName = serviceObject.getString("firstName");
                      lastName = serviceObject.getString("lastName");
                      emailId = serviceObject.getString("emailId");
                      phoneNumber = serviceObject.getString("phoneNumber");
                      odometerReading = serviceObject.getString("odometerReading");
                      populateFields();
                      // Renders the station card from the arguments after the form is filled. That
                      // reassigns serviceItem from the same argument key.
                      initFromArguments();

                      // The vehicle image arrives as Base64 text. When decodeImage returns null,
                      // the view keeps its default background and drawable.
                      Bitmap image = decodeImage(vehicleData.getVehicleImage());
                      if(image != null) {
                        BitmapDrawable bmpDrawable = new BitmapDrawable(getContext().getResources(), image);
                        vehicleImage.setBackgroundResource(0);
                        vehicleImage.setImageDrawable(bmpDrawable);
                      }
                      statusText.setText(FleetCodeMapper.getOrEmpty(vehicleData.getStatus()));

                      // Joins model year, product line and the last vehicle value with single
                      // spaces. Empty parts leave extra spaces, so "2019", "" and "X" give "2019
                      // X".
                      carProdlineText.setText(FleetCodeMapper.getOrEmpty(vehicleData.getModYr()) + " " + FleetCodeMapper.getOrEmpty(vehicleData.getProdLine()) + " " + FleetCodeMapper.getOrEmpty(vehicleData.getNmpl()));
                      String issid_tag = FleetCodeMapper.getOrEmpty(vehicleData.getTagIssStCd()) + " - " + FleetCodeMapper.getOrEmpty(vehicleData.getTagNo());
                      // When both getOrEmpty results are empty, the joined text is exactly " - "
                      // and the field is cleared. Otherwise each part is trimmed, so "TX " and "
                      // 123" show as "TX - 123".
                      if(!issid_tag.equalsIgnoreCase(" - "))
                        issidTagText.setText(FleetCodeMapper.getOrEmpty(vehicleData.getTagIssStCd()).trim() + " - " + FleetCodeMapper.getOrEmpty(vehicleData.getTagNo()).trim());
                      else
                        issidTagText.setText("");

                      unitNumberText.setText("#" + FleetCodeMapper.getOrEmpty(vehicleData.getUnitNo()));

                    }else {
                      // With no first name, the user sees the appointment_scheduled message.
                      // Because the dialog cannot be cancelled, its single OK button is the only
                      // way out, and it switches the bottom navigation to home.
                      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyDialogTheme);

                      builder.setMessage(getResources().getString(R.string.appointment_scheduled));
                      builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                          dialog.dismiss();
                          ((BaseActivity) getActivity()).selectNavigationItem(R.id.action_home);

                        }
                      });


                      builder.setCancelable(false);
                      AlertDialog alertDialog = builder.create();

                      alertDialog.show();

                      // Get the alert dialog buttons reference
                      Button positiveButton = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                      // Change the alert dialog button text color
                      positiveButton.setTextColor(ContextCompat.getColor(getContext(), R.color.text_color_blue));

                    }
                    } catch (JSONException e) {
                    // A parse failure is only logged. The progress dialog was already dismissed
                    // above, so the screen stays unfilled.
                    Log.d("JSONException", e.getMessage() + "");
                  }
                }

                @Override
                public void onErrorResponse(String error) {
                  ProgressDialogHelper.getInstance().dismiss();
                  // handleError opens re-authentication only for auth-looking errors. Other errors
                  // leave the form empty without any message.
                  handleError(error);
                }

                @Override
                public void onBadResponse() {
                  ProgressDialogHelper.getInstance().dismiss();
                }
              }
      );
    } catch (JSONException e) {
      // Only reached if requestJsonObject itself throws a JSONException while setting up the
      // request.
      Log.d("getAppointmentResponse", e.getMessage() + "");
    }

  }

  /**
   * Prepares request body
   *
   * @return the request body
   */
  private JSONObject buildRequestBody() {
    // Both SDK branches send the same five fields. When a preference is missing, the fallback is
    // the literal key name, which is then passed through decryptString. If any step throws, the
    // body built so far is still returned and sent.
    JSONObject body = new JSONObject();
    try {
      if(Build.VERSION.SDK_INT >= 27) {
        body.put("unitNo", vehicleData.getUnitNo());
        body.put("personId", AesIvCipher.decryptString("",prefs.getString(AesIvCipher.encryptString("","psnID"), "psnID")));
        // corpCode is read and stored as plain text, unlike the other values here, which go
        // through a cipher helper.
        body.put("corpCd", prefs.getString("corpCode", "corpCode"));
        body.put("edit", "false");
        body.put("cliNo", AesIvCipher.decryptString("",prefs.getString(AesIvCipher.encryptString("","cliNo"), "cliNo")));
      }else {
        body.put("unitNo", vehicleData.getUnitNo());
        body.put("personId", AesKeyCipher.decryptString("AES",prefs.getString(AesKeyCipher.encryptString("AES","psnID"), "psnID")));
        body.put("corpCd", prefs.getString("corpCode", "corpCode"));
        body.put("edit", "false");
        body.put("cliNo", AesKeyCipher.decryptString("AES",prefs.getString(AesKeyCipher.encryptString("AES","cliNo"), "cliNo")));
      }

    } catch (JSONException e) {
      Log.d("JSONException", e.getMessage() + "");
    }catch (Exception exception){
      Log.d("DecryptionEx:",exception.toString());
    }
    return body;
  }

  /**
   * Builds headers for requests
   *
   * @return an HashMap of type String, String
   */
  private HashMap<String, String> buildHeaders() {
    // Content-Type is always present. The three credential headers come from preferences, with
    // literal fallbacks, as in buildRequestBody.
    HashMap<String, String> headers = new HashMap<>();
    headers.put("Content-Type", "application/json");
    try {
      if(Build.VERSION.SDK_INT >= 27) {
        headers.put("X-USER", AesIvCipher.decryptString("",prefs.getString(AesIvCipher.encryptString("","login"), "login")));
        headers.put("X-AUTH-LT", AesIvCipher.decryptString("",prefs.getString(AesIvCipher.encryptString("","ltToken"), "ltToken")));
        headers.put("X-AUTH-ST", AesIvCipher.decryptString("",prefs.getString(AesIvCipher.encryptString("","stToken"), "stToken")));
      } else {
        headers.put("X-USER", AesKeyCipher.decryptString("AES",prefs.getString(AesKeyCipher.encryptString("AES","login"), "login")));
        headers.put("X-AUTH-LT", AesKeyCipher.decryptString("AES",prefs.getString(AesKeyCipher.encryptString("AES","ltToken"), "ltToken")));
        headers.put("X-AUTH-ST", AesKeyCipher.decryptString("AES",prefs.getString(AesKeyCipher.encryptString("AES","stToken"), "stToken")));
      }

      // This sits inside the try after the credential lookups, so an exception in any of them also
      // leaves out X-DEVICETYPE.
      headers.put("X-DEVICETYPE", "ANDROID");

    }catch (Exception exception){
      Log.d("DecryptionEx:",exception.toString());
    }
    return headers;
  }

  /**
   * Triggers re-authentication when the error text contains "401" or "AuthFailureError", or when
   * the stored short token reads "Expired". A successful sign-in comes back through
   * onTouchIdSuccess, and a failed one through onTouchIdFailure. Any other error does nothing
   * here.
   */
  public void handleError(String error) {

    if(error.contains("401") || error.contains("AuthFailureError") || "Expired".equalsIgnoreCase(stToken) ) {
      ProgressDialogHelper.getInstance().show(getContext());
      DialogFragment newFragment = TouchIdLoginFragment.newInstance(this);
      newFragment.show(getActivity().getSupportFragmentManager(), "TouchID Fragment");
      if(newFragment.isVisible()) {

        ProgressDialogHelper.getInstance().dismiss();
      }
    }
  }


  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    // A host that does not implement NotificationListener is only logged. The fragment keeps
    // working, without title updates.
    if (context instanceof NotificationListener) {
      fragmentListener = (NotificationListener) context;
    } else {
      Log.d("", context.toString() + " must implement OnFragmentInteractionListener");
    }
  }

  @Override
  public void onDetach() {
    super.onDetach();
    fragmentListener = null;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Cancels the contact-info request tagged in loadAppointment, so its callbacks do not reach a
    // destroyed fragment.
    XFDApplication.getInstance().cancelPendingRequests("book_appointment_contact_info");
    ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
    actionBar.show();
  }

  /**
   * Does nothing unless every required field passes. Both modes save the form and replace the
   * screen with BaseSelectServicesFragment. Home mode passes the station, vehicle and stringBuffer
   * value, while history mode passes appointmentPojo. getArguments() must be non-null here.
   */
  private void onNextClicked() {

    if (validateFields()){
      if(getArguments().getBoolean("isHomeFragment", true)) {
        saveFormValues();
        BaseSelectServicesFragment fragment = new BaseSelectServicesFragment();
        Bundle args = new Bundle();
        putFromHomeFlag(args);
        args.putParcelable("serviceItem", serviceItem);
        args.putParcelable("vehicleData", vehicleData);
        args.putString("selectedServices", selectedServices);
        args.putBoolean("isHomeFragment", true);
        args.putString("stringBufferOld", stringBufferPrefs.getString("stringBuffer",""));
        fragment.setArguments(args);

        ((BaseActivity) getActivity()).replaceFragment(fragment);
      } else {
        saveFormValues();
        BaseSelectServicesFragment fragment = new BaseSelectServicesFragment();
        Bundle args = new Bundle();
        putFromHomeFlag(args);
        args.putBoolean("isHomeFragment", false);
        args.putParcelable("combinedAppointmentPojo", appointmentPojo);
        args.putString("selectedServices", selectedServices);
        fragment.setArguments(args);

        ((BaseActivity) getActivity()).replaceFragment(fragment);
      }
    }
  }

  /**
   * Each check runs even after an earlier one fails, so every invalid field shows its error at
   * once. Focus ends on the last failing field because each requestFocus replaces the one before.
   * Email is never checked. Each failed check adds another required watcher, which clears the
   * error as soon as the field is non-empty.
   */
  private boolean validateFields() {
    boolean response = true;
    if (firstNameEdit.getText().toString().trim().length() == 0 || firstNameEdit.getText().toString().equals("null")) {
      firstNameEdit.requestFocus();
      firstNameLayout.setError(getResources().getString(R.string.first_name_req));
      firstNameLayout.getEditText().addTextChangedListener(new RequiredFieldWatcher(firstNameLayout, getResources().getString(R.string.first_name_req), true));
      response = false;
    }
    if (lastNameEdit.getText().toString().trim().length() == 0 || lastNameEdit.getText().toString().equals("null")) {
      lastNameEdit.requestFocus();
      lastNameLayout.setError(getResources().getString(R.string.last_name_req));
      lastNameLayout.getEditText().addTextChangedListener(new RequiredFieldWatcher(lastNameLayout, getResources().getString(R.string.last_name_req), true));
      response = false;
    }
    // The phone must have at least 12 characters, which is the dashed form of ten digits, such as
    // "555-123-4567". "555-123-456" has 11 characters and fails.
    if (phoneEdit.getText().toString().trim().length() == 0 || phoneEdit.getText().toString().equals("null")
            || phoneEdit.getText().toString().length() < 12) {
      // special case for phone no. It's length needs to be 12
      phoneEdit.requestFocus();
      phoneLayout.setError(getResources().getString(R.string.phone_no_req));
      phoneLayout.getEditText().addTextChangedListener(new RequiredFieldWatcher(phoneLayout, getResources().getString(R.string.phone_no_req), true));
      response = false;
    }
    if (odometerEdit.getText().toString().trim().length() == 0 || odometerEdit.getText().toString().equals("null")) {
      odometerEdit.requestFocus();
      odometerLayout.setError(getResources().getString(R.string.odometer_req));
      odometerLayout.getEditText().addTextChangedListener(new RequiredFieldWatcher(odometerLayout, getResources().getString(R.string.odometer_req), true));
      response = false;
    }
    return response;
  }


  /**
   * Names, email and phone are stored with both key and value passed through the SDK-matched
   * cipher helper, so the stored keys match the lookups elsewhere. The odometer is stored as plain
   * text under "mOdometer". apply() writes asynchronously. If any encryption throws, nothing is
   * applied.
   */
  private void saveFormValues() {

    SharedPreferences.Editor editor = prefs.edit();


    try {
      if(Build.VERSION.SDK_INT >= 27) {
        editor.putString(AesIvCipher.encryptString("","firstName"), AesIvCipher.encryptString("",firstNameEdit.getText().toString().trim()));
        editor.putString(AesIvCipher.encryptString("","lastName"), AesIvCipher.encryptString("",lastNameEdit.getText().toString().trim()));
        editor.putString(AesIvCipher.encryptString("","mEmailStr"), AesIvCipher.encryptString("",emailEdit.getText().toString().trim()));
        editor.putString(AesIvCipher.encryptString("","mPhoneNumber"), AesIvCipher.encryptString("",phoneEdit.getText().toString().trim()));
        editor.putString("mOdometer", odometerEdit.getText().toString().trim());
        editor.apply();
      }else {
      editor.putString(AesKeyCipher.encryptString("AES","firstName"), AesKeyCipher.encryptString("AES",firstNameEdit.getText().toString().trim()));
      editor.putString(AesKeyCipher.encryptString("AES","lastName"), AesKeyCipher.encryptString("AES",lastNameEdit.getText().toString().trim()));
      editor.putString(AesKeyCipher.encryptString("AES","mEmailStr"), AesKeyCipher.encryptString("AES",emailEdit.getText().toString().trim()));
      editor.putString(AesKeyCipher.encryptString("AES","mPhoneNumber"), AesKeyCipher.encryptString("AES",phoneEdit.getText().toString().trim()));
      editor.putString("mOdometer", odometerEdit.getText().toString().trim());
      editor.apply();
      }

    }catch (Exception exception){
      Log.d("DecryptionEx:",exception.toString());
    }

  }

  /**
   * The watcher removes itself before setText and adds itself back afterwards, since otherwise
   * setText would call onTextChanged again without end. Text equal to the notavailable string is
   * left as is. Any other text has its dashes stripped and is re-dashed by digit count. The caret
   * then moves to the end.
   */
  private void attachPhoneFormatter() {
    phoneEdit.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        try {

          phoneEdit.removeTextChangedListener(this);
          String phone = phoneEdit.getText().toString();

          if(!phone.equalsIgnoreCase(getResources().getString(R.string.notavailable))) {
            // The length filter caps input at 12 characters, which is ten digits plus two dashes.
            // It is reapplied on every change.
            phoneEdit.setMaxEms(12);
            phoneEdit.setFilters(new InputFilter[] { new InputFilter.LengthFilter(12) });
            phone = phone.replaceAll("-", "");
            if (phone != null && !phone.equals("")) {
              // Seven or more digits get dashes after positions 3 and 6, because the second insert
              // at index 7 counts the first dash. For example, "5551234" becomes "555-1234" and
              // then "555-123-4". Four to six digits get one dash, so "5551" becomes "555-1".
              // Three or fewer stay as typed.
              if (phone.length() > 6) {
                StringBuilder stringBuilder = new StringBuilder(phone);
                stringBuilder = stringBuilder.insert(3, "-");
                stringBuilder = stringBuilder.insert(7, "-");
                phone = stringBuilder.toString();
              } else if (phone.length() > 3) {
                StringBuilder stringBuilder = new StringBuilder(phone);
                stringBuilder = stringBuilder.insert(3, "-");
                phone = stringBuilder.toString();
              }
              phoneEdit.setText(phone);
            }
          }
          phoneEdit.addTextChangedListener(this);
          phoneEdit.setSelection(phoneEdit.getText().toString().length());

        } catch (Exception e) {
          // Re-attaches the watcher on any failure, so a thrown exception does not stop later
          // formatting.
          phoneEdit.addTextChangedListener(this);
        }
      }

      @SuppressLint("SetTextI18n")
      @Override
      public void afterTextChanged(Editable s) {
      }

    });
    // Returning false lets every key event go on to the default handling.
    phoneEdit.setOnKeyListener(new View.OnKeyListener() {
      @Override
      public boolean onKey(View v, int keyCode, KeyEvent event) {
        return false;
      }
    });

  }

  /**
   * Each field is set to empty when its value is null, empty or the text "null", and otherwise to
   * the value. The odometer edit box is only ever cleared here; a valid reading is shown through
   * updateOdometerText in odometerContentText instead.
   */
  private void populateFields() {
    if(TextUtils.isEmpty(emailId) || emailId.length() == 0 || emailId.equalsIgnoreCase("null") || emailId.isEmpty() || (emailId.equalsIgnoreCase("")) || emailId.trim().equals("null"))
      emailEdit.setText("");
    else if(emailId==null || emailId.trim().equalsIgnoreCase("")){
      emailEdit.setText("");
    }else {
      emailEdit.setText(emailId);
    }

    if(TextUtils.isEmpty(firstName) || firstName.length() == 0 || firstName.equalsIgnoreCase("null") || firstName.isEmpty() || (firstName.equalsIgnoreCase("")) || firstName.trim().equals("null"))
      firstNameEdit.setText("");
    else if(firstName==null || firstName.trim().equalsIgnoreCase("")){
      firstNameEdit.setText("");
    }else {
      firstNameEdit.setText(firstName);
    }

    if(TextUtils.isEmpty(lastName) || lastName.length() == 0 || lastName.equalsIgnoreCase("null") || lastName.isEmpty() || (lastName.equalsIgnoreCase("")) || lastName.trim().equals("null"))
      lastNameEdit.setText("");
    else if(lastName==null || lastName.trim().equalsIgnoreCase("")){
      lastNameEdit.setText("");
    }else {
      lastNameEdit.setText(lastName);
    }

    if(TextUtils.isEmpty(odometerReading) || odometerReading.length() == 0 || odometerReading.equalsIgnoreCase("null") || odometerReading.isEmpty() || (odometerReading.equalsIgnoreCase("")) || odometerReading.trim().equals("null"))
      odometerEdit.setText("");
    else if(odometerReading==null || odometerReading.trim().equalsIgnoreCase("")){
      odometerEdit.setText("");
    }else {

      updateOdometerText();
    }

      if(TextUtils.isEmpty(phoneNumber) || phoneNumber.length() == 0 || phoneNumber.equalsIgnoreCase("null") || phoneNumber.isEmpty() || (phoneNumber.equalsIgnoreCase("")) || phoneNumber.trim().equals("null"))
        phoneEdit.setText("");
      else if(phoneNumber == null || phoneNumber.trim().equalsIgnoreCase("")){
      phoneEdit.setText("");
    }else {
        // Dashes go in by position: "5551234567" becomes "555-1234567" and then "555-123-4567". At
        // least six characters are needed, or substring throws; six give "555-123-". The phone
        // watcher reformats the text again when setText fires.
        String result = phoneNumber.substring(0, 3) + "-" + phoneNumber.substring(3);
        result = result.substring(0,7) + "-" + result.substring(7);
        phoneEdit.setText(result);
      }


  }

  private void initFromArguments() {
    // Without arguments, the station card keeps its layout defaults.
    Bundle args = getArguments();
    if (args != null) {
      applyServiceItem(args);
    }
  }

  @SuppressLint("SetTextI18n")
  private void applyServiceItem(Bundle args) {
    serviceItem = args.getParcelable("serviceItem");
    if (serviceItem != null) {
      String phoneNumber = serviceItem.getPhone();
      if(phoneNumber !=null && !phoneNumber.equalsIgnoreCase("null"))
      showPhoneNumber(phoneNumber);

      if(serviceItem.getCity() != null && !serviceItem.getCity().equals("null") && !serviceItem.getCity().equals("")) {
        address1Text.setText(FleetCodeMapper.getOrEmpty(serviceItem.getCity()));
      } else {
        address1Text.setVisibility(View.GONE);
      }
       address2Text.setText(FleetCodeMapper.getOrEmpty(serviceItem.getState().trim()) + ", " + FleetCodeMapper.getOrEmpty(serviceItem.getZip().trim()) + " " + FleetCodeMapper.getOrEmpty(serviceItem.getCountry().trim()));

      if (serviceItem.getBrand() != null && !serviceItem.getBrand().equals("") && !serviceItem.getBrand().equalsIgnoreCase("null")) {

        new ImageLoadTask(businessNameImage).execute(new String[]{serviceItem.getBrand()});
      }
    }
  }

  /**
   * Returns null for a null input. BitmapFactory returns null for bytes it cannot decode, while
   * Base64.decode throws IllegalArgumentException on malformed text.
   */
  private Bitmap decodeImage(String image) {
    Bitmap bitmap = null;
    if (image != null) {
      byte[] decodedImage = Base64.decode(image, Base64.DEFAULT);
      bitmap = BitmapFactory.decodeByteArray(decodedImage, 0, decodedImage.length);
    }

    return bitmap;
  }

  private void bindViews(View rootView) {

    nextButton = (Button) rootView.findViewById(R.id.btn_next);
    backText = (TextView) rootView.findViewById(R.id.txtview_back);
    firstNameEdit = (EditText) rootView.findViewById(R.id.edittxt_first_name);
    lastNameEdit = (EditText) rootView.findViewById(R.id.edittxt_last_name);
    emailEdit = (EditText) rootView.findViewById(R.id.edittxt_email);
    phoneEdit = (EditText) rootView.findViewById(R.id.edittxt_phone);
    odometerEdit = (EditText) rootView.findViewById(R.id.edittxt_odometer);
    privacyPolicyText = (TextView) rootView.findViewById(R.id.txtview_privacy_policy);
    callButton = (ImageButton) rootView.findViewById(R.id.imgView_call);
    phoneNumberText = (TextView) rootView.findViewById(R.id.txtview_phone_number);
    businessNameImage = (ImageView) rootView.findViewById(R.id.imgview_business_name);
    address1Text = (TextView) rootView.findViewById(R.id.txtview_address_1);
    address2Text = (TextView) rootView.findViewById(R.id.txtview_address_2);
    vehicleImage = (ImageView) rootView.findViewById(R.id.imgView_vehicle_img);
    statusText = (TextView) rootView.findViewById(R.id.txtview_status);
    carProdlineText = (TextView) rootView.findViewById(R.id.txtview_car_prodline);
    issidTagText = (TextView) rootView.findViewById(R.id.txtview_issid_tag_no);
    unitNumberText = (TextView) rootView.findViewById(R.id.txtvie_unit_number);
    firstNameLayout = (TextInputLayout) rootView.findViewById(R.id.input_first_name);
    lastNameLayout = (TextInputLayout) rootView.findViewById(R.id.input_last_name);
    odometerLayout = (TextInputLayout) rootView.findViewById(R.id.input_odometer);
    phoneLayout = (TextInputLayout) rootView.findViewById(R.id.input_phone);
    odometerContentText = (TextView) rootView.findViewById(R.id.txtview_odometer_content);
    scrollView = rootView.findViewById(R.id.scrollView);
    rootLayout = rootView.findViewById(R.id.fragment_contact_info_root);
    cardView = rootView.findViewById(R.id.fragment_contact_info_card_view);
    numbersTextsLayout = rootView.findViewById(R.id.fragment_contact_info_rl_numbers_texts);

    // Raw pixel values: the card starts 270 px tall with 20 px margins. The scroll listener later
    // replaces these params with wrap-content ones.
    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, 270);
    layoutParams.setMargins(20,20,20,20);
    cardView.setLayoutParams(layoutParams);

    // These watchers pass required=false, so afterTextChanged leaves the error state alone. Error
    // display comes from validateFields and the required watchers it adds.
    firstNameLayout.getEditText().addTextChangedListener(
            new RequiredFieldWatcher(
                    firstNameLayout,
                    getResources().getString(R.string.first_name_req),
                    false));

    lastNameLayout.getEditText().addTextChangedListener(
            new RequiredFieldWatcher(
                    lastNameLayout,
                    getResources().getString(R.string.last_name_req),
                    false));

    phoneLayout.getEditText().addTextChangedListener(
            new RequiredFieldWatcher(
                    phoneLayout,
                    getResources().getString(R.string.phone_no_req),
                    false));

    odometerLayout.getEditText().addTextChangedListener(
            new RequiredFieldWatcher(
                    odometerLayout,
                    getResources().getString(R.string.odometer_req),
                    false));

    // Attached last, after phoneEdit is bound, so the phone formatter applies to every later
    // setText.
    attachPhoneFormatter();
  }

  /**
   * Only undashed numbers are formatted. A number that already contains a dash is shown as it is.
   */
  private void showPhoneNumber(String phoneNumber) {
    // An empty number leaves the label unchanged. Undashed input goes through the same
    // position-based insertion as populateFields, so it needs at least six characters.
    // "5551234567" shows as "555-123-4567".
    if(phoneNumber.length() > 0) {
      if (!phoneNumber.contains("-")) {
        String result = phoneNumber.substring(0, 3) + "-" + phoneNumber.substring(3);
        result = result.substring(0,7) + "-" + result.substring(7);
        phoneNumberText.setText(result);
      } else {
        phoneNumberText.setText(phoneNumber);
      }
    }
  }

  /**
   * Only afterTextChanged acts. When required is set, any non-empty text, spaces included, clears
   * and disables the error, and empty text restores the error message.
   */
  public class RequiredFieldWatcher implements TextWatcher {

    private final TextInputLayout layout;
    private String errorMessage;
    private boolean required;

    RequiredFieldWatcher(TextInputLayout inputLayout, String message, boolean required) {
      this.layout = inputLayout;
      this.errorMessage = message;
      this.required = required;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
      if (required) {
        if (s.length() > 0) {
          layout.setError(null);
          layout.setErrorEnabled(false);
        } else {
          layout.setError(errorMessage);
          layout.setErrorEnabled(true);
        }
      }
    }
  }

  @SuppressLint("SetTextI18n")
  private void updateOdometerText() {
    boolean FA = false;
    if (prefs.getString("corpCode", "corpCode").equals("FA")) {
      FA = true;
    }
    if (FA)
      odometerContentText.setText(getResources().getString(R.string.odometer_content) + " " + odometerReading + " " + getResources().getString(R.string.odometer_miles));
    else
      odometerContentText.setText(getResources().getString(R.string.odometer_content) + " " + odometerReading + " " + getResources().getString(R.string.odometer_km));
  }

  /**
   * Like showPhoneNumber, an already dashed number is written to the field as is.
   */
  private void fillPhoneField(String phone) {
    // Empty input leaves the field unchanged. The setText here also fires the phone formatter
    // watcher, which strips and reinserts the dashes.
    if(phone.length() > 0) {
      if (!phone.contains("-")) {
        phone = phone.substring(0, 3) + "-" + phone.substring(3);
        phone = phone.substring(0, 7) + "-" + phone.substring(7);
      }
      phoneEdit.setText(phone);
    }
  }

  @SuppressLint("SetTextI18n")
  private void populateFromAppointment() { //From APPOINTMENT HISTORY

    firstNameEdit.setText(FleetCodeMapper.getOrEmpty(appointmentPojo.getFirstName()));
    lastNameEdit.setText(FleetCodeMapper.getOrEmpty(appointmentPojo.getLastName()));
    emailEdit.setText(FleetCodeMapper.getOrEmpty(appointmentPojo.getEmailId()));

    String phoneNo = appointmentPojo.getDriverPhoneNumber();
    if(phoneNo !=null && !phoneNo.equalsIgnoreCase("null")) {
      fillPhoneField(phoneNo);
    }

    // Also stored in the field, because updateOdometerText reads the field rather than taking a
    // parameter.
    odometerReading = appointmentPojo.getOdometerReading();
    odometerEdit.setText(odometerReading);
    updateOdometerText();

    Bitmap image = decodeImage(appointmentPojo.getVehicleImage());
    if(image != null) {
      BitmapDrawable bmpDrawable = new BitmapDrawable(getContext().getResources(), image);
      vehicleImage.setBackgroundResource(0);
      vehicleImage.setImageDrawable(bmpDrawable);
    }

    statusText.setText(FleetCodeMapper.getOrEmpty(appointmentPojo.getStatus()));
    carProdlineText.setText(FleetCodeMapper.getOrEmpty(appointmentPojo.getModYr()) + " " + FleetCodeMapper.getOrEmpty(appointmentPojo.getProdLine()) + " " + FleetCodeMapper.getOrEmpty(appointmentPojo.getNmpl()));

    String issid_tag = FleetCodeMapper.getOrEmpty(appointmentPojo.getTagIssStCd()) + " - " + FleetCodeMapper.getOrEmpty(appointmentPojo.getTagNo());
    if(!issid_tag.equalsIgnoreCase(" - "))
      issidTagText.setText(FleetCodeMapper.getOrEmpty(appointmentPojo.getTagIssStCd()).trim() + " - " + FleetCodeMapper.getOrEmpty(appointmentPojo.getTagNo()).trim());
    else
      issidTagText.setText("");

    unitNumberText.setText("#" + FleetCodeMapper.getOrEmpty(appointmentPojo.getUnitNo()));

    String phone = appointmentPojo.getPhoneNumber();
    if(phone !=null && !phone.equalsIgnoreCase("null"))
      showPhoneNumber(phone);
    address1Text.setText(FleetCodeMapper.getOrEmpty(appointmentPojo.getAddress()));
    address2Text.setText(FleetCodeMapper.getOrEmpty(appointmentPojo.getCity()) + ", " + FleetCodeMapper.getOrEmpty(appointmentPojo.getState()) + " " + FleetCodeMapper.getOrEmpty(appointmentPojo.getZipCode()));
    // The business image URL is loaded like the brand in home mode, and only when it is non-empty
    // and not "null".
    if (appointmentPojo.getBusinessImageUrl() != null && !appointmentPojo.getBusinessImageUrl().equals("") && !appointmentPojo.getBusinessImageUrl().equalsIgnoreCase("null")) {

      new ImageLoadTask(businessNameImage).execute(new String[]{appointmentPojo.getBusinessImageUrl()});
    }
  }

  private void setupScrollListener() {


    // The listener runs on every scroll change and rebuilds both layout params each time.
    scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
        @Override
        public void onScrollChanged() {
          if(scrollView != null) {

            int y = scrollView.getScrollY();
            ViewGroup.LayoutParams cardViewLayoutParams = numbersTextsLayout.getLayoutParams();
             // Within the first 40 px of scroll, the card's margins shrink from 20 to 0 at one
             // pixel per two scrolled; y=10 gives 15 and y=40 gives 0. The header keeps its full
             // measured height.
             if( y <= 40){
               RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

               int margin = 20 - y / 2;
               layoutParams.setMargins(margin, margin, margin,margin);
               cardView.setLayoutParams(layoutParams);
               cardViewLayoutParams.height = headerHeight;
             } else  {
               RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

               layoutParams.setMargins(0,0,0,0);
               cardView.setLayoutParams(layoutParams);

              // Past 40 px, the header shrinks one pixel per scrolled pixel. With headerHeight
              // 180, y=100 gives 120, and from y=220 onward it stays at 0.
              if(y <= headerHeight+40){ //when we have text
                cardViewLayoutParams.height = headerHeight+40 - y;
              }
              else  { // when we have not text
                cardViewLayoutParams.height = 0;
              }





            }
            numbersTextsLayout.setLayoutParams(cardViewLayoutParams);
          }
        }
      }
    );
  }

  @Override
  public void onTouchIdSuccess() {

    setUserVisibleHint(true);
    loadDataIfVisible();
  }

  @Override
  public void onTouchIdFailure() {
    // Dismisses any progress dialog, then adds HomeFragment on top of this one as a back-stack
    // entry, rather than replacing it, and switches the bottom navigation to home.
    if(ProgressDialogHelper.getInstance() != null)
      ProgressDialogHelper.getInstance().dismiss();
    // navigate to home tab
    Fragment fragment = new HomeFragment();

    FragmentTransaction fragmentManager = getFragmentManager().beginTransaction();
    fragmentManager.add(R.id.activity_base_frame_for_fragments, fragment);
    fragmentManager.addToBackStack((String)null);
    fragmentManager.commit();
    ((BaseActivity) getActivity()).selectNavigationItem(R.id.action_home);
  }

  private void loadDataIfVisible(){
    // Clearing the hint at the end means each arming triggers exactly one load. Home mode requires
    // a "vehicleData" argument. The assert only checks it when Java assertions are enabled;
    // otherwise a missing value fails later in buildRequestBody.
    if(getUserVisibleHint()) {
      if(getArguments() != null && getArguments().getBoolean("isHomeFragment", true)) {

          vehicleData = getArguments().getParcelable("vehicleData");
          assert vehicleData != null;
          loadAppointment();
      }else {
        // In history mode nothing is requested; the form is filled from the parcelable only when
        // appointmentPojo was supplied.
        if(getArguments() != null)
          selectedServices = getArguments().getString("selectedServices");
        if(appointmentPojo != null) {
          populateFromAppointment();
        }
      }
      setUserVisibleHint(false);
    }

  }

  private void openMap() {

    // Home mode opens serviceItem's getIconUrl in a viewer activity. History mode opens
    // appointmentPojo's privacy policy URL. A null or "null" URL does nothing. getArguments() must
    // be non-null here, and the matching object must be present.
    if(getArguments().getBoolean("isHomeFragment", true)) {
      if (serviceItem.getIconUrl() != null && !serviceItem.getIconUrl().equalsIgnoreCase("null")) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(serviceItem.getIconUrl()));
        startActivity(browserIntent);
      }
    } else {
      if (appointmentPojo.getPrivacyPolicyUrl() != null && !appointmentPojo.getPrivacyPolicyUrl().equalsIgnoreCase("null")) {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(appointmentPojo.getPrivacyPolicyUrl()));
        startActivity(browserIntent);
      }
    }
  }

  /**
   * Key and value shared with the fragments this one opens, so the flag survives every hop.
   */
  private String fromHomeKey = "fromHome";
  private String neverValue = "never";

  /**
   * Copies the "fromHome" argument into the outgoing bundle only when it is "no", "yes" or
   * "never". At most one of the three checks can match, and any other value, or no value, is not
   * copied.
   */
  private void putFromHomeFlag(Bundle args) {
    if(getArguments() != null && Objects.equals(getArguments().getString(fromHomeKey), "no")) {
      args.putString(fromHomeKey, "no");
    }
    if(getArguments() != null && Objects.equals(getArguments().getString(fromHomeKey), "yes")) {
      args.putString(fromHomeKey, "yes");
    }
    if(getArguments() != null && Objects.equals(getArguments().getString(fromHomeKey), neverValue)) {
      args.putString(fromHomeKey, neverValue);
    }

  }

  private void linkifyPrivacyPolicy() {
    // Each URLSpan already in the text is replaced, over the same range, by a span that draws
    // without an underline. The link colour is then set separately. Plain text without spans is
    // left unchanged.
    Spannable spannableWithLinks = new SpannableString(privacyPolicyText.getText());

    for (URLSpan u: spannableWithLinks.getSpans(0, spannableWithLinks.length(), URLSpan.class)) {
      int start = spannableWithLinks.getSpanStart(u);
      int end = spannableWithLinks.getSpanEnd(u);
      spannableWithLinks.removeSpan(u);
      spannableWithLinks.setSpan(new NoUnderlineUrlSpan(u.getURL()), start, end, 0);
    }

    privacyPolicyText.setText(spannableWithLinks);
    privacyPolicyText.setLinkTextColor(ContextCompat.getColor(getActivity(), R.color.text_color_blue));
  }

  /**
   * Keeps URLSpan's URL and styling and only turns off the underline after the parent sets the
   * paint.
   */
  private class NoUnderlineUrlSpan extends URLSpan {

    public NoUnderlineUrlSpan(String url) {
      super(url);
    }

    @Override
    public void updateDrawState(TextPaint ds) {
      super.updateDrawState(ds);
      ds.setUnderlineText(false);
    }
  }

  @SuppressLint("StaticFieldLeak")
  private class ImageLoadTask extends AsyncTask {

    ImageView imageView;

    @Override
    protected Object doInBackground(Object[] url) {
      return downloadBitmap((String[]) url);
    }

    ImageLoadTask(ImageView imageView) {
      this.imageView = imageView;
    }

    /**
     * Only the first URL is used. BitmapFactory.decodeStream returns null for data it cannot
     * decode, which also leaves the view unchanged.
     */
    protected Bitmap downloadBitmap(String... url) {
      String image_url;
      Bitmap bitmap = null;
      image_url = url[0];

      try {

        URL ulrn = new URL(image_url);
        bitmap = BitmapFactory.decodeStream(ulrn.openStream());
      } catch (Exception e) {
        Log.d("Error", e.getMessage());
      }

      return bitmap;
    }

    protected void showBitmap(Bitmap bitmap) {
      if (bitmap != null) {
        imageView.setImageBitmap(bitmap);
      }
    }

    @Override
    protected void onPostExecute(Object bitmap) {
      showBitmap((Bitmap) bitmap);
    }
  }

}
