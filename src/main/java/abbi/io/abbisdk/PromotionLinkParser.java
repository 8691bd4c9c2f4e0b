/*
 * Turns a link string into the name and button-style type of a stored promotion. The id comes from
 * text that CtaClickHandler.isSafeStart accepts, read through SafeStartDeepLink, or from the text
 * after "promotion/"; the promotion is then looked up in DataStore and its class mapped to a
 * ButtonStyles type. Null means no id was read or no stored promotion has it.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.text.TextUtils;

public class PromotionLinkParser {
    public static PromotionInfo resolvePromotion(String text) {
        String promotionType = null;
        // -1 marks that no id has been read.
        long promotionId = -1;

        if (CtaClickHandler.isSafeStart(text)) {
            SafeStartDeepLink deepLink = new SafeStartDeepLink(text);
            if (!TextUtils.isEmpty(deepLink.getPromotionId())) {
                promotionId = Long.parseLong(deepLink.getPromotionId());
            }
        } else if (CtaClickHandler.isPromotionLink(text)) {
            // Example: text ending in "promotion/42" gives parts[1] = "42" and id 42; the part
            // after the first "promotion/" must be a plain number, or parseLong throws out of this
            // method.
            String[] parts = text.split("promotion/");
            if (parts.length > 1) {
                promotionId = Long.parseLong(parts[1]);
            }
        }

        if (promotionId != -1) {
            WMPromotionObject promotion = DataStore.getInstance().findPromotionById(promotionId);
            if (promotion != null) {
                String promotionName = promotion.getName();
                ModeTypes.ExperienceType type = promotion.getCls();
                // A null class, or one outside these cases, leaves the type null while the name is
                // still returned; both survey classes map to one type.
                if (type != null) {
                    switch (type) {
                        case LAUNCHER:
                            promotionType = ButtonStyles.TYPE_LAUNCHER;
                            break;
                        case PROMOTION:
                            promotionType = ButtonStyles.TYPE_PROMOTION;
                            break;
                        case SWT:
                            promotionType = ButtonStyles.TYPE_SWT;
                            break;
                        case NATIVE_SURVEY:
                        case SURVEY:
                            promotionType = ButtonStyles.TYPE_SURVEY;
                            break;
                        case WALKTHROUGH:
                            promotionType = ButtonStyles.TYPE_WALKTHROUGH;
                            break;
                    }
                }
                return new PromotionInfo(promotionName, promotionType);
            }
        }
        return null;
    }

    public static class PromotionInfo {
        private String name;
        private String type;

        public PromotionInfo(String name, String type) {
            // A null name is stored as an empty string, so getName never returns null; type may
            // still be null.
            this.name = "";

            if (name !=null) {
                this.name = name;
            }
            this.type = type;
        }

        public String getName() {
            return name;
        }

        public String getType() {
            return type;
        }
    }
}
