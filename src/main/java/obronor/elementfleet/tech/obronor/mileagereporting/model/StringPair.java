/*
 * Holds two strings given to the constructor; with no setters, getFirst and getSecond return them
 * unchanged, nulls included.
 */
package obronor.elementfleet.tech.obronor.mileagereporting.model;

public class StringPair {
    private String first;
    private String second;

    public StringPair(String first, String second) {
        this.first = first;
        this.second = second;
    }

    public String getFirst() { return first; }
    public String getSecond() { return second; }
}
