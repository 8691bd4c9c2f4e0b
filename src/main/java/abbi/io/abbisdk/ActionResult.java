/*
 * Marker type for the value a step reports when it completes.
 */
package abbi.io.abbisdk;

public interface ActionResult {
}
