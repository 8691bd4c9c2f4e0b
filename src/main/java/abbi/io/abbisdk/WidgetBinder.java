package abbi.io.abbisdk;

/**
 * Widget binder
 */
public interface WidgetBinder extends CtaEvent.CtaListener {
    /**
     * View attached
     *
     * @param enableable enableable
     */
    public void addEnableable(Enableable enableable);

    /**
     * Slide changed
     *
     * @param slideView   slide view
     */
    public void registerFormWidget(FormWidget slideView);

    /**
     * Slide removed
     *
     * @param slideView slide view
     */
    public void onFormValueChanged(FormWidget slideView);

}
