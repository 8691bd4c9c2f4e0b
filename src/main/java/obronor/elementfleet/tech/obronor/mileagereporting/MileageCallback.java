/*
 * Declares an empty interface that MileageCarAdapter accepts and stores as its callback.
 */
package obronor.elementfleet.tech.obronor.mileagereporting;

public interface MileageCallback {
}
