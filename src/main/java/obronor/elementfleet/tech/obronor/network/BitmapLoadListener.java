/*
 * Receives one image load's outcome: the Bitmap on success, an error text otherwise.
 */
package obronor.elementfleet.tech.obronor.network;

import android.graphics.Bitmap;

/**
 * Result of RequestHelper.loadImage.
 */
public interface BitmapLoadListener {
    void onBitmapReady(Bitmap bitmap);

    void onBitmapFailed(String error);
}
