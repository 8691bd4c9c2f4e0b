package obronor.elementfleet.tech.obronor.bookappointment;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.elementfleet.obronor.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists a supplier's services as check boxes. Ticking or clearing one marks the item and tells the
 * listener. Services that cannot be changed (not available, or among the preventive maintenance
 * codes handed in) are shown disabled.
 */
public class ServiceAdapter extends RecyclerView.Adapter<ServiceAdapter.ServiceViewHolder> {

    /** Told when the user ticks or clears a service. */
    public interface ServiceSelectionListener {
        void onServiceChecked(ServiceItem service);

        void onServiceUnchecked(ServiceItem service);
    }

    private final List<ServiceItem> services;
    private final ServiceSelectionListener listener;
    private final List<String> lockedCodes;

    /**
     * @param pmCodes the preventive maintenance service codes, one a line ("" for none); those
     *                services are shown ticked and cannot be cleared
     */
    public ServiceAdapter(ArrayList<ServiceItem> services, ServiceSelectionListener listener, String pmCodes) {
        // The list is held, not copied, so ticking a box changes the caller's items through
        // setSelected.
        this.services = services;
        this.listener = listener;
        // A null or empty string locks nothing. Codes must match getCode() exactly, so a stray
        // space or carriage return around a code leaves that service unlocked.
        this.lockedCodes = pmCodes == null || pmCodes.isEmpty() ? new ArrayList<String>()
                : Arrays.asList(pmCodes.split("\n"));
    }

    @Override
    public ServiceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_book_service, parent, false);
        return new ServiceViewHolder(row);
    }

    @Override
    public void onBindViewHolder(ServiceViewHolder holder, int position) {
        final ServiceItem service = services.get(position);
        boolean locked = lockedCodes.contains(service.getCode());
        // Cleared before setChecked, because a recycled holder still carries the previous row's
        // listener and would mark and report that other service.
        holder.checkBox.setOnCheckedChangeListener(null);
        holder.checkBox.setText(service.getTitle());
        // A locked service shows ticked even when its item is not selected; its selected flag is
        // left as it is.
        holder.checkBox.setChecked(service.isSelected() || locked);
        // The user cannot change a disabled box, so locked and unavailable services never reach
        // the listener from a tap.
        holder.checkBox.setEnabled(service.isAvailable() && !locked);
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The item is updated before the listener runs, so the listener sees the new
                // state.
                service.setSelected(isChecked);
                if (isChecked) {
                    listener.onServiceChecked(service);
                } else {
                    listener.onServiceUnchecked(service);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return services.size();
    }

    static class ServiceViewHolder extends RecyclerView.ViewHolder {
        final CheckBox checkBox;

        ServiceViewHolder(View itemView) {
            super(itemView);
            checkBox = itemView.findViewById(R.id.row_book_service_check);
        }
    }
}
