/*
 * Fetches the driver's invoice list from a web service, shows it under status section headers, and
 * opens a detail screen for the tapped invoice. onViewCreated runs initViews and then
 * loadInvoices. The request body and headers come from shared-preference values, decoded by one of
 * two cipher helpers chosen by SDK level. A successful response goes through parseInvoices into
 * the invoices list, and showInvoices then attaches an adapter and the header decoration. The
 * decoration's callbacks and the tap handler read that same list object, so positions in it decide
 * both the headers and which invoice a tap opens.
 */
package obronor.elementfleet.tech.obronor.invoice;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elementfleet.obronor.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import obronor.elementfleet.tech.obronor.home.NotificationListener;
import obronor.elementfleet.tech.obronor.network.ResponseCallback;
import obronor.elementfleet.tech.obronor.utilities.AesIvCipher;
import obronor.elementfleet.tech.obronor.utilities.AesKeyCipher;
import obronor.elementfleet.tech.obronor.utilities.NetworkUtils;
import obronor.elementfleet.tech.obronor.utilities.ProgressDialogHelper;
import obronor.elementfleet.tech.obronor.utilities.RecyclerItemClickListener;
import obronor.elementfleet.tech.obronor.utilities.RequestHelper;

/*
  This class handles .json(invoice url),next executes network connection and process the response.
 */
public class InvoiceListFragment extends Fragment {

    /**
     * Opened in onCreate so that it is ready before onViewCreated builds the request.
     */
    private SharedPreferences prefs;
    private NotificationListener homeListener;
    private RecyclerView recyclerView;
    private InvoiceHeaderDecoration decoration;
    /**
     * Shared by the parser, the header callbacks and the tap handler; parseInvoices clears and
     * refills this one object, so the callback built in initViews keeps seeing current data.
     */
    ArrayList<InvoiceListPojo> invoices = new ArrayList<>();

    public static InvoiceListFragment newInstance(String param1, String param2) {

        InvoiceListFragment invoiceListFragment = new InvoiceListFragment();

        Bundle args = new Bundle();
        args.putString("param1", param1);
        args.putString("param2", param2);

        invoiceListFragment.setArguments(args);
        return invoiceListFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Opened here because the request built in onViewCreated reads its values from these
        // preferences.
        this.prefs = getContext().getSharedPreferences("com.element.xceleratedrivers.sharedprefs", Context.MODE_PRIVATE);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        return inflater.inflate(R.layout.fragment_invoice, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        if (this.getView() != null) {

            // Must run before loadInvoices, because the success path uses recyclerView and
            // decoration.
            initViews(view);

            loadInvoices();

            // position indexes invoices directly, so the list must be in the same order the
            // adapter shows.
            recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getContext(), new RecyclerItemClickListener.OnItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {

                    InvoiceDetailFragment invoiceDetailFragment = new InvoiceDetailFragment();
                    Bundle bundle = new Bundle();
                    InvoiceListPojo invoiceListDetailsPojo = invoices.get(position);

                    // mark whether the selected invoice is already approved
                    if (invoiceListDetailsPojo.getReviewStatusCdShortDesc().equalsIgnoreCase(getResources().getString(R.string.invoice_approved_from_response))) {

                        // The approved or open flag is stored in ReviewDetailId, set when the
                        // status short description matches the corresponding resource text
                        // ignoring case; any other status leaves that field unchanged.
                        invoiceListDetailsPojo.setReviewDetailId("approvedTrue");
                    } else if (invoiceListDetailsPojo.getReviewStatusCdShortDesc().equalsIgnoreCase(getResources().getString(R.string.invoice_open_from_response))) {

                        invoiceListDetailsPojo.setReviewDetailId("approvedFalse");
                    }
                    bundle.putSerializable("invoiceListDetailsPojo", invoiceListDetailsPojo);
                    invoiceDetailFragment.setArguments(bundle);

                    FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
                    // Flushing queued transactions first makes this replace apply after any that
                    // are still pending.
                    fragmentManager.executePendingTransactions();
                    final FragmentTransaction ft = fragmentManager.beginTransaction();
                    ft.replace(R.id.activity_base_frame_for_fragments, invoiceDetailFragment);
                    ft.addToBackStack((String) null);
                    ft.commit();
                }
            }));

        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // homeListener is set only when the host implements NotificationListener and is cleared
        // again in onDetach.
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
    public void onStart() {
        super.onStart();
        // Passes the expense-report title and false to the host each time the fragment becomes
        // visible.
        homeListener.updateState(getString(R.string.invoice_expense_report), false);
    }

