/*
 * Shows a rating survey for each pending maintenance visit and posts the user's answer back to a
 * remote service. After the view is created, loadSurvey sends a request built from
 * shared-preference values, parseSurveys fills surveyItems, and showSurvey puts the first item on
 * the map and in the labels. The rating decides whether the comment box is shown and required, and
 * submitSurvey sends the answer for surveyItems.get(0), removes it on success and shows the next
 * one. HomeFragment replaces this screen when no survey is required, none parse, or the last one
 * is answered. From onStart to onDestroy, every bottom navigation item except the last is
 * unclickable.
 */
package obronor.elementfleet.tech.obronor.details;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.design.internal.BottomNavigationMenuView;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.NestedScrollView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.elementfleet.obronor.R;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import obronor.elementfleet.tech.obronor.home.BaseActivity;
import obronor.elementfleet.tech.obronor.home.HomeFragment;
import obronor.elementfleet.tech.obronor.network.ResponseCallback;
import obronor.elementfleet.tech.obronor.utilities.AesIvCipher;
import obronor.elementfleet.tech.obronor.utilities.AesKeyCipher;
import obronor.elementfleet.tech.obronor.utilities.NetworkUtils;
import obronor.elementfleet.tech.obronor.utilities.ProgressDialogHelper;
import obronor.elementfleet.tech.obronor.utilities.RequestHelper;

/**
 * Handles clicks for its own two buttons through onClick. surveyItems works as a queue: its head
 * is the survey on screen and the one every submit body describes.
 */
public class MaintenanceSurveyFragment extends Fragment implements View.OnClickListener {
    private TextView repairDateText;
    private TextView usernameText;
    /**
     * Stays null until the getMapAsync callback in bindViews runs; until then showSurvey skips the
     * marker, camera and labels.
     */
    GoogleMap map;
    private RatingBar ratingBar;
    private LinearLayout commentSection, thankYouLayout;
    private EditText commentInput;
    Button noThanksButton;
    private Button submitButton;
    /**
     * ResourceDetails fields are reused for survey data: description holds the latitude, label the
     * longitude, icon the shop name, category the visit date, displayName the dealer id, owner the
     * asset id and extra the maintenance order number.
     */
    private List<ResourceDetails> surveyItems = new ArrayList<ResourceDetails>();
    /**
     * Assigned in onViewCreated before loadSurvey runs, because the request body and header
     * builders read from it.
     */
    SharedPreferences prefs;
    TextInputLayout commentLayout;
    private TextView commentCountText;
    private NestedScrollView scrollView;
    TextView errorPrompt;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_maintenance_survey, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        prefs = getContext().getSharedPreferences("com.element.xceleratedrivers.sharedprefs", Context.MODE_PRIVATE);
        bindViews(view);
        // Runs after bindViews because the response callbacks write to the bound views and the
        // rating bar.
        loadSurvey();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Rewrites a yyyy-MM-dd string in the MMM dd, yyyy pattern. A null argument, or the literal
     * text "null" in any case, returns the not-available string resource instead.
     */
    public String formatDate(String dateStr) {
        if (dateStr == null || dateStr.equalsIgnoreCase("null")) {
            return getString(R.string.notavailable);
        } else {
            DateFormat inputFormatter = new SimpleDateFormat("yyyy-MM-dd");
            String desiredDate = "";
            // Starts at the current moment and moves to the parsed date only when parse succeeds,
            // so an unparsable string formats as the current day.
            Calendar calendar = Calendar.getInstance();
            try {
                Date date = inputFormatter.parse(dateStr);
                calendar.setTime(date);
            } catch (ParseException e) {
                Log.d("getDate: ", e.toString());
            } catch (NumberFormatException e) {
                Log.d("getDate: ", e.toString());
            }
            desiredDate = new SimpleDateFormat("MMM dd, yyyy").format(calendar.getTimeInMillis());
            return desiredDate;
        }
    }

