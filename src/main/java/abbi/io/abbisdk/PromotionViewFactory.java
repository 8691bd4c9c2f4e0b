/*
 * Builds Android views for promotion message elements and styles them from a parsed ViewStyle.
 * createView is the entry point: it parses the node's style, switches on the node type to build an
 * image, button, web, rect, text, checkbox, radio or input view, and can wrap the result in a
 * shadow layout. All of this is static with no fields of its own; shared state lives only in
 * singletons the code calls, such as LanguageManager, ImageLoader, FontCache and the SdkCore
 * config. The styling helpers run in a set order: text and font first, then background and
 * positioning, then effects and alignment, and finally the shadow wrapper. applyPositioning, which
 * applyBackground and applyShadow also use, turns the style into a size and four margins inside
 * the parent's layout params.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.support.v7.widget.AppCompatRadioButton;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Stateless factory; every method is static, and the parent's RelativeLayout.LayoutParams (called
 * issued) serve as the reference size for all dimension parsing and positioning.
 */
public class PromotionViewFactory {
    /**
     * resolve font style from ViewStyle
     *
     * @param font ViewStyle
     * @return font style
     */
    private static int resolveFontStyle(ViewStyle font) {
        // NORMAL is the fallback for any pair not listed below, for example "none_none".
        int mStyle = Typeface.NORMAL;
        // Joins the two style tokens with an underscore, so both orders of a pair are matched.
        // Java string concatenation turns a null into "null", so the switch never sees a null
        // string and an unset token simply falls back to NORMAL. For example, "bold" and "italic"
        // give "bold_italic", which maps to BOLD_ITALIC.
        String result = font.getFontName() + "_" + font.getFontPath();
        switch (result) {
            case "bold_italic":
            case "italic_bold":
                mStyle = Typeface.BOLD_ITALIC;
                break;
            case "italic_none":
            case "none_italic":
                mStyle = Typeface.ITALIC;
                break;
            case "none_bold":
            case "bold_none":
                mStyle = Typeface.BOLD;
                break;
        }
        return mStyle;
    }

    /**
     * create 'x' button
     *
     * @param context     context
     * @param timestamp   promotion id
     * @param ctaListener handle the on click event
     * @return 'x' view
     */
    public static StyledImageView createCloseButton(Context context, long timestamp, CtaEvent.CtaListener ctaListener) {
        // Every construction step is inside the try, so any exception is logged and the method
        // returns null; callers must be ready for a null button.
        try {
            RelativeLayout.LayoutParams layout_params = new RelativeLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            // These are raw pixel values, not dp: an 80x80 button with 20px top and right margins,
            // pinned to the parent's right edge. The explicit width and height replace the
            // WRAP_CONTENT given in the constructor.
            layout_params.topMargin = 20;
            layout_params.rightMargin = 20;
            layout_params.width = 80;
            layout_params.height = 80;
            layout_params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

            // The close image is loaded through ImageLoader into a StyledImageView that has no
            // ViewStyle.
            StyledImageView button = createImageView(context, layout_params, ButtonStyles.CLOSE_BUTTON_IMAGE);
            // The button carries the close CTA, a fixed CTA id of -1 and the caller's timestamp as
            // its promotion id, so a click can be matched to this promotion.
            button.setCta("abbi://close");
            button.setCtaId(-1);
            button.setPromotionId(timestamp);
            button.setContentDescription("close");

            // The accessibility flag is copied only when the SDK config is present; otherwise the
            // button keeps its own default.
            AppDefinition accountSettings = SdkCore.getInstance().getConfig();
            if (accountSettings != null) {
                button.setAppAccessibilityEnabled(accountSettings.isAccessibilityEnabled());
            }

            // Without a listener the button is not made clickable here, so it only shows the
            // image.
            if (ctaListener != null) {
                button.setClickable(true);
                button.setCtaListener(ctaListener);
            }
            // createView puts the same tag on its results, so views from this factory can be found
            // by tag.
            button.setTag("WALKME_VIEW");
            return button;
        } catch (Exception e) {
            Logger.error("Failed creating 'X' button. message: %s. promotionId: %l. ", e.getMessage(), timestamp);
            return null;
        }
    }

    /**
     * create image view sized by the style dimensions
     *
     * @param context       context
     * @param layout_params image layout params
     * @param issued        parent layout params
     * @param url           image source
     * @param style         view style
     * @return image view
     */
    private static StyledImageView createSizedView(Context context, ViewGroup.LayoutParams layout_params, RelativeLayout.LayoutParams issued, String url, ViewStyle style) {
        // create image view
        StyledImageView button = new StyledImageView(context, style);
        // The caller's layout params are set before ImageLoader is given the target size below.
        button.setLayoutParams(layout_params);

        // When the width token is "auto", the width is derived from the parsed height times
        // getAlpha, which acts as an aspect ratio. For example, a parsed height of 100 with
        // getAlpha 2 gives a width of 200. Otherwise the width is parsed against the parent width.
        int width = style.getTranslationX().equals("auto") ? (int) (ViewUtils.parseDimension("height", style.getTranslationY(), issued.height) * style.getAlpha()) : ViewUtils.parseDimension("width", style.getTranslationX(), issued.width);
        // This mirrors the width rule: an "auto" height is the parsed width divided by getAlpha,
        // so a width of 200 with getAlpha 2 gives 100.
        int height = style.getTranslationY().equals("auto") ? (int) (ViewUtils.parseDimension("width", style.getTranslationX(), issued.width) / style.getAlpha()) : ViewUtils.parseDimension("height", style.getTranslationY(), issued.height);

        // The image is requested at the computed pixel size, not at its natural size.
        ImageLoader.getInstance().loadScaledImageInto(url, button, width, height);
        return button;
    }

    /**
     * create image view
     *
     * @param context           context
     * @param imageLayoutParams image layout params
     * @param src               image source
     * @return image view
     */
    private static StyledImageView createImageView(
            Context context,
            ViewGroup.LayoutParams imageLayoutParams,
            String src) {

        // The view gets no style, so it only shows the loaded image with the given layout params.
        StyledImageView imageView = new StyledImageView(context, null);
        imageView.setLayoutParams(imageLayoutParams);
        ImageLoader.getInstance().loadImageInto(src, imageView);
        return imageView;
    }

