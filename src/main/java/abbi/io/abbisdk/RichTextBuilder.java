/*
 * Converts a JSON rich-text document into one styled SpannableStringBuilder for display.
 * buildSpannedText walks the "ops" array in order. Each op's text is styled by
 * buildSpannableString and held in a line buffer. When an op contains a newline, the buffer is
 * flushed into the result, and that op's "list" and "align" attributes are applied to the whole
 * flushed line. Mention inserts are replaced by the value of an evaluated expression. Failures are
 * logged rather than thrown, so callers always get a builder back, which may be partial or empty.
 */
package abbi.io.abbisdk;

import android.graphics.Typeface;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.AlignmentSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;

import org.json.JSONArray;
import org.json.JSONObject;

class RichTextBuilder {

    /**
     * Returns the direction of the first strongly directional character in the text: true for
     * right-to-left, false for left-to-right. Weak or neutral characters such as digits, spaces
     * and punctuation are skipped. Text with no strong character, and any exception, yield false.
     */
    private static boolean isScreenRTL(SpannableStringBuilder builder) {
        try {
            for (int charIndex = 0; charIndex < builder.length(); charIndex++) {
                if (Character.getDirectionality(builder.charAt(charIndex)) == Character.DIRECTIONALITY_LEFT_TO_RIGHT) {
                    return false;
                } else if (Character.getDirectionality(builder.charAt(charIndex)) == Character.DIRECTIONALITY_RIGHT_TO_LEFT) {
                    return true;
                }
            }
        } catch (Exception e) {
            Logger.error("Failed to check string direction " + e.getMessage());
        }

        return false;
    }

