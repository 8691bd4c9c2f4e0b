/*
 * Checks the recall tab of the first of two vehicles. Recalls seeded by VIN must appear only for
 * that vehicle. The find-dealers button opens the find-services fragment with Recall as its
 * argument. The vin in each recall row must match vehicle(), which builds it as VIN plus the unit
 * number.
 */
package obronor.elementfleet.tech.obronor.vehicle;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.elementfleet.obronor.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import obronor.elementfleet.tech.obronor.TestApp;
import obronor.elementfleet.tech.obronor.findservices.detail.FindServicesFragment;
import obronor.elementfleet.tech.obronor.home.BaseActivity;
import obronor.elementfleet.tech.obronor.vehicle.recall.RecallFragment;
import stubserver.Store;

import static obronor.elementfleet.tech.obronor.vehicle.VehicleTestSupport.*;
import static org.junit.Assert.assertEquals;

/** The recall tab: the vehicle's open recalls and the way to a dealer. */
@RunWith(RobolectricTestRunner.class)
public class RecallTest {

    @After
    public void tearDown() {
        restoreSpinners();
    }

    @Test
    public void theSelectedVehiclesRecallsAreListedAndDealersFound() throws Exception {
        // The recall counts 2 and 1 match the rows inserted below: VINU100 twice and VINU200 once.
        // Neither vehicle has a maintenance program.
        seed("FA", vehicle("U100", "FORD", "F150", "2021", "ABC123", false, 2, 0),
                vehicle("U200", "TOYOTA", "CAMRY", "2020", "XYZ789", false, 1, 0));
        Store.insert("recalls", new JSONObject().put("vin", "VINU100").put("recallNumber", "21V-001")
                .put("recallCommentText", "Airbag inflator may rupture").put("recallLogDate", "2021-06-01 00:00:00.0"));
        Store.insert("recalls", new JSONObject().put("vin", "VINU100").put("recallNumber", "22V-014")
                .put("recallCommentText", "Rear camera image may not display").put("recallLogDate", "2022-02-10 00:00:00.0"));
        Store.insert("recalls", new JSONObject().put("vin", "VINU200").put("recallNumber", "20V-777")
                .put("recallCommentText", "Fuel pump may fail").put("recallLogDate", "2020-09-01 00:00:00.0"));

        // No card is tapped, so the first card, U100, stays selected and its recalls are the ones
        // listed.
        BaseActivity home = openVehicles(2);
        // Without maintenance, the recall page sits at position 4, after Insurance.
        View page = openTab(home, 4, RecallFragment.class).getView();
        RecyclerView list = page.findViewById(R.id.fragment_recall_recallDetails_recyclerview);
        // A header row, then the first vehicle's two recalls (not the other vehicle's).
        TestApp.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);

        page.findViewById(R.id.btn_find_dealers).performClick();
        // The fragment is found by the tag find in the support fragment manager; its FindService
        // argument carries Recall as the reason for the search.
        TestApp.waitUntil(() -> home.getSupportFragmentManager().findFragmentByTag("find") instanceof FindServicesFragment);
        assertEquals("Recall", home.getSupportFragmentManager().findFragmentByTag("find").getArguments().getString("FindService"));
    }
}
