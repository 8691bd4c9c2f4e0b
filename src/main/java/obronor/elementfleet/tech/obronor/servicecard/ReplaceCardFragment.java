/*
 * Collects a lost or stolen reason, posts a replacement request for the chosen card and closes
 * itself whatever the result. Submit checks that a reason is picked, shows the progress dialog,
 * and builds the JSON body and headers from the card and from values kept encrypted in shared
 * preferences. It then sends them through RequestHelper. Each outcome dismisses the dialog and
 * records the result in the static flags before calling close, so the card page finds the flags
 * set when onDone reaches it.
 */
package obronor.elementfleet.tech.obronor.servicecard;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.elementfleet.obronor.R;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import obronor.elementfleet.tech.obronor.network.ResponseCallback;
import obronor.elementfleet.tech.obronor.utilities.AesIvCipher;
import obronor.elementfleet.tech.obronor.utilities.AesKeyCipher;
import obronor.elementfleet.tech.obronor.utilities.ProgressDialogHelper;
import obronor.elementfleet.tech.obronor.utilities.RequestHelper;
import obronor.elementfleet.tech.obronor.vehicle.servicecard.ServiceCardDetails;

/**
 * Reports the service card at argument "pos" lost or stolen and asks for a replacement. The outcome is
 * left in showSuccess / hasError for the card page, which reads and clears them when told the screen is
 * done (after the request answers, or on cancel).
 */
public class ReplaceCardFragment extends Fragment {

    /** Shows a fragment over the card page. */
    public interface ReplaceCardFragmentListener {
        void showFragment(Fragment fragment);
    }

    /** Told when the replacement screen closes. */
    public interface ReplaceCardDoneListener {
        void onDone();
    }

    /**
     * Static, so the value is shared by every instance and outlives this fragment until the card
     * page clears it.
     */
    public static boolean showSuccess;
    public static boolean hasError;

    private ReplaceCardDoneListener doneListener;
    private SharedPreferences prefs;
    private RadioGroup reasonGroup;
    private TextView reasonError;

    public void setDoneListener(ReplaceCardDoneListener listener) {
        this.doneListener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_replace_card_form, container, false);
        // Must be the same preferences file the stored login values were written to, or every
        // lookup below falls back to its default.
        prefs = getContext().getSharedPreferences("com.element.xceleratedrivers.sharedprefs", Context.MODE_PRIVATE);
        reasonGroup = view.findViewById(R.id.replace_card_reason);
        reasonError = view.findViewById(R.id.replace_card_reason_error);
        Button submit = view.findViewById(R.id.replace_card_submit);
        Button cancel = view.findViewById(R.id.replace_card_cancel);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int checked = reasonGroup.getCheckedRadioButtonId();
                // RadioGroup reports -1 when no button is checked; the request is not sent and the
                // error line is shown.
                if (checked == -1) {
                    reasonError.setVisibility(View.VISIBLE);
                    return;
                }
                reasonError.setVisibility(View.GONE);
                // Any checked button other than the stolen one is sent as LOST.
                submit(checked == R.id.replace_card_stolen ? "STOLEN" : "LOST");
            }
        });
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        return view;
    }

    private void submit(String reason) {
        ProgressDialogHelper.getInstance().show(getContext());
        // The card comes from the static list on ServiceCardFragment2, so that list must still
        // hold an entry at "pos" when submit runs.
        ServiceCardDetails card = ServiceCardFragment2.cards.get(getArguments().getInt("pos"));
        JSONObject body = new JSONObject();
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("X-DEVICETYPE", "ANDROID");
        try {
            body.put("svcCardNo", card.getServiceCard().getSvcCardNo());
            body.put("spinSvcCardId", card.getServiceCard().getSpinSvcCardId());
            body.put("unitNo", card.getVehicleDetail().getUnitNo());
            body.put("reason", reason);
            // API 27 and above read the values with AesIvCipher, older versions with AesKeyCipher;
            // each lookup encrypts the name to get the key and decrypts the stored value.
            if (Build.VERSION.SDK_INT >= 27) {
                body.put("personID", AesIvCipher.decryptString("AES", prefs.getString(AesIvCipher.encryptString("AES", "psnID"), "psnID")));
                headers.put("X-USER", AesIvCipher.decryptString("AES", prefs.getString(AesIvCipher.encryptString("AES", "login"), "login")));
                headers.put("X-AUTH-LT", AesIvCipher.decryptString("AES", prefs.getString(AesIvCipher.encryptString("AES", "ltToken"), "ltToken")));
            } else {
                body.put("personID", AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES", "psnID"), "psnID")));
                headers.put("X-USER", AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES", "login"), "login")));
                headers.put("X-AUTH-LT", AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES", "ltToken"), "ltToken")));
            }
        } catch (Exception ex) {
            // A failure here is only logged; the request below is still sent with whatever fields
            // were added before it.
            Log.d("DecryptionEx:", ex.toString());
        }
        try {
        // Method 1 is Volley's POST.
        new RequestHelper("replaceCard").requestString(1,
                "https://api.cardservice.example/v2.0/service/data/servicecard/replaceCard", body, headers,
                new ResponseCallback() {
                    @Override
                    public void onSuccess(String response) throws JSONException {
                        ProgressDialogHelper.getInstance().dismiss();
                        // optString yields an empty string when status is absent, so only a
                        // "success" status in any letter case counts; hasError is set to the
                        // opposite, so exactly one flag is true.
                        showSuccess = "success".equalsIgnoreCase(new JSONObject(response).optString("status"));
                        hasError = !showSuccess;
                        close();
                    }

                    @Override
                    public void onErrorResponse(String error) {
                        ProgressDialogHelper.getInstance().dismiss();
                        hasError = true;
                        close();
                    }

                    @Override
                    public void onBadResponse() {
                        ProgressDialogHelper.getInstance().dismiss();
                        hasError = true;
                        close();
                    }
                });
        } catch (AuthFailureError e) {
            // Handled like a failed response, so the dialog is dismissed and the card page still
            // learns of the error.
            ProgressDialogHelper.getInstance().dismiss();
            hasError = true;
            close();
        }
    }

    private void close() {
        // After detach there is no fragment manager, so only the listener is told.
        if (getFragmentManager() != null) {
            getFragmentManager().popBackStack();
        }
        if (doneListener != null) {
            doneListener.onDone();
        }
    }
}
