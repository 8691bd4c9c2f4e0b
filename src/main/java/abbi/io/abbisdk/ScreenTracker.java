package abbi.io.abbisdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.FragmentManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;

import java.util.List;

/**
 * Builds a text path that names the current screen from the activity's simple name and its visible
 * fragment, with tab and list variants that add a position. currentPath starts as "AB_START" and
 * is changed only by updateCurrentPath, setTabbedPath and setListPath; a failed build keeps the
 * previous value. updateCurrentPath reads the activity from SdkCore, while the tab and list
 * setters receive it as an argument. getFullPath returns the override path when one is set;
 * otherwise it returns currentPath, with a domain suffix added when enabled.
 */
public final class ScreenTracker {

    private String overridePath;
    private String currentPath = "AB_START";
    private String domain;
    private boolean includeDomain = false;


    /**
     * Returns "" when no fragment qualifies. Only Error is caught here, so an exception reaches
     * the caller, and each caller wraps this call in its own catch.
     */
    @SuppressLint("RestrictedApi")
    private String findVisibleFragmentName(Activity activity) {
        String currVisibleFragmentName = "";

        try {

            if (activity instanceof FragmentActivity) {
                List<Fragment> fragments = ((FragmentActivity) activity).getSupportFragmentManager().getFragments();
                if (fragments != null && fragments.size() > 0) {

                    // Every fragment is checked, so if several are visible the last one in the
                    // list gives the name.
                    for (Fragment f : fragments) {
                        if (f != null && f.getUserVisibleHint() && f.isVisible()) {
                            currVisibleFragmentName = f.getClass().getSimpleName();
                        }
                    }
                }

            } else {
                FragmentManager fm = activity.getFragmentManager();

                if (fm.getBackStackEntryCount() > 0) {
                    // Index 0 is the bottom entry of the back stack, the first one added, not the
                    // top. The two named entries are excluded and give "".
                    FragmentManager.BackStackEntry backstackEntry = fm.getBackStackEntryAt(0);
                    String entryName = backstackEntry.getName();
                    if (entryName != null && !entryName.contentEquals("ABCaptureViewFragment")
                            && !entryName.contentEquals("ABPromotionFragment")) {
                        currVisibleFragmentName = entryName;
                    }
                }
            }

        } catch (Error e) {
            Logger.error("===ERR getVisibleFragmentName " + e.getLocalizedMessage());
        }

        return currVisibleFragmentName;
    }

    /**
     * Example: MainActivity showing HomeFragment gives "MainActivity#HomeFragment", and with no
     * visible fragment just "MainActivity". It returns null when there is no current activity or
     * the build throws.
     */
    private String buildScreenPath() {
        try {
            Activity currActivity = SdkCore.getInstance().getCurrentActivity();
            if (currActivity != null) {

                String style1 = currActivity.getClass().getSimpleName();
                String style2 = findVisibleFragmentName(currActivity);

                StringBuilder builder = new StringBuilder();
                builder.append(style1);
                if (!style2.contentEquals("")) {
                    builder.append("#");
                    builder.append(style2);
                }

                return builder.toString();
            }
        } catch (Exception e) {
            Logger.error("===ERR getCurrentScreenFullPath " + e.getLocalizedMessage());
        }

        return null;
    }

    public String getOverridePath() {
        return overridePath;
    }

    /**
     * Example: tab 2 in MainActivity with HomeFragment visible gives
     * "MainActivity/TabLayout#2/HomeFragment". A null activity leaves currentPath unchanged.
     */
    public void setTabbedPath(int tabPosition, Activity currActivity) {
        if (currActivity != null) {

            try {
                String strPart1 = currActivity.getClass().getSimpleName();
                String strPart2 = findVisibleFragmentName(currActivity);

                StringBuilder builder = new StringBuilder();
                builder.append(strPart1 + "/TabLayout");
                builder.append("#");
                builder.append(tabPosition);

                if (!strPart2.contentEquals("")) {
                    builder.append("/");
                    builder.append(strPart2);
                }

                currentPath = builder.toString();

            } catch (Exception e) {
                Logger.error("===ERR setCurrViewPathTabbedActivity " + e.getLocalizedMessage());
            }
        }
    }

    public void setIncludeDomain(Boolean includeDomain) {
        this.includeDomain = includeDomain;
    }

    public void setOverridePath(String overridePath) {
        this.overridePath = overridePath;
    }

    /**
     * A null build result keeps the last known path instead of clearing it.
     */
    public void updateCurrentPath() {
        String builtPath = buildScreenPath();
        if (builtPath != null) {
            currentPath = builtPath;
        }
    }

    /**
     * Built the same way as the tab path with "ListLayout" in its place; for example, position 5
     * with no visible fragment gives "MainActivity/ListLayout#5".
     */
    public void setListPath(int recyclerPosition, Activity currActivity) {
        if (currActivity != null) {

            try {
                String strPart1 = currActivity.getClass().getSimpleName();
                String strPart2 = findVisibleFragmentName(currActivity);

                StringBuilder builder = new StringBuilder();
                builder.append(strPart1 + "/ListLayout");
                builder.append("#");
                builder.append(recyclerPosition);

                if (!strPart2.contentEquals("")) {
                    builder.append("/");
                    builder.append(strPart2);
                }

                currentPath = builder.toString();

            } catch (Exception e) {
                Logger.error("===ERR setCurrViewPathListRecyclerActivity " + e.getLocalizedMessage());
            }
        }
    }

    public void setDomain(String host) {
        this.domain = host;
    }

    public String getFullPath() {
        String combinedPath = currentPath;
        // The suffix needs both includeDomain and a non-empty domain; for example, path
        // "MainActivity" with domain "host" gives "MainActivity|www|host".
        String addedDomain = (!TextUtils.isEmpty(domain) && this.includeDomain) ? "|www|" + domain : "";
        // A non-empty override replaces the whole result, so neither currentPath nor the domain
        // suffix appears.
        if (TextUtils.isEmpty(overridePath)) {
            combinedPath += addedDomain;
            return combinedPath;
        } else {
            return overridePath;
        }
    }

    @Override
    public String toString() {
        return getFullPath();
    }
}
