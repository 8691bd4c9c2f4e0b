/*
 * Builds the screen for sharing one month's mileage report. The user picks a business-only or a
 * personal-and-business trip log, exports it as a PDF, and can then have it emailed. The arguments
 * bundle supplies a PersonMileageReport and a MileageData, and onViewCreated reads the encrypted
 * session values from shared preferences; the request builders turn both into JSON bodies and
 * headers. Export posts to the trip-log endpoint, keeps the Base64 PDF in pdfBase64, writes it to
 * a Downloads folder (asking for storage permission first if needed), opens a viewer and reveals
 * the email button. Email first looks up the driver's address, then posts the send request with
 * it, and an auth failure on export or lookup raises a Touch ID dialog whose success callback
 * repeats the export.
 */
package obronor.elementfleet.tech.obronor.mileagereporting.fragments.mileage;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.elementfleet.obronor.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import obronor.elementfleet.tech.obronor.login.TouchIdListener;
import obronor.elementfleet.tech.obronor.login.TouchIdLoginFragment;
import obronor.elementfleet.tech.obronor.mileagereporting.model.MileageData;
import obronor.elementfleet.tech.obronor.mileagereporting.model.PersonMileageReport;
import obronor.elementfleet.tech.obronor.network.ResponseCallback;
import obronor.elementfleet.tech.obronor.utilities.AesIvCipher;
import obronor.elementfleet.tech.obronor.utilities.AesKeyCipher;
import obronor.elementfleet.tech.obronor.utilities.NetworkUtils;
import obronor.elementfleet.tech.obronor.utilities.ProgressDialogHelper;
import obronor.elementfleet.tech.obronor.utilities.RequestHelper;

/**
 * Implements TouchIdListener so the Touch ID dialog opened by showTouchIdPrompt can call back here
 * once re-authentication succeeds or fails.
 */
public class ShareReportFragment extends Fragment implements TouchIdListener {

    TextView monthYearText;
    ImageView businessCheckbox;
    ImageView personalAndBusinessCheckbox;
    RelativeLayout businessLayout;
    RelativeLayout personalAndBusinessLayout;
    PersonMileageReport personMileage;
    MileageData mileageData;
    Button exportButton;
    Button emailButton;
    /**
     * The flags are kept as 0/1 ints because they go straight into the isBoth and isBusiness
     * fields of the trip-log body. After initViews, and after each tap, exactly one of them is 1.
     */
    int personalAndBusinessSelected;
    int businessSelected;
    String emailAddress;
    String corpCode;
    String userName;
    /**
     * Holds the last PDF payload from the export call in a field, so onRequestPermissionsResult
     * can still save it after the permission prompt returns.
     */
    String pdfBase64 = "";
    private SharedPreferences prefs;
    private String stToken;
    private String loginId;
    /**
     * Matched as a substring of error messages to detect an authentication failure.
     */
    String authFailureText = "AuthFailureError";
    /**
     * Compared case-insensitively with stToken; a token stored as this text is treated like an
     * auth failure.
     */
    private String expiredText = "Expired";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_share_report,container,false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initViews();

        // A missing corpCode falls back to the literal text "corpCode", which is also the value
        // later sent in the X-CORPCD header.
        prefs = getContext().getSharedPreferences("com.element.xceleratedrivers.sharedprefs", Context.MODE_PRIVATE);
        corpCode = prefs.getString("corpCode", "corpCode");

