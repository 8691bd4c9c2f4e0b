/*
 * Fetches violations for the person ID stored in shared preferences and lists them in a
 * RecyclerView, opening ViolationDetailFragment for a tapped row. onViewCreated links the
 * InfoCallback parent, decrypts the short-lived token, binds views, starts loadViolations and
 * registers the row click handler, in that order. The request body and headers are decrypted from
 * preferences with AesIvCipher on API 27 and above and AesKeyCipher below, and the response is
 * parsed into ViolationModel objects. An authentication failure opens a Touch ID prompt guarded by
 * the static BaseActivity.touchIdInProgress flag; success asks the parent to dismiss, failure
 * clears the flag and returns to HomeFragment.
 */
package obronor.elementfleet.tech.obronor.myinformation;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elementfleet.obronor.R;

import java.util.ArrayList;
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
import obronor.elementfleet.tech.obronor.utilities.ProgressDialogHelper;
import obronor.elementfleet.tech.obronor.utilities.RecyclerItemClickListener;
import obronor.elementfleet.tech.obronor.utilities.RequestHelper;

/************************************************************************************************                                                                                                *
 *      * Class:         ViolationsFragment                                                                                                *
 *      *                                                                                                *
 *      * Description:   A class to create a fragment which lists user's violations:                                                                                                *
 *      * This fragment is defined to list Violations which associated with the logged in user.                                                                                                *
 *      * This fragment also supports error handling in handling the network calls made.                                                                                                *
 *      *************************************************************************************************/
public class ViolationsFragment extends Fragment implements TouchIdListener {
    /**
     * Loaded in onViewCreated and again in bindViews; buildHeaders and buildRequestBody add their
     * preference-derived entries only when it is non-null.
     */
    private SharedPreferences prefs;
    private RecyclerView recyclerView;
    /**
     * Replaced with a freshly parsed list on every successful response.
     */
    private ArrayList<ViolationModel> violations;
    private ViolationListAdapter adapter;
    private TextView emptyView;
    /**
     * Header and list are made visible together, and emptyView hidden, only when a response yields
     * at least one violation.
     */
    private LinearLayout headerLayout;
    /**
     * Decrypted short-lived token, read only to detect the literal value "Expired" in the error
     * path; it stays null if decryption throws, and onErrorResponse then treats it as not
     * expired.
     */
    private String authToken;

    /**
     * Set from the parent fragment in onViewCreated; it stays null when there is no parent, which
     * onTouchIdSuccess checks for.
     */
    private InfoCallback parentListener;

    //Set the parent listener for interaction between fragments
    public void setParentListener(Fragment parent) {
        try {
            // A null parent casts to null without an exception; a parent of the wrong type raises
            // a ClassCastException whose message names it.
            parentListener = (InfoCallback) parent;
        } catch (ClassCastException e) {
            throw new ClassCastException(parent.toString() + " must implement Listener");
        }
    }

