/*
 * Holds one global on/off switch shared through a static field.
 */
package obronor.elementfleet.tech.obronor.addtrip;

public class TripFlags {
    public static boolean enabled;
}
