/*
 * Builds and shows themed AlertDialogs for a given Context. None of them can be dismissed by back
 * or by an outside touch, so the user must press a button. The caller's listener is attached to
 * the positive button, and to both buttons in showTwoButtonDialog. Some variants show the title;
 * others only write it to the debug log.
 */
package obronor.elementfleet.tech.obronor.utilities;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.elementfleet.obronor.R;

public class DialogHelper {
	/**
	 * The OK button runs the listener. Cancel has a null listener, so it just dismisses the
	 * dialog.
	 */
	public static void showConfirmDialog(final Context context, String title, String message, final DialogInterface.OnClickListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.MyDialogTheme);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setPositiveButton(R.string.OK, listener);
		builder.setNegativeButton(R.string.cancel, null);
		// If this were true, the user could close the dialog with back, and neither button's path
		// would run.
		builder.setCancelable(false);

		// Create the AlertDialog
		builder.show();
	}

	/**
	 * The title is written to the debug log rather than shown, and the single OK button runs the
	 * listener.
	 */
	public static void showSimpleDialog(final Context context, String title, String message, final DialogInterface.OnClickListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.MyDialogTheme);
		builder.setMessage(message);
		builder.setPositiveButton(R.string.OK, listener);
		builder.setCancelable(false);

		// Create the AlertDialog
		builder.show();
		Log.d("Dialog ", title);
	}

	/**
	 * The button labels are given as strings instead of resource ids. Only the positive button
	 * calls the listener; the negative one just dismisses.
	 */
	public static void showDialog(final Context context, String title, String message, String cancel, String yes, final DialogInterface.OnClickListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.MyDialogTheme);
		builder.setMessage(message);
		builder.setPositiveButton(yes, listener);
		builder.setNegativeButton(cancel, null);
		builder.setCancelable(false);
		// Create the AlertDialog
		builder.show();
		Log.d("showDialog ", title);
	}

	public static void showTwoButtonDialog(final Context context, String title, String message, String cancel, String yes, final DialogInterface.OnClickListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.MyDialogTheme);
		builder.setMessage(message);
		builder.setCancelable(false);
		builder.setPositiveButton(yes, listener);
		// Both buttons share one listener, so it has to tell them apart by its which argument,
		// DialogInterface.BUTTON_POSITIVE or BUTTON_NEGATIVE.
		builder.setNegativeButton(cancel, listener);
		builder.setCancelable(false);

		// Create the AlertDialog
		builder.show();
		Log.d("show ", title);
	}

	/**
	 * Shows one caller-labelled button that runs the listener; the title goes only to the log.
	 */
	public static void showOneButtonDialog(final Context context, String title, String message, String button, final DialogInterface.OnClickListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.MyDialogTheme);
		builder.setCancelable(false);
		builder.setMessage(message);
		builder.setPositiveButton(button, listener);
		builder.setCancelable(false);

		// Create the AlertDialog
		builder.show();
		Log.d("show ", title);
	}

	/**
	 * Like showConfirmDialog but without Cancel: the OK button, which runs the listener, is the
	 * only way out.
	 */
	public static void showInfoDialog(final Context context, String title, String message, final DialogInterface.OnClickListener listener) {

		AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.MyDialogTheme);
		builder.setTitle(title);
		builder.setMessage(message);
		builder.setCancelable(false);
		builder.setPositiveButton(R.string.OK, listener);
		builder.show();
	}
}
