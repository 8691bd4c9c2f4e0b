package abbi.io.abbisdk;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Buffers log lines in memory and appends them to a file on an AsyncTask. It flushes every 200
 * entries, on request, and when the app goes to the background.
 */
public class FileLogger implements EventBus.BroadcastListener {

    private int maxEntries = 200; //max number of entries. when this is reached we flush to file
    private AtomicInteger entryCount = new AtomicInteger(0); //current number of entries
    /**
     * 5,000,000 bytes. getLogCopy copies only this many trailing bytes of the file.
     */
    private long maxFileSize = 5 * 1000 * 1000; //5 mb maximum file size

    /**
     * Holds maxEntries slots. addEntry flushes when the count reaches maxEntries, so the index
     * never passes 199.
     */
    private String[] entries = new String[maxEntries]; //array to hold log messages

    private WorkerThread asyncHandler = null; //private workerthread to make the log messages async
    private static Semaphore writeLock = new Semaphore(1); //log file write lock

    private static String fileName = "WMLogger.txt"; //log fileName

    public FileLogger() {
        EventBus.getInstance().register(this, "walkme.sdk.IS_APP_FOREGROUND");
    }

    //saves only a tail of the log file
    private void copyTail(File srcFile, File dstFile) {
        try {
            RandomAccessFile fh = new RandomAccessFile(srcFile, "r"); //just read access.
            // Example: a 7,000,000-byte file starts reading at 2,000,000. A smaller file is copied
            // from 0.
            fh.seek(fh.length() - maxFileSize > 0 ? (fh.length() - maxFileSize) : 0); //go maxFileSize up in the file. or if smaller, from the beggining to end
            OutputStream fos = new FileOutputStream(dstFile);
            byte[] buffer = new byte[1024];
            int numread = fh.read(buffer);
            while (numread > 0) { //while reading
                fos.write(buffer, 0, numread); //write into dstFile fos
                numread = fh.read(buffer);
            }
            fos.close(); //close writer
            fh.close(); //close reader
        } catch (Exception ex) {
            android.util.Log.e("WalkMe", "Problem on copying log file: " + ex.getMessage());
        }
    }

    private void flushEntries() {
        // The writer keeps the old array, and the field then points to a fresh one, so new entries
        // don't race the write.
        new LogWriteTask().execute(entries); //create an async writer task and start flushing entries to file
        entries = new String[maxEntries]; //create a new array to hold new entries. keep the old array for the old writer. enable gc to collect it when done
        entryCount.set(0); //sets current entries count to 0
    }

    /**
     * Flushes pending entries, then copies the log tail while holding the write lock. Returns null
     * when there is no current activity.
     */
    public File getLogCopy() {

        File dstFile = null;

        try {
            flushEntries();

            // The flush above is async, so it may still be waiting to run and can finish after the
            // copy.
            writeLock.acquire(); //do it safely

            //get context
            final Context context = SdkCore.getInstance().getCurrentActivity();
            if (context == null) {
                return null;
            }

            //get source file
            File srcFile = new File(context.getFilesDir(), fileName);
            dstFile = new File(context.getFilesDir(), "copy_" + fileName);
            copyTail(srcFile, dstFile);
        } catch (Exception ex) {
            android.util.Log.e("WalkMe", "Problem on getting log file: " + ex.getMessage());
        }
        finally {
            writeLock.release();
        }

        return dstFile;
    }

    /**
     * All adds run on one worker thread, so the array index and the flush happen in order.
     */
    public void addEntry(final LogEntry entry) {

        if (asyncHandler == null) {
            asyncHandler = new WorkerThread("FileLogger");
        }

        asyncHandler.post(new Runnable() {
            @Override
            public void run() {

                try {

                    entries[entryCount.getAndIncrement()] = entry.toString(); //add entry to entries array and at the same time increase current entry number

                    if (entryCount.get() == maxEntries) {
                        flushEntries();
                    }
                }
                catch (Exception ex) {
                    Logger.error(ex.getMessage());
                }
            }
        });
    }

    //logs are saved when the app gets to background
    @Override
    public void onEvent(String key, Bundle data) {
        // Flushes only when the event says the app is not in the foreground and logging is on. A
        // missing flag counts as foreground.
        if (key.equals("walkme.sdk.IS_APP_FOREGROUND") && !data.getBoolean("walkme.sdk.IS_APP_FOREGROUND", true) && Logger.isEnabled()) {
            try {
                flushEntries();
            } catch (Exception ex) {
                android.util.Log.e("WalkMe", "Problem on saveAllEntries: " + ex.getMessage());
            }
        }
    }

    /**
     * Deletes the file and empties the buffer under the write lock, so no flush can write in
     * between.
     */
    public void clearLogs() {
        try {
            writeLock.acquire(); //do it safely

            //get context
            final Context context = SdkCore.getInstance().getCurrentActivity();
            if (context == null) {
                return;
            }

            //get source file
            File srcFile = new File(context.getFilesDir(), fileName);
            srcFile.delete();
            entries = new String[maxEntries]; //flush cache. fully clear logs
            entryCount.set(0);
        } catch (Exception ex) {
            android.util.Log.e("WalkMe", "Problem on getting log file: " + ex.getMessage());
        }
        finally {
            writeLock.release();
        }
    }

    //this class is AsyncTask, meaning it actually spawns and runs in another thread.
    static class LogWriteTask extends AsyncTask<String[], Void, Void> {

        private LogWriteTask() {
        }

        protected Void writeEntries(String[]... strings) {

            String[] entries = strings[0]; //get the entries array
            if (entries == null) {
                return null;
            }

            //get a context. cause... no context? no file.
            Context context = AbbiSdkManager.resolveApplication();

            if (context != null) {

                boolean locked = false;
                try {
                    writeLock.acquire(); //lock the write for other entry flushes
                    locked = true;
                    File logFile = new File(context.getFilesDir(), fileName);

                    if (!logFile.exists()) {
                        logFile.createNewFile();
                    }

                    FileOutputStream fos = new FileOutputStream(logFile, true);
                    OutputStreamWriter writer = new OutputStreamWriter(fos);

                    // Unused slots are null because the flush can happen before the array is full,
                    // and they are skipped.
                    for (String entry : entries) {
                        if (entry != null) {
                            writer.append(entry);
                            writer.append("\n");
                        }
                    }

                    writer.close();
                    fos.close();
                } catch (Exception ex) {
                    android.util.Log.e("WalkMe", "Problem on writing to log file: " + ex.getMessage());
                } finally {
                    if (locked) {
                        writeLock.release(); //release the write for other entry threads
                    }
                }
            }

            return null;
        }

        @Override
        protected Void doInBackground(String[]... strings) {
            return writeEntries(strings); //this writes the file asynchronously
        }
    }
}
