/*
 * Collects a vehicle service appointment on one screen, checks it, and posts it as JSON with
 * headers built from encrypted shared preferences. onCreate binds the views, reads the unit number
 * and Vehicle from the Intent, decrypts the session token, and attaches listeners. These listeners
 * reformat phone and odometer input and, once errorPopupShown is true, recolor borders and
 * checkbox tints as the user types. Dates and times must be filled in a fixed chain (desired date,
 * after time, before time, alternate date, alternate after time, alternate before time): each
 * click opens its picker only when the previous field has text, and each picker's limits come from
 * the earlier values. onStart fetches saved contact details to prefill email and phone. The submit
 * click either highlights errors through markInvalidFields and the validation popup or calls
 * submitAppointment, whose success dialog clears the form and leaves the screen.
 */
package obronor.elementfleet.tech.obronor.vehicle.mexico_appoinment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.widget.CompoundButtonCompat;
import android.text.Editable;
import android.text.Html;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.elementfleet.obronor.R;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import android.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import obronor.elementfleet.tech.obronor.login.TouchIdListener;
import obronor.elementfleet.tech.obronor.login.TouchIdLoginFragment;
import obronor.elementfleet.tech.obronor.network.ResponseCallback;
import obronor.elementfleet.tech.obronor.utilities.AesIvCipher;
import obronor.elementfleet.tech.obronor.utilities.AesKeyCipher;
import obronor.elementfleet.tech.obronor.utilities.ProgressDialogHelper;
import obronor.elementfleet.tech.obronor.utilities.RequestHelper;
import obronor.elementfleet.tech.obronor.vehicle.Vehicle;

/**
 * Acts as its own click listener for the form buttons and date and time fields, as the
 * TimePickerDialog callback for all four time fields, and as the TouchIdListener whose two
 * callbacks either refetch contact data or close the progress dialog.
 */
