package obronor.elementfleet.tech.obronor.utilities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.util.Log;

import java.io.File;

/**
 * Hands a downloaded file to whichever installed app views its MIME type. The file is shared
 * through the app's FileProvider (authority: package name + ".fileprovider").
 */
public class FileOpener {

    private FileOpener() {
    }

    public static void openFile(Context context, File file, String mimeType) {
        // The authority must match the FileProvider declared for the app, and the file must lie
        // under one of its configured paths.
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, mimeType);
        // NEW_TASK lets a non-activity context start the viewer. The grant lets that app read the
        // content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.d("FileOpener", "No app opens " + mimeType + ": " + e);
        }
    }
}
