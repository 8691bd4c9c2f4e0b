package abbi.io.abbisdk;

/**
 * Statistics of a happy-moment campaign on one screen path: the path, its click-through rate
 * (weight), the median session time (threshold, in seconds) and the number it is kept under.
 */
public class PromotionWeight {
    /**
     * All fields are final and set only in the constructor, so an instance never changes after
     * creation.
     */
    private final String key;
    private final double weight;
    private final double threshold;
    private final long index;

    public PromotionWeight(String key, double weight, double threshold, long index) {
        this.key = key;
        this.weight = weight;
        this.threshold = threshold;
        this.index = index;
    }

    public String getKey() {
        return key;
    }

    public double getWeight() {
        return weight;
    }

    public double getThreshold() {
        return threshold;
    }

    public long getIndex() {
        return index;
    }
}
