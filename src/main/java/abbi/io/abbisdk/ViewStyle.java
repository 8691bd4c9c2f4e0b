/*
 * Carries the parsed styling of one view: size, position, fonts, colors, spacing, borders, shadows
 * and gradients. Setters take raw strings or JSON sub-objects and convert them on the way in. They
 * use ViewUtils.parseDimension against the screen size captured in the constructor, and ViewUtils2
 * for dp conversion and color parsing. Getters mostly return the stored values, but getColor
 * combines color with scale and getPadding depends on padded. The nested CornerRadii, ShadowStyle
 * and GradientStyle classes each parse their own JSON object and expose pixel or color values
 * derived from it.
 */
package abbi.io.abbisdk;

import android.app.Application;
import android.content.Context;
import android.graphics.Point;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.ImageView;

import org.json.JSONArray;
import org.json.JSONObject;

public class ViewStyle {
    /**
     * Boxed so that no resource id can be kept as null rather than 0.
     */
    private Integer resId;
    /**
     * Pixel sizes after conversion, left at 0 until setWidth or setHeight is called.
     */
    private int width = 0;
    private int height = 0;
    private boolean clickable;
    private String translationX = "0";
    private String translationY = "0";

    private int gravity;
    /**
     * Holds either a parsed dimension or a plain number, depending on the responsive flag passed
     * to setFontSize.
     */
    private double fontSize = 0;

    private String fontName = null;
    private String fontPath = null;
    private String fontUrl = null;

    private ColorScheme animation;
    private String typefaceName = null;

    private String strokeColor = null;

    private ImageView.ScaleType scaleType = ImageView.ScaleType.FIT_XY;

    private boolean padded = false;

    private String text = null;

    private String color = null;
    private Integer borderColor = null;

    private int padding = 0;
    private int margin = 0;
    private String lineSpacing = null;
    private String letterSpacing = null;
    private int left = 0;
    private int right = 0;
    private int top = 0;
    private int bottom = 0;
    /**
     * Defaults to an empty string, so getContentDescription returns "" rather than null until set.
     */
    private String contentDescription = "";
    private String action = null;

    private IconStyle transform = null;
    private CornerRadii cornerRadii = null;
    private DividerConfig border;

    private String alignment = "center";
    private GradientStyle gradient = null;
    private ShadowStyle shadow = null;
    private GradientStyle borderGradient = null;
    private GradientStyle textGradient = null;
    private ShadowStyle textShadow = null;
    /**
     * Second argument to parseScaledColor in getColor; null makes getColor use 1.0.
     */
    private Float scale;
    private Integer tintResId;

    private String tag;
    private String label;
    private boolean hidden;
    private String subtitle;
    private String fontFamily;
    private String fontStyle;
    private Point screenSize;
    private String textColor;
    private String textAlign;
    private double alpha;
    private boolean enabled;
    private String background;

    /**
     * Screen size is read once here. With no application or window manager it stays null, and
     * setWidth and setHeight then measure against 1.
     */
    public ViewStyle() {
        try {
            Application app = ABBI.getApp();
            if (app != null) {
                Object windowObj = app.getSystemService(Context.WINDOW_SERVICE);
                if (windowObj instanceof WindowManager)
                    screenSize = ViewUtils.getScreenSize((WindowManager) windowObj);
            }
        } catch (Exception e) {
            Logger.error("failed ro get screenSize " + e.getMessage());
        }
    }


    public String getSubtitle() {
        return subtitle;
    }

    public void setContentDescription(String desc) {
        contentDescription = desc;
    }

    public CornerRadii getCornerRadii() {
        return cornerRadii;
    }

    public void setLineSpacing(String line) {
        lineSpacing = line;
    }

    public String getContentDescription() {

        return contentDescription;
    }

    public void setLetterSpacing(String space) {
        letterSpacing = space;
    }