    /**
     * Fills the screen for one survey and resets the rating controls, so each queued survey starts
     * unrated. It is called with the head of surveyItems, both after loading and after each
     * successful submit.
     */
    private void showSurvey(ResourceDetails resourceDetails) {
        ((BaseActivity) getActivity()).getSupportActionBar().setTitle(getActivity().getResources().getString(R.string.service_rating));
        ProgressDialogHelper.getInstance().show(getActivity());
        try {
            if (map != null && resourceDetails != null) {
                double latVal = 0, longVal = 0;
                // Latitude is parsed from the description field. Null, empty or "null" falls back
                // to 0, and the longitude below works the same way from the label field.
                if (resourceDetails.getDescription() != null && !resourceDetails.getDescription().isEmpty() && !resourceDetails.getDescription().equalsIgnoreCase("null")) {
                    latVal = Double.parseDouble(resourceDetails.getDescription());
                } else {
                    latVal = 0;
                }
                if (resourceDetails.getLabel() != null && !resourceDetails.getLabel().isEmpty() && !resourceDetails.getLabel().equalsIgnoreCase("null")) {
                    longVal = Double.parseDouble(resourceDetails.getLabel());
                } else {
                    longVal = 0;
                }
                usernameText.setText(resourceDetails.getIcon());
                repairDateText.setText(formatDate(resourceDetails.getCategory()));

                // The marker title is the shop name, the same text shown in usernameText.
                map.addMarker(new MarkerOptions()
                        .position(new LatLng(latVal, longVal))
                        .title(resourceDetails.getIcon())
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.find_services_marker_blue)));
                // Centres on the same coordinates as the marker, so a survey with no coordinates
                // centres on 0,0.
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latVal, longVal), 10f));
            }
            // Submit stays grey and unclickable until onRatingChanged runs, so a survey cannot be
            // sent before a star is chosen.
            ratingBar.setRating(0F);
            commentSection.setVisibility(View.GONE);
            thankYouLayout.setVisibility(View.GONE);
            submitButton.setBackgroundColor(getActivity().getResources().getColor(R.color.neutral_light_grey));
            submitButton.setClickable(false);
            ProgressDialogHelper.getInstance().dismiss();
        } catch (NullPointerException exception) {
            Log.d("Null Pointer", exception.toString());
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Paired with onDestroy, which clicks the items back on. Stopping the fragment without
        // destroying it leaves them disabled.
        setBottomNavEnabled(false);
    }

    // Toggles every bottom navigation item except the last one
    private void setBottomNavEnabled(boolean status){
        BottomNavigationMenuView childAt = (BottomNavigationMenuView) ((BaseActivity) getActivity()).bottomNavigationView.getChildAt(0);
        for (int i = 0; i < childAt.getChildCount(); i++) {
            // With 4 items, indexes 0 to 2 are toggled and index 3 is left as it is.
            if (i != (childAt.getChildCount() -1))
                childAt.getChildAt(i).setClickable(status);
        }
    }

    @Override
    public void onDestroy() {
        setBottomNavEnabled(true);
        super.onDestroy();
    }

    /**
     * Binds the views and attaches every listener. It must run before any response callback, since
     * those callbacks use the fields set here.
     */
    public void bindViews(View view) {
        repairDateText = (TextView) view.findViewById(R.id.tv_repair_dare);
        usernameText = (TextView) view.findViewById(R.id.tv_username);
        commentCountText = (TextView) view.findViewById(R.id.tv_total_entered_txt_count);
        commentLayout = view.findViewById(R.id.tnl_rating_comment);

        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager().findFragmentById(R.id.map);
        // The map arrives asynchronously, which is why map can still be null when the survey
        // request returns.
        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map = googleMap;
                map.getUiSettings().setZoomControlsEnabled(false);
                map.getUiSettings().setIndoorLevelPickerEnabled(true);
                map.getUiSettings().setCompassEnabled(true);
                map.getUiSettings().setMyLocationButtonEnabled(true);
                map.getUiSettings().setMapToolbarEnabled(true);
                googleMap.setMapType(3);
                map.setMinZoomPreference(13f);
            }
        });
        ratingBar = view.findViewById(R.id.ratingBar);
        commentSection = view.findViewById(R.id.ll_commnet_layout);
        thankYouLayout = view.findViewById(R.id.ll_thank_u);
        commentInput = view.findViewById(R.id.et_user_comment);
        noThanksButton = view.findViewById(R.id.btn_nothanks);
        submitButton = view.findViewById(R.id.btn_submit);
        noThanksButton.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        scrollView = view.findViewById(R.id.nsv_scrollview);
        errorPrompt = view.findViewById(R.id.tv_error_msg_prompt);


        // Clears the error that NetworkUtils.showError puts on commentLayout as soon as the user
        // touches the box. Returning false lets the EditText handle the touch as usual.
        commentInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                commentLayout.setErrorEnabled(false);
                commentInput.setFocusableInTouchMode(true);
                return false;
            }
        });

        commentInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The counter shows the current length; 12 typed characters read "12 out of 256".
                // Clearing the box hides the counter again.
                if (commentInput.getText().toString().length() > 0) {
                    commentCountText.setVisibility(View.VISIBLE);
                    commentCountText.setText(commentInput.getText().toString().length() + " out of 256");
                } else {
                    commentCountText.setVisibility(View.GONE);
                    commentCountText.setText("");
                }
            }
        });

        // Any rating change turns submit green and clickable. A rating above 3, such as 4 or 4.5,
        // shows the thank-you layout. A rating of 3 or less shows the comment section and scrolls
        // towards the bottom, where the comment is required.
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float v, boolean b) {
                float rating = ratingBar.getRating();
                submitButton.setBackgroundColor(getActivity().getResources().getColor(R.color.green));
                submitButton.setClickable(true);
                if (rating > 3) {
                    commentSection.setVisibility(View.GONE);
                    thankYouLayout.setVisibility(View.VISIBLE);
                } else {
                    commentSection.setVisibility(View.VISIBLE);
                    thankYouLayout.setVisibility(View.GONE);
                    scrollView.scrollTo(0, scrollView.getBottom());
                }
            }
        });
    }

    // Stored credentials are read with a different cipher from API 27 on
    private HashMap<String, String> buildHeaders() {
        // Each stored value is found under its encrypted key name, with the plain key name as the
        // default, and then decrypted. If a step throws, the map returned still holds the entries
        // put before the failure.
        final HashMap<String, String> headers = new HashMap<>();
        headers.put("X-DEVICETYPE", "ANDROID");
        try {
            // Both branches put the same three entries; only the cipher class and its first
            // argument differ.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                headers.put("Content-Type", "application/json");
                headers.put("X-USER", AesIvCipher.decryptString("", prefs.getString(AesIvCipher.encryptString("", "login"), "login")));
                headers.put("X-AUTH-LT", AesIvCipher.decryptString("", prefs.getString(AesIvCipher.encryptString("", "ltToken"), "ltToken")));
            } else {
                headers.put("Content-Type", "application/json");
                headers.put("X-USER", AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES", "login"), "login")));
                headers.put("X-AUTH-LT", AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES", "ltToken"), "ltToken")));
            }
        } catch (Exception e) {
            Log.d("DecryptionEx:", e.toString());
        }
        return headers;
    }

    /**
     * Shows the progress dialog, then asks the service whether surveys are pending. The result
     * comes back on the ResponseCallback, which routes to the survey, HomeFragment or the error
     * dialog.
     */
    private void loadSurvey() {
        ProgressDialogHelper.getInstance().show(this.getActivity());
        RequestHelper requestHelper = new RequestHelper(getContext());
        try {
            requestHelper.requestJsonObject(1, "https://api.vehicle-services.example/v2.0/service/data/personalize/getMaintenanceServeyInformation",
                    buildRequestBody(),
                    buildHeaders(), new ResponseCallback() {
                        @Override
                        public void onSuccess(String serviceResponse) {
                            try {
                                JSONObject jsonObject = new JSONObject(serviceResponse);

                                // An empty response object changes nothing on screen apart from
                                // dismissing the progress dialog.
                                if (jsonObject.length() > 0) {
                                    boolean surveyRequired = jsonObject.optBoolean("surveyRequired");
                                    // Checked because the response can arrive after the fragment
                                    // has been detached, when getActivity returns null and no
                                    // transaction can be made.
                                    if (getActivity() != null) {
                                        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                                        if (surveyRequired) {
                                            parseSurveys(jsonObject.optJSONArray("maintenanceSurvey"));
                                            if (surveyItems.isEmpty()) {
                                                // commitAllowingStateLoss lets the replace go
                                                // through even if the activity has already saved its
                                                // state.
                                                ft.replace(R.id.activity_base_frame_for_fragments, new HomeFragment()).commitAllowingStateLoss();
                                            } else {
                                                // Makes the fragment's root view visible before the
                                                // first survey is drawn into it.
                                                MaintenanceSurveyFragment.this.getView().setVisibility(View.VISIBLE);
                                                showSurvey(surveyItems.get(0));
                                            }
                                        } else {
                                            ft.replace(R.id.activity_base_frame_for_fragments, new HomeFragment()).commitAllowingStateLoss();
                                        }
                                    }
                                }
                            } catch (JSONException exception) {
                                Log.d("JsonEx:", exception.toString());
                            }
                            ProgressDialogHelper.getInstance().dismiss();
                        }

                        @Override
                        public void onErrorResponse(String error) {
                            Log.d("ServiceRequest Error::", error);
                            // If no corpCode is stored, the default "corpCode" is not "FA", so the
                            // general message is shown.
                            showErrorDialog(prefs.getString("corpCode", "corpCode"));
                        }

                        @Override
                        public void onBadResponse() {
                            showErrorDialog(prefs.getString("corpCode", "corpCode"));
                        }
                    }
            );
        } catch (JSONException e) {
            Log.d("Exception: ", e.toString());
        }
    }

    /**
     * Dismisses any progress dialog and shows an alert whose message depends on the corporate
     * code. The one-element array lets the anonymous button listener reach the dialog, which only
     * exists after create.
     */
    public void showErrorDialog(String corpCode) {
        ProgressDialogHelper.getInstance().dismiss();
        final AlertDialog[] alertDialog = new AlertDialog[1];
        AlertDialog.Builder builder1 = new AlertDialog.Builder(getActivity());
        // The comparison ignores case, so "fa" and "FA" both pick the first message.
        if (corpCode.equalsIgnoreCase("FA")) {
            builder1.setMessage("A error has occured.Please try again later, or if the problem persists call FAS : 1-800-555-0101 / Traditional: 1-800-555-0102 to report the problem.");
        } else {
            builder1.setMessage("A error has occured.Please try again later, or if the problem persists call  1-800-555-0100 to report the problem.");
        }
        builder1.setCancelable(true);
        builder1.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                alertDialog[0].dismiss();
            }
        });
        alertDialog[0] = builder1.create();
        alertDialog[0].show();
        // getButton returns the button only after show has run, so this line has to stay after
        // show.
        alertDialog[0].getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.text_color_blue));
    }

    /**
     * Builds the survey lookup body from the person id, corporate code and client number. psnId
     * and cliNo are decrypted like the headers, while corpCd is read in plain text. On an
     * exception, the object returned keeps whatever fields were put before it.
     */
    private JSONObject buildRequestBody() {
        JSONObject jsonObject = new JSONObject();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                jsonObject.put("psnId", AesIvCipher.decryptString("", prefs.getString(AesIvCipher.encryptString("", "psnID"), "psnID")));
                jsonObject.put("corpCd", prefs.getString("corpCode", "corpCode"));
                jsonObject.put("cliNo", AesIvCipher.decryptString("", prefs.getString(AesIvCipher.encryptString("", "cliNo"), "cliNo")));
            } else {
                jsonObject.put("psnId", AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES", "psnID"), "psnID")));
                jsonObject.put("corpCd", prefs.getString("corpCode", "corpCode"));
                jsonObject.put("cliNo", AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES", "cliNo"), "cliNo")));
            }
        } catch (JSONException exception) {
            Log.d("JsonEx:", exception.toString());
        } catch (Exception exception) {
            Log.d("DecryptionEx:", exception.toString());
        }
        return jsonObject;
    }

    /**
     * Appends to surveyItems without clearing it first, and a null array adds nothing. Every field
     * except shopName uses optString, so a missing field becomes an empty string. shopName uses
     * getString, so an entry without it throws, is logged and skipped, and the rest still load.
     */
    public void parseSurveys(JSONArray surveyArray) {
        for (int i = 0; surveyArray != null && i < surveyArray.length(); i++) {
            try {
                JSONObject jsonObject = surveyArray.optJSONObject(i);
                ResourceDetails surveyDetails = new ResourceDetails();
                surveyDetails.setDisplayName(jsonObject.optString("dealerId"));
                surveyDetails.setMobileUrl(jsonObject.optString("dealerAddress"));
                surveyDetails.setCategory(jsonObject.optString("visitDate"));
                surveyDetails.setIcon(jsonObject.getString("shopName"));
                surveyDetails.setDescription(jsonObject.optString("latitude"));
                surveyDetails.setLabel(jsonObject.optString("longitude"));
                surveyDetails.setType(jsonObject.optString("dlrSt"));
                surveyDetails.setStatus(jsonObject.optString("dlrZip"));
                surveyDetails.setOwner(jsonObject.optString("edbAstId"));
                surveyDetails.setCode(jsonObject.optString("dlrCity"));
                surveyDetails.setExtra(jsonObject.optString("vmamaintOrdNo"));
                surveyItems.add(surveyDetails);
            } catch (JSONException e) {
                Log.d("Exception", e.toString());
            }
        }
    }

    @Override
    public void onClick(View v) {
        // A rating above 3 clears the comment so that text typed while the comment section was
        // shown is not sent. No Thanks always sends an empty comment.
        if (v.getId() == R.id.btn_submit) {
            if (ratingBar.getRating() > 3) {
                commentInput.setText("");
            }
            submitSurvey("Submitted");
        } else if (v.getId() == R.id.btn_nothanks) {
            commentInput.setText("");
            submitSurvey("No Thanks");
        }
    }

    private void submitSurvey(String actionDesc) {
        // Blocks a rated submit that needs a comment. A rating of 2 with an empty box shows the
        // comment error and sends nothing, while No Thanks is never blocked.
        if (!actionDesc.equalsIgnoreCase("No Thanks") && ratingBar.getRating() <= 3 && commentInput.getText().toString().isEmpty()) {
            NetworkUtils.showError(commentLayout, commentInput, getResources().getString(R.string.survey_comment_error));
        } else {
            // The dialog shown here is dismissed in onSuccess or by showErrorDialog on either
            // failure path.
            ProgressDialogHelper.getInstance().show(this.getActivity());
            RequestHelper requestHelper = new RequestHelper(getContext());
            try {
                requestHelper.requestJsonObject(1, "https://api.vehicle-services.example/v2.0/service/app/personalize/submitSurvey",
                        buildSubmitBody(actionDesc),
                        buildHeaders(), new ResponseCallback() {

                            @Override
                            public void onSuccess(String result) {
                                try {
                                    JSONObject jsonObject = new JSONObject(result);
                                    // A false or missing Status keeps the same survey on screen
                                    // and only dismisses the progress dialog, so the user can try
                                    // again.
                                    if (jsonObject.optBoolean("Status")) {
                                        // Removes the survey just answered. That removal is what
                                        // lets the next showSurvey and buildSubmitBody work on the
                                        // following entry.
                                        surveyItems.remove(0);
                                        if (!surveyItems.isEmpty()) {
                                            showSurvey(surveyItems.get(0));
                                        } else
                                            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.activity_base_frame_for_fragments, new HomeFragment()).commit();
                                    }
                                } catch (JSONException e) {
                                    Log.d("JsonEx:", e.toString());
                                }
                                ProgressDialogHelper.getInstance().dismiss();
                            }

                            @Override
                            public void onErrorResponse(String error) {
                                Log.d("ServiceRequest Error::", error);
                                showErrorDialog(prefs.getString("corpCode", "corpCode"));
                            }

                            @Override
                            public void onBadResponse() {
                                showErrorDialog(prefs.getString("corpCode", "corpCode"));
                            }
                        }
                );
            } catch (JSONException e) {
                Log.d("JsonEx:", e.toString());
            }
        }
    }

    /**
     * Describes the head of surveyItems, the survey on screen, so it must be built before a
     * successful response removes that entry. The rating is sent as the float from the rating bar,
     * such as 4.5.
     */
    private JSONObject buildSubmitBody(String actionDesc) {
        JSONObject jsonObject = new JSONObject();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                jsonObject.put("psnId", AesIvCipher.decryptString("", prefs.getString(AesIvCipher.encryptString("", "psnID"), "psnID")));
                jsonObject.put("dealerId", surveyItems.get(0).getDisplayName());
                jsonObject.put("appName", "Android");
                // The comment is sent as Base64 text rather than raw text; an empty comment
                // encodes to an empty string.
                jsonObject.put("comments", encodeBase64(commentInput.getText().toString()));
                jsonObject.put("srvyActionDesc", actionDesc);
                jsonObject.put("login", AesIvCipher.decryptString("", prefs.getString(AesIvCipher.encryptString("", "login"), "login")));
                jsonObject.put("rateVal", ratingBar.getRating());
                jsonObject.put("astId", surveyItems.get(0).getOwner());
            } else {
                jsonObject.put("psnId", AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES", "psnID"), "psnID")));
                jsonObject.put("dealerId", surveyItems.get(0).getDisplayName());
                jsonObject.put("appName", "Android");
                jsonObject.put("comments", encodeBase64(commentInput.getText().toString()));
                jsonObject.put("srvyActionDesc", actionDesc);
                jsonObject.put("login", AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES", "login"), "login")));
                jsonObject.put("rateVal", ratingBar.getRating());
                jsonObject.put("astId", surveyItems.get(0).getOwner());
            }

            // Put outside the version branch, so both paths send the order number taken from the
            // survey's extra field.
            jsonObject.put("vmamaintOrdNo", surveyItems.get(0).getExtra());

        } catch (JSONException exception) {
            Log.d("JsonEx:", exception.toString());
        } catch (Exception exception) {
            Log.d("DecryptionEx:", exception.toString());
        }
        return jsonObject;
    }

    /**
     * Encodes the string's bytes in the platform default charset, with NO_WRAP keeping the output
     * on one line; "ok" becomes "b2s=".
     */
    public String encodeBase64(String jsonString) {
        return Base64.encodeToString(jsonString.getBytes(), Base64.NO_WRAP);
    }
}
