package obronor.elementfleet.tech.obronor.network;

/**
 * Tells a header decoration which list positions start a section and what the section is called.
 */
public interface ItemSelectionProvider {
    boolean isItemSelectable(int position);

    CharSequence getItemLabel(int position);
}
