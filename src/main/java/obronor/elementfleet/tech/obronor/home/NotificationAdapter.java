/*
 * Feeds a RecyclerView of home screen notifications and picks one of four row layouts for each
 * item from its type and, for PM items, from the label of the first appointment. getItemViewType
 * chooses the view type, onCreateViewHolder inflates the matching holder, and onBindViewHolder
 * fills it, so all three must agree on which holder class an item gets. A tap on a row calls
 * navigateTo, which selects a navigation item on the hosting BaseActivity and puts a fragment into
 * the base frame. Delete buttons report back through the NotificationListener. The list passed in
 * is kept by reference and is read again on every call.
 */
package obronor.elementfleet.tech.obronor.home;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elementfleet.obronor.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import obronor.elementfleet.tech.obronor.DeliveryConfirmFragment;
import obronor.elementfleet.tech.obronor.addtrip.TripLogsFragment;
import obronor.elementfleet.tech.obronor.bookappointment.BookAppointmentConfirmationFragment;
import obronor.elementfleet.tech.obronor.data.FeedbackFragment;
import obronor.elementfleet.tech.obronor.document.DocumentFragment;
import obronor.elementfleet.tech.obronor.invoice.InvoiceListFragment;
import obronor.elementfleet.tech.obronor.myinformation.MyInfoFragment;
import obronor.elementfleet.tech.obronor.utilities.AppConstants;
import obronor.elementfleet.tech.obronor.utilities.DialogHelper;
import obronor.elementfleet.tech.obronor.vehicle.VehicleFragment;

public class NotificationAdapter extends RecyclerView.Adapter {

    private Context context;
    private ArrayList<Notification2> notifications;
    private FragmentManager fragmentManager;
    private NotificationListener listener;

    /**
     * Static, so every adapter shares it. Only a tap on an assetRegistrationDetails row sets it to
     * true, and nothing in this class sets it back.
     */
    public static boolean assetRegistrationOpened = false; // To check whether Asset registration page is open or not

    /**
     * Argument keys and values for BookAppointmentConfirmationFragment, used by both the PM and
     * the ad hoc appointment rows.
     */
    private String notScheduledValue = "notscheduled";
    private String rescheduleKey = "isRechedule";
    private String fromHomeKey = "fromHome";
    private String appointmentIdKey = "appointmentId";
    private String isHomeFragmentKey = "isHomeFragment";

    /**
     * An anchor with an empty href, closed right after the view label, makes Html.fromHtml style
     * that label as a link. The click itself is handled by the listener set on the whole text
     * view.
     */
    private String linkOpenTag = "<a href=''>";

    NotificationAdapter(Context context, ArrayList<Notification2> notifications, FragmentManager supportFragmentManager,
                        NotificationListener listener ) {
        this.context = context;
        this.notifications =  notifications;
        this.fragmentManager = supportFragmentManager;
        this.listener = listener;
    }

