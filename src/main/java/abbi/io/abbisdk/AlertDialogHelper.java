/*
 * Builds and shows an alert dialog over the SDK's current activity. The caller sets a title, a
 * message, a custom view and up to two buttons on a builder, and show() then creates the dialog.
 * The created dialog is kept in a field, so the enable, disable and dismiss methods can act on it
 * later. Before show() runs, that field is null and those methods do nothing. List dividers and
 * button colours are styled during show().
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

public class AlertDialogHelper {
    private final AlertDialog.Builder builder;
    private AlertDialog dialog;
    private boolean positiveButtonSet;

    public AlertDialogHelper(String title) {
        this(title, null);
    }

    public AlertDialogHelper(String title, String message) {
        // The builder is bound to whichever activity SdkCore reports at construction time, so
        // create the helper while the activity the dialog should appear over is current.
        Activity activity = SdkCore.getInstance().getCurrentActivity();
        builder = new AlertDialog.Builder(activity, UiConstants.alertDialogTheme);

        builder.setTitle(title);
        builder.setMessage(message);
    }

    public AlertDialog getDialog() {
        return dialog;
    }

    public void setView(View view) {
        builder.setView(view);
    }

    /**
     * The first call sets the positive button and each later call sets the negative button. A
     * third call therefore replaces the second button's title and listener instead of adding
     * another button.
     */
    public void addButton(String title, DialogInterface.OnClickListener listener) {
        if (!positiveButtonSet) {
            positiveButtonSet = true;
            builder.setPositiveButton(title, listener);
        } else {
            builder.setNegativeButton(title, listener);
        }
    }

    public void show(final boolean disableCancel) {
        try {
            dialog = builder.create();

            ListView listView = dialog.getListView();
            if (null != listView) {
                listView.setDivider(new ColorDrawable(Color.parseColor(UiConstants.colorLightGray)));
                listView.setDividerHeight(2);
            }

            // Outside touches and the back key never close the dialog, whatever disableCancel
            // says; it closes through its buttons or dismissDialog().
            dialog.setCanceledOnTouchOutside(false);
            dialog.setCancelable(false);
            // The colours are applied in onShow because getButton returns null until the dialog
            // has been shown.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    if (AlertDialogHelper.this.dialog == null) {
                        return;
                    }

                    Button negativeButton = AlertDialogHelper.this.dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                    if (null != negativeButton) {
                        negativeButton.setTextColor(Color.parseColor(UiConstants.colorGray));
                    }

                    Button positiveButton = AlertDialogHelper.this.dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    if (null != positiveButton) {
                        positiveButton.setTextColor(Color.parseColor(UiConstants.colorPrimary));
                    }
                }
            });

            Logger.debug("getPromotions mSelectAdminDialog");
            dialog.show();

            // disableCancel only greys out the positive button once the dialog is visible;
            // enablePositiveButton() turns it back on.
            if (disableCancel) {
                disablePositiveButton();
            }

        } catch (Exception e) {
            Logger.logException(e);
            Logger.error("Error: " + e.getMessage());
        }
    }

    public void disablePositiveButton() {
        if (dialog != null && dialog.getButton(AlertDialog.BUTTON_POSITIVE) != null) {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
        }
    }

    public void enablePositiveButton() {
        if (dialog != null && dialog.getButton(AlertDialog.BUTTON_POSITIVE) != null) {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
        }
    }

    public void dismissDialog() {
        try {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (Exception e) {
            Logger.error("dismiss() failed. message: %s", e.getMessage());
        }
    }
}
