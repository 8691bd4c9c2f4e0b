/*
 * Radio group form input whose value is the index of the checked button among its children, or -1
 * if none is checked. Each check change marks the input answered and notifies the WidgetBinder and
 * then the InputWidget. Both are held through weak references, so they are not kept alive and are
 * skipped once collected. isValid passes when the input is not mandatory or has seen any check
 * change.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.lang.ref.WeakReference;

public class RadioWidget extends RadioGroup implements FormWidget, RadioGroup.OnCheckedChangeListener {
    private boolean mandatory = false;
    /**
     * Set only by onCheckedChanged and never reset, so once any change is seen, a mandatory group
     * stays valid.
     */
    private boolean answered = false;
    private long ctaId;
    private WeakReference<WidgetBinder> listenerRef;
    private WeakReference<InputWidget> widgetRef;

    public RadioWidget(Context context) {
        super(context);

        // The group listens to itself, so checks made by setValue also reach onCheckedChanged and
        // mark it answered.
        setOnCheckedChangeListener(this);
    }

    @Override
    public boolean isValid() {
        return !mandatory || answered;
    }

    @Override
    public long getCtaId() {
        return ctaId;
    }

    @Override
    public String getType() {
        return "radio";
    }

    @Override
    public Object getValue() {
        if (getCheckedRadioButtonId() == -1) {
            // The same -1 sentinel that setValue skips, so a value read here can be written back
            // unchanged.
            return -1;
        }

        int index = -1;
        try {
            // Converts the checked view id into a child position, such as 2 for the third button;
            // any non-button child before it shifts the index.
            index = indexOfChild(findViewById(getCheckedRadioButtonId()));
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
        return index;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        answered = true;
        if (listenerRef != null && listenerRef.get() != null) {
            listenerRef.get().onFormValueChanged(this);
        }
        if (widgetRef != null && widgetRef.get() != null) {
            widgetRef.get().onValueChanged(getValue());
        }
    }

    public void setCtaId(long ctaId) {
        this.ctaId = ctaId;
    }

    @Override
    public void setListener(WidgetBinder clickListener) {
        listenerRef = new WeakReference<>(clickListener);
    }

    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }

    @Override
    public void setValue(Object value) {
        if (value == null) {
            return;
        }

        // Accepts anything whose text is an integer, such as Integer 2 or "2", which checks the
        // third child. Non-numeric text throws NumberFormatException to the caller, and an index
        // past the last child gives a null child.
        int index = Integer.parseInt(value.toString());
        if (index != -1) {
            RadioButton button = (RadioButton) getChildAt(index);
            button.setChecked(true);
        }
    }

    @Override
    public void setWidget(InputWidget widget) {
        widgetRef = new WeakReference<>(widget);
    }
}
