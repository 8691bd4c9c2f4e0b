package abbi.io.abbisdk;

import android.graphics.Bitmap;

/**
 * Receives an icon loaded by ImageLoader.loadIcon (null when the download failed).
 */
public interface IconLoadCallback {
    /**
     * The bitmap may be null, so implementations must check it before use.
     */
    void setIcon(Bitmap icon);
}
