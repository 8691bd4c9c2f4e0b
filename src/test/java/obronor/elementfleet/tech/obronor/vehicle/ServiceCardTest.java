/*
 * Exercises service cards under Robolectric with stub tables in Store, in two places: the card tab
 * of the vehicle screen, and the standalone card list that pages through one card per vehicle. The
 * list is shown by signing in and replacing the home fragment with ServiceCardFragment2. Card
 * pages are found among that fragment's children by their "pos" argument. Tests check the card
 * details shown, the lost/stolen report with its on-device reason check, PIN retrieval, and a
 * client policy that hides both actions.
 */
package obronor.elementfleet.tech.obronor.vehicle;

import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.RadioButton;

import com.elementfleet.obronor.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import obronor.elementfleet.tech.obronor.TestApp;
import obronor.elementfleet.tech.obronor.home.BaseActivity;
import obronor.elementfleet.tech.obronor.servicecard.ReplaceCardFragment;
import obronor.elementfleet.tech.obronor.servicecard.RetrievePinFragment;
import obronor.elementfleet.tech.obronor.servicecard.ServiceCardFragment2;
import obronor.elementfleet.tech.obronor.vehicle.servicecard.ServiceCardFragment;
import stubserver.Store;

import static obronor.elementfleet.tech.obronor.vehicle.VehicleTestSupport.*;
import static org.junit.Assert.assertEquals;

/** Service cards: the vehicle's card tab, and the card list with lost/stolen and PIN retrieval. */
@RunWith(RobolectricTestRunner.class)
public class ServiceCardTest {

    @After
    public void tearDown() {
        // Runs after every test so whatever restoreSpinners puts back is in place before the next
        // test starts.
        restoreSpinners();
    }

    @Test
    public void theServiceCardTabShowsTheVehiclesCard() throws Exception {
        seed("FA", vehicle("U100", "FORD", "F150", "2021", "ABC123", false, 0, 0));
        Store.insert("serviceCards", serviceCard("U100", "1234567890123456", "4321"));
        BaseActivity home = openVehicles(1);
        // Opens tab index 2 and waits for the card status, so the card has loaded before the other
        // fields are read.
        View page = openTab(home, 2, ServiceCardFragment.class).getView();
        TestApp.waitUntil(() -> text(page, R.id.tv_cardStatus).equals("ACTIVE"));
        // The sixteen-digit card number is not shown in full; the tab shows the short form
        // asserted here.
        assertEquals("1234-6", text(page, R.id.tv_cardNo));
        // The company name and fleet account text are not passed in here; they come from the
        // serviceCard helper.
        assertEquals("Acme Fleet", text(page, R.id.tv_companyName));
        assertEquals("Fleet account ending 9876", text(page, R.id.tv_fleetAccountNo));
    }

