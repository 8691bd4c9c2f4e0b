package obronor.elementfleet.tech.obronor.utilities;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.c;
import android.util.Log;

import com.elementfleet.obronor.R;

public class DialogHelper {
	public static void showConfirmDialog(final Context context, String title, String message, final DialogInterface.OnClickListener listener) {
		c.a_2 builder = new c.a_2(context, R.style.MyDialogTheme);
		builder.a(title);
		builder.b(message);
		builder.a(R.string.OK, listener);
		builder.b(R.string.cancel, null);
		builder.a(false);

		// Create the AlertDialog
		builder.c();
	}

	public static void showSimpleDialog(final Context context, String title, String message, final DialogInterface.OnClickListener listener) {
		c.a_2 builder = new c.a_2(context, R.style.MyDialogTheme);
		builder.b(message);
		builder.a(R.string.OK, listener);
		builder.a(false);

		// Create the AlertDialog
		builder.c();
		Log.d("Dialog ", title);
	}

	public static void showDialog(final Context context, String title, String message, String cancel, String yes, final DialogInterface.OnClickListener listener) {
		c.a_2 builder = new c.a_2(context, R.style.MyDialogTheme);
		builder.b(message);
		builder.a(yes, listener);
		builder.b(cancel, null);
		builder.a(false);
		// Create the AlertDialog
		builder.c();
		Log.d("showDialog ", title);
	}

	public static void showTwoButtonDialog(final Context context, String title, String message, String cancel, String yes, final DialogInterface.OnClickListener listener) {
		c.a_2 builder = new c.a_2(context, R.style.MyDialogTheme);
		builder.b(message);
		builder.a(false);
		builder.a(yes, listener);
		builder.b(cancel, listener);
		builder.a(false);

		// Create the AlertDialog
		builder.c();
		Log.d("show ", title);
	}

	public static void showOneButtonDialog(final Context context, String title, String message, String button, final DialogInterface.OnClickListener listener) {
		c.a_2 builder = new c.a_2(context, R.style.MyDialogTheme);
		builder.a(false);
		builder.b(message);
		builder.a(button, listener);
		builder.a(false);

		// Create the AlertDialog
		builder.c();
		Log.d("show ", title);
	}

	public static void showInfoDialog(final Context context, String title, String message, final DialogInterface.OnClickListener listener) {

		c.a_2 builder = new c.a_2(context, R.style.MyDialogTheme);
		builder.a(title);
		builder.b(message);
		builder.a(false);
		builder.a(R.string.OK, listener);
		builder.c();
	}
}
