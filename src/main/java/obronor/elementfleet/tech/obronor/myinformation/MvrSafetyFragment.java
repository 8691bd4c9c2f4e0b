/*
 * Holds a screen with one button that asks the backend for a driver-care single sign-on and, when
 * the reply's status is SUCCESS, opens a web page carrying the stored token, person id and
 * corporate code. Stored values come from a private SharedPreferences file opened in
 * onViewCreated, which buildHeaders and buildSsoPayload then read. A 401, an auth failure or an
 * expired short token opens a fingerprint dialog with this fragment as its TouchIdListener.
 * Fingerprint success asks the parent's InfoCallback to dismiss, and failure returns to the home
 * screen.
 */
package obronor.elementfleet.tech.obronor.myinformation;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.android.volley.Request;
import com.elementfleet.obronor.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import obronor.elementfleet.tech.obronor.application.XFDApplication;
import obronor.elementfleet.tech.obronor.home.BaseActivity;
import obronor.elementfleet.tech.obronor.home.HomeFragment;
import obronor.elementfleet.tech.obronor.login.TouchIdListener;
import obronor.elementfleet.tech.obronor.login.TouchIdLoginFragment;
import obronor.elementfleet.tech.obronor.network.ResponseCallback;
import obronor.elementfleet.tech.obronor.utilities.AesIvCipher;
import obronor.elementfleet.tech.obronor.utilities.AesKeyCipher;
import obronor.elementfleet.tech.obronor.utilities.ProgressDialogHelper;
import obronor.elementfleet.tech.obronor.utilities.RequestHelper;

public class MvrSafetyFragment extends Fragment implements TouchIdListener {

    Button driverCareButton;
    private SharedPreferences sharedPreferences;
    /**
     * Filled in by the success callback, except stToken, which is read once at view creation and
     * later compared with "Expired".
     */
    private  String forgeRockToken, psnId, corpCode, stToken;
    private InfoCallback listener;