    /**
     * Wraps one op's text and lays each attribute found under the op's "attributes" key over the
     * entire string. A missing "attributes" object leaves the text unstyled. Any exception
     * discards the text and returns an empty string, so that op contributes nothing to the line.
     */
    private static SpannableString buildSpannableString(String value, JSONObject attributes, long promotionId, CtaEvent.CtaListener ctaListener) {
        try {
            SpannableString spannableString = new SpannableString(value);
            JSONObject attributesJsonObject = attributes.optJSONObject("attributes");
            if (attributesJsonObject != null) {
                if (!attributesJsonObject.optString("link").isEmpty()) {
                    ClickableTextPromotion clickableTextPromotion = new ClickableTextPromotion(spannableString);
                    clickableTextPromotion.setCtaId(-1);
                    clickableTextPromotion.setCta(attributesJsonObject.optString("link"));
                    clickableTextPromotion.setPromotionId(promotionId);
                    if (ctaListener != null) {
                        clickableTextPromotion.setCtaListener(ctaListener);
                    }
                }
                if (attributesJsonObject.optBoolean("bold")) {
                    spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, spannableString.length(), android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                if (attributesJsonObject.optBoolean("italic")) {
                    spannableString.setSpan(new StyleSpan(Typeface.ITALIC), 0, spannableString.length(), android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                if (attributesJsonObject.optBoolean("underline")) {
                    spannableString.setSpan(new UnderlineSpan(), 0, spannableString.length(), android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                if (!attributesJsonObject.optString("font").isEmpty()) {
                    try {
                        spannableString.setSpan(new FontSpan(attributesJsonObject.optString("font")), 0, spannableString.length(), android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    } catch (Exception e) {
                        Logger.error("failed to set font typeface " + e.getMessage());
                    }
                }
                if (!attributesJsonObject.optString("size").isEmpty()) {
                    // The size string is resolved through ViewUtils.parseDimension with a scale of
                    // 1, and the result is used as an absolute size span.
                    int size = ViewUtils.parseDimension("fontSize", attributesJsonObject.optString("size"), 1);
                    spannableString.setSpan(new AbsoluteSizeSpan(size),
                            0, spannableString.length(), android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                if (!attributesJsonObject.optString("color").isEmpty()) {
                    // A color is applied only when parseScaledColor returns non-null, so an
                    // unparsable color leaves the text in its default color instead of failing the
                    // op.
                    if (ViewUtils2.parseScaledColor(attributesJsonObject.optString("color"), 1) != null) {
                        spannableString.setSpan(new ForegroundColorSpan(ViewUtils2.parseScaledColor(attributesJsonObject.optString("color"), 1)),
                                0, spannableString.length(), android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                }
            }
            return spannableString;
        } catch (Exception e) {
            Logger.error("Failed to buildSpannableString " + e.getMessage());
        }
        return new SpannableString("");
    }

    /**
     * Builds the display text. Two builders cooperate here: spannedBuffer collects the styled
     * pieces of the current line, and spannedRet receives finished lines. A line is only moved
     * across when a newline-bearing op closes it, because only then are its list and alignment
     * known.
     */
    static SpannableStringBuilder buildSpannedText(JSONObject jsonObject, long promotionId, CtaEvent.CtaListener ctaListener) {
        SpannableStringBuilder spannedRet = new SpannableStringBuilder();
        // Running number for consecutive ordered-list lines. It is reset by a bullet line, by any
        // non-list line, and by an op that starts with a newline.
        int listIndex = 0;
        SpannableStringBuilder spannedBuffer = new SpannableStringBuilder();

        try {
            // Offset in spannedRet where the line being closed begins, so an alignment span covers
            // that line only and not earlier lines.
            int alignStartIndex = 0;
            JSONArray operationsArray = jsonObject.optJSONArray("ops");
            if (operationsArray != null) {
                for (int opIndex = 0; opIndex < operationsArray.length(); opIndex++) {
                    JSONObject opNode = operationsArray.getJSONObject(opIndex);
                    String opString = "";
                    JSONObject opInsert = opNode.optJSONObject("insert");
                    // An object insert yields text only when it is a mention; any other object
                    // insert contributes an empty string.
                    if (opInsert != null) {
                        JSONObject opMention = opInsert.optJSONObject("mention");
                        if (opMention != null) {
                            opString = resolveMention(opMention.optString("id"));
                        }
                    } else {
                        opString = opNode.optString("insert");
                    }

                    // An op such as "\nHello" first closes the pending line with an unstyled
                    // newline, then continues with "Hello". An op of two characters or fewer, such
                    // as "\nA", is not split this way.
                    if (opString.startsWith("\n") && opString.length() > 2) {
                        spannedRet.append(spannedBuffer).append("\n");
                        alignStartIndex = spannedRet.length();
                        spannedBuffer.clear();
                        opString = opString.substring(1);
                        listIndex = 0;
                    }

                    spannedBuffer.append(buildSpannableString(opString, opNode, promotionId, ctaListener));
                    // Only ops that contain a newline end a line. The list and align attributes of
                    // that newline op describe the entire buffered line.
                    if (opString.contains("\n")) {
                        JSONObject attributesJsonObject = opNode.optJSONObject("attributes");
                        if (attributesJsonObject != null) {
                            if (!attributesJsonObject.optString("list").isEmpty()) {
                                String listPrefix = "";
                                if (attributesJsonObject.optString("list").equals("bullet")) {
                                    listPrefix = "\u2022 ";
                                    listIndex = 0;
                                } else if (attributesJsonObject.optString("list").equals("ordered")) {
                                    listIndex++;
                                    // Three consecutive ordered lines get the prefixes "1.  ", "2.
                                    // " and "3.  ". The prefix is appended to spannedRet before
                                    // the line text.
                                    listPrefix = listIndex + ".  ";
                                }
                                spannedRet.append(listPrefix);
                            } else {
                                listIndex = 0;
                            }

                            spannedRet.append(spannedBuffer);
                            if (!attributesJsonObject.optString("align").isEmpty()) {
                                // The direction is taken from all text appended so far. As a
                                // result, the first strong character of the whole document decides
                                // direction for every aligned line.
                                final boolean isScreenRTL = isScreenRTL(spannedRet) ;
                                switch (attributesJsonObject.optString("align")) {
                                    // Android's ALIGN_NORMAL and ALIGN_OPPOSITE are relative to
                                    // text direction. So "right" means NORMAL in right-to-left
                                    // text and OPPOSITE in left-to-right text, and "left" is the
                                    // reverse.
                                    case "right":
                                        if (isScreenRTL) {
                                            spannedRet.setSpan(
                                                    new AlignmentSpan.Standard(Layout.Alignment.ALIGN_NORMAL),
                                                    alignStartIndex, spannedRet.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        } else {
                                            spannedRet.setSpan(
                                                    new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE),
                                                    alignStartIndex, spannedRet.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        }
                                        break;
                                    case "left":
                                        if (isScreenRTL) {
                                            spannedRet.setSpan(
                                                    new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE),
                                                    alignStartIndex, spannedRet.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        } else {
                                            spannedRet.setSpan(
                                                    new AlignmentSpan.Standard(Layout.Alignment.ALIGN_NORMAL),
                                                    alignStartIndex, spannedRet.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        }

                                        break;
                                    case "center":
                                        spannedRet.setSpan(
                                                new AlignmentSpan.Standard(Layout.Alignment.ALIGN_CENTER),
                                                alignStartIndex, spannedRet.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                                        break;
                                }
                            }
                            alignStartIndex = spannedRet.length();
                            spannedBuffer.clear();
                        } else {
                            // A newline op without attributes flushes a plain line and ends any
                            // ordered-list numbering.
                            spannedRet.append(spannedBuffer);
                            alignStartIndex = spannedRet.length();
                            spannedBuffer.clear();
                            listIndex = 0;
                        }
                    }
                }

                // Removes the last character, which is the newline closing the final line. Text
                // buffered after the last newline-bearing op is never moved into spannedRet.
                if (spannedRet.length() > 0) {
                    spannedRet.delete(spannedRet.length() - 1, spannedRet.length());
                }
            }
        } catch (Exception e) {
            // Lines appended before the failure are kept and returned.
            Logger.error(e.getMessage());
        }

        return spannedRet;
    }

    /**
     * Resolves a mention id through ExpressionEvaluator. An empty or null result becomes a single
     * space. A result wrapped in single quotes has them stripped, so "'abc'" becomes "abc".
     */
    private static String resolveMention(String mention) {
        String mentionValue = ExpressionEvaluator.evaluateExpression(mention);
        if (TextUtils.isEmpty(mentionValue)) {
            mentionValue = " ";
        } else if (mentionValue.startsWith("'") && mentionValue.endsWith("'")) {
            mentionValue = mentionValue.substring(1, mentionValue.length() - 1);
        }

        return mentionValue;
    }
}
