/*
 * Buffers events in memory, marking each with "offline": "1". When the buffer reaches maxEvents,
 * it writes the whole buffer as one encrypted JSON array file in the app's files directory under
 * "events", named by epoch seconds. Consumers read the oldest file with readEventsFile and then
 * remove it with deleteOldestFile. maxFiles limits how many files are kept by deleting the oldest
 * during a flush, and maxAgeDays drops stale files at construction. A zero maxFiles or maxEvents
 * disables the store and wipes existing files. Deletions run on new threads, so a later call may
 * still see a file that is about to go. eventsDirectory is static and shared by all instances.
 */
package abbi.io.abbisdk;

import android.app.Application;
import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OfflineEventStore {
    /**
     * Shared by all instances and only used to turn the current time into epoch values. Epoch
     * milliseconds do not depend on the time zone, so file names and day counts are
     * zone-independent.
     */
    private static final Calendar           utcCalendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
    private static String                   eventsDirectory;
    private CryptoHelper                    cipher;
    private ArrayList<JSONObject>           pendingEvents;
    private int                             maxEvents;
    private int                             maxFiles;
    private int                             maxAgeDays;
    private boolean                         disabled;

    /**
     * The context comes from the application, or else from the current activity. With neither,
     * cipher stays null and eventsDirectory keeps whatever value it had, so nothing is ever
     * written.
     */
    public OfflineEventStore(int maxDays, int maxFiles, int maxEvents) {
        Application app = ABBI.getApp();
        Context context;
        if (app != null) {
            context = app.getApplicationContext();
        } else {
            context = (SdkCore.getInstance().getCurrentActivity());
        }
        if (context != null) {
            this.cipher = new CryptoHelper(context);
            eventsDirectory = context.getFilesDir().toString() + "/events";
        }
        this.pendingEvents = new ArrayList<>();
        this.maxAgeDays = maxDays;
        this.maxFiles = maxFiles;
        this.maxEvents = maxEvents;
        // Once disabled, addEvent ignores every event for the life of this instance.
        if( this.maxFiles == 0 || this.maxEvents == 0) {
            deleteAllFiles();
            this.disabled = true;
        } else {
            deleteExpiredFiles();
        }
    }

    private void writeEventsFile(String filePath, String events) {
        try {
            // The buffer is cleared only after write returns, so a failed write leaves the events
            // pending for the next flush.
            BufferedWriter out = new BufferedWriter(new FileWriter(filePath));
            out.write(events);
            pendingEvents = new ArrayList<>();
            out.close();
            Logger.info("Offline - flushed events to file successfully");
        } catch (IOException e) {
            Logger.error("Couldn't write events to file: " + e.getLocalizedMessage());
        }
    }

    /**
     * Both times are whole days since the epoch, using integer division by 86,400,000 ms. For
     * example, with maxAgeDays 7 and today at day 19000, a file from day 18992 has a difference of
     * 8 and is deleted, while one from day 18993 has a difference of 7 and is kept.
     */
    private boolean isOlderThanMaxAge(File file) {
        Date lastModifiedDate = new Date(file.lastModified());
        Date today = new Date();
        utcCalendar.setTime(today);
        int todayInDays = (int) (utcCalendar.getTime().getTime() / (1000 * 60 * 60 * 24));
        int lastModifiedInDays = (int) (lastModifiedDate.getTime() / (1000 * 60 * 60 * 24));
        int dateDiff = todayInDays - lastModifiedInDays;
        return dateDiff > maxAgeDays;
    }

    private void deleteAllFiles() {
        // Runs on its own thread, so the constructor returns before the files are gone.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Logger.info("Offline - feature flag - delete all files");
                    File[] files = listEventFiles();
                    if (files == null || files.length == 0){
                        return;
                    }
                    for (File file : files) {
                        file.delete();
                    }
                } catch (Exception e) {
                    Logger.error("Couldn't delete event file: " + e.getLocalizedMessage());
                }
            }
        }).start();
    }

    private void deleteExpiredFiles() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    File[] files = listEventFiles();
                    if (files == null || files.length == 0){
                        return;
                    }
                    for (File file : files) {
                        if (isOlderThanMaxAge(file)) {
                            file.delete();
                            Logger.info("Offline - deleted a file older than max days allowed");
                        }
                    }
                } catch (Exception e) {
                    Logger.error("Couldn't delete event file: " + e.getLocalizedMessage());
                }
            }
        }).start();
    }

    private String serializeEvents() {
        return new JSONArray(pendingEvents).toString();
    }

    // Event files sorted oldest first, or null when there are none
    private File[] listEventFiles() {
        // With no known directory, callers see null, the same as an empty directory.
        if (TextUtils.isEmpty(eventsDirectory)) {
            return null;
        }
        File directory = new File(eventsDirectory);
        File[] files = directory.listFiles();
        if (files == null || files.length == 0) {
            return null;
        }
        // Sorts ascending by last-modified time, so index 0 is the oldest file. Every caller that
        // deletes or reads "the oldest" relies on this.
        Arrays.sort(files, new Comparator() {
            public int compareByLastModified(File f1, File f2) {
                Long f1Date = f1.lastModified();
                Long f2Date = f2.lastModified();
                return f1Date.compareTo(f2Date);
            }
            public int compare(Object o1, Object o2) {
                return compareByLastModified((File) o1, (File) o2);
            }
        });
        return files;
    }

    /**
     * Each call removes at most one file, the oldest, and only when the directory already holds
     * more than maxFiles. For example, with maxFiles 3 and 4 files present, one is deleted. The
     * check runs on the new thread, so it is not ordered with the write that follows in
     * flushEvents.
     */
    private synchronized void trimFilesToLimit() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!isOverFileLimit()) {
                        return;
                    }
                    File[] files = listEventFiles();
                    if (files != null && files.length > 0) {
                        files[0].delete();
                        Logger.info("Offline - deleted a file after reaching max size allowed");
                    }
                } catch (Exception e) {
                    Logger.error("Couldn't delete event file: " + e.getLocalizedMessage());
                }
            }
        }).start();
    }

    private boolean isOverFileLimit() {
        File[] files = listEventFiles();
        if (files == null) {
            return false;
        }
        return files.length > maxFiles;
    }

    public synchronized void flushEvents() {
        if (pendingEvents.isEmpty()) {
            return;
        }

        // The trim starts before the new file is written, so it counts only files that already
        // exist.
        trimFilesToLimit();
        try {
            if (!TextUtils.isEmpty(eventsDirectory)) {
                File directory = new File(eventsDirectory);
                directory.mkdirs();
            }
            Date today = new Date();
            utcCalendar.setTime(today);
            // Files are named after the current UTC time in seconds, moved forward past any name
            // already taken
            long seconds = utcCalendar.getTimeInMillis() / 1000;
            while (!TextUtils.isEmpty(eventsDirectory) && new File(eventsDirectory + "/" + seconds).exists()) {
                seconds++;
            }
            String todayTime = Long.toString(seconds);
            String events = serializeEvents();
            // Without a cipher, or when encryption gives an empty result, nothing is written and
            // the events stay buffered.
            if (this.cipher != null) {
                String encrypted = this.cipher.encrypt(events);
                if (!TextUtils.isEmpty(encrypted) && !TextUtils.isEmpty(eventsDirectory)) {
                    writeEventsFile(eventsDirectory + "/" + todayTime, encrypted);
                }
            }
        } catch (JSONException e) {
            Logger.error("Couldn't create events directory: " + e.getLocalizedMessage());
        } catch (Exception e) {
            Logger.error("Couldn't encrypt events file: " + e.getLocalizedMessage());
        }
    }

    public void addEvent(JSONObject json){
        try  {
            if(!this.disabled) {
                // This modifies the caller's own JSONObject.
                json.put("offline", "1");
                this.pendingEvents.add(json);
                Logger.info("Offline - added event of type: " + json.optString("type"));
                // A flush happens when the count reaches maxEvents. With maxEvents 50, the 50th
                // event is written together with the other 49.
                if (this.pendingEvents.size() == this.maxEvents) {
                    flushEvents();
                }
            }
        } catch (JSONException e) {
            Logger.error("Could not add offline event: " + e.getLocalizedMessage());
        }
    }

    /**
     * Reads the whole oldest file, decrypts it and parses it as a JSON array. The file is not
     * removed, so repeated calls return the same batch until deleteOldestFile runs. Returns null
     * when there are no files, no cipher, or when reading, decrypting or parsing fails.
     */
    public JSONArray readEventsFile() {
        try {
            File[] files = listEventFiles();
            if(files == null || files.length == 0)
                return null;
            if ( !TextUtils.isEmpty(eventsDirectory)) {
                File file = files[0];
                String fileName = file.getName();
                byte[] bytes = new byte[(int) file.length()];
                try (FileInputStream fileInputStream = new FileInputStream(eventsDirectory + "/" + fileName)) {
                    fileInputStream.read(bytes);
                }
                // The bytes are decoded with the platform default charset.
                String encrypted = new String(bytes);
                if (this.cipher != null) {
                    String decrypted = this.cipher.decrypt(encrypted);
                    return new JSONArray(decrypted);
                }
            }
        } catch (IOException | JSONException e) {
            Logger.error("Couldn't read events from file: " + e.getLocalizedMessage());
        } catch (Exception e) {
            Logger.error("Couldn't decrypt events file: " + e.getLocalizedMessage());
        }
        return null;
    }

    /**
     * Deletes on a new thread, so a readEventsFile call made right after may still return the same
     * file.
     */
    public void deleteOldestFile() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    File[] files = listEventFiles();
                    if(files == null || files.length == 0)
                        return;
                    File file = files[0];
                    file.delete();
                } catch (Exception e) {
                    Logger.error("Couldn't delete event file: " + e.getLocalizedMessage());
                }
            }
        }).start();
    }
}
