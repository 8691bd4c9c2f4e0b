/*
 * Receives rounded business and personal distance totals computed from a trip log.
 */
package obronor.elementfleet.tech.obronor.addtrip;

public interface TripTotalsListener {
    public void onTotalsReady(Integer businessTrips, Integer personalTrips);
}
