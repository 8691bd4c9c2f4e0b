/*
 * Spinner adapter that pairs the image resource at each index of flags with the text at the same
 * index of CountryNames. Position 0 renders an empty filler layout instead, so the first entry
 * acts as a blank placeholder. getCount follows flags.length, so CountryNames must be at least as
 * long as flags, or getView throws for the extra positions.
 */
package obronor.elementfleet.tech.obronor.vehicle.insurance.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elementfleet.obronor.R;

public class InsuranceSpinnerAdapter extends BaseAdapter {
    Context mContext;
    LayoutInflater mLayoutInflater;
    int flags[];
    String[] mCountryNames;

    public InsuranceSpinnerAdapter(Context context, int flags[], String[] CountryNames) {
        mContext = context;
        this.flags = flags;
        mCountryNames = CountryNames;
        mLayoutInflater = (LayoutInflater.from(mContext));

    }

    @Override
    public int getCount() {
        return flags.length;
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    /**
     * Ignores the view passed in and inflates a new row for each call. Example: with three flags,
     * positions 1 and 2 show flags[1]/CountryNames[1] and flags[2]/CountryNames[2], while position
     * 0 shows the filler.
     */
    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        view = null;
        if (i == 0) {
            view = mLayoutInflater.inflate(R.layout.empty_filler, null);

        } else {
            view = mLayoutInflater.inflate(R.layout.insurance_fragment_spinner, null);
            ImageView icon = (ImageView) view.findViewById(R.id.fragment_insurance_spinner_iv_flag);
            TextView names = (TextView) view.findViewById(R.id.fragment_insurance_spinner_tv_country_name);
            // Forces the flag visible in case the row layout declares it GONE or INVISIBLE.
            if (icon.getVisibility() == View.GONE || icon.getVisibility() == View.INVISIBLE) {
                icon.setVisibility(View.VISIBLE);
            }
            icon.setImageResource(flags[i]);
            names.setText(mCountryNames[i]);
        }
        return view;
    }
}
