package abbi.io.abbisdk;

/**
 * Cta event
 */
public interface CtaEvent {

    /**
     * Gets the cta event identifier
     *
     * @return cta event identifier
     */
    public String getCta();

    /**
     * Gets the cta identifier
     *
     * @return cta identifier
     */
    public long getCtaId();

    /**
     * Cta listener
     */
    public interface CtaListener  {

        /**
         * On action
         *
         * @param promotionId promotion identifier
         * @param cta         cta event identifier
         * @param ctaId       cta identifier
         */
        public void onAction(int promotionId, Integer cta, int ctaId);

        /**
         * On promotion action
         *
         * @param identifier identifier
         * @param name       name
         * @param timestamp  timestamp
         */
        public void onPromotionAction(long identifier, String name, long timestamp);

        /**
         * On cta clicked
         *
         * @param event cta event
         */
        public void onCtaClicked(CtaEvent event);

        /**
         * On action end
         *
         * @param promotionId promotion identifier
         * @param cta         cta event identifier
         * @param ctaId       cta identifier
         */
        public void onActionEnd(int promotionId, Integer cta, int ctaId);

    }

}