    private void initViews(View view) {

        recyclerView = view.findViewById(R.id.invoice_recycler_view);
        // The header height comes from a dimension resource, and the section callback is built
        // over invoices while it is still empty; parsing fills it later.
        decoration = new InvoiceHeaderDecoration(getResources().getDimensionPixelSize(R.dimen.trip_logs_trip_list_header_height), false, createSectionCallback(invoices));

    }

    /**
     * psnId is read with AesIvCipher on API 27 (O_MR1) and above and with AesKeyCipher below it.
     * The preference key is the cipher's encrypted form of the plain name. orgID and the dialect
     * code are read as plain text. A missing value falls back to the key name itself, and any
     * exception is logged, returning the body with only the fields added before the failure.
     */
    private JSONObject buildRequestBody() {

        JSONObject body = new JSONObject();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                body.put("psnId", AesIvCipher.decryptString("", prefs.getString(AesIvCipher.encryptString("", "psnID"), "psnID")));
            } else {
                body.put("psnId", AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES", "psnID"), "psnID")));
            }
            body.put("orgID", prefs.getString("orgID", "orgID"));
            body.put("dialectCd", prefs.getString("phhDialectCd", "phhDialectCd"));

        } catch (Exception e) {

            Log.d("DecryptionEx:", e.toString());
        }

