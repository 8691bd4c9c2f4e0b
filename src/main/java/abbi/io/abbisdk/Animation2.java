package abbi.io.abbisdk;

import org.json.JSONObject;

/**
 * How a campaign view enters and leaves ("animation" in the campaign JSON): the type (-1 none,
 * 0 fade, 1 slide) and, for a slide, the direction (0 left, 1 top, 2 right, 3 bottom, 4 auto).
 * Without settings a view fades.
 */
public class Animation2 {
    /**
     * 0 means fade, so the no-argument constructor gives a fade with auto direction.
     */
    private int type;
    private int direction = 4;

    public Animation2() {
    }

    public Animation2(JSONObject json) {
        Object rawType = json.opt("type");
        // The type may be given as a name or as a number. An unknown name falls back to fade.
        if (rawType instanceof String) {
            switch ((String) rawType) {
                case "none":
                    type = -1;
                    break;
                case "slide":
                    type = 1;
                    break;
                default:
                    type = 0;
                    break;
            }
        } else {
            // A number is taken as it is, with no range check. A missing key, or a value that is
            // not a number, gives 0.
            type = json.optInt("type", 0);
        }
        Object rawDirection = json.opt("direction");
        if (rawDirection instanceof String) {
            switch ((String) rawDirection) {
                case "left":
                    direction = 0;
                    break;
                case "top":
                    direction = 1;
                    break;
                case "right":
                    direction = 2;
                    break;
                case "bottom":
                    direction = 3;
                    break;
                default:
                    direction = 4;
                    break;
            }
        } else {
            // As for type: a number is kept unchecked, and a missing key gives 4 (auto).
            direction = json.optInt("direction", 4);
        }
    }

    public int getType() {
        return type;
    }

    public int getDirection() {
        return direction;
    }
}
