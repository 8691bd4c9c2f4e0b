/*
 * Shows one expense report's charges and lets the driver approve or dispute each one, then sends
 * those choices back. When the view is created it reads the report handed in as an argument, sets
 * the title through the host listener and posts a reviewDetails request. The reply fills the asset
 * and charge lists that the adapter, the print preview and submit all read, and submit posts each
 * charge's status and comment, leaving the screen on success. Both requests carry the person id
 * and review id from buildBody and the user headers from buildHeaders, under a tag that is
 * cancelled when the view goes away.
 */
package obronor.elementfleet.tech.obronor.invoice;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.elementfleet.obronor.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import obronor.elementfleet.tech.obronor.application.XFDApplication;
import obronor.elementfleet.tech.obronor.home.NotificationListener;
import obronor.elementfleet.tech.obronor.network.ResponseCallback;
import obronor.elementfleet.tech.obronor.utilities.AesIvCipher;
import obronor.elementfleet.tech.obronor.utilities.AesKeyCipher;
import obronor.elementfleet.tech.obronor.utilities.DialogHelper;
import obronor.elementfleet.tech.obronor.utilities.ProgressDialogHelper;
import obronor.elementfleet.tech.obronor.utilities.RequestHelper;

/**
 * One expense report, passed as "invoiceListDetailsPojo" by the invoice list: its charges, each
 * approved or disputed with a comment while the report is open, sent back with submit. The print
 * button opens the print preview.
 */
