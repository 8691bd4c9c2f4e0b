package abbi.io.abbisdk;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One line of the SDK's file log: priority, text and time.
 */
public class LogEntry {
    private final int priority;
    private final String text;
    private final long time;

    public LogEntry(int priority, String text, long time) {
        this.priority = priority;
        this.text = text;
        this.time = time;
    }

    /**
     * The line written to the log file, e.g. "2026-01-31 10:15:02.123 [4] tag: text".
     */
    @Override
    public String toString() {
        // A new formatter is made on each call because SimpleDateFormat is not thread-safe.
        // Locale.US keeps digits ASCII, and the time is shown in the device's default time zone.
        String stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date(time));
        return stamp + " [" + priority + "] " + text;
    }
}
