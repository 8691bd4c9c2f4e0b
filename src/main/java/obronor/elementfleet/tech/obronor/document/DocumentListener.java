/*
 * Callbacks the document adapter sends for row taps and switch changes.
 */
package obronor.elementfleet.tech.obronor.document;

public interface DocumentListener {
    void onItemSelected(int position);
    void onItemChecked(int position, Boolean isChecked);
}
