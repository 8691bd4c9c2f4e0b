package abbi.io.abbisdk;

/**
 * One entry of the user's view or action path: a tag and the seconds it stands for.
 */
public class PathElement {
    private final String tag;
    /**
     * time can change while tag stays fixed, so a caller can update an entry's seconds in place.
     */
    private int time;

    public PathElement(String tag, int time) {
        this.tag = tag;
        this.time = time;
    }

    public String getTag() {
        return tag;
    }

    public int getTime() {
        return time;
    }

    public void setTime(int time) {
        this.time = time;
    }
}
