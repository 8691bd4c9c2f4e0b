/*
 * Gathers the addresses of the SDK's icon images as static string fields. Each field joins one
 * assets prefix from ServerConfig with a path under icons/. Nothing here runs beyond building
 * these strings: callers read a field and pass the string on. The two smiley fields are patterns
 * that need a number filled in first.
 */
package abbi.io.abbisdk;

/**
 * Image keys of the SDK's icons: each is the address of a PNG on the SDK assets host, loaded
 * through ImageLoader (cached on disk, downloaded when missing).
 */
public class ImageKeys {
    /**
     * The prefix is read once, when this class is first initialized, so a later change to the
     * assets URL does not reach these fields. Because each value calls a method, none is a
     * compile-time constant, so other classes read it at run time rather than copying the text in.
     * If getSdkAssetsUrl throws, initialization fails with ExceptionInInitializerError, and every
     * later use of the class fails as well.
     */
    public static final String CAPTURE_PLUS = ServerConfig.getSdkAssetsUrl() + "icons/capture_plus.png";
    /**
     * The paths start without a slash, so the prefix must end with one. A prefix ending in sdk/
     * gives sdk/icons/close_circle.png, while one ending in sdk gives sdkicons/close_circle.png.
     * String joining turns a null prefix into the text null, so no field here is ever null.
     */
    public static final String CLOSE_CIRCLE = ServerConfig.getSdkAssetsUrl() + "icons/close_circle.png";
    public static final String DOCKED_ICON = ServerConfig.getSdkAssetsUrl() + "icons/docked_icon.png";
    /**
     * The flow images 1 to 10 are listed in text order, so 10 comes right after 1. A flow image
     * for a number outside 1 to 10 has no field.
     */
    public static final String FLOW_IMAGE_1 = ServerConfig.getSdkAssetsUrl() + "icons/flow_image_1.png";
    public static final String FLOW_IMAGE_10 = ServerConfig.getSdkAssetsUrl() + "icons/flow_image_10.png";
    public static final String FLOW_IMAGE_2 = ServerConfig.getSdkAssetsUrl() + "icons/flow_image_2.png";
    public static final String FLOW_IMAGE_3 = ServerConfig.getSdkAssetsUrl() + "icons/flow_image_3.png";
    public static final String FLOW_IMAGE_4 = ServerConfig.getSdkAssetsUrl() + "icons/flow_image_4.png";
    public static final String FLOW_IMAGE_5 = ServerConfig.getSdkAssetsUrl() + "icons/flow_image_5.png";
    public static final String FLOW_IMAGE_6 = ServerConfig.getSdkAssetsUrl() + "icons/flow_image_6.png";
    public static final String FLOW_IMAGE_7 = ServerConfig.getSdkAssetsUrl() + "icons/flow_image_7.png";
    public static final String FLOW_IMAGE_8 = ServerConfig.getSdkAssetsUrl() + "icons/flow_image_8.png";
    public static final String FLOW_IMAGE_9 = ServerConfig.getSdkAssetsUrl() + "icons/flow_image_9.png";
    public static final String ICON_BUTTON = ServerConfig.getSdkAssetsUrl() + "icons/icon_button.png";
    public static final String IC_PROMOTIONS_NAVIGATION_ICON = ServerConfig.getSdkAssetsUrl() + "icons/ic_promotions_navigation_icon.png";
    public static final String IC_PROMOTIONS_SEARCH_COLLAPSED_ICON = ServerConfig.getSdkAssetsUrl() + "icons/ic_promotions_search_collapsed_icon.png";
    public static final String IC_PROMOTIONS_SEARCH_EXPANDED_ICON = ServerConfig.getSdkAssetsUrl() + "icons/ic_promotions_search_expanded_icon.png";
    public static final String IC_PROMOTIONS_SIMULATE_TOOLBAR_ICON = ServerConfig.getSdkAssetsUrl() + "icons/ic_promotions_simulate_toolbar_icon.png";
    public static final String IC_PRO_FILTER = ServerConfig.getSdkAssetsUrl() + "icons/ic_pro_filter.png";
    public static final String IC_PRO_FILTER_ACTIVE = ServerConfig.getSdkAssetsUrl() + "icons/ic_pro_filter_active.png";
    public static final String INTERACTIVE_BLOCK_ICON = ServerConfig.getSdkAssetsUrl() + "icons/interactive_block_icon.png";
    public static final String LAUNCHER_ICON = ServerConfig.getSdkAssetsUrl() + "icons/launcher_icon.png";
    public static final String MODAL_ICON = ServerConfig.getSdkAssetsUrl() + "icons/modal_icon.png";
    public static final String NATIVE_ICON = ServerConfig.getSdkAssetsUrl() + "icons/native_icon.png";
    public static final String NATIVE_LIVE_ICON = ServerConfig.getSdkAssetsUrl() + "icons/native_live_icon.png";
    public static final String OPTIONS_ICON = ServerConfig.getSdkAssetsUrl() + "icons/options_icon.png";
    public static final String PADDED_BUBBLE_ICON = ServerConfig.getSdkAssetsUrl() + "icons/padded_bubble_icon.png";
    public static final String POINTER_ICON = ServerConfig.getSdkAssetsUrl() + "icons/pointer_icon.png";
    public static final String PROGRESS = ServerConfig.getSdkAssetsUrl() + "icons/progress.png";
    public static final String PROMOTION_ICON = ServerConfig.getSdkAssetsUrl() + "icons/promotion_icon.png";
    public static final String RECAPTURE_ICON = ServerConfig.getSdkAssetsUrl() + "icons/recapture_icon.png";
    public static final String RED_BUBBLE_ICON = ServerConfig.getSdkAssetsUrl() + "icons/red_bubble_icon.png";
    public static final String SHOUT_OUT_ICON = ServerConfig.getSdkAssetsUrl() + "icons/shout_out_icon.png";
    /**
     * The smiley fields are not finished addresses: each holds a %d slot for the smiley's number,
     * filled for example by String.format(SMILEY_IMAGE_FORMAT, 3) to end in smiley_3.png. Since
     * the prefix is part of the pattern too, a percent sign in the prefix would be read as a
     * format specifier.
     */
    public static final String SMILEY_IMAGE_FORMAT = ServerConfig.getSdkAssetsUrl() + "icons/smiley_%d.png";
    /**
     * Same slot as the plain smiley pattern, so one number picks both the normal and the selected
     * picture, e.g. smiley_selected_3.png for 3.
     */
    public static final String SMILEY_SELECTED_IMAGE_FORMAT = ServerConfig.getSdkAssetsUrl() + "icons/smiley_selected_%d.png";
    public static final String SPLIT_ICON = ServerConfig.getSdkAssetsUrl() + "icons/split_icon.png";
    public static final String SPLIT_STEP_ICON = ServerConfig.getSdkAssetsUrl() + "icons/split_step_icon.png";
    public static final String STEP_POINTER_ICON = ServerConfig.getSdkAssetsUrl() + "icons/step_pointer_icon.png";
    public static final String SURVEY_ICON = ServerConfig.getSdkAssetsUrl() + "icons/survey_icon.png";
    public static final String SWT_ICON = ServerConfig.getSdkAssetsUrl() + "icons/swt_icon.png";
    public static final String UNDOCKED_ICON = ServerConfig.getSdkAssetsUrl() + "icons/undocked_icon.png";
    /**
     * WALKTHROUGH_ICON and WALK_THRU_ICON point at two different files, walkthrough_icon.png and
     * walk_thru_icon.png.
     */
    public static final String WALKTHROUGH_ICON = ServerConfig.getSdkAssetsUrl() + "icons/walkthrough_icon.png";
    public static final String WALK_THRU_ICON = ServerConfig.getSdkAssetsUrl() + "icons/walk_thru_icon.png";
    /**
     * The camelCase fields from here on are built the same way and are just as final and static as
     * the upper-case ones.
     */
    public static final String appInfo = ServerConfig.getSdkAssetsUrl() + "icons/app_info.png";
    public static final String capturedItems = ServerConfig.getSdkAssetsUrl() + "icons/captured_items.png";
    public static final String discardIcon = ServerConfig.getSdkAssetsUrl() + "icons/discard_icon.png";
    public static final String editIcon = ServerConfig.getSdkAssetsUrl() + "icons/edit_icon.png";
    public static final String exitPowerMode = ServerConfig.getSdkAssetsUrl() + "icons/exit_power_mode.png";
    public static final String languageIcon = ServerConfig.getSdkAssetsUrl() + "icons/language_icon.png";
    public static final String logo = ServerConfig.getSdkAssetsUrl() + "icons/logo.png";
    public static final String newCapture = ServerConfig.getSdkAssetsUrl() + "icons/new_capture.png";
    public static final String preview = ServerConfig.getSdkAssetsUrl() + "icons/preview.png";
    public static final String previewIcon = ServerConfig.getSdkAssetsUrl() + "icons/preview_icon.png";
    public static final String previewLogo = ServerConfig.getSdkAssetsUrl() + "icons/preview_logo.png";
    public static final String refreshCampaign = ServerConfig.getSdkAssetsUrl() + "icons/refresh_campaign.png";
    public static final String saveIcon = ServerConfig.getSdkAssetsUrl() + "icons/save_icon.png";
    public static final String simulate = ServerConfig.getSdkAssetsUrl() + "icons/simulate.png";
    public static final String stopPreview = ServerConfig.getSdkAssetsUrl() + "icons/stop_preview.png";

    /**
     * The private constructor stops instances from being made; the class only holds static fields.
     */
    private ImageKeys() {
    }
}
