package abbi.io.abbisdk;

/**
 * List item that holds the FindRequest it stands for.
 */
public class ElementItem extends ScreenListItem {
    private FindRequest element;

    public ElementItem(FindRequest element) {
        this.element = element;
    }

    public FindRequest getElement() {
        return element;
    }
}
