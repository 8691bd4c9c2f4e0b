/*
 * Holds one banner's description, link and image strings, set once in the constructor;
 * BannerPagerAdapter reads the description and link to fill each page.
 */
package obronor.elementfleet.tech.obronor.home;

public class Banner {
    private String description;
    private String link;
    private String image;

    public Banner(String description, String link, String image) {
        super();
        this.description = description;
        this.link = link;
        this.image = image;
    }

    public String getDescription() {
        return description;
    }

    public String getLink() {
        return link;
    }
}
