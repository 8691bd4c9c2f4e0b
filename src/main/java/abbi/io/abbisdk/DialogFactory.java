/*
 * Builds the SDK's dialogs in code, using the current activity as context: a login form from
 * caller-made text fields, a progress dialog with an icon, a message and an optional spinner, and
 * styled text fields whose underline color follows focus. The dialog methods return an
 * AlertDialog.Builder, so the caller creates and shows the dialog and can still change it first.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class DialogFactory {

    public interface LoginCallback {
        void onConfirm();
        void onCredentialsEntered(String email, String password);
    }

    /**
     * Puts the title above the email and password fields and adds LOGIN and Cancel buttons whose
     * listeners do nothing; as usual for AlertDialog, either button still closes the dialog.
     * emailEt and passwordEt must not already have a parent, since addView would throw.
     */
    public static AlertDialog.Builder buildLoginDialog(EditText emailEt, EditText passwordEt, String title) {
        Activity top = SdkCore.getInstance().getCurrentActivity();

        LinearLayout mainLayout = new LinearLayout(top);
        mainLayout.setPadding(ViewUtils2.dpToPx(24), 0, ViewUtils2.dpToPx(20), ViewUtils2.dpToPx(8));
        mainLayout.setOrientation(LinearLayout.VERTICAL);

        TextView titleTv = new TextView(top);
        titleTv.setTextSize(20);
        titleTv.setTypeface(null, Typeface.BOLD);
        titleTv.setLineSpacing(1, 1);
        titleTv.setText(title);
        titleTv.setTextColor(Color.BLACK);

        LinearLayout titleLayout = new LinearLayout(top);
        // The bottom padding of 60 is raw pixels, while the other paddings go through dpToPx, so
        // this gap varies with screen density.
        titleLayout.setPadding(ViewUtils2.dpToPx(1), 0, 0, 60);
        titleLayout.setOrientation(LinearLayout.VERTICAL);
        titleLayout.addView(titleTv);

        mainLayout.addView(titleLayout);

        LinearLayout emailLayout = new LinearLayout(top);
        emailLayout.setPadding(0, 0, 0, ViewUtils2.dpToPx(8));
        emailLayout.setOrientation(LinearLayout.VERTICAL);

        emailLayout.addView(emailEt);

        mainLayout.addView(emailLayout);
        mainLayout.addView(passwordEt);

        // Only the password field's cursor is recolored here; fields made by createStyledEditText
        // already get a gray cursor.
        ViewUtils2.setCursorColor(passwordEt, Color.GRAY);

        AlertDialog.Builder builder = new AlertDialog.Builder(top, UiConstants.alertDialogTheme).setView(mainLayout);

        builder.setPositiveButton("LOGIN", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        return builder;
    }

    /**
     * Falls back to tv's context when no activity is current. tv and pb are detached from any old
     * parent first, because a view may have only one parent and addView throws otherwise, which
     * lets the same views be reused in a new dialog. A null pb leaves just the text.
     */
    public static AlertDialog.Builder buildProgressDialog(TextView tv, ProgressBar pb) {
        Context  context = SdkCore.getInstance().getCurrentActivity();
        if(context == null)
            context = tv.getContext();

        LinearLayout mainLayout = new LinearLayout(context);
        LinearLayout.LayoutParams mainParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT);
        mainParams.gravity = Gravity.CENTER;
        mainLayout.setLayoutParams(mainParams);
        // These paddings and the margin below are raw pixels, not dp.
        mainLayout.setPadding(100,100,100,100);
        mainLayout.setOrientation(LinearLayout.VERTICAL);

        LinearLayout.LayoutParams ivParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        ivParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        ImageView icon = ViewUtils.createImageView(0, ImageKeys.PROGRESS, ivParams, context);


        LinearLayout.LayoutParams horParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        horParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        horParams.topMargin = 70;
        LinearLayout horLayout = new LinearLayout(context);
        horLayout.setOrientation(LinearLayout.HORIZONTAL);
        horLayout.setLayoutParams(horParams);

        tv.setTextSize(18);
        tv.setLineSpacing(1, 1);
        tv.setTextColor(Color.BLACK);

        if(tv.getParent() != null)
            ((ViewGroup)tv.getParent()).removeView(tv);
        if(pb != null && pb.getParent() != null)
            ((ViewGroup)pb.getParent()).removeView(pb);

        horLayout.addView(tv);
        if(pb != null)
            horLayout.addView(pb);

        mainLayout.addView(icon);
        mainLayout.addView(horLayout);

        AlertDialog.Builder builder = new AlertDialog.Builder(context, UiConstants.alertDialogTheme).setView(mainLayout);
        return builder;
    }

    /**
     * Uses the current activity as context, so one must exist. Empty or null text is not set,
     * leaving the hint visible.
     */
    public static EditText createStyledEditText(String text, String hint, int inputType) {
        Activity top = SdkCore.getInstance().getCurrentActivity();

        EditText editText = new EditText(top);
        editText.setInputType(inputType);
        editText.setTextColor(Color.BLACK);
        editText.setHintTextColor(Color.GRAY);
        try {
            editText.setHint(hint);
            if (!TextUtils.isEmpty(text)) {
                editText.setText(text);
            }
        }
        catch (Exception ex) {
            Logger.error(ex.toString());
        }

        // mutate() gives this field its own background drawable, so the tint does not spread to
        // other fields sharing the same drawable state; the hint color marks an unfocused field.
        editText.getBackground().mutate().setColorFilter(Color.parseColor(UiConstants.colorHint), PorterDuff.Mode.SRC_ATOP);
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {


            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Gaining focus switches the underline to the primary color, and losing it
                // switches back to the hint color.
                if (hasFocus) {
                    v.getBackground().mutate().setColorFilter(Color.parseColor(UiConstants.colorPrimary), PorterDuff.Mode.SRC_ATOP);
                }
                else {
                    v.getBackground().mutate().setColorFilter(Color.parseColor(UiConstants.colorHint), PorterDuff.Mode.SRC_ATOP);
                }
            }
        });

        ViewUtils2.setCursorColor(editText, Color.GRAY);

        return editText;
    }
}
