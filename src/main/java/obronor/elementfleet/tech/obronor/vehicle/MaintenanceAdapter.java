/*
 * Feeds a RecyclerView of preventive-maintenance orders drawn from two JSON arrays, scheduled
 * orders first and then unscheduled ones, one card per order. Binding runs createHolder, then
 * bindHolder, populateItem and setupActions. populateItem fills the dates, the status color and a
 * nested line-item list. setupActions wires the buttons according to the order's status code and
 * whether it has an appointment. Button handlers open follow-up fragments through the shared
 * FragmentManager, usually after telling the NotificationListener, and the "not yet done" path
 * posts a removal request built by buildAcknowledgementBody and buildHeaders.
 */
package obronor.elementfleet.tech.obronor.vehicle;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.transition.ChangeBounds;
import android.transition.TransitionManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elementfleet.obronor.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import obronor.elementfleet.tech.obronor.bookappointment.BookAppointmentConfirmationFragment;
import obronor.elementfleet.tech.obronor.findservices.detail.FindServicesFragment;
import obronor.elementfleet.tech.obronor.home.BaseActivity;
import obronor.elementfleet.tech.obronor.home.NotificationListener;
import obronor.elementfleet.tech.obronor.network.ResponseCallback;
import obronor.elementfleet.tech.obronor.utilities.AesIvCipher;
import obronor.elementfleet.tech.obronor.utilities.AesKeyCipher;
import obronor.elementfleet.tech.obronor.utilities.ProgressDialogHelper;
import obronor.elementfleet.tech.obronor.utilities.RequestHelper;
import obronor.elementfleet.tech.obronor.vehicle.maintenance.PmAcknowledgementFragment;

public class MaintenanceAdapter extends RecyclerView.Adapter<MaintenanceAdapter.MaintenanceViewHolder> {

    /**
     * Parses the source dates, which must begin in two-digit month, two-digit day, four-digit year
     * form; one instance is shared by every row and reused on each bind.
     */
    SimpleDateFormat shortDateFormat = new SimpleDateFormat("MM/dd/yyyy");
    /**
     * Produces the displayed text, a short month name followed by the day and year, from a date
     * that shortDateFormat has parsed.
     */
    SimpleDateFormat longDateFormat = new SimpleDateFormat("MMM dd, yyyy");

    private Context context;
    /**
     * Rows 0 to scheduledOrders.length() - 1 come from this array. Both arrays must be non-null
     * because getItemCount and populateItem call length() on them.
     */
    private JSONArray scheduledOrders;
    private JSONArray unscheduledOrders;
    /**
     * Receives the outgoing bundle before the find-service and acknowledgement navigations add
     * their fragments.
     */
    private NotificationListener homeListener;
    /**
     * Unboxed in bindHolder, so it must not be null; false hides every row's button container.
     */
    private Boolean showActions;
    /**
     * Used to add each follow-up fragment into the activity's shared fragment container.
     */
    private FragmentManager fragmentManager;
    /**
     * These key strings go into the appointment bundle as written, so editing one changes the key
     * the confirmation fragment receives.
     */
    private String rescheduleKey = "isRechedule";
    private String fromHomeKey = "fromHome";
    private String appointmentIdKey = "appointmentId";
    private String homeFragmentKey = "isHomeFragment";
    private String notScheduledKey = "notscheduled";

    /**
     * Only assigns the arguments to fields, so the adapter reads the caller's arrays directly on
     * every bind.
     */
    public MaintenanceAdapter(Context con, FragmentManager fm, NotificationListener l, JSONArray sOrders, JSONArray usOrders, Boolean sa) {
        context = con;
        scheduledOrders = sOrders;
        unscheduledOrders = usOrders;
        fragmentManager = fm;
        homeListener = l;
        showActions = sa;
    }

    @Override
    public MaintenanceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(final MaintenanceViewHolder holder, int position) {
        bindHolder(holder, position);
    }

    @Override
    public int getItemCount() {
        // Both arrays share one index space; for example, 3 scheduled and 2 unscheduled orders
        // give 5 rows.
        return scheduledOrders.length() + unscheduledOrders.length();
    }

