/*
 * Holds the asset addresses of the SDK's button and list icons, each built by appending a fixed
 * icons/ file path to ServerConfig.getSdkAssetsUrl(). The concatenations run once, when the class
 * is first initialized, so every constant keeps the base address returned at that moment.
 */
package abbi.io.abbisdk;

/**
 * Image keys of button and list icons: addresses of PNGs on the SDK assets host, loaded
 * through ImageLoader.
 */
public class ButtonStyles {
    /**
     * Upper-case and lower-case constant names are both plain strings used as image keys, and each
     * ends in .png.
     */
    public static final String APP_INFO_ICON = ServerConfig.getSdkAssetsUrl() + "icons/app_info_icon.png";
    public static final String CAPTURE_ICON = ServerConfig.getSdkAssetsUrl() + "icons/capture_icon.png";
    public static final String CLOSE_BUTTON_IMAGE = ServerConfig.getSdkAssetsUrl() + "icons/close_button_image.png";
    public static final String PREVIEW_ICON = ServerConfig.getSdkAssetsUrl() + "icons/preview_icon.png";
    public static final String SIMULATE_ICON = ServerConfig.getSdkAssetsUrl() + "icons/simulate_icon.png";
    public static final String TYPE_LAUNCHER = ServerConfig.getSdkAssetsUrl() + "icons/type_launcher.png";
    public static final String TYPE_PROMOTION = ServerConfig.getSdkAssetsUrl() + "icons/type_promotion.png";
    public static final String TYPE_SURVEY = ServerConfig.getSdkAssetsUrl() + "icons/type_survey.png";
    public static final String TYPE_SWT = ServerConfig.getSdkAssetsUrl() + "icons/type_swt.png";
    public static final String TYPE_WALKTHROUGH = ServerConfig.getSdkAssetsUrl() + "icons/type_walkthrough.png";
    public static final String checked = ServerConfig.getSdkAssetsUrl() + "icons/checked.png";
    public static final String closeIcon = ServerConfig.getSdkAssetsUrl() + "icons/close_icon.png";
    public static final String unchecked = ServerConfig.getSdkAssetsUrl() + "icons/unchecked.png";

    /**
     * The private constructor leaves the class as a holder of constants only.
     */
    private ButtonStyles() {
    }
}
