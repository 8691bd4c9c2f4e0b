package obronor.elementfleet.tech.obronor.network;

import android.graphics.Bitmap;

/**
 * Result of RequestHelper.loadIndexedImage, with the index the image was asked for.
 */
public interface ImageLoadListener {
    void onImageLoaded(Bitmap bitmap, int index);

    void onImageFailed(String error);
}