        return body;
    }

    /**
     * Content-Type and device type are always present. X-USER and X-AUTH-LT are decoded the same
     * way as psnId, and a failure is logged, dropping the failing header and any after it.
     */
    private HashMap<String, String> buildHeaders() {

        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("X-DEVICETYPE", "ANDROID");
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                headers.put("X-USER", AesIvCipher.decryptString("", prefs.getString(AesIvCipher.encryptString("", "login"), "login")));
                headers.put("X-AUTH-LT", AesIvCipher.decryptString("", prefs.getString(AesIvCipher.encryptString("", "ltToken"), "ltToken")));
            } else {
                headers.put("X-USER", AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES", "login"), "login")));
                headers.put("X-AUTH-LT", AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES", "ltToken"), "ltToken")));
            }
        } catch (Exception e) {
            Log.d("DecryptionEx:", e.toString());
        }
        return headers;
    }

    private void loadInvoices() {

        // Every callback path below dismisses this dialog; only onSuccess goes on to parse.
        ProgressDialogHelper.getInstance().show(getContext());

        RequestHelper requestHelper = new RequestHelper("");
        try {
            requestHelper.requestJsonArray(
                    1,
                    "https://api.driverapp.example/v2.0/service/data/invoice/review",
                    buildRequestBody(),
                    buildHeaders(),
                    new ResponseCallback() {
                        @Override
                        public void onSuccess(String response) {
                            ProgressDialogHelper.getInstance().dismiss();

                            parseInvoices(response);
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
        } catch (Exception e) {

            Log.d("INV Frag", "" + e.toString());
        }


    }

    /**
     * Each array element becomes one InvoiceListPojo with every field trimmed. getString throws
     * JSONException for a missing key, which ends the whole loop: invoices keep the entries added
     * so far and showInvoices is not called.
     */
    private void parseInvoices(String response) {

        try {

            JSONArray jsonArray = new JSONArray(response);
            // Clearing instead of replacing keeps the list object that the header callback and tap
            // handler already hold.
            invoices.clear();

            for (int i = 0; i < jsonArray.length(); i++) {

                JSONObject jsonObject = jsonArray.getJSONObject(i);
                InvoiceListPojo invoiceListDetailsPojo = new InvoiceListPojo();

                invoiceListDetailsPojo.setInvoiceRvwId(jsonObject.getString("invoiceRvwId").trim());
                invoiceListDetailsPojo.setOrgId(jsonObject.getString("orgId").trim());
                invoiceListDetailsPojo.setAstId(jsonObject.getString("astId").trim());
                invoiceListDetailsPojo.setBkdn(jsonObject.getString("bkdn").trim());
                invoiceListDetailsPojo.setInvSmryDt(jsonObject.getString("invSmryDt").trim());
                invoiceListDetailsPojo.setInvNo(jsonObject.getString("invNo").trim());
                invoiceListDetailsPojo.setPsnId(jsonObject.getString("psnId").trim());
                invoiceListDetailsPojo.setFirstNm(jsonObject.getString("firstNm").trim());
                invoiceListDetailsPojo.setMidNm(jsonObject.getString("midNm").trim());
                invoiceListDetailsPojo.setLastNm(jsonObject.getString("lastNm").trim());
                invoiceListDetailsPojo.setCliAstNo(jsonObject.getString("cliAstNo").trim());
                invoiceListDetailsPojo.setVehDesc(jsonObject.getString("vehDesc").trim());
                invoiceListDetailsPojo.setNetworkStatus(jsonObject.getString("networkStatus").trim());
                invoiceListDetailsPojo.setLicPlateNo(jsonObject.getString("licPlateNo").trim());
                invoiceListDetailsPojo.setDriverApproveDt(jsonObject.getString("driverApproveDt").trim());
                invoiceListDetailsPojo.setReviewStatusCd(jsonObject.getString("reviewStatusCd").trim());
                invoiceListDetailsPojo.setManagerLogin(jsonObject.getString("managerLogin").trim());
                invoiceListDetailsPojo.setManagerReviewDt(jsonObject.getString("managerReviewDt").trim());
                invoiceListDetailsPojo.setDialectCd(jsonObject.getString("dialectCd").trim());
                invoiceListDetailsPojo.setReviewStatusCdShortDesc(jsonObject.getString("reviewStatusCdShortDesc").trim());

                invoices.add(invoiceListDetailsPojo);

                // The response key is spelled "vechicleDetails", and a missing object throws
                // JSONException here, stopping the parse after this invoice has already been
                // added.
                parseVehicleDetails(jsonObject.getJSONObject("vechicleDetails"));
            }

            showInvoices(invoices);


        } catch (JSONException e) {
            Log.d("JsonEx:", e.toString());
        }

    }

    // parsing vechicleDetails object
    private ArrayList<String> parseVehicleDetails(JSONObject vechicleDetails) {

        // Values are collected in a fixed order from astId to invyStaCd; a missing key stops
        // collection there, and the values gathered so far are returned.
        ArrayList<String> array = new ArrayList<>();

        try {

            JSONObject jsonObject = vechicleDetails;

            array.add(jsonObject.getString("astId").trim());
            array.add(jsonObject.getString("unitNo").trim());
            array.add(jsonObject.getString("modYr").trim());
            array.add(jsonObject.getString("prodLine").trim());
            array.add(jsonObject.getString("nmpl").trim());
            array.add(jsonObject.getString("series").trim());
            array.add(jsonObject.getString("cliAstNo").trim());
            array.add(jsonObject.getString("vin").trim());
            array.add(jsonObject.getString("inSvcDt").trim());
            array.add(jsonObject.getString("invyStaCd").trim());

        } catch (JSONException e) {
            Log.d("JsonEx:", e.toString());
        }

        return array;
    }

    private void showInvoices(ArrayList<InvoiceListPojo> invoices) {

        // Creates a vertical layout manager and a new adapter over the parsed list each time a
        // response arrives.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        NetworkUtils.sortInvoices(invoices);
        InvoiceListAdapter adapter = new InvoiceListAdapter(getContext(), invoices);
        recyclerView.addItemDecoration(decoration);
        recyclerView.setAdapter(adapter);

        adapter.notifyDataSetChanged();
    }


    private InvoiceHeaderDecoration.HeaderProvider createSectionCallback(final ArrayList<InvoiceListPojo> stringList) {

        return new InvoiceHeaderDecoration.HeaderProvider() {
            @Override
            public boolean isHeaderPosition(int position) {
                // A header starts at row 0 and wherever the status differs from the row above,
                // ignoring case; e.g. statuses Open, Open, Approved give headers at rows 0 and 2.
                return position == 0 || !stringList.get(position).getReviewStatusCdShortDesc().equalsIgnoreCase(stringList.get(position - 1).getReviewStatusCdShortDesc());
            }

            @Override
            public CharSequence headerTextAt(int position) {

                // Approved text maps to the completed-reports title and open text returns the
                // open-reports title; any other status gives an empty header.
                String completed = "";
                String closedText = stringList.get(position).getReviewStatusCdShortDesc();

                if (closedText.equalsIgnoreCase(getResources().getString(R.string.invoice_approved_from_response))) {

                    completed = getString(R.string.invoice_completed_reports);
                }
                if (closedText.equalsIgnoreCase(getResources().getString(R.string.invoice_open_from_response))) {

                    return getString(R.string.invoice_open_reports);

                }


                return completed;
            }
        };
    }
}
