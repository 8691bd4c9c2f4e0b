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
        public void onSlideClicked(int promotionId, Integer cta, int ctaId);

        /**
         * On promotion action
         *
         * @param identifier identifier
         * @param name       name
         * @param timestamp  timestamp
         */
        public void onAction(long identifier, String name, long timestamp);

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
        public void onTransferSlide(int promotionId, Integer cta, int ctaId);

    }

}