    public Integer getResId() {
        return resId;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public Integer getTintResId() {
        return tintResId;
    }

    public void setAlignment(String align) {
        alignment = align;
    }

    public String getFontFamily() {
        return fontFamily;
    }

    public String getFontStyle() {
        return fontStyle;
    }

    public String getTextColor() {
        return textColor;
    }

    public String getTextAlign() {
        return textAlign;
    }


    public String getLineSpacing() {
        return lineSpacing;
    }

    public String getLetterSpacing() {
        return letterSpacing;
    }

    public double getAlpha() {
        return alpha;
    }

    public ColorScheme getAnimation() {
        return animation;
    }

    public DividerConfig getBorder() {
        return border;
    }

    public String getAction() {
        return action;
    }

    public String getAlignment() {
        return alignment;
    }

    public int getGravity() {
        return gravity;
    }

    public IconStyle getTransform() {
        return transform;
    }

    public boolean isClickable() {
        return clickable;
    }

    public GradientStyle getGradient() {
        return gradient;
    }

    public ShadowStyle getShadow() {
        return shadow;
    }

    public GradientStyle getTextGradient() {
        return textGradient;
    }

    public ShadowStyle getTextShadow() {
        return textShadow;
    }

    public GradientStyle getBorderGradient() {
        return borderGradient;
    }

    public int getWidth() {
        return width;
    }

    public void setScale(Double scale) {
        // Narrows the Double to a Float; null keeps getColor on its 1.0 default.
        this.scale = (scale != null) ? scale.floatValue() : null;
    }

    public void setResId(Object resId) {
        // Casts to Integer, so a non-null value of another type throws ClassCastException.
        this.resId = (resId != null) ? (Integer) resId : null;
    }

    public void setWidth(String value) {
        // Width is resolved against the screen width captured at construction, or 1 when it is
        // unknown; the conversion itself is in ViewUtils.parseDimension.
        this.width = ViewUtils.parseDimension("x", value, (screenSize != null) ? screenSize.x : 1);
    }

    public void setBorderColor(String borderColor, Double opacity) {
        // Parses the color with opacity applied at once; opacity must be non-null, since
        // floatValue is called on it.
        this.borderColor = ViewUtils2.parseScaledColor(borderColor, opacity.floatValue());
    }

    public void setFontSize(String fontSize, boolean responsive) {
        // Responsive sizes go through parseDimension with reference 1. Otherwise the string must
        // be a plain number, or parseDouble throws NumberFormatException.
        this.fontSize = responsive ? ViewUtils.parseDimension("fontSize", fontSize, 1) : Double.parseDouble(fontSize);
    }

    public void setCornerRadii(JSONObject radii) {
        // Null clears the radii. The gradient, shadow, text gradient, text shadow and border
        // gradient setters follow the same null-clears rule.
        this.cornerRadii = (radii != null) ? new CornerRadii(radii) : null;
    }

    public void setPadded(boolean padded) {
        this.padded = padded;
    }

    public void setAlpha(double alpha) {
        this.alpha = alpha;
    }

    public void setBorder(DividerConfig border) {
        this.border = border;
    }

    public void setTransform(IconStyle transform) {
        this.transform = transform;
    }

    public void setAnimation(ColorScheme animation) {
        this.animation = animation;
    }

    public void setGravity(int gravity) {
        this.gravity = gravity;
    }

    public int getHeight() {
        return height;
    }

    public void setGradient(JSONObject gradient) {
        this.gradient = (gradient != null) ? new GradientStyle(gradient) : null;
    }

    public void setTintResId(Object tintResId) {
        this.tintResId = (tintResId != null) ? (Integer) tintResId : null;
    }

    public void setHeight(String value) {
        // Same as setWidth, but measured against the screen height.
        this.height = ViewUtils.parseDimension("y", value, (screenSize != null) ? screenSize.y : 1);
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public String getTranslationX() {
        return translationX;
    }

    public void setShadow(JSONObject shadow) {
        this.shadow = (shadow != null) ? new ShadowStyle(shadow) : null;
    }

    public void setTranslationX(String x) {
        this.translationX = x;
    }

    public void setClickable(boolean clickable) {
        this.clickable = clickable;
    }


    public String getTranslationY() {
        return translationY;
    }

    public void setTextGradient(JSONObject textGradient) {
        this.textGradient = (textGradient != null) ? new GradientStyle(textGradient) : null;
    }

    public void setTranslationY(String y) {
        translationY = y;
    }

    public Float getScale() {
        return scale;
    }

    public void setTextShadow(JSONObject textShadow) {
        this.textShadow = (textShadow != null) ? new ShadowStyle(textShadow) : null;
    }

    public void setTypefaceName(String typefaceName) {
        this.typefaceName = typefaceName;
    }

    public double getFontSize() {
        return fontSize;
    }

    public void setBorderGradient(JSONObject borderGradient) {
        this.borderGradient = (borderGradient != null) ? new GradientStyle(borderGradient) : null;
    }

    public void setFontPath(String fontPath) {
        this.fontPath = fontPath;
    }

    public String getTypefaceName() {
        return typefaceName;
    }

    public void setFontUrl(String fontUrl) {
        this.fontUrl = fontUrl;
    }

    public String getFontPath() {
        return fontPath;
    }

    public void setFontName(String fontName) {
        this.fontName = fontName;
    }

    public String getFontUrl() {
        return fontUrl;
    }

    public void setStrokeColor(String strokeColor) {
        this.strokeColor = strokeColor;
    }

    public String getFontName() {
        return fontName;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getStrokeColor() {
        return strokeColor;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public ImageView.ScaleType getScaleType() {
        return scaleType;
    }

    public void setScaleType(ImageView.ScaleType scaleType) {
        this.scaleType = scaleType;
    }

    public void setPadding(String padding) {
        // A trailing "px" is stripped and the number still goes through dpToPx, so "12px" and "12"
        // give the same result. Any other non-numeric text throws from parseDouble.
        if (padding.endsWith("px"))
            padding = padding.replace("px", "");
        this.padding = ViewUtils2.dpToPx(Double.parseDouble(padding));
    }

    public String getText() {
        return text;
    }

    public void setMargin(String margin) {
        if (margin.endsWith("px"))
            margin = margin.replace("px", "");
        // Uses the same "px" stripping and dpToPx conversion as setPadding.
        this.margin = ViewUtils2.dpToPx(Double.parseDouble(margin));
    }

    public Integer getColor() {
        // Parsed on every call, with scale passed as the second argument (1.0 when scale is null),
        // so changing scale later changes what this returns.
        return ViewUtils2.parseScaledColor(color, (scale != null) ? scale.floatValue() : 1.0f);
    }

    public void setTop(String top) {
        // Edge offsets use parseDimension with reference 1, not the screen size that width and
        // height use.
        this.top = ViewUtils.parseDimension("top", top, 1);
    }

    public Integer getBorderColor() {
        return borderColor;
    }

    public void setBottom(String bottom) {
        this.bottom = ViewUtils.parseDimension("bottom", bottom, 1);
    }

    public int getPadding() {
        // Padding counts only after setPadded(true); otherwise 0 is reported whatever setPadding
        // stored.
        return padded ? padding : 0;
    }

    public void setLeft(String left) {
        this.left = ViewUtils.parseDimension("left", left, 1);
    }

    /**
     * Unlike padding, the margin is returned whether or not padded is set.
     */
    public int getMargin() {
        return margin;
    }

    public void setRight(String right) {
        this.right = ViewUtils.parseDimension("right", right, 1);
    }

    public int getBottom() {
        return bottom;
    }

    public void setFontFamily(String fontFamily) {
        this.fontFamily = fontFamily;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setFontStyle(String fontStyle) {
        this.fontStyle = fontStyle;
    }

    public int getTop() {
        return top;
    }

    public void setTextColor(String textColor) {
        this.textColor = textColor;
    }

    public int getLeft() {
        return left;
    }

    public void setTextAlign(String textAlign) {
        this.textAlign = textAlign;
    }

    public int getRight() {
        return right;
    }

    public void setEnabled(String enabled) {
        // Only "true", in any case, enables the view; null or any other text gives false.
        this.enabled = Boolean.parseBoolean(enabled);
    }

    public String getBackground() {
        return background;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }

    public void setBackground(String background) {
        this.background = background;
    }

    public boolean isVisible() {
        return !hidden;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    static public class CornerRadii {
        private int bottomLeft;
        private int bottomRight;
        private int topLeft;
        private int topRight;

        /**
         * Each missing corner key reads as 0 through optInt and converts to a 0 radius.
         */
        public CornerRadii(JSONObject radii) {
            try {
                bottomLeft = ViewUtils2.dpToPx((double) radii.optInt("bl"));
                bottomRight = ViewUtils2.dpToPx((double) radii.optInt("br"));
                topLeft = ViewUtils2.dpToPx((double) radii.optInt("tl"));
                topRight = ViewUtils2.dpToPx((double) radii.optInt("tr"));

            } catch (Exception e) {
                Logger.error("" + e.getMessage());
            }
        }

        /**
         * Produces eight floats, one x/y pair per corner in the order top-left, top-right,
         * bottom-right, bottom-left, matching the layout Android's GradientDrawable.setCornerRadii
         * takes.
         */
        public float[] toFloatArray() {
            float[] toRet = new float[8];
            toRet[0] = toRet[1] = (float) topLeft;
            toRet[2] = toRet[3] = (float) topRight;
            toRet[4] = toRet[5] = (float) bottomRight;
            toRet[6] = toRet[7] = (float) bottomLeft;
            return toRet;
        }

    }

    static public class ShadowStyle {
        private String color;
        private float angle;
        private int radius;
        private int distance;
        private Float opacity;

        /**
         * Fields are read only when "show" is true. Otherwise every field keeps its Java default:
         * color and opacity null, angle, radius and distance 0.
         */
        public ShadowStyle(JSONObject shadow) {
            try {
                if (shadow.optBoolean("show", false)) {
                    color = shadow.optString("color");
                    angle = Double.valueOf(shadow.optDouble("angle", 90)).floatValue();
                    radius = shadow.optInt("radius", 10);
                    // A zero radius is raised to 1 and full opacity is lowered to 0.99, so those
                    // exact values never reach the getters.
                    if (radius == 0)
                        radius = 1;
                    distance = shadow.optInt("distance", 4);
                    opacity = Double.valueOf(shadow.optDouble("opacity", 0.2)).floatValue();
                    if (opacity == 1.0F)
                        opacity = .99F;
                }
            } catch (Exception e) {
                Logger.error("" + e.getMessage());
            }
        }

        public int getOffsetX() {
            // The offset is computed from polar form: angle in degrees, distance along it,
            // truncated to int before toPx. The defaults (angle 90, distance 4) give cos≈0, so X
            // is 0 and Y is 4 before conversion. An angle of 45 gives 2.83, truncated to 2.
            return ViewUtils2.toPx(Double.valueOf(Math.cos(angle * (Math.PI / 180)) * distance).intValue());
        }

        public int getOffsetY() {
            return ViewUtils2.toPx(Double.valueOf(Math.sin(angle * (Math.PI / 180)) * distance).intValue());
        }

        public Integer getColor() {
            // Without "show", color and opacity are both null, so the color is parsed with factor
            // 1.0.
            return ViewUtils2.parseScaledColor(color, (opacity != null) ? opacity.floatValue() : 1.0f);
        }

        public int getRadius() {
            // The stored radius is in dp and is converted through dpToPx on each read, while the
            // offsets go through toPx.
            return ViewUtils2.dpToPx((double) radius);
        }
    }

    static public class GradientStyle {
        private String type;
        private int angle;
        private String position;
        private JSONArray colors;

        /**
         * angle is read only for "linear" (default 90) and position only for "radial". colors is
         * read for any non-empty type, and an empty type leaves every field unset.
         */
        public GradientStyle(JSONObject animation) {
            try {
                type = animation.optString("type");
                if (!TextUtils.isEmpty(type)) {
                    if (type.equals("linear"))
                        angle = animation.optInt("angle", 90);
                    else if (type.equals("radial"))
                        position = animation.optString("position");
                    colors = animation.optJSONArray("colors");
                }

            } catch (Exception e) {
                Logger.error("" + e.getMessage());
            }
        }

        public String getType() {
            return type;
        }

        public int getAngle() {
            return angle;
        }

        public String getPosition() {
            return position;
        }

        /**
         * Builds one int per array entry, so indices line up with the JSON entries. An entry that
         * is not an object, or whose color does not parse, keeps 0 at its index. Each entry's
         * opacity defaults to 1.0. Returns null when no colors array was read.
         */
        public int[] getColors() {
            try {
                if (colors != null) {
                    int[] toRet = new int[colors.length()];

                    for (int i = 0; i < colors.length(); i++) {
                        JSONObject colorObject = colors.optJSONObject(i);
                        if (colorObject != null) {
                            Integer addColor = ViewUtils2.parseScaledColor(colorObject.optString("color"), Double.valueOf(colorObject.optDouble("opacity", 1.0)).floatValue());
                            if (addColor != null)
                                toRet[i] = addColor;
                        }
                    }

                    return toRet;
                }
            } catch (Exception ex) {
                Logger.error("failed to get gradient colors array " + ex.getMessage());
            }
            return null;
        }
    }

}
