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
    public void onViewAttached(Enableable enableable);

    /**
     * Slide changed
     *
     * @param slideView   slide view
     */
    public void onSlideChanged(FormWidget slideView);

    /**
     * Slide removed
     *
     * @param slideView slide view
     */
    public void onSlideRemoved(FormWidget slideView);

}