    /* Inflate the layout for this fragment */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_myinfo_violations, container, false);
    }

    /* Initializations after the view has been created */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs first so the parent callback exists before any request or Touch ID result arrives;
        // the hosting parent fragment must implement InfoCallback.
        setParentListener(getParentFragment());
        prefs = getContext().getSharedPreferences("com.element.xceleratedrivers.sharedprefs", Context.MODE_PRIVATE);
        try {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                // The preference key is itself the encrypted name, so reading must use the same
                // cipher class that wrote it: AesIvCipher from API 27 (O_MR1) up, AesKeyCipher
                // below.
                authToken = AesIvCipher.decryptString("AES", prefs.getString(AesIvCipher.encryptString("AES", "stToken"), ""));
            } else {
                authToken = AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES", "stToken"), ""));
            }
        } catch (Exception e) {
            Log.d("DecryptionEx:", e.toString());
        }

        // Views are bound before loadViolations and before the touch listener is added, since both
        // use recyclerView and the response callbacks use the header and empty views.
        bindViews(view);
        loadViolations();
        recyclerView.addOnItemTouchListener(
                new RecyclerItemClickListener(getContext(), new RecyclerItemClickListener.OnItemClickListener() {
                    @Override
                    public void onItemClick(View view, int position) {
                        // The row's ViolationModel is read from the tag of its tv_violationnumber
                        // view, so the list adapter must set that tag on each row.
                        TextView violationno = (TextView) view.findViewById(R.id.tv_violationnumber);
                        ViolationModel selectedItem = (ViolationModel) violationno.getTag();
                        Bundle itemData = new Bundle();
                        itemData.putSerializable("violationData", selectedItem);
                        // The parent's fragment manager is used, so the detail fragment is added
                        // over the activity's base container and Back removes it through the back
                        // stack.
                        FragmentTransaction transaction = getParentFragment().getFragmentManager().beginTransaction();
                        ViolationDetailFragment dialog = new ViolationDetailFragment();
                        dialog.setArguments(itemData);
                        transaction.add(R.id.activity_base_frame_for_fragments, dialog);
                        transaction.addToBackStack((String) null);
                        transaction.commit();
                    }
                })
        );
    }

    //Bind the views on the screen
    private void bindViews(View v) {
        // Re-reads the same preferences file as onViewCreated, so prefs is set whenever the views
        // are bound.
        prefs = getContext().getSharedPreferences("com.element.xceleratedrivers.sharedprefs", Context.MODE_PRIVATE);
        headerLayout = (LinearLayout) v.findViewById(R.id.ll_violations_header);
        recyclerView = (RecyclerView) v.findViewById(R.id.rv_violations_recycler);
        emptyView = (TextView) v.findViewById(R.id.tv_no_info_available);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels outstanding requests under "my_info", the tag loadViolations gives its
        // RequestHelper.
        XFDApplication.getInstance().cancelPendingRequests("my_info");
    }

    //Load data on to the list.
    private void loadViolations() {
        //Show progress dialog
        ProgressDialogHelper.getInstance().show(getActivity());
        RequestHelper request = new RequestHelper("my_info");
        try {
            // Body and headers are built at call time from the current preferences; a
            // JSONException thrown while setting up the request is only logged.
            request.requestJsonArray(1, "https://api.service.example/v2.0/service/data/driver/violationDetails", buildRequestBody(), buildHeaders(), new ResponseCallback() {

                @Override
                public void onSuccess(String response) {
                    violations = new ArrayList<>();
                    // parseViolations always returns a list, possibly empty, so no null test is
                    // needed; an empty result leaves the list, header and emptyView as the layout
                    // defined them.
                    violations = parseViolations(response);
                    if (!violations.isEmpty()) {
                        // Each success creates a new layout manager and adapter over the new list
                        // instead of updating the previous adapter.
                        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
                        recyclerView.setLayoutManager(layoutManager);
                        adapter = new ViolationListAdapter(getContext(), violations);
                        recyclerView.setAdapter(adapter);
                        adapter.notifyDataSetChanged();
                        recyclerView.setVisibility(View.VISIBLE);
                        headerLayout.setVisibility(View.VISIBLE);
                        emptyView.setVisibility(View.GONE);
                    }
                    //Hide progress dialog
                    ProgressDialogHelper.getInstance().dismiss();
                }

                @Override
                public void onErrorResponse(String error) {
                    //Hide progress dialog
                    ProgressDialogHelper.getInstance().dismiss();
                    // Any of three triggers opens the prompt: error text containing "401" or
                    // "AuthFailureError", or a stored token equal to "Expired" in any letter case.
                    // A null authToken simply fails the last test.
                    if (error.contains("401") || error.contains("AuthFailureError") || "Expired".equalsIgnoreCase(authToken)) {
                        // The flag is static on BaseActivity, so while one prompt is pending no
                        // further prompt opens; in this class only onTouchIdFailure clears it.
                        if (!BaseActivity.touchIdInProgress) {
                            showTouchIdPrompt();
                            BaseActivity.setTouchIdInProgress(true);
                        }

                    }
                }

                @Override
                public void onBadResponse() {
                    //Hide progress dialog
                    ProgressDialogHelper.getInstance().dismiss();
                }
            });
        } catch (JSONException ex) {
            Log.d("JSON Exception", ex.toString());
        }
    }


    //Parse the JSON data loaded from the service to ViolationModel Arraylist.
    private ArrayList<ViolationModel> parseViolations(String response) {
        ArrayList<ViolationModel> violations = new ArrayList<>();
        ViolationModel violationModel;
        try {
            // The response must be a top-level JSON array; otherwise the constructor throws, the
            // catch logs it and an empty list is returned.
            JSONArray vioArr = new JSONArray(response);
            for (int i = 0; i < vioArr.length(); i++) {
                JSONObject jsonObject = vioArr.getJSONObject(i);

                violationModel = new ViolationModel();
                // optString yields an empty string for a missing key, so these fields never stop
                // parsing.
                violationModel.setDocTypeCode(jsonObject.optString("docTypeCode"));
                violationModel.setMimeTypeCode(jsonObject.optString("mimeTypeCode"));
                violationModel.setUnitNo(jsonObject.optString("unitNo"));
                violationModel.setTagNo(jsonObject.optString("tagNo"));
                violationModel.setTagState(jsonObject.optString("tagState"));
                violationModel.setViolationNumber(jsonObject.optString("violationNumber"));
                violationModel.setVioCityNm(jsonObject.optString("vioCityNm"));
                violationModel.setVioStProvAbbr(jsonObject.optString("vioStProvAbbr"));
                violationModel.setLastNm(jsonObject.optString("lastNm"));
                violationModel.setFirstNm(jsonObject.optString("firstNm"));
                violationModel.setMidNm(jsonObject.optString("midNm"));
                violationModel.setVioDt(jsonObject.optString("vioDt"));
                violationModel.setVioInvDt(jsonObject.optString("vioInvDt"));
                violationModel.setInsertDate(jsonObject.optString("insertDate"));
                violationModel.setStatusType(jsonObject.optString("statusType"));
                violationModel.setVioType(jsonObject.optString("vioType"));
                violationModel.setBkdn(jsonObject.optString("bkdn"));
                violationModel.setVendorNo(jsonObject.optString("vendorNo"));
                violationModel.setVendorWEB(jsonObject.optString("vendorWEB"));
                violationModel.setVioAmt(jsonObject.optString("vioAmt"));
                // Unlike the fields above, getString throws for a missing docNm or docPathFileNm,
                // which ends the loop: for three items where the second lacks docNm, only the
                // first is returned.
                violationModel.setDocNm(jsonObject.getString("docNm"));
                violationModel.setDocPathFileNm(jsonObject.getString("docPathFileNm"));
                violations.add(violationModel);
            }
        } catch (JSONException ex) {
            Log.d("JsonEx:", ex.toString());
        }
        return violations;
    }


    /************************************************************************************************
     * Method: buildHeaders
     * <p>
     * Parameters:
     * <p>
     * Description: This method constructs a map with key value pairs for each of the header attributes
     * required for the request to get violations data.
     * <p>
     * Return: HashMap<String, String>
     *************************************************************************************************/
    private HashMap<String, String> buildHeaders() {
        // Content-Type and X-DEVICETYPE are always present; the user and both token headers are
        // added in order, so a decryption failure keeps those already put and drops the rest.
        HashMap<String, String> params = new HashMap<>();
        params.put("Content-Type", "application/json");
        params.put("X-DEVICETYPE", "ANDROID");
        try {

            if (prefs != null) {

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                    // Uses the same cipher split by API level as onViewCreated, since the keys
                    // were written encrypted with the matching class.
                    params.put("X-USER", AesIvCipher.decryptString("AES", prefs.getString(AesIvCipher.encryptString("AES", "login"), "login")));
                    params.put("X-AUTH-ST", AesIvCipher.decryptString("AES", prefs.getString(AesIvCipher.encryptString("AES", "stToken"), "")));
                    params.put("X-AUTH-LT", AesIvCipher.decryptString("AES", prefs.getString(AesIvCipher.encryptString("AES", "ltToken"), "ltToken")));
                } else {
                    params.put("X-USER", AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES", "login"), "login")));
                    params.put("X-AUTH-ST", AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES", "stToken"), "")));
                    params.put("X-AUTH-LT", AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES", "ltToken"), "ltToken")));
                }
            }
        } catch (Exception e) {
            Log.d("DecryptionEx:", e.toString());
        }

        return params;
    }


    //Needs user's PersonID and reading the PhhDialectCD from shared preferences
    private JSONObject buildRequestBody() {
        // psnId is decrypted, but dialectCode is read as plain text under an unencrypted key; if
        // decryption throws, neither is added and the body is an empty object.
        JSONObject object = new JSONObject();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                if (prefs != null) {
                    object.put("psnId", AesIvCipher.decryptString("AES", prefs.getString(AesIvCipher.encryptString("AES", "psnID"), "psnID")));
                    object.put("dialectCode", prefs.getString("phhDialectCd", "phhDialectCd"));
                }
            } else {
                if (prefs != null) {
                    object.put("psnId", AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES", "psnID"), "psnID")));
                    object.put("dialectCode", prefs.getString("phhDialectCd", "phhDialectCd"));
                }
            }

        } catch (JSONException ex) {
            Log.d("JsonEx:", ex.toString());
        }catch (Exception e) {
            Log.d("DecryptionEx:", e.toString());
        }
        return object;
    }

    // This method is called when the request is rejected because the token is not valid.
    // It shows the Touch ID dialog.
    public void showTouchIdPrompt() {
        //show progress dialog
        ProgressDialogHelper.getInstance().show(getContext());
        //Instantiate dialog fragment built by creating object
        DialogFragment touchIdPromptDialog = TouchIdLoginFragment.newInstance(this);
        // Displays the Touch ID dialog.
        touchIdPromptDialog.show(getActivity().getSupportFragmentManager(), "TouchID Fragment");
        if (touchIdPromptDialog.isVisible()) {
            //dismiss the progress dialog
            ProgressDialogHelper.getInstance().dismiss();
        }

    }

    @Override
    public void onTouchIdSuccess() {
        // Acts only while the shared flag is set, and then only if a parent listener exists; the
        // flag itself is left as it is.
        if (BaseActivity.touchIdInProgress) {
            if (parentListener != null)
            {
                parentListener.onDismiss();
            }
        }
    }

    @Override
    public void onTouchIdFailure() {
        if (ProgressDialogHelper.getInstance() != null) {
            ProgressDialogHelper.getInstance().dismiss();
        }
        // Clearing the flag lets the next authentication error open a new prompt.
        BaseActivity.setTouchIdInProgress(false);
        // Home is added over the base container through the parent's fragment manager and put on
        // the back stack, and the navigation selection then moves to its home item; the host
        // activity must be a BaseActivity for that cast.
        HomeFragment mHomeFragment = new HomeFragment();
        FragmentTransaction transaction = getParentFragment().getFragmentManager().beginTransaction();
        transaction.add(R.id.activity_base_frame_for_fragments, mHomeFragment);
        transaction.addToBackStack((String) null);
        transaction.commit();

        ((BaseActivity)getActivity()).selectNavigationItem(R.id.action_home);
    }
}
