/*
 * Robolectric tests of delivery confirmation reached by tapping a home notification. Each test
 * seeds vehicles through VehicleTestSupport, and openFromNotification inserts a deliveryInfoList
 * notification for U300, signs in, taps the first notification row and waits until the delivery
 * screen shows the expected number of vehicle cards. The tests then work the date field and
 * confirm button, checking what reached the deliveries table in Store. restoreSpinners from
 * VehicleTestSupport runs after every test.
 */
package obronor.elementfleet.tech.obronor.vehicle;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.elementfleet.obronor.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import obronor.elementfleet.tech.obronor.TestApp;
import obronor.elementfleet.tech.obronor.home.BaseActivity;
import obronor.elementfleet.tech.obronor.home.HomeFragment;
import stubserver.Store;

import static obronor.elementfleet.tech.obronor.vehicle.VehicleTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** Delivery confirmation, from its home notification: the chosen delivery date goes to the server. */
@RunWith(RobolectricTestRunner.class)
public class DeliveryConfirmTest {

    @After
    public void tearDown() {
        restoreSpinners();
    }

    /**
     * Signs in with U300's delivery notification on home, taps it, and waits for the delivery
     * screen with the given number of vehicle cards.
     */
    private static BaseActivity openFromNotification(int cardCount) throws Exception {
        // One notification for PSN_ID in the deliveryInfoList module, carrying a single ORDERED
        // item for unit U300.
        Store.insert("notifications", new JSONObject().put("psnId", PSN_ID).put("module", "deliveryInfoList").put("order", 1)
                .put("count", 1).put("vehicleDeliveryInfo", array(new JSONObject().put("astId", "AU300").put("status", "ORDERED")
                        .put("unitNo", "U300"))));
        BaseActivity home = signIn();
        RecyclerView rows = home.findViewById(R.id.fragment_home_recyclerview_notifications);
        TestApp.waitUntil(() -> rows != null && rows.getChildCount() > 0);
        rows.getChildAt(0).findViewById(R.id.rowview_notifications_layout).performClick();

        // The screen counts as ready only when the confirm button exists and the vehicle pager
        // holds exactly cardCount pages; callers pass 0 when their only vehicle already has a
        // delivery date.
        TestApp.waitUntil(() -> {
            ClickableViewPager cards = home.findViewById(R.id.fragment_vehicle_viewpager_vehicles);
            return home.findViewById(R.id.btnconfirm) != null && cards.getAdapter() != null && cards.getAdapter().getCount() == cardCount;
        });
        return home;
    }

    @Test
    public void theDeliveryDateIsConfirmedFromTheNotification() throws Exception {
        // U100 is seeded as well, but only the ORDERED U300 is expected as a card, so
        // openFromNotification waits for one page.
        seed("FA", vehicle("U100", "FORD", "F150", "2021", "ABC123", false, 0, 0),
                vehicle("U300", "TOYOTA", "CAMRY", "2026", " ", false, 0, 0).put("status", "ORDERED")
                        .put("dlrAsnNo", "D-9").put("dealerDlvDate", "01/01/2020"));
        BaseActivity home = openFromNotification(1);
        View page = home.findViewById(R.id.edtpickupdate).getRootView();
        page.findViewById(R.id.edtpickupdate).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months are zero-based, so (2024, 2, 5) is 5 March 2024, shown as "3/5/2024"
        // and expected on the server as "20240305".
        picker.updateDate(2024, 2, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.waitUntil(() -> text(page, R.id.edtpickupdate).equals("3/5/2024"));
        page.findViewById(R.id.btnconfirm).performClick();

        // The confirmation must arrive as one deliveries record with the unit, the dealer
        // assignment number seeded as dlrAsnNo and the chosen date.
        TestApp.waitUntil(() -> Store.table("deliveries").size() == 1);
        JSONObject sent = Store.table("deliveries").get(0);
        assertEquals("U300", sent.getString("unitNo"));
        assertEquals("D-9", sent.getString("dlrAsgnNo"));
        assertEquals("20240305", sent.getString("dealerDate"));
        // A dialog newer than the picker with an OK button follows the confirmation; pressing OK
        // must bring HomeFragment back into the main frame.
        TestApp.waitUntil(() -> ShadowDialog.getLatestDialog() != picker && ShadowDialog.getLatestDialog().findViewById(R.id.btnok) != null);
        ShadowDialog.getLatestDialog().findViewById(R.id.btnok).performClick();
        TestApp.waitUntil(() -> home.getSupportFragmentManager().findFragmentById(R.id.activity_base_frame_for_fragments) instanceof HomeFragment);
    }

    @Test
    public void aDeliveryWithoutADateIsRefusedAndNotConfirmed() throws Exception {
        seed("FA", vehicle("U300", "TOYOTA", "CAMRY", "2026", " ", false, 0, 0).put("status", "ORDERED")
                .put("dlrAsnNo", "D-9").put("dealerDlvDate", "01/01/2020"));
        BaseActivity home = openFromNotification(1);
        home.findViewById(R.id.btnconfirm).performClick();
        // Waits until the latest dialog has closed or turned out to be the success dialog, then
        // requires that it is not the success dialog.
        TestApp.waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing() || ShadowDialog.getLatestDialog().findViewById(R.id.btnok) != null);
        assertEquals(null, ShadowDialog.getLatestDialog().findViewById(R.id.btnok));
    }

    @Test
    public void withNoVehicleLeftToConfirmTheDateFieldOpensNoPicker() throws Exception {
        // deliveredOn is set, so the delivery screen shows no cards, and tapping the date field
        // must not open a DatePickerDialog.
        seed("FA", vehicle("U300", "TOYOTA", "CAMRY", "2026", " ", false, 0, 0).put("status", "ORDERED")
                .put("dlrAsnNo", "D-9").put("dealerDlvDate", "01/01/2020").put("deliveredOn", "20240305"));
        BaseActivity home = openFromNotification(0);
        home.findViewById(R.id.edtpickupdate).performClick();
        assertFalse(ShadowDialog.getLatestDialog() instanceof DatePickerDialog);
    }
}