    @Override
    public int getItemViewType(int position) {

        Notification2 notification = notifications.get(position);
        List<AccountInfo> aptList; 

        // View type 0 is a plain row, 1 a PM list, 2 an ad hoc PM list and 3 a delivery or missing
        // info row. Any type not listed falls to the library default of 0, so invoiceResponse and
        // assetRegistrationDetails rows get the plain layout.
        switch (notification.getType() != null ? notification.getType() : "default") {

            case "vehicleOrder":
            case "vehicle":
            case "driverMVR":
            case "tripTracker":
            case "feedback":
            case "documentHome":
            case "driver":
            case "recallNotification":
            case "mileage":
                return 0;

            case "pMForHome":
                aptList = notification.getAppointments();
                // A PM item is treated as ad hoc only when its first appointment has the ADHOC
                // label, in any case. A null or empty list keeps view type 1.
                if( aptList != null && !aptList.isEmpty() && aptList.get(0).getLabel().equalsIgnoreCase("ADHOC") )
                    return 2;
                else
                    return 1;

            case "missingInfoUnitList":
            case "deliveryInfoList" :
                // These two types share the delivery layout but are still bound through
                // NotificationViewHolder.
                return 3;

            default:
                return super.getItemViewType(position);
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        Notification2 notification = notifications.get(position);
        List<AccountInfo> aptList = notification.getAppointments();
        // This applies the same first-appointment ADHOC test as getItemViewType, so each item
        // given view type 2 is bound as an AdhocViewHolder. Every other item goes to
        // bindNotificationHolder, which casts the holder by type.
        if (aptList != null && !aptList.isEmpty() && aptList.get(0).getLabel().equalsIgnoreCase("ADHOC"))
            bindAdhocHolder(viewHolder, notification);
        else
            bindNotificationHolder(viewHolder, notification);
    }

    private void bindAdhocHolder(RecyclerView.ViewHolder viewHolder, final Notification2 notification) {

        // This is reached only with a non-empty appointment list. setMessage and
        // addAppointmentRows both depend on that, because neither checks for null.
        AdhocViewHolder aHolder = (AdhocViewHolder) viewHolder;

        aHolder.setMessage(notification);
        aHolder.addAppointmentRows(notification.getAppointments());
    }

    private void bindNotificationHolder(RecyclerView.ViewHolder viewHolder, final Notification2 notification) {

        // Map Notification adapter events based on type of notification
        Spanned sp = Html.fromHtml(notification.getDescription());

        // The type is compared with case ignored. pMForHome casts the holder to PmViewHolder, and
        // every other type casts it to NotificationViewHolder.
        if (notification.getType().equalsIgnoreCase("pMForHome")) {

            PmViewHolder holder = (PmViewHolder) viewHolder;

            // add data to holder
            holder.descriptionView.setText(notification.getDescription() == null ? "Unable To fetch Description" : sp);
            // The date shown comes from the parsed notification timestamp, which is an empty
            // string when no timestamp was set.
            holder.timeView.setText(notification.getDisplayDate() == null ? "Unable to fetch Date" : notification.getDisplayDate());

            holder.titleView.setText(notification.getStatus() == null ? "Unknown" : notification.getStatus());

            holder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    navigateTo(notification.getType());
                }
            });

            // The PM icon is set here because PmViewHolder has no delete view and is not passed
            // through applyNotificationIcon.
            holder.iconView.setImageResource(R.drawable.notification_ic_pm);

