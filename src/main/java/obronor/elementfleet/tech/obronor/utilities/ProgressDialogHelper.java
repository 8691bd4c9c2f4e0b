/*
 * Shares one lazily created helper that shows a non-cancelable progress dialog built from
 * layout_progress_bar. The dialog can't be closed by the user, so each show must be paired with a
 * later dismiss.
 */
package obronor.elementfleet.tech.obronor.utilities;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;

import com.elementfleet.obronor.R;

/**
 * Singleton Progress Dialog Helper to show and dismiss progress dialog.
 */

public class ProgressDialogHelper {

    private static ProgressDialogHelper instance;
    private Dialog dialog;

    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public static synchronized ProgressDialogHelper getInstance() {
        if (instance == null)
            instance = new ProgressDialogHelper();
        return instance;
    }

    public void show(Context context) {
        // A second show while a dialog is visible is ignored, so repeated calls don't stack
        // dialogs. A null context shows nothing.
        if (dialog != null && dialog.isShowing())
            return;
        if (context != null) {
            dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.layout_progress_bar);
            if (dialog.getWindow() != null)
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Back press won't close the dialog; only dismiss does.
            dialog.setCancelable(false);
            dialog.show();
        }
    }

    public void dismiss() {
        try {
            if (dialog != null && dialog.isShowing())
                dialog.dismiss();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
