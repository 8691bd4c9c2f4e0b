/*
 * Fetches the signed-in driver's service card from a remote endpoint and fills the card layout
 * with masked card details, or shows a "no information" panel instead. onCreateView binds the
 * views, decrypts the login, token and person id from shared preferences, builds a Volley queue
 * and a Gson instance, then posts the request. The success listener parses the reply through Root
 * into ServiceCardDetails and writes the first entry to the views. An authentication failure opens
 * a Touch ID dialog whose success callback sends the same request again; other errors show an
 * error dialog. The listeners and the Touch ID callbacks rely on the views, credentials and queue
 * being set in onCreateView first.
 */
package obronor.elementfleet.tech.obronor.vehicle.servicecard;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.elementfleet.obronor.R;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import obronor.elementfleet.tech.obronor.login.TouchIdListener;
import obronor.elementfleet.tech.obronor.login.TouchIdLoginFragment;
import obronor.elementfleet.tech.obronor.utilities.AesIvCipher;
import obronor.elementfleet.tech.obronor.utilities.AesKeyCipher;
import obronor.elementfleet.tech.obronor.utilities.Base64Bitmap;
import obronor.elementfleet.tech.obronor.utilities.DateFormatter;
import obronor.elementfleet.tech.obronor.utilities.NetworkUtils;
import obronor.elementfleet.tech.obronor.utilities.ProgressDialogHelper;

/**
 * A {@link Fragment} subclass.
 * Use the {@link ServiceCardFragment#newInstance} factory method to
 * create an instance of this fragment.
 */

public class ServiceCardFragment extends Fragment implements TouchIdListener {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Body that getBody returns when encoding the request JSON throws.
     */
    private static final byte[] mNull = new byte[0];
    /**
     * Base64 card image from the latest response; null or empty selects the static placeholder
     * image instead of the decoded bitmap.
     */
    String cardBitMap;
    /* To present images
    * */
    ImageView vehicleRepresentationIv;
    /**
     * Placeholder that onPostsLoaded makes visible only when the response has no card image.
     */
    ImageView vehicleServicecardIvStatic;
    ImageView cardImageView;

    /*To display textviews*/
    TextView tvRepresentation;
    TextView cardStatus;
    TextView mSvcCardNo;
    TextView mfleetAccountNo;
    TextView mprefixNo;
    TextView mcardNo;
    TextView goodThru;
    TextView companyName;
    TextView firstName;
    TextView lastName;

    /*  To hide certain Linearlayouts.*/
    LinearLayout llInnerContent;
    /**
     * Panel shown opposite to the card views: visible in displayNoInfoLayout, gone once a response
     * parses.
     */
    LinearLayout llNoInfoAvailable;


    private RequestQueue requestQueue;
    private Gson gson;

    Context mContext;
    SharedPreferences sharedPreferences;
    /**
     * mLogin and lToken go out as the X-USER and X-AUTH-LT headers; mPersonID goes in the JSON
     * body.
     */
    String mLogin;
    String mPersonID;
    String lToken;

    /**
     * Timeout in milliseconds for the one attempt; with zero retries, a request still unanswered
     * after 20 s goes straight to onPostsError.
     */
    private int serviceCallInitialTimeout = 20000;
    private int serviceCallMaxRetries = 0;

