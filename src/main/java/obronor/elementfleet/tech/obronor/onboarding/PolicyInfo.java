/*
 * Mutable holder for a policy entry's title, body, link and footer strings; body can be set but
 * has no getter here.
 */
package obronor.elementfleet.tech.obronor.onboarding;

public class PolicyInfo {

    private String title;
    public String getTitle() {
        return title;
    }
    public void setTitle(String title) {
        this.title = title;
    }

    private String body;
    public void setBody(String body) {
        this.body = body;
    }

    private String link;
    public String getLink() {
        return link;
    }
    public void setLink(String link) {
        this.link = link;
    }

    private String footer;
    public String getFooter() {
        return footer;
    }
    public void setFooter(String footer) {
        this.footer = footer;
    }

}
