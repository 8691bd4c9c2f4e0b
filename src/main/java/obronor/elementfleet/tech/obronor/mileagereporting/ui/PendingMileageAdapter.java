/*
 * Feeds a RecyclerView with one row per PersonMileageReport. Rows with Insert status are drawn as
 * pending cards, and rows with Update status as completed-report links. bindRow dispatches on
 * status. bindInsertItem rebuilds the previous-year, current-year and update groupings, computes
 * the financial-year bounds into shared fields, then hands header styling to bindPreviousYear or
 * bindCurrentYear; bindUpdateItem reuses those groupings to pick borders. Header and border
 * choices assume personItems is ordered as previous-year insert rows, then current-year insert
 * rows, then update rows, and a tap reads the objects stored as view tags to open the insert or
 * completed-report fragment.
 */
package obronor.elementfleet.tech.obronor.mileagereporting.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elementfleet.obronor.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import obronor.elementfleet.tech.obronor.mileagereporting.model.MileageData;
import obronor.elementfleet.tech.obronor.mileagereporting.model.PersonMileageReport;
import obronor.elementfleet.tech.obronor.mileagereporting.fragments.mileage.CompletedMileageReportFragment;
import obronor.elementfleet.tech.obronor.mileagereporting.fragments.mileage.InsertMileageFragment;

/***
 * Adapter class for pending mileage reports and completed mileage reports
 */
public class PendingMileageAdapter extends RecyclerView.Adapter<PendingMileageAdapter.PendingViewHolder> {

    /**
     * Single MileageData attached as a tag to every row and passed, under the key mileagepojo, to
     * whichever fragment a tap opens.
     */
    private final MileageData mileageReport;
    /**
     * Handed whole to the completed-report fragment as mileageAll and stored on each completed
     * row's arrow icon; the constructor replaces this empty list with the caller's list.
     */
    private ArrayList<MileageData> allMileages = new ArrayList<>();
    /**
     * Backing list for the rows; its size is the item count and its order decides which row gets a
     * header or a first, middle or end border.
     */
    private ArrayList<PersonMileageReport> personItems = new ArrayList<>();
    /**
     * Insert rows of the previous financial year, rebuilt on every bindInsertItem call; its size
     * marks where the current-year block starts.
     */
    private ArrayList<PersonMileageReport> previousItems = new ArrayList<>();
    /**
     * Insert rows of the current financial year; previousItems.size() plus this size is the
     * position where update rows begin.
     */
    private ArrayList<PersonMileageReport> currentItems = new ArrayList<>();
    /**
     * Rows with Update status, whatever their year; a size of one gives the lone update row a full
     * border. Only bindInsertItem refills it.
     */
    private ArrayList<PersonMileageReport> updateItems = new ArrayList<>();
    /**
     * Shared calendar reset with setTime before each use in bindInsertItem, so adding eleven
     * months never piles up across rows.
     */
    private Calendar c = Calendar.getInstance();
    /**
     * Parses only the date part before the first space of the incoming date strings.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
    /**
     * Financial-year bounds written by bindInsertItem just before it calls the year binders, which
     * read them to build the header label.
     */
    String startMonth, startYear, endMonth, endYear;
    private final LayoutInflater inflater;
    /**
     * Empty until the first header label or fallback range is built and never cleared afterwards,
     * so the fallback block in bindInsertItem runs only while it is still empty.
     */
    private String financial_year = "";
    /**
     * Cast to FragmentActivity in both click handlers to reach the support fragment manager, so it
     * must be one.
     */
    private final Context context;

    /***
     * Adapter constructor
     *
     * @param context activity context
     * @param personObj  list of person mileage reports
     * @param allMileages list of all mileages
     * @param mileageObj a single item from mileage data
     */
    public PendingMileageAdapter(Context context, List<PersonMileageReport> personObj, List<MileageData> allMileages, MileageData mileageObj) {
        // Both casts keep the caller's list objects rather than copying them, so callers must pass
        // ArrayList instances, and later changes to those lists show up here.
        this.personItems = (ArrayList<PersonMileageReport>) personObj;
        this.allMileages = (ArrayList<MileageData>) allMileages;
        this.context = context;
        inflater = LayoutInflater.from(context);
        this.mileageReport = mileageObj;
    }