    /**
     * apply corner to image view
     *
     * @param source bitmap
     * @param style  button style
     */
    public static Bitmap applyCornerMask(Bitmap source, ViewStyle style) {
        // Padding does two jobs here: it is the transparent margin added around the image and the
        // border stroke width.
        int padding = 0;
        if (style != null) {
            padding = style.getPadding();
        }

        //create result bitmap output size
        int outWidth = source.getWidth() + (padding * 2);
        // The output grows by the padding on each side. For example, a 100x50 source with padding
        // 4 gives a 108x58 bitmap.
        int outHeight = source.getHeight() + (padding * 2);
        // ARGB_8888 keeps an alpha channel, so everything outside the rounded mask stays
        // transparent.
        Bitmap result = Bitmap.createBitmap(outWidth, outHeight, Bitmap.Config.ARGB_8888);
        //prepare canvas for transfer
        Canvas canvas = new Canvas(result);

        final Paint paint = new Paint();
        // The mask rectangle starts at the padding offset and ends at the source size plus
        // padding.
        final Rect rect = new Rect(padding, padding, source.getWidth() + padding, source.getHeight() + padding);
        // The same rectangle places both the mask and the bitmap, so the source is drawn at its
        // own size with no scaling.
        final RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);
        //configure graphics
        canvas.drawARGB(0, 0, 0, 0);
        // Only the alpha of this opaque mask color matters; under SRC_IN the source pixels replace
        // it.
        paint.setColor(0xff424242);

        float[] corner;
        // Style radii are given in dp and converted to pixels one by one. Path.addRoundRect reads
        // eight values, an x and a y radius for each corner. The int cast drops any fractional dp.
        if (style != null && style.getCornerRadii() != null) {
            corner = style.getCornerRadii().toFloatArray();

            for (int i = 0; i < corner.length; i++) {
                corner[i] = ViewUtils2.dpToPx((int) corner[i]);
            }

        } else {
            // With no radii, getMargin is used as one radius for all eight values; a margin of 0
            // gives square corners.
            int margin = 0;
            if (style != null && style.getMargin() != 0) {
                margin = style.getMargin();
            }
            float fMargin = ViewUtils2.dpToPx(margin);
            corner = new float[]{fMargin, fMargin, fMargin, fMargin, fMargin, fMargin, fMargin, fMargin};
        }

        // The filled rounded path becomes the opaque area that the next draw is clipped to.
        Path clippingPath = new Path();
        clippingPath.addRoundRect(rectF, corner, Path.Direction.CW);
        canvas.drawPath(clippingPath, paint);

        //draw source into canvas
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        // With SRC_IN, source pixels are kept only where the mask was painted, so the corners
        // outside the path become transparent.
        canvas.drawBitmap(source, null, rect, paint);

        // A border is drawn only when padding is positive. With no border color the method returns
        // the masked image early, and the padding band stays transparent.
        if (style != null && style.getPadding() > 0) {
            //draw border
            int strokeWidth = style.getPadding();
            // The stroke width equals the padding, and the stroke is drawn along the clipping
            // path, centred on its edge.
            Paint strokePaint = new Paint();
            strokePaint.setStrokeWidth(strokeWidth);
            if (style.getBorderColor() != null) {
                strokePaint.setColor(style.getBorderColor());
            } else {
                return result;
            }
            strokePaint.setStrokeCap(Paint.Cap.ROUND);
            strokePaint.setStyle(Paint.Style.STROKE);
            strokePaint.setAntiAlias(true);

            rectF.top = rectF.top - (strokeWidth / 2.0f);
            rectF.left = rectF.left - (strokeWidth / 2.0f);
            rectF.bottom = rectF.bottom + (strokeWidth / 2.0f);
            rectF.right = rectF.right + (strokeWidth / 2.0f);
            canvas.drawPath(clippingPath, strokePaint);
        }

