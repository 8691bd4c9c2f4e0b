/*
 * Reads the violation from the arguments, sets the host's header title, then fills each detail
 * field through showText, which puts in the not-available text for missing values. The date is cut
 * to the part before the first space, and the amount is formatted to two decimals with a dollar
 * sign. The vendor site becomes a clickable link only when showText actually showed it.
 */
package obronor.elementfleet.tech.obronor.myinformation;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elementfleet.obronor.R;

import java.math.BigDecimal;
import java.util.Locale;

import obronor.elementfleet.tech.obronor.home.NotificationListener;

/**
 * Details of one violation, passed as "violationData" by the violations list. The vendor's web
 * site, when there is one, opens in a browser.
 */
public class ViolationDetailFragment extends Fragment {
    /**
     * Set only when the host activity implements NotificationListener, and cleared on detach, so
     * each use is null-checked.
     */
    private NotificationListener listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof NotificationListener) {
            listener = (NotificationListener) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_violation_detail, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The arguments must be present. A null entry leaves the fields with the layout's own
        // texts, since the method returns right after setting the title.
        final ViolationModel violation = (ViolationModel) getArguments().getSerializable("violationData");
        if (listener != null) {
            listener.updateState(getResources().getString(R.string.my_info_violation), true);
        }
        if (violation == null) {
            return;
        }
        showText(view, R.id.tv_violation_detail_number, violation.getViolationNumber());
        String date = violation.getVioDt();
        // vioDt holds a date and a time; only the date part is shown.
        if (date != null && date.indexOf(' ') > 0) {
            date = date.substring(0, date.indexOf(' '));
        }
        showText(view, R.id.tv_violation_detail_date, date);
        String amount = violation.getVioAmt();
        try {
            // For example "12.345" rounds half up to 12.35 and shows as "$12.35"; the default
            // locale picks the decimal sign, so some locales show "$12,35". A null or non-numeric
            // amount falls into the catch and shows as not available.
            amount = "$" + String.format(Locale.getDefault(), "%.2f", new BigDecimal(amount).setScale(2, BigDecimal.ROUND_HALF_UP));
        } catch (NumberFormatException | NullPointerException e) {
            amount = null;
        }
        showText(view, R.id.tv_violation_detail_amount, amount);
        showText(view, R.id.tv_violation_detail_type, violation.getVioType());
        showText(view, R.id.tv_violation_detail_status, violation.getStatusType());
        showText(view, R.id.tv_violation_detail_city, violation.getVioCityNm());
        showText(view, R.id.tv_violation_detail_tag, violation.getTagNo());
        // When both names are empty the joined " " trims to an empty string, which showText
        // reports as not available.
        showText(view, R.id.tv_violation_detail_driver, (violation.getFirstNm() + " " + violation.getLastNm()).trim());
        showText(view, R.id.tv_violation_detail_document, violation.getDocNm());
        TextView vendorView = view.findViewById(R.id.tv_violation_detail_vendor_web);
        if (showText(view, R.id.tv_violation_detail_vendor_web, violation.getVendorWEB())) {
            vendorView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String url = violation.getVendorWEB();
                    if (!url.startsWith("http")) {
                        url = "https://" + url;
                    }
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                }
            });
        }
    }

    /**
     * Sets the text, or the "not available" text in grey when the value is empty or "null";
     * returns whether a value was shown.
     */
    private boolean showText(View root, int id, String value) {
        TextView textView = root.findViewById(id);
        if (value == null || value.trim().isEmpty() || value.equalsIgnoreCase("null")) {
            textView.setText(getResources().getString(R.string.notavailable));
            textView.setTextColor(getResources().getColor(R.color.neutral_lighter_grey, getActivity().getTheme()));
            return false;
        }
        textView.setText(value);
        return true;
    }
}