        //Logged in user name
        try {
            // The preference key is itself stored encrypted, so the key name is encrypted with the
            // same cipher before lookup and the stored value is then decrypted. API 27 (O_MR1) and
            // newer use AesIvCipher, older devices AesKeyCipher. Any exception is swallowed and
            // userName stays null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                userName = AesIvCipher.decryptString("AES", prefs.getString(AesIvCipher.encryptString("AES", "realUserName"), "realUserName"));
            } else {
                userName = AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES", "realUserName"), "realUserName"));
            }
        } catch (Exception e) {

        }

        //Encrypted variables are fetched in try catch
        try {
            // A missing stToken falls back to an empty string before decryption. If decryption
            // throws, the exception is only logged, and stToken and loginId may stay null, which
            // buildHeaders then sends as header values.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                stToken = AesIvCipher.decryptString("AES", prefs.getString(AesIvCipher.encryptString("AES", "stToken"), ""));
                loginId = AesIvCipher.decryptString("AES", prefs.getString(AesIvCipher.encryptString("AES", "login"), "login"));
            } else {
                stToken = AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES", "stToken"), ""));
                loginId = AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES", "login"), "login"));
            }
        } catch (Exception e) {
            Log.d("DecryptionEx:", e.toString());
        }

        // The fragment must be created with arguments holding both "mileagepojo" and
        // "personmileagepojo"; getArguments() returning null would throw here or in initViews.
        mileageData=(MileageData)getArguments().getSerializable("mileagepojo");

        // Switching the selection hides the email button, so email is offered again only after
        // savePdfAndOpen succeeds for the new selection.
        personalAndBusinessLayout.setOnClickListener(v -> {
            personalAndBusinessCheckbox.setVisibility(View.VISIBLE);
            personalAndBusinessSelected = 1;
            businessSelected = 0;

            personalAndBusinessCheckbox.setBackground(getResources().getDrawable(R.drawable.mileage_reporting_tick,getActivity().getTheme()));
            businessCheckbox.setVisibility(View.INVISIBLE);

            emailButton.setVisibility(View.GONE);
        });

        businessLayout.setOnClickListener(v -> {
            businessCheckbox.setVisibility(View.VISIBLE);
            businessSelected = 1;
            personalAndBusinessSelected = 0;

            businessCheckbox.setBackground(getResources().getDrawable(R.drawable.mileage_reporting_tick,getActivity().getTheme()));

            personalAndBusinessCheckbox.setVisibility(View.INVISIBLE);


            emailButton.setVisibility(View.GONE);
        });

        // Export starts the PDF request. Email starts the driver lookup, which then sends the
        // email itself.
        exportButton.setOnClickListener(view12 -> fetchTripLogPdf());

        emailButton.setOnClickListener(view1 -> fetchDriverEmail());

    }

    /**
     * Called from onViewCreated, so getView() is already set; if it were null, nothing here runs
     * and every view field stays null.
     */
    public void initViews()
    {
        if(getView()!=null) {
            monthYearText = getView().findViewById(R.id.share_month_year);
            businessCheckbox = getView().findViewById(R.id.share_business_checkbox);
            personalAndBusinessCheckbox = getView().findViewById(R.id.share_personalandbusiness_checkbox);
            businessLayout = getView().findViewById(R.id.share_business_relativelayout);
            exportButton = getView().findViewById(R.id.share_trip_export_button);
            emailButton = getView().findViewById(R.id.share_trip_email_button);
            personalAndBusinessLayout = getView().findViewById(R.id.share_personalAndBusiness_relativelayout);

            // The email button starts hidden and only becomes visible in savePdfAndOpen.
            emailButton.setVisibility(View.GONE);

            // Keep the personal and business selection if it was made, otherwise select business
            if (personalAndBusinessSelected == 1) {
                businessSelected = 0;
                personalAndBusinessSelected = 1;

                personalAndBusinessCheckbox.setBackground(getResources().getDrawable(R.drawable.mileage_reporting_tick,getActivity().getTheme()));

                businessCheckbox.setVisibility(View.INVISIBLE);

                personalAndBusinessCheckbox.setVisibility(View.VISIBLE);

            } else {

                businessSelected = 1;
                personalAndBusinessSelected = 0;

                businessCheckbox.setBackground(getResources().getDrawable(R.drawable.mileage_reporting_tick,getActivity().getTheme()));

                businessCheckbox.setVisibility(View.VISIBLE);

                personalAndBusinessCheckbox.setVisibility(View.INVISIBLE);

            }

            personMileage = (PersonMileageReport) getArguments().getSerializable("personmileagepojo");
            mileageData=(MileageData)getArguments().getSerializable("mileagepojo");

            // The start date must contain a space after a yyyy-MM-dd date part; only the text
            // before the first space is parsed. If there is no space, substring throws, and the
            // ParseException catch does not handle that.
            String periodStartDt = personMileage.getCalculatedPeriodStartDt();
            String subString = periodStartDt.substring(0, periodStartDt.indexOf(' '));

            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            try {
                Date date = sdf.parse(subString);

                Calendar cal = Calendar.getInstance();
                cal.setTime(date);

                // The header shows the full month name and four-digit year in the device locale,
                // joined by a space.
                @SuppressLint("SimpleDateFormat") SimpleDateFormat sdfMonth = new SimpleDateFormat("MMMM", Locale.getDefault());
                String monthName = sdfMonth.format(cal.getTime());
                String strYear = new SimpleDateFormat("yyyy", Locale.getDefault()).format(cal.getTime());

                monthYearText.setText(monthName + " " + strYear);

            } catch (ParseException e) {
                // A date part that does not parse leaves the month and year text as the layout set
                // it.
                Log.d("", "Exception:"+e.toString());

            }
        }
    }

    private void fetchTripLogPdf()
    {
        // The progress dialog stays up until a callback dismisses it.
        ProgressDialogHelper.getInstance().show(getActivity());
        RequestHelper requestHelper;
        requestHelper = new RequestHelper("");

        try {
            requestHelper.requestJsonObject(Request.Method.POST, "https://api.service.example/v2.0/service/data/triptracker/getTripLogPDF", buildTripLogBody(), buildHeaders(), new ResponseCallback() {
                @Override
                public void onSuccess(String result) {
                    JSONObject jsonObject;

                    try {
                        jsonObject = new JSONObject(result);

                        ProgressDialogHelper.getInstance().dismiss();

                        // getString throws when "response" is absent, which lands in the
                        // JSONException catch after the progress dialog was already dismissed.
                        pdfBase64 = jsonObject.getString("response");

                        // An empty string or the literal text "null" means the period has no
                        // trips. Then no file is written and the email button stays hidden.
                        if(pdfBase64.equalsIgnoreCase("")||pdfBase64.equalsIgnoreCase(null)||pdfBase64.equalsIgnoreCase("null"))
                        {
                            emailButton.setVisibility(View.GONE);
                            showAlert(getString(R.string.no_trips_available_in_this_month));
                        }
                        else {
                            savePdfOrRequestPermission();

                        }



                    } catch (JSONException exception) {
                        Log.d("", " Exception:"+exception.toString());
                    }

                }

                @Override
                public void onErrorResponse(String errorMsg) {
                    ProgressDialogHelper.getInstance().dismiss();

                    // Any of three signals triggers re-authentication: a 401 in the message, the
                    // AuthFailureError text, or a token stored as "Expired". Other errors show the
                    // generic error dialog for the corp code.
                    if (errorMsg.contains("401") || errorMsg.contains(authFailureText) || expiredText.equalsIgnoreCase(stToken)) {
                        showTouchIdPrompt();
                    } else {
                        NetworkUtils.showErrorDialog(prefs.getString("corpCode", "corpCode"),getContext());
                   }
                }

                @Override
                public void onBadResponse() {
                    NetworkUtils.showErrorDialog(prefs.getString("corpCode","corpCode"),getContext());
                }
            });
        } catch (JSONException exception) {
            Log.d("", "  Exception: "+exception.toString());
        } catch (Exception e) {
            Log.d("", "  Exception: "+e.toString());
        }
    }

    /**
     * If the permission is missing, the save resumes in onRequestPermissionsResult using the PDF
     * kept in pdfBase64.
     */
    private void savePdfOrRequestPermission() {
        if (hasStoragePermissions()) {
            savePdfAndOpen(pdfBase64);
        } else {
            requestStoragePermissions();
        }
    }

    /**
     * Uses the session values cached in onViewCreated rather than decrypting again. HashMap
     * accepts null, so a failed decryption puts null header values.
     */
    private HashMap<String,String> buildHeaders()
    {
        HashMap<String, String> headers = new HashMap<>();

        headers.put("Content-Type", "application/json");
        headers.put("X-DEVICETYPE", "ANDROID");

        try {
            headers.put("X-USER", loginId);
            headers.put("X-AUTH-ST", stToken);
            headers.put("X-CORPCD", corpCode);
        } catch (Exception e) {
            Log.d("DecryptionEx:", e.toString());
        }
        return headers;
    }

    /**
     * The isBoth and isBusiness values sent come from the on-screen selection flags.
     * vehicalID must parse as an int. A NumberFormatException is caught by the
     * general catch, and the body is returned with only the fields put so far.
     */
    private JSONObject buildTripLogBody()
    {
     // The name is decrypted afresh from preferences rather than taken from the userName field.
     // isSync is always sent as 1, and the period dates are sent as the report returns them.
     JSONObject jsonBody= new JSONObject();

     try {
         jsonBody.put("psnId",personMileage.getPsnId());
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
             jsonBody.put("name", AesIvCipher.decryptString("AES", prefs.getString(AesIvCipher.encryptString("AES", "realUserName"), "realUserName")));
         } else {
             jsonBody.put("name", AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES", "realUserName"), "realUserName")));
         }
         jsonBody.put("isSync",1);
         jsonBody.put("startDt",personMileage.getPeriodStartDt());
         jsonBody.put("endDt",personMileage.getPeriodEndDt());
         jsonBody.put("vehicalID",Integer.parseInt(mileageData.getVehicleId()));
         jsonBody.put("isBoth",personalAndBusinessSelected);
         jsonBody.put("isBusiness",businessSelected);
     } catch (JSONException exception) {
         Log.d("", " Exception:"+exception.toString());
     } catch (Exception e) {
         Log.d("DecryptionEx:", e.toString());
     }
     return jsonBody;
    }

    /**
     * The progress dialog is shown before the Touch ID dialog. DialogFragment.show commits a
     * fragment transaction that runs later, so isVisible() may still be false at this point and
     * the progress dialog left for onTouchIdFailure to dismiss.
     */
    public void showTouchIdPrompt() {
        ProgressDialogHelper.getInstance().show(getContext());
        DialogFragment touchIDFragment = TouchIdLoginFragment.newInstance(this);
        touchIDFragment.show(getActivity().getSupportFragmentManager(), "TouchID Fragment");

        if(touchIDFragment.isVisible())
            ProgressDialogHelper.getInstance().dismiss();
    }

    /**
     * Only the export request is repeated after re-authentication, whichever request raised the
     * prompt.
     */
    @Override
    public void onTouchIdSuccess() {
        fetchTripLogPdf();
    }

    @Override
    public void onTouchIdFailure() {
        // getInstance() is checked before dismissing so a failure callback never dereferences a
        // missing helper.
        Log.d("onTouchIdFailure","onTouchIdFailure");
        if (ProgressDialogHelper.getInstance()!= null)
            ProgressDialogHelper.getInstance().dismiss();
    }

    /**
     * Called only from the driver-lookup success path, so emailAddress has already been refreshed
     * or left as it was.
     */
    private void sendTripLogEmail() {

        ProgressDialogHelper.getInstance().show(getActivity());
        RequestHelper requestHelper = new RequestHelper(getContext());
        try {
            // Unlike the export call, this request uses requestString, and its RequestHelper is
            // built with the context.
            requestHelper.requestString(Request.Method.POST, "https://api.service.example/v2.0/service/data/triptracker/sendTripLogEmail", buildEmailBody(), buildHeaders(), new ResponseCallback() {
                @Override
                public void onSuccess(String result) {
                    JSONObject jsonObject;

                    try {
                        jsonObject = new JSONObject(result);
                        ProgressDialogHelper.getInstance().dismiss();

                        Log.d("response",result);

                        // optBoolean returns false when "emailSent" is missing, so a response
                        // without the flag reports that the email was not sent.
                        if (jsonObject.optBoolean("emailSent") == true) {
                            showAlert(getString(R.string.email_sent_successfully_mileage));

                        } else {
                            showAlert(getString(R.string.email_not_sent_mileage));
                        }

                    } catch (JSONException exception) {
                        Log.d("", "Exception:"+exception.toString());

                    }
                }

                @Override
                public void onErrorResponse(String errorMsg) {
                    ProgressDialogHelper.getInstance().dismiss();
                    NetworkUtils.showErrorDialog(prefs.getString("corpCode","corpCode"),getContext());
                }

                @Override
                public void onBadResponse() {
                    ProgressDialogHelper.getInstance().dismiss();
                    NetworkUtils.showErrorDialog(prefs.getString("corpCode","corpCode"),getContext());
                }
            });
        } catch (AuthFailureError exception) {
            exception.printStackTrace();
        }
    }
    /**
     * Takes userName and emailAddress from fields. emailAddress is null unless a driver lookup
     * returned it, and the vehicle id goes out as astID.
     */
    private JSONObject buildEmailBody()
    {
        JSONObject jsonBody= new JSONObject();

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                jsonBody.put("name", userName);
                jsonBody.put("psnId",personMileage.getPsnId());
                jsonBody.put("startDt",personMileage.getPeriodStartDt());
                jsonBody.put("endDt",personMileage.getPeriodEndDt());
                jsonBody.put("astID",Integer.parseInt(mileageData.getVehicleId()));
                jsonBody.put("email", emailAddress);

            } else {
                jsonBody.put("name", userName);
                jsonBody.put("psnId",personMileage.getPsnId());
                jsonBody.put("startDt",personMileage.getPeriodStartDt());
                jsonBody.put("endDt",personMileage.getPeriodEndDt());
                jsonBody.put("astID",Integer.parseInt(mileageData.getVehicleId()));
                jsonBody.put("email", emailAddress);
            }



        } catch (JSONException exception) {
            Log.d("", " Exception:  "+exception.toString());
        } catch (Exception e) {
            Log.d("DecryptionEx:", e.toString());
        }
        return jsonBody;
    }

    private void savePdfAndOpen(String data) {

        File dir;
        // From Android 10 (Q) the app-specific Downloads folder is used; older versions write to
        // the shared public Downloads folder, which is why storage permission is checked first.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            dir = getActivity().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
        } else {
            dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        }

        // The file name is fixed, so each export overwrites the previous trip log. Base64 flag 0
        // is DEFAULT decoding.
        try (FileOutputStream fos = new FileOutputStream(dir.getAbsolutePath() + "/Trip Log.pdf")) {
            fos.write(Base64.decode(data, 0));
            File file = new File(dir.getAbsolutePath() + "/Trip Log.pdf");
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(Uri.fromFile(file), "application/pdf");
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The email button is revealed only after the write succeeded. An IOException skips
            // this, so the button stays hidden.
            emailButton.setVisibility(View.VISIBLE);
            startActivity(i);
        } catch (IOException e) {
            Log.d("", "Exception: "+e.toString());

        } finally {
            Log.d("", "");

        }
    }

    /**
     * Also dismisses the progress dialog, so callers need not do it before alerting.
     */
    public void showAlert(String alertMessage)
    {
        ProgressDialogHelper.getInstance().dismiss();
        // A one-element array lets the click listener refer to the dialog, which is only created
        // after the listener is built.
        final AlertDialog[] alertDialog = new AlertDialog[1];
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(alertMessage);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                alertDialog[0].dismiss();
            }
        });



        alertDialog[0] = builder.create();
        alertDialog[0].show();
        // The button colour is set after show(), because AlertDialog.getButton returns null until
        // the dialog has been shown.
        alertDialog[0].getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.text_color_blue, getActivity().getTheme()));

    }

    private void requestStoragePermissions() {

        String[] params = {android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.READ_EXTERNAL_STORAGE};
        // Request code 7 is matched in onRequestPermissionsResult, and the order of the array
        // fixes the order of grantResults there.
        requestPermissions(params, 7);
    }

    /**
     * Returns true only when both write and read storage permissions are granted.
     */
    public boolean hasStoragePermissions() {
        int readPermission = ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int writePermission = ContextCompat.checkSelfPermission(getActivity(), android.Manifest.permission.READ_EXTERNAL_STORAGE);

        return readPermission == PackageManager.PERMISSION_GRANTED && writePermission == PackageManager.PERMISSION_GRANTED;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A non-7 code or an empty result (a cancelled request) is ignored. When a permission is
        // denied the PDF is not saved, and a later export asks again.
        if (requestCode == 7 && grantResults.length > 0) {
            // Results follow the request order: index 0 is the write permission, index 1 the read
            // permission.
            boolean write = grantResults[0] == PackageManager.PERMISSION_GRANTED;
            boolean read = grantResults[1] == PackageManager.PERMISSION_GRANTED;
            if (write && read) {
                savePdfAndOpen(pdfBase64);
            }
        }
    }

  /**
   * Unlike the export, this request uses its own body and header builders, which decrypt values
   * from preferences on each call.
   */
  private void fetchDriverEmail()
    {
        ProgressDialogHelper.getInstance().show(getActivity());
        RequestHelper requestHelper;
        requestHelper = new RequestHelper("");

        try {
            requestHelper.requestJsonObject(Request.Method.POST, "https://api.service.example/v2.0/service/data/driver/driverDetails", buildDriverBody(), buildDriverHeaders(), new ResponseCallback() {
                @Override
                public void onSuccess(String result) {
                    JSONObject jsonObject;
                    ProgressDialogHelper.getInstance().dismiss();

                    try {

                        jsonObject = new JSONObject(result);
                        // A psnId of "0" leaves emailAddress unchanged, and so does a missing
                        // psnId read as an empty string unless the address is present.
                        if (!jsonObject.optString("psnId").equalsIgnoreCase("0")) {
                            emailAddress = jsonObject.optString("emailAddress");
                        }

                    } catch (Exception e) {
                        Log.e("Exception", "Exception");
                    }

                    // The email is requested even when parsing failed, using whatever address the
                    // field already holds.
                    sendTripLogEmail();
                }

                @Override
                public void onErrorResponse(String errorMsg) {
                    ProgressDialogHelper.getInstance().dismiss();
                    NetworkUtils.showErrorDialog(prefs.getString("corpCode", "corpCode"),getContext());

                    // The same auth-failure test as the export; the generic error dialog is also
                    // shown before the test runs.
                    if (errorMsg.contains("401") || errorMsg.contains(authFailureText) || expiredText.equalsIgnoreCase(stToken)) {
                        showTouchIdPrompt();
                    } else {
                        NetworkUtils.showErrorDialog(prefs.getString("corpCode", "corpCode"),getContext());
                   }
                }

                @Override
                public void onBadResponse() {
                    ProgressDialogHelper.getInstance().dismiss();
                    NetworkUtils.showErrorDialog(prefs.getString("corpCode","corpCode"),getContext());
                }
            });
        } catch (JSONException error) {
            Log.d("JsonEx:", error.toString());
        }
    }

    /**
     * The psnId comes from preferences here, while the trip-log and email bodies take it from the
     * report. When prefs is null or decryption throws, the body lacks psnId.
     */
    private JSONObject buildDriverBody() {
        JSONObject body = new JSONObject();
        try {
            if (prefs != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                    body.put("psnId", AesIvCipher.decryptString("AES", prefs.getString(AesIvCipher.encryptString("AES", "psnID"), "psnID")))
                    ;
                } else {
                    body.put("psnId", AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES", "psnID"), "psnID")));
                }
            }
        } catch (Exception e) {
            Log.d("DecryptionEx:",e.toString());

        }
        return body;
    }

    /**
     * These headers add the long-term token as X-AUTH-LT and carry no device type or corp code. A
     * missing stToken falls back to an empty string before decryption, like in onViewCreated.
     */
    private HashMap<String, String> buildDriverHeaders() {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        if (prefs != null) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                    headers.put("X-USER", AesIvCipher.decryptString("AES", prefs.getString(AesIvCipher.encryptString("AES", "login"), "login")));
                    headers.put("X-AUTH-ST", AesIvCipher.decryptString("AES", prefs.getString(AesIvCipher.encryptString("AES", "stToken"), "")));
                    headers.put("X-AUTH-LT", AesIvCipher.decryptString("AES", prefs.getString(AesIvCipher.encryptString("AES", "ltToken"), "ltToken")));
                } else {
                    headers.put("X-USER", AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES", "login"), "login")));
                    headers.put("X-AUTH-ST", AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES", "stToken"), "")));
                    headers.put("X-AUTH-LT", AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES", "ltToken"), "ltToken")));
                }
            } catch (Exception e) {
                Log.d("DecryptionEx:",e.toString());
            }
        }
        return headers;
    }
}
