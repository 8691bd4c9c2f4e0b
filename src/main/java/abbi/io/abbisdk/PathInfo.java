/*
 * A plain mutable holder for a screen name, a view name and a path key, each null until set, with
 * no checks or derived values.
 */
package abbi.io.abbisdk;

public class PathInfo {

    private String screenName;
    private String viewName;
    private String pathKey;

    public String getScreenName() {
        return screenName;
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public String getViewName() {
        return viewName;
    }

    public void setViewName(String viewName) {
        this.viewName = viewName;
    }

    public String getPathKey() {
        return pathKey;
    }

    public void setPathKey(String pathKey) {
        this.pathKey = pathKey;
    }
}