    public ServiceCardFragment() {
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment ServiceCardFragment.
     */
    public static ServiceCardFragment newInstance(String param1, String param2) {
        ServiceCardFragment fragment = new ServiceCardFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Binds every view field before any request is sent, because the Volley listeners write to
     * these fields when the reply arrives.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_vehicle_servicecard, container, false);

        /* To present images
       * */
        vehicleRepresentationIv = (ImageView) view.findViewById(R.id.vehicle_representation_iv);
        tvRepresentation = (TextView) view.findViewById(R.id.tv_representation);
        cardImageView = (ImageView) view.findViewById(R.id.vehicle_servicecard_iv);

        /* To hide certain LinearLayouts.
        */
        llInnerContent = (LinearLayout) view.findViewById(R.id.ll_innerContent);
        llNoInfoAvailable = (LinearLayout) view.findViewById(R.id.ll_noinfoAvailable);

        /*To display view details
        */
        cardStatus = (TextView) view.findViewById(R.id.tv_cardStatus);
        mSvcCardNo = (TextView) view.findViewById(R.id.tv_svcCardNo);
        mfleetAccountNo = (TextView) view.findViewById(R.id.tv_fleetAccountNo);
        mprefixNo = (TextView) view.findViewById(R.id.tv_prefixNo);
        mcardNo = (TextView) view.findViewById(R.id.tv_cardNo);
        goodThru = (TextView) view.findViewById(R.id.tv_goodThru);
        companyName = (TextView) view.findViewById(R.id.tv_companyName);
        firstName = (TextView) view.findViewById(R.id.tv_firstName);
        lastName = (TextView) view.findViewById(R.id.tv_LastName);

        /*    Static card image shown when no card image is returned.
         * */
        vehicleServicecardIvStatic = (ImageView) view.findViewById(R.id.vehicle_servicecard_iv_static);

        mContext = getContext();
        // Credentials are read from this private preferences file; the same file also holds the
        // plain corpCode used by the error listener.
        sharedPreferences = getActivity().getSharedPreferences("com.element.xceleratedrivers.sharedprefs", Context.MODE_PRIVATE);
        try {
            // Preference keys are stored encrypted too, so each lookup encrypts the plain key
            // name, reads the value, then decrypts it; API 27 (O_MR1) and later use AesIvCipher,
            // older releases AesKeyCipher.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                mLogin = AesIvCipher.decryptString("AES",
                        sharedPreferences.getString(AesIvCipher.encryptString("AES", "login"), ""));
                lToken = AesIvCipher.decryptString("AES",
                        sharedPreferences.getString(AesIvCipher.encryptString("AES", "ltToken"), null));
                mPersonID = AesIvCipher.decryptString("AES",
                        sharedPreferences.getString(AesIvCipher.encryptString("AES", "psnID"), "psnID"));
            } else {
                mLogin = AesKeyCipher.decryptString("AES",
                        sharedPreferences.getString(AesKeyCipher.encryptString("AES", "login"), ""));
                lToken = AesKeyCipher.decryptString("AES",
                        sharedPreferences.getString(AesKeyCipher.encryptString("AES", "ltToken"), null));
                mPersonID = AesKeyCipher.decryptString("AES",
                        sharedPreferences.getString(AesKeyCipher.encryptString("AES", "psnID"), "psnID"));
            }
        } catch (Exception e) {
            // On failure, any credential not yet assigned stays null, and the request below is
            // still sent with those values.
            Log.d("DecryptionEx:", e.toString());

        }
        requestQueue = Volley.newRequestQueue(getContext());
        gson = new GsonBuilder().create();
        try {
            // Runs each time the view is created, so returning to this fragment fetches the card
            // again.
            getServiceCardandUpdateUi();
        } catch (JSONException e) {
            Log.d("onErrorResponse", e.toString());
        }
        return view;
    }

    /**
     * Builds the JSON body from mPersonID and queues a POST; the result arrives later in
     * onPostsLoaded or onPostsError, not through this method.
     */
    private void getServiceCardandUpdateUi() throws JSONException {
        JSONObject jsonObject = new JSONObject();

        jsonObject.put("imageSize", "2");
        jsonObject.put("personID", mPersonID);

        final String requestBody = jsonObject.toString();

        StringRequest stringReq = new StringRequest(Request.Method.POST,
                "https://api.fleet-service.example/v2.0/service/data/servicecard/serviceCardDetails",
                onPostsLoaded, onPostsError) {

            // Volley calls this to get the request payload; String.getBytes() encodes with the
            // platform default charset.
            @Override
            public byte[] getBody() {

                try {
                    return requestBody.getBytes();
                } catch (Exception e) {
                    Log.d("onErrorResponse", e.toString());
                }
                return mNull;
            }

            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("Content-Type", "application/json");
                headers.put("X-USER", mLogin);
                headers.put("X-AUTH-LT", lToken);   // we get by sharedpreference
                headers.put("X-DEVICETYPE", "ANDROID");
                return headers;
            }
        };

        /*To avoid duplicate service call when previous one fails. */
        stringReq.setRetryPolicy(new DefaultRetryPolicy(serviceCallInitialTimeout, serviceCallMaxRetries, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Volley runs the request off the main thread and delivers the listener callbacks on the
        // main thread, where the views may be changed.
        requestQueue.add(stringReq);
    }

    /**
     * Any network or server failure clears the card views first, then picks between
     * re-authentication and a generic error dialog.
     */
    private final Response.ErrorListener onPostsError = new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {

            displayNoInfoLayout();
            ProgressDialogHelper.getInstance().dismiss();
            try {
                // Auth failures are detected by text: AuthFailureError's string form contains its
                // class name, and any message containing 401 matches as well.
                if ((error.toString().contains("401")) || error.toString().contains("AuthFailureError")) {
                    showTouchId();
                } else {
                    String corpCode = sharedPreferences.getString("corpCode", "corpCode");
                    NetworkUtils.showErrorDialog(corpCode, mContext);
                }
            } catch (Exception ignored) {
            }
            Log.d("ServiceCardFragment", error.toString());
        }
    };

    /**
     * Replaces the card views with the parsed details; any exception while parsing or filling the
     * views switches to the no-info layout.
     */
    private final Response.Listener<String> onPostsLoaded = new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {

            if (response==null) {
                displayNoInfoLayout();
                return;
            }
            try {
                // Malformed JSON, an empty details array or a missing nested object all throw here
                // or below and end in the catch block.
                ServiceCardDetails[] serviceCardDetails = gson.fromJson(response, Root.class).getServiceCardDetails();
                // Card views are shown before the fields are filled; if a later step throws, the
                // catch hides them again.
                llNoInfoAvailable.setVisibility(View.GONE);
                for (View shown : new View[]{cardImageView, cardStatus, llInnerContent, vehicleRepresentationIv, tvRepresentation}) {
                    shown.setVisibility(View.VISIBLE);
                }
                ServiceCard serviceCard = serviceCardDetails[0].getServiceCard();
                VehicleDetail vehicleDetail = serviceCardDetails[0].getVehicleDetail();
                cardBitMap = serviceCardDetails[0].getCardImage();
                // The image is decoded before the null or empty check, so
                // Base64Bitmap.decodeBase64Image receives the raw value in every case.
                Bitmap bitmap1 = Base64Bitmap.decodeBase64Image(cardBitMap);

                BitmapDrawable bitmapDrawable = new BitmapDrawable(getContext().getResources(), bitmap1);

                if (cardBitMap != null && !cardBitMap.isEmpty()) {
                    cardImageView.setBackground(bitmapDrawable);
                } else
                    vehicleServicecardIvStatic.setVisibility(View.VISIBLE);

                cardStatus.setText(serviceCard.getServiceCardStatusDesc());

                String svcCardSuffixNo = serviceCard.getSvcCardSuffixNo();
                if (svcCardSuffixNo == null || svcCardSuffixNo.isEmpty()) {
                    mSvcCardNo.setText("");
                } else {
                    // Shows the last four characters, e.g. suffix "00012345" gives "2345"; a
                    // suffix shorter than four characters throws and leads to the no-info layout.
                    String svcCardLast4 = svcCardSuffixNo.substring(svcCardSuffixNo.length() - 4);
                    mSvcCardNo.setText(getString(R.string.svc_account_no, svcCardLast4));
                }

                String fleetAcctNo = serviceCard.getFleetAcctNo();

                if (fleetAcctNo == null || fleetAcctNo.isEmpty()) {
                    mfleetAccountNo.setText(R.string.account_no_default);
                } else {
                    // E.g. account "987654321" shows "4321" through the fleet_account_no format.
                    String fleetLast4 = fleetAcctNo.substring(fleetAcctNo.length() - 4);
                    mfleetAccountNo.setText(getString(R.string.fleet_account_no, fleetLast4));
                }

                String prefix = serviceCard.getFleetAcctNo();  //fleetAcctNo

                if (prefix == null || prefix.isEmpty()) {
                    mprefixNo.setText(R.string.prefix_no_default);
                } else {
                    // The prefix is the first six characters of the fleet account number, e.g.
                    // "987654321" gives "987654"; fewer than six characters throws.
                    String prefixNo = prefix.substring(0, 6);
                    mprefixNo.setText(prefixNo);
                }

                String cardNo = serviceCard.getVehicleCardNo();

                // A one-character number shows "*-*"; lengths two and three pass this check but
                // throw at substring(0, 4).
                if (cardNo == null || cardNo.isEmpty() || cardNo.length() <= 1)
                    mcardNo.setText("*-*");
                else {
                    String First4Of16 = cardNo.substring(0, 4);
                    String Last1Of16 = cardNo.substring(cardNo.length() - 1);
                    // E.g. "1234567890123456" passes "1234" and "6" to the service_cardNo format.
                    mcardNo.setText(getString(R.string.service_cardNo, First4Of16, Last1Of16));
                }

                // Expiry date converted to a month-and-year string by DateFormatter.getMonthYear.
                String goodThruDate = DateFormatter.getMonthYear(serviceCard.getSvcCardExpirDt());
                goodThru.setText(goodThruDate);
                companyName.setText(vehicleDetail.getDriverCompanyName());
                firstName.setText(vehicleDetail.getPersonFirstName());
                lastName.setText(vehicleDetail.getPersonLastName());

                Log.i("ServiceCardFragment", response);
            } catch (Exception e) {
                displayNoInfoLayout();
                Log.d("onErrorResponse", e.toString());
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this fragment to take part in the host activity's options menu.
        setHasOptionsMenu(true);
    }

    /**
     * Shows the progress dialog, then the Touch ID dialog with this fragment as its listener, so
     * the result comes back through onTouchIdSuccess or onTouchIdFailure.
     */
    public void showTouchId() {
        ProgressDialogHelper.getInstance().show(getContext());
        DialogFragment touchIdFragment = TouchIdLoginFragment.newInstance(this);
        touchIdFragment.show(getActivity().getSupportFragmentManager(),
                "TouchID Fragment");

        if(touchIdFragment.isVisible()) {
            ProgressDialogHelper.getInstance().dismiss();
        }
    }

    /**
     * Sends the same request again, using the login and token read in onCreateView.
     */
    @Override
    public void onTouchIdSuccess() {
        try {
            getServiceCardandUpdateUi();
        } catch (JSONException e) {
            Log.d("onErrorResponse", e.toString());
        }
    }

    /**
     * Only dismisses the progress dialog; the no-info layout already shown by the error path stays
     * in place.
     */
    @Override
    public void onTouchIdFailure() {
        Log.d("onTouchIdFailure", "onTouchIdFailure");
        if (ProgressDialogHelper.getInstance() != null) {
            ProgressDialogHelper.getInstance().dismiss();
        }
    }

    /**
     * Shared failure state for the null response, the parse errors and the network errors.
     */
    private void displayNoInfoLayout() {
        llNoInfoAvailable.setVisibility(View.VISIBLE);
        setViewInvisible(cardImageView, cardStatus, llInnerContent,vehicleRepresentationIv,tvRepresentation);
    }

    /**
     * Uses GONE, so the hidden views also give up their layout space.
     */
    private void setViewInvisible(View... views) {
        if (views != null) {
            for (View view : views) {
                view.setVisibility(View.GONE);
            }
        }
    }

}
