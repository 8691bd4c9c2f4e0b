/*
 * Collects the asset addresses of the floating capture bubble's images. Each constant appends a
 * fixed file name under icons/ to the base returned by ServerConfig.getSdkAssetsUrl(). All the
 * strings are computed once, during class initialization, so a base address that changes
 * afterwards is not reflected. The private constructor leaves the class as a holder of constants.
 */
package abbi.io.abbisdk;

/**
 * Image keys of the floating capture bubble's pictures: addresses of PNGs on the SDK assets
 * host, loaded through ImageLoader.
 */
public class ImageAssets {
    /**
     * The bubble-state constants are declared in alphabetical order of their names, not in the
     * numeric order of the word each name carries, and every one maps to its own file.
     */
    public static final String bubbleStateEight = ServerConfig.getSdkAssetsUrl() + "icons/bubble_state_eight.png";
    public static final String bubbleStateFive = ServerConfig.getSdkAssetsUrl() + "icons/bubble_state_five.png";
    public static final String bubbleStateFour = ServerConfig.getSdkAssetsUrl() + "icons/bubble_state_four.png";
    public static final String bubbleStateNine = ServerConfig.getSdkAssetsUrl() + "icons/bubble_state_nine.png";
    public static final String bubbleStateSeven = ServerConfig.getSdkAssetsUrl() + "icons/bubble_state_seven.png";
    public static final String bubbleStateSix = ServerConfig.getSdkAssetsUrl() + "icons/bubble_state_six.png";
    public static final String bubbleStateTen = ServerConfig.getSdkAssetsUrl() + "icons/bubble_state_ten.png";
    public static final String bubbleStateThree = ServerConfig.getSdkAssetsUrl() + "icons/bubble_state_three.png";
    public static final String bubbleStateTwo = ServerConfig.getSdkAssetsUrl() + "icons/bubble_state_two.png";
    public static final String draggable = ServerConfig.getSdkAssetsUrl() + "icons/draggable.png";
    public static final String levelDown = ServerConfig.getSdkAssetsUrl() + "icons/level_down.png";
    public static final String levelUp = ServerConfig.getSdkAssetsUrl() + "icons/level_up.png";
    public static final String mainBubble = ServerConfig.getSdkAssetsUrl() + "icons/main_bubble.png";
    public static final String secondaryStateThree = ServerConfig.getSdkAssetsUrl() + "icons/secondary_state_three.png";
    public static final String secondaryStateTwo = ServerConfig.getSdkAssetsUrl() + "icons/secondary_state_two.png";
    /**
     * startPrecise and startPreciseGreyed point to two separate files whose names differ only by
     * the _greyed suffix.
     */
    public static final String startPrecise = ServerConfig.getSdkAssetsUrl() + "icons/start_precise.png";
    public static final String startPreciseGreyed = ServerConfig.getSdkAssetsUrl() + "icons/start_precise_greyed.png";
    public static final String vButton = ServerConfig.getSdkAssetsUrl() + "icons/v_button.png";
    public static final String xButton = ServerConfig.getSdkAssetsUrl() + "icons/x_button.png";

    private ImageAssets() {
    }
}
