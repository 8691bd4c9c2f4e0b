/*
 * Static logging front end that does nothing unless the enabled flag is set. Each call is tagged
 * with the class and method of the nearest stack frame outside this class, printed to the Android
 * log, handed to an optional listener, and queued as a LogEntry in one shared FileLogger, which
 * also serves copies of the log file and clears it.
 */
package abbi.io.abbisdk;

import android.util.Log;

import java.io.File;

@SuppressWarnings("unused")
public class Logger {
    public static boolean enabled = false;
    public static LogListener logListener;

    /**
     * Built when the class is first loaded, so the FileLogger's registration for foreground events
     * happens then, whether or not logging is enabled.
     */
    private static FileLogger fileLogger = new FileLogger();

    private static void log(int priority, String msg, Object... args) {

        if (msg == null) {
            return;
        }

        if (!enabled) {
            return;
        }

        try {
            StackTraceElement[] elements = Thread.currentThread().getStackTrace();
            String tag = "WalkMeSDK: ";
            String method = "noMethodFound() ";
            if (elements.length > 2) {

                StackTraceElement caller = null;
                // The search starts at index 2 and takes the first frame whose class is not
                // Logger, so the hop from error() or debug() into log() is skipped as well; if
                // every frame belongs to Logger, nothing is logged.
                for (int i = 2; i < elements.length; i++) {
                    if (!elements[i].getClassName().equals(Logger.class.getCanonicalName())) {
                        caller = elements[i];
                        break;
                    }
                }
                if (caller == null) {
                    return;
                }
                String cls = caller.getClassName();
                tag = "WalkMeSDK: " + cls;
                method = caller.getMethodName() + "(): ";
            }

            String text = method + msg;

            if (args != null && args.length > 0) {
                android.util.Log.println(priority, tag, String.format(text, args));
            } else {
                android.util.Log.println(priority, tag, text);
            }

            if (logListener != null) {
                // The listener gets the text with its format placeholders still unfilled, while
                // the Android log and the file entry get the String.format result.
                logListener.onLog(priority, tag, text);
            }

            LogEntry le = new LogEntry(priority, tag + ": " + (args != null && args.length > 0 ? String.format(text, args) : text), System.currentTimeMillis());
            fileLogger.addEntry(le);
        } catch (Exception ex) {
            android.util.Log.e("WalkMeSDK: ","Failed to show log.\npriority: " + priority + ".\nmsg: " + msg + ".\nerror: " + ex.getMessage());
        }
    }

    public static void error(String msg, Object... args) {
        log(Log.ERROR, msg, args);
    }

    public static void debug(String msg, Object... args) {
        log(Log.DEBUG, msg, args);
    }

    public static void warn(String msg, Object... args) {
        log(Log.WARN, msg, args);
    }

    public static void info(String msg, Object... args) {
        log(Log.INFO, msg, args);
    }

    public static void verbose(String msg, Object... args) {
        log(Log.VERBOSE, msg, args);
    }


    public static void logException(Exception ex) {
        if (enabled) {
            ex.printStackTrace();
        }
    }

    public static void logThrowable(Throwable t) {
        if (enabled) {
            t.printStackTrace();
        }
    }


    public static boolean isEnabled() {
        return enabled;
    }

    public static File getLogFile() {
        return fileLogger.getLogCopy();
    }

    public static void clearLogs() {
        fileLogger.clearLogs();
    }

    public interface LogListener {
        void onLog(int priority, String tag, String message);
    }
}
