/*
 * Fetches a user's policy acknowledgement records from a remote service, shows them in a list, and
 * lets the user download a policy's file and open it as a PDF. On start, loadPolicies sends a JSON
 * body and headers built from the shared preferences, many of whose values are encrypted. It
 * parses the response into reversed PolicyModel items and hands them to a PolicyAdapter, which
 * calls back into this fragment through PolicyActionListener. A download first checks storage
 * permissions, then sends a second request whose base64 fileContent is written into a downloads
 * folder and opened. Auth errors from either request raise a TouchIdLoginFragment that reports
 * back through TouchIdListener, and both requests carry the "my_info" tag so onDestroy and
 * onRefresh can cancel them.
 */
package obronor.elementfleet.tech.obronor.myinformation;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elementfleet.obronor.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONArray;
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
import obronor.elementfleet.tech.obronor.utilities.FileOpener;
import obronor.elementfleet.tech.obronor.utilities.ProgressDialogHelper;
import obronor.elementfleet.tech.obronor.utilities.RequestHelper;

/**
 * Serves as the adapter's action listener, since callback is set to this instance, and as the
 * Touch ID listener handed to TouchIdLoginFragment.newInstance.
 */
public class PolicyFragment extends Fragment implements TouchIdListener, PolicyActionListener {
    private RecyclerView policyRecycler;
    private TextView emptyView;
    private PolicyAdapter adapter;
    private LinearLayout headerLayout;
    private RequestHelper apiClient;
    /**
     * Replaced on every successful load with the parsed records in reversed server order.
     */
    private ArrayList<PolicyModel> policies;
    /**
     * Matched as a substring of the error text in the list request's error callback.
     */
    String authFailureText = "AuthFailureError";
    /**
     * Decrypted once in onViewCreated and only compared with "Expired" in the error callbacks, so
     * a token stored later is not seen until the view is created again.
     */
    private String token;
    /**
     * Set to this in onViewCreated and passed to each new PolicyAdapter, so download taps come
     * back to onPolicyDownload.
     */
    private PolicyActionListener callback;
    /**
     * Kept across the asynchronous permission request so onRequestPermissionsResult can still
     * download the policy the user tapped.
     */
    PolicyModel selectedPolicy;
    /**
     * Set from the parent fragment in attachListener and used only by onTouchIdSuccess.
     */
    private InfoCallback listener;
    /**
     * Null until onViewCreated, and the header and body builders skip every preference read while
     * it is null.
     */
    private SharedPreferences prefs;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_myinfo_policy, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Casting a null parent to the interface does not throw, so without a parent fragment
        // listener stays null, which onTouchIdSuccess checks for.
        attachListener(getParentFragment());
        callback = this;
        // The lookup key is the cipher's encryption of "stToken" rather than the plain name, so
        // the value can only be found with the same cipher class that stored it.
        prefs = getContext().getSharedPreferences("com.element.xceleratedrivers.sharedprefs", Context.MODE_PRIVATE);
        try {
            // API 27 and later use AesIvCipher and older versions use AesKeyCipher, and every
            // encrypted read in this class follows the same version split.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                token = AesIvCipher.decryptString("AES",
                        prefs.getString(AesIvCipher.encryptString("AES", "stToken"), ""));
            } else {
                token = AesKeyCipher.decryptString("AES",
                        prefs.getString(AesKeyCipher.encryptString("AES", "stToken"), ""));
            }
        } catch (Exception e) {
            // On a decryption failure the token stays null, and the error callbacks then read it
            // as not expired.
            Log.d("DecryptionEx:",e.toString()+"");
        }
        // Runs after prefs is set, and before onStart calls loadPolicies, whose success callback
        // uses these views.
        bindViews(view);
    }
    public void attachListener(Fragment target) {
        // Verify that the parent fragment implements the callback interface
        try {
            listener = (InfoCallback) target;

        } catch (ClassCastException e) {
            // The parent fragment doesn't implement the interface, throw exception
            throw new ClassCastException(target.toString()
                    + " must implement Listener");
        }
    }
    private void bindViews(View view) {
        prefs = getContext().getSharedPreferences("com.element.xceleratedrivers.sharedprefs", Context.MODE_PRIVATE);
        // These views must be bound before loadPolicies' success callback runs, because that
        // callback uses them without null checks.
        headerLayout = view.findViewById(R.id.ll_policy_header);
        policyRecycler = view.findViewById(R.id.rv_policy_recycler);
        emptyView = view.findViewById(R.id.tv_no_info_available_policy);
    }
    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so coming back to this screen fetches the list again.
        loadPolicies();
    }
    private void loadPolicies() {
        // This dialog is dismissed in each of the three callbacks below.
        ProgressDialogHelper.getInstance().show(getActivity());
        // A new helper carrying the "my_info" tag is made for each call, and the tag is what
        // cancelPendingRequests matches.
        apiClient = new RequestHelper("my_info");
        try {
           // The body and headers are built at call time from the current preferences; a
           // JSONException from the request call is only logged, and the progress dialog stays up.
           apiClient.requestJsonObject(1, "https://api.policy-service.example/v2.0/service/data/premium/getPolicyAckRecords",
                    buildRequestBody(), buildAuthHeaders(), new ResponseCallback() {
                        @Override
                        public void onSuccess(String response) {
                            // The empty list made here is replaced at once by the list
                            // parsePolicies returns.
                            policies = new ArrayList<PolicyModel>();
                            policies = parsePolicies(response);
                            // Reverses the server order; records A, B, C arrive and are shown as
                            // C, B, A.
                            Collections.reverse(policies);
                            // With no records, no view visibility is changed, so the layout
                            // defaults or the state from an earlier load stay as they were.
                            if (!policies.isEmpty()) {
                                LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayout.VERTICAL, false);
                                policyRecycler.setLayoutManager(layoutManager);
                                // A new adapter is made for each load instead of updating the old
                                // one.
                                adapter = new PolicyAdapter(getContext(), policies, callback);
                                policyRecycler.setAdapter(adapter);
                                adapter.notifyDataSetChanged();
                                policyRecycler.setVisibility(View.VISIBLE);
                                headerLayout.setVisibility(View.VISIBLE);
                                emptyView.setVisibility(View.GONE);
                            }
                            // Runs whether or not any records were parsed.
                            ProgressDialogHelper.getInstance().dismiss();
                        }

                        @Override
                        public void onErrorResponse(String error) {
                            ProgressDialogHelper.getInstance().dismiss();
                            // A prompt is raised on an HTTP 401, a Volley-style auth failure text,
                            // or a stored token of "Expired". The touchIdInProgress flag limits this to
                            // one prompt until onTouchIdFailure clears it.
                            if (error.contains("401") ||
                                    error.contains(authFailureText) || "Expired".equalsIgnoreCase(token)) {
                                if (!BaseActivity.touchIdInProgress) {
                                    showTouchIdPrompt();
                                    BaseActivity.setTouchIdInProgress(true);
                                }
                            }
                        }

                        @Override
                        public void onBadResponse() {
                            // Only the dialog is closed; the list shown keeps its current state.
                            ProgressDialogHelper.getInstance().dismiss();
                        }
                    });
        } catch (JSONException e) {
           Log.d("JsonEx:",e.toString()+"");
        }
    }
    /**
     * Adds X-USER and X-AUTH-LT from decrypted preferences. A missing key yields the literal
     * default, which is then passed to decryptString. If X-USER decryption throws, X-AUTH-LT is
     * never added and the map goes out with only the first two headers.
     */
    private HashMap<String, String> buildAuthHeaders() {
        HashMap<String, String> params = new HashMap<>();
        params.put("Content-Type", "application/json");
        params.put("X-DEVICETYPE", "ANDROID");
        // Before onViewCreated, only the content type and device type headers are sent.
        if (prefs != null) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                    params.put("X-USER", AesIvCipher.decryptString("AES",
                            prefs.getString(AesIvCipher.encryptString("AES", "login"), "login")));
                    params.put("X-AUTH-LT", AesIvCipher.decryptString("AES",
                            prefs.getString(AesIvCipher.encryptString("AES", "ltToken"), "ltToken")));

                } else {
                    params.put("X-USER", AesKeyCipher.decryptString("AES",
                            prefs.getString(AesKeyCipher.encryptString("AES", "login"), "login")));
                    params.put("X-AUTH-LT", AesKeyCipher.decryptString("AES",
                            prefs.getString(AesKeyCipher.encryptString("AES", "ltToken"), "ltToken")));
                }
            } catch (Exception e) {
                Log.d("DecryptionEx:",e.toString()+"");
            }
        }
        return params;
    }
    /**
     * Builds languageCode, the decrypted psnId, and the plain corpCode and clientId. An exception
     * after languageCode returns a body holding only the fields already put.
     */
    private JSONObject buildRequestBody() {
        JSONObject body = new JSONObject();
        try {
            body.put("languageCode", getLanguageCode());
            if (prefs != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                    body.put("psnId", AesIvCipher.decryptString("AES",
                            prefs.getString(AesIvCipher.encryptString("AES", "psnID"), "psnID")));
                    // corpCode and clientNumber are stored unencrypted under plain keys, so both
                    // branches read them the same way.
                    body.put("corpCode", prefs.getString("corpCode", "corpCode"));
                    body.put("clientId", prefs.getString("clientNumber", "clientNumber"));
                } else {
                    body.put("psnId", AesKeyCipher.decryptString("AES",
                            prefs.getString(AesKeyCipher.encryptString("AES", "psnID"), "psnID")));
                    body.put("corpCode", prefs.getString("corpCode", "corpCode"));
                    body.put("clientId", prefs.getString("clientNumber", "clientNumber"));
                }
            }
        } catch (Exception e) {
            Log.d("DecryptionEx:",e.toString()+"");
        }
        return body;
    }
    /**
     * Maps phhDialectCd to a language: "3" gives fr, "5" gives es, and any other value, including
     * a missing one read as "", gives en.
     */
    private String getLanguageCode() {
        SharedPreferences prefs = getActivity().getSharedPreferences("com.element.xceleratedrivers.sharedprefs", Context.MODE_PRIVATE);
        if (prefs != null) {
            String dialect = prefs.getString("phhDialectCd", "");
            if (dialect.equalsIgnoreCase("3")) {
                return "fr";
            } else if (dialect.equalsIgnoreCase("5")) {
                return "es";
            } else {
                return "en";
            }
        } else {
            return "en";
        }
    }

    /**
     * Fields read with optString default to "" when absent, but filePath, fileName, policyType and
     * serviceName use getString, which throws when absent. That exception ends the loop and
     * returns the records parsed so far; if the third entry lacks filePath, only the first two
     * come back.
     */
    private ArrayList<PolicyModel> parsePolicies(String response) {
        ArrayList<PolicyModel> policies = new ArrayList<>();
        try {
            JSONObject obj = new JSONObject(response);
            // A response without policyAcknowledgementList throws here and gives an empty list, so
            // the screen shows no records.
            JSONArray arr = obj.getJSONArray("policyAcknowledgementList");
            for (int i = 0; i < arr.length(); i++) {
                JSONObject json = arr.getJSONObject(i);
                PolicyModel policy = new PolicyModel();
                policy.setAckDate(json.optString("ackDate"));
                policy.setAckStatus(json.optString("ackStatus"));
                policy.setPolicyId(json.optString("policyId"));
                policy.setPolicyName(json.optString("policyName"));
                policy.setPublishingDate(json.optString("publishingDate"));
                policy.setTitle(json.optString("title"));
                policy.setDisclaimer(json.optString("disclaimer"));
                policy.setPolicyDescription(json.optString("policyDescription"));
                JSONArray statements = json.optJSONArray("policyStatements");
                ArrayList<StatementModel> statementList = new ArrayList<>();
                // The null check in the loop condition turns a missing policyStatements array into
                // an empty statement list.
                for (int st = 0; statements != null && st < statements.length(); st++) {
                    StatementModel statement = new StatementModel();
                    statement.setStatementString(statements.optString(st));
                    // Every statement of one policy gets the same check flag, taken from that
                    // policy's ackStatus; "TRUE" or "true" checks all of them, and any other
                    // value, including "", leaves them all unchecked.
                    if (json.optString("ackStatus").equalsIgnoreCase("true")) {
                        statement.setStatementCheck(true);
                    } else {
                        statement.setStatementCheck(false);
                    }
                    statementList.add(statement);
                }
                policy.setPolicyStatements(statementList);
                policy.setFilePath(json.getString("filePath"));
                policy.setFileName(json.getString("fileName"));
                policy.setPolicyType(json.getString("policyType"));
                policy.setServiceName(json.getString("serviceName"));
                policies.add(policy);
            }
        } catch (JSONException e) {
            Log.d("JsonEx:",e.toString()+"");
        }
        return policies;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels any request still pending under the "my_info" tag once the fragment is
        // destroyed.
        XFDApplication.getInstance().cancelPendingRequests("my_info");
    }
    @Override
    public void onRefresh() {
        XFDApplication.getInstance().cancelPendingRequests("my_info");
        loadPolicies();
    }

    @Override
    public void onPolicyDownload(PolicyModel policy) {
        // Stored before the permission check so the asynchronous permission result can reach the
        // same policy.
        selectedPolicy = policy;
        if (selectedPolicy != null) {
            // Both write and read access must be granted; if either is missing, both are requested
            // again.
            if (!hasStoragePermissions()) {
                requestStoragePermissions();
            } else {
                downloadPolicyFile(selectedPolicy);
            }
        }
    }
    private void downloadPolicyFile(PolicyModel policy) {
        // Closed in each of the callbacks below.
        ProgressDialogHelper.getInstance().show(getContext());
        apiClient = new RequestHelper("my_info");
        try {
            apiClient.requestJsonObject(1, "https://api.policy-service.example/v2.0/service/data/premium/downloadFileContent",
                    buildDownloadBody(policy), buildDownloadHeaders(), new ResponseCallback() {
                        @Override
                        public void onSuccess(String response) {
                            String downloadPath;
                            // API 29 and later write into the app's own external downloads folder;
                            // older versions write into the shared public downloads folder.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                                downloadPath = getActivity().getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).toString();
                            } else {
                                downloadPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString();
                            }
                            // resolveDownloadFile throws an IOException for a name that resolves
                            // outside the folder; that is caught below, no file is written, and
                            // the dialog is still dismissed.
                            try (FileOutputStream fos = new FileOutputStream(resolveDownloadFile(downloadPath, policy.getFileName()))) {
                                JSONObject obj = new JSONObject(response);
                                // A missing fileContent reads as "", which decodes to zero bytes
                                // and leaves an empty file.
                                fos.write(Base64.decode(obj.optString("fileContent"), Base64.DEFAULT));
                                // The path is resolved again with the same folder check to get the
                                // File handed to the opener.
                                File file = resolveDownloadFile(downloadPath, policy.getFileName());
                                // The file is always opened as application/pdf, whatever its name.
                                FileOpener.openFile(getContext(), file, "application/pdf");
                            } catch (IOException | JSONException | ActivityNotFoundException e) {
                                Log.d("JsonEx:",e.toString()+"");
                            } finally {
                                Log.d("","");
                            }
                            // Runs after both success and any caught failure.
                            ProgressDialogHelper.getInstance().dismiss();
                        }

                        @Override
                        public void onErrorResponse(String error) {
                            ProgressDialogHelper.getInstance().dismiss();
                            if (error.contains("401") ||
                                    error.contains("AuthFailureError") || "Expired".equalsIgnoreCase(token)) {
                                // Unlike the list request, this path does not check or set
                                // touchIdInProgress, so every auth error here shows a prompt.
                                showTouchIdPrompt();
                            }
                        }

                        @Override
                        public void onBadResponse() {
                            ProgressDialogHelper.getInstance().dismiss();
                        }
                    });
        } catch (JSONException e) {
            Log.d("JsonEx:",e.toString()+"");
        }
    }
    /**
     * Canonicalizes both the folder and the joined path and requires the target to be strictly
     * inside the folder. With folder /x/Download, "a.pdf" resolves to /x/Download/a.pdf and
     * passes, while "../a.pdf" resolves to /x/a.pdf and is rejected. The added separator keeps a
     * sibling such as /x/Download2 from matching the prefix, and "." resolves to the folder itself
     * and is rejected. The returned File is built from the raw folder and name, not the canonical
     * path.
     */
    private File resolveDownloadFile(String folder, String fileName) throws IOException {
        File base = new File(folder).getCanonicalFile();
        File target = new File(base, fileName).getCanonicalFile();
        if (!target.getPath().startsWith(base.getPath() + File.separator)) {
            throw new IOException("File name outside download folder: " + fileName);
        }
        return new File(folder, fileName);
    }
    /**
     * Builds the same headers as buildAuthHeaders, and likewise returns a partial map when a
     * decryption throws.
     */
    private HashMap<String, String> buildDownloadHeaders() {
        HashMap<String, String> params = new HashMap<>();
        params.put("Content-Type", "application/json");
        params.put("X-DEVICETYPE", "ANDROID");
        if (prefs != null) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                    params.put("X-USER", AesIvCipher.decryptString("AES",
                            prefs.getString(AesIvCipher.encryptString("AES", "login"), "login")));
                    params.put("X-AUTH-LT", AesIvCipher.decryptString("AES",
                            prefs.getString(AesIvCipher.encryptString("AES", "ltToken"), "ltToken")));

                } else {
                    params.put("X-USER", AesKeyCipher.decryptString("AES",
                            prefs.getString(AesKeyCipher.encryptString("AES", "login"), "login")));
                    params.put("X-AUTH-LT", AesKeyCipher.decryptString("AES",
                            prefs.getString(AesKeyCipher.encryptString("AES", "ltToken"), "ltToken")));
                }
            } catch (Exception e) {
                Log.d("DecryptionEx:",e.toString()+"");
            }
        }
        return params;
    }
    /**
     * Identifies the file by the parsed serviceName and fileName; unlike the list body it carries
     * no psnId, and corpCode and clientId are added only once prefs is set.
     */
    private JSONObject buildDownloadBody(PolicyModel policy) {
        JSONObject body = new JSONObject();
        try {
            body.put("serviceName", policy.getServiceName());
            body.put("languageCode", getLanguageCode());
            body.put("fileName", policy.getFileName());
            if (prefs != null) {
                body.put("corpCode", prefs.getString("corpCode", "corpCode"));
                body.put("clientId", prefs.getString("clientNumber", "clientNumber"));
            }
        } catch (JSONException e) {
            Log.d("JsonEx:",e.toString()+"");
        }
        return body;
    }
    /**
     * Shows the progress dialog and then the Touch ID dialog with this fragment as its listener.
     * The progress dialog is dismissed here only when isVisible already reports true right after
     * show; otherwise it is left to onTouchIdFailure.
     */
    public void showTouchIdPrompt() {
        ProgressDialogHelper.getInstance().show(getContext());
        DialogFragment touchIdFrag = TouchIdLoginFragment.newInstance(this);
        touchIdFrag.show(getActivity().getSupportFragmentManager(), "TouchID Fragment");
        if (touchIdFrag.isVisible()) {
            ProgressDialogHelper.getInstance().dismiss();
        }
    }

    @Override
    public void onTouchIdSuccess() {
        // Acts only while the shared flag is set. loadPolicies' error path sets it, but the
        // download path does not, and success does not clear it here.
        if (BaseActivity.touchIdInProgress) {
            if (listener != null) {
                listener.onDismiss();
            }
        }
    }
    @Override
    public void onTouchIdFailure() {
        // Closes any progress dialog left open by showTouchIdPrompt.
        if (ProgressDialogHelper.getInstance() != null) {
            ProgressDialogHelper.getInstance().dismiss();
        }
        // Clearing the flag lets the next auth error from the list request raise a prompt again.
        BaseActivity.setTouchIdInProgress(false);
        // The parent's fragment manager adds HomeFragment on top of the base frame with a back
        // stack entry, so this needs a parent fragment to exist.
        HomeFragment fragment = new HomeFragment();
        FragmentTransaction fragmentTransaction = getParentFragment().getFragmentManager().beginTransaction();
        fragmentTransaction.add(R.id.activity_base_frame_for_fragments, fragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
        ((BaseActivity) getActivity()).selectNavigationItem(R.id.action_home);
    }
    /**
     * Returns true only when both write and read external storage are granted.
     */
    private boolean hasStoragePermissions() {
        int writePermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int readPermission = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE);
        if (writePermission == PackageManager.PERMISSION_GRANTED && readPermission == PackageManager.PERMISSION_GRANTED) {
            return true;
        } else {
            return false;
        }
    }
    private void requestStoragePermissions() {
        // Request code 7 is the code onRequestPermissionsResult checks for.
        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 7);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        if (requestCode == 7 && grantResults.length > 0) {
            // && binds tighter than ||, so this is "write denied or read denied". Both tests index
            // permissions[1], which relies on the result holding both permissions in the order
            // they were requested.
            if (permissions[0].equalsIgnoreCase(Manifest.permission.WRITE_EXTERNAL_STORAGE) && grantResults[0] == PackageManager.PERMISSION_DENIED ||
                    (permissions[1].equalsIgnoreCase(Manifest.permission.READ_EXTERNAL_STORAGE) && grantResults[1] == PackageManager.PERMISSION_DENIED)) {
                //Show permission explanation dialog...
                showPermissionDialog();
            }
            // Downloads if either permission was granted. With write denied and read granted, the
            // explanation dialog is shown and the download is still started.
            if (permissions[0].equalsIgnoreCase(Manifest.permission.WRITE_EXTERNAL_STORAGE) && grantResults[0] == PackageManager.PERMISSION_GRANTED ||
                    permissions[1].equalsIgnoreCase(Manifest.permission.READ_EXTERNAL_STORAGE) && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                downloadPolicyFile(selectedPolicy);
            }
        } else {
            // Any other request code, or an empty result such as a cancelled request, makes a new
            // permission request straight away.
            requestStoragePermissions();
        }
    }
    /**
     * Uses a one-element array so the anonymous click listener can reach the dialog, which is
     * created only after the listener.
     */
    private void showPermissionDialog() {
        final AlertDialog[] alertDialog ={null};
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getContext(), android.R.style.Theme_Material_Light_Dialog_Alert);
        alertDialogBuilder.setMessage("Please allow permissions");
        alertDialogBuilder.setCancelable(true);
        alertDialogBuilder.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        alertDialog[0].dismiss();
                        requestStoragePermissions();
                    }
                });
        alertDialog[0] = alertDialogBuilder.create();
        alertDialog[0].show();
        // The button is fetched after show, since AlertDialog.getButton returns null before the
        // dialog is shown.
        Button alertCancel = alertDialog[0].getButton(DialogInterface.BUTTON_POSITIVE);
        // The two-argument getColor resolves the color against the activity's theme.
        alertCancel.setTextColor(getResources().getColor(R.color.text_color_blue, getActivity().getTheme()));
    }
}
