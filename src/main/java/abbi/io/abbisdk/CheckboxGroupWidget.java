/*
 * Groups checkboxes in a LinearLayout and exposes their checked states to a form as one
 * comma-separated string of booleans. Boxes are added through addCheckBox, which also grows the
 * state array. Each check change rebuilds the states and the anyChecked flag, then notifies the
 * WidgetBinder and the InputWidget, both held through weak references. setValue accepts the same
 * comma-separated text, with or without brackets, and checks boxes by index.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class CheckboxGroupWidget extends LinearLayout implements FormWidget, CompoundButton.OnCheckedChangeListener {

    private List<CheckBox> checkBoxes;
    private long ctaId;
    private WeakReference<WidgetBinder> listenerRef;
    private WeakReference<InputWidget> widgetRef;
    /**
     * Holds one boolean per box, in the order the boxes were added. It stays null until the first
     * box is added, so an empty group reports "" from getValue.
     */
    private JSONArray checkedStates;
    private boolean mandatory = false;
    private boolean anyChecked = false;

    public CheckboxGroupWidget(Context context) {
        super(context);


        this.checkBoxes = new ArrayList<>();
    }

    public void addCheckBox(CheckBox cb)
    {
        checkBoxes.add(cb);
        cb.setOnCheckedChangeListener(this);
        this.addView(cb);
        if (this.checkedStates == null)
        {
            this.checkedStates = new JSONArray();
        }
        // The new box is recorded as unchecked whatever its current state. The array is rebuilt
        // from the real box states on the next check change.
        this.checkedStates.put(false);

    }

    @Override
    public String getValue() {
        if (this.checkedStates != null)
        {
            // Strips the brackets from the JSON text, so states [true,false] are returned as
            // "true,false".
            return this.checkedStates.toString().replace("[", "").replace("]", "");
        }

        return "";
    }

    @Override
    public void setValue(Object value) {
        if (value == null)
        {
            return;
        }

        try
        {
            String checkedStr = value.toString();
            // Re-adding the brackets lets the bare "true,false" form from getValue parse as a JSON
            // array.
            if (!checkedStr.startsWith("["))
            {
                checkedStr = "[" + checkedStr;
            }

            if (!checkedStr.endsWith("]"))
            {
                checkedStr = checkedStr + "]";
            }

            JSONArray arr = new JSONArray(checkedStr);
            // Entries map to boxes by index. If there are more entries than boxes, get throws; the
            // catch logs it, and the boxes already set keep their new state. Each setChecked that
            // changes a box triggers onCheckedChanged, so listeners are notified once per changed
            // box.
            for (int i=0; i < arr.length(); i++)
            {
                this.checkBoxes.get(i).setChecked(arr.getBoolean(i));
            }
        }
        catch (Exception e)
        {
            Logger.error(e.getMessage());
        }
    }

    @Override
    public boolean isValid() {
        // A group that is not mandatory is always valid. anyChecked is updated only in
        // onCheckedChanged.
        return !this.mandatory || this.anyChecked;
    }

    public void setCtaId(long ctaId) {
        this.ctaId = ctaId;
    }

    @Override
    public long getCtaId() {
        return this.ctaId;
    }

    @Override
    public String getType() {
        return "checkbox";
    }

    @Override
    public void setListener(WidgetBinder listener) {
        this.listenerRef = new WeakReference<>(listener);
    }

    @Override
    public void setWidget(InputWidget widget) {
        this.widgetRef = new WeakReference<>(widget);
    }

    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Recomputes both values from every box rather than only the one that changed, so they
        // always match all the boxes whichever one fired.
        this.anyChecked = false;
        this.checkedStates = new JSONArray();
        for (CheckBox cb : this.checkBoxes)
        {
            if (cb.isChecked())
            {
                this.anyChecked = true;
            }
            this.checkedStates.put(cb.isChecked());
        }

        if (this.listenerRef != null && this.listenerRef.get() != null)
        {
            this.listenerRef.get().onFormValueChanged(this);
        }

        if (this.widgetRef != null && this.widgetRef.get() != null)
        {
            this.widgetRef.get().onValueChanged((Object) getValue());
        }

    }
}
