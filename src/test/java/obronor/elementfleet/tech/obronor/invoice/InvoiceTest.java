/*
 * Drives the invoice screens under Robolectric against JSON records held in Store. Each test signs
 * in as a driver and seeds one invoice and its charges, with ids made distinct by the person id.
 * It then walks from the invoice list into a report's detail, view-more and print screens. The
 * records returned by seedInvoice and seedCharge are read again after a submit, so the tests see
 * the review outcome (status text, approveInd, disputeReason) directly on them. The helpers
 * openInvoices and openReport must run after seeding, because they wait for rows that only seeded
 * data produce.
 */
package obronor.elementfleet.tech.obronor.invoice;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.webkit.WebView;

import com.elementfleet.obronor.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import obronor.elementfleet.tech.obronor.TestApp;
import obronor.elementfleet.tech.obronor.application.XFDApplication;
import obronor.elementfleet.tech.obronor.myinformation.AccountSession;
import stubserver.Store;

import static obronor.elementfleet.tech.obronor.myinformation.AccountSession.click;
import static obronor.elementfleet.tech.obronor.myinformation.AccountSession.shown;
import static obronor.elementfleet.tech.obronor.myinformation.AccountSession.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Invoices: the open and completed lists, review of one report, its charge details and print preview. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h1600dp")
public class InvoiceTest {

    /**
     * Inserts one invoice for psnId and returns the record that later assertions read. status
     * becomes the short review status text. Only "Approved" also gets a driver approval time, so
     * the completed-report tests pass "Approved" and the review tests pass "Open".
     */
    private static JSONObject seedInvoice(String psnId, String id, String status) throws Exception {
        // Nested vehicle details, stored below under the key vechicleDetails as spelled there; its
        // astId matches the invoice's own astId.
        JSONObject vehicle = new JSONObject().put("astId", "A1").put("unitNo", "U-9").put("modYr", "2022").put("prodLine", "Ford")
                .put("nmpl", "Escape").put("series", "SE").put("cliAstNo", "C1").put("vin", "VIN1").put("inSvcDt", "2022-01-01")
                .put("invyStaCd", "A");
        // invNo is "INV-" plus id, which is the text the detail row and the print preview are
        // checked for.
        return Store.insert("invoices", new JSONObject().put("psnId", psnId).put("invoiceRvwId", id).put("orgId", "77").put("astId", "A1")
                .put("bkdn", "1").put("invSmryDt", "2024-03-31 00:00:00").put("invNo", "INV-" + id).put("firstNm", "Pat").put("midNm", "")
                .put("lastNm", "Lee").put("cliAstNo", "C1").put("vehDesc", "2022 Ford Escape").put("networkStatus", "IN")
                .put("licPlateNo", "ABC123").put("driverApproveDt", status.equals("Approved") ? "2024-04-01 09:00:00" : "").put("reviewStatusCd", "O").put("managerLogin", "")
                .put("managerReviewDt", "").put("dialectCd", "1").put("reviewStatusCdShortDesc", status).put("unitNo", "U-9")
                .put("vechicleDetails", vehicle));
    }

    /**
     * Inserts one charge under invoiceRvwId with empty approveInd and disputeReason, which a
     * review submit fills in; tests that need a settled charge set approveInd to Y on the returned
     * record. amount is a plain decimal string that the screens show as dollars with two places,
     * so 40.5 appears as $40.50.
     */
    private static JSONObject seedCharge(String invoiceRvwId, String id, String supplier, String amount) throws Exception {
        return Store.insert("invoiceCharges", new JSONObject().put("invoiceRvwId", invoiceRvwId).put("chrgSrcId", id)
                .put("supplierNm", supplier).put("txnDt", "2024-03-10 08:00:00").put("chrgCd", "FL").put("chrgCdCtgy", "FUEL")
                .put("chrgDesc", "Unleaded").put("chrgQnty", "10").put("chrgAmt", amount).put("svcCardNo", "1234567890")
                .put("vehDesc", "2022 Ford Escape").put("supplierInvNo", "S-" + id).put("supplierAddrLine1", "1 Pump Rd")
                .put("supplierAddrLine2", "").put("supplierAddrLine3", "").put("supplierAddrLine4", "").put("supplierCityNm", "Chicago")
                .put("supplierStProvAbbr", "IL").put("supplierPostcode", "60601").put("approveInd", "").put("disputeReason", "")
                .put("billingRefId", ""));
    }

