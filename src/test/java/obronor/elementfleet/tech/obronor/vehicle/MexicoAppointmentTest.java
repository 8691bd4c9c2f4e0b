/*
 * Walks a Mexico-corporation driver from the vehicle's appointment tab into the appointment
 * request activity. A submit without dates must send nothing. The test then fills the form and
 * picks a primary and an alternate day, each with a from hour and a to hour, and checks the single
 * stored request. Each picker helper needs its dialog opened first, and each removes that dialog
 * before the next one is looked up under the same tag.
 */
package obronor.elementfleet.tech.obronor.vehicle;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.widget.CheckBox;
import android.widget.EditText;

import com.elementfleet.obronor.R;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import obronor.elementfleet.tech.obronor.TestApp;
import obronor.elementfleet.tech.obronor.home.BaseActivity;
import obronor.elementfleet.tech.obronor.vehicle.mexico_appoinment.ClientInfomation_1;
import stubserver.Store;

import static obronor.elementfleet.tech.obronor.vehicle.VehicleTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Mexico: the vehicle's appointment tab opens the appointment request, with its date and time pickers. */
@RunWith(RobolectricTestRunner.class)
public class MexicoAppointmentTest {

    @After
    public void tearDown() {
        restoreSpinners();
    }

    /**
     * Calls the date listener directly instead of tapping the calendar. It then dismisses the
     * dialog and runs pending transactions, so the next lookup by the tag DatePickerDialog cannot
     * find this one again. The caller must click the date field first.
     */
    private static void pickDate(Activity activity, int year, int month, int day) throws Exception {
        TestApp.waitUntil(() -> activity.getFragmentManager().findFragmentByTag("DatePickerDialog") != null);
        DatePickerDialog picker = (DatePickerDialog) activity.getFragmentManager().findFragmentByTag("DatePickerDialog");
        picker.getOnDateSetListener().onDateSet(picker, year, month, day);
        picker.dismiss();
        activity.getFragmentManager().executePendingTransactions();
    }

    /**
     * Unlike pickDate, this helper clicks the field itself. It sets the hour with zero minutes and
     * seconds, so 9 gives 9:00 and 11 gives 11:00 in the submitted slot.
     */
    private static void pickTime(Activity activity, int field, int hour) throws Exception {
        activity.findViewById(field).performClick();
        TestApp.waitUntil(() -> activity.getFragmentManager().findFragmentByTag("TimePickerDialog") != null);
        TimePickerDialog picker = (TimePickerDialog) activity.getFragmentManager().findFragmentByTag("TimePickerDialog");
        picker.getOnTimeSetListener().onTimeSet(picker, hour, 0, 0);
        picker.dismiss();
        activity.getFragmentManager().executePendingTransactions();
    }

    @Test
    public void anAppointmentIsRequestedWithTwoTimeWindows() throws Exception {
        // One vehicle without maintenance or recalls; the mxContacts row keyed by unit U100
        // supplies the contact details the form fills in.
        seed("MX", vehicle("U100", "NISSAN", "VERSA", "2022", "MX-4411", false, 0, 0));
        Store.insert("mxContacts", new JSONObject().put("unitNo", "U100").put("firstName", "Dana").put("lastName", "Reyes")
                .put("emailId", "dana@example.com").put("phoneNumber", "5512345678").put("odometerReading", "12000"));
        BaseActivity home = openVehicles(1);
        // Mexico: Info, Registration and the appointment page.
        ViewPager tabs = home.findViewById(R.id.fragment_vehicle_viewpager_vehicle_children);
        // The adapter may be set after the cards appear, so its count is awaited before the title
        // at index 2 is read.
        TestApp.waitUntil(() -> tabs.getAdapter() != null && tabs.getAdapter().getCount() == 3);
        assertEquals(home.getString(R.string.appointment), tabs.getAdapter().getPageTitle(2).toString());
        // The request link starts a new activity, which TestApp.follow then returns.
        openTab(home, 2, AppointmentFragment.class).getView().findViewById(R.id.txt_reuqest_new_appoinment).performClick();

        Activity form = TestApp.follow(home);
        assertTrue(form instanceof ClientInfomation_1);
        EditText email = form.findViewById(R.id.edit_email);
        // The email is filled in from the contact row; waiting for it makes sure the form has
        // loaded before the invalid submit.
        TestApp.waitUntil(() -> email.getText().toString().equals("dana@example.com"));

        // The harmless mistake: submitting without the dates sends nothing.
        form.findViewById(R.id.fragment_feedback_btn_submit).performClick();
        TestApp.waitUntil(() -> true);
        assertEquals(0, Store.table("mxAppointments").size());

        ((EditText) form.findViewById(R.id.edi_odometer)).setText("12000");
        ((EditText) form.findViewById(R.id.edit_postal_code)).setText("06600");
        ((CheckBox) form.findViewById(R.id.chk_preventive_service)).setChecked(true);
        // For the primary slot, the desired date field opens the date dialog, and the after and
        // before fields take hours 9 and 11. The alternate slot repeats this for the following
        // day.
        form.findViewById(R.id.edi_desired_date).performClick();
        pickDate(form, 2027, 2, 10);
        pickTime(form, R.id.edi_after_date, 9);
        pickTime(form, R.id.edi_before_date, 11);
        form.findViewById(R.id.edi_alternate_date).performClick();
        pickDate(form, 2027, 2, 11);
        pickTime(form, R.id.edi_alternate_after_date, 9);
        pickTime(form, R.id.edi_alternate_before_date, 11);
        form.findViewById(R.id.fragment_feedback_btn_submit).performClick();

        // The submit is not checked at once; the test waits for exactly one stored appointment.
        TestApp.waitUntil(() -> Store.table("mxAppointments").size() == 1);
        JSONObject sent = Store.table("mxAppointments").get(0);
        // The unit and plate come from the vehicle row seeded above.
        assertEquals("U100", sent.getString("unitNu"));
        assertEquals("MX-4411", sent.getString("platenumber"));
        // The time slots travel Base64-encoded: "<weekday> 10, <month> 2027, 9:00 AM - 11:00 AM".
        String primary = new String(java.util.Base64.getDecoder().decode(
                sent.getJSONObject("mXAppointmentTimeSlot").getString("primaryDate")), "UTF-8");
        // Passing primary as the message shows the decoded slot if the assertion fails. The check
        // needs the day followed by a comma and the 9-to-11 window at the end.
        assertTrue(primary, primary.contains("10,") && primary.endsWith("9:00 AM - 11:00 AM"));
    }
}
