/*
 * Shows one invoice charge's supplier-side details in a fragment. onCreateView inflates and binds
 * the text views, then takes an InvoiceSupplierDetails from the arguments and fills each view. Any
 * value that is missing or blank becomes a gray, mixed-case "not available" text instead. While
 * attached to an activity that implements NotificationListener, onResume passes the review id and
 * true to that listener's updateState.
 */
package obronor.elementfleet.tech.obronor.invoice;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elementfleet.obronor.R;

import obronor.elementfleet.tech.obronor.home.NotificationListener;
import obronor.elementfleet.tech.obronor.utilities.FleetCodeMapper;
import obronor.elementfleet.tech.obronor.utilities.NetworkUtils;

/**
 * Invoice supplier details( More) fragment
 */

public class InvoiceViewMoreFragment extends android.support.v4.app.Fragment {
    /**
     * Read by showDateSupplierAddress and showServiceRefChargeDesc rather than passed to them, so
     * it must be assigned before showDetails runs, as onCreateView does.
     */
    protected InvoiceSupplierDetails details;
    protected String invoiceId;
    TextView dateText, supplierText, addressText, serviceCardText, refNoText, invoiceNoText, chargeDescText, quantityText, chargeText;
    /**
     * Stays null when the arguments held no details; onResume then passes null to the listener.
     */
    private String reviewId;
    private NotificationListener listener;


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View view = inflater.inflate(R.layout.fragment_invoice_fragment_view_more, container, false);
        bindViews(view);
        // bindViews has to run first, since showDetails writes straight into the bound views.
        details = (InvoiceSupplierDetails) getArguments().getSerializable("invoiceSupplierDetailsPojo");
        if (details != null)
            showDetails(details);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume comes after onCreateView in the fragment lifecycle, so reviewId is already set
        // whenever details were present.
        if (listener != null) {
            listener.updateState(reviewId, true);
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // An activity that does not implement NotificationListener gets no updateState calls.
        if (context instanceof NotificationListener) {
            listener = (NotificationListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    private void showDetails(InvoiceSupplierDetails details) {

        showDateSupplierAddress();
        showServiceRefChargeDesc();

        // Blank means null, empty or whitespace only, so "  " shows the fallback. Any other value
        // must parse as a number: "2.5" shows "2.50". String.format uses the default locale, so
        // some locales show a comma as the decimal separator.
        if (details.getChrgQnty() != null && !details.getChrgQnty().trim().equalsIgnoreCase("")) {
            quantityText.setText(String.format("%.2f", Double.valueOf(details.getChrgQnty())));
        } else {
            // The fallback also turns the text light gray and turns off all-caps, so it shows in
            // its resource's own case.
            quantityText.setText(this.getContext().getResources().getString(R.string.notavailable));
            quantityText.setTextColor(getContext().getColor(R.color.light_gray));
            quantityText.setAllCaps(false);

        }
        if (details.getChrgAmt() != null && !details.getChrgAmt().trim().equalsIgnoreCase("")) {
            // A dollar sign is put before the two-decimal amount, so "12" becomes "$12.00" and
            // "7.456" rounds to "$7.46".
            chargeText.setText("$" + String.format("%.2f", Double.valueOf(details.getChrgAmt())));
        } else {
            chargeText.setText(this.getContext().getResources().getString(R.string.notavailable));
            chargeText.setTextColor(getContext().getColor(R.color.light_gray));
            chargeText.setAllCaps(false);
        }
        // getInvoiceId goes to invoiceId and to reviewId. onResume reports reviewId to the
        // listener.
        invoiceId = details.getInvoiceId();
        reviewId = details.getInvoiceId();
    }

    /**
     * The date shows only when NetworkUtils.formatDayMonthYear gives non-empty text for the
     * transaction date; otherwise the fallback is used. The supplier name uses the same blank test
     * as the quantity.
     */
    public void showDateSupplierAddress() {
        //DateText
        if (!NetworkUtils.formatDayMonthYear(details.getTxnDt()).equalsIgnoreCase("") && NetworkUtils.formatDayMonthYear(details.getTxnDt()) != null
                ) {
            dateText.setText(NetworkUtils.formatDayMonthYear(details.getTxnDt()));
        } else {
            dateText.setText(this.getContext().getResources().getString(R.string.notavailable));
            dateText.setTextColor(getContext().getColor(R.color.light_gray));
            dateText.setAllCaps(false);
        }
        //Supplier text
        if (details.getSupplierNm() != null && !details.getSupplierNm().trim().equalsIgnoreCase("")
                ) {
            supplierText.setText(details.getSupplierNm());
        } else {
            supplierText.setText(this.getContext().getResources().getString(R.string.notavailable));
            supplierText.setTextColor(getContext().getColor(R.color.light_gray));
            supplierText.setAllCaps(false);
        }
        //Supplier Address
        if (FleetCodeMapper.getOrEmpty(details.getSupplierAddrLine1()).equalsIgnoreCase("") && FleetCodeMapper.getOrEmpty(details.getSupplierAddrLine2()).equalsIgnoreCase("") && FleetCodeMapper.getOrEmpty(details.getSupplierAddrLine3()).equalsIgnoreCase("") && FleetCodeMapper.getOrEmpty(details.getSupplierAddrLine4()).equalsIgnoreCase("") && FleetCodeMapper.getOrEmpty(details.getSupplierCityNm()).equalsIgnoreCase("") && FleetCodeMapper.getOrEmpty(details.getSupplierStProvAbbr()).equalsIgnoreCase("") && FleetCodeMapper.getOrEmpty(details.getSupplierPostcode()).equalsIgnoreCase("")) {
            // The fallback appears only when all seven address parts are empty. If any part has
            // text, the joined form is shown, so a lone city "C" gives ", C, , ".
            addressText.setText(this.getContext().getResources().getString(R.string.notavailable));
            addressText.setTextColor(getContext().getColor(R.color.light_gray));
            addressText.setAllCaps(false);
        } else {
            // The four address lines are joined with no separator between them. City, province
            // abbreviation and postcode follow, each after ", ". A part sent as null counts as empty.
            addressText.setText(FleetCodeMapper.getOrEmpty(details.getSupplierAddrLine1()) + FleetCodeMapper.getOrEmpty(details.getSupplierAddrLine2())
                    + FleetCodeMapper.getOrEmpty(details.getSupplierAddrLine3()) +
                    FleetCodeMapper.getOrEmpty(details.getSupplierAddrLine4())
                    + ", " + FleetCodeMapper.getOrEmpty(details.getSupplierCityNm()) + ", " + FleetCodeMapper.getOrEmpty(details.getSupplierStProvAbbr()) + ", " + FleetCodeMapper.getOrEmpty(details.getSupplierPostcode()));
        }
    }

    /**
     * Fills the card, reference, invoice number and description, each with the same blank test and
     * gray fallback as the quantity.
     */
    public void showServiceRefChargeDesc() {
        //Card Text
        if (details.getSvcCardNo() != null && !details.getSvcCardNo().trim().equalsIgnoreCase("")) {
            // The card number goes through NetworkUtils.maskAllButLastSix before display; the
            // unmasked value is not set on any view here.
            serviceCardText.setText(NetworkUtils.maskAllButLastSix(details.getSvcCardNo()));
        } else {
            serviceCardText.setText(this.getContext().getResources().getString(R.string.notavailable));
            serviceCardText.setTextColor(getContext().getColor(R.color.light_gray));
            serviceCardText.setAllCaps(false);
        }
        //refno text
        if (details.getChrgSrcId() != null && !details.getChrgSrcId().trim().equalsIgnoreCase("")) {
            refNoText.setText(details.getChrgSrcId());
        } else {
            refNoText.setText(this.getContext().getResources().getString(R.string.notavailable));
            refNoText.setTextColor(getContext().getColor(R.color.light_gray));
            refNoText.setAllCaps(false);
        }
        //Invoice No
        if (details.getSupplierInvNo() != null && !details.getSupplierInvNo().trim().equalsIgnoreCase("")) {
            invoiceNoText.setText(details.getSupplierInvNo());
        } else {
            invoiceNoText.setText(this.getContext().getResources().getString(R.string.notavailable));
            invoiceNoText.setTextColor(getContext().getColor(R.color.light_gray));
            invoiceNoText.setAllCaps(false);
        }
        //Charge Description
        if (details.getChrgDesc() != null && !details.getChrgDesc().trim().equalsIgnoreCase("")) {
            chargeDescText.setText(details.getChrgDesc());
        } else {
            chargeDescText.setText(this.getContext().getResources().getString(R.string.notavailable));
            chargeDescText.setTextColor(getContext().getColor(R.color.light_gray));
            chargeDescText.setAllCaps(false);
        }
    }

    /**
     * Must run before either show method, since they write into these views without null checks.
     */
    public void bindViews(View view) {
        dateText = view.findViewById(R.id.invoice_view_more_tv_date);
        supplierText = view.findViewById(R.id.invoice_view_more_tv_supplier);
        addressText = view.findViewById(R.id.invoice_view_more_tv_address);
        serviceCardText = view.findViewById(R.id.invoice_view_more_tv_svc_card);
        refNoText = view.findViewById(R.id.invoice_view_more_tv_ref_no);
        invoiceNoText = view.findViewById(R.id.invoice_view_more_tv_inv_no);
        chargeDescText = view.findViewById(R.id.invoice_view_more_tv_chrg_desc);
        quantityText = view.findViewById(R.id.invoice_view_more_tv_quantity);
        chargeText = view.findViewById(R.id.invoice_view_more_tv_charge);
    }
}