    /**
     * Opens the invoice screen from the More menu and returns only once the list has an adapter
     * and at least one laid-out row, so callers can use getChildAt(0) directly.
     */
    private static RecyclerView openInvoices(AccountSession s) throws Exception {
        s.openMore(R.string.more_fragment_invoice_titile);
        RecyclerView list = s.fragment(InvoiceListFragment.class).getView().findViewById(R.id.invoice_recycler_view);
        TestApp.waitUntil(() -> list.getAdapter() != null && list.getChildCount() > 0);
        return list;
    }

    /** Opens the first report and waits for its one charge row. */
    private static InvoiceDetailFragment openReport(AccountSession s) throws Exception {
        s.tapRow(openInvoices(s), 0);
        InvoiceDetailFragment detail = s.fragment(InvoiceDetailFragment.class);
        RecyclerView charges = detail.getView().findViewById(R.id.invoice_detail_recycler_view);
        // The wait is for exactly one row, so a report seeded with two charges would not satisfy
        // it; the two-charge test opens its report by hand instead.
        TestApp.waitUntil(() -> charges.getChildCount() == 1);
        return detail;
    }

    /**
     * Seeds an open report with two charges and disputes the second. Submitting a No without a
     * comment must be refused with nothing changed; adding a comment must then approve the report
     * and store the dispute on that charge.
     */
    @Test
    public void openReportIsReviewedWithACommentAndStaysApproved() throws Exception {
        AccountSession s = AccountSession.signIn("DRIVER");
        // The prefix plus the person id keeps this test's invoice apart from any other invoice in
        // the store.
        String id = "R" + s.psnId();
        JSONObject invoice = seedInvoice(s.psnId(), id, "Open");
        seedCharge(id, id + "-1", "Fuel Stop", "40.5");
        JSONObject disputed = seedCharge(id, id + "-2", "Car Wash", "12");
        RecyclerView list = openInvoices(s);
        // An open report is drawn with the card view; after approval the same row uses the
        // completed view instead.
        assertTrue(shown(list.getChildAt(0), R.id.invoice_list_item_cardview));
        s.tapRow(list, 0);

        InvoiceDetailFragment detail = s.fragment(InvoiceDetailFragment.class);
        RecyclerView charges = detail.getView().findViewById(R.id.invoice_detail_recycler_view);
        // Two rows because two charges were seeded. Row 0 carries the invoice number and the first
        // charge's code and amount, with 40.5 formatted as FL $40.50.
        TestApp.waitUntil(() -> charges.getChildCount() == 2);
        assertEquals("INV-" + id, text(charges.getChildAt(0), R.id.invoice_detail_inv_number));
        assertEquals("FL $40.50", text(charges.getChildAt(0), R.id.invoice_detail_tv_chrgCD_amonut));
        View second = charges.getChildAt(1);
        ((RadioButton) second.findViewById(R.id.invoice_detail_radio_no)).setChecked(true);
        // a No without a comment is refused: the reason shows and the report stays open to mend
        click(detail.getView(), R.id.invoice_detail_btn_submit);
        // The refusal arrives as a dialog; waiting for a non-empty message lets the submit's
        // handling finish before the text is compared.
        TestApp.waitUntil(() -> !AccountSession.lastDialogMessage().isEmpty());
        assertEquals(detail.getString(R.string.invoice_review_refused), AccountSession.lastDialogMessage());
        // The refused submit left the stored status unchanged.
        assertEquals("Open", invoice.optString("reviewStatusCdShortDesc"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ((EditText) second.findViewById(R.id.invoice_detail_edit_comments)).setText("Not my car");
        // Same radio choice, now with a comment, so this submit goes through.
        click(detail.getView(), R.id.invoice_detail_btn_submit);

        // The invoice is marked Approved even though one of its charges is disputed.
        TestApp.waitUntil(() -> invoice.optString("reviewStatusCdShortDesc").equals("Approved"));
        // The No and its comment land on the second charge's record as approveInd N and its
        // disputeReason.
        assertEquals("N", disputed.optString("approveInd"));
        assertEquals("Not my car", disputed.optString("disputeReason"));
        // Reopening the list reloads it, and the same invoice now shows the completed view rather
        // than the open card.
        RecyclerView again = openInvoices(s);
        assertTrue(shown(again.getChildAt(0), R.id.invoice_list_item_comp_view));
        assertFalse(shown(again.getChildAt(0), R.id.invoice_list_item_cardview));
    }

    /**
     * A No and its comment set on a row must survive the adapter binding that row again, and must
     * be what the submit sends.
     */
    @Test
    public void aNoWithItsCommentOutlastsTheRowBeingBoundAgain() throws Exception {
        AccountSession s = AccountSession.signIn("DRIVER");
        String id = "N" + s.psnId();
        JSONObject invoice = seedInvoice(s.psnId(), id, "Open");
        JSONObject disputed = seedCharge(id, id + "-1", "Car Wash", "12");
        InvoiceDetailFragment detail = openReport(s);
        RecyclerView charges = detail.getView().findViewById(R.id.invoice_detail_recycler_view);
        ((RadioButton) charges.getChildAt(0).findViewById(R.id.invoice_detail_radio_no)).setChecked(true);
        ((EditText) charges.getChildAt(0).findViewById(R.id.invoice_detail_edit_comments)).setText("Not my car");
        // the row scrolls out and back: it is bound again
        charges.getAdapter().notifyItemChanged(0);
        // Lets the rebind run before the radio state is read back.
        s.idle();
        // The view holder is looked up afresh, because after the rebind position 0 may be drawn by
        // a different item view.
        assertTrue(((RadioButton) charges.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.invoice_detail_radio_no)).isChecked());
        click(detail.getView(), R.id.invoice_detail_btn_submit);

        TestApp.waitUntil(() -> invoice.optString("reviewStatusCdShortDesc").equals("Approved"));
        assertEquals("N", disputed.optString("approveInd"));
        assertEquals("Not my car", disputed.optString("disputeReason"));
    }

    /**
     * Leaving the report while the review reply is still pending must remove the detail screen,
     * and the later reply must be handled without bringing it back.
     */
    @Test
    public void backBeforeTheReviewsReplyLeavesQuietly() throws Exception {
        AccountSession s = AccountSession.signIn("DRIVER");
        String id = "B" + s.psnId();
        JSONObject invoice = seedInvoice(s.psnId(), id, "Open");
        seedCharge(id, id + "-1", "Fuel Stop", "40.5");
        InvoiceDetailFragment detail = openReport(s);
        RecyclerView charges = detail.getView().findViewById(R.id.invoice_detail_recycler_view);
        boolean[] finished = new boolean[1];
        // Records when the queue has finished the submitReview request, so the test knows the
        // reply was processed after Back.
        XFDApplication.getInstance().getRequestQueue().addRequestFinishedListener(r -> finished[0] |= r.getUrl().endsWith("submitReview"));
        click(detail.getView(), R.id.invoice_detail_btn_submit);
        // the stand-in has the review, its reply waits on the main looper until Back is done
        for (int i = 0; i < 500 && !invoice.optString("reviewStatusCdShortDesc").equals("Approved"); i++) {
            // Polls up to 500 times at 20 ms, about ten seconds, for the store to mark the review
            // Approved. The loop stops early once it does, and Back is pressed either way.
            Thread.sleep(20);
        }
        // Back pops the detail screen while its reply is still waiting to be delivered.
        s.home.onBackPressed();
        TestApp.waitUntil(() -> finished[0]);
        // After the late reply, the detail fragment is no longer attached.
        assertFalse(detail.isAdded());
    }

    /**
     * A completed report has no submit button and shows each charge as Approved. Its view-more and
     * print screens are built from the same records.
     */
    @Test
    public void completedReportShowsChargeDetailsAndPrintPreview() throws Exception {
        AccountSession s = AccountSession.signIn("DRIVER");
        String id = "C" + s.psnId();
        seedInvoice(s.psnId(), id, "Approved");
        // approveInd Y is set on the returned record after the insert; this is what makes the row
        // read as Approved.
        seedCharge(id, id + "-1", "Fuel Stop", "40.5").put("approveInd", "Y");
        InvoiceDetailFragment detail = openReport(s);
        assertFalse(shown(detail.getView(), R.id.invoice_detail_btn_submit));
        RecyclerView charges = detail.getView().findViewById(R.id.invoice_detail_recycler_view);
        assertEquals("Approved", text(charges.getChildAt(0), R.id.invoice_tv_approved));

        click(charges.getChildAt(0), R.id.invoice_detail_btn_view_more);
        View more = s.fragment(InvoiceViewMoreFragment.class).getView();
        assertEquals("Fuel Stop", text(more, R.id.invoice_view_more_tv_supplier));
        // The card number 1234567890 is shown masked as XXXX567890, keeping its last six digits.
        assertEquals("XXXX567890", text(more, R.id.invoice_view_more_tv_svc_card));
        assertEquals("$40.50", text(more, R.id.invoice_view_more_tv_charge));
        // Back returns from view-more; idling lets the detail screen come back before its print
        // button is clicked.
        s.home.onBackPressed();
        s.idle();

        click(s.fragment(InvoiceDetailFragment.class).getView(), R.id.invoice_detail_btn_print);
        WebView preview = s.fragment(InvoicePrintFragment.class).getView().findViewById(R.id.invoice_print_webview);
        // The preview is HTML passed to loadDataWithBaseURL; it is checked for the invoice heading
        // and the supplier name.
        TestApp.waitUntil(() -> shadowOf(preview).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(preview).getLastLoadDataWithBaseURL().data.contains("Invoice INV-" + id));
        assertTrue(shadowOf(preview).getLastLoadDataWithBaseURL().data.contains("Fuel Stop"));
    }

    @Test
    public void unusedSupplierAddressLinesSentAsNullAreLeftOutOfTheAddress() throws Exception {
        AccountSession s = AccountSession.signIn("DRIVER");
        String id = "A" + s.psnId();
        seedInvoice(s.psnId(), id, "Approved");
        seedCharge(id, id + "-1", "Fuel Stop", "40.5").put("approveInd", "Y")
                .put("supplierAddrLine2", JSONObject.NULL).put("supplierAddrLine3", JSONObject.NULL).put("supplierAddrLine4", JSONObject.NULL);
        InvoiceDetailFragment detail = openReport(s);
        click(((RecyclerView) detail.getView().findViewById(R.id.invoice_detail_recycler_view)).getChildAt(0),
                R.id.invoice_detail_btn_view_more);
        assertEquals("1 Pump Rd, Chicago, IL, 60601", text(s.fragment(InvoiceViewMoreFragment.class).getView(), R.id.invoice_view_more_tv_address));
    }

    /**
     * Pressing print on the print screen before its preview reply is handled must not clear the
     * preview; the preview still loads afterwards.
     */
    @Test
    public void printTappedBeforeThePreviewArrivesKeepsThePreviewOnScreen() throws Exception {
        AccountSession s = AccountSession.signIn("DRIVER");
        String id = "P" + s.psnId();
        seedInvoice(s.psnId(), id, "Approved");
        seedCharge(id, id + "-1", "Fuel Stop", "40.5").put("approveInd", "Y");
        click(openReport(s).getView(), R.id.invoice_detail_btn_print);
        // the print screen opens and asks for its preview; print is tapped before the reply is let through
        s.home.getSupportFragmentManager().executePendingTransactions();
        // The print screen is read straight from the fragment frame, right after that transaction.
        View print = s.home.getSupportFragmentManager().findFragmentById(R.id.activity_base_frame_for_fragments).getView();
        click(print, R.id.invoice_print_btn_print);
        WebView preview = print.findViewById(R.id.invoice_print_webview);
        TestApp.waitUntil(() -> shadowOf(preview).getLastLoadDataWithBaseURL() != null);
        assertTrue(shadowOf(preview).getLastLoadDataWithBaseURL().data.contains("Invoice INV-" + id));
    }
}
