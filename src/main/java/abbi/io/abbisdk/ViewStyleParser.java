/*
 * Fills a new ViewStyle from a style JSON object, reading each field under its ViewStyleKey key
 * and using that key's default when the key is absent. All reads share one try block, so an
 * exception part-way through, for example from a null styleObject, is logged and the ViewStyle is
 * returned holding only the fields set before it. Font size has its own inner fallback, and the
 * nested shape, divider and icon objects are wrapped in their config classes only when present.
 * parseScaleType maps content-mode strings onto ImageView scale types.
 */
package abbi.io.abbisdk;

import android.text.TextUtils;
import android.widget.ImageView;

import org.json.JSONObject;

/**
 * Stateless; it has only static methods.
 */
public class ViewStyleParser {

    /**
     * Never returns null; fields not reached before a failure keep ViewStyle's own defaults.
     */
    public static ViewStyle parseViewStyle(JSONObject styleObject){
        ViewStyle viewStyle = new ViewStyle();
        try {
            // optString returns the key's default when the key is missing; each cast requires that
            // default to be a String.
            viewStyle.setEnabled(styleObject.optString(ViewStyleKey.SHOULD_SHOW_BACK_COVER.key,(String) ViewStyleKey.SHOULD_SHOW_BACK_COVER.defaultValue));
            viewStyle.setHidden(Boolean.valueOf(styleObject.optString(ViewStyleKey.HIDE_CLOSE_BTN.key,(String) ViewStyleKey.HIDE_CLOSE_BTN.defaultValue)));
            viewStyle.setBackground(styleObject.optString(ViewStyleKey.H_ALIGN.key,(String) ViewStyleKey.H_ALIGN.defaultValue));
            viewStyle.setTag(styleObject.optString(ViewStyleKey.V_ALIGN.key,(String) ViewStyleKey.V_ALIGN.defaultValue));
            viewStyle.setFontFamily(styleObject.optString(ViewStyleKey.H_ALIGN_ANCHOR.key,(String) ViewStyleKey.H_ALIGN_ANCHOR.defaultValue));
            viewStyle.setFontStyle(styleObject.optString(ViewStyleKey.V_ALIGN_ANCHOR.key,(String) ViewStyleKey.V_ALIGN_ANCHOR.defaultValue));
            viewStyle.setTextColor(styleObject.optString(ViewStyleKey.H_ALIGN_OFFSET.key,(String) ViewStyleKey.H_ALIGN_OFFSET.defaultValue));
            viewStyle.setTextAlign(styleObject.optString(ViewStyleKey.V_ALIGN_OFFSET.key, (String) ViewStyleKey.V_ALIGN_OFFSET.defaultValue));
            viewStyle.setTop(styleObject.optString(ViewStyleKey.TOP.key, (String) ViewStyleKey.TOP.defaultValue));
            viewStyle.setBottom(styleObject.optString(ViewStyleKey.BOTTOM.key, (String) ViewStyleKey.BOTTOM.defaultValue));
            viewStyle.setLeft(styleObject.optString(ViewStyleKey.LEFT.key, (String) ViewStyleKey.LEFT.defaultValue));
            viewStyle.setRight(styleObject.optString(ViewStyleKey.RIGHT.key, (String) ViewStyleKey.RIGHT.defaultValue));

            // Set only when the key exists, so ViewStyle keeps its own value otherwise; a
            // non-numeric value gives NaN.
            if (styleObject.has(ViewStyleKey.OPACITY.key)) {
                viewStyle.setScale(Double.valueOf(styleObject.optDouble(ViewStyleKey.OPACITY.key)));
            }

            viewStyle.setWidth(styleObject.optString(ViewStyleKey.X.key,(String) ViewStyleKey.X.defaultValue));
            viewStyle.setHeight(styleObject.optString(ViewStyleKey.Y.key,(String) ViewStyleKey.Y.defaultValue));
            // optDouble falls back to the key's Double default for a missing or non-numeric value.
            viewStyle.setAlpha(styleObject.optDouble(ViewStyleKey.ASPECT_RATIO.key,(Double) (ViewStyleKey.ASPECT_RATIO.defaultValue)));
            viewStyle.setTranslationX(styleObject.optString(ViewStyleKey.WIDTH.key, (String) ViewStyleKey.WIDTH.defaultValue));
            viewStyle.setTranslationY(styleObject.optString(ViewStyleKey.HEIGHT.key, (String) ViewStyleKey.HEIGHT.defaultValue));

            // The colour comes from COLOR. When that is missing or empty, MAIN_COLOR is read, and
            // if both are absent the result is "".
            String textColor =  styleObject.optString(ViewStyleKey.COLOR.key, styleObject.optString(ViewStyleKey.COLOR.key));
            if (textColor == null || "".equals(textColor)) {
                textColor = styleObject.optString(ViewStyleKey.MAIN_COLOR.key, styleObject.optString(ViewStyleKey.COLOR.key));
            }
            viewStyle.setText(textColor);
            viewStyle.setColor(styleObject.optString(ViewStyleKey.BACKGROUND_COLOR.key, (String) ViewStyleKey.BACKGROUND_COLOR.defaultValue));

            // Border opacity is passed along with the border colour and falls back to the key's
            // Double default.
            Double borderOpacity = styleObject.optDouble(ViewStyleKey.BORDER_OPACITY.key,(Double) ViewStyleKey.BORDER_OPACITY.defaultValue);
            viewStyle.setBorderColor(styleObject.optString(ViewStyleKey.BORDER_COLOR.key, (String) ViewStyleKey.BORDER_COLOR.defaultValue), borderOpacity);

            viewStyle.setPadding(styleObject.optString(ViewStyleKey.BORDER_WIDTH.key, (String) ViewStyleKey.BORDER_WIDTH.defaultValue));
            viewStyle.setMargin(styleObject.optString(ViewStyleKey.BORDER_RADIUS.key, (String) ViewStyleKey.BORDER_RADIUS.defaultValue));
            viewStyle.setCornerRadii(styleObject.optJSONObject(ViewStyleKey.CORNER_RADIUS.key));
            viewStyle.setPadded(styleObject.optBoolean(ViewStyleKey.BORDER.key,(Boolean) ViewStyleKey.BORDER.defaultValue));

            // The literal "font_size" key takes priority over ViewStyleKey.FONT_SIZE; an empty
            // value counts as missing.
            String fontSize = styleObject.optString("font_size");
            if (fontSize == null || "".equals(fontSize)) {
                fontSize = styleObject.optString(ViewStyleKey.FONT_SIZE.key, (String) ViewStyleKey.FONT_SIZE.defaultValue);
            }
            // A size that setFontSize rejects falls back to "13" here instead of aborting the
            // remaining fields.
            try {
                viewStyle.setFontSize(fontSize, true);
            } catch (Exception e){
                viewStyle.setFontSize("13", true);
            }

            viewStyle.setTypefaceName(styleObject.optString(ViewStyleKey.FONT_FAMILY.key,(String) ViewStyleKey.FONT_FAMILY.defaultValue));
            viewStyle.setFontPath(styleObject.optString(ViewStyleKey.FONT_WEIGHT.key,(String) ViewStyleKey.FONT_WEIGHT.defaultValue));
            viewStyle.setFontUrl(styleObject.optString(ViewStyleKey.FONT_FAMILY_WEIGHT.key,(String) ViewStyleKey.FONT_FAMILY_WEIGHT.defaultValue));
            viewStyle.setFontName(styleObject.optString(ViewStyleKey.FONT_STYLE.key,(String) ViewStyleKey.FONT_STYLE.defaultValue));
            viewStyle.setStrokeColor(styleObject.optString(ViewStyleKey.TEXT_DECORATION.key,(String) ViewStyleKey.TEXT_DECORATION.defaultValue));
            viewStyle.setAlignment(styleObject.optString(ViewStyleKey.TEXT_ALIGNMENT.key,(String) ViewStyleKey.TEXT_ALIGNMENT.defaultValue));
            ImageView.ScaleType scaleType = parseScaleType(styleObject.optString(ViewStyleKey.CONTENT_MODE.key,(String) ViewStyleKey.CONTENT_MODE.defaultValue));
            viewStyle.setScaleType(scaleType);

            viewStyle.setLabel(styleObject.optString(ViewStyleKey.BACKCOVER_COLOR.key ,(String) ViewStyleKey.BACKCOVER_COLOR.defaultValue));
            viewStyle.setSubtitle(styleObject.optString(ViewStyleKey.BACKCOVER_OPACITY.key,(String) ViewStyleKey.BACKCOVER_OPACITY.defaultValue));
            viewStyle.setContentDescription(styleObject.optString(ViewStyleKey.GRAVITY.key,(String) ViewStyleKey.GRAVITY.defaultValue));
            // isNull is true both for a missing key and for JSON null, and either case stores
            // null; otherwise the raw value is stored, whatever its JSON type.
            viewStyle.setResId(styleObject.isNull(ViewStyleKey.OFFSET_X.key) ? null : styleObject.opt(ViewStyleKey.OFFSET_X.key));
            viewStyle.setTintResId(styleObject.isNull(ViewStyleKey.OFFSET_Y.key) ? null : styleObject.opt(ViewStyleKey.OFFSET_Y.key));
            viewStyle.setLineSpacing(styleObject.optString(ViewStyleKey.ACCESSIBILITY_LABEL.key, (String) ViewStyleKey.ACCESSIBILITY_LABEL.defaultValue));
            viewStyle.setLetterSpacing(styleObject.optString(ViewStyleKey.ACCESSIBILITY_HINT.key, (String) ViewStyleKey.ACCESSIBILITY_HINT.defaultValue));

            // Nested objects are wrapped only when present, so these fields stay unset otherwise;
            // the same object is read again for the constructor.
            JSONObject shape = styleObject.optJSONObject("shape");
            if (shape != null) {
                viewStyle.setAnimation(new ColorScheme(styleObject.optJSONObject("shape")));
            }

            JSONObject border = styleObject.optJSONObject("divider");
            if (border != null) {
                viewStyle.setBorder(new DividerConfig(styleObject.optJSONObject("divider")));
            }

            JSONObject transform = styleObject.optJSONObject("icon");
            if (transform != null) {
                viewStyle.setTransform(new IconStyle(styleObject.optJSONObject("icon")));
            }
            // optInt falls back to the key's Integer default for a missing or non-numeric value.
            viewStyle.setGravity(styleObject.optInt(ViewStyleKey.TEXT_PADDING.key,(Integer) ViewStyleKey.TEXT_PADDING.defaultValue));
            viewStyle.setAction(styleObject.optString(ViewStyleKey.PLACEHOLDER_COLOR.key, (String) ViewStyleKey.PLACEHOLDER_COLOR.defaultValue));
            // No default is given, so a missing key yields false.
            viewStyle.setClickable(styleObject.optBoolean(ViewStyleKey.STRIKE_THROUGH.key));

            // These nested objects are stored as they are, and are null when the key is missing or
            // not an object.
            viewStyle.setGradient(styleObject.optJSONObject(ViewStyleKey.GRADIENT.key));
            viewStyle.setShadow(styleObject.optJSONObject(ViewStyleKey.SHADOW.key));
            viewStyle.setTextGradient(styleObject.optJSONObject(ViewStyleKey.TEXT_GRADIENT.key));
            viewStyle.setTextShadow(styleObject.optJSONObject(ViewStyleKey.TEXT_SHADOW.key));
            viewStyle.setBorderGradient(styleObject.optJSONObject(ViewStyleKey.BORDER_GRADIENT.key));
        } catch (Exception e) {
            Logger.error("Could not parse view style : " + e.getLocalizedMessage());
        }
        return viewStyle;
    }

    /**
     * A null or empty string and any unrecognised value all give FIT_XY, the same as
     * "scale_to_fill".
     */
    private static ImageView.ScaleType parseScaleType(String scaleTypeStr) {
        ImageView.ScaleType scaleType = ImageView.ScaleType.FIT_XY;
        if (!TextUtils.isEmpty(scaleTypeStr)) {
            switch (scaleTypeStr) {
                case "scale_to_fill":
                    scaleType = ImageView.ScaleType.FIT_XY;
                    break;
                case "scale_aspect_fill":
                    // scale_aspect_fill maps to CENTER_CROP, so the image fills the view keeping
                    // its aspect ratio and is cropped.
                    scaleType = ImageView.ScaleType.CENTER_CROP;
                    break;
                case "scale_aspect_fit":
                    // Scales the image uniformly so it fits entirely inside the view, without
                    // enlarging it.
                    scaleType = ImageView.ScaleType.CENTER_INSIDE;
                    break;
                case "center":
                    // Draws the image centred at its own size, without scaling.
                    scaleType = ImageView.ScaleType.CENTER;
                    break;
                default:
                    scaleType = ImageView.ScaleType.FIT_XY;
                    break;
            }
        }
        return scaleType;
    }
}
