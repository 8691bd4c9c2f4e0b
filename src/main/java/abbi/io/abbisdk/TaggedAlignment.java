/*
 * Alignment that also carries a fixed tag set at construction.
 */
package abbi.io.abbisdk;

public class TaggedAlignment extends Alignment {
    private String tag;

    public TaggedAlignment(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }

}