public class ClientInfomation_1 extends Activity implements View.OnClickListener, TimePickerDialog.OnTimeSetListener
        , TouchIdListener {
    private TextView termsLink;
    private TextView submitButton;
    private EditText odometerInput;
    private TextView desiredDate;
    private TextView afterDate;
    private TextView beforeDate;
    private TextView alternateDate;
    private TextView alternateAfterDate;
    private TextView alternateBeforeDate;
    private EditText postalCodeInput;
    private EditText emailInput;
    private EditText telephone1Input;
    private EditText email1Input;
    private EditText descriptionInput;
    private EditText providerNameInput;
    private EditText providerPhoneInput;
    private EditText providerAddressInput;
    private TextView backButton;
    private SharedPreferences prefs;
    /**
     * Becomes true when the validation popup is first dismissed and stays true until clearForm.
     * Until then the watchers and checkbox listeners leave borders and tints alone, so a fresh
     * form shows no red before the user first tries to submit.
     */
    public boolean errorPopupShown = false;
    private TextView cancelButton;
    private EditText deliveryAddressInput;
    private CheckBox preventiveCheckBox;
    private CheckBox correctiveCheckBox;
    private CheckBox verificationCheckBox;
    private CheckBox tiresCheckBox;
    private CheckBox bodyShopCheckBox;
    private CheckBox brakesCheckBox;
    private CheckBox failureCheckBox;
    private CheckBox othersCheckBox;
    private CheckBox termsCheckBox;
    private String sessionToken;
    private EditText pickUpAddressInput;
    private EditText telephoneInput;

    /**
     * Snapshots of field text, refreshed by captureFieldValues. The submit checks read some of
     * these and re-read other fields live, so a snapshot is only current right after that call.
     */
    String desiredDateValue;
    String afterDateValue;
    String beforeDateValue;
    String alternateDateValue;
    String alternateBeforeDateValue;
    String alternateAfterDateValue;
    String emailValue;
    String telephoneValue;

    String deliveryAddressValue;
    String pickUpAddressValue;
    String postalCodeValue;
    String email1Value;
    String telephone1Value;
    /**
     * Vehicle passed in the Intent under the key "user"; buildAppointmentRequest reads unit, VIN,
     * year, make, model, asset id, plate and product line from it.
     */
    Vehicle vehicle;
    /**
     * Unit number from the Intent, sent only in the contact lookup built by buildContactRequest.
     */
    String unitNo;
    String odometerValue;

    /**
     * Long-date texts built by the date listeners from the es-MX default locale: day name,
     * two-digit day, month name and year, each word capitalized. They are joined with the
     * *TimeText values into the slot strings sent on submit.
     */
    String primaryDateText;
    String alternateDateText;
    /**
     * Picked times in US "h:mm a" form, e.g. "9:05 AM", stored without the leading space that
     * onTimeSet puts in the matching TextViews. showTimePicker parses beforeTimeText with a
     * pattern that has no leading space, so that difference matters.
     */
    String afterTimeText;
    String beforeTimeText;
    String alternateAfterTimeText;
    String alternateBeforeTimeText;
    /**
     * Current hour and minute, used only to create the TimePickerDialog; whichever branch of
     * showTimePicker runs then sets its own initial selection.
     */
    private int pickerMinute;
    private int pickerHour;
    /**
     * Created once in onCreate and handed to each new DatePickerDialog. They write the M/d/yyyy
     * text into the date field and build the long-date text.
     */
    DatePickerDialog.OnDateSetListener desiredDateListener;
    DatePickerDialog.OnDateSetListener alternateDateListener;
    /**
     * Replaced on every show, so these always refer to the dialog opened last.
     */
    TimePickerDialog timePicker;
    DatePickerDialog datePicker;
    /**
     * Last time picked in any time dialog, as zero-padded 24-hour "HH:mm", e.g. "09:05".
     * showTimePicker uses it as the lower bound when the before or alternate-before field is still
     * empty.
     */
    String selectedTime24h;
    /**
     * Mark which time field the next onTimeSet writes to. Each time-field click in onClick sets
     * one of them true and the other three false before the picker opens, and onTimeSet clears the
     * one it serves.
     */
    boolean afterTimePending = true, beforeTimePending = false, alternateAfterTimePending = true, alternateBeforeTimePending = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_client_infomation_1);

        // Must run right after setContentView and before any listener is attached, since every
        // view field is null until here.
        bindViews();
        // Keeps the soft keyboard closed when the screen opens, even if an EditText takes focus.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // All form buttons and date and time fields route to the single onClick switch below,
        // which dispatches on view id.
        termsLink.setOnClickListener(this);
        submitButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        desiredDate.setOnClickListener(this);
        alternateDate.setOnClickListener(this);
        afterDate.setOnClickListener(this);
        beforeDate.setOnClickListener(this);
        alternateAfterDate.setOnClickListener(this);
        alternateBeforeDate.setOnClickListener(this);
        backButton.setOnClickListener(this);
        // Lets link spans in the terms text react to taps, and underlines the text through its
        // paint flags so it reads as a link without HTML markup.
        termsLink.setMovementMethod(LinkMovementMethod.getInstance());
        termsLink.setPaintFlags(termsLink.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        Intent intent = getIntent();
        // unitNo is read only by buildContactRequest; vehicle is read field by field in
        // buildAppointmentRequest.
        unitNo = intent.getStringExtra("unitNo");
        vehicle = (Vehicle) this.getIntent().getSerializableExtra("user");

        // Takes an initial snapshot while the fields are still empty, so every *Value field holds
        // a string from the start.
        captureFieldValues();
        // The phone hyphenation watchers are attached before the border watchers added further
        // down, so telephoneInput and telephone1Input each have two watchers that both run on
        // every change.
        formatTelephoneInput();
        formatProviderPhoneInput();
        formatTelephone1Input();


        // The credentials and identifiers used by the request builders are all read from this
        // private preferences file.
        prefs = getSharedPreferences(
                "com.element.xceleratedrivers.sharedprefs", MODE_PRIVATE);

        // Decrypt the stored session token
        try {
            // API 27 (O_MR1) and above use AesIvCipher, older versions AesKeyCipher. The
            // preference key name is itself encrypted before lookup, so the entry is found only
            // under its encrypted name. The same split repeats in buildContactRequest,
            // buildAuthHeaders and buildAppointmentRequest.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                sessionToken = AesIvCipher.decryptString("",
                        prefs.getString(AesIvCipher.encryptString("", "stToken"), ""));
            } else {
                sessionToken = AesKeyCipher.decryptString(
                        "AES",
                        prefs.getString(AesKeyCipher.encryptString("AES", "stToken"), "")
                );
            }
        } catch (Exception e) {
            // On any failure the token stays null. It is only compared with "Expired" in
            // handleAuthFailure, and that comparison is simply false for null.
            Log.d("DecryptionEx:", e.toString());
        }

        /**
         * Disable the terms & condition
         */
        termsCheckBox.setEnabled(false);
        // The terms box and link stay disabled until the delivery or pick-up address has text; the
        // two address watchers below turn them on and off.
        termsLink.setEnabled(false);

        // Enables the terms controls while this address has text. When it is emptied, they are
        // disabled and unchecked only if the pick-up address is also empty, so one filled address
        // keeps them usable.
        deliveryAddressInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Every edit in this and most other fields appends the km suffix to a non-empty
                // odometer, so the unit appears once the user moves past the odometer.
                toggleKmSuffix();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The length test holds for any string, so the branch depends only on the text
                // being non-empty; the other watchers use the same condition.
                if (s.toString().length() >= 0 && !s.toString().equalsIgnoreCase("")) {
                    termsCheckBox.setEnabled(true);
                    termsLink.setEnabled(true);
                    // Green when checked and gray when not, applied only after the first
                    // validation popup so a fresh form keeps the default look.
                    boolean errorPopupShown = ClientInfomation_1.this.errorPopupShown;
                    if (errorPopupShown == true) {
                        // ColorStateList matches entries in order: the checked state first, then
                        // the empty state array, which matches every other state.
                        int[][] states = new int[][]{
                                new int[]{android.R.attr.state_checked},
                                new int[]{},

                        };

                        int[] colors = new int[]{

                                getResources().getColor(R.color.green),
                                getResources().getColor(R.color.gray1),
                        };

                        ColorStateList colorStateList = new ColorStateList(states, colors);
                        CompoundButtonCompat.setButtonTintList(termsCheckBox, colorStateList);
                    }
                } else {
                    // Disables and unchecks only when both addresses are empty. Unchecking fires
                    // the terms listener, which paints the box red once errorPopupShown is set.
                    if (pickUpAddressInput.getText().toString().isEmpty() == true) {
                        termsCheckBox.setEnabled(false);
                        termsCheckBox.setChecked(false);
                        termsLink.setEnabled(false);
                    }
                    // Runs after any uncheck above, so its green and gray list replaces the red
                    // tint the terms listener may have just applied.
                    boolean errorPopupShown = ClientInfomation_1.this.errorPopupShown;
                    if (errorPopupShown == true) {
                        int[][] states = new int[][]{
                                new int[]{android.R.attr.state_checked},
                                new int[]{},

                        };

                        int[] colors = new int[]{
                                getResources().getColor(R.color.green),
                                getResources().getColor(R.color.gray1),
                        };

                        ColorStateList colorStateList = new ColorStateList(states, colors);
                        CompoundButtonCompat.setButtonTintList(termsCheckBox, colorStateList);
                    }
                }
            }
        });
        // Mirror of the delivery-address watcher with the roles swapped: clearing this field
        // disables the terms controls only if the delivery address is also empty.
        pickUpAddressInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                toggleKmSuffix();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().length() >= 0 && !s.toString().equalsIgnoreCase("")) {
                    termsCheckBox.setEnabled(true);
                    termsLink.setEnabled(true);
                    boolean errorPopupShown = ClientInfomation_1.this.errorPopupShown;
                    if (errorPopupShown == true) {
                        int[][] states = new int[][]{
                                new int[]{android.R.attr.state_checked},
                                new int[]{},

                        };

                        int[] colors = new int[]{

                                getResources().getColor(R.color.green),
                                getResources().getColor(R.color.gray1),
                        };

                        ColorStateList colorStateList = new ColorStateList(states, colors);
                        CompoundButtonCompat.setButtonTintList(termsCheckBox, colorStateList);
                    }
                } else {
                    // With both addresses empty, onClick does not ask for the terms box, so it is
                    // reset to unchecked and disabled.
                    if (deliveryAddressInput.getText().toString().isEmpty() == true) {
                        termsCheckBox.setEnabled(false);
                        termsCheckBox.setChecked(false);
                        termsLink.setEnabled(false);
                    }
                    boolean errorPopupShown = ClientInfomation_1.this.errorPopupShown;
                    if (errorPopupShown == true) {
                        int[][] states = new int[][]{
                                new int[]{android.R.attr.state_checked},
                                new int[]{},

                        };

                        int[] colors = new int[]{
                                getResources().getColor(R.color.green),
                                getResources().getColor(R.color.gray1),
                        };

                        ColorStateList colorStateList = new ColorStateList(states, colors);
                        CompoundButtonCompat.setButtonTintList(termsCheckBox, colorStateList);
                    }
                }
            }
        });
        // Unlike the other watchers, this one calls toggleKmSuffix from onTextChanged, so the
        // odometer suffix is added after each email edit rather than before it.
        emailInput.addTextChangedListener(new TextWatcher() {


            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                toggleKmSuffix();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {


            }

            @Override
            public void afterTextChanged(Editable s) {
                // Typing restores the default border at once; emptying the field brings back the
                // red border only after the first validation popup.
                if (s.toString().length() >= 0 && !s.toString().equalsIgnoreCase("")) {
                    emailInput.setBackground(getResources().getDrawable(R.drawable.boarder_mxappoinment_default));
                } else {
                    boolean errorPopupShown = ClientInfomation_1.this.errorPopupShown;
                    if (errorPopupShown == true) {
                        emailInput.setBackground(getResources().getDrawable(R.drawable.boarder_mxappoinment));
                    }
                }
            }
        });
        // Same border rule as emailInput, for the optional second email.
        email1Input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                toggleKmSuffix();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().length() >= 0 && !s.toString().equalsIgnoreCase("")) {
                    email1Input.setBackground(getResources().getDrawable(R.drawable.boarder_mxappoinment_default));
                } else {
                    boolean errorPopupShown = ClientInfomation_1.this.errorPopupShown;
                    if (errorPopupShown == true) {
                        email1Input.setBackground(getResources().getDrawable(R.drawable.boarder_mxappoinment));
                    }
                }
            }
        });
        // Border watcher for the main phone; the hyphenation watcher attached earlier in
        // formatTelephoneInput also runs on this field.
        telephoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                toggleKmSuffix();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().length() >= 0 && !s.toString().equalsIgnoreCase("")) {
                    telephoneInput.setBackground(getResources().getDrawable(R.drawable.boarder_mxappoinment_default));
                } else {
                    boolean errorPopupShown = ClientInfomation_1.this.errorPopupShown;
                    if (errorPopupShown == true) {
                        telephoneInput.setBackground(getResources().getDrawable(R.drawable.boarder_mxappoinment));
                    }
                }
            }
        });
        // Border watcher for the optional second phone, whose text is also hyphenated by
        // formatTelephone1Input.
        telephone1Input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                toggleKmSuffix();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().length() >= 0 && !s.toString().equalsIgnoreCase("")) {
                    telephone1Input.setBackground(getResources().getDrawable(R.drawable.boarder_mxappoinment_default));
                } else {
                    boolean errorPopupShown = ClientInfomation_1.this.errorPopupShown;
                    if (errorPopupShown == true) {
                        telephone1Input.setBackground(getResources().getDrawable(R.drawable.boarder_mxappoinment));
                    }
                }
            }
        });

        // The description has no border rule; its watcher only triggers the odometer suffix.
        descriptionInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                toggleKmSuffix();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Both branches restore the default border, so a red border on this field comes only from
        // markInvalidFields and is cleared by the next edit.
        providerPhoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                toggleKmSuffix();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().length() >= 0 && !s.toString().equalsIgnoreCase("")) {
                    providerPhoneInput.setBackground(getResources().getDrawable(R.drawable.boarder_mxappoinment_default));
                } else {
                    boolean errorPopupShown = ClientInfomation_1.this.errorPopupShown;
                    if (errorPopupShown == true) {
                        providerPhoneInput.setBackground(getResources().getDrawable(R.drawable.boarder_mxappoinment_default));
                    }
                }
            }
        });
        // Keeps the odometer shown with US thousands separators and copes with the " KM" suffix
        // that toggleKmSuffix appends.
        odometerInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Text starting with " K" means the digits were deleted and only the suffix is
                // left, so the field is emptied rather than keeping a bare unit.
                if (odometerInput.getText().toString().startsWith(" K")) {
                    odometerInput.setText("");
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // The watcher is detached while it rewrites the text, since setText would
                // otherwise call back into this method. It is reattached after the try block on
                // both the success and the exception path.
                odometerInput.removeTextChangedListener(this);
                try {
                    String originalString = s.toString();
                    Long longval;
                    // Commas from an earlier pass are removed so the digits parse again, e.g.
                    // "1,2345" becomes "12345".
                    if (originalString.contains(",")) {
                        originalString = originalString.replaceAll(",", "");
                    }
                    // Anything other than plain digits after comma removal throws
                    // NumberFormatException and leaves the text unchanged. This covers text
                    // carrying " KM", an empty field, and values beyond the Long range.
                    longval = Long.parseLong(originalString);
                    // Locale.US is pinned so the grouping character is a comma, matching the comma
                    // removal above whatever the default locale is.
                    DecimalFormat formatter = (DecimalFormat) NumberFormat.getInstance(Locale.US);
                    // With this pattern 1234567 is shown as "1,234,567".
                    formatter.applyPattern("#,###,###,###");
                    String formattedString = formatter.format(longval);
                    odometerInput.setText(formattedString);
                    // Puts the cursor after the last digit so typing continues at the end of the
                    // reformatted number.
                    odometerInput.setSelection(odometerInput.getText().length());
                } catch (NumberFormatException nfe) {
                    nfe.printStackTrace();
                }
                odometerInput.addTextChangedListener(this);
                // Any non-empty text restores the default border; empty text turns it red only
                // after the first validation popup.
                if (s.toString().length() >= 0 && !s.toString().equalsIgnoreCase("")) {
                    odometerInput.setBackground(getResources().getDrawable(R.drawable.boarder_mxappoinment_default));
                } else {
                    boolean errorPopupShown = ClientInfomation_1.this.errorPopupShown;
                    if (errorPopupShown == true) {
                        odometerInput.setBackground(getResources().getDrawable(R.drawable.boarder_mxappoinment));
                    }
                }
            }
        });
        // Date and time fields are TextViews filled by the pickers, and the pickers also blank
        // later fields. These watchers drop the red border when a value is picked and, once
        // errorPopupShown is set, bring it back on a field that gets cleared.
        desiredDate.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                toggleKmSuffix();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().length() >= 0 && !s.toString().equalsIgnoreCase("")) {
                    desiredDate.setBackground(getResources().getDrawable(R.drawable.boarder_mxappoinment_default));
                } else {
                    boolean errorPopupShown = ClientInfomation_1.this.errorPopupShown;
                    if (errorPopupShown == true) {
                        desiredDate.setBackground(getResources().getDrawable(R.drawable.boarder_mxappoinment));
                    }
                }
            }
        });
        // Border rule for the alternate date, which showDesiredDatePicker clears when the desired
        // date is reopened.
        alternateDate.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {


            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().length() >= 0 && !s.toString().equalsIgnoreCase("")) {
                    alternateDate.setBackground(getResources().getDrawable(R.drawable.boarder_mxappoinment_default));
                } else {
                    boolean errorPopupShown = ClientInfomation_1.this.errorPopupShown;
                    if (errorPopupShown == true) {
                        alternateDate.setBackground(getResources().getDrawable(R.drawable.boarder_mxappoinment));
                    }
                }
            }
        });
        // Border rule for the alternate start time, cleared when the alternate date or an earlier
        // primary value is reopened.
        alternateAfterDate.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().length() >= 0 && !s.toString().equalsIgnoreCase("")) {
                    alternateAfterDate.setBackground(getResources().getDrawable(R.drawable.boarder_mxappoinment_default));
                } else {
                    boolean errorPopupShown = ClientInfomation_1.this.errorPopupShown;
                    if (errorPopupShown == true) {
                        alternateAfterDate.setBackground(getResources().getDrawable(R.drawable.boarder_mxappoinment));
                    }
                }
            }
        });
        // Border rule for the alternate end time, which several pickers blank when an earlier
        // value is re-picked.
        alternateBeforeDate.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().length() >= 0 && !s.toString().equalsIgnoreCase("")) {
                    alternateBeforeDate.setBackground(getResources().getDrawable(R.drawable.boarder_mxappoinment_default));
                } else {
                    boolean errorPopupShown = ClientInfomation_1.this.errorPopupShown;
                    if (errorPopupShown == true) {
                        alternateBeforeDate.setBackground(getResources().getDrawable(R.drawable.boarder_mxappoinment));
                    }
                }
            }
        });
        // Border rule for the primary end time, cleared when the desired date or the start time is
        // picked again.
        beforeDate.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().length() >= 0 && !s.toString().equalsIgnoreCase("")) {
                    beforeDate.setBackground(getResources().getDrawable(R.drawable.boarder_mxappoinment_default));
                } else {
                    boolean errorPopupShown = ClientInfomation_1.this.errorPopupShown;
                    if (errorPopupShown == true) {
                        beforeDate.setBackground(getResources().getDrawable(R.drawable.boarder_mxappoinment));
                    }
                }
            }
        });
        // Border rule for the primary start time, cleared only when the desired date picker opens
        // over an existing date.
        afterDate.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().length() >= 0 && !s.toString().equalsIgnoreCase("")) {
                    afterDate.setBackground(getResources().getDrawable(R.drawable.boarder_mxappoinment_default));
                } else {
                    boolean errorPopupShown = ClientInfomation_1.this.errorPopupShown;
                    if (errorPopupShown == true) {
                        afterDate.setBackground(getResources().getDrawable(R.drawable.boarder_mxappoinment));
                    }
                }
            }
        });
        // Same border rule for the postal code, one of the ten values the first submit check
        // requires.
        postalCodeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                toggleKmSuffix();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.toString().length() >= 0 && !s.toString().equalsIgnoreCase("")) {
                    postalCodeInput.setBackground(getResources().getDrawable(R.drawable.boarder_mxappoinment_default));
                } else {
                    boolean errorPopupShown = ClientInfomation_1.this.errorPopupShown;
                    if (errorPopupShown == true) {
                        postalCodeInput.setBackground(getResources().getDrawable(R.drawable.boarder_mxappoinment));
                    }
                }
            }
        });
        // Each service box appends the odometer suffix and then recolors all eight boxes together.
        // Checking any box gives them the green and gray list; unchecking the last checked box
        // paints them all red. Both happen only after the first validation popup.
        preventiveCheckBox.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
                        toggleKmSuffix();
                        if (isChecked == true) {

                            tintCheckedServices();
                        } else {
                            tintUncheckedServices();
                        }

                    }
                }
        );
        correctiveCheckBox.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
                        toggleKmSuffix();
                        if (isChecked == true) {
                            tintCheckedServices();
                        } else {
                            tintUncheckedServices();
                        }

                    }
                }
        );
        verificationCheckBox.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
                        toggleKmSuffix();
                        if (isChecked == true) {
                            tintCheckedServices();
                        } else {
                            tintUncheckedServices();
                        }

                    }
                }
        );
        tiresCheckBox.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
                        toggleKmSuffix();
                        if (isChecked == true) {
                            tintCheckedServices();
                        } else {
                            tintUncheckedServices();
                        }
                    }
                }
        );
        bodyShopCheckBox.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
                        toggleKmSuffix();
                        if (isChecked == true) {
                            tintCheckedServices();
                        } else {
                            tintUncheckedServices();
                        }

                    }
                }
        );
        brakesCheckBox.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
                        toggleKmSuffix();
                        if (isChecked == true) {
                            tintCheckedServices();
                        } else {
                            tintUncheckedServices();
                        }

                    }
                }
        );
        othersCheckBox.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
                        toggleKmSuffix();
                        if (isChecked == true) {
                            tintCheckedServices();
                        } else {
                            tintUncheckedServices();
                        }

                    }
                }
        );
        failureCheckBox.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
                        toggleKmSuffix();
                        if (isChecked == true) {
                            tintCheckedServices();
                        } else {
                            tintUncheckedServices();
                        }

                    }
                }
        );
        // After the first popup, checking gives the box the green and gray list and unchecking
        // paints it red, the same red that onClick and markInvalidFields apply.
        termsCheckBox.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
                        toggleKmSuffix();
                        if (isChecked == true) {
                            boolean errorPopupShown = ClientInfomation_1.this.errorPopupShown;
                            if (errorPopupShown == true) {
                                int[][] states = new int[][]{
                                        new int[]{android.R.attr.state_checked},
                                        new int[]{},

                                };

                                int[] colors = new int[]{
                                        getResources().getColor(R.color.green),
                                        getResources().getColor(R.color.gray1),
                                };

                                ColorStateList colorStateList = new ColorStateList(states, colors);
                                CompoundButtonCompat.setButtonTintList(termsCheckBox, colorStateList);
                            }
                        } else {
                            boolean errorPopupShown = ClientInfomation_1.this.errorPopupShown;
                            if (errorPopupShown) {
                                termsCheckBox.setButtonTintList(ColorStateList.valueOf(
                                        getResources().getColor(R.color.secondary_red)
                                ));
                            }
                        }
                    }
                }
        );
        // Sets the process-wide default locale to es-MX, which makes the date listeners below
        // produce Spanish day and month names. formatTime pins Locale.US and the time parsers pin
        // Locale.ENGLISH, so their AM/PM markers are unaffected.
        Locale locale = new Locale("es", "MX");
        Locale.setDefault(locale);
        // Runs when a desired date is picked; the text it writes becomes the base for every later
        // picker limit.
        desiredDateListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                // monthOfYear is zero-based, so month index 2 and day 5 give "3/5/" followed by
                // the year. showAlternateDatePicker later parses this text with "MM/dd/yyyy".
                String dateInString = monthOfYear + 1 + "/" + dayOfMonth + "/" + year;
                desiredDate.setText(dateInString);

                // The Date(String) constructor parses this month/day/year form back into a Date
                // for formatting.
                Date date = new Date(dateInString);
                // Formatted with the default locale, es-MX by now, so the weekday is a Spanish
                // name that capitalize turns from e.g. "jueves 05, " into "Jueves 05, ".
                SimpleDateFormat formatter = new SimpleDateFormat("EEEE dd, ");
                String day = formatter.format(date);
                String day_capitalized = capitalize(day);
                // The month part ends with a comma, so the joined text reads day name, day, month
                // name and year, ready for the time range appended on submit.
                formatter = new SimpleDateFormat("MMMM yyyy,");
                String month = formatter.format(date);
                String month_capitalized = capitalize(month);
                primaryDateText = day_capitalized + month_capitalized;
            }
        };
        // Same formatting as desiredDateListener, written to the alternate date field and to
        // alternateDateText.
        alternateDateListener = new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                String dateInString = monthOfYear + 1 + "/" + dayOfMonth + "/" + year;
                alternateDate.setText(dateInString);

                Date date = new Date(dateInString);
                SimpleDateFormat formatter = new SimpleDateFormat("EEEE dd, ");
                String day = formatter.format(date);
                String day_capitalized = capitalize(day);
                formatter = new SimpleDateFormat("MMMM yyyy,");
                String month = formatter.format(date);
                String month_capitalized = capitalize(month);
                alternateDateText = day_capitalized + month_capitalized;

            }
        };

    }

    /**
     * Upper-cases only the first character and lower-cases the rest, so "mARZO" becomes "Marzo".
     * An empty string is returned as is, and a one-character string is just upper-cased.
     */
    private String capitalize(String str) {
        if (str.length() == 0) return str;
        if (str.length() == 1) return str.toUpperCase();
        return str.substring(0, 1).toUpperCase() + str.substring(1).toLowerCase();

    }

    /**
     * Paints all eight service boxes red, but only when none is checked and the validation popup
     * has been seen; every service listener calls it on uncheck.
     */
    public void tintUncheckedServices() {
        if (preventiveCheckBox.isChecked() == false && correctiveCheckBox.isChecked() == false
                && verificationCheckBox.isChecked() == false && tiresCheckBox.isChecked() == false
                && bodyShopCheckBox.isChecked() == false && brakesCheckBox.isChecked() == false
                && othersCheckBox.isChecked() == false && failureCheckBox.isChecked() == false) {
            if (errorPopupShown == true) {
                preventiveCheckBox.setButtonTintList(ColorStateList.valueOf(
                        getResources().getColor(R.color.secondary_red)
                ));
                correctiveCheckBox.setButtonTintList(ColorStateList.valueOf(
                        getResources().getColor(R.color.secondary_red)
                ));
                verificationCheckBox.setButtonTintList(ColorStateList.valueOf(
                        getResources().getColor(R.color.secondary_red)
                ));
                tiresCheckBox.setButtonTintList(ColorStateList.valueOf(
                        getResources().getColor(R.color.secondary_red)
                ));
                bodyShopCheckBox.setButtonTintList(ColorStateList.valueOf(
                        getResources().getColor(R.color.secondary_red)
                ));
                brakesCheckBox.setButtonTintList(ColorStateList.valueOf(
                        getResources().getColor(R.color.secondary_red)
                ));
                othersCheckBox.setButtonTintList(ColorStateList.valueOf(
                        getResources().getColor(R.color.secondary_red)
                ));
                failureCheckBox.setButtonTintList(ColorStateList.valueOf(
                        getResources().getColor(R.color.secondary_red)
                ));
            }
        }
    }

    /**
     * Adds a km unit to non-empty odometer text: "12,345" becomes "12,345 KM". Text already
     * holding "KM" has every "KM" removed and one re-added with no new space, so "12,345 KM" stays
     * "12,345 KM" on repeated calls.
     */
    public void toggleKmSuffix() {
        if (!odometerInput.getText().toString().isEmpty()) {
            if (odometerInput.getText().toString().contains("KM")) {
                String entry = odometerInput.getText().toString().replaceAll("KM", "");
                // setText fires the odometer watcher; its number parse fails once the suffix is
                // present, so the watcher keeps the suffixed text.
                odometerInput.setSelection(entry.length());
                odometerInput.setText(entry + "KM");
            } else {
                String entry = odometerInput.getText().toString();
                odometerInput.setSelection(entry.length());
                odometerInput.setText(entry + " KM");
            }
        }
    }

    /**
     * Gives all eight service boxes one shared state list, green when checked and gray when not,
     * after the first validation popup; every service listener calls it on check.
     */
    public void tintCheckedServices() {
        int[][] states;
        int[] colors;
        ColorStateList colorStateList;
        boolean errorPopupShown = this.errorPopupShown;
        if (errorPopupShown == true) {
            states = new int[][]{
                    new int[]{android.R.attr.state_checked},
                    new int[]{},

            };

            colors = new int[]{

                    getResources().getColor(R.color.green),
                    getResources().getColor(R.color.gray1),
            };

            colorStateList = new ColorStateList(states, colors);
            CompoundButtonCompat.setButtonTintList(preventiveCheckBox, colorStateList);
            CompoundButtonCompat.setButtonTintList(correctiveCheckBox, colorStateList);
            CompoundButtonCompat.setButtonTintList(verificationCheckBox, colorStateList);
            CompoundButtonCompat.setButtonTintList(tiresCheckBox, colorStateList);
            CompoundButtonCompat.setButtonTintList(bodyShopCheckBox, colorStateList);
            CompoundButtonCompat.setButtonTintList(brakesCheckBox, colorStateList);
            CompoundButtonCompat.setButtonTintList(othersCheckBox, colorStateList);
            CompoundButtonCompat.setButtonTintList(failureCheckBox, colorStateList);
        }
    }


    /**
     * Copies the text of fourteen fields into the *Value snapshots. Provider fields and the
     * description are not captured; code that needs them reads the views directly.
     */
    private void captureFieldValues() {
        odometerValue = odometerInput.getText().toString();
        desiredDateValue = desiredDate.getText().toString();
        afterDateValue = afterDate.getText().toString();
        beforeDateValue = beforeDate.getText().toString();
        alternateDateValue = alternateDate.getText().toString();
        alternateAfterDateValue = alternateAfterDate.getText().toString();
        alternateBeforeDateValue = alternateBeforeDate.getText().toString();
        emailValue = emailInput.getText().toString();
        email1Value = email1Input.getText().toString();
        telephoneValue = telephoneInput.getText().toString();
        telephone1Value = telephone1Input.getText().toString();
        deliveryAddressValue = deliveryAddressInput.getText().toString();
        pickUpAddressValue = pickUpAddressInput.getText().toString();
        postalCodeValue = postalCodeInput.getText().toString();
    }

    /**
     * Runs each time the activity becomes visible, so returning to the screen refetches the
     * contact details and can overwrite edited email and phone text.
     */
    @Override
    protected void onStart() {
        super.onStart();
        fetchContactInfo();

    }

    /**
     * Resolves every view field once; all later methods assume these references are set.
     */
    private void bindViews() {
        termsLink = findViewById(R.id.txt_see_termsandconditions);
        submitButton = (TextView) findViewById(R.id.fragment_feedback_btn_submit);
        odometerInput = findViewById(R.id.edi_odometer);
        desiredDate = findViewById(R.id.edi_desired_date);
        afterDate = findViewById(R.id.edi_after_date);
        beforeDate = findViewById(R.id.edi_before_date);
        alternateDate = findViewById(R.id.edi_alternate_date);
        alternateAfterDate = findViewById(R.id.edi_alternate_after_date);
        alternateBeforeDate = findViewById(R.id.edi_alternate_before_date);
        postalCodeInput = findViewById(R.id.edit_postal_code);
        emailInput = findViewById(R.id.edit_email);
        telephoneInput = findViewById(R.id.edit_telephone);
        email1Input = findViewById(R.id.edit_email_1);
        telephone1Input = findViewById(R.id.edit_telephone_1);
        preventiveCheckBox = findViewById(R.id.chk_preventive_service);
        correctiveCheckBox = findViewById(R.id.chk_corectivr_service);
        verificationCheckBox = findViewById(R.id.chk_verification);
        tiresCheckBox = findViewById(R.id.chk_tires);
        bodyShopCheckBox = findViewById(R.id.chk_bodyshopandpainting);
        brakesCheckBox = findViewById(R.id.chk_breaks);
        failureCheckBox = findViewById(R.id.chk_failure);
        othersCheckBox = findViewById(R.id.chk_others);
        termsCheckBox = findViewById(R.id.chk_tremsandcondition);
        deliveryAddressInput = findViewById(R.id.edit_delivery_address_txt);
        pickUpAddressInput = findViewById(R.id.edit_providers_address_txt);
        cancelButton = findViewById(R.id.fragment_cancle_btn);
        descriptionInput = findViewById(R.id.edi_description);
        providerNameInput = findViewById(R.id.edit_providers_name);
        providerPhoneInput = findViewById(R.id.edit_providers_phone);
        providerAddressInput = findViewById(R.id.edit_providers_address);
        backButton = (TextView) findViewById(R.id.txt_back);
    }

    /**
     * Dispatches all clicks by view id: submit validation, the six date and time pickers, the
     * terms popup, and the two exits.
     */
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.fragment_feedback_btn_submit:
                // Refreshes the snapshots first, since the checks below read them.
                captureFieldValues();
                String primaryDateAndTime = primaryDateText + afterTimeText + "-" + beforeTimeText;
                String alternateDateAndTime = alternateDateText + alternateAfterTimeText + "-" + alternateBeforeTimeText;
                String verificationService = Base64.encodeToString(getResources().getString(R.string.service_verifiation).getBytes(), Base64.NO_WRAP);
                String bodyRepaintingService = Base64.encodeToString(getResources().getString(R.string.service_bodywayandpaint).getBytes(), Base64.NO_WRAP);
                // First check: ten values, including all six date and time fields, must be
                // non-empty.
                if (odometerValue.isEmpty()
                        || desiredDateValue.isEmpty()
                        || afterDateValue.isEmpty()
                        || beforeDateValue.isEmpty()
                        || alternateDateValue.isEmpty()
                        || alternateBeforeDateValue.isEmpty()
                        || alternateAfterDateValue.isEmpty()
                        || emailValue.isEmpty()
                        || telephoneValue.isEmpty()
                        || postalCodeValue.isEmpty()
                ) {
                    // Paints every failing field red, then shows the popup whose dismissal
                    // switches on live feedback.
                    markInvalidFields();
                    showPopUpforValidations(v);
                } else if (preventiveCheckBox.isChecked() == false
                        && correctiveCheckBox.isChecked() == false
                        && verificationCheckBox.isChecked() == false
                        && tiresCheckBox.isChecked() == false
                        && bodyShopCheckBox.isChecked() == false
                        && brakesCheckBox.isChecked() == false
                        && othersCheckBox.isChecked() == false
                        && failureCheckBox.isChecked() == false) {
                    // Second check: at least one service must be checked, otherwise all eight
                    // boxes turn red.
                    preventiveCheckBox.setButtonTintList(ColorStateList.valueOf(
                            getColor(R.color.secondary_red)
                    ));
                    correctiveCheckBox.setButtonTintList(ColorStateList.valueOf(
                            getColor(R.color.secondary_red)
                    ));
                    verificationCheckBox.setButtonTintList(ColorStateList.valueOf(
                            getColor(R.color.secondary_red)
                    ));
                    tiresCheckBox.setButtonTintList(ColorStateList.valueOf(
                            getColor(R.color.secondary_red)
                    ));
                    bodyShopCheckBox.setButtonTintList(ColorStateList.valueOf(
                            getColor(R.color.secondary_red)
                    ));
                    brakesCheckBox.setButtonTintList(ColorStateList.valueOf(
                            getColor(R.color.secondary_red)
                    ));
                    othersCheckBox.setButtonTintList(ColorStateList.valueOf(
                            getColor(R.color.secondary_red)
                    ));
                    failureCheckBox.setButtonTintList(ColorStateList.valueOf(
                            getColor(R.color.secondary_red)
                    ));
                    showPopUpforValidations(v);
                    markInvalidFields();
                } else if (isValidEmail(emailInput.getText().toString()) == false) {
                    // The email and main phone checks use the android.util.Patterns expressions on
                    // the live text, not the snapshots.
                    markInvalidFields();
                    showPopUpforValidations(v);
                } else if (isValidPhone(telephoneInput.getText().toString()) == false) {
                    markInvalidFields();
                    showPopUpforValidations(v);
                } else if (providerPhoneInput.getText().toString().isEmpty()
                        && deliveryAddressValue.isEmpty() && pickUpAddressValue.isEmpty()) {
                    // No provider phone and no address: the optional second email and phone are
                    // checked only if given. With both addresses empty, every case that passes
                    // ends in submitAppointment.
                    if (email1Value.isEmpty() == false) {
                        if (isValidEmail(email1Input.getText().toString()) == false) {
                            markInvalidFields();
                            showPopUpforValidations(v);
                        } else if (telephone1Value.isEmpty() == false) {
                            // A second phone given with a second email must have the full 12
                            // characters, as in "123-456-7890".
                            if (telephone1Input.getText().toString().length() < 12) {
                                markInvalidFields();
                                showPopUpforValidations(v);

                            } else {
                                submitAppointment();
                            }
                        } else if (deliveryAddressValue.isEmpty() && pickUpAddressValue.isEmpty()) {
                            submitAppointment();
                        } else if (termsCheckBox.isChecked() == false) {
                            termsCheckBox.setButtonTintList(ColorStateList.valueOf(
                                    getColor(R.color.secondary_red)
                            ));
                            showPopUpforValidations(v);
                        } else {
                            submitAppointment();
                        }
                    } else if (telephone1Value.isEmpty() == false) {
                        // A second phone given without a second email passes on the Patterns.PHONE
                        // check alone, not the 12-character rule.
                        if (isValidPhone(telephone1Input.getText().toString()) == false) {
                            markInvalidFields();
                            showPopUpforValidations(v);
                        } else if (deliveryAddressValue.isEmpty() && pickUpAddressValue.isEmpty()) {
                            submitAppointment();
                        } else if (termsCheckBox.isChecked() == false) {
                            termsCheckBox.setButtonTintList(ColorStateList.valueOf(
                                    getColor(R.color.secondary_red)
                            ));
                            showPopUpforValidations(v);
                        } else {
                            submitAppointment();
                        }
                    } else {
                        submitAppointment();
                    }
                } else if (providerPhoneInput.getText().toString().isEmpty() == false) {
                    // With a provider phone, the provider phone and the second phone must both
                    // have 12 characters and the second email must be valid, so the optional
                    // contact becomes required on this path.
                    if (providerPhoneInput.getText().toString().length() < 12) {
                        markInvalidFields();
                        showPopUpforValidations(v);
                    } else if (telephone1Input.getText().toString().length() < 12) {
                        markInvalidFields();
                        showPopUpforValidations(v);
                    } else if (isValidEmail(email1Input.getText().toString()) == false) {
                        markInvalidFields();
                        showPopUpforValidations(v);
                    } else if (termsCheckBox.isChecked() == false) {
                        // An unchecked terms box blocks submission here only when an address was
                        // entered.
                        if (deliveryAddressValue.isEmpty() && pickUpAddressValue.isEmpty()) {
                            submitAppointment();
                        } else {
                            termsCheckBox.setButtonTintList(ColorStateList.valueOf(
                                    getColor(R.color.secondary_red)
                            ));
                            showPopUpforValidations(v);
                        }
                    } else {
                        submitAppointment();
                    }

                } else if (deliveryAddressValue.isEmpty() && pickUpAddressValue.isEmpty()) {

                    submitAppointment();
                } else if (termsCheckBox.isChecked() == false) {
                    // Reached with no provider phone and at least one address filled, so the terms
                    // box alone decides between the red tint with popup and the later submit
                    // branches.
                    termsCheckBox.setButtonTintList(ColorStateList.valueOf(
                            getColor(R.color.secondary_red)
                    ));
                    showPopUpforValidations(v);
                } else if (providerPhoneInput.getText().toString().isEmpty() == false) {
                    if (providerPhoneInput.getText().toString().length() < 12) {
                        markInvalidFields();
                        showPopUpforValidations(v);
                    } else {
                        submitAppointment();
                    }

                } else {
                    submitAppointment();
                }

                break;
            case R.id.edi_desired_date:

                // The desired date is the first link of the chain and opens without any
                // precondition.
                showDesiredDatePicker();
                break;
            case R.id.edi_alternate_date:
                // Each later field opens its picker only when the field before it has text: the
                // alternate date needs the primary end time, the start time needs the desired
                // date, and so on. Otherwise the view is made non-clickable and nothing opens.
                if (beforeDate.getText().toString().isEmpty()) {
                    alternateDate.setClickable(false);
                } else {
                    alternateDate.setClickable(true);
                    showAlternateDatePicker();
                }
                break;
            case R.id.edi_after_date:
                if (desiredDate.getText().toString().isEmpty()) {
                    afterDate.setClickable(false);
                } else {
                    afterDate.setClickable(true);
                    // Only the start-time flag is left true; it selects the start-time branch in
                    // showTimePicker and the field that onTimeSet writes.
                    afterTimePending = true;
                    beforeTimePending = false;
                    alternateBeforeTimePending = false;
                    alternateAfterTimePending = false;
                    showTimePicker();
                }
                break;
            case R.id.edi_alternate_after_date:
                if (alternateDate.getText().toString().isEmpty()) {
                    alternateAfterDate.setClickable(false);
                } else {
                    alternateAfterDate.setClickable(true);
                    alternateAfterTimePending = true;
                    alternateBeforeTimePending = false;
                    beforeTimePending = false;
                    afterTimePending = false;
                    showTimePicker();
                }
                break;
            case R.id.edi_alternate_before_date:
                if (alternateAfterDate.getText().toString().isEmpty()) {
                    alternateBeforeDate.setClickable(false);
                } else {
                    alternateBeforeDate.setClickable(true);
                    alternateBeforeTimePending = true;
                    alternateAfterTimePending = false;
                    beforeTimePending = false;
                    afterTimePending = false;
                    showTimePicker();
                }
                break;
            case R.id.edi_before_date:
                if (afterDate.getText().toString().isEmpty()) {
                    beforeDate.setClickable(false);
                } else {
                    beforeDate.setClickable(true);
                    beforeTimePending = true;
                    afterTimePending = false;
                    alternateBeforeTimePending = false;
                    alternateAfterTimePending = false;
                    showTimePicker();
                }
                break;
            case R.id.txt_see_termsandconditions:
                showPopUpforTermsandConditions(v);
                break;
            case R.id.fragment_cancle_btn:
                // Cancel and the back text both leave the screen the same way as the system back
                // key.
                onBackPressed();
                break;
            case R.id.txt_back:
                onBackPressed();
                break;
            default:
                break;
        }


    }

    /**
     * Builds a 12-hour TimePickerDialog whose start value and min/max window depend on the pending
     * flag. Start times are limited to 8:00–16:59; end times start one minute after the matching
     * start and may run to 17:00.
     */
    @SuppressLint("WrongConstant")
    private void showTimePicker() {
        Calendar calendar = Calendar.getInstance();
        pickerHour = calendar.get(Calendar.HOUR_OF_DAY);
        pickerMinute = calendar.get(Calendar.MINUTE);

        timePicker = TimePickerDialog.newInstance(ClientInfomation_1.this, pickerHour, pickerMinute, false);
        // dismissOnPause closes the dialog when the activity pauses instead of keeping it across
        // the pause.
        timePicker.dismissOnPause(true);
        timePicker.setAccentColor(getResources().getColor(R.color.green));
        timePicker.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {

            }
        });
        // Start time for the primary slot. Reopening it over an existing value wipes the end time
        // and the whole alternate slot, since their bounds came from the old value; this happens
        // on open, even if the dialog is then cancelled.
        if (afterTimePending) {
            if (!afterDate.getText().toString().isEmpty()) {
                alternateBeforeDate.setText("");
                alternateAfterDate.setText("");
                alternateDate.setText("");
                beforeDate.setText("");
            }
            // Start times open at 8:00 and may not go past 16:59, leaving at least one minute
            // before the 17:00 end-time limit.
            timePicker.setInitialSelection(8, 0);
            timePicker.setMinTime(8, 0, 0);
            timePicker.setMaxTime(16, 59, 0);
        } else if (beforeTimePending) {
            String oncallTime = beforeDate.getText().toString();
            // No end time yet: the bound is selectedTime24h, the start just picked, plus one
            // minute, e.g. "09:59" gives 10:00 and "09:30" gives 9:31.
            if (beforeDate.getText().toString().isEmpty()) {
                String text = selectedTime24h;
                String hrSubString;
                int hr, mn;
                String mnSubString;
                hrSubString = text.substring(0, text.indexOf(":"));
                hr = Integer.parseInt(hrSubString);
                mnSubString = text.substring(text.indexOf(":") + 1);
                mnSubString.trim();
                mn = Integer.parseInt(mnSubString);
                if (mn == 59) {
                    hr = hr + 1;
                    mn = 0;
                } else {
                    mn = mn + 1;
                }
                timePicker.setInitialSelection(hr, mn);
                timePicker.setMinTime(hr, mn, 0);
                timePicker.setMaxTime(17, 0, 0);

            } else {
                String text;
                String didFocus;
                String hrSubString;
                int hr, mn;
                String mnSubString;
                // Re-picking the primary end time invalidates the alternate slot, whose date limit
                // depends on it, so its three fields are cleared.
                alternateBeforeDate.setText("");
                alternateAfterDate.setText("");
                alternateDate.setText("");
                didFocus = afterDate.getText().toString();
                // afterDate text looks like " 9:30 PM". After the marker and spaces are removed,
                // "9:30" is left, so the hour is read on the 12-hour clock and moved to 24-hour for PM.
                if (didFocus.contains("AM")) {
                    text = (didFocus.replace("AM", ""));
                    text = removeSpaces(text);
                } else {
                    text = (didFocus.replace("PM", ""));
                    text = removeSpaces(text);
                }
                hrSubString = text.substring(0, text.indexOf(":"));
                hr = Integer.parseInt(hrSubString);
                // PM hours other than 12 gain 12 to reach 24-hour form, e.g. 3 PM becomes 15 while
                // 12 PM stays 12.
                if (didFocus.contains("PM") && hr != 12) {
                    hr = hr + 12;
                }
                mnSubString = text.substring(text.indexOf(":") + 1);
                mnSubString.trim();
                mn = Integer.parseInt(mnSubString);
                // Minute rollover adds one hour, so a start of 4:59 PM gives an end bound of
                // 17:00, the latest allowed.
                if (mn == 59) {
                    hr = hr + 1;
                    mn = 0;
                } else {
                    mn = mn + 1;
                }
                timePicker.setInitialSelection(hr, mn);
                timePicker.setMinTime(hr, mn, 0);
                timePicker.setMaxTime(17, 0, 0);
            }
        }

        // A separate if-chain for the alternate slot. Each time-field click leaves only one flag
        // true, so only one branch across the two chains runs.
        if (alternateAfterTimePending) {
            if (!alternateAfterDate.getText().toString().isEmpty()) {
                alternateBeforeDate.setText("");
            }
            String substringAfter;
            String formattedtext;
            String beforeTimeText_24 = beforeTimeText;
            // beforeTimeText has no leading space, so this pattern has none; LocalTime then yields
            // 24-hour text, e.g. "4:30 PM" becomes "16:30".
            DateTimeFormatter dtf = DateTimeFormatter.ofPattern("h:mm a", Locale.ENGLISH);
            DateTimeFormatter dtf2 = DateTimeFormatter.ofPattern("HH:mm");
            LocalTime time = LocalTime.parse(beforeTimeText_24, dtf);
            formattedtext = time.format(dtf2);
            System.out.println(time.format(dtf2));
            if (formattedtext.contains("AM")) {
                substringAfter = (formattedtext.replace("AM", ""));
                substringAfter = removeSpaces(substringAfter);
            } else {
                substringAfter = (formattedtext.replace("PM", ""));
                substringAfter = removeSpaces(substringAfter);
            }
            // When the primary end time contains "17" or "16:30", the alternate start gets the
            // full 8:00–16:59 window. contains is a substring test, so any time text holding "17"
            // also takes this branch.
            if (substringAfter.contains("17") || substringAfter.contains("16:30")) {
                timePicker.setInitialSelection(8, 0);
                timePicker.setMinTime(8, 0, 0);
                timePicker.setMaxTime(16, 59, 0);
            } else {
                String hrSubString;
                int hr = 0;
                int mn = 0;
                String mnSubString;
                // Otherwise the bound is one minute after the primary end time, e.g. 14:00 gives
                // 14:01.
                hrSubString = substringAfter.substring(0, substringAfter.indexOf(":"));
                hr = Integer.parseInt(hrSubString);
                mnSubString = substringAfter.substring(substringAfter.indexOf(":") + 1);
                mnSubString.trim();
                mn = Integer.parseInt(mnSubString);
                if (mn == 59) {
                    hr = hr + 1;
                    mn = 0;
                } else {
                    mn = mn + 1;
                }
                // That later bound applies only when the alternate date text equals the desired
                // date text; on another day the full window is offered.
                if (desiredDate.getText().toString().equalsIgnoreCase(alternateDate.getText().toString())) {
                    timePicker.setInitialSelection(hr, mn);
                    timePicker.setMinTime(hr, mn, 0);
                    timePicker.setMaxTime(16, 59, 0);
                } else {
                    timePicker.setInitialSelection(8, 0);
                    timePicker.setMinTime(8, 0, 0);
                    timePicker.setMaxTime(16, 59, 0);
                }
            }
        } else if (alternateBeforeTimePending) {
            String oncallTime = alternateBeforeDate.getText().toString();
            String substringAfter;
            String didFocus;
            int hr = 0;
            int mn = 0;
            String mnSubString;
            // No alternate end yet: bounded by selectedTime24h, the alternate start just picked,
            // plus one minute.
            if (alternateBeforeDate.getText().toString().isEmpty()) {
                String text = selectedTime24h;
                String hrSubString;
                hrSubString = text.substring(0, text.indexOf(":"));
                hr = Integer.parseInt(hrSubString);
                mnSubString = text.substring(text.indexOf(":") + 1);
                mnSubString.trim();
                mn = Integer.parseInt(mnSubString);
                if (mn == 59) {
                    hr = hr + 1;
                    mn = 0;
                } else {
                    mn = mn + 1;
                }
                timePicker.setInitialSelection(hr, mn);
                timePicker.setMinTime(hr, mn, 0);
                timePicker.setMaxTime(17, 0, 0);

            } else {
                // Re-pick: the bound is parsed from the alternate start field with the same
                // AM/PM-to-24-hour conversion as the primary end time. Unlike the primary re-pick,
                // nothing else is cleared.
                didFocus = alternateAfterDate.getText().toString();
                String hrSubString;
                if (didFocus.contains("AM")) {
                    substringAfter = (didFocus.replace("AM", ""));
                    substringAfter = removeSpaces(substringAfter);
                } else {
                    substringAfter = (didFocus.replace("PM", ""));
                    substringAfter = removeSpaces(substringAfter);
                }
                hrSubString = substringAfter.substring(0, substringAfter.indexOf(":"));
                hr = Integer.parseInt(hrSubString);
                if (didFocus.contains("PM") && hr != 12) {
                    hr = hr + 12;
                }
                mnSubString = substringAfter.substring(substringAfter.indexOf(":") + 1);
                mnSubString.trim();
                mn = Integer.parseInt(mnSubString);
                if (mn == 59) {
                    hr = hr + 1;
                    mn = 0;
                } else {
                    mn = mn + 1;
                }
                timePicker.setInitialSelection(hr, mn);
                timePicker.setMinTime(hr, mn, 0);
                timePicker.setMaxTime(17, 0, 0);
            }

        }


        // Shown through the framework FragmentManager under a fixed tag.
        timePicker.show(getFragmentManager(), "TimePickerDialog");
    }

    /**
     * Drops only the ' ' character and keeps every other character, so " 9:30 " becomes "9:30"
     * while tabs would stay.
     */
    public String removeSpaces(String str) {

        String without = "";

        for (int i = 0; i < str.length(); i++) {

            char ch = str.charAt(i);
            if (ch != ' ') {
                without = without + ch;
            }

        }

        return without;
    }

    /**
     * Opens the alternate date picker with today preselected. The earliest date is the desired
     * date, or the day after when the primary end time is late; weekends and the listed holidays
     * are disabled.
     */
    private void showAlternateDatePicker() {
        Calendar now = Calendar.getInstance();
        now.add(Calendar.DATE, 0);
        int year = now.get(Calendar.YEAR);
        int month = now.get(Calendar.MONTH);
        int day = now.get(Calendar.DAY_OF_MONTH);
        //Holiday list
        String holidays[] = {"01-01-2020", "03-02-2020", "16-03-2020",
                "09-04-2020", "10-04-2020", "16-09-2020"
                , "02-11-2020", "16-11-2020", "25-12-2020", "01-01-2021"
                , "01-02-2021", "15-03-2021", "02-04-2021", "16-09-2021"
                , "15-11-2021"};



        // The dialog reports the pick to alternateDateListener, which fills the field and
        // alternateDateText.
        datePicker = DatePickerDialog.newInstance(alternateDateListener, year, month, day);
        datePicker.dismissOnPause(true);
        datePicker.setAccentColor(getResources().getColor(R.color.green));
        datePicker.showYearPickerFirst(false);

        // A new alternate date invalidates its times, so both are cleared when the picker opens
        // over an existing date, even if it is then cancelled.
        if (!alternateDate.getText().toString().isEmpty()) {
            alternateAfterDate.setText("");
            alternateBeforeDate.setText("");


        }
        String oncallTime = beforeDate.getText().toString();
        // The leading space matches the " " that onTimeSet puts before the time in beforeDate.
        // onClick opens this picker only when beforeDate has text, so the parse always has input.
        DateTimeFormatter dtf = DateTimeFormatter.ofPattern(" h:mm a", Locale.ENGLISH);
        DateTimeFormatter dtf2 = DateTimeFormatter.ofPattern("HH:mm");
        LocalTime time = LocalTime.parse(oncallTime, dtf);
        String formattedtext = time.format(dtf2);
        String substringAfter;
        System.out.println(time.format(dtf2));
        if (formattedtext.contains("AM")) {
            substringAfter = (formattedtext.replace("AM", ""));
            substringAfter = removeSpaces(substringAfter);
        } else {
            substringAfter = (formattedtext.replace("PM", ""));
            substringAfter = removeSpaces(substringAfter);
        }


        // If the primary end time contains "17" or "16:59", the alternate date may start only the
        // day after the desired date; otherwise the desired date itself is the earliest allowed.
        if (substringAfter.contains("17") || substringAfter.contains("16:59")) {
            String getDesiredDateValue = desiredDate.getText().toString();

            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
            Date date_1 = null;

            try {
                // Parses the M/d/yyyy text written by desiredDateListener; SimpleDateFormat
                // accepts a single-digit month and day for MM and dd.
                date_1 = sdf.parse(desiredDate.getText().toString());
                System.out.println(date_1);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            Calendar calendar_1 = Calendar.getInstance();
            calendar_1.setTime(date_1);
            Calendar disableBeforeDate_2 = (Calendar) calendar_1.clone();
            // Adds one day to the desired date, e.g. a Tuesday gives Wednesday as the first
            // allowed alternate date.
            disableBeforeDate_2.add(Calendar.DATE, 1);
            datePicker.setMinDate(disableBeforeDate_2);

        } else {
            String getDesiredDateValue = desiredDate.getText().toString();

            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy");
            Date date_1 = null;

            try {
                date_1 = sdf.parse(desiredDate.getText().toString());
                System.out.println(date_1);
            } catch (ParseException e) {
                e.printStackTrace();
            }

            Calendar calendar_1 = Calendar.getInstance();
            calendar_1.setTime(date_1);
            Calendar disableBeforeDate = (Calendar) calendar_1.clone();

            disableBeforeDate.add(Calendar.DATE, 0);
            datePicker.setMinDate(disableBeforeDate);

        }

        // selectableDates ends up holding the dates to disable, not to allow: the weekends built
        // below and the parsed holiday strings.
        List<Calendar> selectableDates = new ArrayList<>();
        List<Calendar> selectNextWeeks = new ArrayList<>();

        // Runs year + 3000 times, one week per pass, since i steps by 7 up to (year + 3000) * 7;
        // each pass adds two Calendar objects.
        for (int i = 0; i < (year + 3000) * 7; i += 7) {
            Calendar selectableDatesMax = Calendar.getInstance();
            // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday). 8 - dow + i lands on a Sunday and
            // 7 - dow + i on the Saturday before it. On a Wednesday (4), the first pass adds 4 and
            // 3 days; on a Saturday, the first Saturday is today.
            selectableDatesMax.add(Calendar.DAY_OF_YEAR, 1 - selectableDatesMax.get(Calendar.DAY_OF_WEEK) + 7 + i);
            Calendar selectableDatesMin = Calendar.getInstance();
            selectableDatesMin.add(Calendar.DAY_OF_YEAR, 7 - selectableDatesMin.get(Calendar.DAY_OF_WEEK) + i);

            selectNextWeeks.add(selectableDatesMin);
            selectNextWeeks.add(selectableDatesMax);
        }
        selectableDates.addAll(Arrays.asList(
                selectNextWeeks
                        .toArray(new Calendar[selectNextWeeks.size()])
        ));
        Date holidaysListDate_1 = null;
        SimpleDateFormat sdfFormat =
                new SimpleDateFormat("dd-MM-yyyy");
        // Each dd-MM-yyyy string becomes a Calendar at midnight of that day in the default time
        // zone and joins the disabled list.
        for (int i = 0; i < holidays.length; i++) {
            try {
                holidaysListDate_1 = sdfFormat.parse(holidays[i]);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            Calendar calendarHld_1 = toCalendar(holidaysListDate_1);
            System.out.println(calendarHld_1.getTime());
            selectableDates.add(calendarHld_1);
        }

        selectableDates.addAll(Arrays.asList(
                selectNextWeeks
                        .toArray(new Calendar[selectNextWeeks.size()])
        ));

        Calendar[] arr = selectableDates.toArray(new Calendar[0]);

        // setDisabledDays makes every weekend and holiday in the array unselectable in the dialog.
        datePicker.setDisabledDays(arr);
        datePicker.setOnCancelListener(new DialogInterface.OnCancelListener() {


            @Override
            public void onCancel(DialogInterface dialog) {


            }
        });


        datePicker.show(getFragmentManager(), "DatePickerDialog");

    }

    /**
     * Opens the first picker in the chain with today preselected. The earliest date is three days
     * ahead, with weekends and the listed holidays disabled.
     */
    private void showDesiredDatePicker() {

        Calendar now = Calendar.getInstance();
        now.add(Calendar.DATE, 0);
        int year = now.get(Calendar.YEAR);
        int month = now.get(Calendar.MONTH);
        int day = now.get(Calendar.DAY_OF_MONTH);

        //Holiday list
        String holidays[] = {"01-01-2020", "03-02-2020", "16-03-2020"
                , "09-04-2020", "10-04-2020", "16-09-2020"
                , "02-11-2020", "16-11-2020", "25-12-2020", "01-01-2021"
                , "01-02-2021", "15-03-2021", "02-04-2021", "16-09-2021"
                , "15-11-2021"};

        datePicker = DatePickerDialog.newInstance(desiredDateListener, year, month, day);
        datePicker.dismissOnPause(true);
        datePicker.setAccentColor(getResources().getColor(R.color.green));
        datePicker.showYearPickerFirst(false);

        // A new desired date invalidates everything after it, so all five later fields are cleared
        // when the picker opens over an existing date.
        if(!desiredDate.getText().toString().isEmpty()){
            alternateDate.setText("");
            afterDate.setText("");
            beforeDate.setText("");
            alternateAfterDate.setText("");
            alternateBeforeDate.setText("");



        }

        // The earliest selectable day is three days after today, e.g. opened on a Monday the first
        // candidate is Thursday; weekends and holidays are disabled on top of that.
        int noOfDaysToBeDisabled = 3;

        Calendar disableBeforeDate = (Calendar) Calendar.getInstance().clone();
        disableBeforeDate.add(Calendar.DATE, noOfDaysToBeDisabled);

        datePicker.setMinDate(disableBeforeDate);
        List<Calendar> selectableDates = new ArrayList<>();
        List<Calendar> selectNextWeeks = new ArrayList<>();

        // Same weekend generation as in showAlternateDatePicker: the Saturday and Sunday of each
        // week from now on.
        for (int i = 0; i < (year + 3000) * 7; i += 7) {


            Calendar selectableDatesMax = Calendar.getInstance();
            selectableDatesMax.add(Calendar.DAY_OF_YEAR, 1 - selectableDatesMax.get(Calendar.DAY_OF_WEEK) + 7 + i);
            Calendar selectableDatesMin = Calendar.getInstance();
            selectableDatesMin.add(Calendar.DAY_OF_YEAR, 7 - selectableDatesMin.get(Calendar.DAY_OF_WEEK) + i);

            selectNextWeeks.add(selectableDatesMin);
            selectNextWeeks.add(selectableDatesMax);
        }

        selectableDates.addAll(Arrays.asList(
                selectNextWeeks
                        .toArray(new Calendar[selectNextWeeks.size()])
        ));
        Date holidaysListDate_1 = null;
        SimpleDateFormat sdfFormat =
                new SimpleDateFormat("dd-MM-yyyy");
        for (int i = 0; i < holidays.length; i++) {
            try {


                holidaysListDate_1 = sdfFormat.parse(holidays[i]);
            } catch (ParseException e) {
                e.printStackTrace();
            }
            Calendar calendarHld_1 = toCalendar(holidaysListDate_1);
            System.out.println(calendarHld_1.getTime());
            selectableDates.add(calendarHld_1);

        }
        selectableDates.addAll(Arrays.asList(
                selectNextWeeks
                        .toArray(new Calendar[selectNextWeeks.size()])
        ));

        Calendar[] arr = selectableDates.toArray(new Calendar[0]);

        datePicker.setDisabledDays(arr);

        datePicker.setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
            }
        });

        datePicker.show(getFragmentManager(), "DatePickerDialog");

    }

    /**
     * Wraps a Date in a Calendar in the default time zone, as setDisabledDays needs Calendar
     * values.
     */
    private Calendar toCalendar(Date date_1) {
        Calendar cal = null;
        cal = Calendar.getInstance();
        cal.setTime(date_1);
        return cal;
    }

    /**
     * Only paints red; it never restores defaults, which the watchers do as soon as a flagged
     * field gets text. It refreshes the snapshots first so its checks match the current text.
     */
    private void markInvalidFields() {
        captureFieldValues();
        if (odometerValue.isEmpty()) {
            odometerInput.setBackground(getResources().getDrawable(R.drawable.boarder_mxappoinment));
        }
        if (desiredDateValue.isEmpty()) {
            desiredDate.setBackground(getResources().getDrawable(R.drawable.boarder_mxappoinment));
        }
        if (afterDateValue.isEmpty()) {
            afterDate.setBackground(getResources().getDrawable(R.drawable.boarder_mxappoinment));
        }
        if (beforeDateValue.isEmpty()) {
            beforeDate.setBackground(getResources().getDrawable(R.drawable.boarder_mxappoinment));
        }
        if (alternateDateValue.isEmpty()) {
            alternateDate.setBackground(getResources().getDrawable(R.drawable.boarder_mxappoinment));
        }
        if (alternateAfterDateValue.isEmpty()) {
            alternateAfterDate.setBackground(getResources().getDrawable(R.drawable.boarder_mxappoinment));
        }
        if (alternateBeforeDateValue.isEmpty()) {
            alternateBeforeDate.setBackground(getResources().getDrawable(R.drawable.boarder_mxappoinment));
        }
        if (emailValue.isEmpty() || isValidEmail(emailInput.getText().toString()) == false) {
            emailInput.setBackground(getResources().getDrawable(R.drawable.boarder_mxappoinment));
        }
        // The main phone is flagged when empty, and the next check also flags anything shorter
        // than the 12 characters of a full "123-456-7890" form.
        if (telephoneValue.isEmpty()) {
            telephoneInput.setBackground(getResources().getDrawable(R.drawable.boarder_mxappoinment));
        }
        if (telephoneValue.length() < 12) {
            telephoneInput.setBackground(getResources().getDrawable(R.drawable.boarder_mxappoinment));
        }
        // The provider phone, second phone and second email are flagged only when something was
        // entered.
        if (providerPhoneInput.getText().toString().isEmpty() == false) {

            if (providerPhoneInput.getText().toString().length() < 12) {
                providerPhoneInput.setBackground(getResources().getDrawable(R.drawable.boarder_mxappoinment));
            }

        }
        if (telephone1Input.getText().toString().isEmpty() == false) {


            if (telephone1Value.length() < 12) {
                telephone1Input.setBackground(getResources().getDrawable(R.drawable.boarder_mxappoinment));
            }

        }
        if (email1Input.getText().toString().isEmpty() == false) {

            if (isValidEmail(email1Input.getText().toString()) == false) {

                email1Input.setBackground(getResources().getDrawable(R.drawable.boarder_mxappoinment));
            }

        }
        if (postalCodeValue.isEmpty()) {
            postalCodeInput.setBackground(getResources().getDrawable(R.drawable.boarder_mxappoinment));
        }
        // The terms box is flagged only when an address is present, matching when onClick requires
        // it.
        if (!deliveryAddressValue.equalsIgnoreCase("")
                || !pickUpAddressValue.equalsIgnoreCase("")) {
            if (termsCheckBox.isChecked() == false) {

                termsCheckBox.setButtonTintList(ColorStateList.valueOf(
                        getColor(R.color.secondary_red)
                ));
            }
        }

        // No service checked turns all eight boxes red at once.
        if (preventiveCheckBox.isChecked() == false
                && correctiveCheckBox.isChecked() == false
                && verificationCheckBox.isChecked() == false
                && tiresCheckBox.isChecked() == false
                && bodyShopCheckBox.isChecked() == false
                && brakesCheckBox.isChecked() == false
                && othersCheckBox.isChecked() == false
                && failureCheckBox.isChecked() == false) {
            preventiveCheckBox.setButtonTintList(ColorStateList.valueOf(
                    getColor(R.color.secondary_red)
            ));
            correctiveCheckBox.setButtonTintList(ColorStateList.valueOf(
                    getColor(R.color.secondary_red)
            ));
            verificationCheckBox.setButtonTintList(ColorStateList.valueOf(
                    getColor(R.color.secondary_red)
            ));
            tiresCheckBox.setButtonTintList(ColorStateList.valueOf(
                    getColor(R.color.secondary_red)
            ));
            bodyShopCheckBox.setButtonTintList(ColorStateList.valueOf(
                    getColor(R.color.secondary_red)
            ));
            brakesCheckBox.setButtonTintList(ColorStateList.valueOf(
                    getColor(R.color.secondary_red)
            ));
            othersCheckBox.setButtonTintList(ColorStateList.valueOf(
                    getColor(R.color.secondary_red)
            ));
            failureCheckBox.setButtonTintList(ColorStateList.valueOf(
                    getColor(R.color.secondary_red)
            ));
        }
    }

    /**
     * Patterns.PHONE accepts digits with separators such as hyphens, so formatted text like
     * "123-456-7890" matches.
     */
    private boolean isValidPhone(String number_1) {

        return android.util.Patterns.PHONE.matcher(number_1).matches();
    }

    /**
     * Uses the Android Patterns.EMAIL_ADDRESS expression; an empty string does not match.
     */
    private boolean isValidEmail(String emailInput) {
        return android.util.Patterns.EMAIL_ADDRESS.matcher(emailInput).matches();
    }

    /**
     * Confirms a successful booking. The dialog cannot be cancelled, so the cross or the button is
     * the only exit, and both clear the form before dismissing.
     */
    public void showSuccessDialog() {

        Dialog dialog = new Dialog(this, android.R.style.Theme_Material_Light_Dialog_Alert);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_popup_submit);
        dialog.setCancelable(false);
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.rounded_boarder);
        ImageView close = (ImageView) dialog.findViewById(R.id.cross_icon);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearForm();
                dialog.dismiss();

            }
        });
        Button confirmButton = (Button) dialog.findViewById(R.id.btn_submitmsg);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearForm();
                dialog.dismiss();

            }
        });
        dialog.show();

    }

    /**
     * errorPopupShown is reset first, so the empty-text callbacks fired by the setText calls below
     * leave borders at default instead of painting them red.
     */
    private void clearForm() {
        errorPopupShown = false;
        postalCodeInput.setText("");
        pickUpAddressInput.setText("");
        afterDate.setText("");
        alternateDate.setText("");
        emailInput.setText("");
        telephone1Input.setText("");
        email1Input.setText("");
        telephoneInput.setText("");
        odometerInput.setText("");
        alternateBeforeDate.setText("");
        alternateAfterDate.setText("");
        beforeDate.setText("");
        desiredDate.setText("");
        descriptionInput.setText("");
        deliveryAddressInput.setText("");
        providerNameInput.setText("");
        providerPhoneInput.setText("");
        providerAddressInput.setText("");
        // Unchecking fires the checkbox listeners; with the flag already false they change no
        // tints.
        termsCheckBox.setChecked(false);
        failureCheckBox.setChecked(false);
        othersCheckBox.setChecked(false);
        brakesCheckBox.setChecked(false);
        bodyShopCheckBox.setChecked(false);
        tiresCheckBox.setChecked(false);
        verificationCheckBox.setChecked(false);
        correctiveCheckBox.setChecked(false);
        preventiveCheckBox.setChecked(false);
        postalCodeInput.setBackground(getResources().getDrawable(R.drawable.boarder_mxappoinment_default));
        pickUpAddressInput.setBackground(getResources().getDrawable(R.drawable.boarder_mxappoinment_default));
        afterDate.setBackground(getResources().getDrawable(R.drawable.boarder_mxappoinment_default));
        alternateDate.setBackground(getResources().getDrawable(R.drawable.boarder_mxappoinment_default));
        emailInput.setBackground(getResources().getDrawable(R.drawable.boarder_mxappoinment_default));
        email1Input.setBackground(getResources().getDrawable(R.drawable.boarder_mxappoinment_default));
        telephone1Input.setBackground(getResources().getDrawable(R.drawable.boarder_mxappoinment_default));
        telephoneInput.setBackground(getResources().getDrawable(R.drawable.boarder_mxappoinment_default));
        odometerInput.setBackground(getResources().getDrawable(R.drawable.boarder_mxappoinment_default));
        alternateBeforeDate.setBackground(getResources().getDrawable(R.drawable.boarder_mxappoinment_default));
        alternateAfterDate.setBackground(getResources().getDrawable(R.drawable.boarder_mxappoinment_default));
        beforeDate.setBackground(getResources().getDrawable(R.drawable.boarder_mxappoinment_default));
        desiredDate.setBackground(getResources().getDrawable(R.drawable.boarder_mxappoinment_default));
        deliveryAddressInput.setBackground(getResources().getDrawable(R.drawable.boarder_mxappoinment_default));
        desiredDate.setBackground(getResources().getDrawable(R.drawable.boarder_mxappoinment_default));
        providerNameInput.setBackground(getResources().getDrawable(R.drawable.boarder_mxappoinment_default));
        providerPhoneInput.setBackground(getResources().getDrawable(R.drawable.boarder_mxappoinment_default));

        // Ends the screen once the form is reset.
        onBackPressed();
    }

    //Error message alert
    public void showPopUpforValidations(View view) {
        // Shows the validation popup without a cancel option. Both of its controls set
        // errorPopupShown before dismissing, which switches on live red and green feedback in the
        // watchers. The view argument is not read.
        Dialog dialog = new Dialog(this, android.R.style.Theme_Material_Light_Dialog_Alert);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_popup_validation);
        dialog.setCancelable(false);
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.rounded_boarder);
        Button button = (Button) dialog.findViewById(R.id.btn_errorpopup);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                errorPopupShown = true;
                dialog.dismiss();
            }
        });
        ImageView close = (ImageView) dialog.findViewById(R.id.cross_icon);

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                errorPopupShown = true;
                dialog.dismiss();
            }
        });
        dialog.show();

    }

    //Terms and Conditions Alert
    public void showPopUpforTermsandConditions(View view) {
        // Shows the terms text in a non-cancelable dialog closed by its button or cross. Nothing
        // here checks the terms box; the user does that separately.
        Dialog dialog = new Dialog(this, android.R.style.Theme_Material_Light_Dialog_Alert);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_popup_dialog);
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.rounded_boarder);
        dialog.setCancelable(false);
        TextView button = (TextView) dialog.findViewById(R.id.btn_popup);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        ImageView crossIcon = (ImageView) dialog.findViewById(R.id.cross);
        crossIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();

    }

    /**
     * Loads saved contact data for the unit behind a progress dialog and prefills email and phone.
     * It runs from onStart and again from onTouchIdSuccess.
     */
    private void fetchContactInfo() {
        RequestHelper requestHelper = new RequestHelper("book_appointment_contact_info");
        // Shown before the request; each of the three callbacks below dismisses it.
        ProgressDialogHelper.getInstance().show(this);
        try {
            requestHelper.requestJsonObject(
                    1,
                    "https://api.appointments.example/v2.0/service/data/location/requestForDetails",
                    buildContactRequest(),
                    buildAuthHeaders(),
                    new ResponseCallback() {
                        @Override
                        public void onSuccess(String response) {
                            try {
                                Log.d("XXXXXXXXX", response);
                                ProgressDialogHelper.getInstance().dismiss();
                                JSONObject jsonObject = new JSONObject(response);
                                // getString throws JSONException for a missing key, which is
                                // caught below. A literal "null" string or an empty first name
                                // skips prefilling entirely.
                                if (jsonObject.getString("firstName") != null &&
                                        !jsonObject.getString("firstName").equals("null")
                                        && !jsonObject.getString("firstName").isEmpty()) {
                                    String firstName = jsonObject.getString("firstName");
                                    String lastName = jsonObject.getString("lastName");
                                    String emailId = jsonObject.getString("emailId");
                                    String phoneNumber = jsonObject.getString("phoneNumber");
                                    String odometerReading = jsonObject.getString("odometerReading");
                                    // emailValue is updated as well; captureFieldValues on submit
                                    // would refresh it anyway.
                                    if (emailId.isEmpty() == false
                                            && !emailId.equalsIgnoreCase("null")) {
                                        emailInput.setText(emailId);
                                        emailValue = emailId;
                                    }
                                    if (!phoneNumber.equalsIgnoreCase("null")) {
                                        // Setting the phone text runs the hyphenation watcher, so
                                        // a ten-digit number shows as "123-456-7890".
                                        telephoneInput.setText(phoneNumber);
                                    }
                                }

                            } catch (JSONException e) {
                                Log.d("JSONException", "" + e.getMessage());
                            }

                        }

                        @Override
                        public void onErrorResponse(String error) {
                            // Dismisses the progress dialog before handleAuthFailure decides
                            // whether to show it again.
                            ProgressDialogHelper.getInstance().dismiss();
                            onRequestError(error);
                        }

                        @Override
                        public void onBadResponse() {
                            // A bad response only closes the progress dialog; the form stays as it
                            // is.
                            ProgressDialogHelper.getInstance().dismiss();
                        }
                    });

        } catch (JSONException e) {
            Log.d("getAppointmentResponse", "" + e.getMessage());

        }
    }

    //Error handling
    public void onRequestError(String error) {
        // Single entry point for request errors from both network calls.
        handleAuthFailure(error);
    }

    private void handleAuthFailure(String error) {
        // Reacts to a 401, an AuthFailureError text or a session token equal to "Expired"; any
        // other error ends with the progress dialog already closed by the caller.
        if (error.contains("401") || error.contains("AuthFailureError") || "Expired".equalsIgnoreCase(sessionToken)) {
            ProgressDialogHelper.getInstance().show(this);
            // The progress dialog is closed here only if the fragment from
            // TouchIdLoginFragment.newInstance reports visible. Otherwise it stays up;
            // onTouchIdSuccess and onTouchIdFailure below are where this class next deals with it.
            if (TouchIdLoginFragment.newInstance(ClientInfomation_1.this).isVisible()) {
                ProgressDialogHelper.getInstance().dismiss();
            }
        }
    }

    /**
     * Builds the contact lookup body from the unit number, decrypted person and client ids, the
     * corporate code and a fixed "edit" of "false".
     */
    private JSONObject buildContactRequest() {
        JSONObject jsonReqObject = new JSONObject();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                jsonReqObject.put("unitNo", unitNo);
                jsonReqObject.put("personId",
                        AesIvCipher.decryptString("",
                                prefs.getString(AesIvCipher.encryptString("", "psnID"), "psnID")));
                // The corporate code is stored as plain text and read with its own key name as the
                // default.
                jsonReqObject.put("corpCd", prefs.getString("corpCode", "corpCode"));
                jsonReqObject.put("edit", "false");
                jsonReqObject.put("cliNo",
                        AesIvCipher.decryptString("",
                                prefs.getString(AesIvCipher.encryptString("", "cliNo"), "cliNo"))
                );
            } else {
                jsonReqObject.put("unitNo",unitNo);
                jsonReqObject.put(
                        "personId",
                        AesKeyCipher.decryptString(
                                "AES",
                                prefs.getString(AesKeyCipher.encryptString("AES", "psnID"), "psnID")
                        )
                );
                jsonReqObject.put("corpCd", prefs.getString("corpCode", "corpCode"));
                jsonReqObject.put("edit", "false");
                jsonReqObject.put(
                        "cliNo",
                        AesKeyCipher.decryptString(
                                "AES",
                                prefs.getString(AesKeyCipher.encryptString("AES", "cliNo"), "cliNo")
                        )
                );

            }
        } catch (JSONException e) {
            // Failures are only logged, so the object may go out with fewer fields than normal.
            Log.d("JSONException", "" + e.getMessage());
        } catch (Exception e) {
            Log.d("DecryptionEx:", e.toString());
        }
        return jsonReqObject;
    }

    /**
     * Builds the JSON content type plus user, long-term and short-term token headers decrypted
     * from preferences, and a device type header.
     */
    private HashMap<String, String> buildAuthHeaders() {
        HashMap<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json; charset=utf-8");
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                headers.put(
                        "X-USER",
                        AesIvCipher.decryptString(
                                "",
                                prefs.getString(AesIvCipher.encryptString("", "login"), "login")
                        ));
                headers.put("X-AUTH-LT",
                        AesIvCipher.decryptString(
                                "",
                                prefs.getString(AesIvCipher.encryptString("", "ltToken"), "ltToken")
                        ));
                headers.put(
                        "X-AUTH-ST",
                        AesIvCipher.decryptString(
                                "",
                                prefs.getString(AesIvCipher.encryptString("", "stToken"), "stToken")
                        ));
            } else {
                headers.put(
                        "X-USER",
                        AesKeyCipher.decryptString(
                                "AES",
                                prefs.getString(AesKeyCipher.encryptString("AES", "login"), "login")
                        ));
                headers.put("X-AUTH-LT",
                        AesKeyCipher.decryptString(
                                "AES",
                                prefs.getString(AesKeyCipher.encryptString("AES", "ltToken"), "ltToken")
                        ));
                headers.put("X-AUTH-ST",
                        AesKeyCipher.decryptString(
                                "AES",
                                prefs.getString(AesKeyCipher.encryptString("AES", "stToken"), "stToken")
                        ));
            }
            // Added after the decrypted headers inside the try, so a decryption failure also
            // leaves this header out.
            headers.put("X-DEVICETYPE", "ANDROID");
        } catch (Exception e) {
            Log.d("DecryptionEx:", e.toString());
        }
        return headers;
    }

    @Override
    public void onTouchIdSuccess() {
        // Retries the contact fetch that ended in an authentication error.
        fetchContactInfo();
    }

    @Override
    public void onTouchIdFailure() {
        // Closes the progress dialog left open by handleAuthFailure.
        if (ProgressDialogHelper.getInstance() != null) {
            ProgressDialogHelper.getInstance().dismiss();
        }
    }

    /**
     * Attaches the hyphenating watcher and a pass-through key listener to the optional second
     * phone.
     */
    private void formatTelephone1Input() {
        telephone1Input.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    telephone1Input.removeTextChangedListener(this);
                    String phone = telephone1Input.getText().toString();
                    // Text equal to the notavailable string resource is left unformatted and
                    // without the length limit.
                    if (!phone.equalsIgnoreCase(getResources().getString(R.string.notavailable))) {
                        // Caps input at 12 characters, exactly ten digits plus two hyphens.
                        telephone1Input.setMaxEms(12);
                        telephone1Input.setFilters(new InputFilter[]{new InputFilter.LengthFilter(12)});

                        // Hyphens are removed and reinserted on every change, so an edit in the
                        // middle reformats the whole number: "1234567" becomes "123-456-7",
                        // "12345" becomes "123-45", and three or fewer digits stay bare.
                        phone = phone.replaceAll("-", "");

                        if (phone != null && !phone.equals("")) {
                            if (phone.length() > 6) {
                                phone = new StringBuilder(phone).insert(3, "-").insert(7, "-").toString();
                            } else if (phone.length() > 3) {
                                phone = new StringBuilder(phone).insert(3, "-").toString();
                            }
                            telephone1Input.setText(phone);

                        }
                    }
                    // Reattached before moving the cursor so the next keystroke is formatted; the
                    // catch block reattaches it as well.
                    telephone1Input.addTextChangedListener(this);

                    telephone1Input.setSelection(telephone1Input.getText().toString().length());// put cursor

                } catch (Exception e) {
                    telephone1Input.addTextChangedListener(this);
                }
            }

            @SuppressLint("SetTextI18n")
            @Override
            public void afterTextChanged(Editable s) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

        });

        // The key listener returns false, so every key event continues to normal handling.
        telephone1Input.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return false;
            }
        });
    }

    /**
     * Same hyphenation and 12-character limit for the provider phone.
     */
    private void formatProviderPhoneInput() {
        providerPhoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    providerPhoneInput.removeTextChangedListener(this);
                    String phone = providerPhoneInput.getText().toString();
                    if (!phone.equalsIgnoreCase(getResources().getString(R.string.notavailable))) {
                        providerPhoneInput.setMaxEms(12);
                        providerPhoneInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(12)});

                        phone = phone.replaceAll("-", "");

                        if (phone != null && !phone.equals("")) {
                            if (phone.length() > 6) {
                                phone = new StringBuilder(phone).insert(3, "-").insert(7, "-").toString();
                            } else if (phone.length() > 3) {
                                phone = new StringBuilder(phone).insert(3, "-").toString();
                            }
                            providerPhoneInput.setText(phone);

                        }
                    }
                    providerPhoneInput.addTextChangedListener(this);

                    providerPhoneInput.setSelection(providerPhoneInput.getText().toString().length());// put cursor

                } catch (Exception e) {
                    providerPhoneInput.addTextChangedListener(this);
                }
            }

            @SuppressLint("SetTextI18n")
            @Override
            public void afterTextChanged(Editable s) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

        });

        providerPhoneInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return false;
            }
        });
    }

    /**
     * Same hyphenation and 12-character limit for the main phone; fetchContactInfo's prefill also
     * passes through it.
     */
    private void formatTelephoneInput() {
        telephoneInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    telephoneInput.removeTextChangedListener(this);
                    String phone = telephoneInput.getText().toString();
                    if (!phone.equalsIgnoreCase(getResources().getString(R.string.notavailable))) {
                        telephoneInput.setMaxEms(12);
                        telephoneInput.setFilters(new InputFilter[]{new InputFilter.LengthFilter(12)});

                        phone = phone.replaceAll("-", "");

                        if (phone != null && !phone.equals("")) {
                            if (phone.length() > 6) {
                                phone = new StringBuilder(phone).insert(3, "-").insert(7, "-").toString();
                            } else if (phone.length() > 3) {
                                phone = new StringBuilder(phone).insert(3, "-").toString();
                            }
                            telephoneInput.setText(phone);

                        }
                    }
                    telephoneInput.addTextChangedListener(this);

                    telephoneInput.setSelection(telephoneInput.getText().toString().length());// put cursor

                } catch (Exception e) {
                    telephoneInput.addTextChangedListener(this);
                }
            }

            @SuppressLint("SetTextI18n")
            @Override
            public void afterTextChanged(Editable s) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

        });

        telephoneInput.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                return false;
            }
        });
    }

    /**
     * Writes the picked time to the field whose pending flag is first true, in the order after,
     * before, alternate after, alternate before. It then clears that flag, so the next pick needs
     * a fresh click.
     */
    @Override
    public void onTimeSet(TimePickerDialog view, int hourOfDay, int minute, int second) {
        // Saved as zero-padded 24-hour text, e.g. 9 and 5 give "09:05", for the one-minute-later
        // bounds in showTimePicker.
        selectedTime24h = String.format("%02d:%02d", hourOfDay, minute);
        String timeValue = "";
        StringBuilder dateBuilder = new StringBuilder();
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
        calendar.set(Calendar.MINUTE, minute);
        timeValue = formatTime(hourOfDay, minute);

        // The field text gets a leading space, e.g. " 9:05 AM", while the *TimeText field keeps
        // "9:05 AM". The parsers in showAlternateDatePicker and showTimePicker each depend on one
        // of these forms.
        dateBuilder.append(" ").append(timeValue);
        if (afterTimePending) {
            afterTimeText = timeValue;
            afterDate.setText(dateBuilder);
            afterTimePending = false;
        } else if (beforeTimePending) {
            beforeTimeText = timeValue;
            beforeDate.setText(dateBuilder);
            beforeTimePending = false;
        } else if (alternateAfterTimePending) {
            alternateAfterTimeText = timeValue;
            alternateAfterDate.setText(dateBuilder);
            alternateAfterTimePending = false;
        } else if (alternateBeforeTimePending) {
            alternateBeforeTimeText = timeValue;
            alternateBeforeDate.setText(dateBuilder);
            alternateBeforeTimePending = false;
        }
    }

    /**
     * Locale.US keeps the marker as "AM" or "PM" even though the default locale is es-MX, which
     * the AM/PM stripping and the ENGLISH parsers rely on; 13 and 5 give "1:05 PM".
     */
    public String formatTime(int formattedHOD, int formattedMOH) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, formattedHOD);
        c.set(Calendar.MINUTE, formattedMOH);
        return new SimpleDateFormat("h:mm a", Locale.US).format(c.getTime());
    }

    /**
     * Builds the booking body: decrypted driver and client ids, live contact text, vehicle data
     * from the Intent, Base64-encoded free text, the two time slots, and the checked services.
     */
    private JSONObject buildAppointmentRequest() {
        JSONObject jsonReqObject = new JSONObject();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
                jsonReqObject.put("psnId",
                        AesIvCipher.decryptString("",
                                prefs.getString(AesIvCipher.encryptString("", "psnID"), "psnID")));
                jsonReqObject.put("driverLastName",
                        AesIvCipher.decryptString("",
                                prefs.getString(AesIvCipher.encryptString("", "lastName"), "lastName"))
                );
                jsonReqObject.put("driverFirstName",
                        AesIvCipher.decryptString("",
                                prefs.getString(AesIvCipher.encryptString("", "firstName"),
                                        "firstName")));

                jsonReqObject.put("cliNu",
                        AesIvCipher.decryptString("",
                                prefs.getString(AesIvCipher.encryptString("", "cliNo"), "cliNo")));
            } else {
                jsonReqObject.put("psnId",
                        AesKeyCipher.decryptString(
                                "AES",
                                prefs.getString(AesKeyCipher.encryptString("AES", "psnID"), "psnID")
                        )
                );
                jsonReqObject.put("driverLastName",
                        AesKeyCipher.decryptString(
                                "AES",
                                prefs.getString(AesKeyCipher.encryptString("AES", "lastName"),
                                        "lastName")
                        )
                );
                jsonReqObject.put("driverFirstName",
                        AesKeyCipher.decryptString(
                                "AES",
                                prefs.getString(AesKeyCipher.encryptString("AES", "firstName"),
                                        "firstName")
                        )
                );

                jsonReqObject.put("cliNu",
                        AesKeyCipher.decryptString(
                                "AES",
                                prefs.getString(AesKeyCipher.encryptString("AES", "cliNo"), "cliNo")
                        )
                );

            }
            // Contact fields are read from the views, not the snapshots, so they match what is on
            // screen at submit.
            jsonReqObject.put("driverEmailId", emailInput.getText().toString());
            jsonReqObject.put("driverPhnNu", telephoneInput.getText().toString());
            jsonReqObject.put("driverEmailId2", email1Input.getText().toString());
            jsonReqObject.put("driverPhnNu2", telephone1Input.getText().toString());
            // Empty when CliName was never stored, unlike corpCd, whose default is its key name.
            jsonReqObject.put("clientName", prefs.getString("CliName", "").trim());
            jsonReqObject.put("unitNu", vehicle.getUnitNo().trim());
            jsonReqObject.put("vin", vehicle.getVin().trim());
            // Addresses, provider address, description, slots and service names are
            // Base64-encoded, while names, phones, emails and the odometer go as plain text.
            String pickuplocation = encodeBase64(pickUpAddressInput.getText().toString());
            jsonReqObject.put("pickUpAddress", pickuplocation);
            String deliveryLocation = encodeBase64(deliveryAddressInput.getText().toString());
            jsonReqObject.put("devliveryAddress", deliveryLocation);
            jsonReqObject.put("year", vehicle.getYear().trim());
            jsonReqObject.put("make", vehicle.getMake().trim());
            jsonReqObject.put("model", vehicle.getModel().trim());
            jsonReqObject.put("subModel", "");
            jsonReqObject.put("spinAssestId", vehicle.getSpinAssetId().trim());
            jsonReqObject.put("platenumber", vehicle.getLicensePlate().trim());
            jsonReqObject.put("prodLine", vehicle.getProductLine().trim());
            jsonReqObject.put("corpCd", prefs.getString("corpCode", "corpCode"));
            // Sent exactly as displayed, so it may include thousands commas and the " KM" suffix.
            jsonReqObject.put("odometerReading", odometerInput.getText().toString());
            jsonReqObject.put("providerName", providerNameInput.getText().toString());
            jsonReqObject.put("providerPhone", providerPhoneInput.getText().toString());
            String providerAddressInputText = encodeBase64(providerAddressInput.getText().toString());
            jsonReqObject.put("providerAddress", providerAddressInputText);
            jsonReqObject.put("postalCode", postalCodeInput.getText().toString());
            jsonReqObject.put("platform", "Android");
            // Html.fromHtml turns the date text into a Spanned whose text is concatenated with the
            // time range, e.g. the date text plus " 9:00 AM - 11:00 AM", and the whole string is
            // encoded.
            String primaryDateAndTime = encodeBase64(Html.fromHtml(primaryDateText) + " " + afterTimeText + " - " + beforeTimeText);
            String alternateDateAndTime = encodeBase64(Html.fromHtml(alternateDateText) + " " + alternateAfterTimeText + " - " + alternateBeforeTimeText);

            JSONObject mXAppointmentTimeSlot = new JSONObject();

            // The slot object carries the combined texts; the separate time fields stay empty, and
            // the encoded alternate text is also sent as alternateWeekDayName.
            mXAppointmentTimeSlot.put("primaryDate", primaryDateAndTime);
            mXAppointmentTimeSlot.put("primaryAfterTime", "");
            mXAppointmentTimeSlot.put("primaryBeforeTime", "");
            mXAppointmentTimeSlot.put("alternateDate", alternateDateAndTime);
            mXAppointmentTimeSlot.put("alternateAfterTime", "");
            mXAppointmentTimeSlot.put("alternateBeforeTime", "");
            mXAppointmentTimeSlot.put("primaryWeekDayName", "");
            mXAppointmentTimeSlot.put("alternateWeekDayName", alternateDateAndTime);

            jsonReqObject.put("mXAppointmentTimeSlot", mXAppointmentTimeSlot);

            JSONObject mXAppointmentServices = new JSONObject();
            JSONArray slectedServices = new JSONArray();
            // Selected services are added in a fixed order (failure, others, brakes, body shop,
            // tires, verification, corrective, preventive), each as the Base64 of its string
            // resource.
            if (failureCheckBox.isChecked())
                slectedServices.put(encodeBase64(getResources().getString(R.string.service_fails)));
            if (othersCheckBox.isChecked())
                slectedServices.put(encodeBase64(getResources().getString(R.string.service_others)));
            if (brakesCheckBox.isChecked())
                slectedServices.put(encodeBase64(getResources().getString(R.string.service_breaks)));
            if (bodyShopCheckBox.isChecked())
                slectedServices.put(encodeBase64(getResources().getString(R.string.service_bodywayandpaint)));
            if (tiresCheckBox.isChecked())
                slectedServices.put(encodeBase64(getResources().getString(R.string.service_llantas)));
            if (verificationCheckBox.isChecked())
                slectedServices.put(encodeBase64(getResources().getString(R.string.service_verifiation)));
            if (correctiveCheckBox.isChecked())
                slectedServices.put(encodeBase64(getResources().getString(R.string.service_correct)));
            if (preventiveCheckBox.isChecked())
                slectedServices.put(encodeBase64(getResources().getString(R.string.service_prevent)));

            mXAppointmentServices.put("services", slectedServices);
            mXAppointmentServices.put("serviceDescription", encodeBase64(descriptionInput.getText().toString()));

            jsonReqObject.put("mXAppointmentServices", mXAppointmentServices);


        } catch (JSONException e) {
            // Errors are only logged, and the partly filled object is still returned and sent.
            Log.d("getReqBodyCreateAppt", "" + e.getMessage());
        } catch (Exception e) {
            Log.d("JsonEx:", e.getMessage());
        }
        return jsonReqObject;
    }

    /**
     * Posts the booking behind a progress dialog and shows the success dialog when the response
     * indicates success.
     */
    private void submitAppointment() {
        RequestHelper requestHelper = new RequestHelper("book_appointment_contact_info");
        ProgressDialogHelper.getInstance().show(ClientInfomation_1.this);
        try {
            requestHelper.requestJsonObject(
                    1,
                    "https://api.appointments.example/v2.0/service/data/location/createMXAppointment",
                    buildAppointmentRequest(),
                    buildAuthHeaders(),
                    new ResponseCallback() {
                        @Override
                        public void onSuccess(String response) {
                            try {
                                Log.d("XXXXXXXXX", response);
                                ProgressDialogHelper.getInstance().dismiss();
                                // Success is a substring test: any response text containing "true"
                                // opens the success dialog, and any other successful response only
                                // closes the progress dialog.
                                if (response.contains("true")) {
                                    showSuccessDialog();
                                }
                            } catch (Exception ex) {
                            }
                        }

                        @Override
                        public void onErrorResponse(String error) {
                            ProgressDialogHelper.getInstance().dismiss();
                            onRequestError(error);
                        }

                        @Override
                        public void onBadResponse() {
                            ProgressDialogHelper.getInstance().dismiss();
                        }
                    });

        } catch (JSONException e) {
            Log.d("getAppointmentResponse", "" + e.getMessage());

        }
    }

    /**
     * Uses the platform default charset, UTF-8 on Android, and NO_WRAP so no line breaks end up in
     * the JSON; "abc" encodes to "YWJj".
     */
    public String encodeBase64(String textValue) {
        String encodedTextValue = Base64.encodeToString(textValue.getBytes(), Base64.NO_WRAP);
        return encodedTextValue;
    }
}
