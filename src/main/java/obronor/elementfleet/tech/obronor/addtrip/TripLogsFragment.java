/*
 * Shows a driver's trips for one reporting period, split into a classified tab (type codes 2 and
 * 3) and an unclassified tab, with distance totals and swipe-to-classify. parseReports loads the
 * vehicles and reporting periods and selectMonth picks a period. showReport then uploads any trips
 * still stored in the local database through TripSyncTask and requests that period's trip log,
 * which parseTrips splits into the two lists. Trips whose upload fails become pending unclassified
 * entries merged into that list. The callbacks share the trip lists, displayedTrips, currentReport
 * and a request counter, so refreshTripList must run after any list changes.
 */
package obronor.elementfleet.tech.obronor.addtrip;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.elementfleet.obronor.R;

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

import obronor.elementfleet.tech.obronor.home.NotificationListener;
import obronor.elementfleet.tech.obronor.mileagereporting.fragments.mileage.MileageFragment;
import obronor.elementfleet.tech.obronor.mileagereporting.triptracking.TripSyncListener;
import obronor.elementfleet.tech.obronor.utilities.DialogHelper;

/**
 * One instance is the adapter's row listener, the month picker's callback and the sync task's
 * listener, so row taps, month choices and upload results all update the same trip lists below.
 */
