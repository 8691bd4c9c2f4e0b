/*
 * Wraps one HandlerThread and its Handler so callers can run Runnables off the main thread,
 * starting a new thread if the old one has died. With coalesce on, post and postDelayed drop new
 * tasks while a marker message with what 999 is still queued. A burst of posts therefore yields
 * only its first task.
 */
package abbi.io.abbisdk;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;

public class WorkerThread {
    private HandlerThread handlerThread;
    private Handler handler;
    private boolean coalesce = false;
    private final String threadName;

    public WorkerThread(String name) {
        this.threadName = name;
        this.startThread();
    }

    public WorkerThread(String name, boolean coalesce) {
        this(name);
        this.coalesce = coalesce;
    }

    private void startThread() {
        // If starting fails, handler stays null and every later post or postDelayed does nothing.
        try {
            this.handlerThread = new HandlerThread(this.threadName);
            this.handlerThread.start();
            this.handler = new Handler(this.handlerThread.getLooper());
        } catch (Exception e) {
            Logger.error("failed to init " + e.getMessage());
        }

    }

    public void quit() {
        try {
            if (handlerThread != null) {
                // quitSafely exists from API 18 and still runs messages that are already due;
                // older versions use quit, which drops all pending messages.
                if (Build.VERSION.SDK_INT > 17) {
                    handlerThread.quitSafely();
                } else {
                    handlerThread.quit();
                }
            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    public void post(Runnable r) {
        if (this.handlerThread != null && this.handler != null) {
            // A thread ended by quit is restarted here, replacing both handlerThread and handler,
            // so a Handler taken earlier from getHandler no longer delivers.
            if (!this.handlerThread.isAlive()) {
                Logger.warn("HandlerThread of '%s' was dead. recreating.", this.threadName);
                this.startThread();
            }

            // while coalescing, a pending marker message means a task is already queued
            if (!this.coalesce || !this.handler.hasMessages(999)) {
                this.handler.post(r);
                if (this.coalesce) {
                    // The marker is queued after the task, so it is dispatched only after the task
                    // has run, which lets the next post through.
                    this.handler.sendEmptyMessage(999);
                }

            }
        }
    }

    public void postDelayed(Runnable r, int interval) {
        if (this.handlerThread != null && this.handler != null) {
            if (!this.handlerThread.isAlive()) {
                Logger.warn("HandlerThread of '%s' was dead. recreating.", this.threadName);
                this.startThread();
            }

            if (!this.coalesce || !this.handler.hasMessages(999)) {
                this.handler.postDelayed(r, (long)interval);
                if (this.coalesce) {
                    // Here the marker is sent without delay, so it is dispatched before the
                    // delayed task and blocks other posts only until then.
                    this.handler.sendEmptyMessage(999);
                }

            }
        }
    }

    /**
     * Null if the thread failed to start; a different object after post or postDelayed restarts
     * the thread.
     */
    public Handler getHandler() {
        return this.handler;
    }
}