            // The container is cleared before rows are added, so a recycled holder drops rows
            // from its earlier binding.
            holder.addAppointmentRows(notification.getAppointments());

        } else if (notification.getType().equalsIgnoreCase("assetRegistrationDetails")) { // Make onClick event based on Notification type
            NotificationViewHolder holder = (NotificationViewHolder) viewHolder;
            holder.descriptionView.setText(notification.getDescription() == null ?
                    "Unable To fetch Description" : sp);

            // Get saved date from preferences
            SharedPreferences sharedPreferences = context.getSharedPreferences("com.element.xceleratedrivers.sharedprefs",
                    Context.MODE_PRIVATE);
            // For asset registration, the time shown is the date saved in preferences, not the
            // notification timestamp. formatDate reads it as yyyy-MM-dd, and a value that does not
            // parse shows as the current date.
            String loggedDate = sharedPreferences.getString("date", null);
            String formattedDate = formatDate(loggedDate);

            holder.timeView.setText(formattedDate);
            holder.titleView.setText(notification.getStatus() == null ? "Unknown" : notification.getStatus());

            holder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    navigateTo(notification.getType());
                }
            });

            // This also resets the delete button, which the asset registration layout may hold
            // from an earlier binding.
            applyNotificationIcon(holder, notification);
        }
        else {// Make onClick event based on Notification type
            NotificationViewHolder holder = (NotificationViewHolder) viewHolder;
            holder.descriptionView.setText(notification.getDescription() == null ?
                 "Unable To fetch Description" : sp);
           holder.timeView.setText(notification.getDisplayDate() == null ? "Unable to fetch Date" : notification.getDisplayDate());
            holder.titleView.setText(notification.getStatus() == null ? "Unknown" : notification.getStatus());

            holder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    navigateTo(notification.getType());
                }
            });

            applyNotificationIcon(holder, notification);
        }
    }

    private void applyNotificationIcon(NotificationViewHolder holder, Notification2 notification) {

        // Holders are recycled, so the delete button and its listener are cleared before each
        // binding; otherwise a row reusing a trip tracker holder would keep that button. The null
        // check covers layouts in which findViewById finds no delete view.
        if (holder.deleteView != null) {
            holder.deleteView.setVisibility(View.GONE);
            holder.deleteView.setOnClickListener(null);
        }

        switch (notification.getType() != null ? (notification.getType()) : "default") {
            case "vehicle":
                holder.iconView.setImageResource(R.drawable.notification_ic_vehicle);
                break;

            case "vehicleOrder":
                holder.iconView.setImageResource(R.drawable.notification_ic_vehicle);
                break;

            case "driverMVR":
                holder.iconView.setImageResource(R.drawable.notification_ic_driver);
                break;

            case "tripTracker":
                holder.iconView.setImageResource(R.drawable.notification_ic_trip);
                // The delete button is made visible here; it is hidden above for every other type.
                holder.deleteView.setVisibility(View.VISIBLE);
                holder.deleteView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A trip tracker row is dismissed at once, with no confirmation dialog.
                        listener.openSection("tripTracker");
                    }
                });
                break;

            case "feedback":
                holder.iconView.setImageResource(R.drawable.notification_ic_feedback);

                holder.deleteView.setVisibility(View.VISIBLE);
                holder.deleteView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Feedback and recall rows first show a confirmation dialog. openSection
                        // is called only from the click listener handed to that dialog.
                        DialogHelper.showConfirmDialog(context, "", context.getResources().getString(R.string.notification_delete_msg), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                listener.openSection("feedback");
                            }
                        });
                    }
                });

                break;

            case "documentHome":
                holder.iconView.setImageResource(R.drawable.notification_ic_document);
                break;

            case "driver":
                holder.iconView.setImageResource(R.drawable.notification_ic_driver);
                break;

            case "recallNotification":
                holder.iconView.setImageResource(R.drawable.notification_ic_recall);

                holder.deleteView.setVisibility(View.VISIBLE);
                holder.deleteView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        DialogHelper.showConfirmDialog(context, "", context.getResources().getString(R.string.notification_delete_msg), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                listener.openSection("recallNotification");
                            }
                        });
                    }
                });

                break;

            case "invoiceResponse":
                holder.iconView.setImageResource(R.drawable.notification_ic_invoice);
                break;

            case "pMForHome":
                holder.iconView.setImageResource(R.drawable.notification_ic_pm);
                break;

            case "mileage":
                holder.iconView.setImageResource(R.drawable.notification_ic_mileage);
                break;

            case "missingInfoUnitList":
                holder.iconView.setImageResource(R.drawable.ic_launcher22);
                // tint the icon white
                DrawableCompat.setTint(holder.iconView.getDrawable(), ContextCompat.getColor(context, android.R.color.white));
                break;
            case "deliveryInfoList":
                holder.iconView.setImageResource(R.drawable.notification_ic_vehicle);
                break;
            case "assetRegistrationDetails":
                holder.iconView.setImageResource(R.drawable.notification_ic_vehicle);
                break;
            default:
                holder.iconView.setImageResource(R.drawable.notification_ic_driver);

        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        int viewId;
        View listItem;

        // Each type from getItemViewType maps to its own layout. Types 0 and 3 both use
        // NotificationViewHolder, so the delivery layout must contain the same view ids as the
        // plain one.
        switch (viewType) {
            case 0 :
                viewId = R.layout.rowview_notifications;
                listItem = LayoutInflater.from(viewGroup.getContext()).inflate(viewId, viewGroup, false);
                return  new NotificationViewHolder(listItem);

            case 1 :
                viewId = R.layout.rowview_notifications_pm;
                listItem = LayoutInflater.from(viewGroup.getContext()).inflate(viewId, viewGroup, false);
                return new PmViewHolder(listItem);

            case 2: // PM ADHOC
                viewId = R.layout.rowview_notifications_adhoc;
                listItem = LayoutInflater.from(viewGroup.getContext()).inflate(viewId, viewGroup, false);
                return new AdhocViewHolder(listItem);

            case 3 :
                viewId = R.layout.rowview_notifications_delivery;
                listItem = LayoutInflater.from(viewGroup.getContext()).inflate(viewId, viewGroup, false);
                return  new NotificationViewHolder(listItem);

            default:
                // getItemViewType returns only 0 to 3, so this branch is not reached for items of
                // this adapter.
                return null;
        }
    }

    @Override
    public int getItemCount() {
        return notifications.size();
    }


    // List item view holder for normal and delivery notifications
    class NotificationViewHolder extends RecyclerView.ViewHolder {

        private TextView titleView;
        private TextView descriptionView;
        private TextView timeView;
        private ImageView iconView;
        private ImageView deleteView;
        private RelativeLayout layout;
        private LinearLayout listLayout;

        NotificationViewHolder(View itemView) {
            super(itemView);

            // The views are looked up once, when the holder is created, and reused on every
            // binding.
            titleView = (TextView) itemView.findViewById(R.id.rowview_notifications_tv_title);
            descriptionView = (TextView) itemView.findViewById(R.id.rowview_notifications_tv_description);
            timeView = (TextView) itemView.findViewById(R.id.rowview_notifications_tv_time);
            iconView = (ImageView) itemView.findViewById(R.id.rowview_notifications_iv_image);
            listLayout = (LinearLayout) itemView.findViewById(R.id.ll_pm_normal_clist_layout);
            layout = (RelativeLayout) itemView.findViewById(R.id.rowview_notifications_layout);
            deleteView = (ImageView) itemView.findViewById(R.id.iv_delete_notification);

        }

    }

    class PmViewHolder extends RecyclerView.ViewHolder{

        private TextView titleView;
        private TextView descriptionView;
        private TextView timeView;
        private ImageView iconView;
        private RelativeLayout layout;
        private LinearLayout listLayout;


        PmViewHolder(View itemView) {
            super(itemView);

            titleView = (TextView) itemView.findViewById(R.id.rowview_notifications_tv_title);
            descriptionView = (TextView) itemView.findViewById(R.id.rowview_notifications_tv_description);
            timeView = (TextView) itemView.findViewById(R.id.rowview_notifications_tv_time);
            iconView = (ImageView) itemView.findViewById(R.id.rowview_notifications_iv_image);
            listLayout = (LinearLayout) itemView.findViewById(R.id.ll_pm_normal_clist_layout);
            layout = (RelativeLayout) itemView.findViewById(R.id.rowview_notifications_layout);
        }

        void addAppointmentRows(List<AccountInfo> list){

            listLayout.removeAllViews();
            // A PM notification with no appointment list leaves the container empty.
            if (list == null) {
                return;
            }
            for(final AccountInfo acct : list){

                // Each appointment inflates one row with 20 pixels of top padding. Its HTML
                // message joins the vehicle label, the appointment value, the maintenance text and
                // the appointment code, which is read as yyyy-MM-dd and shown as MMM dd, yyyy, and
                // ends with the linked view label.
                View row = LayoutInflater.from(context).inflate(R.layout.appointment_row, null, false);
                row.setPadding(0, 20, 0, 0);
                TextView msgView = (TextView) row.findViewById(R.id.appointment_row_tv_vehicle_maintenance_msg);
                msgView.setText(Html.fromHtml(context.getResources().getString(R.string.vehicle) + " " + acct.getValue() + " " + context.getResources().getString(R.string.schedule_maintenance_msg) + " " + formatDate(acct.getCode()) + ". " + linkOpenTag + context.getResources().getString(R.string.view) + "</a>"));
                msgView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        ((BaseActivity)context).selectNavigationItem(BaseActivity.mileageTabEnabled ? R.id.action_mileage : R.id.action_more);
                        BookAppointmentConfirmationFragment bookAppointmentConfirmationFragment = new BookAppointmentConfirmationFragment();
                        Bundle args = new Bundle();
                        args.putString(fromHomeKey, "yes");
                        args.putString(rescheduleKey, notScheduledValue);
                        args.putString(appointmentIdKey, acct.getUrl());
                        args.putBoolean(isHomeFragmentKey, false);
                        bookAppointmentConfirmationFragment.setArguments(args);
                        FragmentManager mFragmentManager = ((BaseActivity) context).getSupportFragmentManager();
                        FragmentTransaction mFragmentTransaction = mFragmentManager.beginTransaction();
                        List<Fragment> fragmentsList = mFragmentManager.getFragments();
                        // the home screen stays on the back stack behind the appointment details
                        for(Fragment frag:fragmentsList){
                            if(frag instanceof HomeFragment){
                                mFragmentTransaction.hide(frag);
                            }
                        }
                        // The fragment is added rather than used as a replacement, so the hidden
                        // HomeFragment instance stays alive and is shown again when this
                        // transaction is popped.
                        mFragmentTransaction.add(R.id.activity_base_frame_for_fragments, bookAppointmentConfirmationFragment);
                        mFragmentTransaction.addToBackStack((String) null);
                        mFragmentTransaction.commit();
                    }
                });
                listLayout.addView(row);
            }

        }
    }

    public class AdhocViewHolder extends RecyclerView.ViewHolder{

        private TextView messageView;
        private LinearLayout listLayout;

        AdhocViewHolder(View itemView) {
            super(itemView);
            messageView = (TextView) itemView.findViewById(R.id.tv_adhoc_notification_msg);
            listLayout = (LinearLayout) itemView.findViewById(R.id.ll_adhoclist_layout);
        }

        void addAppointmentRows(List<AccountInfo> list) {
            // This removes rows left from an earlier binding. Unlike the PM version it has no null
            // guard, so it depends on onBindViewHolder calling it only with a non-empty list.
            listLayout.removeAllViews();
            for (final AccountInfo acct : list) {

                View row = LayoutInflater.from(context).inflate(R.layout.appointment_row, null, false);
                TextView msgView = (TextView) row.findViewById(R.id.appointment_row_tv_vehicle_maintenance_msg);
                msgView.setText(Html.fromHtml(context.getResources().getString(R.string.vehicle) + " " + acct.getValue() + " " + context.getResources().getString(R.string.schedule_maintenance_msg) + " " + formatDate(acct.getCode()) + ". " + linkOpenTag + context.getResources().getString(R.string.view) + "</a>"));
                msgView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        ((BaseActivity)context).selectNavigationItem(R.id.action_find_services);

                        BookAppointmentConfirmationFragment bookAppointmentConfirmationFragment = new BookAppointmentConfirmationFragment();
                        Bundle args = new Bundle();
                        args.putString(fromHomeKey, "never");
                        args.putString(appointmentIdKey, acct.getUrl());
                        args.putBoolean(isHomeFragmentKey, false);
                        args.putString(rescheduleKey, notScheduledValue);

                        bookAppointmentConfirmationFragment.setArguments(args);
                        ((BaseActivity)context).replaceFragment(bookAppointmentConfirmationFragment);

                    }
                });

                listLayout.addView(row);
            }
        }

        void setMessage(Notification2 notification) {
            // The message puts the appointment count between two strings; a list of three
            // appointments puts 3 between them.
            messageView.setText(context.getResources().getString(R.string.you_have_msg) + " " + notification.getAppointments().size() + " " + context.getResources().getString(R.string.apt_schedule_msg));
        }
    }

    // date format in notifications list
    public String formatDate(String createdDate) {

        String date = "";
        String oldFormat = "yyyy-MM-dd";
        String newFormat = "MMM dd, yyyy";

        // This turns a yyyy-MM-dd string into MMM dd, yyyy form in the default locale. The
        // Calendar starts at the current time and only a successful parse replaces it, so text
        // that does not parse is logged and comes out as the current date.
        SimpleDateFormat oldSdf = new SimpleDateFormat(oldFormat, Locale.getDefault());
        Calendar c = Calendar.getInstance();
        try {
            c.setTime(oldSdf.parse(createdDate));
        } catch (ParseException e) {
            Log.d("ParseEx:", e.toString());
        }
        SimpleDateFormat newSdf = new SimpleDateFormat(newFormat, Locale.getDefault());
        date = newSdf.format(c.getTimeInMillis());

        return date;
    }

    private void navigateTo( String type ) {

        // type comes from Notification2.getType, which never returns null. Taps on vehicle,
        // driverMVR and any unlisted type do nothing.
        switch( type ) {
            case "vehicle":
                break;

            case "vehicleOrder":
                showVehicleOrderDialog();
                break;

            case "driverMVR":
                break;

            case "tripTracker":
                ((BaseActivity) context).selectNavigationItem(R.id.action_mileage);
                // The pending message must begin with an account id followed by a space, and the
                // text before the first space goes to TripLogsFragment; for a message of 42 trips
                // due the id is 42. When the message is empty, the tap only changes the tab.
                String notify_message = AppConstants.pendingMessage;
                if (!notify_message.equalsIgnoreCase("")) {
                    String acctId = notify_message.substring(0, notify_message.indexOf(' '));
                    TripLogsFragment tripLogsFragment = TripLogsFragment.newInstance(null, acctId, true);
                    fragmentManager.beginTransaction().replace(R.id.activity_base_frame_for_fragments, tripLogsFragment).commit();
                }
                break;

            case "feedback":
                ((BaseActivity) context).selectNavigationItem(R.id.action_more);

                Fragment feedback = new FeedbackFragment();
                Bundle bundle = new Bundle();
                // FeedbackFragment receives fromNotification as the string true, not as a boolean.
                bundle.putString("fromNotification", "true");
                feedback.setArguments(bundle);
                fragmentManager.beginTransaction().replace(R.id.activity_base_frame_for_fragments, feedback).commit();
                break;

            case "documentHome":
                ((BaseActivity) context).selectNavigationItem(R.id.action_more);

                DocumentFragment documentFragment = new DocumentFragment();
                fragmentManager.beginTransaction().replace(R.id.activity_base_frame_for_fragments, documentFragment).commit();
                break;

            case "driver":
                ((BaseActivity) context).selectNavigationItem(R.id.action_more);

                Fragment myInfoFragment = new MyInfoFragment();
                Bundle arg = new Bundle();
                // MyInfoFragment receives a toNavigate value: violation here, policy for
                // driverPolicyAck and mvr for driverTask.
                arg.putString("toNavigate", "violation");
                myInfoFragment.setArguments(arg);
                fragmentManager.beginTransaction().replace(R.id.activity_base_frame_for_fragments, myInfoFragment).commit();
                break;

            case "recallNotification":
                // The three VehicleFragment flags differ by source. Recall passes true, true,
                // false; PM passes true, false, false; missing info and asset registration pass
                // true, false, true.
                VehicleFragment vehicleFragment2 = new VehicleFragment(true, true, false);
                fragmentManager.beginTransaction().replace(R.id.activity_base_frame_for_fragments, vehicleFragment2).commit();
                break;

            case "pMForHome":
                VehicleFragment vehicleFragment = new VehicleFragment(true, false, false);
                fragmentManager.beginTransaction().replace(R.id.activity_base_frame_for_fragments, vehicleFragment).commit();
                break;

            case "invoiceResponse":
                ((BaseActivity) context).selectNavigationItem(R.id.action_more);

                InvoiceListFragment invoiceFragment = InvoiceListFragment.newInstance("", "");
                fragmentManager.beginTransaction().replace(R.id.activity_base_frame_for_fragments, invoiceFragment).commit();
                break;

            case "mileage":
                SharedPreferences preferences = context.getSharedPreferences("com.element.xceleratedrivers.sharedprefs", Context.MODE_PRIVATE);

                // The saved unit id is cleared and the selected position is set to -1 before the
                // mileage tab opens. apply updates the in-memory preferences at once and writes
                // them to disk in the background.
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("unitID", "");
                editor.putInt("selectedPosition", -1);
                editor.apply();

                ((BaseActivity) context).selectNavigationItem(R.id.action_mileage);
                break;

            case "driverPolicyAck":
                ((BaseActivity) context).selectNavigationItem(R.id.action_more);

                Fragment infoFragment = new MyInfoFragment();
                Bundle bundl = new Bundle();
                bundl.putString("toNavigate", "policy");
                infoFragment.setArguments(bundl);
                fragmentManager.beginTransaction().replace(R.id.activity_base_frame_for_fragments, infoFragment).commit();
                break;

            case "driverTask":
                ((BaseActivity) context).selectNavigationItem(R.id.action_more);

                Fragment mvrFragment = new MyInfoFragment();
                Bundle mvrBundle = new Bundle();
                mvrBundle.putString("toNavigate", "mvr");
                mvrFragment.setArguments(mvrBundle);
                fragmentManager.beginTransaction().replace(R.id.activity_base_frame_for_fragments, mvrFragment).commit();
                break;

            case "missingInfoUnitList":
                VehicleFragment vehicleFragment3 = new VehicleFragment(true, false, true);
                fragmentManager.beginTransaction().replace(R.id.activity_base_frame_for_fragments, vehicleFragment3).commit();
                break;
            case "deliveryInfoList":
                DeliveryConfirmFragment deliveryConfirmFragment = new DeliveryConfirmFragment();
                fragmentManager.beginTransaction().replace(R.id.activity_base_frame_for_fragments, deliveryConfirmFragment).commit();
                break;
            case "assetRegistrationDetails":
                VehicleFragment vehicleFragment4 = new VehicleFragment(true, false, true);
                fragmentManager.beginTransaction().replace(R.id.activity_base_frame_for_fragments, vehicleFragment4).commit();
                // The flag is set right after commit, and commit schedules the transaction rather
                // than running it immediately, so the fragment may not be shown yet when the flag
                // becomes true.
                assetRegistrationOpened = true;
                break;

            default:
        }
    }

    private void showVehicleOrderDialog() {

        // This is informational only; the OK handler is empty, so a tap on vehicleOrder leads to
        // no navigation.
        DialogHelper.showOneButtonDialog(context, context.getResources().getString(R.string.app_name), context.getString(R.string.home_dialog_vehicle_ordering), context.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton){}
        });
    }
}
