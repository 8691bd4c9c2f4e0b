/*
 * Shows one policy from the fragment arguments and sends its acknowledgement. onViewCreated fills
 * the text views and adds a checkbox per statement, and each checkbox writes its state back into
 * that statement's model. allStatementsChecked reads those models to decide whether the
 * acknowledge button is enabled. A click posts a body and headers read from shared preferences. A
 * reply whose status is "true" first calls the listener's onRefresh and then pops the back stack.
 * An already acknowledged policy gets read-only checkboxes and a download button that passes the
 * policy to the listener.
 */
package obronor.elementfleet.tech.obronor.myinformation;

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
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elementfleet.obronor.R;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import obronor.elementfleet.tech.obronor.network.ResponseCallback;
import obronor.elementfleet.tech.obronor.utilities.AesIvCipher;
import obronor.elementfleet.tech.obronor.utilities.AesKeyCipher;
import obronor.elementfleet.tech.obronor.utilities.ProgressDialogHelper;
import obronor.elementfleet.tech.obronor.utilities.RequestHelper;

/**
 * One policy, passed as "policyData": its description, statements and disclaimer. An open policy
 * is acknowledged once every statement is checked, after which the list owner is asked to reload;
 * an acknowledged policy offers its file for download.
 */
public class MyInfoPolicyFragment extends Fragment {
    /**
     * May stay null, since setActionListener is the only place it is set; every use checks for
     * null first.
     */
    private PolicyActionListener actionListener;
    private PolicyModel policy;
    /**
     * Set in onViewCreated; the request builders read it and are reached only from the acknowledge
     * button, so it is always set before they run.
     */
    private SharedPreferences prefs;
    /**
     * Kept as a field because the checkbox listeners re-evaluate its enabled state on every
     * change.
     */
    private Button acknowledgeButton;

