/*
 * Contract for a form input: validity, id, type tag, value, listener and widget links.
 */
package abbi.io.abbisdk;

public interface FormWidget {
    boolean isValid();
    long getCtaId();
    String getType();
    Object getValue();
    void setListener(WidgetBinder selectableListener);
    void setValue(Object payload);
    void setWidget(InputWidget widget);
}
