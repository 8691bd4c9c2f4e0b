/*
 * Callbacks for an entry being added, updated or removed, each given a ChasePaymentFragment.
 */
package obronor.elementfleet.tech.obronor.mileagereporting.fragments.dialogs;

public interface FuelEntryListener {
    void onEntryAdded(ChasePaymentFragment fragment);
    void onEntryUpdated(ChasePaymentFragment fragment);
    void onEntryRemoved(ChasePaymentFragment fragment);
}
