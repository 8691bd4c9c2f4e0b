/*
 * Lets the user pick which service card a glass repair request is for, or skips the choice when
 * there is only one card. onCreate opens the preference stores. onViewCreated puts a tap handler
 * on the list and starts loadServiceCards, which posts a body from buildRequestBody with headers
 * from buildHeaders. On success, loadServiceCards turns each response entry into a
 * ServiceCardDetails. With one card, WindshieldRepairFragment opens at once with "from" set to
 * "Single"; otherwise the cards fill a horizontal list, and a tap opens the same screen with
 * "Multiple". The static BaseActivity.launchSource decides back-stack use and title updates, and
 * onDestroy resets it after a "fromBase" launch.
 */
package obronor.elementfleet.tech.obronor.windshieldrepair;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.elementfleet.obronor.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import obronor.elementfleet.tech.obronor.home.BaseActivity;
import obronor.elementfleet.tech.obronor.home.NotificationListener;
import obronor.elementfleet.tech.obronor.network.ResponseCallback;
import obronor.elementfleet.tech.obronor.utilities.AesIvCipher;
import obronor.elementfleet.tech.obronor.utilities.AesKeyCipher;
import obronor.elementfleet.tech.obronor.utilities.ProgressDialogHelper;
import obronor.elementfleet.tech.obronor.utilities.RecyclerItemClickListener;
import obronor.elementfleet.tech.obronor.utilities.RequestHelper;

/**
 * A simple {@link Fragment} subclass.
 * Description : This fragment will display all the available service cards for the user.
 * User has to select one service card from this list for logging the issue.
 */
public class WindshieldRepairFragment2 extends Fragment {

