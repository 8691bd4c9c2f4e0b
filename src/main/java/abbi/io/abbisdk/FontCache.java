/*
 * Builds and serves a per-app map of font names to asset paths, and turns names into Typeface
 * objects. initForUser, or getFontNames on first use, runs initFontsCache. That step reuses a JSON
 * copy saved in SdkPreferences, or else walks the app's assets for ttf/otf files through
 * scanAssets and saves the result via storeFonts. getTypeface reads the shared fontsJson map,
 * falling back to asset and font-resource lookups. getFontNames merges the map's keys with field
 * names of the app's generated R$font class. One lazily created instance holds both the map and
 * the preferences key it is stored under.
 */
package abbi.io.abbisdk;

import android.app.Application;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class FontCache {
    private static final Object instanceLock = new Object();
    /**
     * Preferences file name for the stored font map; initForUser extends it with the app version
     * before anything is read or written.
     */
    private String cachePath = SdkPreferences.appPackageName + ".fonts.cache";
    private JSONObject fontsJson = null;

    private static volatile FontCache instance;

    /**
     * Sets the in-memory map before persisting its string form, so a failed write is only logged
     * and the map stays usable for this run.
     */
    private void storeFonts(JSONObject fonts) {
        try {
            fontsJson = fonts;
            SdkPreferences.getInstance().putValue(cachePath, "fonts.key", fonts.toString());

        } catch (Exception e) {
            Logger.error("==" +
                    "=ERR Failed storeFonts :" + e.toString());
        }
    }

    /**
     * Depth-first walk of the asset tree. It returns true for a plain file, because list() gives
     * no entries, and for a folder whose entries all scanned fine. A false from any child ends the
     * walk and leaves later entries unvisited. stachTrace is the depth: the empty root path is
     * accepted only at depth 0, and processedPaths stops a path from being scanned twice.
     */
    private boolean scanAssets(Context ctx, JSONObject fonts, String path, Set<String> imgExt, Set<String> processedPaths, int stachTrace) {
        String[] list;
        try {
            // guard against revisiting paths and endless recursion
            boolean valid = !processedPaths.contains(path);
            if ("".equals(path)) valid = valid && stachTrace <= 0;
            if (!valid) {
                Logger.debug("stackoverflow validation failed " + path, 3);
                return false;
            }


            processedPaths.add(path);
            list = ctx.getAssets().list(path);
            if (list != null && list.length > 0) {
                String root = "";
                if (!"".equals(path)) root = path + '/';
                for (String file : list) {
                    String target = root + file;
                    if ("".equals(target))
                        return false;
                    if (scanAssets(ctx, fonts, target, imgExt, processedPaths, stachTrace + 1)) {

                        // The name is split at every dot and the second piece is taken as the
                        // extension. "Roboto.ttf" gives name "Roboto" and ext "ttf", while
                        // "a.b.ttf" gives ext "b" and is skipped. Fonts are keyed by that name, so
                        // a later file with the same base name replaces an earlier one.
                        String[] parts = file.split("\\.");
                        if (parts.length > 1) {
                            String ext = parts[1];
                            if (imgExt.contains(ext)) {
                                JSONObject aFont = new JSONObject();
                                aFont.put("name", parts[0]);
                                aFont.put("path", target);
                                aFont.put("type", "resource");
                                fonts.put(aFont.optString("name"), aFont);
                            } else
                                Logger.debug("not ttf file", 3);
                        }
                    } else {
                        return false;
                    }

                }
            }

            return true;
        } catch (Exception ex) {
        }
        return false;
    }

    /**
     * Double-checked locking: the volatile field lets callers skip the lock once the instance
     * exists.
     */
    public static FontCache getInstance() {
        FontCache result = FontCache.instance;
        if (result == null) {
            synchronized (FontCache.instanceLock) {
                result = FontCache.instance;
                if (result == null) {
                    result = new FontCache();
                    FontCache.instance = result;
                }
            }
        }
        return result;
    }

    private void initFontsCache() {

        // An empty map counts as not built, so a scan that found nothing is repeated on the next
        // call.
        if (fontsJson != null && fontsJson.length() > 0) {
            Logger.debug("initFontsCache already done");
            return;
        }

        try {

            Logger.debug("initFontsCache");


            Set<String> fontFileExt = new HashSet<String>();
            fontFileExt.add("otf");
            fontFileExt.add("ttf");

            String fontCache = SdkPreferences.getInstance().
                    getUserString(cachePath, "fonts.key");

            // The stored string is used only when it parses to a non-empty JSON object; otherwise
            // the assets are rescanned.
            if (fontCache != null && !"".equals(fontCache) && new JSONObject(fontCache).length() > 0) {
                this.storeFonts(new JSONObject(fontCache));
                Logger.debug("Fonts cache was Found");
            } else {

                try {
                    JSONObject fonts = new JSONObject();
                    Set<String> processedPaths = new HashSet<String>();

                    Application app = ABBI.getApp();
                    // Without an application the scan is skipped and an empty map is stored.
                    if (app != null)
                        this.scanAssets(app.getApplicationContext(), fonts, "", fontFileExt, processedPaths, 0);

                    Logger.debug(fonts.toString());

                    this.storeFonts(fonts);
                } catch (Exception e) {
                    Logger.logException(e);
                }
            }

        } catch (Exception e) {
            Logger.debug("===== ERR initFontsCache  , err " + e.toString());
        }
    }

    /**
     * Looks fontIn up in the cached map and tries its path first as a file, then as an asset. If
     * neither yields a typeface, on API levels above 26 it looks up a font resource of that name
     * in the app package. Any failure is swallowed and leaves the result null, which is returned
     * as is.
     */
    public Typeface getTypeface(Context ctx, String fontIn) {

        Typeface tf = null;
        try {
            if (this.fontsJson != null && this.fontsJson.opt(fontIn) != null) {
                String pathString = ((JSONObject) this.fontsJson.opt(fontIn)).optString("path");
                try {
                    tf = Typeface.createFromFile(pathString);
                } catch (Exception e) {

                }
                if(tf ==null)
                    tf = Typeface.createFromAsset(ctx.getAssets(), pathString);
            } else {
                Logger.debug("mFontsMap not in cache ");
            }
        } catch (Exception e) {
            Logger.debug("Err getFontTypeFace :" + e.toString());
        }

        if (tf == null) {
            try {

                if (android.os.Build.VERSION.SDK_INT > 26) {

                    int resourceId = ctx.getResources().getIdentifier(fontIn, "font", ctx.getPackageName());
                    tf = ctx.getResources().getFont(resourceId);
                }


            } catch (Exception ignored) {
            }
        }

        return tf;
    }

    /**
     * Synchronized, so two concurrent first calls through here do not both build the map.
     */
    public synchronized JSONArray getFontNames(Application app) {
        JSONArray fonts = new JSONArray();
        try {
            if (this.fontsJson == null) {
                Logger.debug("mFontsMap not in cache");
                this.initForUser();
            }
            if (this.fontsJson != null) {
                Iterator<String> iterator = this.fontsJson.keys();
                while (iterator.hasNext())
                    fonts.put(iterator.next());

                try {
                    String packageName = app.getPackageName();

                    String[] packageParts = packageName.split("\\.");

                    // Tries R$font under the full package name, then under each shorter prefix.
                    // For "com.example.app" it tries com.example.app, then com.example; the
                    // single-segment "com" is never tried. Prefixes with no such class are skipped
                    // silently.
                    for (int i = packageParts.length - 1; i > 0; i--) {
                        try {
                            Class rClasses = Class.forName(packageName + ".R$font");

                            Field[] fields = rClasses.getDeclaredFields();
                            for (Field field : fields) {
                                boolean exists = false;
                                // A linear duplicate check keeps each name once, even when a
                                // resource matches an asset font or appears in several R classes.
                                for (int i2 = 0; i2 < fonts.length(); i2++) {
                                    if (fonts.getString(i2).equals(field.getName()))
                                        exists = true;
                                }
                                if (!exists)
                                    fonts.put(field.getName());
                            }
                        } catch (Throwable t) {
                        }
                        packageName = packageName.replace("." + packageParts[i], "");
                    }
                } catch (Throwable t) {
                    Logger.error("getting fonts from resources: " + t.getMessage());
                }

            }


        } catch (Exception e) {
            Logger.debug("===ERR Failed getFontsNames :" + e.toString());
        }
        return fonts;

    }

    /**
     * Ties the stored map to the app version, so a new version gets its own key and a fresh scan
     * instead of an older stored list.
     */
    public void initForUser() {
        cachePath += "_" + SessionManager.getInstance().getAppVersion();

        this.initFontsCache();
    }
}