    /**
     * Holds the views of one order card, looked up once per inflated layout so bind calls need not
     * search the view tree again.
     */
    public class MaintenanceViewHolder extends RecyclerView.ViewHolder {
        private TextView refNumberText;
        private TextView label1Text;
        private TextView label2Text;
        private TextView label3Text;
        private TextView value1Text;
        private TextView value2Text;
        private TextView appointmentText;
        private Button findServiceButton;
        private RecyclerView componentList;
        private ImageButton collapseButton;
        private LinearLayout detailsPanel;
        private Button workCompletedButton;
        private LinearLayout buttonContainer;
        private LinearLayout statusBar;
        private Button notYetDoneButton;
        private Button editWorkButton;

        MaintenanceViewHolder(View v) {
            super(v);
            refNumberText = (TextView) v.findViewById(R.id.maintenance_recycler_refNumber_textView_ci);
            label1Text = (TextView) v.findViewById(R.id.cr_label_one);
            label2Text = (TextView) v.findViewById(R.id.cr_label_two);
            label3Text = (TextView) v.findViewById(R.id.cr_label_three);
            value1Text = (TextView) v.findViewById(R.id.cr_text_one);
            value2Text = (TextView) v.findViewById(R.id.cr_text_two);
            appointmentText = (TextView) v.findViewById(R.id.cr_text_view);
            findServiceButton = (Button) v.findViewById(R.id.maintenance_Recycler_findServiceButton_button);
            componentList = (RecyclerView) v.findViewById(R.id.maintenance_Recycler_currentComponentDetails_recyclerView);
            collapseButton = (ImageButton) v.findViewById(R.id.collapseCRButton);
            detailsPanel = (LinearLayout) v.findViewById(R.id.crDetailsPanel);
            workCompletedButton = (Button) v.findViewById(R.id.maintenance_recycler_workCompletedButton_button);
            buttonContainer = (LinearLayout) v.findViewById(R.id.button_cr_container_layout);
            statusBar = (LinearLayout) v.findViewById(R.id.cr_status_bar);
            notYetDoneButton = (Button) v.findViewById(R.id.maintenance_recycler_notYetDoneButton_button);
            editWorkButton = (Button) v.findViewById(R.id.maintenance_recycler_editWorkButton_button);
        }
    }

