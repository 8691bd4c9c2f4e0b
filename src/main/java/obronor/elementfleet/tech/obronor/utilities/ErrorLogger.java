package obronor.elementfleet.tech.obronor.utilities;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Error logging utility for debugging
 */
public class ErrorLogger {

    /**
     * Log error message - handles logging and file writing
     * @param context Activity context (can be null)
     * @param tag Error tag
     * @param errorMessage Full error message
     */
    public static void logError(Context context, String tag, String errorMessage) {
        //Check to see whether logging for this tag is enabled at the ERROR level
        if (!Log.isLoggable(tag, Log.ERROR)) {
            // With logging disabled for this tag, the file is not written either.
            return; //Nothing to log
        }

        //Write to Console
        int bytesLogged = Log.e(tag, errorMessage);

        //If anything was logged, append it to the log file
        if (bytesLogged > 0)
            writeLogFile(context, tag, errorMessage);
    }

    private static String getTimestamp() {
        Calendar calendar = Calendar.getInstance();
        Date date = calendar.getTime();
        // Short date and time in the device locale, so the log line format differs between
        // locales.
        String s = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Locale.getDefault()).format(date);
        return s;
    }

    private static void writeLogFile(Context context, String tag, String errorMessage) {
        //Write to the log file
        if (AppConstants.autoSyncEnabled) {
            try {
                // Each call opens the file in append mode and closes it again, so lines from every
                // run build up in one file on external storage.
                File logFile = new File(Environment.getExternalStorageDirectory(), "XFDApplicationLog.txt");
                if (!logFile.exists()) {
                    logFile.createNewFile();
                }
                BufferedWriter output = new BufferedWriter(new FileWriter(logFile, true));
                output.write(String.format("%1s [%2s]:%3s\r\n", getTimestamp(), tag, errorMessage));
                output.close();
            } catch (IOException ex) {
                // Failures to write the log file are ignored
            }
        }
    }
}
