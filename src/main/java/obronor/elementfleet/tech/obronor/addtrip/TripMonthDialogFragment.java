/*
 * Shows a dialog listing TaxYearPeriod entries passed in the arguments and reports the tapped
 * entry to a MonthSelectionListener. newInstance stores the list in the arguments and the listener
 * in a field; a listener that is a Fragment is also set as the target fragment. onAttach restores
 * the listener from that target when the field is empty, and onDismiss clears it. A tap on an
 * entry dismisses the dialog and then passes the whole list and the position, while a tap on the
 * background only dismisses.
 */
package obronor.elementfleet.tech.obronor.addtrip;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elementfleet.obronor.R;

import java.util.ArrayList;
import java.util.List;

public class TripMonthDialogFragment extends DialogFragment implements MonthSelectionAdapter.MonthClickListener {

    /**
     * Read from the arguments in onCreateView; stays null when the fragment has no arguments.
     */
    private ArrayList<TaxYearPeriod> months;
    MonthSelectionListener listener;
    RecyclerView monthList;

    public TripMonthDialogFragment() {
    }

    public static TripMonthDialogFragment newInstance(List<TaxYearPeriod> monthList, MonthSelectionListener listener) {
        final TripMonthDialogFragment fragment = new TripMonthDialogFragment();
        // The listener is held in a field, not the arguments; a fragment listener is also set as
        // the target fragment, so a recreated dialog takes it again in onAttach.
        fragment.listener = listener;
        if (listener instanceof android.support.v4.app.Fragment) {
            fragment.setTargetFragment((android.support.v4.app.Fragment) listener, 0);
        }
        Bundle args = new Bundle();
        // The cast needs the caller's list to be an ArrayList; any other List type throws
        // ClassCastException here.
        args.putSerializable("trip_log_months_list", (ArrayList<TaxYearPeriod>) monthList);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(0, R.style.DialogTheme);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        // With the listener cleared, nothing is reported after the dialog has been dismissed.
        listener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Read on every view creation, so a recreated dialog gets the list back from its saved
        // arguments.
        if (getArguments() != null) {
            months = (ArrayList<TaxYearPeriod>) getArguments().getSerializable("trip_log_months_list");
        }

        View view =  inflater.inflate(R.layout.fragment_quarterly_user_dialog_trip_logs, container, false);

        monthList = (RecyclerView) view.findViewById(R.id.tripMonthSelectionQuarterlyUserRecyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        DividerItemDecoration tripLogsDivider = new DividerItemDecoration(this.getContext(),
                layoutManager.getOrientation());
        tripLogsDivider.setDrawable(getResources().getDrawable(
                R.drawable.trip_logs_divider, getContext().getTheme()));

        // Tells RecyclerView that changes to the items do not change the list's own size.
        monthList.setHasFixedSize(true);
        monthList.setLayoutManager(layoutManager);
        monthList.addItemDecoration(tripLogsDivider);

        MonthSelectionAdapter adapter = new MonthSelectionAdapter(getContext(), getMonths());
        adapter.setListener(this);
        monthList.setAdapter(adapter);

        // A tap on the root view that no child consumes closes the dialog.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackgroundClicked();
            }
        });

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fills only an empty field, so a listener set directly in newInstance is kept.
        if (listener == null && getTargetFragment() instanceof MonthSelectionListener) {
            listener = (MonthSelectionListener) getTargetFragment();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    private ArrayList<TaxYearPeriod> getMonths() {
        return months;
    }

    @Override
    public void onMonthClick(View view, int position) {
        dismiss();
        // The position indexes the same list that is handed back, since both come from this
        // dialog.
        if (listener != null)
            listener.onMonthSelected(months, position);
    }

    private void onBackgroundClicked() {
        dismiss();
    }
}