    /**
     * Throws ClassCastException naming the fragment when it does not implement InfoCallback, so a
     * non-null parent must implement it for view creation to finish.
     */
    public void attachListener(Fragment fragment) {
        try {
            listener = (InfoCallback) fragment;
        } catch (ClassCastException e) {
            throw new ClassCastException(fragment.toString()
                    + " must implement Listener");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        return inflater.inflate(R.layout.myinfo_mvrsafetyfragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Same file name as in the success callback, so both read one preference store.
        sharedPreferences = getContext().getSharedPreferences("com.element.xceleratedrivers.sharedprefs", Context.MODE_PRIVATE);
        try {
            // The preference key is itself encrypted, so the lookup uses the cipher output for
            // "stToken". On any failure stToken stays null, which the "Expired" check treats as
            // not expired.
            stToken = AesIvCipher.decryptString("AES", sharedPreferences.getString(AesIvCipher.encryptString("AES", "stToken"), ""));
        } catch (Exception e) {
            Log.d("DecryptionEx:", e.toString());
        }
        initButton(view);
        attachListener(getParentFragment());
    }

    private void initButton(View view) {
        driverCareButton = (Button) view.findViewById(R.id.btn_mvr_gotodrivercare);
        driverCareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                launchDriverCare();
            }
        });
    }

    private void launchDriverCare() {
        // Shown here and dismissed in each of the three callbacks below.
        ProgressDialogHelper.getInstance().show(getActivity());
        RequestHelper requestHelper = new RequestHelper("my_info");
        try {
            // Tagged "my_info" so onDestroy can cancel it; the payload and headers are built now
            // from the preferences loaded in onViewCreated.
            requestHelper.requestJsonObject(Request.Method.POST, "https://api.portal.example/v2.0/service/data/security/ssoLoginDriverCare", buildSsoPayload(), buildHeaders(), new ResponseCallback() {
                @Override
                public void onSuccess(String response) {
                    String status;
                    try {
                        // optString yields "" when status is absent, so such a reply dismisses the
                        // dialog and launches nothing.
                        status = new JSONObject(response).optString("status");
                        ProgressDialogHelper.getInstance().dismiss();
                        if (status.equalsIgnoreCase("SUCCESS")) {
                            sharedPreferences = getContext().getSharedPreferences("com.element.xceleratedrivers.sharedprefs", Context.MODE_PRIVATE);
                            // Defaults equal the key names, so a missing entry puts the key name
                            // itself into the launch address.
                            forgeRockToken  = sharedPreferences.getString("forgeRockToken", "forgeRockToken");
                                try {
                                    // On API 27 and later both the lookup key and the value go
                                    // through AesIvCipher, on older versions through AesKeyCipher.
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                                        psnId = AesIvCipher.decryptString("AES", sharedPreferences.getString(AesIvCipher.encryptString("AES", "psnID"), "psnID"));
                                    } else {
                                        psnId = AesKeyCipher.decryptString("AES", sharedPreferences.getString(AesKeyCipher.encryptString("AES", "psnID"), "psnID"));
                                    }
                                } catch (Exception e) {
                                }
                            corpCode = sharedPreferences.getString("corpCode", "corpCode");
                            // Joins the token, person id and corporate code with slashes after the
                            // login path, ending in "/native".
                            String launchURL = "https://portal.example/web/driver/index.html#loginModule/loginPage/iosTokenId=" + forgeRockToken + "/" + psnId + "/" + corpCode + "/native";
                            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(launchURL));
                            // Needed because the activity is started from a context rather than as
                            // a child of this activity.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // Chrome is tried first; if it is absent, the catch clears the package
                            // so any app handling ACTION_VIEW opens the page.
                            intent.setPackage("com.android.chrome");
                            try {
                                getContext().startActivity(intent);
                            } catch (ActivityNotFoundException ex) {
                                intent.setPackage(null);
                                getContext().startActivity(intent);
                            }
                        }
                    } catch (JSONException e) {
                        Log.d("JsonEx:", e.toString());
                    }
                }

                @Override
                public void onErrorResponse(String errorResponse) {
                    ProgressDialogHelper.getInstance().dismiss();
                    // Any one of the three conditions asks for re-authentication; other errors
                    // only close the progress dialog.
                    if (errorResponse.contains("401")  || errorResponse.contains("AuthFailureError") || "Expired".equalsIgnoreCase(stToken)) {
                        showTouchIdPrompt();
                    }
                }

                @Override
                public void onBadResponse() {
                    ProgressDialogHelper.getInstance().dismiss();
                }
            });
        } catch (JSONException e) {
            Log.d("JsonEx:", e.toString());
        }
    }
    /**
     * Without preferences only X-DEVICETYPE is sent. If a decryption throws, the headers put
     * before it remain, e.g. a failure on X-AUTH-ST leaves X-DEVICETYPE, Content-Type and X-USER.
     */
    private Map<String, String> buildHeaders() {

        Map<String, String> headers = new HashMap<>();
        headers.put("X-DEVICETYPE", "ANDROID");
        if (sharedPreferences != null) {
            try {
                headers.put("Content-Type", "application/json");
                headers.put("X-USER", AesIvCipher.decryptString("AES", sharedPreferences.getString(AesIvCipher.encryptString("AES", "login"), "login")));
                headers.put("X-AUTH-ST", AesIvCipher.decryptString("AES", sharedPreferences.getString(AesIvCipher.encryptString("AES", "stToken"), "")));
                headers.put("X-AUTH-LT", AesIvCipher.decryptString("AES", sharedPreferences.getString(AesIvCipher.encryptString("AES", "ltToken"), "ltToken")));
            } catch (Exception e) {
                Log.d("DecryptionEx:", e.toString());
            }
        }
        return headers;
    }

    /**
     * Reads plain, unencrypted keys, unlike buildHeaders; without preferences the payload is an
     * empty object.
     */
    private JSONObject buildSsoPayload() {
        JSONObject payload = new JSONObject();

        try {
            if (sharedPreferences != null) {
                payload.put("ssoToken", sharedPreferences.getString("forgeRockToken", "forgeRockToken"));
                payload.put("deviceID", sharedPreferences.getString("deviceId", "deviceId"));
                payload.put("deviceType", "browser");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return payload;
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops any driver-care request still queued under the "my_info" tag so its callbacks do
        // not run after the fragment is gone.
        XFDApplication.getInstance().cancelPendingRequests("my_info");
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void showTouchIdPrompt() {
            //Show fingerPrint
            DialogFragment touchIdLoginFragment = TouchIdLoginFragment.newInstance(this);
            // Passing this fragment makes it the receiver of onTouchIdSuccess and
            // onTouchIdFailure.
            touchIdLoginFragment.show(getActivity().getSupportFragmentManager(), "TouchID Fragment");
            // Move the progress dialog away when fragment is shown
            if (touchIdLoginFragment.isVisible()) {
                ProgressDialogHelper.getInstance().dismiss();
            }
    }

    @Override
    public void onTouchIdSuccess() {
        // Forwards to the parent only while BaseActivity reports a fingerprint login in progress.
        if(BaseActivity.touchIdInProgress) {
            listener.onDismiss();
        }
    }

    @Override
    public void onTouchIdFailure() {
        if(ProgressDialogHelper.getInstance() != null)
            ProgressDialogHelper.getInstance().dismiss();
        // Cleared before navigating so a later onTouchIdSuccess no longer forwards to the parent.
        BaseActivity.setTouchIdInProgress(false);
        //Navigate back to home screen
        HomeFragment home = new HomeFragment();
        // Adds HomeFragment over the base frame through the parent's manager and keeps the
        // transaction on the back stack, so Back returns here; the bottom navigation is then set
        // to match.
        FragmentTransaction transaction = getParentFragment().getFragmentManager().beginTransaction();
        transaction.add(R.id.activity_base_frame_for_fragments, home);
        transaction.addToBackStack((String) null);
        transaction.commit();
        ((BaseActivity) getActivity()).selectNavigationItem(R.id.action_home);
    }
}
