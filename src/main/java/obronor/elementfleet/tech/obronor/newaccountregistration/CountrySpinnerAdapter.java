/*
 * Feeds a spinner one row per country, pairing each flag drawable with the country name at the
 * same index of two parallel arrays.
 */
package obronor.elementfleet.tech.obronor.newaccountregistration;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elementfleet.obronor.R;

public class CountrySpinnerAdapter extends BaseAdapter{
    private Context context;
    private int[] flags;
    private String[] countryNames;
    private LayoutInflater inflater;

    public CountrySpinnerAdapter(Context applicationContext, int[] flags, String[] countryNames) {
        this.context = applicationContext;
        this.flags = flags;
        this.countryNames = countryNames;
        inflater = LayoutInflater.from(this.context);
    }

    @Override
    public int getCount() {
        // The row count comes from the flags array only, so countryNames must hold at least as
        // many entries or getView fails on the extra positions.
        return flags.length;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @SuppressLint("ViewHolder")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call and convertView is never reused, which is why the
        // ViewHolder lint warning is suppressed above.
        convertView = inflater.inflate(R.layout.activity_register_spinner_view, null);

        ImageView icon = (ImageView) convertView.findViewById(R.id.activity_register_spinner_iv_flag);
        TextView names = (TextView) convertView.findViewById(R.id.activity_register_spinner_tv_country_name);

        icon.setImageResource(flags[position]);
        names.setText(countryNames[position]);

        return convertView;
    }
}
