/*
 * Shows a list of tax-year periods with headers grouped by tax-year label, and reports the user's
 * choice to the parent fragment. The list arrives as a Serializable argument and is read in
 * onCreateView. Tapping a single-month period forwards the whole list and the tapped index to the
 * parent listener, then pops this fragment. A multi-month period is first expanded into twelve
 * months and shown in TripMonthDialogFragment. That dialog reports back through this fragment's
 * own onMonthSelected, which forwards to the parent and pops. The cross button pops without
 * selecting anything.
 */
package obronor.elementfleet.tech.obronor.addtrip;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.DividerItemDecoration;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.elementfleet.obronor.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class MonthSelectionFragment extends android.support.v4.app.Fragment implements MonthSelectionAdapter.MonthClickListener, MonthSelectionListener {

	private ArrayList<TaxYearPeriod> months;
	private MonthSelectionListener listener;

	public static MonthSelectionFragment newInstance(List<TaxYearPeriod> months) {
		MonthSelectionFragment fragment = new MonthSelectionFragment();

		Bundle args = new Bundle();
		// The cast requires the caller's list to actually be an ArrayList; any other List type
		// throws ClassCastException here.
		args.putSerializable("trip_log_months_list", (ArrayList<TaxYearPeriod>) months);
		fragment.setArguments(args);

		return fragment;
	}

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The parent fragment must implement MonthSelectionListener, because every selection is
		// forwarded to it. The listener is set in onCreate and cleared in onDetach.
		attachListener(getParentFragment());
	}

	@Override public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		ImageView imageView = view.findViewById(R.id.fragment_trip_month_selection_cross_button);
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				// -1 is the sentinel that selectMonth treats as "close without a choice".
				selectMonth(-1);
			}
		});
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (getArguments() != null) {
			months = (ArrayList<TaxYearPeriod>) getArguments().getSerializable("trip_log_months_list");
		}
		View rootView = inflater.inflate(R.layout.fragment_trip_month_selection, container, false);

		LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());

		DividerItemDecoration itemDecoration = new DividerItemDecoration(getContext(), layoutManager.getOrientation());

		RecyclerView tripRecyclerView = rootView.findViewById(R.id.tripMonthSelectionRecyclerView);
		tripRecyclerView.setHasFixedSize(true);
		tripRecyclerView.setLayoutManager(layoutManager);
		tripRecyclerView.addItemDecoration(itemDecoration);

		MonthSelectionAdapter adapter = new MonthSelectionAdapter(getContext(), getMonths());
		adapter.setListener(this);

		tripRecyclerView.setAdapter(adapter);

		// Added after the divider decoration, so headers are painted over the dividers. The
		// callback captures the same list the adapter uses, which keeps header positions aligned
		// with item positions.
		tripRecyclerView.addItemDecoration(new MonthHeaderDecoration(getResources().getDimensionPixelSize(R.dimen.trip_logs_month_section_header_height), true, createHeaderCallback(getMonths())));

		return rootView;
	}

	private void attachListener(android.support.v4.app.Fragment fragment) {
		try {
			listener = (MonthSelectionListener) fragment;
		} catch (ClassCastException e) {
			throw new ClassCastException(fragment.toString() + " must implement OnPlayerSelectionSetListener");
		}
	}

	private ArrayList<TaxYearPeriod> getMonths() {
		return months;
	}

	private MonthHeaderDecoration.HeaderCallback createHeaderCallback(final ArrayList<TaxYearPeriod> months) {
		return new MonthHeaderDecoration.HeaderCallback() {

			@Override public boolean isSectionStart(int position) {
				// A section starts at position 0 or wherever the label differs from the previous
				// item's, ignoring case. Example: labels A, a, B make sections start only at 0 and
				// 2.
				return position == 0 || !months.get(position).getTaxYearLabel().equalsIgnoreCase(months.get(position - 1).getTaxYearLabel());
			}

			@Override public CharSequence getSectionTitle(int position) {
				return months.get(position).getTaxYearLabel();
			}
		};
	}

	@Override
	public void onMonthClick(View view, int position) {
		selectMonth(position);
	}

	private void selectMonth(int position) {
		if (position < 0) {
			getFragmentManager().popBackStack();
		} else {
			TaxYearPeriod element = months.get(position);
			if (!element.isSingleMonth()) {
				// This fragment is passed as the dialog's listener, so the month picked there
				// comes back through onMonthSelected below.
				TripMonthDialogFragment.newInstance(buildMonths(element), this).show(getFragmentManager(), "QuarterlyUser Dialog Fragment");
			} else {
				listener.onMonthSelected(months, position);
				getFragmentManager().popBackStack();
			}
		}
	}

	// Expands a period into twelve consecutive calendar months starting at its start date
	private ArrayList<TaxYearPeriod> buildMonths(TaxYearPeriod element) {
		ArrayList<TaxYearPeriod> tripLogPeriods = new ArrayList<>();

		Date startDate = element.getStartDate();

		Calendar calendar = Calendar.getInstance();
		if (startDate != null) {
			calendar.setTime(startDate);
		}

		for (int i = 12; i > 0; i--) {
			String startDateString = "", endDateString = "";

			if (startDate != null) {
				// The day is reset to the first of the month before formatting. This matters after
				// a month is added on a month's last day: Calendar clamps the day, for example 31
				// to 30, and the reset undoes that clamp. Each entry spans a whole calendar month,
				// even when the start date falls mid-month.
				calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMinimum(Calendar.DAY_OF_MONTH));
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
				startDateString = sdf.format(calendar.getTime());

				calendar.set(Calendar.DAY_OF_MONTH, calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
				endDateString = sdf.format(calendar.getTime());

				// If startDate is null the calendar is never touched, and all twelve entries carry
				// empty start and end strings.
				calendar.add(Calendar.MONTH, 1);
			}

			tripLogPeriods.add(new TaxYearPeriod(getContext(), element.getPeriodType(), startDateString, endDateString, element.getStatus()));
		}

		return tripLogPeriods;
	}

	@Override public void onDetach() {
		super.onDetach();

		listener = null;
	}

	@Override
	public void onMonthSelected(List<TaxYearPeriod> dateList, int selectedSetPosition) {
		listener.onMonthSelected(dateList, selectedSetPosition);
		getFragmentManager().popBackStack();
	}
}