    /**
     * Inflates the card without attaching it, since RecyclerView attaches the view itself.
     * viewType is ignored, so every row uses the same layout.
     */
    public MaintenanceViewHolder createHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.maintenance_gridview_list_layout, parent, false);

        return new MaintenanceViewHolder(v);
    }

    /**
     * Sets the visibility of the button container and the detail panel, installs the
     * expand/collapse toggle, and then fills the card content.
     */
    public void bindHolder(final MaintenanceViewHolder holder, int position) {
        if(!showActions) {
            holder.buttonContainer.setVisibility(View.GONE);
        }
        // The first row starts expanded with the minimize icon when actions are shown; other rows
        // keep whatever panel state their view already has.
        if(position == 0 && showActions) {
            holder.detailsPanel.setVisibility(View.VISIBLE);
            holder.collapseButton.setBackgroundResource(R.drawable.ic_minimize);
        }
        // Each click flips the details panel between GONE and VISIBLE and swaps the icon to match,
        // animating bounds over 125 ms.
        holder.collapseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ChangeBounds transition = new ChangeBounds();
                transition.setDuration(125);
                if(View.GONE == holder.detailsPanel.getVisibility()) {
                    holder.detailsPanel.setVisibility(View.VISIBLE);
                    holder.collapseButton.setBackgroundResource(R.drawable.ic_minimize);
                } else {
                    holder.detailsPanel.setVisibility(View.GONE);
                    holder.collapseButton.setBackgroundResource(R.drawable.ic_expand);
                }
                TransitionManager.beginDelayedTransition(holder.detailsPanel, transition);
            }
        });
        populateItem(holder, position);
    }

    /**
     * Builds parallel label and value lists, then writes them into the fixed TextViews in order,
     * so the number of values decides which slots are filled. With an appointment there are three
     * labels and two values: label1/value1 get the appointment date, label2/value2 get the due or
     * performed date, and label3 gets the status text. Without one there are two labels and one
     * value, so label2 takes the status and label3 and value2 are hidden.
     */
    private void populateItem(final MaintenanceViewHolder holder, int position) {
        try {
            List<String> labelArray = new ArrayList<>();
            List<String> valueArray = new ArrayList<>();
            List<TextView> vTfList = new ArrayList<>();
            List<TextView> lTfList = new ArrayList<>();
            JSONObject order;
            vTfList.add(holder.value1Text);
            vTfList.add(holder.value2Text);
            lTfList.add(holder.label1Text);
            lTfList.add(holder.label2Text);
            lTfList.add(holder.label3Text);
            // Positions past the scheduled orders index into the unscheduled ones
            if(position < scheduledOrders.length()) {
                order = scheduledOrders.getJSONObject(position);
            } else {
                // For example, with 3 scheduled orders, position 4 becomes index 1 of the
                // unscheduled array.
                position = position - scheduledOrders.length();
                order = unscheduledOrders.getJSONObject(position);
            }
            Calendar cal;
            // Compared against the string form of orderAppointment, so any value other than
            // "null", in any letter case, counts as an appointment.
            String maintenanceIdMes = "null";

            if (!maintenanceIdMes.equalsIgnoreCase(order.getString("orderAppointment"))) {
                labelArray.add(context.getResources().getString(R.string.vehicle_pm_appointment_date));
                cal = Calendar.getInstance(Locale.getDefault());
                // Only the first ten characters are parsed, so a timestamp with a trailing time
                // still reads as month/day/year.
                Date actual = shortDateFormat.parse(order.getJSONObject("orderAppointment").getString("appointmentDate").substring(0, 10));
                cal.setTime(actual);
                valueArray.add(longDateFormat.format(actual));
                // A booked appointment shows the tappable appointment text in place of the
                // find-service button.
                holder.appointmentText.setVisibility(View.VISIBLE);
                holder.findServiceButton.setVisibility(View.GONE);
            } else {
                holder.appointmentText.setVisibility(View.GONE);
                holder.label3Text.setVisibility(View.GONE);
                holder.value2Text.setVisibility(View.GONE);
            }

            String date;
            int color;
            // Status code MA shows a green bar with the performed date taken from
            // acknowledgedDate; any other code shows the warning color with dueDate.
            if ("MA".equalsIgnoreCase(order.getString("maintenanceStatusCode"))) {
                color = R.color.green;
                labelArray.add(context.getResources().getString(R.string.vehicle_pm_performed_date));
                labelArray.add(context.getResources().getString(R.string.vehicle_pm_performed_status));
                // optString yields an empty string when the key is absent, which makes the parse
                // below throw ParseException and ends binding for this row.
                date = order.optString("acknowledgedDate");
            } else {
                color = R.color.warning_color;
                labelArray.add(context.getResources().getString(R.string.vehicle_pm_due_date));
                labelArray.add(context.getResources().getString(R.string.vehicle_pm_due_status));
                date = order.optString("dueDate");
            }
            holder.statusBar.setBackgroundResource(color);
            holder.refNumberText.setText(order.getString("maintenanceOrderNumber"));
            cal = Calendar.getInstance(Locale.getDefault());
            Date actual = shortDateFormat.parse(date);
            cal.setTime(actual);
            valueArray.add(longDateFormat.format(actual));
            for (int i = 0; i < valueArray.size(); i++) {
                lTfList.get(i).setText(labelArray.get(i));
                vTfList.get(i).setText(valueArray.get(i));
                lTfList.get(i).setVisibility(View.VISIBLE);
                vTfList.get(i).setVisibility(View.VISIBLE);
            }
            // The label slot just after the last value gets the status text, colored to match the
            // bar; Context.getColor needs API level 23 or later.
            lTfList.get(valueArray.size()).setText(labelArray.get(valueArray.size()));
            lTfList.get(valueArray.size()).setTextColor(context.getColor(color));
            lTfList.get(valueArray.size()).setVisibility(View.VISIBLE);
            // Each bind creates a fresh LineItemAdapter and vertical layout manager, so the nested
            // list always shows the current order's lineItems.
            final JSONArray lineItems = order.getJSONArray("lineItems");
            LineItemAdapter adapter = new LineItemAdapter(lineItems);
            LinearLayoutManager layoutManager = new LinearLayoutManager(context);
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            holder.componentList.setLayoutManager(layoutManager);
            holder.componentList.setAdapter(adapter);
            holder.componentList.setVisibility(View.VISIBLE);
            // Runs last, so its button visibility settings override the find-service visibility
            // set above.
            setupActions(holder, order);
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Attaches click handlers built from the order's data and decides which action buttons show.
     * Code MD gets find-service and work-completed; every other code, MA included, gets edit and
     * not-yet-done. Each handler captures the order from the bind that created it.
     */
    private void setupActions(MaintenanceViewHolder holder, final JSONObject order) throws JSONException {
        if (!"null".equalsIgnoreCase(order.getString("orderAppointment"))) {
            // Read once at bind time and captured by the click handler below.
            final String appointmentId = order.getJSONObject("orderAppointment").getString("appointmentId");
            holder.appointmentText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Opens the appointment confirmation screen on top of the current one; add
                    // keeps the underlying fragment, and the back stack entry lets Back return to
                    // it.
                    BookAppointmentConfirmationFragment bookAppointmentConfirmationFragment = new BookAppointmentConfirmationFragment();
                    Bundle appointmentBundle = new Bundle();
                    appointmentBundle.putString(fromHomeKey, "yes");
                    appointmentBundle.putString(rescheduleKey, notScheduledKey);
                    appointmentBundle.putString(appointmentIdKey, appointmentId);
                    appointmentBundle.putBoolean(homeFragmentKey, false);
                    bookAppointmentConfirmationFragment.setArguments(appointmentBundle);
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.add(R.id.activity_base_frame_for_fragments, bookAppointmentConfirmationFragment);
                    fragmentTransaction.addToBackStack((String) null);
                    fragmentTransaction.commit();
                }
            });
        }

        if ("MD".equalsIgnoreCase(order.getString("maintenanceStatusCode"))) {
            final JSONArray lineItems = order.getJSONArray("lineItems");
            final String maintenanceOrderNumber = order.getString("maintenanceOrderNumber");
            holder.findServiceButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Sets a static flag shared by all FindServicesFragment instances before this
                    // one is created.
                    FindServicesFragment.initialLoad = true;
                    Fragment findServiceFragment = new FindServicesFragment(true);
                    Bundle findServicebundle = new Bundle();
                    findServicebundle.putBoolean("fromPreventiveMaintenance", true);
                    // The unit number comes from shared preferences and is empty when none was
                    // saved.
                    findServicebundle.putString("selectedVehicleUnitNumber", context.getSharedPreferences("com.element.xceleratedrivers.sharedprefs", Context.MODE_PRIVATE).getString("selectedVehicleUnitNumber", ""));
                    // Line items travel as JSON text because the bundle carries strings, not
                    // JSONArray objects.
                    findServicebundle.putString("serviceItems", lineItems.toString());
                    findServicebundle.putString("maintenanceOrderNumber", maintenanceOrderNumber);
                    findServicebundle.putString("FindService", "MaintanceTab");
                    // The listener receives the same bundle that the fragment is given as
                    // arguments on the next line.
                    homeListener.openScreen(findServicebundle);
                    findServiceFragment.setArguments(findServicebundle);
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragmentTransaction.add(R.id.activity_base_frame_for_fragments, findServiceFragment);
                    fragmentTransaction.addToBackStack((String) null);
                    fragmentTransaction.commit();
                }
            });

            holder.workCompletedButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Same navigation as the edit button below: the order goes to the listener as
                    // JSON text in the bundle, and the fragment is added without arguments.
                    PmAcknowledgementFragment pmAck = new PmAcknowledgementFragment(context);
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("fromPreventiveMaintenance", true);
                    bundle.putString("selectedVehicleUnitNumber", context.getSharedPreferences("com.element.xceleratedrivers.sharedprefs", Context.MODE_PRIVATE).getString("selectedVehicleUnitNumber", ""));
                    bundle.putString("pmDetailFragment", order.toString());
                    homeListener.openScreen(bundle);
                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    ft.add(R.id.activity_base_frame_for_fragments, pmAck);
                    ft.addToBackStack((String) null);
                    ft.commit();
                }
            });
            // Find service shows only when the order has no appointment.
            holder.findServiceButton.setVisibility("null".equalsIgnoreCase(order.getString("orderAppointment")) ? View.VISIBLE : View.GONE);
            holder.workCompletedButton.setVisibility(View.VISIBLE);
            holder.notYetDoneButton.setVisibility(View.GONE);
            holder.editWorkButton.setVisibility(View.GONE);
        } else {
            holder.editWorkButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PmAcknowledgementFragment pmAck = new PmAcknowledgementFragment(context);
                    Bundle bundle = new Bundle();
                    bundle.putBoolean("fromPreventiveMaintenance", true);
                    bundle.putString("selectedVehicleUnitNumber", context.getSharedPreferences("com.element.xceleratedrivers.sharedprefs", Context.MODE_PRIVATE).getString("selectedVehicleUnitNumber", ""));
                    bundle.putString("pmDetailFragment", order.toString());
                    homeListener.openScreen(bundle);
                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    ft.add(R.id.activity_base_frame_for_fragments, pmAck);
                    // Like the other navigations, this transaction is added to the back stack.
                    ft.addToBackStack((String) null);
                    ft.commit();
                }
            });

            holder.notYetDoneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Asks for confirmation before posting the removal request.
                    final AlertDialog.Builder unDoneAlertDialog = new AlertDialog.Builder(context, R.style.MyDialogTheme);

                    unDoneAlertDialog.setTitle(context.getResources().getString(R.string.vehicle_pm_undone_title));
                    unDoneAlertDialog.setMessage(context.getResources().getString(R.string.vehicle_pm_undone_message));

                    unDoneAlertDialog.setNegativeButton(context.getResources().getString(R.string.vehicle_pm_undone_cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });

                    unDoneAlertDialog.setPositiveButton(context.getResources().getString(R.string.vehicle_pm_undone_yes), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, int which) {
                            removeAcknowledgement(order);
                            dialog.cancel();
                        }
                    });

                    // Not cancelable, so the dialog closes only through its two buttons.
                    unDoneAlertDialog.setCancelable(false);
                    final AlertDialog showAlertDialog = unDoneAlertDialog.create();
                    showAlertDialog.show();
                    // The button styling comes after show() because AlertDialog creates its
                    // buttons only when shown, and getButton returns null before that.
                    LinearLayout.LayoutParams btnParam = new LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    btnParam.setMargins(5,20,5,0);
                    showAlertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(ContextCompat.getColor(context, R.color.text_color_blue));
                    showAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(context, R.color.text_color_blue));
                    showAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setLayoutParams(btnParam);
                    showAlertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setLayoutParams(btnParam);
                    showAlertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setPadding(20, 0,20, 0);
                    showAlertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setPadding(20, 0,20, 0);
                }
            });
            holder.workCompletedButton.setVisibility(View.GONE);
            holder.findServiceButton.setVisibility(View.GONE);
            holder.notYetDoneButton.setVisibility(View.VISIBLE);
            holder.editWorkButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Posts the order's id for acknowledgement removal. On success the activity switches to the
     * home navigation item; on either failure callback the shared progress dialog is dismissed.
     * The context must be a BaseActivity for the success cast to work.
     */
    private void removeAcknowledgement(JSONObject order) {
        String url = "https://api.service.example/v2.0/service/data/preventive/removePMAcknowledgement";
        RequestHelper rq = new RequestHelper(context);
        try {
            // If maintenanceOrderId is missing or not an integer, getInt throws and no request is
            // sent.
            rq.requestJsonObject(1, url, buildAcknowledgementBody(order.getInt("maintenanceOrderId")), buildHeaders(), new ResponseCallback() {
                @Override
                public void onSuccess(String response) {
                    ((BaseActivity) context).selectNavigationItem(R.id.action_home);
                }

                @Override
                public void onErrorResponse(String response) {
                    ProgressDialogHelper.getInstance().dismiss();
                }

                @Override
                public void onBadResponse() {
                    ProgressDialogHelper.getInstance().dismiss();
                }
            });
        } catch (JSONException e) {
        }
    }

    /**
     * Wraps the id as {"pmAcknowledgement": {"spinMaintenanceOrderNumber": id}}; for example, id
     * 42 gives an outer object whose nested object holds 42.
     */
    private JSONObject buildAcknowledgementBody(int maintenanceId) throws JSONException {
        JSONObject mainObj = new JSONObject();
        JSONObject nestedObj = new JSONObject();
        nestedObj.put("spinMaintenanceOrderNumber", maintenanceId);
        mainObj.put("pmAcknowledgement", nestedObj);
        return mainObj;
    }

    /**
     * Returns a JSON content type plus user, token, corporate-code and device headers. The stored
     * credentials are read under encrypted preference keys and decrypted before use. Any exception
     * stops filling the map, so the caller gets only the headers added before the failure.
     */
    private HashMap<String, String> buildHeaders() {
        HashMap<String, String> headerMap = new HashMap<>();
        headerMap.put("Content-Type", "application/json");
        try {
            // Stored credentials are encrypted; the cipher used depends on the API level
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                headerMap.put("X-USER", AesIvCipher.decryptString("", context.getSharedPreferences("com.element.xceleratedrivers.sharedprefs", Context.MODE_PRIVATE).getString(AesIvCipher.encryptString("", "login"),"login")));
                headerMap.put("X-AUTH-LT", AesIvCipher.decryptString("", context.getSharedPreferences("com.element.xceleratedrivers.sharedprefs", Context.MODE_PRIVATE).getString(AesIvCipher.encryptString("", "ltToken"),"ltToken")));
                headerMap.put("X-AUTH-ST", AesIvCipher.decryptString("", context.getSharedPreferences("com.element.xceleratedrivers.sharedprefs", Context.MODE_PRIVATE).getString(AesIvCipher.encryptString("", "stToken"),"stToken")));
            }else {
                headerMap.put("X-USER", AesKeyCipher.decryptString("AES", context.getSharedPreferences("com.element.xceleratedrivers.sharedprefs", Context.MODE_PRIVATE).getString(AesKeyCipher.encryptString("AES", "login"), "login")));
                headerMap.put("X-AUTH-LT", AesKeyCipher.decryptString("AES", context.getSharedPreferences("com.element.xceleratedrivers.sharedprefs", Context.MODE_PRIVATE).getString(AesKeyCipher.encryptString("AES", "ltToken"), "ltToken")));
                headerMap.put("X-AUTH-ST", AesKeyCipher.decryptString("AES", context.getSharedPreferences("com.element.xceleratedrivers.sharedprefs", Context.MODE_PRIVATE).getString(AesKeyCipher.encryptString("AES", "stToken"), "stToken")));
            }

            // The corporate code is stored unencrypted and falls back to the literal "corpCode".
            headerMap.put("X-CORPCD", context.getSharedPreferences("com.element.xceleratedrivers.sharedprefs", Context.MODE_PRIVATE).getString("corpCode", "corpCode"));
            headerMap.put("X-DEVICETYPE", "ANDROID");
        } catch (Exception e) {
            Log.d("DecryptionEx:", e.toString());
        }

        return headerMap;
    }

    @Override
    public long getItemId(int position) {
        return super.getItemId(position);
    }
}