    /**
     * Created only when the response does not hold exactly one card; it wraps the same list object
     * as serviceCards.
     */
    WindshieldListAdapter adapter;
    RecyclerView recyclerView;
    /**
     * Set in onCreate. buildRequestBody and buildHeaders read encrypted login values from it, so
     * neither can run before onCreate.
     */
    private SharedPreferences appPrefs;
    /**
     * Replaced with a new list on each successful response. The tap handler indexes into it, and
     * those indexes match the adapter's rows because the adapter receives this same list.
     */
    private ArrayList<ServiceCardDetails> serviceCards = new ArrayList<>();
    /**
     * Non-null only while the fragment is attached to a host that implements NotificationListener;
     * every use checks for null.
     */
    private NotificationListener listener;
    private TextView vehicleSelectText;
    SharedPreferences languagePrefs;
    String language;
    String languageCode;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        appPrefs = getContext().getSharedPreferences("com.element.xceleratedrivers.sharedprefs", Context.MODE_PRIVATE);
        loadLanguage();
    }

    /**
     * Maps the stored language name to a code, ignoring case. "French" gives fr, "Spanish" gives
     * es, and anything else, including the empty default when nothing was saved, gives en.
     */
    private void loadLanguage() {
        languagePrefs = getActivity().getSharedPreferences("Language_Selected", Context.MODE_PRIVATE);
        language = languagePrefs.getString("Language", "");
        if (language.equalsIgnoreCase("French")) {
            languageCode = "fr";
        } else if (language.equalsIgnoreCase("Spanish")) {
            languageCode = "es";
        } else {
            languageCode = "en";
        }
    }

    /**
     * onDestroy hides the action bar on some paths, so it is shown here and again in onViewCreated
     * and onResume. The layout is inflated without attaching because the fragment manager attaches
     * it.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((AppCompatActivity) getActivity()).getSupportActionBar().show();
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_windshield_repair, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((AppCompatActivity) getActivity()).getSupportActionBar().show();
        // getView returns the view built in onCreateView, so this guard stops the setup only if
        // that view were missing.
        if (getView() != null) {
            // setSoftInputMode replaces the adjust flag on each call, so the pan mode set next is
            // the one that takes effect.
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            recyclerView = (RecyclerView) getView().findViewById(R.id.windshield_recycler_view);
            vehicleSelectText = (TextView) getView().findViewById(R.id.windshield_select_vehicle);
            // The handler is attached before loading so it is ready once the adapter is set;
            // position is an index into serviceCards.
            recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getContext(), new RecyclerItemClickListener.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    Fragment fragment = new WindshieldRepairFragment();
                    Bundle bundle = new Bundle();
                    // The card travels as a Serializable, and "Multiple" tells the next screen the
                    // card was chosen from the list. replaceFragment requires the host to be a
                    // BaseActivity; otherwise the cast throws.
                    bundle.putSerializable("serviceCardDetailsPojo", serviceCards.get(position));
                    bundle.putString("from", "Multiple");
                    fragment.setArguments(bundle);
                    ((BaseActivity) getActivity()).replaceFragment(fragment);
                }
            }));
            // Starts the request only after the views it fills have been found.
            loadServiceCards();

        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Without the interface the fragment still works, but the title updates in onResume and
        // onDestroy are skipped.
        if (context instanceof NotificationListener) {
            listener = (NotificationListener) context;
        } else {
            Log.i("onAttach", " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so no callback reaches a host this fragment has left.
        listener = null;
    }

    /**
     * Fetches the cards for the stored person and then chooses between the single-card shortcut
     * and the list. The progress dialog is dismissed on each callback path, including the early
     * return when the activity is gone.
     */
    private void loadServiceCards() {
        // Show progress dialog
        ProgressDialogHelper.getInstance().show(getContext());
        RequestHelper requestHelper = new RequestHelper("");
        try {
            // Call the service request
            requestHelper.requestJsonObject(1, "https://api.fleet-service.example/v2.0/service/data/servicecard/serviceCardDetails", buildRequestBody(), buildHeaders(), new ResponseCallback() {
                // Receives the raw response text. The activity check comes first because the
                // branches below use getActivity() and getContext().
                @Override
                public void onSuccess(String responseString) {
                    // Nothing to show once the screen has left its activity
                    if (getActivity() == null) {
                        ProgressDialogHelper.getInstance().dismiss();
                        return;
                    }
                    // Handle success
                    try {
                        Log.d("XXXXXXXXX", "serviceCardDetails response received");
                        // A fresh list, so a repeated load never appends to cards from an earlier
                        // response.
                        serviceCards = new ArrayList<>();
                        ServiceCardDetails serviceCard = null;
                        JSONObject fullResponse = new JSONObject(responseString);
                        // getJSONArray and each getString below throw JSONException when a key is
                        // absent, which ends the whole parse at that point. Cards already added
                        // stay in the list, but neither the shortcut nor the list is set up.
                        JSONArray serviceCardArray = fullResponse.getJSONArray("serviceCardDetails");
                        for (int i = 0; i < serviceCardArray.length(); i++) {
                            // Each entry holds a serviceCard object, a vehicleDetail object and
                            // three plain strings at its own level.
                            JSONObject fullObject = serviceCardArray.getJSONObject(i);

                            JSONObject serviceCardObject = fullObject.getJSONObject("serviceCard");


                            String svcCardNo = serviceCardObject.getString("svcCardNo").trim();

                            String svcCardSuffixNo = serviceCardObject.getString("svcCardSuffixNo").trim();

                            String spinAssetId = serviceCardObject.getString("spin_asset_id").trim();

                            String svcCardTypeCd = serviceCardObject.getString("svcCardTypeCd").trim();

                            String svcCardImprintNm = serviceCardObject.getString("svcCardImprintNm").trim();

                            String spinSvcCardId = serviceCardObject.getString("spinSvcCardId").trim();

                            String svcCardExpirDt = serviceCardObject.getString("svcCardExpirDt").trim();

                            String svcCardEmpNo = serviceCardObject.getString("svcCardEmpNo").trim();

                            String serviceCardNumberIssueDate = serviceCardObject.getString("serviceCardNumberIssueDate").trim();

                            String serviceCardRequestDate = serviceCardObject.getString("serviceCardRequestDate").trim();

                            String fleetAcctCardNo = serviceCardObject.getString("fleetAcctCardNo").trim();

                            String vehicleCardNo = serviceCardObject.getString("vehicleCardNo").trim();

                            String fleetCardPin = serviceCardObject.getString("fleetCardPin").trim();

                            String fleetAcctNo = serviceCardObject.getString("fleetAcctNo").trim();

                            String serviceCardStatusDesc = serviceCardObject.getString("serviceCardStatusDesc").trim();

                            String serviceCardTypeDesc = serviceCardObject.getString("serviceCardTypeDesc").trim();

                            String serviceCardColorCode = serviceCardObject.getString("serviceCardColorCode").trim();

                            String fuelInd = serviceCardObject.getString("fuelInd").trim();

                            JSONObject vehicleDetailObject = fullObject.getJSONObject("vehicleDetail");

                            // psnId and orgId are the only vehicleDetail values read without
                            // trim().
                            String psnId = vehicleDetailObject.getString("psnId");

                            String corpCd = vehicleDetailObject.getString("corpCd").trim();

                            String cliNo = vehicleDetailObject.getString("cliNo").trim();

                            String unitNo = vehicleDetailObject.getString("unitNo").trim();

                            String astId = vehicleDetailObject.getString("astId").trim();

                            String status = vehicleDetailObject.getString("status").trim();

                            String vehicleType = vehicleDetailObject.getString("vehicleType").trim();

                            // Some keys use underscores, such as tag_no, mid_nm and the person_
                            // keys, while the matching field names are camel case.
                            String tagNo = vehicleDetailObject.getString("tag_no").trim();

                            String tagIssStCd = vehicleDetailObject.getString("tagIssStCd").trim();

                            String prodLine = vehicleDetailObject.getString("prodLine").trim();

                            String series = vehicleDetailObject.getString("series").trim();

                            String model = vehicleDetailObject.getString("model").trim();

                            String modCd = vehicleDetailObject.getString("modCd").trim();

                            String modYr = vehicleDetailObject.getString("modYr").trim();

                            String regDescription = vehicleDetailObject.getString("regDescription").trim();

                            String prodLineCdShortDesc = vehicleDetailObject.getString("prodLineCdShortDesc").trim();

                            String nmpl = vehicleDetailObject.getString("nmpl").trim();

                            String vin = vehicleDetailObject.getString("vin").trim();

                            String serviceCardType = vehicleDetailObject.getString("serviceCardType").trim();

                            String orgId = vehicleDetailObject.getString("orgId");

                            String personFirstName = vehicleDetailObject.getString("person_first_name").trim();

                            String personLastName = vehicleDetailObject.getString("person_last_name").trim();

                            String personBreakdown = vehicleDetailObject.getString("person_breakdown").trim();

                            String personEmployeeId = vehicleDetailObject.getString("person_employee_id").trim();

                            String midNm = vehicleDetailObject.getString("mid_nm").trim();

                            String clientName = vehicleDetailObject.getString("clientName").trim();

                            String otrDt = vehicleDetailObject.getString("otrDt").trim();

                            String driverCompanyName = vehicleDetailObject.getString("driverCompanyName").trim();

                            String personPhone = vehicleDetailObject.getString("personPhone").trim();

                            String dan = vehicleDetailObject.getString("dan").trim();

                            // These three values come from the entry itself, not from
                            // vehicleDetail.
                            String defaultPin = fullObject.getString("defaultPin").trim();

                            String cardImage = fullObject.getString("cardImage").trim();

                            String vehicleImage = fullObject.getString("vehicleImage").trim();

                            // A new object per entry. The setters copy every parsed value across,
                            // so the local strings above are the only parse step.
                            serviceCard = new ServiceCardDetails();
                            serviceCard.setSvcCardNo(svcCardNo);
                            serviceCard.setSvcCardSuffixNo(svcCardSuffixNo);
                            serviceCard.setSpinAssetId(spinAssetId);
                            serviceCard.setSvcCardTypeCd(svcCardTypeCd);
                            serviceCard.setSvcCardImprintNm(svcCardImprintNm);
                            serviceCard.setSpinSvcCardId(spinSvcCardId);
                            serviceCard.setSvcCardExpirDt(svcCardExpirDt);
                            serviceCard.setSvcCardEmpNo(svcCardEmpNo);
                            serviceCard.setServiceCardNumberIssueDate(serviceCardNumberIssueDate);
                            serviceCard.setServiceCardRequestDate(serviceCardRequestDate);
                            serviceCard.setFleetAcctCardNo(fleetAcctCardNo);
                            serviceCard.setVehicleCardNo(vehicleCardNo);
                            serviceCard.setFleetCardPin(fleetCardPin);
                            serviceCard.setFleetAcctNo(fleetAcctNo);
                            serviceCard.setServiceCardStatusDesc(serviceCardStatusDesc);
                            serviceCard.setServiceCardTypeDesc(serviceCardTypeDesc);
                            serviceCard.setServiceCardColorCode(serviceCardColorCode);
                            serviceCard.setFuelInd(fuelInd);
                            // getString never returns null, so String.valueOf hands back the same
                            // string.
                            serviceCard.setPsnId(String.valueOf(psnId));
                            serviceCard.setCorpCd(corpCd);
                            serviceCard.setCliNo(cliNo);
                            serviceCard.setUnitNo(unitNo);
                            serviceCard.setAstId(astId);
                            serviceCard.setStatus(status);
                            serviceCard.setVehicleType(vehicleType);
                            serviceCard.setTagNo(tagNo);
                            serviceCard.setTagIssStCd(tagIssStCd);
                            serviceCard.setProdLine(prodLine);
                            serviceCard.setSeries(series);
                            serviceCard.setModel(model);
                            serviceCard.setModCd(modCd);
                            serviceCard.setModYr(modYr);
                            serviceCard.setProdLineCdShortDesc(prodLineCdShortDesc);
                            serviceCard.setNmpl(nmpl);
                            serviceCard.setVin(vin);
                            serviceCard.setServiceCardType(serviceCardType);
                            serviceCard.setOrgId(String.valueOf(orgId));
                            serviceCard.setPersonFirstName(personFirstName);
                            serviceCard.setPersonLastName(personLastName);
                            serviceCard.setPersonBreakdown(personBreakdown);
                            serviceCard.setPersonEmployeeId(personEmployeeId);
                            serviceCard.setMidNm(midNm);
                            serviceCard.setClientName(clientName);
                            serviceCard.setOtrDt(otrDt);
                            serviceCard.setDriverCompanyName(driverCompanyName);
                            serviceCard.setPersonPhone(personPhone);
                            serviceCard.setDan(dan);
                            serviceCard.setDefaultPin(defaultPin);
                            serviceCard.setCardImage(cardImage);
                            serviceCard.setVehicleImage(vehicleImage);
                            // status is set again with the same value, so this call changes
                            // nothing.
                            serviceCard.setStatus(status);
                            serviceCard.setRegDescription(regDescription);
                            serviceCards.add(serviceCard);
                        }

                        // When launchSource is "fromBase", the one-card screen is added with no
                        // back-stack entry. Any other value adds it with addToBackStack(null) so
                        // Back returns to this fragment. The list branches of the two cases are
                        // identical.
                        if (BaseActivity.launchSource.equalsIgnoreCase("fromBase")) {
                            // Exactly one card takes the shortcut. Zero cards, or two or more,
                            // show the list, which is empty when the response array is empty.
                            if (serviceCards != null && serviceCards.size()== 1) {

                                Fragment fragment = new WindshieldRepairFragment();
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("serviceCardDetailsPojo", serviceCards.get(0));
                                bundle.putString("from", "Single");
                                fragment.setArguments(bundle);
                                // Pending transactions are flushed first so the add is applied on
                                // top of the settled fragment state.
                                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                                fragmentManager.executePendingTransactions();
                                FragmentTransaction transaction = fragmentManager.beginTransaction();
                                // add, not replace: this fragment and its view stay underneath the
                                // new one.
                                transaction.add(R.id.activity_base_frame_for_fragments, fragment);
                                // The response can arrive after the activity has saved its state,
                                // when commit() would throw. commitAllowingStateLoss goes ahead
                                // and accepts that the transaction may be lost if that state is
                                // restored.
                                transaction.commitAllowingStateLoss();

                            } else {
                                // The select-vehicle text is hidden whenever the list is shown,
                                // including when the list is empty.
                                vehicleSelectText.setVisibility(View.GONE);
                                // Cards are laid out in one horizontally scrolling row.
                                RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
                                recyclerView.setLayoutManager(mLayoutManager);
                                adapter = new WindshieldListAdapter(getContext(), serviceCards);
                                recyclerView.setAdapter(adapter);
                            }

                        } else {
                            if (serviceCards != null && serviceCards.size() == 1) {

                                Fragment fragment = new WindshieldRepairFragment();
                                Bundle bundle = new Bundle();
                                bundle.putSerializable("serviceCardDetailsPojo", serviceCards.get(0));
                                bundle.putString("from", "Single");
                                fragment.setArguments(bundle);
                                FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                                fragmentManager.executePendingTransactions();
                                FragmentTransaction transaction = fragmentManager.beginTransaction();
                                transaction.add(R.id.activity_base_frame_for_fragments, fragment);
                                // This back-stack entry is the only difference from the fromBase
                                // branch above.
                                transaction.addToBackStack(null);
                                transaction.commitAllowingStateLoss();

                            } else {
                                vehicleSelectText.setVisibility(View.GONE);
                                RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false);
                                recyclerView.setLayoutManager(mLayoutManager);
                                adapter = new WindshieldListAdapter(getContext(), serviceCards);
                                recyclerView.setAdapter(adapter);
                            }
                        }

                    } catch (JSONException ex) {
                        // The dialog is dismissed after this catch, so a parse failure still
                        // clears it.
                        Log.d("JsonEx:", ex.toString());

                    }
                    // Hide progress dialog
                    ProgressDialogHelper.getInstance().dismiss();
                }

                // The error text is only logged; no list is shown and nothing is retried.
                @Override
                public void onErrorResponse(String errorString) {
                    // Hide progress dialog
                    Log.d("ServiceRequest Error::", errorString);
                    ProgressDialogHelper.getInstance().dismiss();
                }

                // Only clears the dialog; nothing is logged on this path.
                @Override
                public void onBadResponse() {
                    // Hide progress dialog
                    ProgressDialogHelper.getInstance().dismiss();
                }
            });
        } catch (JSONException ex) {
            Log.d("JsonEx:", ex.toString());
        }
    }

    /**
     * Builds the request body. Android 8.1 (API 27, O_MR1) and above use AesIvCipher, and older
     * versions use AesKeyCipher, both to encrypt the preference key name and to decrypt the stored
     * value. If the key is absent, the literal default is what gets decrypted. If reading or
     * decrypting throws, the catch skips the rest of the try, so the body goes out with none of
     * its three entries.
     */
    private JSONObject buildRequestBody() {
        JSONObject serviceRequestBody = new JSONObject();
        try {
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O_MR1) {
                serviceRequestBody.put("personID", AesIvCipher.decryptString("AES", appPrefs.getString(AesIvCipher.encryptString("AES", "psnID"), "psnID")));
            } else {
                serviceRequestBody.put("personID", AesKeyCipher.decryptString("AES", appPrefs.getString(AesKeyCipher.encryptString("AES", "psnID"), "psnID")));
            }
            serviceRequestBody.put("imageSize", 2);
            serviceRequestBody.put("rwdImage", true);
        } catch (JSONException ex) {
            Log.d("JsonEx:", ex.toString());
        } catch (Exception ex) {
            Log.d("DecryptionEx:", ex.toString());
        }

        return serviceRequestBody;
    }

    /**
     * Builds the request headers. Content-Type and X-DEVICETYPE are always present. X-USER and
     * X-AUTH-LT use the same SDK-level cipher choice and key lookup as buildRequestBody. If the
     * X-USER decryption throws, both of those headers are missing; if only the second throws,
     * X-USER stays.
     */
    private HashMap<String, String> buildHeaders() {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("X-DEVICETYPE","ANDROID");
        try {
            if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O_MR1) {
                headers.put("X-USER", AesIvCipher.decryptString("AES", appPrefs.getString(AesIvCipher.encryptString("AES", "login"), "login")));
                headers.put("X-AUTH-LT", AesIvCipher.decryptString("AES", appPrefs.getString((AesIvCipher.encryptString("AES", "ltToken")), "ltToken")));
            } else {
                headers.put("X-USER", AesKeyCipher.decryptString("AES", appPrefs.getString(AesKeyCipher.encryptString("AES", "login"), "login")));
                headers.put("X-AUTH-LT", AesKeyCipher.decryptString("AES", appPrefs.getString((AesKeyCipher.encryptString("AES", "ltToken")), "ltToken")));
            }

        } catch (Exception ex) {
            Log.d("DecryptionEx:", ex.toString());
        }
        return headers;
    }

    /**
     * Updates the title through the listener. After a "fromBase" launch it sends glass_repair with
     * false, with an empty launchSource it sends glass_repair with true, and any other value
     * leaves the title as it is.
     */
    @Override
    public void onResume() {
        super.onResume();
        ((AppCompatActivity) getActivity()).getSupportActionBar().show();
        if (listener != null) {
            if (BaseActivity.launchSource.equalsIgnoreCase("fromBase")) {
                listener.updateState(getResources().getString(R.string.glass_repair), false);
            } else if (BaseActivity.launchSource == null || BaseActivity.launchSource.equalsIgnoreCase("")) {
                listener.updateState(getResources().getString(R.string.glass_repair), true);
            }
        }
    }

    /**
     * For launches other than "fromBase", restores the find-service title and hides the action
     * bar, but only when a listener is set. After a "fromBase" launch it resets launchSource to
     * "". The next time this screen opens, onResume then passes true, and a single card is added
     * with a back-stack entry.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (!BaseActivity.launchSource.equalsIgnoreCase("fromBase")) {
            if (listener != null) {
                listener.updateState(getResources().getString(R.string.title_find_service), false);
                ((AppCompatActivity) getActivity()).getSupportActionBar().hide();
            }
        } else {
            BaseActivity.launchSource = "";
        }

    }
}