public class TripLogsFragment extends Fragment
        implements TripLogAdapter.TripClickListener, MonthSelectionListener, TripSyncListener {

    /**
     * Argument keys for the bundle built in newInstance and read back in onCreate.
     */
    private final static String CURRENT_MONTH_YEAR = "currentMonthYear";
    private final static String MILEAGE_ALL_REPORT_MODEL_LIST = "mileageAllReportModelList";
    private FrameLayout mainLayout;
    private FrameLayout monthSelectionContainer;
    private RelativeLayout emptyDataLayout;
    private FloatingActionButton addTripButton;
    private RecyclerView tripRecycler;
    private LinearLayout summaryLayout;
    private RelativeLayout unclassifiedLayout;
    private RelativeLayout classifiedLayout;
    private TextView unclassifiedTabText;
    private TextView classifiedTabText;
    private android.view.View unclassifiedTabView;
    private android.view.View classifiedTabView;
    private TextView noTripsText;
    private TextView monthSelectionText;
    private RelativeLayout personalSummaryLayout;
    private RelativeLayout businessSummaryLayout;
    private RelativeLayout totalSummaryLayout;
    private ProgressBar personalProgress;
    private ProgressBar businessProgress;
    private ProgressBar totalProgress;
    private TextView personalText;
    private TextView businessText;
    private TextView totalText;
    /**
     * Shared by parseReports, which sets it to the current date while counting inserts, and
     * selectMonth, which sets it to the requested month; neither relies on its value from before.
     */
    Calendar calendar = Calendar.getInstance();
    /**
     * One MileageData per vehicle, re-sorted in parseReports so the vehicle with the most INSERT
     * periods comes first. The whole list is passed to the trip editor, and the first entry's
     * vehicle id is the one loadUnclassifiedTrips sends to the sync task.
     */
    private ArrayList<obronor.elementfleet.tech.obronor.mileagereporting.model.MileageData> reportList;
    /**
     * Reporting periods from parseReports, with all "current" periods before all "previous" ones;
     * this list goes to the month picker and selectMonth searches it in this order.
     */
    private ArrayList<TaxYearPeriod> reports = new ArrayList<>();
    /**
     * The list the adapter shows, and the one every click, delete and swipe position indexes into.
     * It refers to classifiedTrips, unclassifiedTrips or a filtered copy built by a summary
     * filter, so removing from it also removes from the list it refers to.
     */
    private ArrayList<Trip> displayedTrips = new ArrayList<>();
    private ArrayList<Trip> allTrips = new ArrayList<>();
    private ArrayList<Trip> classifiedTrips = new ArrayList<>();
    private ArrayList<Trip> unclassifiedTrips = new ArrayList<>();
    /**
     * Trips whose local upload failed, rebuilt by onUploadFailed and appended to the unclassified
     * list on every parseTrips; cleared when the local tables turn out empty.
     */
    private ArrayList<Trip> pendingTrips = new ArrayList<>();
    /**
     * Filled by parseReports; while it is empty openTripEditor returns at once, so adding and
     * editing do nothing until the report call has succeeded.
     */
    private ArrayList<TripRecord> vehicles = new ArrayList<>();
    private SQLiteDatabase database;
    private obronor.elementfleet.tech.obronor.database.DatabaseAccessor tripDao;
    /**
     * The last trip-track request body, kept so refresh can repeat the same query after the editor
     * closes.
     */
    private JSONObject lastTripTrackRequest;
    /**
     * True while the classified tab is shown; parseTrips uses it to pick displayedTrips, and the
     * three summary filters do nothing when it is false.
     */
    private boolean showClassified = true;
    /**
     * Set only by newInstance and cleared in onDetach; when true selectMonth opens the
     * unclassified tab and the mileage menu item goes back to MileageFragment.
     */
    private boolean showAllMonths = false;
    /**
     * Expected as yyyy-MM-dd; empty or null means no month was requested and selectMonth falls
     * back to the first report.
     */
    private String currentMonthYear;
    private String selectedMonthLabel;
    private NotificationListener navigationListener;
    private TaxYearPeriod currentReport;
    private DividerItemDecoration dividerDecoration;
    private TripHeaderDecoration monthHeaderDecoration;
    private SharedPreferences prefs;
    /**
     * Number of open requests; the progress dialog is shown when it rises from zero and dismissed
     * when it drops back to zero or below.
     */
    private int pendingRequests = 0;

    public TripLogsFragment() {
        // Required empty public constructor
    }

    /**
     * The month and vehicle list travel in the arguments, but showAllMonths is written straight
     * into the new instance's field.
     */
    public static TripLogsFragment newInstance(List<obronor.elementfleet.tech.obronor.mileagereporting.model.MileageData> mileageReportModelList, String currentMonthYear, Boolean showAllMonths) {
        TripLogsFragment fragment = new TripLogsFragment();
        Bundle args = new Bundle();
        args.putSerializable(MILEAGE_ALL_REPORT_MODEL_LIST, (ArrayList<obronor.elementfleet.tech.obronor.mileagereporting.model.MileageData>) mileageReportModelList);
        args.putString(CURRENT_MONTH_YEAR, currentMonthYear);
        fragment.showAllMonths = showAllMonths;
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // These preferences hold the encrypted psnID, login and ltToken values used by the request
        // builders, and the corpCode read by updateSummary and the upload error dialog.
        prefs = getContext().getSharedPreferences("com.element.xceleratedrivers.sharedprefs", android.content.Context.MODE_PRIVATE);

        if (getArguments() != null) {
            reportList = (ArrayList<obronor.elementfleet.tech.obronor.mileagereporting.model.MileageData>) getArguments().getSerializable(MILEAGE_ALL_REPORT_MODEL_LIST);
            currentMonthYear = getArguments().getString(CURRENT_MONTH_YEAR);
            // The database and DAO are only created when arguments exist, and
            // loadUnclassifiedTrips uses both, so the fragment must be made through newInstance.
            database = new obronor.elementfleet.tech.obronor.database.DatabaseHelper(getContext()).getWritableDatabase();
            tripDao = new obronor.elementfleet.tech.obronor.database.DatabaseAccessor(getContext().getContentResolver());
        }
    }

    @Override
    public void onViewCreated(android.view.View view, android.os.Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Without a connection no reports are fetched, so the lists stay empty and the add button
        // does nothing because vehicles is empty.
        if (obronor.elementfleet.tech.obronor.application.XFDApplication.getInstance().isNetworkConnected(getContext()))
            fetchTripLogs();

        // Turns a requested month in yyyy-MM-dd form into a "MMM yyyy" label; a parse failure is
        // only logged and leaves the label unset.
        if (!nullToEmpty(currentMonthYear).isEmpty()) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

            try {
                Date date = format.parse(currentMonthYear);
                selectedMonthLabel = new SimpleDateFormat("MMM yyyy", Locale.getDefault()).format(date);
                updateMonthLabel();
            } catch (Exception exe) {
                Log.d("", " Exception:" + exe.getLocalizedMessage());
            }
        }
        // Views are bound after the request is started; bindViews also builds an empty adapter and
        // resets the summary to zero.
        bindViews(view);
    }

    @Override
    public android.view.View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container,
                                          android.os.Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_trip_logs, container, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof NotificationListener) {
            navigationListener = (NotificationListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        navigationListener = null;
        // Clears the all-months mode so a later reattach behaves as a single-month view unless
        // newInstance sets it again.
        showAllMonths = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The title depends on currentMonthYear and showAllMonths, so it is re-sent each time the
        // fragment returns to the foreground.
        updateTitle();
    }

    @Override
    public void onCreateOptionsMenu(android.view.Menu menu, android.view.MenuInflater inflater) {
        inflater.inflate(R.menu.triplogsmenu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        FragmentManager mFManager = getFragmentManager();
        if (null != navigationListener &&
                item.getItemId() == R.id.action_mileagemenu) {
            navigationListener.updateState(getString(R.string.mileage_reporting_title), false);

            // Empties the whole back stack synchronously, so every fragment stacked above the base
            // screen, such as the trip editor or a month picker, is gone before the next step.
            while (mFManager.getBackStackEntryCount() != 0)
                mFManager.popBackStackImmediate();

            // MileageFragment replaces the base content only when no month was requested or all
            // months are shown; otherwise popping the back stack is the whole action.
            if (nullToEmpty(currentMonthYear).isEmpty() || showAllMonths) {
                MileageFragment fragment = new MileageFragment();
                FragmentTransaction fragmentTransaction = mFManager.beginTransaction();
                fragmentTransaction.setCustomAnimations(R.anim.left_in_flip_animation, R.anim.left_out_flip_animation);
                fragmentTransaction.replace(R.id.activity_base_frame_for_fragments, fragment);
                fragmentTransaction.commit();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // All three request types in this class use the "trip_logs" tag, so this cancels any
        // report, trip-track or update call still running.
        obronor.elementfleet.tech.obronor.application.XFDApplication.getInstance().cancelPendingRequests("trip_logs");
    }

    @Override
    public android.view.animation.Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        // With TripFlags.enabled the fragment gets a zero-duration empty animation, so its
        // transitions finish at once instead of playing.
        if (obronor.elementfleet.tech.obronor.addtrip.TripFlags.enabled) {
            android.view.animation.Animation a = new android.view.animation.Animation() {};
            a.setDuration(0);
            return a;
        } else {
            return super.onCreateAnimation(transit, enter, nextAnim);
        }
    }

    @Override
    public void onItemClick(android.view.View v, int position) {

        // The position indexes displayedTrips, the same list the adapter was built from; the
        // editor always receives a list, here with one trip.
        Trip currentTrip = displayedTrips.get(position);

        ArrayList<Trip> editTrips = new ArrayList<Trip>();
        editTrips.add(currentTrip);

        openTripEditor(editTrips);

    }

    @Override
    public void onDeleteClick(android.view.View v, final int position) {
        DialogHelper.showConfirmDialog(getContext(),
                "",
                getString(R.string.want_to_delete_trip),
                new android.content.DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(android.content.DialogInterface dialog, int which) {
                        dialog.cancel();
                        ArrayList<Trip> trips = new ArrayList<>();

                        if (which == dialog.BUTTON_POSITIVE) {
                            Trip trip = displayedTrips.get(position);

                            // Trips marked selected are the local pending trips built by
                            // onUploadFailed, whose label holds the local trip identifier; they
                            // are deleted from the local tables and from the in-memory lists
                            // without any server call.
                            if (trip.isSelected()) {
                                deleteTripData(trip.getLabel());
                                pendingTrips.remove(trip);
                                unclassifiedTrips.remove(position);
                                refreshTripList(true);
                            } else {
                                // Server trips are deleted by sending an update whose entries
                                // carry rowDelInd "1"; they leave the lists only after the server
                                // reports success in updateTrips.
                                trips.add(trip);
                                JSONObject updateRequest = buildTripUpdateBody(trips);
                                updateTrips(updateRequest, trips);
                            }
                        }
                    }
                });
    }

    @Override
    public void onMonthSelected(List<TaxYearPeriod> reports, int selectedPosition) {
        try {
            // Any chosen period goes through showReport with loadData true, so local trips are
            // synced before the new period's trips are fetched; an empty list or negative position
            // changes nothing.
            mainLayout.setClickable(false);
            monthSelectionContainer.setClickable(true);
            if (!reports.isEmpty() && selectedPosition >= 0) {
                TaxYearPeriod selectedReport = reports.get(selectedPosition);
                Boolean shouldSelectTab = true;
                showReport(selectedReport, shouldSelectTab);
            }
        } catch (Exception exe) {
            Log.d("", "Exception:" + exe.toString());
        }
    }

    private TripHeaderDecoration.HeaderCallback createMonthHeaderCallback(final ArrayList<Trip> trips) {
        return new TripHeaderDecoration.HeaderCallback() {
            @Override
            public boolean isHeaderPosition(int position) {
                // A header is drawn above the first row and wherever the formatted start date
                // differs from the row before. Example: dates A, A, B give headers at positions 0
                // and 2 only.
                if (position == 0) {
                    return true;
                } else {
                    return !(trips.get(position).getFormattedStartDate().equalsIgnoreCase(
                            trips.get(position - 1).getFormattedStartDate()));
                }
            }

            @Override
            public CharSequence getHeaderText(int position) {
                return trips.get(position).getFormattedStartDate();
            }
        };
    }

    private void bindViews(android.view.View view) {
        mainLayout = (FrameLayout) view.findViewById(R.id.trip_logs_main_layout);
        monthSelectionContainer = (FrameLayout) view.findViewById(R.id.trip_month_selection_framgnet_container);
        emptyDataLayout = (RelativeLayout) view.findViewById(R.id.trip_logs_empty_data_layout);
        addTripButton = (FloatingActionButton) view.findViewById(R.id.trip_logs_add_trip_fab);
        tripRecycler = (RecyclerView) view.findViewById(R.id.triplogrecycler);
        personalSummaryLayout = (RelativeLayout) view.findViewById(R.id.trip_logs_personal_summary_layout);
        businessSummaryLayout = (RelativeLayout) view.findViewById(R.id.trip_logs_business_summary_layout);
        totalSummaryLayout = (RelativeLayout) view.findViewById(R.id.trip_logs_total_summary_layout);
        monthSelectionText = (TextView) view.findViewById(R.id.fragment_trip_logs_month_selection_text_view);
        personalText = (TextView) view.findViewById(R.id.fragment_trip_logs_personal_textView);
        businessText = (TextView) view.findViewById(R.id.fragment_trip_logs_business_textView);
        totalText = (TextView) view.findViewById(R.id.fragment_trip_logs_total_textView);
        personalProgress = (ProgressBar) view.findViewById(R.id.fragment_trip_logs_personal_progressbar);
        businessProgress = (ProgressBar) view.findViewById(R.id.fragment_trip_logs_business_progressbar);
        totalProgress = (ProgressBar) view.findViewById(R.id.fragment_trip_logs_total_progressbar);
        summaryLayout = (LinearLayout) view.findViewById(R.id.trip_log_summary_linear_layout);
        unclassifiedLayout = (RelativeLayout) view.findViewById(R.id.un_classified_relative_layout);
        classifiedLayout = (RelativeLayout) view.findViewById(R.id.classified_relative_layout);
        unclassifiedTabText = (TextView) view.findViewById(R.id.trip_logs_unclassified_tab_text_view);
        classifiedTabText = (TextView) view.findViewById(R.id.trip_logs_classified_tab_text_view);
        unclassifiedTabView = view.findViewById(R.id.trip_logs_unclassified_tab_view);
        classifiedTabView = view.findViewById(R.id.trip_logs_classified_tab_view);
        noTripsText = (TextView) view.findViewById(R.id.trip_logs_no_text_text_view);

        // Starting state: the main layout takes clicks, the picker container does not, and the
        // list and summary stay hidden until refreshTripList is called with displayList true.
        mainLayout.setClickable(true);
        monthSelectionContainer.setClickable(false);
        tripRecycler.setVisibility(android.view.View.GONE);
        summaryLayout.setVisibility(android.view.View.GONE);
        int num = 0;
        // Zeroes the bars and texts; updateSummary also copies selectedMonthLabel into the month
        // text, which the next step then blanks until a later summary update.
        updateSummary(num, num, num);
        monthSelectionText.setText("");
        setClickListeners();
        setTabListeners();
        // Passing false builds an empty adapter but leaves the list hidden, since no trips have
        // been loaded yet.
        refreshTripList(false);
        setUpSwipeActions();
    }

    private void setUpSwipeActions() {

        ItemTouchHelper.SimpleCallback simpleItemTouchCallback =
                new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT) {

                    @Override
                    public int getSwipeDirs(RecyclerView rv, RecyclerView.ViewHolder vh) {
                        // The footer row cannot be swiped
                        if (vh instanceof TripLogAdapter.FooterViewHolder) {
                            // Returning zero directions makes the footer row ignore swipes
                            // entirely.
                            return 0;
                        }
                        return super.getSwipeDirs(rv, vh);

                    }

                    @Override
                    public float getSwipeThreshold(RecyclerView.ViewHolder vh) {
                        if (vh instanceof TripLogAdapter.FooterViewHolder) {
                            return super.getSwipeThreshold(vh);
                        }
                        // Trip rows count as swiped after moving one tenth of their width; the
                        // footer keeps the default threshold but cannot be swiped anyway.
                        return 0.1f;
                    }

                    @Override
                    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                        // Items cannot be moved
                        return false;
                    }

                    @Override
                    public void onSwiped(final RecyclerView.ViewHolder viewHolder, int direction) { // Classify the swiped trip and open it for editing if its type changed
                        // The trip's type code is changed in memory only; it stays in its current
                        // list and nothing is sent to the server here.
                        int position = viewHolder.getAdapterPosition();
                        final Trip trip = displayedTrips.get(position);
                        final boolean shouldReload = applySwipeClassification(direction, trip);



                        // After a short delay the adapter is rebuilt so the swiped row reappears
                        // in place. The editor opens only when the swipe changed the code, so
                        // swiping a trip toward the type it already has just restores the row.
                        new android.os.Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                refreshTripList(true);

                                if (shouldReload) {
                                    ArrayList<Trip> tripList = new ArrayList<Trip>();
                                    tripList.add(trip);

                                    openTripEditor(tripList);
                                }
                            }
                        }, 20);


                    }

                    @Override
                    public void onChildDraw(Canvas c, RecyclerView recyclerView,
                                  RecyclerView.ViewHolder viewHolder, float dX, float dY,
                                  int actionState, boolean isCurrentlyActive) {

                        Bitmap icon;
                        Paint p = new Paint();

                        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
                            android.view.View itemView = viewHolder.itemView;
                            // The icon is inset a third of the row height and centred vertically.
                            // Example: a 90 px row with a 24 px icon gives a 30 px inset and an
                            // icon from top+33 to top+57.
                            float height = (float) itemView.getBottom() - (float) itemView.getTop();
                            float halfHeight = height / 2;
                            float width = height / 3;


                            // A right swipe (positive dX) paints from the row's left edge to dX
                            // and draws trip_personal_swipe near the left;
                            // applySwipeClassification sets code "2" for this direction.
                            if (dX > 0) {
                                p.setColor(getResources().getColor(R.color.trip_logs_business_progress_bar_color,getActivity().getTheme()));
                                RectF background = new RectF((float) itemView.getLeft(), (float) itemView.getTop(), dX, (float) itemView.getBottom());
                                c.drawRect(background, p);

                                icon = BitmapFactory.decodeResource(getResources(), R.drawable.trip_personal_swipe);
                                RectF icon_dest = new RectF((float) itemView.getLeft() + width, (float) itemView.getTop() + halfHeight - icon.getHeight() / 2,
                                        (float) itemView.getLeft() + width + icon.getWidth(), (float) itemView.getBottom() - halfHeight + icon.getHeight() / 2);

                                c.drawBitmap(icon, null, icon_dest, p);


                            } else {
                                // A left swipe paints from right+dX to the right edge and draws
                                // trip_business_swipe ending 30 px (a third of the row height)
                                // from the right; this direction sets code "3".
                                p.setColor(getResources().getColor(R.color.trip_logs_personal_progress_bar_color,getActivity().getTheme()));
                                RectF background = new RectF((float) itemView.getRight() + dX, (float) itemView.getTop(), (float) itemView.getRight(), (float) itemView.getBottom());
                                c.drawRect(background, p);

                                icon = BitmapFactory.decodeResource(getResources(), R.drawable.trip_business_swipe);
                                RectF icon_dest = new RectF((float) itemView.getRight() - width - icon.getWidth(), (float) itemView.getTop() + halfHeight - icon.getHeight() / 2,
                                        (float) itemView.getRight() - width, (float) itemView.getBottom() - halfHeight + icon.getHeight() / 2);

                                c.drawBitmap(icon, null, icon_dest, p);
                            }

                            // The row is only translated in the swipe state; the callback was
                            // built with no drag directions.
                            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
                        }
                    }
                };

        new ItemTouchHelper(simpleItemTouchCallback).attachToRecyclerView(tripRecycler);
    }

    /**
     * LEFT always sets code "3" and RIGHT code "2"; the result is true only when the code was
     * different before. Example: a trip with code "1" swiped left becomes "3" and returns true.
     */
    private Boolean applySwipeClassification(int direction, Trip trip) {
        Boolean reloadItem = false;

        if (direction == ItemTouchHelper.LEFT) {
            if (!trip.getTripTypeCode().equalsIgnoreCase("3"))
                reloadItem = true;

            trip.setTripTypeCode("3");
        }

        if (direction == ItemTouchHelper.RIGHT) {
            if (!trip.getTripTypeCode().equalsIgnoreCase("2"))
                reloadItem = true;

            trip.setTripTypeCode("2");
        }

        return reloadItem;
    }

    private void setTabListeners() {
        unclassifiedLayout.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                showTab(false);
            }
        });

        classifiedLayout.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                showTab(true);
            }
        });
    }

    private void showTab(boolean showClassified) {
        // Switches the tab styling and empty-state text, then points displayedTrips at the whole
        // classified or unclassified list, which also drops any personal or business filter.
        this.showClassified = showClassified;

        if (showClassified) {
            unclassifiedTabText.setAlpha(0.54f);
            unclassifiedTabView.setBackgroundColor(getResources().getColor(R.color.transparent,getActivity().getTheme()));
            classifiedTabText.setAlpha(1f);
            classifiedTabView.setBackgroundColor(getResources().getColor(R.color.btn_green,getActivity().getTheme()));
            noTripsText.setText(getString(R.string.you_have_no_classified_trips_this_month));
            displayedTrips = classifiedTrips;
            refreshTripList(true);
            // The summary is always computed from classifiedTrips, so switching tabs does not
            // change the totals.
            updateSummaryDistance();

        } else {
            classifiedTabText.setAlpha(0.54f);
            classifiedTabView.setBackgroundColor(getResources().getColor(R.color.transparent,getActivity().getTheme()));
            unclassifiedTabText.setAlpha(1f);
            unclassifiedTabView.setBackgroundColor(getResources().getColor(R.color.btn_green,getActivity().getTheme()));

            noTripsText.setText(getString(R.string.you_have_no_unclassified_trips_this_month));
            displayedTrips = unclassifiedTrips;
            refreshTripList(true);
            updateSummaryDistance();
        }
    }

    /**
     * Removes the old adapter, layout manager and both decorations before adding new ones, since
     * each decoration is built over its own copy of the current trips and would go stale once
     * displayedTrips changes.
     */
    private void refreshTripList(boolean displayList) {
        tripRecycler.setAdapter(null);
        tripRecycler.setLayoutManager(null);
        tripRecycler.removeItemDecoration(dividerDecoration);
        tripRecycler.removeItemDecoration(monthHeaderDecoration);

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(getContext());
        dividerDecoration = new DividerItemDecoration(getContext(), mLayoutManager.getOrientation());
        dividerDecoration.setDrawable(getResources().getDrawable(R.drawable.trip_logs_divider, getContext().getTheme()));

        // buildHeaderTrips is called once for the header callback and once for the adapter, so
        // each gets its own list with the same entries.
        monthHeaderDecoration = new TripHeaderDecoration(getResources().getDimensionPixelSize(R.dimen.trip_logs_trip_list_month_list_header_height), true,
                createMonthHeaderCallback(buildHeaderTrips()));

        tripRecycler.setHasFixedSize(true);
        tripRecycler.setLayoutManager(mLayoutManager);


        TripLogAdapter adapter = new TripLogAdapter(getContext(), buildHeaderTrips());
        adapter.setListener(this);
        tripRecycler.setAdapter(adapter);

        tripRecycler.addItemDecoration(dividerDecoration);
        tripRecycler.addItemDecoration(monthHeaderDecoration);

        // With displayList false only the adapter is rebuilt and visibility is left as is; with
        // true an empty list shows the empty-state layout and hides the list and summary.
        if (displayList) {
            if (displayedTrips.isEmpty()) {
                emptyDataLayout.setVisibility(android.view.View.VISIBLE);
                tripRecycler.setVisibility(android.view.View.GONE);
                summaryLayout.setVisibility(android.view.View.GONE);
            } else {
                tripRecycler.setVisibility(android.view.View.VISIBLE);
                summaryLayout.setVisibility(android.view.View.VISIBLE);
                emptyDataLayout.setVisibility(android.view.View.GONE);
            }
        }

    }

    private void setClickListeners() {

        monthSelectionText.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                // Opens the month picker in the child container with the current reports; while it
                // is open the main layout stops taking clicks and the container takes them.
                mainLayout.setClickable(false);
                monthSelectionContainer.setClickable(true);
                FragmentManager fragmentManager = getChildFragmentManager();
                MonthSelectionFragment dialog = MonthSelectionFragment.newInstance(reports);
                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                fragmentTransaction.add(R.id.trip_month_selection_framgnet_container, dialog).commit();
                fragmentTransaction.addToBackStack((String) null);
            }
        });

        addTripButton.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {


                // A null list makes the editor start a new trip rather than edit one.
                openTripEditor(null);

            }
        });

        setupPersonalFilter();

        setupBusinessFilter();

        totalSummaryLayout.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                // Tapping the total restores the full classified list after a personal or business
                // filter; on the unclassified tab it does nothing.
                if(!showClassified)
                    return;


                displayedTrips = classifiedTrips;

                refreshTripList(true);
            }
        });
    }

    private void setupBusinessFilter() {
        businessSummaryLayout.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                if(!showClassified)
                    return;


                // Keeps only classified trips with code "3"; if none match, the full classified
                // list is shown instead of an empty one.
                ArrayList<Trip> tripList = new ArrayList<Trip>();
                for (Trip trip : classifiedTrips) {
                    if (trip.getTripTypeCode().toLowerCase().equalsIgnoreCase("3")) {
                        tripList.add(trip);
                    }
                }

                if (!tripList.isEmpty()) {
                    displayedTrips = tripList;
                } else {
                    displayedTrips = classifiedTrips;
                }

                refreshTripList(true);
            }
        });
    }

    private void setupPersonalFilter() {

        personalSummaryLayout.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                if (!showClassified)
                    return;

                // Keeps only classified trips with code "2", falling back to the full classified
                // list when none match.
                ArrayList<Trip> tripList = new ArrayList<Trip>();
                for (Trip trip : classifiedTrips) {
                    if (trip.getTripTypeCode().toLowerCase().equalsIgnoreCase("2")) {
                        tripList.add(trip);
                    }
                }

                if (!tripList.isEmpty()) {
                    displayedTrips = tripList;
                } else {
                    displayedTrips = classifiedTrips;
                }


                refreshTripList(true);
            }
        });
    }

    private void updateSummary(Integer personalValue, Integer businessValue, Integer totalValue) {
        // Every bar uses the total as its maximum. Example: personal 12 and business 30 give a
        // total of 42, so the bars read 12/42, 30/42 and full; with all zeros each bar has maximum
        // 0.
        personalProgress.setMax(totalValue);
        businessProgress.setMax(totalValue);
        totalProgress.setMax(totalValue);

        personalProgress.setProgress(personalValue);
        businessProgress.setProgress(businessValue);
        totalProgress.setProgress(totalValue);

        // Distances are labelled "km" only when the stored corpCode equals "CA" ignoring case; any
        // other value, or none, gives "mi".
        String corpCode = prefs.getString("corpCode", "corpCode");
        String measurement = "mi";

        if (corpCode.equalsIgnoreCase("CA")) {
            measurement = "km";
        }

        personalText.setText(String.format(Locale.US, "%d %s", personalValue, measurement));
        businessText.setText(String.format(Locale.US, "%d %s", businessValue, measurement));
        totalText.setText(String.format(Locale.US, "%d %s", totalValue, measurement));

        updateMonthLabel();
    }

    private void updateMonthLabel() {
        monthSelectionText.setText(selectedMonthLabel);
    }

    private ArrayList<Trip> buildHeaderTrips() {

        // An empty list is returned as the same object without an extra entry.
        if (displayedTrips.isEmpty()) {
            return displayedTrips;
        }

        ArrayList<Trip> headerTripList = new ArrayList<Trip>();

        for (Trip trip : displayedTrips) {

            headerTripList.add(trip);
        }

        // Repeats the last trip so the list has one more entry than there are trips; because that
        // entry has the previous row's date, no header is drawn at the final position.
        headerTripList.add(displayedTrips.get(displayedTrips.size() - 1));

        return headerTripList;
    }

    private void openTripEditor(ArrayList<Trip> editTrips) {

        // Does nothing until parseReports has filled vehicles.
        if (vehicles.isEmpty())
            return;

        // The menu is hidden while the editor is on top; refresh turns it back on.
        setHasOptionsMenu(false);
        FragmentManager layoutFragmentManager = getFragmentManager();

        if (editTrips != null) {
            ArrayList<Trip> tripList = new ArrayList<Trip>();
            // The editor gets copies. After each copy is made the original's type code is reset to
            // its type value, so a swiped code such as "3" stays on the copy while the listed trip
            // goes back to its value.
            for (Trip trip : editTrips) {
                Trip item = new Trip(trip);
                tripList.add(item);
                trip.setTripTypeCode(trip.getTripTypeValue());
            }

            editTrips = tripList;
        }

        FragmentTransaction fragmentTransaction = layoutFragmentManager.beginTransaction();
        Fragment fragment = AddTripFragment.newInstance(editTrips, vehicles, this.reportList);
        // The editor is added over this fragment, not in place of it, so this view and its lists
        // survive and the back button returns here.
        fragmentTransaction.add(R.id.activity_base_frame_for_fragments, fragment);
        fragmentTransaction.addToBackStack((String) null);
        fragmentTransaction.commit();
    }

    private void fetchTripLogs() {
        // Raises the request counter; parseReports lowers it on success, the error callbacks on
        // failure.
        showProgress();
        obronor.elementfleet.tech.obronor.utilities.RequestHelper requestHelper = new obronor.elementfleet.tech.obronor.utilities.RequestHelper("trip_logs");
        try {

            requestHelper.requestJsonObject(
                    1,
                    "https://api.tripservice.example/v2.0/service/data/mileage/allReportsForResponsive",
                    this.buildTripLogRequest(),
                    this.buildHeaders(),
                    new obronor.elementfleet.tech.obronor.network.ResponseCallback() {
                        @Override
                        public void onSuccess(String response) {
                            parseReports(response);
                        }

                        @Override
                        public void onErrorResponse(String error) {
                            hideProgress();
                        }

                        @Override
                        public void onBadResponse() {
                            hideProgress();
                        }
                    });


        } catch (JSONException json) {
            Log.d("JsonEx:", json.toString());
        }
    }

    private void fetchTripTrack(JSONObject requestJson) {
        // Saved before sending so refresh(true) can repeat exactly this query.
        lastTripTrackRequest = requestJson;
        showProgress();
        obronor.elementfleet.tech.obronor.utilities.RequestHelper requestHelper = new obronor.elementfleet.tech.obronor.utilities.RequestHelper("trip_logs");
        try {

            requestHelper.requestJsonObject(
                    1,
                    "https://api.tripservice.example/v2.0/service/data/triptracker/getTripTrackLog",
                    requestJson,
                    this.buildHeaders(),
                    new obronor.elementfleet.tech.obronor.network.ResponseCallback() {
                        @Override
                        public void onSuccess(String response) {
                            // The counter is lowered before parsing so a parse failure cannot
                            // leave the dialog showing.
                            hideProgress();
                            parseTrips(response);
                        }

                        @Override
                        public void onErrorResponse(String error) {
                            hideProgress();
                        }

                        @Override
                        public void onBadResponse() {
                            hideProgress();
                        }
                    });


        } catch (JSONException json) {
            Log.d("JsonEx:", json.toString());
        }
    }

    private void updateTrips(JSONObject requestJson, final ArrayList<Trip> trips) {
        showProgress();
        obronor.elementfleet.tech.obronor.utilities.RequestHelper requestHelper = new obronor.elementfleet.tech.obronor.utilities.RequestHelper("trip_logs");
        try {

            requestHelper.requestJsonObject(
                    1,
                    "https://api.tripservice.example/v2.0/service/data/triptracker/updateTripTrackLog",
                    requestJson,
                    this.buildHeaders(),
                    new obronor.elementfleet.tech.obronor.network.ResponseCallback() {
                        @Override
                        public void onSuccess(String response) {
                            hideProgress();

                            try {
                                JSONObject responseObject = new JSONObject(response);

                                // Trips are removed locally only when the response's Status is
                                // true; a missing or non-boolean Status throws and is logged,
                                // leaving the lists unchanged.
                                boolean status = responseObject.getBoolean("Status");

                                if (status) {

                                    // Each index of displayedTrips is checked against the sent
                                    // trips; a match is removed from displayedTrips and allTrips
                                    // and the adapter is rebuilt.
                                    for (int i = 0; i < displayedTrips.size(); i++) {
                                        removeTripFromList(i, trips);
                                    }

                                    refreshTripList(true);
                                    updateSummaryDistance();
                                }
                            } catch (Exception ex) {
                                Log.d("", "Exception : " + ex.toString());
                            }


                        }

                        @Override
                        public void onErrorResponse(String error) {
                            hideProgress();
                        }

                        @Override
                        public void onBadResponse() {
                            hideProgress();
                        }
                    });


        } catch (JSONException json) {
            Log.d("JsonEx:", json.toString());
        }
    }

    private void removeTripFromList(int i, ArrayList<Trip> tripListToRemove) {
        for (Trip trip : tripListToRemove) {
            // Uses Trip.equals to match the displayed entry and stops after the first matching
            // sent trip.
            if (displayedTrips.get(i).equals(trip)) {
                displayedTrips.remove(trip);
                allTrips.remove(trip);
                refreshTripList(true);
                break;
            }
        }
    }

    private JSONObject buildTripLogRequest() {
        JSONObject requestBody = new JSONObject();
        String endDate = obronor.elementfleet.tech.obronor.utilities.NetworkUtils.getFormattedDate("dd-MM-yyyy");
        try {
            // API 27 (O_MR1) and above uses AesIvCipher, older versions AesKeyCipher; either way
            // the preference key itself is encrypted and the stored value is decrypted.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                requestBody.put("psnId", obronor.elementfleet.tech.obronor.utilities.AesIvCipher.decryptString("AES",
                        prefs.getString(obronor.elementfleet.tech.obronor.utilities.AesIvCipher.encryptString("AES", "psnID"), "psnID")));
            }
            else
            {
                requestBody.put("psnId", obronor.elementfleet.tech.obronor.utilities.AesKeyCipher.decryptString("AES",
                        prefs.getString(obronor.elementfleet.tech.obronor.utilities.AesKeyCipher.encryptString("AES", "psnID"), "psnID")));
            }
            // endDate comes from NetworkUtils.getFormattedDate with pattern dd-MM-yyyy; the
            // remaining fields are fixed values.
            requestBody.put("endDate", endDate);
            requestBody.put("timeZone", "GMT");
            requestBody.put("imageSize", "2");
            requestBody.put("reportStatus", "all");
            requestBody.put("rwdImage", false);
        } catch (Exception e) {
            // psnId is put first, so if decryption throws no other field is added and an empty
            // body is returned.
            Log.d("DecryptionEx:", e.toString());
        }

        return requestBody;
    }

    private JSONObject buildDateRangeRequest(String startDate, String endDate) {
        JSONObject requestBody = new JSONObject();

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                requestBody.put("psnId", obronor.elementfleet.tech.obronor.utilities.AesIvCipher.decryptString("AES",
                        prefs.getString(obronor.elementfleet.tech.obronor.utilities.AesIvCipher.encryptString("AES", "psnID"), "psnID")));
            }
            else
            {
                requestBody.put("psnId", obronor.elementfleet.tech.obronor.utilities.AesKeyCipher.decryptString("AES",
                        prefs.getString(obronor.elementfleet.tech.obronor.utilities.AesKeyCipher.encryptString("AES", "psnID"), "psnID")));
            }
            // The period's dates are widened to whole days: a start of D is sent as "D
            // 00:00:00.00" and an end of E as "E 23:59:59.59".
            requestBody.put("startDt", startDate + " 00:00:00.00");
            requestBody.put("endDt", endDate + " 23:59:59.59");
            requestBody.put("appName","Android");

        } catch (Exception e) {
            Log.d("", "Exception:" + e.toString());
        }

        return requestBody;
    }

    private JSONObject buildTripUpdateBody(ArrayList<Trip> tripSubList) {

        JSONObject requestJson = new JSONObject();

        try {
            JSONArray requestArray = new JSONArray();

            for (Trip trip : tripSubList) {
                JSONObject requestObject = new JSONObject();
                String updateNote = trip.getNote();
                String updateTripId = trip.getTripId();
                String updateAssetId = trip.getAssetId();
                String tripTypeCode = trip.getTripTypeCode();
                String tripSubtypeCode = trip.getTripSubtypeCode();
                String deviceId = trip.getDeviceId();

                // The note is Base64-encoded before nullToEmpty, so an empty result stands for a
                // missing note; the other fields are sent as empty strings when null.
                updateNote = nullToEmpty(encodeBase64(updateNote));
                updateTripId = nullToEmpty(updateTripId);
                updateAssetId = nullToEmpty(updateAssetId);
                tripTypeCode = nullToEmpty(tripTypeCode);
                tripSubtypeCode = nullToEmpty(tripSubtypeCode);
                deviceId = nullToEmpty(deviceId);

                requestObject.put("tripNote", updateNote);
                requestObject.put("tripId", updateTripId);
                // Every entry built here is flagged for row deletion; onDeleteClick is the only
                // caller.
                requestObject.put("rowDelInd", "1");
                requestObject.put("astId", updateAssetId);
                requestObject.put("astTripTypCd", tripTypeCode);
                requestObject.put("astTripSubtypCd", tripSubtypeCode);
                requestObject.put("deviceId", deviceId);
                requestObject.put("auditUpdatePgm", "Android App");

                // The audit user name is decrypted from the stored login, with the same API-level
                // cipher choice as the request bodies.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                    requestObject.put("auditUsername", obronor.elementfleet.tech.obronor.utilities.AesIvCipher.decryptString("AES",
                            prefs.getString(obronor.elementfleet.tech.obronor.utilities.AesIvCipher.encryptString("AES", "login"), "login")));
                }
                else
                {
                    requestObject.put("auditUsername", obronor.elementfleet.tech.obronor.utilities.AesKeyCipher.decryptString("AES",
                            prefs.getString(obronor.elementfleet.tech.obronor.utilities.AesKeyCipher.encryptString("AES", "login"), "login")));
                }

                requestArray.put(requestObject);
            }

            requestJson.put("tripTrackerUpdateCriteria", requestArray);
        } catch (Exception exe) {
            Log.d("", " Exception: " + exe.toString());
        }

        return requestJson;
    }

    /**
     * The bytes come from the platform's default charset. android.util.Base64 is used because
     * java.util.Base64 needs API level 26 or higher.
     */
    public String encodeBase64(String str) {
        // NO_WRAP keeps the output on one line with no line breaks, so it can go into a JSON
        // string as it is.
        return android.util.Base64.encodeToString(str.getBytes(), android.util.Base64.NO_WRAP);
    }

    private HashMap<String, String> buildHeaders() {
        HashMap<String, String> headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json");
        try {
            // X-USER carries the decrypted login and X-AUTH-LT the decrypted ltToken; if
            // decryption throws, the headers after that point, X-DEVICETYPE included, are missing.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                headers.put("X-USER", obronor.elementfleet.tech.obronor.utilities.AesIvCipher.decryptString("AES",
                        prefs.getString(obronor.elementfleet.tech.obronor.utilities.AesIvCipher.encryptString("AES", "login"), "login")));
                headers.put("X-AUTH-LT", obronor.elementfleet.tech.obronor.utilities.AesIvCipher.decryptString("AES",
                        prefs.getString(obronor.elementfleet.tech.obronor.utilities.AesIvCipher.encryptString("AES","ltToken"), "ltToken")));
            }
            else
            {
                headers.put("X-USER", obronor.elementfleet.tech.obronor.utilities.AesKeyCipher.decryptString("AES",
                        prefs.getString(obronor.elementfleet.tech.obronor.utilities.AesKeyCipher.encryptString("AES", "login"), "login")));
                headers.put("X-AUTH-LT", obronor.elementfleet.tech.obronor.utilities.AesKeyCipher.decryptString("AES",
                        prefs.getString(obronor.elementfleet.tech.obronor.utilities.AesKeyCipher.encryptString("AES","ltToken"), "ltToken")));
            }
            headers.put("X-DEVICETYPE", "ANDROID");
        } catch (Exception e) {
            Log.d("DecryptionEx:", e.toString());
        }

        return headers;
    }

    private void parseReports(String response) {
        try {
            JSONObject json = new JSONObject(response);
            JSONArray vehicleJsonList = json.getJSONArray("personMileageDetails");

            // This local list holds TaxYearPeriod entries and shadows the field of the same name;
            // this.reportList below is the MileageData field.
            ArrayList<obronor.elementfleet.tech.obronor.addtrip.TaxYearPeriod> reportList = new ArrayList<obronor.elementfleet.tech.obronor.addtrip.TaxYearPeriod>();
            // Both fields are replaced at the start, so a failure partway leaves them partly
            // filled while reports keeps its previous content.
            obronor.elementfleet.tech.obronor.addtrip.TripLogsFragment.this.vehicles = new ArrayList<obronor.elementfleet.tech.obronor.addtrip.TripRecord>();
            obronor.elementfleet.tech.obronor.addtrip.TripLogsFragment.this.reportList = new ArrayList<>();

            ArrayList<obronor.elementfleet.tech.obronor.addtrip.TaxYearPeriod> newReports = new ArrayList<>();
            ArrayList<obronor.elementfleet.tech.obronor.addtrip.TaxYearPeriod> oldReports = new ArrayList<>();

            for (int i = 0; i < vehicleJsonList.length(); ++i) {
                JSONObject currentVehicleJson = (JSONObject) vehicleJsonList.get(i);

                obronor.elementfleet.tech.obronor.addtrip.TripRecord record = new obronor.elementfleet.tech.obronor.addtrip.TripRecord();
                record.setVehicleId(currentVehicleJson.optString("astId"));
                record.setTagNo(currentVehicleJson.optString("tagNo"));
                record.setUnitNo(currentVehicleJson.optString("unitNo"));
                record.setTagIssueStateCode(currentVehicleJson.optString("tagIssStCd"));
                record.setModelYear(currentVehicleJson.optString("modYr"));
                record.setProductLine(currentVehicleJson.optString("prodLine"));
                record.setNameplate(currentVehicleJson.optString("nmpl"));
                record.setVehicleImage(currentVehicleJson.optString("vehicleImage"));

                obronor.elementfleet.tech.obronor.mileagereporting.model.MileageData mileageReportModel = new obronor.elementfleet.tech.obronor.mileagereporting.model.MileageData();
                mileageReportModel.setVehicleId(currentVehicleJson.optString("astId"));
                mileageReportModel.setUnitNumber(currentVehicleJson.optString("unitNo"));
                mileageReportModel.setRegistrationNumber(currentVehicleJson.optString("tagNo"));
                mileageReportModel.setRegistrationState(currentVehicleJson.optString("tagIssStCd"));
                mileageReportModel.setModel(currentVehicleJson.optString("prodLine"));
                mileageReportModel.setModelYear(currentVehicleJson.optString("modYr"));
                mileageReportModel.setMake(currentVehicleJson.optString("nmpl"));
                mileageReportModel.setVehicleImage(currentVehicleJson.optString("vehicleImage"));
                mileageReportModel.setVehicleImageGray(currentVehicleJson.optString("vehicleImageGray"));


                JSONArray reportJsonList = currentVehicleJson.getJSONArray("personMileageReport");
                // Counts this vehicle's INSERT periods, excluding any period that starts in the
                // current month; the count is used to rank vehicles.
                int numberOfInsert = 0;

                for (int j = 0; j < reportJsonList.length(); ++j) {
                    JSONObject currentLogElement = (JSONObject) reportJsonList.get(j);

                    String startDate = currentLogElement.getString("calculatedPeriodStartDt");
                    String status = currentLogElement.getString("status");

                    // Empty or literal "null" start dates are not counted, but the period is still
                    // added to the report list below.
                    if (!startDate.equalsIgnoreCase("") && !startDate.equalsIgnoreCase("null")) {
                        // Keeps the text before the first space as the date; a value without a
                        // space makes substring throw, and the catch ends the whole parse.
                        startDate = startDate.substring(0, startDate.indexOf(' '));
                        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
                        Date date = format.parse(startDate);
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(date);
                        SimpleDateFormat dateformat = new SimpleDateFormat("MMM", Locale.getDefault());
                        String monthStartDate = dateformat.format(calendar.getTime());
                        SimpleDateFormat yearformat = new SimpleDateFormat("yyyy", Locale.getDefault());
                        String yearStart = yearformat.format(calendar.getTime());

                        // The current date from NetworkUtils is parsed as yyyy-MM-dd and compared
                        // with the period's start as "MMM yyyy" strings, so only month and year
                        // matter.
                        String currentDate = obronor.elementfleet.tech.obronor.utilities.NetworkUtils.getCurrentDate();
                        Date dateCurrentDate = format.parse(currentDate);
                        this.calendar.setTime(dateCurrentDate);
                        SimpleDateFormat currentDateFormat = new SimpleDateFormat("MMM", Locale.getDefault());
                        String currentMonth = currentDateFormat.format(this.calendar.getTime());
                        SimpleDateFormat currentYearFormat = new SimpleDateFormat("yyyy", Locale.getDefault());
                        String currentYear = currentYearFormat.format(this.calendar.getTime());
                        String reportMonthYear = monthStartDate + " " + yearStart;
                        String systemMonthYear = currentMonth + " " + currentYear;
                        boolean isSystemMonthYear = reportMonthYear.equalsIgnoreCase(systemMonthYear);
                        // Example: three INSERT periods, one starting this month, give an insert
                        // count of 2.
                        if (status.equalsIgnoreCase("INSERT") && !isSystemMonthYear)
                            ++numberOfInsert;
                    }


                    String financialYear = currentLogElement.getString("financialYear");
                    String periodStartDate = currentLogElement.getString("periodStartDt");
                    String periodEndDate = currentLogElement.getString("periodEndDt");

                    // Every period of every vehicle is collected; duplicates across vehicles are
                    // removed later by partitionReports.
                    obronor.elementfleet.tech.obronor.addtrip.TaxYearPeriod report = new obronor.elementfleet.tech.obronor.addtrip.TaxYearPeriod(this.getContext(), financialYear, periodStartDate, periodEndDate, status);
                    reportList.add(report);
                }


                mileageReportModel.setInsertCount(String.valueOf(numberOfInsert));
                this.reportList.add(mileageReportModel);

                // Sorts vehicles by insert count, highest first. Example: counts 1, 4, 2 become 4,
                // 2, 1. vehicles is not re-sorted, so its order follows the response.
                java.util.Collections.sort(this.reportList, new java.util.Comparator() {
                    @Override
                    public int compare(Object o1, Object o2) {
                        return compareMileage((obronor.elementfleet.tech.obronor.mileagereporting.model.MileageData) o1, (obronor.elementfleet.tech.obronor.mileagereporting.model.MileageData) o2);
                    }


                    public int compareMileage(obronor.elementfleet.tech.obronor.mileagereporting.model.MileageData o1, obronor.elementfleet.tech.obronor.mileagereporting.model.MileageData o2) {

                        int noinsert1 = Integer.parseInt(o1.getInsertCount());
                        int noinsert2 = Integer.parseInt(o2.getInsertCount());



                        return noinsert2 - noinsert1;
                    }
                });

                this.vehicles.add(record);
            }

            // Splits periods into current and previous, dropping other types and repeated start
            // months, then sorts each list and puts all current periods before the previous ones.
            this.partitionReports(reportList, newReports, oldReports);
            this.sortReports(newReports, oldReports);
            this.reports.clear();
            this.reports.addAll(newReports);
            this.reports.addAll(oldReports);
            // Lowers the counter for fetchTripLogs before selectMonth starts the next request.
            hideProgress();

            this.selectMonth();
        } catch (Exception exe) {
            hideProgress();
            Log.d("", "  Exception:" + exe.toString());
        }
    }

    private void selectMonth() {
        try {
            // When a month was requested it picks the first period whose start month matches,
            // comparing the month number only; if no period matches, nothing is shown or fetched.
            if (reports.isEmpty() || !nullToEmpty(currentMonthYear).isEmpty()) {
                SimpleDateFormat foramt = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

                Date date = foramt.parse(currentMonthYear);

                calendar.setTime(date);
                // Calendar.MONTH is zero-based, so one is added. Example: a request for the third
                // month gives 3, matching a period whose getStartMonth is 3.
                int selectedMonth = calendar.get(Calendar.MONTH) + 1;

                TaxYearPeriod selectedReport = null;

                for (TaxYearPeriod report : reports) {
                    if (report.getStartMonth() == selectedMonth) {
                        selectedReport = report;
                        break;
                    }
                }

                if (selectedReport != null) {
                    Boolean loadData = true;
                    showReport(selectedReport, loadData);
                }

            } else {
                TaxYearPeriod initialReport = reports.get(0);
                Boolean loadData = true;
                showReport(initialReport, loadData);
            }

            // All-months mode opens the unclassified tab, otherwise the classified one; showTab
            // rebuilds the list from whatever has loaded so far.
            if (showAllMonths) {
                showTab(false);
            } else {
                showTab(true);
            }

        } catch (Exception exe) {
            // Lowers the request counter along with logging.
            hideProgress();
            Log.d("setUpUnclassified", String.valueOf(exe.getMessage()));
        }
    }

    private void showReport(TaxYearPeriod report, Boolean loadData) {
        currentReport = report;
        SimpleDateFormat monthStartDateFormat = new SimpleDateFormat("MMM yyyy", Locale.getDefault());
        // The label is set here but shows only when updateSummary or updateMonthLabel next runs.
        selectedMonthLabel = monthStartDateFormat.format(report.getStartDate());

        // With loadData true, trips still in the local tables are uploaded first; the upload
        // callbacks call back into showReport.
        if (loadData) {
            loadUnclassifiedTrips();
        }

        SimpleDateFormat startAndEndDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        String startDate = startAndEndDateFormat.format(report.getStartDate());
        String endDate = startAndEndDateFormat.format(report.getEndDate());
        // The trip-track request covers the whole period, from its start day to its end day.
        JSONObject requestJson = buildDateRangeRequest(startDate, endDate);
        fetchTripTrack(requestJson);
    }

    private void sortReports(ArrayList<obronor.elementfleet.tech.obronor.addtrip.TaxYearPeriod> newPeriodList, ArrayList<obronor.elementfleet.tech.obronor.addtrip.TaxYearPeriod> oldPeriodList) {
        // Formatting to dd-MM-yyyy and parsing back drops the time of day, so periods starting on
        // the same day compare equal.
        final SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault());

        java.util.Collections.sort(newPeriodList, new java.util.Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareReportsByDate((obronor.elementfleet.tech.obronor.addtrip.TaxYearPeriod)
                                                    o1, (obronor.elementfleet.tech.obronor.addtrip.TaxYearPeriod) o2);
            }


            public int compareReportsByDate(obronor.elementfleet.tech.obronor.addtrip.TaxYearPeriod o1, obronor.elementfleet.tech.obronor.addtrip.TaxYearPeriod o2) {
                int result = 0;
                try {
                    String firstStartDate = format.format(o1.getStartDate());
                    String secondeStartDate = format.format(o2.getStartDate());

                    // Reversed arguments give newest first; a formatting or parsing failure makes
                    // the pair compare as equal.
                    return format.parse(secondeStartDate).compareTo(format.parse(firstStartDate));
                } catch (Exception e) {
                    Log.d("", "  Exception: " + e.toString());
                }

                return result;
            }
        });

        java.util.Collections.sort(oldPeriodList, new java.util.Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareReportsByDate((obronor.elementfleet.tech.obronor.addtrip.TaxYearPeriod)
                                                    o1, (obronor.elementfleet.tech.obronor.addtrip.TaxYearPeriod) o2);
            }


            public int compareReportsByDate(obronor.elementfleet.tech.obronor.addtrip.TaxYearPeriod o1, obronor.elementfleet.tech.obronor.addtrip.TaxYearPeriod o2) {
                int result = 0;
                try {
                    String firstStartDate = format.format(o1.getStartDate());
                    String secondeStartDate = format.format(o2.getStartDate());

                    return format.parse(secondeStartDate).compareTo(format.parse(firstStartDate));
                } catch (Exception exe) {
                    Log.d("", " Exception : " + exe.toString());
                }

                return result;
            }
        });

        java.util.Collections.sort(newPeriodList, new java.util.Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareInsertFirst((obronor.elementfleet.tech.obronor.addtrip.TaxYearPeriod)
                                                  o1, (obronor.elementfleet.tech.obronor.addtrip.TaxYearPeriod) o2);
            }


            // Each list is sorted again with this comparator, which sets the final order: INSERT
            // status first, then newest start. Example: A (Insert, older), B (other, newest), C
            // (Insert, newer) end up as C, A, B.
            public int compareInsertFirst(obronor.elementfleet.tech.obronor.addtrip.TaxYearPeriod o1, obronor.elementfleet.tech.obronor.addtrip.TaxYearPeriod o2) {
                int result = 0;

                try {
                    String firstStartDate = format.format(o1.getStartDate());
                    String secondeStartDate = format.format(o2.getStartDate());

                    result = format.parse(secondeStartDate).compareTo(format.parse(firstStartDate));

                    if (o1.getStatus().equalsIgnoreCase("Insert") != o2.getStatus().equalsIgnoreCase("Insert")) {
                        result = o1.getStatus().equalsIgnoreCase("Insert") ? -1 : 1;
                    }
                } catch (Exception exe) {
                    Log.d("", "  Exception: " + exe.toString());
                }

                return result;
            }
        });

        java.util.Collections.sort(oldPeriodList, new java.util.Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareInsertFirst((obronor.elementfleet.tech.obronor.addtrip.TaxYearPeriod)
                                                  o1, (obronor.elementfleet.tech.obronor.addtrip.TaxYearPeriod) o2);
            }


            public int compareInsertFirst(obronor.elementfleet.tech.obronor.addtrip.TaxYearPeriod o1, obronor.elementfleet.tech.obronor.addtrip.TaxYearPeriod o2) {
                int result = 0;

                try {
                    String firstStartDate = format.format(o1.getStartDate());
                    String secondeStartDate = format.format(o2.getStartDate());

                    result = format.parse(secondeStartDate).compareTo(format.parse(firstStartDate));

                    if (o1.getStatus().equalsIgnoreCase("Insert") != o2.getStatus().equalsIgnoreCase("Insert")) {
                        result = o1.getStatus().equalsIgnoreCase("Insert") ? -1 : 1;
                    }
                } catch (Exception exe) {
                    Log.d("", "  Exception : " + exe.toString());
                }

                return result;
            }
        });

    }

    private void partitionReports(ArrayList<obronor.elementfleet.tech.obronor.addtrip.TaxYearPeriod> reportList, ArrayList<obronor.elementfleet.tech.obronor.addtrip.TaxYearPeriod> newPeriodList, ArrayList<obronor.elementfleet.tech.obronor.addtrip.TaxYearPeriod> oldPeriodList) {
        // Each period is offered to both lists, but its type sends it to at most one; periods of
        // any other type are dropped.
        for (obronor.elementfleet.tech.obronor.addtrip.TaxYearPeriod report : reportList) {
            addCurrentReport(report, newPeriodList);
            addPreviousReport(report, oldPeriodList);
        }
    }

    private void addPreviousReport(obronor.elementfleet.tech.obronor.addtrip.TaxYearPeriod report, ArrayList<obronor.elementfleet.tech.obronor.addtrip.TaxYearPeriod> oldPeriodList) {
        // A previous period is skipped when one with the same start month is already kept, so the
        // first one met wins and the year is not compared.
        if (report.getPeriodType().equalsIgnoreCase("previous")) {
            boolean shouldAdd = true;
            for (obronor.elementfleet.tech.obronor.addtrip.TaxYearPeriod oldReport : oldPeriodList) {
                if ((report.getStartMonth() == oldReport.getStartMonth()) && (report.getPeriodType().equalsIgnoreCase(oldReport.getPeriodType()))) {
                    shouldAdd = false;
                    break;
                }
            }

            if (shouldAdd)
                oldPeriodList.add(report);
        }
    }

    private void addCurrentReport(obronor.elementfleet.tech.obronor.addtrip.TaxYearPeriod report, ArrayList<obronor.elementfleet.tech.obronor.addtrip.TaxYearPeriod> newPeriodList) {
        // Current periods are deduplicated the same way, by start month alone.
        if (report.getPeriodType().equalsIgnoreCase("current")) {
            boolean shouldAdd = true;
            for (obronor.elementfleet.tech.obronor.addtrip.TaxYearPeriod newReport : newPeriodList) {
                if ((report.getStartMonth() == newReport.getStartMonth()) && (report.getPeriodType().equalsIgnoreCase(newReport.getPeriodType()))) {
                    shouldAdd = false;
                    break;
                }
            }

            if (shouldAdd)
                newPeriodList.add(report);
        }
    }

    private void parseTrips(String response) {

        try {
            JSONObject responseJson = new JSONObject(response);
            JSONArray tripYearList = responseJson.getJSONArray("tripYearList");


            ArrayList<Trip> newTripList = new ArrayList<>();
            ArrayList<Trip> oldTripList = new ArrayList<>();
            ArrayList<Trip> allTripList = new ArrayList<>();


            for (int i = 0; i < tripYearList.length(); i++) {
                JSONObject currentYearTripList = (JSONObject) tripYearList.get(i);
                JSONArray tripMonthList = currentYearTripList.getJSONArray("tripMonthList");

                for (int j = 0; j < tripMonthList.length(); j++) {

                    JSONObject monthTripList = (JSONObject) tripMonthList.get(j);
                    JSONArray tripLogList = monthTripList.getJSONArray("tripLoggerList");

                    for (int k = 0; k < tripLogList.length(); k++) {
                        JSONObject currentTripJson = (JSONObject) tripLogList.get(k);
                        Trip trip = new Trip();
                        TripParser parser = new TripParser();
                        parser.parseTrip(currentTripJson, trip);

                        // Codes "2" and "3" are classified; every other code, including "1", goes
                        // to the unclassified list.
                        if (trip.getTripTypeCode().equalsIgnoreCase("2")
                                || trip.getTripTypeCode().equalsIgnoreCase("3")) {
                            newTripList.add(trip);
                        } else {
                            oldTripList.add(trip);
                        }

                        allTripList.add(trip);
                    }
                }
            }


            sortTripsByTime(newTripList);


            // Local trips from a failed upload join the unclassified list before it is sorted, so
            // they appear among server trips by date.
            for(int i = 0; i < pendingTrips.size(); i++ )
                oldTripList.add(pendingTrips.get(i));

            sortTripsByTime(oldTripList);

            classifiedTrips = newTripList;
            unclassifiedTrips = oldTripList;
            allTrips = allTripList;
            // displayedTrips is pointed at the tab's full list, which also drops any summary
            // filter.
            displayedTrips = allTrips;

            if (showClassified)
                displayedTrips = classifiedTrips;
            else
                displayedTrips = unclassifiedTrips;

            refreshTripList(true);
            updateSummaryDistance();


        } catch (Exception exe) {
            Log.d("", "  Eception: " + exe.toString());
        }

    }

    private void sortTripsByTime(ArrayList<Trip> tripList) {

        // Start dates are formatted and parsed back with a pattern that keeps tenths of a second,
        // then compared newest first; a failure counts as equal.
        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S", Locale.getDefault());
        java.util.Collections.sort(tripList, new java.util.Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareTrips((Trip)
                                            o1, (Trip) o2);
            }


            public int compareTrips(Trip o1, Trip o2) {
                int result = 0;
                try {
                    String firstStartDate = format.format(o1.getStartDate());
                    String secondeStartDate = format.format(o2.getStartDate());

                    return format.parse(secondeStartDate).compareTo(format.parse(firstStartDate));
                } catch (Exception e) {
                    Log.d("", "  Exception: " + e.toString());
                }

                return result;
            }
        });
    }

    private void updateSummaryDistance() {

        try {

            double ownDistance = 0.0;
            double businessDistance = 0.0;

            // Sums distances of classified trips only: code "2" into the personal total, code "3"
            // into business. A distance that fails to parse throws, and the catch leaves the
            // summary unchanged.
            for (Trip trip : classifiedTrips) {
                Float tripDistance = Float.valueOf(trip.getDistance());

                if (trip.getTripTypeCode().equalsIgnoreCase("2")) {
                    ownDistance = ownDistance + tripDistance.doubleValue();
                } else if (trip.getTripTypeCode().equalsIgnoreCase("3")) {
                    businessDistance = businessDistance + tripDistance.doubleValue();
                }
            }

            // Each total is rounded on its own and the overall total is the sum of the rounded
            // values. Example: personal 0.4 and business 0.4 give 0, 0 and a total of 0, not 1.
            Long cleanOwnDistance = Math.round(ownDistance);
            Long cleanBusinessDistance = Math.round(businessDistance);

            int totalDistance = cleanOwnDistance.intValue() + cleanBusinessDistance.intValue();

            updateSummary(cleanOwnDistance.intValue(), cleanBusinessDistance.intValue(), totalDistance);

        } catch (Exception exception) {
            Log.d("", "calculateTripSummaryDistance Eception: " + exception.toString());
        }

    }

    private String nullToEmpty(String text) {
        // Null, and any text containing "null" anywhere, becomes an empty string; other text comes
        // back unchanged. Example: "null" gives "", "abc" gives "abc".
        if (text != null) {
            if (text.contains("null"))
                return "";
            else
                return text;
        } else {
            return "";
        }
    }

    /**
     * Each element of the array sent to the sync task is a list whose first entry is the trip
     * tracker row and whose remaining entries are its way points in stored order.
     * onUploadFailed reads the first and last entries on that basis.
     */
    private void loadUnclassifiedTrips() {
        // Reads every trip-tracker row from the local database; each trip's way points are looked
        // up by its tripIdentifier.
        List<JSONObject> tripTrackerRows = tripDao.getTripTrackerRows(database);
        JSONArray tripTrackerArray = new JSONArray();

        for (int i = 0; i < tripTrackerRows.size(); i++) {
            try {
                ArrayList<JSONObject> fullTrip = new ArrayList<>();
                JSONObject currentTrip = tripTrackerRows.get(i);
                fullTrip.add(currentTrip);
                String tripIdentifier = currentTrip.getString("tripIdentifier");
                List<JSONObject> wayPoints = tripDao.getWayPoints(database, tripIdentifier);


                for (int j = 0; j < wayPoints.size(); j++) {
                    JSONObject wayPoint = wayPoints.get(j);
                    fullTrip.add(wayPoint);
                }


                // The ArrayList is stored as one array element; onUploadResult and onUploadFailed
                // cast each element back to ArrayList.
                tripTrackerArray.put(fullTrip);


            } catch (Exception e) {
                // A row whose identifier or way points cannot be read is left out of the upload,
                // but it still counts toward the non-empty check below.
                Log.d("", "getDataForUnClassifiedTrip Eception: " + e.toString());
            }
        }


        if (!tripTrackerRows.isEmpty()) {
            // Uses the first vehicle in reportList, the one with the most INSERT periods after
            // parseReports' sort, so the list needs at least one entry here.
            obronor.elementfleet.tech.obronor.mileagereporting.triptracking.TripSyncTask task = new obronor.elementfleet.tech.obronor.mileagereporting.triptracking.TripSyncTask(getContext(), tripTrackerArray, reportList.get(0).getVehicleId(), this);
            task.upload();
        } else {
            // With no local rows there is nothing pending, so the pending list is cleared and the
            // period is fetched without another sync.
            pendingTrips.clear();
            Boolean loadData = false;
            showReport(currentReport, loadData);
        }
    }

    public void deleteTripData(String tripId) {
        // The same identifier is removed from the trip-tracker and way-point tables, so a trip and
        // its points leave storage together.
        obronor.elementfleet.tech.obronor.utilities.NetworkUtils.deleteWhere("TABLE_TRIP_TRACKER", database, tripId, "COL_TRIP_TRACKER_IDENTIFIER");
        obronor.elementfleet.tech.obronor.utilities.NetworkUtils.deleteWhere("TABLE_WAY_POINTS", database, tripId, "COL_WAY_POINTS_IDENTIFIER");
    }

    @Override
    public void onUploadResult(Boolean success, JSONArray result) {
        try {
            if (success) {
                // Each uploaded entry's first element is its trip-tracker row, whose
                // tripIdentifier selects the local rows to delete.
                for (int i = 0; i < result.length(); i++) {
                    ArrayList<JSONObject> tripAirPoint = (ArrayList<JSONObject>) result.get(i);
                    JSONObject tripTracker = tripAirPoint.get(0);
                    String tripIdentifier = tripTracker.getString("tripIdentifier");
                    deleteTripData(tripIdentifier);
                }

                Boolean loadData = true;
                // Runs the sync again for the same period; with the local tables now empty,
                // loadUnclassifiedTrips clears pendingTrips and fetches the period. A false result
                // does nothing.
                showReport(currentReport, loadData);
            }

        } catch (Exception exe) {
            Log.d("", "onSuccessInsertTrip Eception: " + exe.toString());
        }

    }

    @Override
    public void onUploadFailed(JSONArray unClassifiedTrips) {
        // Rebuilds pendingTrips from scratch on each failure so earlier pending trips are not
        // repeated.
        pendingTrips.clear();
        ArrayList<JSONObject> intermediatePoints = new ArrayList<>();
        intermediatePoints.clear();

        try {
            for (int i = 0; i < unClassifiedTrips.length(); ++i) {
                ArrayList<JSONObject> currentTrip = (ArrayList<JSONObject>) unClassifiedTrips.get(i);
                Trip pendingTrip = new Trip();
                JSONObject startTrip = currentTrip.get(0);
                // Type code and value "1" put the trip in the unclassified list, and the selected
                // flag makes onDeleteClick delete it locally.
                pendingTrip.setTripTypeCode("1");
                pendingTrip.setTripTypeValue("1");
                pendingTrip.setSelected(true);
                startTrip.getString("tripMonth");

                // Start coordinates come from the first entry, the trip-tracker row, and are
                // turned into an address and locality through NetworkUtils.
                pendingTrip.setLatitude(startTrip.getString("latitude"));
                pendingTrip.setLongitude(startTrip.getString("longitude"));
                Location locationOne = new Location("gps");
                locationOne.setLatitude(Double.parseDouble(startTrip.getString("latitude")));
                locationOne.setLongitude(Double.parseDouble(startTrip.getString("longitude")));
                String addressLineOne = obronor.elementfleet.tech.obronor.utilities.NetworkUtils.getAddressLine(getContext(), locationOne);
                pendingTrip.setAddressLine1(addressLineOne);
                pendingTrip.setCity(obronor.elementfleet.tech.obronor.utilities.NetworkUtils.getLocality(getContext(), locationOne));
                pendingTrip.setTripLabel(obronor.elementfleet.tech.obronor.utilities.NetworkUtils.getAddressLine(getContext(), locationOne));


                String distanceInKm = startTrip.getString("distance");
                pendingTrip.setDistance(distanceInKm);
                String tripIdentifier = startTrip.getString("tripIdentifier");
                // The local trip identifier is kept as the label so deleteTripData can find the
                // rows later.
                pendingTrip.setLabel(tripIdentifier);

                // The end point is the last entry; a trip with no way points uses the tracker row
                // for both ends.
                JSONObject endTrip = currentTrip.get(currentTrip.size() - 1);
                pendingTrip.setLatitudeSecond(endTrip.getString("latitude"));
                pendingTrip.setLongitudeSecond(endTrip.getString("longitude"));
                Location locationTwo = new Location("gps");
                locationTwo.setLatitude(Double.parseDouble(endTrip.getString("latitude")));
                locationTwo.setLongitude(Double.parseDouble(endTrip.getString("longitude")));
                String addressLineTwo = obronor.elementfleet.tech.obronor.utilities.NetworkUtils.getAddressLine(getContext(), locationTwo);
                pendingTrip.setAddressLine1Second(addressLineTwo);
                pendingTrip.setCitySecond(obronor.elementfleet.tech.obronor.utilities.NetworkUtils.getLocality(getContext(), locationTwo));
                pendingTrip.setTripDescription(obronor.elementfleet.tech.obronor.utilities.NetworkUtils.getAddressLine(getContext(), locationTwo));

                String endDateTime = endTrip.getString("timeline");
                // The last entry's timeline is stored as the start date, which sortTripsByTime
                // then uses to place the trip.
                pendingTrip.setStartDate(endDateTime);


                // Each trip keeps its own list of intermediate points
                intermediatePoints = new ArrayList<>();
                // Only the entries between the first and last become intermediate points. Example:
                // five entries give indices 1 to 3; two entries give none.
                for (int j = 1; j < currentTrip.size() - 1; j++) {
                    intermediatePoints.add(currentTrip.get(j));
                }

                pendingTrip.setLocationJsonList(intermediatePoints);

                pendingTrips.add(pendingTrip);

            }
        } catch (Exception exe) {
            // A failure stops the loop; trips built before it stay in pendingTrips.
            Log.d("", "onFailInsertTrip Eception: " + exe.toString());
        }

        // Fetches the period without another sync so parseTrips merges the pending trips.
        Boolean loadData = false;
        showReport(currentReport, loadData);

        // The error dialog is shown for every failed upload, after the refetch has been started.
        obronor.elementfleet.tech.obronor.utilities.NetworkUtils.showErrorDialog(prefs.getString("corpCode", "corpCode"),getContext());
    }

    public void refresh(boolean shouldSync) {
        setHasOptionsMenu(true);

        updateTitle();

        // Without a sync, or before any trip-track request was sent, only the adapter is rebuilt
        // from the current lists; otherwise the last query is repeated.
        if (!shouldSync || lastTripTrackRequest == null) {
            refreshTripList(true);
        } else {
            fetchTripTrack(lastTripTrackRequest);
        }
    }

    private void updateTitle() {
        if (navigationListener != null) {
            // With no requested month the listener always gets false; otherwise it gets true
            // unless all months are shown.
            if (currentMonthYear == null || currentMonthYear.isEmpty()) {
                navigationListener.updateState(getString(R.string.trip_logs_title), false);
            } else {
                navigationListener.updateState(getString(R.string.trip_logs_title), !showAllMonths);
            }

        }
    }

    private void showProgress() {
        // The dialog is shown only when no request is open. Example: two calls show it once and
        // leave the counter at 2.
        if (pendingRequests <= 0)
            obronor.elementfleet.tech.obronor.utilities.ProgressDialogHelper.getInstance().show(getContext());

        pendingRequests++;
    }

    private void hideProgress() {
        // The dialog is dismissed only when the counter reaches zero or below, so with two open
        // requests the first hide leaves it showing.
        pendingRequests--;

        if (pendingRequests <= 0)
            obronor.elementfleet.tech.obronor.utilities.ProgressDialogHelper.getInstance().dismiss();
    }
}
