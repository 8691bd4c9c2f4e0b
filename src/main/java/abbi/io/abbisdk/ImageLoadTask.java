/*
 * Decodes a bitmap in the background from the app's private files and delivers it to one target:
 * an ImageView, an IconLoadCallback or a BitmapHolder, chosen by the constructor used.
 * doInBackground takes either a file name alone, decoded at full size, or a file name plus
 * required width and height, decoded subsampled. onPostExecute hands the bitmap to the target if
 * it is still reachable. When decoding yields null, it instead starts an ImageErrorTask for that
 * target with the file name, error tag and the event manager's proxy URL. The context and targets
 * are held weakly, so a collected target just drops the result.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.FileInputStream;
import java.lang.ref.WeakReference;

public class ImageLoadTask extends AsyncTask {
    private WeakReference<Context> contextRef;
    private WeakReference<IconLoadCallback> iconTargetRef;
    private WeakReference<ImageView> imageViewRef;
    private WeakReference<BitmapHolder> bitmapHolderRef;
    private String fileName;
    private String errorTag;
    /**
     * Each constructor fills exactly one target reference and leaves the others null;
     * deliverBitmap uses that to pick the target.
     */
    ImageLoadTask(ImageView imageView, Context context, String fileName, String errorTag) {
        this.contextRef = new WeakReference<Context>(context);
        this.imageViewRef = new WeakReference<ImageView>(imageView);
        this.fileName = fileName;
        this.errorTag = errorTag;
    }

    ImageLoadTask(IconLoadCallback iconLoadCallback, Context context, String fileName, String errorTag) {
        this.contextRef = new WeakReference<Context>(context);
        this.iconTargetRef = new WeakReference<IconLoadCallback>(iconLoadCallback);
        this.fileName = fileName;
        this.errorTag = errorTag;
    }

    ImageLoadTask(BitmapHolder bitmapHolder, Context context, String fileName, String errorTag) {
        this.contextRef = new WeakReference<Context>(context);
        this.bitmapHolderRef = new WeakReference<BitmapHolder>(bitmapHolder);
        this.fileName = fileName;
        this.errorTag = errorTag;
    }
    /**
     * Returns the largest power of two that keeps the halved size at or above the request. For a
     * 2000×1000 image and a 500×250 request, the halves are 1000×500. The size goes from 1 to 2
     * (500≥250, 1000≥500), then from 2 to 4 (250≥250, 500≥500), and 125<250 stops it, giving 4 and
     * a 500×250 decode. Images no larger than the request return 1.
     */
    private static int calculateSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        // Raw height and width of image
        final int height = options.outHeight;
        final int width = options.outWidth;
        int sampleSize = 1;

        if (height > reqHeight || width > reqWidth) {

            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / sampleSize) >= reqHeight
                    && (halfWidth / sampleSize) >= reqWidth) {
                sampleSize *= 2;
            }
        }

        return sampleSize;
    }
    private Bitmap loadBitmapFromDisk(String fileName) {

        try {
            if (contextRef.get() != null) {
                FileInputStream fis = contextRef.get().openFileInput(fileName);
                Bitmap b;
                b = BitmapFactory.decodeStream(fis);
                fis.close();
                return b;
            }
        } catch (Exception e) {
            Logger.error("===ERR getImageBitmapFromDisk " + fileName + " , err " + e.getLocalizedMessage());
        }
        return null;
    }

    private Bitmap loadScaledBitmapFromDisk(String fileName, int reqWith, int reqHeight) {


        try {

            if (contextRef.get() != null) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                FileInputStream fis = contextRef.get().openFileInput(fileName);


                // The first pass fills only the dimensions in options; the bitmap it returns is
                // null.
                options.inJustDecodeBounds = true;
                Bitmap bitmap = BitmapFactory.decodeStream(fis, null, options);
                BitmapFactory.Options finalDecodeOptions = new BitmapFactory.Options();


                finalDecodeOptions.inSampleSize = calculateSampleSize(options, reqWith, reqHeight);
                fis.close();

                finalDecodeOptions.inJustDecodeBounds = false;

                // The first stream was consumed by the bounds pass, so the file is reopened for
                // the real decode.
                fis = contextRef.get().openFileInput(fileName);
                bitmap = BitmapFactory.decodeStream(fis, null, finalDecodeOptions);

                fis.close();

                return bitmap;

            }
        } catch (Exception e) {
            Logger.error("===ERR getImageBitmapFromDiskWithReqSize " + fileName + " , err " + e.getLocalizedMessage());
        }
        return null;
    }

    /**
     * Exactly one argument means a full-size decode. Otherwise strings[1] and strings[2] must be
     * integer width and height; a bad or missing value throws, is logged, and null is returned.
     */
    protected Bitmap decodeInBackground(String... strings) {
        Bitmap bitmap = null;
        try {
            if (contextRef != null && contextRef.get() != null) {
                String fileName = strings[0];

                if (strings.length == 1)
                    bitmap = this.loadBitmapFromDisk(fileName);
                else bitmap = this.loadScaledBitmapFromDisk(fileName, Integer.parseInt(strings[1]), Integer.parseInt(strings[2]));
            }
        }catch (Exception ex){
            Logger.error("failed to get ImageBitmap " + ex.getMessage());
        }

        return bitmap;
    }

    protected void deliverBitmap(Bitmap bitmap) {
        super.onPostExecute(bitmap);
        try {
            // Targets are checked in the order ImageView, icon callback, holder. Since a task has
            // one target, this picks whichever was set and is still alive.
            if (bitmap != null) {
                if (imageViewRef != null && imageViewRef.get() != null)
                    imageViewRef.get().setImageBitmap(bitmap);
                else if(iconTargetRef != null && iconTargetRef.get() != null)
                    iconTargetRef.get().setIcon(bitmap);
                else if(bitmapHolderRef != null && bitmapHolderRef.get() != null)
                    bitmapHolderRef.get().setBitmap(bitmap);

            } else {
                ImageErrorTask imageDownloadTask;
                if (imageViewRef != null && imageViewRef.get() != null) {
                    imageDownloadTask = new ImageErrorTask(imageViewRef.get());
                    imageDownloadTask.execute(fileName, errorTag, AnalyticsManager.getInstance().getEventManager().getProxyUrl());
                }
                else if(iconTargetRef != null && iconTargetRef.get() != null){
                    imageDownloadTask = new ImageErrorTask(iconTargetRef.get());
                    imageDownloadTask.execute(fileName, errorTag, AnalyticsManager.getInstance().getEventManager().getProxyUrl());
                }
                else if(bitmapHolderRef != null && bitmapHolderRef.get() != null){
                    imageDownloadTask = new ImageErrorTask(bitmapHolderRef.get());
                    imageDownloadTask.execute(fileName, errorTag, AnalyticsManager.getInstance().getEventManager().getProxyUrl());
                }
            }
        } catch (Exception ex) {
            Logger.error("failed to set bitmap " + ex.getMessage());
        }
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        // AsyncTask is used raw, so the Object[] arguments are copied into a String[]; a
        // non-String argument makes that copy throw.
        return decodeInBackground(java.util.Arrays.copyOf(objects, objects.length, String[].class));
    }

    @Override
    protected void onPostExecute(Object o) {
        deliverBitmap((Bitmap) o);
    }
}
