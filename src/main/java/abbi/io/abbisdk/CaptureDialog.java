package abbi.io.abbisdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Button;

/**
 * The name dialog shown after a capture: a title, an optional message, the content (the name
 * field) and up to two buttons, the first being the confirm button. The controller shows it from
 * getBuilder(); the dialog the builder creates is kept so the confirm button can be enabled or
 * disabled while the user types, and so the dialog can be dismissed.
 */
public class CaptureDialog {
    private AlertDialog.Builder builder;
    private AlertDialog dialog;
    private boolean confirmSet;
    private boolean confirmDisabled;

    public CaptureDialog(String title) {
        this(title, null);
    }

    /**
     * With no current activity, the builder stays null: getBuilder returns null, and the other
     * methods do nothing.
     */
    public CaptureDialog(String title, String message) {
        Activity activity = SdkCore.getInstance().getCurrentActivity();
        if (activity == null) {
            return;
        }
        builder = new AlertDialog.Builder(activity, UiConstants.alertDialogTheme) {
            @Override
            public AlertDialog create() {
                // The created dialog is kept so applyConfirmState can reach its buttons. Before
                // this point, only the flag is recorded.
                dialog = super.create();
                if (dialog.getWindow() != null) {
                    // Runs once the dialog is on screen, when its buttons exist.
                    dialog.getWindow().getDecorView().post(new Runnable() {
                        @Override
                        public void run() {
                            applyConfirmState();
                        }
                    });
                }
                return dialog;
            }
        };
        builder.setTitle(title);
        if (message != null) {
            builder.setMessage(message);
        }
    }

    public AlertDialog.Builder getBuilder() {
        return builder;
    }

    public void setContent(View view) {
        if (builder != null) {
            builder.setView(view);
        }
    }

    public void addButton(String title, DialogInterface.OnClickListener listener) {
        if (builder == null) {
            return;
        }
        // The first button is the positive (confirm) one. Every later call sets the negative
        // button, so a third call replaces the second.
        if (!confirmSet) {
            confirmSet = true;
            builder.setPositiveButton(title, listener);
        } else {
            builder.setNegativeButton(title, listener);
        }
    }

    public void setConfirmDisabled(boolean disabled) {
        // The flag is stored first, so a dialog created later still gets it applied in the posted
        // run.
        confirmDisabled = disabled;
        applyConfirmState();
    }

    public void disableConfirm() {
        setConfirmDisabled(true);
    }

    public void enableConfirm() {
        setConfirmDisabled(false);
    }

    public void dismiss() {
        // Does nothing before the dialog is created or once it is no longer showing.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private void applyConfirmState() {
        if (dialog == null) {
            return;
        }
        Button confirm = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        if (confirm != null) {
            confirm.setEnabled(!confirmDisabled);
        }
    }
}
