/*
 * Mutable holder for one account entry made of five strings (code, label, value, url and icon),
 * each null until its setter is called, with no checks on any value passed in.
 */
package obronor.elementfleet.tech.obronor.home;

public class AccountInfo {
    private String code;
    private String label;
    private String value;
    private String url;
    private String icon;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }
}
