/*
 * An EditText used as a form field. Its text is the field's value, and after each edit it notifies
 * the WidgetBinder and InputWidget it holds through weak references. A mandatory field is valid
 * only while its text is non-empty.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;

import java.lang.ref.WeakReference;

public class TextInputWidget extends android.support.v7.widget.AppCompatEditText implements FormWidget, TextWatcher {

    private long ctaId;
    /**
     * Weak references, so the field does not keep the binder or widget alive; cleared references
     * are skipped.
     */
    private WeakReference<WidgetBinder> listenerRef;
    private WeakReference<InputWidget> widgetRef;
    private boolean mandatory = false;

    public TextInputWidget(Context context) {
        super(context);

        // Registering itself as the watcher is what routes every edit to afterTextChanged.
        this.addTextChangedListener(this);
    }

    @Override
    public String getValue() {
        return this.getText().toString();
    }

    @Override
    public void setValue(Object value) {
        if (value != null)
        {
            // setText triggers afterTextChanged, so setting a value also notifies both listeners.
            // A null value leaves the current text.
            this.setText(value.toString());
        }
    }

    @Override
    public boolean isValid() {
        // Only empty text fails a mandatory field; text of only spaces counts as filled.
        return !this.mandatory || !TextUtils.isEmpty(this.getText().toString());
    }

    public void setCtaId(long ctaId) {
        this.ctaId = ctaId;
    }

    @Override
    public long getCtaId() {
        return this.ctaId;
    }

    @Override
    public void setListener(WidgetBinder listener) {
        this.listenerRef = new WeakReference<>(listener);
    }

    @Override
    public void setWidget(InputWidget widget) {
        this.widgetRef = new WeakReference<>(widget);
    }

    @Override
    public String getType() {
        return "text";
    }

    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // The binder is notified first, then the widget receives the new text as its value.
        if (this.listenerRef != null && this.listenerRef.get() != null)
        {
            this.listenerRef.get().onFormValueChanged(this);
        }

        if (this.widgetRef != null && this.widgetRef.get() != null)
        {
            this.widgetRef.get().onValueChanged((Object) this.getValue());
        }
    }
}
