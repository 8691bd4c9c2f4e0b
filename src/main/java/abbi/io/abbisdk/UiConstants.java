/*
 * Shared, mutable styling values read across the SDK's views: colors kept as strings and turned
 * into ints with Color.parseColor where they are used, dp paddings, a text size and a dialog
 * theme. Fields that are not final can be reassigned at runtime, and only code that reads them
 * afterwards sees the change. RippleView, for one, reads colorPrimary when it is built, so a later
 * change affects only ripples created after it.
 */
package abbi.io.abbisdk;

import android.graphics.Color;

public class UiConstants {
    public static String sdkVersion = "1.4.0";
    public static String colorAccent = "#d64518";



    public static String colorTextDark = "#222222";
    public static String colorHint = "#c0c6d5";
    public static String colorGray = "#888888";
    public static String colorRed = "#EF5350";
    /**
     * Black at alpha 200 of 255, already an int, so no parsing is needed where it is applied.
     */
    public static final  int overlayBackground = Color.argb(200, 0, 0, 0);
    public static String colorGreen = "#FF00B768";
    public static String colorRose = "#be6e96";
    public static String colorPinkLight = "#FFFF76A7";
    public static String colorLightGray = "#E5E5E5";
    public static String colorBlue = "#FF0062D8";
    /**
     * Converted once, when the class is first loaded, so these hold whatever dpToPx returned at
     * that moment.
     */
    public static int paddingSmall = ViewUtils2.dpToPx(4);
    public static int paddingMedium = ViewUtils2.dpToPx(8);
    public static int paddingLarge = ViewUtils2.dpToPx(16);
    public static String colorSkyBlue = "#FF0084FF";
    public static String colorDivider = "#cccccc";
    public static String colorBlueAlt = "#FF0078FF";
    public static String colorTranslucentDark = "#82333333";
    public static String colorDarkText = "#FF333333";
    public static String colorShadow = "#4D000000";
    public static String colorWhiteTransparent = "#f0ffffff";
    public static String colorMagenta = "#ff0960";
    public static String colorDarkGray = "#FF3B3B3B";
    public static String colorGray2 = "#FF939393";
    public static String colorGray3 = "#969696";
    public static String colorPinkAccent = "#FF7BB0";
    public static String colorYellow = "#FFEF00";
    public static String colorMint = "#FF1CD986";
    public static String colorDeepBlue = "#0006ee";
    public static String colorPrimary = "#338FFC";
    public static String colorPlum = "#FF6B0B3E";
    public static String colorWhite = "#FFFFFF";
    public static String colorGold = "#FFE235";
    public static String colorCharcoal = "#313131";
    public static int fontSize = 15;
    public static String colorBlueDark = "#FF0058CB";

    public static final int alertDialogTheme = R.style.Theme_AppCompat_Light_Dialog_Alert;
}