    /***
     * On create view holder method used to return view representing items in list
     * @param parent parent  view group
     * @param viewType view type of view holder
     * @return a view of view holder
     */

    @Override
    public PendingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Because getItemViewType returns the position, this runs once per distinct position
        // instead of sharing holders between rows.
        return createRow(parent,viewType);
    }

    /**
     * On bind view holder method used to bind the data from object to view
     * @param holder view holder view
     * @param position row position
     */
    @Override
    public void onBindViewHolder(PendingViewHolder holder, int position) {
        bindRow(holder,position);
    }

    /**
     * create row method used to create new object for view holder
     * @param parent parent  view group
     * @param viewType view type of view holder
     * @return view holder object
     */
    public PendingViewHolder createRow(ViewGroup parent,int viewType){
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        View itemView = inflater.inflate(R.layout.pending_milege_report_listitem, parent, false);
        return new PendingViewHolder(itemView);
    }

    /**
     * Bind row method used to map the data from object to view
     * @param holder view holder view
     * @param position adapter position
     */
    public void bindRow(PendingViewHolder holder, int position){
        // Bind the data from the object to the individual row views
        final PersonMileageReport personPojo = personItems.get(position);

        if (personItems.isEmpty()) {
            // Hides both the pending card and the completed row.
            holder.cardView.setVisibility(View.GONE);
            holder.completedLayout.setVisibility(View.GONE);

        } else {
            // Each one of the mileage monthly reporting uncompleted months will have same details
            if (personPojo.getStatus().equalsIgnoreCase("Insert")) {
                bindInsertItem(holder, personPojo, position);
            } else if (personPojo.getStatus().equalsIgnoreCase("Update")) {
                bindUpdateItem(holder,personPojo,position);
            }

            // on clikc listener for the enter button
            holder.enterButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The button's tag is this row's report and the month text's tag is the shared
                    // mileageReport, both set by bindInsertItem or the year binders.
                    MileageData mileageObj = (MileageData) holder.pendingMonth.getTag();
                    PersonMileageReport personObj = (PersonMileageReport) holder.enterButton.getTag();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("personmileagepojo", personObj);
                    bundle.putSerializable("mileagepojo", mileageObj);
                    // editFlag false marks a new entry; the completed-report path below sends
                    // true.
                    bundle.putString("editFlag", "false");
                    InsertMileageFragment fragobj = new InsertMileageFragment();
                    FragmentManager fragmentManager = ((FragmentActivity) context).getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragobj.setArguments(bundle);
                    // Replace swaps out the current screen, and addToBackStack lets Back return to
                    // this list.
                    fragmentTransaction.replace(R.id.activity_base_frame_for_fragments, fragobj, "InsertMileageFragment");
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                }
            });

            // on click listener for the completed mileage reports
            holder.completedLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The clicked view is completedLayout, whose tag bindUpdateItem set to the
                    // row's report.
                    PersonMileageReport pojo = (PersonMileageReport) view.getTag();
                    MileageData milegePojo = (MileageData) holder.completedMonth.getTag();
                    Bundle completedBundle = new Bundle();
                    completedBundle.putSerializable("personmileagepojo", pojo);
                    completedBundle.putSerializable("mileagepojo", milegePojo);
                    // This works because ArrayList is Serializable, which the field's ArrayList
                    // type guarantees.
                    completedBundle.putSerializable("mileageAll", allMileages);
                    completedBundle.putString("editFlag", "true");
                    CompletedMileageReportFragment fragobj = new CompletedMileageReportFragment();
                    FragmentManager fragmentManager = ((FragmentActivity) context).getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                    fragobj.setArguments(completedBundle);
                    fragmentTransaction.replace(R.id.activity_base_frame_for_fragments, fragobj);
                    fragmentTransaction.addToBackStack(null);
                    fragmentTransaction.commit();
                }
            });
        }
    }

    /***
     * Bind the insert action items
     * @param holder mileage adapter view holder
     * @param readingData mileage data
     * @param position position of adapter
     */
    private void bindInsertItem(PendingViewHolder holder, PersonMileageReport readingData, int position) {
        // Insert rows show the pending card and hide the completed row, the reverse of
        // bindUpdateItem.
        holder.cardView.setVisibility(View.VISIBLE);
        holder.completedLayout.setVisibility(View.GONE);
        // The three groupings are cleared and refilled from the whole list on each insert bind, so
        // they reflect personItems at that moment; bindUpdateItem only reads them.
        previousItems.clear();
        currentItems.clear();
        updateItems.clear();
        //get previous, current and update items
        //These items will be used for changing the border background of each option when there are multiple tax years to show
        for (int i = 0; i < personItems.size(); i++) {
            // Financial year and status both compare ignoring case; an update row below is counted
            // by status alone, whatever its financial year.
            if (personItems.get(i).getFinancialYear().equalsIgnoreCase("Previous")&& personItems.get(i).getStatus().equalsIgnoreCase("insert")) {
                previousItems.add(personItems.get(i));
            }
            if (personItems.get(i).getFinancialYear().equalsIgnoreCase("Current") && personItems.get(i).getStatus().equalsIgnoreCase("insert")) {
                currentItems.add(personItems.get(i));
            }
            if (personItems.get(i).getStatus().equalsIgnoreCase("update")) {
                updateItems.add(personItems.get(i));
            }
        }
        String date;
        try {
            date = readingData.getCalculatedPeriodStartDt();
            // The period start shows as full month name and year, so a start in April shows April
            // followed by its year.
            String reportingMonth = formatMonthYear(date);
            holder.pendingMonth.setText(reportingMonth);
            // The financial-year start comes from the edit flag, which must hold a yyyy-MM-dd date
            // followed by a space; a missing space makes substring throw an index exception that
            // this catch does not cover.
            String parseDate = readingData.getEditFlag();
            String substr = parseDate.substring(0, parseDate.indexOf(' '));
            Date parsedDate = dateFormat.parse(substr);
            c.setTime(parsedDate);
            startMonth = new SimpleDateFormat("MMM", Locale.getDefault()).format(c.getTime());
            startYear = new SimpleDateFormat("yyyy", Locale.getDefault()).format(c.getTime());
            // Eleven months on from the start gives the last month of a twelve-month year: an
            // April start in year Y ends in March of Y+1.
            c.add(Calendar.MONTH, 11);
            endMonth = new SimpleDateFormat("MMM", Locale.getDefault()).format(c.getTime());
            endYear = new SimpleDateFormat("yyyy", Locale.getDefault()).format(c.getTime());
            // The year binders read startMonth through endYear, so they must run after those are
            // set here.
            if (readingData.getFinancialYear().equalsIgnoreCase("previous") || readingData.getFinancialYear().equalsIgnoreCase("current")) {
                bindTaxYearItem(holder,readingData,position);
            }
            // Runs only while no label has been built yet, for example for an early insert row
            // that is neither previous nor current. It fills financial_year with the unshifted
            // range without displaying it, and from then on this block is skipped.
            if(financial_year.equalsIgnoreCase("")){
                 financial_year="(" + startMonth + " " + startYear + " - " + endMonth + " " + endYear + ")";
                holder.enterButton.setVisibility(View.VISIBLE);
                holder.financialYearLayout.setVisibility(View.VISIBLE);
                holder.enterButton.setTag(readingData);
                holder.pendingMonth.setTag(mileageReport);
            }


        } catch (ParseException e) {
            // On a parse failure the month text is already set, while the year fields keep their
            // earlier values and no tags are set for this row.
            Log.d("", "Exception:  ");
        }
    }

    /***
     * Bind the tax year items
     * @param holder mileage adapter view holder
     * @param mileageData mileage data
     * @param position position of adapter
     */
    private void bindTaxYearItem(PendingViewHolder holder, PersonMileageReport mileageData,int position) {
        // Case is ignored here, matching the check in bindInsertItem that decided to call this.
        if (mileageData.getFinancialYear().equalsIgnoreCase("previous")) {
            bindPreviousYear(holder,position,mileageData);
        } else if (mileageData.getFinancialYear().equalsIgnoreCase("current")) {
            bindCurrentYear(holder,position,mileageData);
        }
    }

    /***
     * Bind the previous tax year items
     * @param holder mileage adapter view holder
     * @param position adapter position
     * @param mileageObj mileage data
     */
    private void bindPreviousYear(PendingViewHolder holder, int position, PersonMileageReport mileageObj) {
        // Margins on these params are in pixels; a fresh params object per bind keeps rows from
        // sharing one.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Position 0 is the first previous-year row, which holds the block's header and its only
        // enabled button.
        if (position == 0) {
            holder.currentYear.setText(R.string.previous_tax_year);
            // Shifts the computed range back a year: a range from April Y to March Y+1 is labelled
            // April Y-1 to March Y.
            financial_year="(" + startMonth + " " + (Integer.parseInt(startYear) - 1) + " - " + endMonth + " " + (Integer.parseInt(endYear) - 1) + ")";
            holder.currentYearLabel.setText(financial_year);
            holder.currentYearLabel.setVisibility(View.VISIBLE);
            holder.financialYearLayout.setVisibility(View.VISIBLE);
            holder.enterButton.setVisibility(View.VISIBLE);
            holder.enterButton.setText(R.string.enter_milage_button);
            holder.enterButton.setBackgroundColor(context.getResources().getColor(R.color.btn_green, context.getTheme()));
            holder.enterButton.setEnabled(true);
            holder.pendingMonth.setBackground(context.getResources().getDrawable(R.drawable.invoice_bg, context.getTheme()));
            holder.enterButton.setTag(mileageObj);
            holder.pendingMonth.setTag(mileageReport);
            // A lone previous row gets a closed border and 20-pixel margins above and below;
            // otherwise it opens a border that the middle and end rows continue.
            if (previousItems.size() == 1) {
                holder.cardView.setBackground(context.getDrawable(R.drawable.mileage_border_for_view));
                params.setMargins(0, 20, 0, 20);
                holder.buttonHolder.setLayoutParams(params);
            } else {
                holder.cardView.setBackground(context.getDrawable(R.drawable.mileage_border_line_for_first_item));
            }
        } else {
            // Later previous-year rows hide the header and show a disabled, grey, transparent
            // Enter next button, so only the first row of the block can be opened.
            holder.financialYearLayout.setVisibility(View.GONE);
            holder.enterButton.setVisibility(View.VISIBLE);
            holder.enterButton.setText(R.string.enter_next);
            holder.enterButton.setEnabled(false);
            holder.pendingMonth.setElevation(0);
            holder.enterButton.setTextColor(context.getResources().getColor(R.color.light_gray, context.getTheme()));
            holder.enterButton.setBackgroundColor(context.getResources().getColor(R.color.transparent, context.getTheme()));
            holder.pendingMonth.setBackground(context.getResources().getDrawable(R.drawable.pending_mileage_border, context.getTheme()));
            holder.enterButton.setTag(mileageObj);
            holder.pendingMonth.setTag(mileageReport);
            // The last previous-year row, at previousItems.size() - 1, closes the border and adds
            // a bottom margin; rows in between use the middle border.
            if (position == previousItems.size() - 1) {
                holder.cardView.setBackground(context.getDrawable(R.drawable.mileage_end_list_items));
                params.setMargins(0, 0, 0, 20);
                holder.buttonHolder.setLayoutParams(params);
            } else {
                holder.cardView.setBackground(context.getDrawable(R.drawable.mileage_mid_list_items));
            }
        }
    }

    /***
     * Bind the current tax year items
     * @param holder mileage adapter view holder
     * @param position adapter position
     * @param mileageObj mileage data
     */
    private void bindCurrentYear(PendingViewHolder holder, int position, PersonMileageReport mileageObj) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // The current-year block starts right after the previous-year rows; with two previous rows
        // the current header is at position 2.
        if (position == previousItems.size()) {
            holder.currentYear.setText(R.string.current_tax_year);
            // A top margin separates the current-year card from a previous-year block above it;
            // with no previous rows no gap is added.
            if(!previousItems.isEmpty()){
                ConstraintLayout.LayoutParams  params1=
                        new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_PARENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
                params1.setMargins(0, 20, 0, 0);
                holder.constraintLayout.setLayoutParams(params1);
            }
            // Uses the computed range unshifted, unlike the previous-year header.
            financial_year="(" + startMonth + " " + startYear + " - " + endMonth + " " + endYear + ")";
            holder.currentYearLabel.setText(financial_year);
            holder.currentYearLabel.setVisibility(View.VISIBLE);
            holder.financialYearLayout.setVisibility(View.VISIBLE);
            holder.enterButton.setVisibility(View.VISIBLE);
            holder.enterButton.setText(R.string.enter_milage_button);
            holder.enterButton.setBackgroundColor(context.getResources().getColor(R.color.btn_green, context.getTheme()));
            holder.enterButton.setEnabled(true);
            holder.pendingMonth.setBackground(context.getResources().getDrawable(R.drawable.invoice_bg, context.getTheme()));
            holder.enterButton.setTag(mileageObj);
            holder.pendingMonth.setTag(mileageReport);
            // Same border rule as the previous-year header, counted over current-year rows only.
            if (currentItems.size() == 1) {
                holder.cardView.setBackground(context.getDrawable(R.drawable.mileage_border_for_view));
                params.setMargins(0, 20, 0, 20);
                holder.buttonHolder.setLayoutParams(params);
            } else {
                holder.cardView.setBackground(context.getDrawable(R.drawable.mileage_border_line_for_first_item));
            }
        } else {
            holder.financialYearLayout.setVisibility(View.GONE);
            holder.enterButton.setVisibility(View.VISIBLE);
            holder.enterButton.setText(R.string.enter_next);
            holder.enterButton.setEnabled(false);
            holder.pendingMonth.setElevation(0);
            holder.enterButton.setTextColor(context.getResources().getColor(R.color.light_gray, context.getTheme()));
            holder.enterButton.setBackgroundColor(context.getResources().getColor(R.color.transparent, context.getTheme()));
            holder.pendingMonth.setBackground(context.getResources().getDrawable(R.drawable.pending_mileage_border, context.getTheme()));
            holder.enterButton.setTag(mileageObj);
            holder.pendingMonth.setTag(mileageReport);
            // With two previous and three current rows, the last current row is position 4 and
            // gets the closing border.
            if (position == previousItems.size() + currentItems.size() - 1) {
                holder.cardView.setBackground(context.getDrawable(R.drawable.mileage_end_list_items));
                params.setMargins(0, 0, 0, 20);
                holder.buttonHolder.setLayoutParams(params);
            } else {
                holder.cardView.setBackground(context.getDrawable(R.drawable.mileage_mid_list_items));
            }
        }
    }

    /***
     * Bind the updated items
     * @param holder mileage adapter view holder
     * @param position adapter position
     * @param mileageObj mileage data
     */
    private void bindUpdateItem(PendingViewHolder holder, PersonMileageReport mileageObj,int position){
        // Update rows follow all insert rows. These counts come from the most recent
        // bindInsertItem call and are not rebuilt here, so before any insert row is bound they are
        // empty.
        int updateStartPosition = previousItems.size() + currentItems.size();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        // Default margins are 20 pixels top and bottom; the first-row branch narrows them to top
        // only.
        params.setMargins(0, 20, 0, 20);
        if (updateItems.size() == 1) {
            holder.constraintLayout.setBackground(context.getDrawable(R.drawable.mileage_border_for_view));
            holder.completedLayout.setLayoutParams(params);

        } else {

            // The first update row opens the border. The row whose position equals
            // updateItems.size() gets the end border with both margins, and any other update row
            // gets the middle border.
            if (position == updateStartPosition) {
                holder.constraintLayout.setBackground(context.getDrawable(R.drawable.mileage_border_line_for_first_item));
                params.setMargins(0, 20, 0, 0);
                holder.completedLayout.setLayoutParams(params);
            } else if (position == updateItems.size()) {
                holder.constraintLayout.setBackground(context.getDrawable(R.drawable.mileage_end_list_items));
                holder.completedLayout.setLayoutParams(params);
            } else {
                holder.constraintLayout.setBackground(context.getDrawable(R.drawable.mileage_mid_list_items));
            }
        }
        // The pending card is hidden so only the completed row shows.
        holder.cardView.setVisibility(View.GONE);
        holder.completedLayout.setVisibility(View.VISIBLE);
        String updateDate = mileageObj.getPeriodStartDt();
        // An empty start date, or the text null, is skipped and leaves the month text unchanged;
        // any other value must contain a space, as formatMonthYear requires.
        if (!updateDate.equalsIgnoreCase("") && !updateDate.equalsIgnoreCase("null")) {
            String updatedDate = formatMonthYear(updateDate);
            holder.completedMonth.setText(updatedDate);
        }
        // These tags are what the completed-row click handler in bindRow reads.
        holder.completedLayout.setTag(mileageObj);
        holder.completedMonth.setTag(mileageReport);
        holder.arrowIcon.setTag(allMileages);
        holder.currentYear.setText(R.string.current_tax_year);

    }
    /**
     * Item count method used to return the size of array
     *
     * @return size of an array
     */
    @Override
    public int getItemCount() {
        // One row per report, so this count also bounds the positions bindRow receives.
        return personItems.size();
    }

    /***
     * Get adapter position
     * @param position adapter position
     * @return position value
     */
    @Override
    public int getItemViewType(int position) {
        // Returning the position gives each row its own view type. RecyclerView reuses a holder
        // only for the same type, so margins, backgrounds and visibility set on one row never
        // carry over to another.
        return position;
    }


    /***
     * format month year method used to format the date value to required format
     * @param date current date in string
     * @return the formatted date
     */
    private String formatMonthYear(String date) {
        // Requires a space after the date part: without one, indexOf returns -1 and substring
        // throws.
        String substr = date.substring(0, date.indexOf(' '));
        Calendar calendar = Calendar.getInstance();
        try {
            // If parsing fails, calendar keeps the current time, so the current month and year are
            // returned instead.
            Date parsedDate = dateFormat.parse(substr);
            calendar.setTime(parsedDate);
        } catch (ParseException e) {
            Log.d("", "Exception:");
        }
        // MMMM gives the full month name in the default locale, followed by a space and the year.
        return new SimpleDateFormat("MMMM", Locale.getDefault()).format(calendar.getTime()) + " " + new SimpleDateFormat("yyyy", Locale.getDefault()).format(calendar.getTime());
    }

    /***
     * Pending view holder used to hold and display the data along with the card views
     */
    class PendingViewHolder extends RecyclerView.ViewHolder {
        final Button enterButton;
        final LinearLayout financialYearLayout;
        final TextView currentYear;
        final TextView pendingMonth;
        final TextView currentYearLabel;
        final LinearLayout completedLayout;
        final CardView cardView;
        final TextView completedMonth;
        final ImageView arrowIcon;
        final LinearLayout buttonHolder;
        /**
         * Not final, unlike the other views; bindCurrentYear sets its layout params and
         * bindUpdateItem sets its background.
         */
        ConstraintLayout constraintLayout;

        PendingViewHolder(View view) {
            super(view);
            // Each view is looked up once per holder from the pending_milege_report_listitem
            // layout inflated in createRow.
            cardView = (CardView) view.findViewById(R.id.mr_pending_report_cardview);
            completedLayout = (LinearLayout) view.findViewById(R.id.ll_completedreportview);
            buttonHolder= (LinearLayout) view.findViewById(R.id.buttonHolder);
            pendingMonth = (TextView) view.findViewById(R.id.tv_pending_month);
            arrowIcon = (ImageView) view.findViewById(R.id.iv_rightarrow);
            completedMonth = (TextView) view.findViewById(R.id.tv_completed_month);
            currentYearLabel = (TextView) view.findViewById(R.id.pending_mileage_report_currentyear_textview);
            currentYear = (TextView) view.findViewById(R.id.pending_mileage_report_currentyear);
            financialYearLayout = (LinearLayout) view.findViewById(R.id.ll_financialyear);
            enterButton = (Button) view.findViewById(R.id.btn_enter_mileage);
            constraintLayout =(ConstraintLayout)view.findViewById(R.id.constraint_layout);

        }
    }
}
