/*
 * Gives static entry points for running work in four ways: on a bounded thread pool sized from the
 * CPU count, on AsyncTask's default executor, on a scheduled pool after a delay, or on the main
 * thread through a Handler. The pool's queue holds up to 128 waiting tasks. When the pool is at
 * its maximum thread count and that queue is full, rejectionHandler logs the task and passes it to
 * executeSerial. All state is static and is built when the class loads.
 */
package abbi.io.abbisdk;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class BackgroundExecutor {
    private static int queueCapacity         = 128;
    private static final int cpuCount = Runtime.getRuntime().availableProcessors();
    /**
     * The queue's capacity is fixed at queueCapacity's value when the class loads, so changing
     * queueCapacity later has no effect on it.
     */
    private static final BlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue<Runnable>(queueCapacity);
    private static final ThreadFactory                    threadFactory = new ThreadFactory() {
        private final AtomicInteger threadCounter = new AtomicInteger(1);

        public Thread newThread(Runnable r) {
            // The atomic counter starts at 1, so threads created at the same time still get
            // distinct numbers.
            return new Thread(r, "WalkMe AsyncTask #" + threadCounter.getAndIncrement());
        }
    };

    // Tasks rejected by the parallel pool fall back to the serial executor
    private static RejectedExecutionHandler rejectionHandler = new RejectedExecutionHandler() {
        @Override
        public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
            Logger.error("Task " + r.toString() + " rejected from " + executor.toString() + " - running serial instead");
            executeSerial(r);
        }
    };

    /**
     * There are 5 core threads when there are more than four CPUs, and 2 otherwise. The maximum is
     * twice the CPU count plus one. With 8 CPUs that gives 5 core and 17 maximum threads, and with
     * 4 CPUs it gives 2 and 9. Threads above the core count start only once the 128-slot queue is
     * full.
     */
    private static ThreadPoolExecutor parallelExecutor = new ThreadPoolExecutor(
            cpuCount > 4 ? 5 : 2, cpuCount * 2 + 1, 30, TimeUnit.SECONDS,
            taskQueue, threadFactory, rejectionHandler);

    public static void executeAsyncTask(AsyncTask<Void, Void, String> task) {
        try {
            // Lets core threads also end after 30 idle seconds, so an idle pool holds no threads.
            // Repeating the call on each submit changes nothing further.
            parallelExecutor.allowCoreThreadTimeOut(true);
            // executeOnExecutor throws if the task was already started, and that exception is
            // logged here rather than passed to the caller.
            task.executeOnExecutor(parallelExecutor);
        } catch (Exception e) {
            Logger.error("failed to executeParallelAsyncTask " + e.getMessage());
        }
    }

    public static void executeSerial(Runnable r) {
        try {
            AsyncTask.execute(r);
        } catch (Exception e) {
            Logger.error("failed to executeSerial " + e.getMessage());
        }
    }

    /**
     * Five core threads, so up to five delayed tasks can run at the same moment.
     */
    private static ScheduledExecutorService scheduledExecutor = Executors.newScheduledThreadPool(5);

    public static void executeDelayed(Runnable r, long delayMillis) {
        try {
            scheduledExecutor.schedule(r, delayMillis, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            Logger.error("failed to executeParallelDelay " + e.getMessage());
        }
    }

    public static void executeParallel(Runnable r) {
        try {
            parallelExecutor.allowCoreThreadTimeOut(true);
            parallelExecutor.execute(r);
        }
        catch (RejectedExecutionException e) {
            Logger.warn("failed to executeParallel, try to execute Serial " + e.getMessage());
            executeSerial(r);
        }
        catch (Exception e) {
            Logger.error("failed to executeParallel " + e.getMessage());
        }

    }

    /**
     * Bound to the main looper when the class loads, so any thread can post through it.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Runs on the main thread, at once when called there, otherwise posted.
     */
    public static void executeOnUi(Runnable r) {
        // Running inline when already on the main thread keeps the runnable in step with the
        // caller's code. Posting would defer it until the current message finishes.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            mainHandler.post(r);
        }
    }

    /**
     * Runs on the main thread after the delay.
     */
    public static void postDelayed(Runnable r, long delayMillis) {
        // Always posts, even from the main thread. The delay is counted on the uptime clock.
        mainHandler.postDelayed(r, delayMillis);
    }
}