    @Test
    public void aLostCardIsReportedAndItsPinRetrieved() throws Exception {
        seed("FA", vehicle("U100", "FORD", "F150", "2021", "ABC123", false, 0, 0),
                vehicle("U200", "TOYOTA", "CAMRY", "2020", "XYZ789", false, 0, 0));
        Store.insert("serviceCards", serviceCard("U100", "1234567890123456", "4321"));
        Store.insert("serviceCards", serviceCard("U200", "9999888877776666", "8765"));
        // The card list is not one of the vehicle tabs, so the test signs in and swaps the list
        // fragment in directly.
        BaseActivity home = signIn();
        ServiceCardFragment2 cards = new ServiceCardFragment2();
        home.replaceFragment(cards);
        // Waits for the pager to have one page per seeded card, two here.
        TestApp.waitUntil(() -> {
            ViewPager pager = home.findViewById(R.id.rv_servicecard);
            return pager != null && pager.getAdapter() != null && pager.getAdapter().getCount() == 2;
        });
        Fragment first = cardPage(cards, 0);
        View page = first.getView();
        // The page title is year, make and model of the first vehicle.
        assertEquals("2021 FORD F150", text(page, R.id.tv_carname));

        page.findViewById(R.id.btn_lost_card).performClick();
        TestApp.waitUntil(() -> page.findViewById(R.id.replace_card_submit) != null);
        // The harmless mistake: no reason chosen, so nothing is reported.
        page.findViewById(R.id.replace_card_submit).performClick();
        assertEquals(View.VISIBLE, page.findViewById(R.id.replace_card_reason_error).getVisibility());
        // Without a reason the error shows and no cardReplacements row is written.
        assertEquals(0, Store.table("cardReplacements").size());
        ((RadioButton) page.findViewById(R.id.replace_card_stolen)).setChecked(true);
        page.findViewById(R.id.replace_card_submit).performClick();
        TestApp.waitUntil(() -> page.findViewById(R.id.linear_success_msg).getVisibility() == View.VISIBLE);
        // The report changes the first card's status, nested under serviceCard, to "REPORTED
        // STOLEN".
        assertEquals("REPORTED STOLEN", Store.table("serviceCards").get(0).getJSONObject("serviceCard").getString("serviceCardStatusDesc"));
        // The replace-card form leaves the page's child container after success, and only then is
        // the PIN button used.
        TestApp.waitUntil(() -> !(first.getChildFragmentManager().findFragmentById(R.id.fragment_replace_card) instanceof ReplaceCardFragment));

        page.findViewById(R.id.btn_retrive_pin).performClick();
        TestApp.waitUntil(() -> first.getChildFragmentManager().findFragmentById(R.id.servicecard_framelayout) instanceof RetrievePinFragment);
        // The PIN shown is the third value given to the serviceCard helper for U100.
        assertEquals("4321", text(page, R.id.retrieve_pin_value));
    }

    @Test
    public void theClientsPolicyCanHideLostStolenAndPinRetrieval() throws Exception {
        seed("FA", vehicle("U100", "FORD", "F150", "2021", "ABC123", false, 0, 0));
        Store.insert("serviceCards", serviceCard("U100", "1234567890123456", "4321"));
        // The policy is tied to PSN_ID. Its flags are "1" and "true" strings, and with them both
        // card actions are hidden.
        Store.insert("serviceCardPolicies", new JSONObject().put("personID", PSN_ID).put("policyApplyFlag", "true")
                .put("defaultPolicyFlag", "true").put("instructionPolicy", "1").put("hideRetrievePinPolicy", "1")
                .put("hideLostStolenPolicy", "1"));
        BaseActivity home = signIn();
        ServiceCardFragment2 cards = new ServiceCardFragment2();
        home.replaceFragment(cards);
        View page = cardPage(cards, 0).getView();
        assertEquals(View.GONE, page.findViewById(R.id.btn_lost_card).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.btn_retrive_pin).getVisibility());
    }

    @Test
    public void aCardWithoutDefaultPinShowsTheVehiclesStatus() throws Exception {
        seed("FA", vehicle("U100", "FORD", "F150", "2021", "ABC123", false, 0, 0));
        Store.insert("serviceCards", serviceCard("U100", "1234567890123456", "4321"));
        BaseActivity home = signIn();
        ServiceCardFragment2 cards = new ServiceCardFragment2();
        home.replaceFragment(cards);
        View page = cardPage(cards, 0).getView();
        // The list page shows the status as "Active", where the vehicle tab showed "ACTIVE".
        assertEquals("Active", text(page, R.id.tv_status));
    }

    private static Fragment cardPage(ServiceCardFragment2 host, int position) throws Exception {
        Fragment[] found = new Fragment[1];
        // Polls the list's child fragments for a card page with a created view and the matching
        // "pos" argument. Each CardDetailFragment must carry arguments for this lookup.
        TestApp.waitUntil(() -> {
            for (Fragment f : host.getChildFragmentManager().getFragments()) {
                if (f instanceof ServiceCardFragment2.CardDetailFragment && f.getView() != null
                        && f.getArguments().getInt("pos") == position) {
                    found[0] = f;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }
}
