/*
 * Starts image loads and prunes expired cached image files through one lazily created shared
 * instance. Each load method reduces the URL to a file name. Only when an application is available
 * does it build an ImageLoadTask with the target (bitmap holder, icon callback or image view), the
 * application, the URL and the file name, then execute it with the file name. init() deletes files
 * whose timestamp is more than 14 days old. The timestamps come from a JSON map of URL to
 * milliseconds kept in preferences under the cache name.
 */
package abbi.io.abbisdk;

import android.app.Application;
import android.widget.ImageView;

import java.io.File;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Image loading class, helper class used internally by the SDK to load remote images and cache
 * them locally for future use, as needed.
 */
public class ImageLoader {

    private static final Object lock = new Object();
    /**
     * Volatile so a thread reading it outside the lock sees a fully built instance; the second
     * null check inside the lock keeps two racing threads from each creating one.
     */
    private static volatile ImageLoader instance;
    private String cacheDirName = SdkPreferences.appPackageName + ".assets.cache";

    public static ImageLoader getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new ImageLoader();
                }
            }
        }
        return instance;
    }

    /**
     * Takes the text after the last slash, so "img/x/logo.png" gives "logo.png" and a name with no
     * slash comes back whole. A null URL, or "/" (whose split is empty), lands in the catch and
     * returns the input unchanged.
     */
    private String getFileName(String fullUrl) {
        String name = fullUrl;
        try {
            String[] fileArr = fullUrl.split("/");
            name = fileArr[fileArr.length - 1];
        } catch (Exception e) {
        }

        return name;
    }

    private void deleteImage(String fileName) {
        try {
            // The name is a bare file name, so it is resolved against the app-private files directory.
            Application app = ABBI.getApp();
            if (app != null) {
                File tmpFile = new File(app.getFilesDir(), fileName);
                tmpFile.delete();
            }
        } catch (Exception e) {
            Logger.error("===ERR deleteImage FAILED " + fileName + " , err " + e.getLocalizedMessage());
        }
    }

    private void cleanExpiredAssets() {
        try {

            Object cachedObj = SdkPreferences.getInstance()
                    .getStoredObject(cacheDirName, "assets.key");
            if (cachedObj == null) {
                return;
            }

            // Stored text that is not a JSON object ends in the outer catch and is only logged.
            JSONObject assets = new JSONObject(cachedObj.toString());
            Logger.info("initAssetsCache - assets found " + assets.toString());

            Iterator<String> keys = assets.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // The per-entry catch lets one bad key fail without stopping the rest of the loop.
                try {
                    String fileName = getFileName(key);
                    // A missing or non-numeric timestamp reads as 0, so that entry counts as long
                    // expired and its file is deleted.
                    long mod = assets.optLong(key, 0);
                    // Assets expire 14 days after they were stored
                    long age = mod + (14 * 24 * 3600 * 1000);
                    // The window is 1,209,600,000 ms, which fits in int arithmetic before it is
                    // added to the long; a file stored at time T is deleted once the clock passes
                    // T plus that amount.
                    if (age < System.currentTimeMillis()) {
                        deleteImage(fileName);
                    }
                } catch (Exception e) {
                }
            }
        } catch (Exception e) {
            Logger.error("===== ERR initAssetsCache  , err " + e.getLocalizedMessage());
        }
    }

    public void loadImageCallback(String imageUrl, BitmapHolder callback) {
        String fileName = getFileName(imageUrl);
        Application app = ABBI.getApp();
        if (app != null) {
            new ImageLoadTask(callback, app, imageUrl, fileName).execute(fileName);
        }
    }

    public void loadIcon(String imageUrl, IconLoadCallback callback) {
        String fileName = getFileName(imageUrl);
        Application app = ABBI.getApp();
        if (app != null) {
            new ImageLoadTask(callback, app, imageUrl, fileName).execute(fileName);
        }
    }

    public void loadImageInto(String imageUrl, ImageView imageView) {
        String fileName = getFileName(imageUrl);
        Application app = ABBI.getApp();
        if (app != null) {
            new ImageLoadTask(imageView, app, imageUrl, fileName).execute(fileName);
        }
    }

    public void loadScaledImageInto(String imageUrl, ImageView imageView, int width, int height) {
        String fileName = getFileName(imageUrl);
        Application app = ABBI.getApp();
        if (app != null) {
            // Width and height reach the task as strings, as the second and third execute
            // arguments after the file name.
            new ImageLoadTask(imageView, app, imageUrl, fileName)
                    .execute(fileName, Integer.toString(width), Integer.toString(height));
        }
    }

    public void init() {
        cleanExpiredAssets();
    }
}
