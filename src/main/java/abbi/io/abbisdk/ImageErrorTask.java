package abbi.io.abbisdk;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.ImageView;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;

/**
 * Asynchronous Image Load Task class used to make network requests to retrieve remotely hosted
 * images.
 */
public class ImageErrorTask extends AsyncTask {

    /**
     * Weak references let the view or callback be garbage collected while a download is still
     * running; only one of the three is ever set.
     */
    private WeakReference<BitmapHolder> callbackRef;
    private WeakReference<IconLoadCallback> iconRef;
    private WeakReference<ImageView> viewRef;


    ImageErrorTask(BitmapHolder callback) {
        this.callbackRef = new WeakReference(callback);
    }

    ImageErrorTask(IconLoadCallback iconLoadCallback) {
        this.iconRef = new WeakReference(iconLoadCallback);
    }

    ImageErrorTask(ImageView imageView) {
        this.viewRef = new WeakReference(imageView);
    }

    /**
     * Stores the bitmap as a PNG in the application's private files.
     */
    private void saveImage(Bitmap bitmap, String fileName) {
        try {
            Application app = AbbiSdkManager.getApplication();
            if (app != null) {
                // Mode 0 is private mode, so the file is readable only by this app.
                FileOutputStream fos = app.openFileOutput(fileName, 0);
                // PNG is lossless, so the quality value 90 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 90, fos);
                fos.close();
            }
        } catch (Exception e) {
            Logger.error(
                    "===ERR saveImage FAILED save image " + fileName + " , err " + e.getLocalizedMessage());
        }
    }

    /**
     * Downloads the image; when a third parameter is given it is the URL and the first one is
     * sent as the origin header.
     *
     * @return the decoded bitmap, or null on failure
     */
    protected Bitmap downloadBitmap(Object... params) {
        try {
            // Create a new URL object
            URL url;
            String origin = null;

            // params[2] is read only when at least three parameters were passed.
            if (params.length > 2 && params[2] != null) {
                url = new URL(params[2].toString());
                // In the three-parameter form params[0] is the origin, not a URL.
                origin = params[0].toString();
            } else {
                url = new URL(params[0].toString());
            }

            // Get a connection to that URL, and open a stream on it
            URLConnection connection = url.openConnection();
            if (!TextUtils.isEmpty(origin)) {
                // The origin header is sent only when a non-empty origin was given.
                connection.setRequestProperty("WM-Origin-Url", origin);
            }
            connection.connect();

            // Convert the stream into a Bitmap
            InputStream inputstream = connection.getInputStream();
            BitmapFactory.Options bmOptions = new BitmapFactory.Options();
            BufferedInputStream bif = new BufferedInputStream(inputstream);
            Bitmap bm = BitmapFactory.decodeStream(bif, null, bmOptions);
            bif.close();

            // Close the stream
            inputstream.close();

            // Store downloaded image on internal storage
            if (bm != null && params.length > 1) {
                saveImage(bm, params[1].toString());
            }

            return bm;
        } catch (IOException e) {
            // Only IOException is caught; other exceptions, such as a bad cast, escape to the
            // task.
            Logger.error("Failed to retrieve image from S3");
        }

        return null;
    }

    /**
     * Delivers the bitmap to the image view, else the icon callback, else the bitmap holder.
     */
    protected void deliverBitmap(Bitmap bm) {
        // Always calls the base onPostExecute, even when delivery is invoked directly.
        super.onPostExecute(bm);

        // Only the first target still alive receives the bitmap; a null bitmap is passed on
        // unchanged.
        if (viewRef != null && viewRef.get() != null) {
            viewRef.get().setImageBitmap(bm);
        } else if (iconRef != null && iconRef.get() != null) {
            iconRef.get().setIcon(bm);
        } else if (callbackRef != null && callbackRef.get() != null) {
            callbackRef.get().setBitmap(bm);
        }
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return downloadBitmap(params);
    }

    @Override
    protected void onPostExecute(Object bitmap) {
        deliverBitmap((Bitmap) bitmap);
    }
}
