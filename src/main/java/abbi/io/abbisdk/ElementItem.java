package abbi.io.abbisdk;

/**
 * List item that holds the CampaignItem it stands for.
 */
public class ElementItem extends ScreenListItem {
    private CampaignItem element;

    public ElementItem(CampaignItem element) {
        this.element = element;
    }

    public CampaignItem getElement() {
        return element;
    }
}