public class InvoiceDetailFragment extends Fragment {
    /**
     * Both request paths, reviewDetails and submitReview, are appended to this base.
     */
    private static final String BASE_URL = "https://api.driverapp.example/v2.0/service/data/invoice/";
    /**
     * Set in onViewCreated; buildBody and buildHeaders read it, so they can only run after that.
     */
    private SharedPreferences prefs;
    /**
     * Set only when the host implements the listener, and cleared on detach; its one use checks
     * for null.
     */
    private NotificationListener homeListener;
    /**
     * Required: isApproved and buildBody read it without a null check.
     */
    private InvoiceListPojo invoice;
    private RecyclerView recyclerView;
    private Button submitButton;
    /**
     * Null until a reply with at least one asset arrives; until then submit does nothing.
     */
    private InvoiceDetailAdapter adapter;
    /**
     * Cleared and refilled on each reply, and read by the print preview.
     */
    private final ArrayList<InvoiceSupplierDetails> details = new ArrayList<>();
    private final ArrayList<InvoiceAssetDetails> assets = new ArrayList<>();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof NotificationListener) {
            homeListener = (NotificationListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        homeListener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_invoice_detail, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        prefs = getContext().getSharedPreferences("com.element.xceleratedrivers.sharedprefs", Context.MODE_PRIVATE);
        // The caller must put the report under this key; every later step reads it.
        invoice = (InvoiceListPojo) getArguments().getSerializable("invoiceListDetailsPojo");
        recyclerView = view.findViewById(R.id.invoice_detail_recycler_view);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        submitButton = view.findViewById(R.id.invoice_detail_btn_submit);
        Button printButton = view.findViewById(R.id.invoice_detail_btn_print);
        // The list marks approved reports "approvedTrue"; only open reports can be submitted.
        submitButton.setVisibility(isApproved() ? View.GONE : View.VISIBLE);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitReview();
            }
        });
        printButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPrintPreview();
            }
        });
        if (homeListener != null) {
            // Titles the screen and shows the up arrow, which the host maps to Back.
            homeListener.updateState(getString(R.string.review_invoice_expense), true);
        }
        loadDetails();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels requests under the "invoice_detail" tag that both loadDetails and submitReview
        // use, so a late reply does not reach a view that is gone.
        XFDApplication.getInstance().cancelPendingRequests("invoice_detail");
    }

    private boolean isApproved() {
        // An open report, or one with no review detail id, does not match, so it counts as open.
        return "approvedTrue".equalsIgnoreCase(invoice.getReviewDetailId());
    }

    private void loadDetails() {
        // Shown before the request; each callback below dismisses it.
        ProgressDialogHelper.getInstance().show(getContext());
        RequestHelper requestHelper = new RequestHelper("invoice_detail");
        try {
            JSONObject body = buildBody();
            // With no stored dialect code, the key name itself is sent as the value.
            body.put("dialectCd", prefs.getString("phhDialectCd", "phhDialectCd"));
            requestHelper.requestJsonObject(1, BASE_URL + "reviewDetails", body, buildHeaders(), new ResponseCallback() {
                @Override
                public void onSuccess(String response) {
                    ProgressDialogHelper.getInstance().dismiss();
                    showDetails(response);
                }

                @Override
                public void onErrorResponse(String error) {
                    // A failed load only removes the progress dialog; the list stays empty.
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

    private void showDetails(String response) {
        try {
            JSONObject json = new JSONObject(response);
            // Clearing first means a second reply replaces the lists rather than adding to them.
            details.clear();
            assets.clear();
            // getJSONArray throws when either array is missing, which ends parsing with no adapter
            // set; the asset list may already be filled by then.
            JSONArray assetArray = json.getJSONArray("invoiceAssetDetails");
            for (int i = 0; i < assetArray.length(); i++) {
                JSONObject a = assetArray.getJSONObject(i);
                InvoiceAssetDetails asset = new InvoiceAssetDetails();
                asset.setFirstNm(a.optString("firstNm"));
                asset.setLastNm(a.optString("lastNm"));
                asset.setInvNo(a.optString("invNo"));
                asset.setInvSmryDt(a.optString("invSmryDt"));
                asset.setUnitNo(a.optString("unitNo"));
                assets.add(asset);
            }
            JSONArray detailArray = json.getJSONArray("invoiceSupplierDetails");
            for (int i = 0; i < detailArray.length(); i++) {
                details.add(parseSupplierDetails(detailArray.getJSONObject(i)));
            }
        } catch (JSONException e) {
            Log.d("JsonEx:", e.toString());
            return;
        }
        // Without an asset there is no unit number or header row, so no adapter is set and submit
        // stays a no-op.
        if (assets.isEmpty()) {
            return;
        }
        // The first asset supplies the unit number for the whole list, and the report state is
        // passed as "Approved" or "open".
        adapter = new InvoiceDetailAdapter(getContext(), details, isApproved() ? "Approved" : "open",
                assets.get(0).getUnitNo(), assets, invoice.getPsnId(), getActivity().getSupportFragmentManager());
        recyclerView.setAdapter(adapter);
    }

    /**
     * Each field is copied by its own JSON name; optString turns a missing key into an empty
     * string instead of failing.
     */
    private InvoiceSupplierDetails parseSupplierDetails(JSONObject d) {
        InvoiceSupplierDetails item = new InvoiceSupplierDetails();
        item.setChrgSrcId(d.optString("chrgSrcId"));
        item.setChrgSrcCd(d.optString("chrgSrcCd"));
        item.setTxnDt(d.optString("txnDt"));
        item.setChrgCd(d.optString("chrgCd"));
        item.setChrgCdCtgy(d.optString("chrgCdCtgy"));
        item.setChrgDesc(d.optString("chrgDesc"));
        item.setChrgQnty(d.optString("chrgQnty"));
        item.setChrgQntyUomTypCd(d.optString("chrgQntyUomTypCd"));
        item.setProdUnitPriceAmt(d.optString("prodUnitPriceAmt"));
        item.setChrgAmt(d.optString("chrgAmt"));
        item.setTaxAmt(d.optString("taxAmt"));
        item.setChrgRefNo(d.optString("chrgRefNo"));
        item.setSvcCardNo(d.optString("svcCardNo"));
        item.setVehDesc(d.optString("vehDesc"));
        item.setLicPlateNo(d.optString("licPlateNo"));
        item.setSupplierNm(d.optString("supplierNm"));
        item.setSupplierInvNo(d.optString("supplierInvNo"));
        item.setSupplierAddrLine1(d.optString("supplierAddrLine1"));
        item.setSupplierAddrLine2(d.optString("supplierAddrLine2"));
        item.setSupplierAddrLine3(d.optString("supplierAddrLine3"));
        item.setSupplierAddrLine4(d.optString("supplierAddrLine4"));
        item.setSupplierCityNm(d.optString("supplierCityNm"));
        item.setSupplierStProvAbbr(d.optString("supplierStProvAbbr"));
        item.setSupplierPostcode(d.optString("supplierPostcode"));
        item.setSupplierISOCntryCd(d.optString("supplierISOCntryCd"));
        item.setApproveInd(d.optString("approveInd"));
        item.setDisputeReason(d.optString("disputeReason"));
        item.setNodisputeInd(d.optString("nodisputeInd"));
        item.setBillingRefId(d.optString("billingRefId"));
        item.setIsocurrencyCd(d.optString("isocurrencyCd"));
        item.setAuditInsertDt(d.optString("auditInsertDt"));
        item.setAuditInsertLogin(d.optString("auditInsertLogin"));
        item.setAuditInsertPgm(d.optString("auditInsertPgm"));
        item.setAuditUpdateDt(d.optString("auditUpdateDt"));
        item.setAuditUpdateLogin(d.optString("auditUpdateLogin"));
        item.setAuditUpdatePgm(d.optString("auditUpdatePgm"));
        return item;
    }

    /**
     * Sends each charge's choice: status code "Y" or "N" and the comment the adapter stored as its
     * billing reference.
     */
    private void submitReview() {
        // Nothing is sent until a reply has built the adapter.
        if (adapter == null) {
            return;
        }
        ProgressDialogHelper.getInstance().show(getContext());
        RequestHelper requestHelper = new RequestHelper("invoice_detail");
        try {
            JSONObject body = buildBody();
            JSONArray reviews = new JSONArray();
            // Reads the adapter's list, so the choices made in the rows are what get sent.
            for (InvoiceSupplierDetails item : adapter.getDetails()) {
                JSONObject review = new JSONObject();
                review.put("chrgSrcId", item.getChrgSrcId());
                review.put("statusCd", item.getStatusCd());
                // A comment goes only with a disputed charge: status "N" with billing ref "wrong
                // fuel" sends "wrong fuel", while status "Y" sends "".
                review.put("comments", "N".equalsIgnoreCase(item.getStatusCd()) ? item.getBillingRefId() : "");
                reviews.put(review);
            }
            body.put("reviewDetails", reviews);
            requestHelper.requestJsonObject(1, BASE_URL + "submitReview", body, buildHeaders(), new ResponseCallback() {
                @Override
                public void onSuccess(String response) throws JSONException {
                    ProgressDialogHelper.getInstance().dismiss();
                    // Only a status of "true", ignoring case, counts as accepted; any other or
                    // missing status shows the refusal and keeps the screen open.
                    if (new JSONObject(response).optString("status").equalsIgnoreCase("true")) {
                        DialogHelper.showSimpleDialog(getContext(), "", getString(R.string.invoice_review_submitted), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        // Pops right after the dialog is shown, without waiting for OK, returning
                        // to the invoice list.
                        getFragmentManager().popBackStack();
                    } else {
                        DialogHelper.showSimpleDialog(getContext(), "", getString(R.string.invoice_review_refused), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                    }
                }

                @Override
                public void onErrorResponse(String error) {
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

    /**
     * The preview takes the report's first charge, marked with the driver and invoice number the
     * same way the view-more screen gets them.
     */
    private void openPrintPreview() {
        // Needs a parsed reply; before one, the print button does nothing.
        if (details.isEmpty() || assets.isEmpty()) {
            return;
        }
        InvoiceSupplierDetails first = details.get(0);
        // These setters change the first item in details itself, so the values stay on it after
        // the preview closes.
        first.setOwnerId(invoice.getPsnId());
        first.setInvoiceId(assets.get(0).getInvNo());
        InvoicePrintFragment printFragment = new InvoicePrintFragment();
        Bundle bundle = new Bundle();
        bundle.putSerializable("invoiceReviewID", first);
        printFragment.setArguments(bundle);
        // Stacks the preview on the back stack, so Back returns to this report.
        getActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.activity_base_frame_for_fragments, printFragment)
                .addToBackStack(null)
                .commit();
    }

    private JSONObject buildBody() {
        JSONObject body = new JSONObject();
        try {
            // API 27 and newer use the IV cipher and older versions the key cipher; the stored key
            // name is itself encrypted, so the value must have been saved through the same cipher.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                body.put("psnId", AesIvCipher.decryptString("", prefs.getString(AesIvCipher.encryptString("", "psnID"), "psnID")));
            } else {
                body.put("psnId", AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES", "psnID"), "psnID")));
            }
            body.put("invoiceRvwId", invoice.getInvoiceRvwId());
        } catch (Exception e) {
            Log.d("DecryptionEx:", e.toString());
        }
        return body;
    }

    private HashMap<String, String> buildHeaders() {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        // The content type and device type are always sent; the user and token headers below are
        // added only if decryption succeeds.
        headers.put("X-DEVICETYPE", "ANDROID");
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                headers.put("X-USER", AesIvCipher.decryptString("", prefs.getString(AesIvCipher.encryptString("", "login"), "login")));
                headers.put("X-AUTH-LT", AesIvCipher.decryptString("", prefs.getString(AesIvCipher.encryptString("", "ltToken"), "ltToken")));
            } else {
                // Below API 27 the login and long-lived token are read through the key cipher,
                // matching how buildBody reads the person id.
                headers.put("X-USER", AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES", "login"), "login")));
                headers.put("X-AUTH-LT", AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES", "ltToken"), "ltToken")));
            }
        } catch (Exception e) {
            Log.d("DecryptionEx:", e.toString());
        }
        return headers;
    }
}