        return result;
    }

    /**
     * Returns null when the type or colors are missing, when the type is neither "linear" nor
     * "radial", when a radial gradient has no position, or when any step throws; callers then
     * leave their paint unchanged.
     */
    private static Shader createGradient(RelativeLayout.LayoutParams issued, ViewStyle contentStyles, ViewStyle.GradientStyle gradientSettings) {
        Shader gradient = null;
        try {
            if (gradientSettings.getType() != null && gradientSettings.getColors() != null) {

                int[] colors = gradientSettings.getColors();
                // The gradient box uses the same "auto" and aspect-ratio rule as createSizedView,
                // so the shader matches the view's drawn size.
                int width = contentStyles.getTranslationX().equals("auto") ? (int) (ViewUtils.parseDimension("height", contentStyles.getTranslationY(), issued.height) * contentStyles.getAlpha()) : ViewUtils.parseDimension("width", contentStyles.getTranslationX(), issued.width);
                int height = contentStyles.getTranslationY().equals("auto") ? (int) (ViewUtils.parseDimension("width", contentStyles.getTranslationX(), issued.width) / contentStyles.getAlpha()) : ViewUtils.parseDimension("height", contentStyles.getTranslationY(), issued.height);


                if (gradientSettings.getType().equals("linear")) {
                    // computePoints gives the start and end coordinates for the angle in order x0,
                    // y0, x1, y1. Passing null positions spreads the colors evenly, and CLAMP
                    // repeats the edge colors past the ends.
                    int[] cords = ViewUtils2.computePoints(gradientSettings.getAngle(), width, height);
                    gradient = new LinearGradient(cords[0], cords[1], cords[2], cords[3], colors, null, Shader.TileMode.CLAMP);
                } else if (gradientSettings.getType().equals("radial") && gradientSettings.getPosition() != null) {
                    // getAnchorPoint gives the centre x and y of the gradient for the named
                    // position inside the box.
                    int[] radius = ViewUtils2.getAnchorPoint(gradientSettings.getPosition(), width, height);
                    // The base radius is the smaller of the two parsed dimensions. For example,
                    // 300 by 200 gives 200.
                    int radiusRadius = Math.min(
                            ViewUtils.parseDimension("width", contentStyles.getTranslationX(), issued.width),
                            ViewUtils.parseDimension("height", contentStyles.getTranslationY(), issued.height)
                    );
                    if (gradientSettings.getPosition().equals("center")) {
                        gradient = new RadialGradient(radius[0], radius[1], radiusRadius, colors, null, Shader.TileMode.CLAMP);
                    } else {
                        // Any off-centre position gets 1.5 times the base radius, so a base of 200
                        // becomes 300.
                        gradient = new RadialGradient(radius[0], radius[1], (int) (radiusRadius * 1.5), colors, null, Shader.TileMode.CLAMP);
                    }
                }
            }
        } catch (Exception ce) {
            Logger.error("failed to create gradient color " + ce.getMessage());
        }
        return gradient;
    }

    /**
     * get custom font
     *
     * @param context  context
     * @param contents promotion contents element
     * @return Typeface instance
     */
    public static Typeface getTypeface(Context context, ViewStyle contents) {

        // Any exception is logged and null is returned, just as for an empty font name.
        // TextView.setTypeface(null, style) then falls back to the default family in that style.
        try {
            String fontName = contents.getTypefaceName();
            if (!TextUtils.isEmpty(fontName)) {

                // For "roboto" in any letter case with a font URL set, the URL value is used as a
                // weight alias for a system sans-serif family instead of loading a font file.
                if (fontName.equalsIgnoreCase("roboto") && contents.getFontUrl() != null)
                    return getSystemTypeface(contents.getFontUrl());
                // Every other name is loaded through FontCache.
                return FontCache.getInstance().getTypeface(context, fontName);
            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
        return null;
    }

    private static Typeface getSystemTypeface(String alias) {

        // This double-brace HashMap is rebuilt on every call. Its keys are lower-case and the
        // lookup is case sensitive.
        Map<String, String> names = new HashMap<String, String>() {{
            put("ultralight", "sans-serif-thin");
            put("thin", "sans-serif-thin");
            put("semibold", "sans-serif-medium");
            put("medium", "sans-serif-medium");
            put("light", "sans-serif-light");
            put("bold", "sans-serif-bold");
            put("heavy", "sans-serif-black");
            put("black", "sans-serif-black");
            put("regular", "sans-serif");
        }};

        // Any alias that is not in the map, null included, falls back to plain sans-serif. For
        // example, "semibold" gives "sans-serif-medium" and "SemiBold" gives "sans-serif".
        String fontFamily = "sans-serif";

        if (names.containsKey(alias))
            fontFamily = names.get(alias);

        // The weight comes from the family name alone; applyFont later passes resolveFontStyle's
        // bold or italic style along with this typeface.
        return Typeface.create(fontFamily, Typeface.NORMAL);

    }

    /**
     * Creates the view for a promotion node
     *
     * @param context    the context
     * @param promotion  the promotion
     * @param node       the node
     * @param ctaHandler the CTA event handler
     * @return the view
     */
    public static View createView(Context context, WMPromotionObject promotion, MessageElement node, RelativeLayout.LayoutParams issued, boolean isParent, CtaEvent.CtaListener ctaHandler) {
        // Returns null for an unknown type, for "mask", for a url node whose page is not a
        // Promotion, and when any step throws, since the outer catch logs and returns null.
        View retValue = null;
        try {
            // The style is parsed once and shared by every branch. A failure here ends in the
            // outer catch.
            ViewStyle fontSettings = ViewStyleParser.parseViewStyle(node.getStyle());
            WMPromotionObject page = promotion;
            switch (node.getType()) {
                // Images first try an animated view for sources ending in "gif", then fall back to
                // a static sized image.
                case "img":
                    RelativeLayout.LayoutParams layout_params = new RelativeLayout.LayoutParams(
                            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    // Despite its name, alt holds the image source URL.
                    String alt = node.getUrl();
                    String accessibilityLabel = null;

                    // An accessibility label is looked up only when getLineSpacing is non-empty;
                    // the translated field wins, and getLineSpacing's own text is the fallback.
                    if (!TextUtils.isEmpty(fontSettings.getLineSpacing())) {
                        accessibilityLabel = LanguageManager.getInstance().translate(node.getTranslatableFields(), "accessibilityLabel");
                        if (TextUtils.isEmpty(accessibilityLabel))
                            accessibilityLabel = fontSettings.getLineSpacing();
                    }

                    // The suffix check is case sensitive and has no dot, so only sources that end
                    // in lower-case "gif" take this path.
                    if (alt.endsWith("gif")) {
                        try {
                            GifImageView gif = new GifImageView(context, null, fontSettings, alt);

                            retValue = gif;
                            retValue.setLayoutParams(layout_params);
                            applyPositioning(retValue, layout_params, issued, fontSettings);

                            if (fontSettings != null) {
                                if (!TextUtils.isEmpty(accessibilityLabel)) {
                                    gif.setContentDescription(accessibilityLabel);
                                    gif.setFocusable(true);
                                }
                                gif.setScaleType(fontSettings.getScaleType());
                                // A null getScale means fully opaque (1.0).
                                gif.setAlpha(fontSettings.getScale() != null ? fontSettings.getScale() : 1.0f);
                            }
                        } catch (Exception ignored) {
                            Logger.error(ignored.getMessage());
                            retValue = null;
                        }
                    }
                    // This path also runs when building the gif view threw, because the catch
                    // above resets retValue to null.
                    if (retValue == null) {
                        //create image view
                        StyledImageView img = createSizedView(context, layout_params, issued, alt, fontSettings);
                        // Scale type and alpha come from the same style fields as in the gif path.
                        retValue = img;
                        img.setScaleType(fontSettings.getScaleType());
                        img.setAlpha(fontSettings.getScale() != null ? fontSettings.getScale() : 1.0f);
                        applyPositioning(retValue, layout_params, issued, fontSettings);

                        if (!TextUtils.isEmpty(accessibilityLabel)) {
                            img.setContentDescription(accessibilityLabel);
                            img.setFocusable(true);
                        }
                    }
                    break;
                // Buttons get text, font, effects, alignment, size, color, background, an optional
                // icon and CTA wiring, in that order.
                case "btn":
                    ButtonView btn = new ButtonView(context, null, android.R.style.Holo_ButtonBar);
                    // A translated "text" field wins over the node's raw text. If both are null,
                    // trim throws and the outer catch returns null.
                    String text = LanguageManager.getInstance().translate(node.getTranslatableFields(), "text");
                    if (TextUtils.isEmpty(text)) {
                        text = node.getText();
                    }

                    CharSequence sequence;

                    // Rich text is built into spans by RichTextBuilder; applyFont is called only
                    // on the plain-text path.
                    if (node.getRichText() != null) {
                        sequence = RichTextBuilder.buildSpannedText(node.getRichText(), promotion.getPromotionId(), ctaHandler);
                    } else {
                        // The typeface is set before the text, so resolveText's output is drawn
                        // with it.
                        applyFont(context, (TextView) btn, fontSettings);
                        sequence = resolveText(context, text.trim());
                    }
                    ((TextView) btn).setText(sequence);

                    // Effects need the parent params because a text gradient is sized to the style
                    // box.
                    applyEffects((TextView) btn, issued, fontSettings);
                    applyAlignment((TextView) btn, fontSettings);

                    // The size goes through dpToPx and is then set in SP units.
                    if (fontSettings.getFontSize() != 0) {
                        ((TextView) btn).setTextSize(TypedValue.COMPLEX_UNIT_SP, ViewUtils2.dpToPx(fontSettings.getFontSize()));
                    }
                    // The color string is trimmed and parsed; an unparseable value throws and the
                    // whole button is dropped by the outer catch.
                    if (fontSettings.getTextColor() != null) {
                        ((TextView) btn).setTextColor(Color.parseColor(fontSettings.getTextColor().trim()));
                    }

                    // Besides drawing the background, applyBackground replaces the button's layout
                    // params with positioned ones.
                    applyBackground((View) btn, issued, fontSettings);

                    // A trailing icon is added only when the style carries a non-empty icon URL.
                    if (fontSettings.getTransform() != null && !TextUtils.isEmpty(fontSettings.getTransform().getUrl())) {
                        btn.setStyle(fontSettings.getTransform());
                        String icon = fontSettings.getTransform().getUrl();
                        ImageLoader.getInstance().loadIcon(icon, btn);

                        if (!TextUtils.isEmpty(fontSettings.getTransform().getAccessibilityLabel())) {
                            // The description joins the icon label and the resolved button text
                            // with a space. For example, "Arrow" and "Next" give "Arrow Next".
                            String label = LanguageManager.getInstance().translate(node.getTranslatableFields(), "accessibilityLabel");
                            if (TextUtils.isEmpty(label))
                                label = fontSettings.getTransform().getAccessibilityLabel();

                            ((View) btn).setContentDescription(label + " " + resolveText(context, text.trim()));
                        }
                    }

                    // CTA fields are set only for a non-empty CTA; the listener is optional, so a
                    // CTA can be stored without a handler.
                    if (!TextUtils.isEmpty(node.getCta())) {
                        btn.setCta(node.getCta());
                        btn.setCtaId(node.getCtaId());
                        btn.setPromotionId(node.getTimestamp());
                        if (ctaHandler != null) {
                            btn.setCtaListener(ctaHandler);
                        }
                    }

                    ((TextView) btn).setTransformationMethod(null);
                    ((TextView) btn).setPaintFlags(((TextView) btn).getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
                    ((View) btn).setFocusable(true);
                    // Submit CTAs are also attached to a WidgetBinder so the form can collect
                    // its inputs.
                    if ("abbi://submit".equals(node.getCta()) && ctaHandler instanceof WidgetBinder) {
                        ((WidgetBinder) ctaHandler).addEnableable((Enableable) btn);
                    }

                    // The button is also registered with a WidgetBinder when it submits, so the
                    // form can enable or disable it.
                    retValue = (View) btn;
                    break;
                case "url":
                    // For a walkthrough, the page shown is the flow's current step rather than the
                    // flow object itself.
                    if (promotion.isWalkthrough()) {
                        page = ((PromotionFlow) promotion).getCurrentStep();
                    }
                    // Only a Promotion page can back a web view; any other page leaves retValue
                    // null.
                    if (page instanceof Promotion) {
                        retValue = new WebPromotionView(context, (Promotion) page, fontSettings, node, ctaHandler);
                        applyBackground(retValue, issued, fontSettings);
                    }
                    break;
                case "rect":
                    // A rect is a clickable container whose look comes from applyBackground alone.
                    ClickablePromotionLayout rect = new ClickablePromotionLayout(context);
                    retValue = (View) rect;
                    applyBackground(retValue, issued, fontSettings);

                    // CTA wiring mirrors the button branch, but clickability and the app
                    // accessibility flag are set only when a handler exists.
                    if (!TextUtils.isEmpty(node.getCta())) {
                        rect.setCta(node.getCta());
                        rect.setCtaId(node.getCtaId());
                        rect.setPromotionId(node.getTimestamp());
                        if (ctaHandler != null) {
                            ((View) rect).setClickable(true);
                            rect.setCtaListener(ctaHandler);

                            AppDefinition accountSettings = SdkCore.getInstance().getConfig();
                            if (accountSettings != null) {
                                rect.setAppAccessibilityEnabled(accountSettings.isAccessibilityEnabled());
                            }
                        }

                        // The none CTA takes the rect out of focus and accessibility, so screen
                        // readers skip it.
                        if (node.getCta().equals("abbi://none")) {
                            ((View) rect).setFocusable(false);
                            ((View) rect).setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                        }
                    }

                    // Submit rects join the WidgetBinder like submit buttons.
                    if ("abbi://submit".equals(node.getCta()) && ctaHandler instanceof WidgetBinder) {
                        ((WidgetBinder) ctaHandler).addEnableable((Enableable) rect);
                    }
                    break;
                case "group":
                    // Groups are built by PromotionViewFactory2, which receives the same
                    // promotion, node, parent params and handler.
                    retValue = PromotionViewFactory2.createView(context, promotion, node, issued, ctaHandler);
                    break;

                case "text":
                    // Plain text, checkbox and radio items all share fillTextView for text and
                    // styling.
                    TextView desc = new TextView(context);
                    retValue = desc;
                    fillTextView(context, (TextView) retValue, node, fontSettings, promotion, issued, isParent, ctaHandler);
                    break;

                case "checkbox-item":
                    android.support.v7.widget.AppCompatCheckBox checkBox = new android.support.v7.widget.AppCompatCheckBox(context);
                    retValue = checkBox;
                    fillTextView(context, (TextView) retValue, node, fontSettings, promotion, issued, isParent, ctaHandler);
                    // The indicator is square, with a side of half the font size in pixels. For
                    // example, font size 16 at density 2 gives 32 / 2 = 16px.
                    applyButtonDrawable(context, checkBox, android.R.attr.listChoiceIndicatorMultiple, ViewUtils2.dpToPx((int) fontSettings.getFontSize()) / 2);
                    break;
                case "radio-item":
                    AppCompatRadioButton radioButton = new AppCompatRadioButton(context);
                    retValue = radioButton;
                    fillTextView(context, (TextView) retValue, node, fontSettings, promotion, issued, isParent, ctaHandler);
                    applyButtonDrawable(context, radioButton, android.R.attr.listChoiceIndicatorSingle, ViewUtils2.dpToPx((int) fontSettings.getFontSize()) / 2);
                    break;
                case "input":
                    // Input widgets come from WidgetFactory2, which is given the handler so it can
                    // bind the widget.
                    retValue = WidgetFactory2.createWidget(context, promotion, node, issued, ctaHandler);
                    break;
                // No view is built for a mask, so the method returns null.
                case "mask":
                    break;
            }
            //add shadow to view
            if (retValue != null) {
                // If building the shadow fails, it is logged and the unwrapped view is kept.
                try {
                    if (fontSettings.getShadow() != null) {

                        //add shadow
                        RelativeLayout shadowLayout = new RelativeLayout(context);
                        // The wrapper holds the shadow frame first and the content second, so the
                        // shadow is drawn underneath.
                        shadowLayout.setLayoutParams(new RelativeLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                        FrameLayout shadowView = new FrameLayout(context);

                        // applyShadow sizes and positions the frame from the same style, enlarged
                        // by the shadow's blur and offset.
                        applyShadow(shadowView, issued, fontSettings);
                        shadowLayout.addView(shadowView);
                        shadowLayout.addView(retValue);

                        retValue = shadowLayout;
                    }
                } catch (Exception ignored) {
                    Logger.error("failed to add shadow " + ignored.getMessage());
                }
                // The tag goes on the outermost view, which is the shadow wrapper when one was
                // added.
                retValue.setTag("WALKME_VIEW");
            }
        } catch (Exception ex) {
            // Any failure in any branch yields null instead of a part-built view.
            Logger.logException(ex);
            return null;
        }
        return retValue;
    }

    /**
     * Text wrapped in square brackets names an Android string resource in the app package. For
     * example, "[welcome]" returns the value of R.string.welcome when it exists and is non-empty,
     * and "welcome" otherwise. Other text is returned as is.
     */
    private static String resolveText(Context context, String text) {
        try {
            if (text.startsWith("[") && text.endsWith("]")) {
                // replace removes every bracket, not only the outer pair, so "[a[b]]" looks up
                // "ab".
                String label = text.replace("[", "").replace("]", "");
                Resources resources = context.getResources();
                int identifier = resources.getIdentifier(label, "string", context.getPackageName());
                // getIdentifier returns 0 when no resource exists, so the bare label is shown
                // instead.
                if (identifier > 0) {
                    text = resources.getString(identifier);
                    if ("".equals(text))
                        text = label;
                } else {
                    text = label;
                }

            }
        } catch (Exception e) {
            // A null text, or any lookup failure, lands here and returns an empty string.
            Logger.error("txt: %s. error: %s", text, e.getMessage());
            text = "";
        }

        return text;
    }

    /**
     * Replaces a compound button's indicator with the theme's system indicator, forced to a square
     * of size pixels. Failures are logged and the default indicator stays.
     */
    private static void applyButtonDrawable(Context context, CompoundButton checkBox, int id, final int size) {
        try {

            // The theme attribute is resolved to a resource id, and id is reused to hold it.
            TypedValue value = new TypedValue();
            context.getTheme().resolveAttribute(id, value, true);
            id = value.resourceId;

            Drawable drawable;
            // The drawable is read from the system resources, since the attribute points to a
            // framework drawable; Lollipop and later use the themed overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                drawable = Resources.getSystem().getDrawable(id, context.getTheme());
            else
                drawable = Resources.getSystem().getDrawable(id);

            // Overriding the intrinsic size makes the button measure its indicator as size by
            // size, whatever the drawable's own size.
            if (drawable != null)
                checkBox.setButtonDrawable(new LayerDrawable(new Drawable[]{drawable}) {
                    @Override
                    public int getIntrinsicWidth() {
                        return size;
                    }

                    @Override
                    public int getIntrinsicHeight() {
                        return size;
                    }
                });
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    /**
     * Fills a TextView or compound button from a node: rich-text spans or plain translated text,
     * then the hint, effects, alignment and paint flags shared by both paths.
     */
    public static void fillTextView(Context context, TextView textView, MessageElement node, ViewStyle fontSettings, WMPromotionObject promotion, RelativeLayout.LayoutParams issued, boolean isParent, CtaEvent.CtaListener ctaHandler) {
        if (node.getRichText() != null) {
            SpannableStringBuilder sequence = RichTextBuilder.buildSpannedText(node.getRichText(), promotion.getPromotionId(), ctaHandler);
            // Rich text is given match-parent linear params before applyBackground runs below.
            textView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            textView.setText(sequence);
            try {
                // Link movement is turned on only when a ClickableSpan is present, so taps reach
                // the links; if span inspection fails it is turned on anyway.
                Object[] spans = sequence.getSpans(0, sequence.length(), Object.class);
                for (Object objectSpan : spans) {
                    if (objectSpan instanceof ClickableSpan) {
                        textView.setMovementMethod(LinkMovementMethod.getInstance());
                        break;
                    }
                }
            } catch (Exception e) {
                Logger.error("failed to get all the objectSpans " + e.getMessage());
                textView.setMovementMethod(LinkMovementMethod.getInstance());
            }
            applyBackground((View) textView, issued, fontSettings);
            textView.setFocusable(true);
        } else {
            // The plain path centres the text and sets multi-line text input options.
            textView.setGravity(Gravity.CENTER);
            textView.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
            textView.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_LONG_MESSAGE);
            textView.setSingleLine(false);
            // setLines sets both the minimum and maximum to 5, and setMaxLines then raises the
            // maximum, so the view shows 5 to 10 lines.
            textView.setLines(5);
            textView.setMaxLines(10);
            textView.setFocusable(true);
            applyFont(context, textView, fontSettings);
            // A translated "text" field wins over the node's raw text, as in the button branch.
            String text = LanguageManager.getInstance().translate(node.getTranslatableFields(), "text");
            if (TextUtils.isEmpty(text))
                text = node.getText();

            textView.setText(resolveText(context, text));
            // Uses the same dpToPx-then-SP conversion as buttons.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, ViewUtils2.dpToPx(fontSettings.getFontSize()));
            String color = fontSettings.getTextColor();
            // Colors of two characters or fewer, and null, are skipped. For example, "#FFF" is
            // applied and "" is not.
            if (color != null && color.length() > 2)
                textView.setTextColor(Color.parseColor(fontSettings.getTextColor()));

            applyBackground((View) textView, issued, fontSettings);
            // This runs after applyBackground and only when the style has no fill color.
            if (fontSettings.getColor() == null)
                textView.setBackgroundColor(android.graphics.Color.TRANSPARENT);
        }

        // getLetterSpacing works as the fallback hint text, and a translated accessibilityHint
        // wins over it.
        if (!TextUtils.isEmpty(fontSettings.getLetterSpacing())) {
            String accessibilityHint = LanguageManager.getInstance().translate(node.getTranslatableFields(), "accessibilityHint");
            if (TextUtils.isEmpty(accessibilityHint))
                accessibilityHint = fontSettings.getLetterSpacing();

            textView.setHint(accessibilityHint);
        }

        // Effects and alignment run last, after the text and background are in place, on both
        // paths.
        applyEffects(textView, issued, fontSettings);
        applyAlignment(textView, fontSettings);

        // The flags are OR'd in, so flags set earlier, such as underline, are kept.
        textView.setPaintFlags(textView.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);

    }

    private static void applyFont(Context context, TextView textView, ViewStyle fontSettings) {

        // The font name is read before the try so the log can name it.
        String font = fontSettings.getTypefaceName();

        try {

            // A null typeface from getTypeface still gets the bold or italic style from
            // resolveFontStyle.
            textView.setTypeface(getTypeface(context, fontSettings), resolveFontStyle(fontSettings));
            // The "underline" value in getStrokeColor sets the paint flags to underline alone;
            // callers then OR in the anti-alias and subpixel flags.
            if ("underline".equals(fontSettings.getStrokeColor())) {
                textView.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
            }
        } catch (Exception e) {
            Logger.info("==ERR Failed to apply custom font [" + font + "] ==> Default Font" + e.getLocalizedMessage());
        }
    }

    /**
     * Builds a fill layer and a border layer from the style, positions the view, and sets the
     * layers as the background. The view's layout params are always replaced, even when no
     * background is drawn.
     */
    public static void applyBackground(View textView, RelativeLayout.LayoutParams issued, ViewStyle fontSettings) {

        // Holds at most two layers: the fill, then the border on top.
        ArrayList<Drawable> drawables = new ArrayList<>();

        ShapeDrawable shape = new ShapeDrawable();
        ShapeDrawable stroke = new ShapeDrawable();

        // Unlike applyCornerMask, these radii are used as given, with no dpToPx step.
        float[] corner;
        if (fontSettings.getCornerRadii() != null) {
            corner = fontSettings.getCornerRadii().toFloatArray();
        } else {
            // With no radii, getMargin is one radius for all corners, and 0 gives square corners.
            float floatMargin = 0;
            if (fontSettings.getMargin() != 0) {
                floatMargin = fontSettings.getMargin();
            }

            corner = new float[]{floatMargin, floatMargin, floatMargin, floatMargin, floatMargin, floatMargin, floatMargin, floatMargin};
        }

        // RoundRectShape needs at least eight outer radii; a null inset and inner radii give a
        // solid rounded rectangle.
        shape.setShape(new RoundRectShape(corner, null, null));

        //applying background
        if (fontSettings.getGradient() != null) {
            // A gradient takes precedence over a solid color. If the shader can't be built, the
            // shape is still added with its unchanged paint.
            Shader gradientColor = createGradient(issued, fontSettings, fontSettings.getGradient());
            if (gradientColor != null) {
                shape.getPaint().setShader(gradientColor);
            }
            drawables.add(shape);
        } else if (fontSettings.getColor() != null) {
            shape.getPaint().setColor(fontSettings.getColor());
            // The plain color is set on the view first, and the layer drawable set at the end
            // replaces it when there are layers.
            textView.setBackgroundColor(fontSettings.getColor());
            drawables.add(shape);
        }

        //applying border
        int borderWidth = fontSettings.getPadding();
        // A border is added only for a positive getPadding, which here is the border width.
        if (borderWidth > 0) {
            try {
                stroke.setShape(new RoundRectShape(corner, null, corner));
                // A stroke-style paint outlines the rounded shape instead of filling it.
                stroke.getPaint().setStyle(Paint.Style.STROKE);
                stroke.getPaint().setStrokeWidth(borderWidth);

                // A border gradient takes precedence over a border color.
                if (fontSettings.getBorderGradient() != null) {
                    Shader gradientLinear = createGradient(issued, fontSettings, fontSettings.getBorderGradient());
                    if (gradientLinear != null) {
                        stroke.getPaint().setShader(gradientLinear);
                    }
                } else if (fontSettings.getBorderColor() != null) {
                    stroke.getPaint().setColor(fontSettings.getBorderColor());
                }
                drawables.add(stroke);
            } catch (Exception e) {
                stroke.setShape(new RoundRectShape(corner, null, corner));
                stroke.getPaint().setStyle(Paint.Style.STROKE);
                stroke.getPaint().setColor(Color.WHITE);
                stroke.getPaint().setStrokeWidth(borderWidth);
            }
        }

        // Fresh WRAP_CONTENT params start from zero margins, so values from earlier calls do not
        // carry over.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        applyPositioning(textView, layoutParams, issued, fontSettings);

        // The computed params are set on the view even when it gets no background.
        textView.setLayoutParams(layoutParams);

        if (drawables.size() > 0) {
            LayerDrawable layerDrawable = new LayerDrawable(drawables.toArray(new Drawable[drawables.size()]));
            // Each layer is inset by half the border width, so the centred stroke stays inside the
            // view. For example, a border of 6 gives an inset of 3.
            int margin = 0;
            if (borderWidth > 0)
                margin = borderWidth / 2;
            for (int i = 0; i < layerDrawable.getNumberOfLayers(); i++) {
                layerDrawable.setLayerInset(i, margin, margin, margin, margin);
            }
            // Backgrounds are set through ViewUtils2, which is also used for shadows.
            ViewUtils2.setViewBackground(textView, layerDrawable);
        }
    }

    /**
     * Writes the size and all four margins into layoutParams, relative to the parent params
     * issued. The size comes from the style or the measured view, then the margins come from
     * offsets, edge anchors, gravity and clamping, in that order.
     */
    private static void applyPositioning(View textView, RelativeLayout.LayoutParams layoutParams, RelativeLayout.LayoutParams issued, ViewStyle fontSettings) {

        // left and top become the leading margins; width and height stay 0 when the style gives
        // none.
        int left = 0, top = 0;
        int estimatedWidth = 0, estimatedHeight = 0;
        int width = 0;
        int height = 0;

        try {

            // An "auto" width follows from the parsed height times getAlpha, the same rule as
            // createSizedView.
            if (fontSettings.getTranslationX().equals("auto")) {
                width = (int) (ViewUtils.parseDimension("height", fontSettings.getTranslationY(), issued.height) * fontSettings.getAlpha());
            } else {
                width = ViewUtils.parseDimension("width", fontSettings.getTranslationX(), issued.width);
            }

            // An "auto" height is the parsed width divided by getAlpha.
            if (fontSettings.getTranslationY().equals("auto")) {
                height = (int) (ViewUtils.parseDimension("width", fontSettings.getTranslationX(), issued.width) / fontSettings.getAlpha());
            } else {
                height = ViewUtils.parseDimension("height", fontSettings.getTranslationY(), issued.height);
            }

            //getting estimated view size
            textView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            // Measuring with UNSPECIFIED gives the view's natural size, used when the style gives
            // no positive size; if any step above throws, the current laid-out size is used
            // instead.
            estimatedWidth = textView.getMeasuredWidth();
            estimatedHeight = textView.getMeasuredHeight();

        } catch (Exception ignored) {
            // fall back to the current view size
            estimatedWidth = textView.getWidth();
            estimatedHeight = textView.getHeight();
        }

        // A parsed width of 0 or less falls back to the measured width, which the gravity maths
        // below also uses.
        if (width > 0) {
            layoutParams.width = width;
        } else {
            layoutParams.width = estimatedWidth;
            width = estimatedWidth;
        }

        // An explicit height also replaces estimatedHeight, so the bottom anchor and vertical
        // gravity use the final height.
        if (height > 0) {
            layoutParams.height = height;
            estimatedHeight = height;
        } else {
            layoutParams.height = estimatedHeight;
        }

        // getWidth and getHeight supply the default left and top offsets.
        left = fontSettings.getWidth();
        top = fontSettings.getHeight();
        // A bottom anchor counts up from the parent's bottom edge. For example, with parent height
        // 800, view height 100 and bottom 20, top is 680.
        if (fontSettings.getBottom() >= 0) {
            // A positive top offset is subtracted in place of the measured height.
            if (top > 0) {
                top = (issued.height - top - fontSettings.getBottom());
            } else {
                top = (issued.height - estimatedHeight - fontSettings.getBottom());
            }
        }

        // Values below zero mean unset, so 0 is a real value that pins the view to the edge.
        if (fontSettings.getTop() >= 0)
            top = fontSettings.getTop();

        if (fontSettings.getLeft() >= 0)
            left = fontSettings.getLeft();

        // A right anchor recomputes left from the parent width, the current left and getRight.
        if (fontSettings.getRight() >= 0)
            left = (issued.width - left + fontSettings.getRight());

        // When all four gravity-and-position fields are set, the offsets are reset so the gravity
        // blocks below set them alone.
        if (fontSettings.getFontStyle() != null && fontSettings.getFontFamily() != null && fontSettings.getTextAlign() != null && fontSettings.getTextColor() != null) {
            left = 0;
            top = 0;
        }

        // The flag lets an unrecognised gravity keep the offsets already worked out.
        boolean setMargin = true;
        // Vertical gravity applies only when the view is shorter than the parent. For example, a
        // parent of 800 and a height of 100 with "middle" gives top 350, and "bottom" gives 700,
        // before the extra offset is added.
        if (estimatedHeight < issued.height) {

            // getFontStyle gives the vertical gravity, with getTag as the fallback.
            String gravity = null;
            if (fontSettings.getFontStyle() != null)
                gravity = fontSettings.getFontStyle();
            else
                gravity = fontSettings.getTag();

            if (gravity != null) {
                switch (gravity) {
                    case "bottom":
                        top = issued.height - estimatedHeight;
                        break;
                    case "top":
                        top = 0;
                        break;
                    case "middle":
                        top = issued.height / 2 - estimatedHeight / 2;
                        break;
                    default:
                        setMargin = false;
                        break;
                }

                if (setMargin) {
                    // The extra offset is getTextAlign parsed against the parent height when
                    // getFontStyle is set, and getHeight otherwise.
                    String positionString = fontSettings.getTextAlign();
                    int pos;
                    if (fontSettings.getFontStyle() != null)
                        pos = ViewUtils.parseDimension("y", positionString, issued.height);
                    else
                        pos = fontSettings.getHeight();

                    top += pos;
                }
            }
        }


        setMargin = true;
        // Horizontal gravity mirrors the vertical case, using the final width. For example, a
        // parent of 1000 and a width of 200 give left 400 for "center" and 800 for "right".
        if (width < issued.width) {

            String gravity = null;

            // getFontFamily gives the horizontal gravity, with getBackground as the fallback.
            if (fontSettings.getFontFamily() != null)
                gravity = fontSettings.getFontFamily();
            else
                gravity = fontSettings.getBackground();

            if (gravity != null) {
                switch (gravity) {
                    case "center":
                        left = issued.width / 2 - width / 2;
                        break;
                    case "left":
                        left = 0;
                        break;
                    case "right":
                        left = issued.width - width;
                        break;
                    default:
                        setMargin = false;
                        break;
                }

                // The horizontal offset is getTextColor parsed against the parent width, or
                // getWidth when getFontFamily is unset.
                if (setMargin) {
                    String positionString = fontSettings.getTextColor();
                    int pos;
                    if (fontSettings.getFontFamily() != null)
                        pos = ViewUtils.parseDimension("x", positionString, issued.width);
                    else
                        pos = fontSettings.getWidth();

                    left += pos;
                }
            }
        }

        // Negative offsets are clamped so the view never starts outside the parent's top-left
        // corner.
        left = Math.max(left, 0);
        top = Math.max(top, 0);

        // The right and bottom margins take up the rest of the parent and are 0 when the view is
        // not smaller than the parent. For example, a parent of 1000, a width of 200 and left 400
        // give a right margin of 400.
        layoutParams.setMargins(left, top,
                (issued.width > layoutParams.width ? issued.width - layoutParams.width - left : 0),
                (issued.height > layoutParams.height ? issued.height - layoutParams.height - top : 0)
        );

    }

    /**
     * apply text align to TextView
     *
     * @param view         TextView
     * @param fontSettings button style
     */
    private static void applyAlignment(TextView view, ViewStyle fontSettings) {
        // Sets gravity and side padding from getAlignment; "center" and any other value centre the
        // text and leave the padding unchanged.
        if (view != null && fontSettings != null) {
            switch (fontSettings.getAlignment()) {
                case "left":
                    // EditText drops vertical centring, so its text keeps the default vertical
                    // position.
                    int gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
                    if (view instanceof EditText) {
                        gravity = Gravity.LEFT;
                    }
                    view.setGravity(gravity);
                    // setPadding replaces all four sides, so only the aligned side keeps the
                    // getGravity amount, converted from dp to pixels.
                    view.setPadding(ViewUtils2.dpToPx(fontSettings.getGravity()), 0, 0, 0);

                    break;
                case "right":
                    int gravityRight = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
                    if (view instanceof EditText) {
                        gravityRight = Gravity.RIGHT;
                    }
                    view.setGravity(gravityRight);
                    // Right alignment mirrors the left case, with padding on the right side only.
                    view.setPadding(0, 0, ViewUtils2.dpToPx(fontSettings.getGravity()), 0);

                    break;
                default:
                    int gravityCenter = Gravity.CENTER;
                    if (view instanceof EditText) {
                        gravityCenter = Gravity.CENTER_HORIZONTAL;
                    }
                    view.setGravity(gravityCenter);
                    break;
            }
        }
    }

    /**
     * Text shadow and text gradient are set on the TextView's own paint, so they affect the
     * glyphs, not the background.
     */
    private static void applyEffects(TextView textView, RelativeLayout.LayoutParams issued, ViewStyle fontSettings) {
        if (fontSettings.getTextShadow() != null) {
            ViewStyle.ShadowStyle shadowSettings = fontSettings.getTextShadow();
            textView.getPaint().setShadowLayer(shadowSettings.getRadius(), shadowSettings.getOffsetX(), shadowSettings.getOffsetY(), shadowSettings.getColor());
        }

        // A null gradient leaves the paint's current shader unchanged.
        if (fontSettings.getTextGradient() != null) {
            Shader gradientColor = createGradient(issued, fontSettings, fontSettings.getTextGradient());
            if (gradientColor != null)
                textView.getPaint().setShader(gradientColor);
        }
    }

    /**
     * apply shadow to button.
     *
     * @param shadowView Shadow frame
     * @param issued     relative layout params
     * @param btnStyle   Button content element
     */
    public static void applyShadow(View shadowView, RelativeLayout.LayoutParams issued, ViewStyle btnStyle) {
        // Builds the shadow frame that createView places under the content. The frame gets the
        // content's position, grown by the blur margin and the offset so the whole shadow fits.
        ViewStyle.ShadowStyle shadow = btnStyle.getShadow();
        if (shadow != null) {
            ShapeDrawable shadowDrawable = new ShapeDrawable();

            // Corner radii follow the same rule as applyBackground, so the shadow matches the
            // content's shape.
            float[] corner;
            if (btnStyle.getCornerRadii() != null) {
                corner = btnStyle.getCornerRadii().toFloatArray();
            } else {
                float floatMargin = 0;
                if (btnStyle.getMargin() != 0) {
                    floatMargin = btnStyle.getMargin();
                }

                corner = new float[]{floatMargin, floatMargin, floatMargin, floatMargin, floatMargin, floatMargin, floatMargin, floatMargin};
            }

            // The blur margin is 1.5 times the shadow radius, truncated. For example, a radius of
            // 10 gives 15.
            int shadowMargin = (int) (shadow.getRadius() * 1.5);

            shadowDrawable.setShape(new RoundRectShape(corner, null, null));

            shadowDrawable.getPaint().setColor(0x00000000);
            // The shadow layer uses the style's radius, offsets and color.
            shadowDrawable.getPaint().setShadowLayer(shadow.getRadius(), shadow.getOffsetX(), shadow.getOffsetY(), shadow.getColor());

            //using software layer only
            shadowView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

            // New params let applyPositioning give the frame the content's exact size and margins
            // before they are enlarged.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

            applyPositioning(shadowView, layoutParams, issued, btnStyle);


            // The frame grows by the blur on both sides plus the offset once. For example, a
            // margin of 15 and offsetX 4 add 34 to the width.
            layoutParams.width += (shadowMargin * 2) + Math.abs(shadow.getOffsetX());
            layoutParams.height += (shadowMargin * 2) + Math.abs(shadow.getOffsetY());

            // Each margin shrinks by the blur, and by the offset on the side the shadow falls
            // toward. With a margin of 15 and offsetX 4, left shrinks by 15 and right by 19.
            layoutParams.setMargins(layoutParams.leftMargin - shadowMargin - (shadow.getOffsetX() < 0 ? Math.abs(shadow.getOffsetX()) : 0),
                    layoutParams.topMargin - shadowMargin - (shadow.getOffsetY() < 0 ? Math.abs(shadow.getOffsetY()) : 0),
                    layoutParams.rightMargin - shadowMargin - (shadow.getOffsetX() > 0 ? Math.abs(shadow.getOffsetX()) : 0),
                    layoutParams.bottomMargin - shadowMargin - (shadow.getOffsetY() > 0 ? Math.abs(shadow.getOffsetY()) : 0)
            );

            shadowView.setLayoutParams(layoutParams);

            Drawable[] drawables = {shadowDrawable};
            LayerDrawable layerDrawable = new LayerDrawable(drawables);
            // The insets match the margin changes, so the shape sits exactly under the content and
            // the shadow spills into the added space.
            layerDrawable.setLayerInset(0, (shadowMargin + (shadow.getOffsetX() < 0 ? Math.abs(shadow.getOffsetX()) : 0)),
                    (shadowMargin + (shadow.getOffsetY() < 0 ? Math.abs(shadow.getOffsetY()) : 0)),
                    (shadowMargin + (shadow.getOffsetX() > 0 ? Math.abs(shadow.getOffsetX()) : 0)),
                    (shadowMargin + (shadow.getOffsetY() > 0 ? Math.abs(shadow.getOffsetY()) : 0))
            );

            // The layered shadow becomes the frame's background through the same helper
            // applyBackground uses.
            ViewUtils2.setViewBackground(shadowView, layerDrawable);
        }
    }
}
