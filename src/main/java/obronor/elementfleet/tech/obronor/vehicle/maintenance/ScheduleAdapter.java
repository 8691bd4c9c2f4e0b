/*
 * Expandable list adapter over MaintenanceItem groups. Each entry in items is a header row showing
 * its title, and its children are the rows beneath it, showing a description, a type and a Yes/No
 * value for required. Views handed back by the list are reused, so each call sets every text field
 * again rather than relying on an earlier value.
 */
package obronor.elementfleet.tech.obronor.vehicle.maintenance;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.elementfleet.obronor.R;

import java.util.ArrayList;

public class ScheduleAdapter extends BaseExpandableListAdapter {

    private ArrayList<MaintenanceItem> items;
    private Context context;

    /**
     * Package-private, so only code in this package can build it. The list is kept by reference,
     * not copied, so changes the caller makes show on the next redraw.
     */
    ScheduleAdapter(Context context, ArrayList<MaintenanceItem> items) {
        this.context = context;
        this.items = items;
    }


    @Override
    public Object getChild(int groupPosition, int childPosition) {
        // Throws IndexOutOfBoundsException for a group or child position outside the current
        // lists.
        return items.get(groupPosition).getChildren().get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(int i, int i1, boolean b, View view, ViewGroup viewGroup) {
        MaintenanceItem item = (MaintenanceItem) getChild(i, i1);

        if (view == null) {
            LayoutInflater inflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflator.inflate(R.layout.schedule_details, null);
        }

        TextView schedule_adapter_description = (TextView) view.findViewById(R.id.schedule_adapter_description);
        // Falls back to the name when the description is null, empty or the literal text "null".
        // In that case the name must be non-null, since trim is called on it.
        if (item.getDescription() == null || item.getDescription().equals("null") || item.getDescription().equals(""))
            schedule_adapter_description.setText(item.getName().trim());
        else
            schedule_adapter_description.setText(item.getDescription().trim());


        TextView schedule_adapter_type = (TextView) view.findViewById(R.id.schedule_adapter_type);
        // Type and required are used without null checks, so a child built with null for either of
        // them throws here.
        schedule_adapter_type.setText(item.getType().trim());


        TextView schedule_adapter_required = (TextView) view.findViewById(R.id.schedule_adapter_required);
        // Only the exact string "1" shows Yes. Values such as "0", "true" or "Y" all show No.
        if (item.getRequired().equalsIgnoreCase("1")) {
            schedule_adapter_required.setText("Yes");
        } else
            schedule_adapter_required.setText("No");
        return view;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return items.get(groupPosition).getChildren().size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return items.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return items.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int i, boolean b, View view, ViewGroup viewGroup) {
        MaintenanceItem item = (MaintenanceItem) getGroup(i);

        if (view == null) {
            LayoutInflater inflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflator.inflate(R.layout.vehicle_schedule_maintenace_header, null);
        }

        TextView scheduled_title_header = (TextView) view.findViewById(R.id.schedule_title_header);
        // Groups must come from the title constructor. A leaf placed in items has a null title and
        // throws here.
        scheduled_title_header.setText(item.getTitle().trim());

        return view;
    }

    @Override
    public boolean isChildSelectable(int i, int i1) {
        return true;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }
}