    public void setActionListener(PolicyActionListener actionListener) {
        this.actionListener = actionListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_myinfo_policy_detail, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        prefs = getContext().getSharedPreferences("com.element.xceleratedrivers.sharedprefs", Context.MODE_PRIVATE);
        policy = (PolicyModel) getArguments().getSerializable("policyData");
        // ackStatus is a string matched against "true" in any letter case; any other value,
        // "false" included, leaves the policy open to acknowledge. It must not be null.
        final boolean acknowledged = policy.getAckStatus().equalsIgnoreCase("true");
        ((TextView) view.findViewById(R.id.tv_policy_detail_title)).setText(policy.getTitle());
        ((TextView) view.findViewById(R.id.tv_policy_detail_date)).setText(policy.getPublishingDate());
        ((TextView) view.findViewById(R.id.tv_policy_detail_description)).setText(policy.getPolicyDescription());
        ((TextView) view.findViewById(R.id.tv_policy_detail_disclaimer)).setText(policy.getDisclaimer());
        acknowledgeButton = view.findViewById(R.id.btn_policy_acknowledge);
        Button downloadButton = view.findViewById(R.id.btn_policy_download);
        LinearLayout statementsLayout = view.findViewById(R.id.ll_policy_detail_statements);
        // Checkboxes are created in code in the statements' list order, and each starts from the
        // check state stored in its model.
        for (final StatementModel statement : policy.getPolicyStatements()) {
            CheckBox checkBox = new CheckBox(getContext());
            checkBox.setText(statement.getStatementString());
            checkBox.setChecked(statement.isStatementCheck());
            checkBox.setEnabled(!acknowledged);
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Writing into the shared policy object is what lets allStatementsChecked see
                    // the change.
                    statement.setStatementCheck(isChecked);
                    acknowledgeButton.setEnabled(allStatementsChecked());
                }
            });
            statementsLayout.addView(checkBox);
        }
        if (acknowledged) {
            acknowledgeButton.setVisibility(View.GONE);
            downloadButton.setVisibility(View.VISIBLE);
        } else {
            acknowledgeButton.setVisibility(View.VISIBLE);
            // With statements checked [true, false] the button starts disabled and becomes enabled
            // once the second box is ticked. With no statements it is enabled at once.
            acknowledgeButton.setEnabled(allStatementsChecked());
            downloadButton.setVisibility(View.GONE);
        }
        acknowledgeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                acknowledgePolicy();
            }
        });
        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (actionListener != null) {
                    actionListener.onPolicyDownload(policy);
                }
            }
        });
    }

    /**
     * Returns true for an empty statement list and false at the first unchecked statement.
     */
    private boolean allStatementsChecked() {
        for (StatementModel statement : policy.getPolicyStatements()) {
            if (!statement.isStatementCheck()) {
                return false;
            }
        }
        return true;
    }

    private void acknowledgePolicy() {
        // Each of the three callbacks dismisses this dialog.
        ProgressDialogHelper.getInstance().show(getContext());
        RequestHelper requestHelper = new RequestHelper("my_info");
        try {
            requestHelper.requestJsonObject(1, "https://api.policy-service.example/v2.0/service/data/premium/savePolicyAck",
                    buildRequestBody(), buildHeaders(), new ResponseCallback() {
                        @Override
                        public void onSuccess(String response) {
                            ProgressDialogHelper.getInstance().dismiss();
                            try {
                                // Any other status, or a missing status, leaves the screen open
                                // and shows no message.
                                if (new JSONObject(response).optString("status").equalsIgnoreCase("true")) {
                                    if (actionListener != null) {
                                        // The listener reloads before this screen is popped.
                                        actionListener.onRefresh();
                                    }
                                    // The user may have gone back before the reply arrived; the
                                    // screen is then closed already.
                                    if (isAdded()) {
                                        getFragmentManager().popBackStack();
                                    }
                                }
                            } catch (JSONException e) {
                                // An unparseable reply is only logged, and the screen stays open.
                                Log.d("JsonEx:", e.toString());
                            }
                        }

                        @Override
                        public void onErrorResponse(String error) {
                            // The screen stays open, so the user can tap acknowledge again.
                            ProgressDialogHelper.getInstance().dismiss();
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

    private JSONObject buildRequestBody() {
        JSONObject body = new JSONObject();
        try {
            // On API 27 and above the Iv helper is used, and below that the Key helper. Either way
            // the key name is encrypted before lookup and the stored value is decrypted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                body.put("psnId", AesIvCipher.decryptString("AES", prefs.getString(AesIvCipher.encryptString("AES", "psnID"), "psnID")));
            } else {
                body.put("psnId", AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES", "psnID"), "psnID")));
            }
            body.put("policyId", policy.getPolicyId());
            // Both keys are read without decryption. If a key is absent, the key name itself is
            // sent as the value.
            body.put("corpCode", prefs.getString("corpCode", "corpCode"));
            body.put("clientId", prefs.getString("clientNumber", "clientNumber"));
            // Always "true", because this request is only sent to acknowledge.
            body.put("ackStatus", "true");
        } catch (Exception e) {
            // If any step throws, the keys not yet put are skipped and the partly filled body is
            // still sent.
            Log.d("DecryptionEx:", e.toString());
        }
        return body;
    }

    private HashMap<String, String> buildHeaders() {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("X-DEVICETYPE", "ANDROID");
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                headers.put("X-USER", AesIvCipher.decryptString("AES", prefs.getString(AesIvCipher.encryptString("AES", "login"), "login")));
                headers.put("X-AUTH-LT", AesIvCipher.decryptString("AES", prefs.getString(AesIvCipher.encryptString("AES", "ltToken"), "ltToken")));
            } else {
                headers.put("X-USER", AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES", "login"), "login")));
                headers.put("X-AUTH-LT", AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES", "ltToken"), "ltToken")));
            }
        } catch (Exception e) {
            // On failure, the headers keep the content type and device type, plus X-USER if only
            // the token step failed.
            Log.d("DecryptionEx:", e.toString());
        }
        return headers;
    }
}
