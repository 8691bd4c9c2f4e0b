/*
 * Downloads an animated GIF from the URL passed to the constructor and plays it in an image view,
 * reporting taps to a CtaEvent.CtaListener. An AsyncTask fetches the stream and hands it to a
 * GifDecoder. A dedicated playback thread then advances frames, masks corners when the style asks
 * for it, and posts each frame to the main thread through frameUpdater. The bitmap field is
 * written by the playback thread and read on the main thread. The running flag, cleared on detach
 * and set again on attach, stops playback at the end of a pass.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;

public class GifImageView extends android.support.v7.widget.AppCompatImageView implements CtaEvent {

    private Bitmap bitmap;
    private GifDecoder decoder;
    private Handler handler;
    /**
     * volatile so that a change made on the main thread is seen by the playback thread, which
     * checks the flag only after each full pass over the frames.
     */
    private volatile boolean running = false;
    private volatile Thread playThread;
    private ViewStyle style;
    private String cta;
    private long ctaId;
    private long promotionId;
    private CtaEvent.CtaListener ctaListener = null;

    public GifImageView(Context context, AttributeSet attrs, ViewStyle style, String fileName) {

        super(context, attrs, 0);
        decoder = new GifDecoder();
        this.style = style;
        handler = new Handler(Looper.getMainLooper());

        // Loading starts at construction, before the view is attached; the task holds the view
        // weakly, so the download does not keep a discarded view alive.
        ImageLoadTask task = new ImageLoadTask(this);
        task.execute(fileName);

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ctaListener != null) {
                    ctaListener.onCtaClicked(GifImageView.this);
                }
            }
        });
    }

    static class ImageLoadTask extends AsyncTask {

        private WeakReference<GifImageView> viewRef;

        ImageLoadTask(GifImageView view) {
            viewRef = new WeakReference<>(view);
        }

        /**
         * Runs on the AsyncTask's background thread, so decoding and starting playback happen off
         * the main thread. playAnimation reads the stream through the decoder before the finally
         * block closes it. Only IOException is caught and logged here.
         */
        protected Void downloadImage(Object... strings) {

            InputStream inputStream = null;
            try {
                String urlString = strings[0].toString();
                URL url = new URL(urlString);
                URLConnection connection = url.openConnection();
                connection.connect();

                inputStream = connection.getInputStream();

                if (viewRef.get() != null) {
                    viewRef.get().playAnimation(inputStream);
                }

            } catch (IOException e) {
                Logger.error("Failed to retrieve image from S3");
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Exception e) {
                    }
                }
            }
            return null;
        }

        @Override
        protected Object doInBackground(Object[] strings) {
            return downloadImage(strings);
        }
    }

    private void playAnimation(InputStream imageStream) {
        decoder.readStream(imageStream, -1);
        startPlayback();
    }

    /**
     * Starts a new thread on every call and records it in playThread, so onAttachedToWindow can
     * tell whether one is still alive.
     */
    private void startPlayback() {
        running = true;

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {

                int frameDuration;
                // Frame and loop counts are read once, when the thread starts.
                int frameCounts = decoder.getFrameCount();
                int loopNumber = decoder.getLoopCount();

                int repetitionCounter = 0;

                // a loop count of 0 repeats until the animation is stopped
                do {
                    // Each frame is decoded, masked when the style sets corner radii or a border,
                    // posted to the main thread and then held for its delay. frameUpdater reads
                    // the shared field when it runs, so it shows whichever frame is current at
                    // that moment.
                    for (int i = 0; i < frameCounts; i++) {

                        decoder.advanceFrame();
                        bitmap = decoder.getNextFrame();

                        if (bitmap != null && style != null && (style.getCornerRadii() != null || style.getBorder() != null)) {
                            bitmap = PromotionViewFactory.applyCornerMask(bitmap, style);
                        }

                        // getDelay supplies the frame's display time, which Thread.sleep uses as
                        // milliseconds.
                        frameDuration = decoder.getDelay(i);
                        handler.post(frameUpdater);

                        try {
                            Thread.sleep(frameDuration);
                        } catch (Exception e) {
                            Logger.error(e.getMessage());
                        }
                    }

                    // With a nonzero loop count the loop runs loopNumber + 1 passes: for 2, the
                    // counter reaches 1, 2 and then 3, which ends it. With 0 the counter stays 0
                    // and only a cleared running flag ends playback.
                    if (loopNumber != 0) {
                        repetitionCounter++;
                    }

                    // Checked only after a whole pass, so after a detach the current pass finishes
                    // and its frames are still posted.
                    if (!running) {
                        break;
                    }
                } while (repetitionCounter <= loopNumber);
            }
        });
        playThread = thread;
        thread.start();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Playback stopped by a detach starts again when the view is attached again; a thread
        // still finishing its pass carries on.
        if (!running && playThread != null) {
            // A live thread is still inside its pass and will see running as true at its next
            // check, so setting the flag resumes looping without starting a second thread.
            if (playThread.isAlive()) {
                running = true;
            } else {
                startPlayback();
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        running = false;
    }

    final Runnable frameUpdater = new Runnable() {
        @Override
        public void run() {
            // Runs on the main looper; a null or recycled bitmap is skipped, which leaves the
            // previous frame on screen.
            if (bitmap != null && !bitmap.isRecycled()) {
                setImageBitmap(bitmap);
            }
        }
    };

    @Override
    public String getCta() {
        return this.cta;
    }

    @Override
    public long getCtaId() {
        return this.ctaId;
    }

    public long getPromotionId() {
        return promotionId;
    }

    public void setCta(String cta) {
        this.cta = cta;
    }

    public void setCtaId(long ctaId) {
        this.ctaId = ctaId;
    }

    public void setCtaListener(CtaEvent.CtaListener ctaListener) {
        this.ctaListener = ctaListener;
    }

    public void setPromotionId(long promotionId) {
        this.promotionId = promotionId;
    }

}
