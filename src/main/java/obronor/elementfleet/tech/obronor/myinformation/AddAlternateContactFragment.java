/*
 * Collects an alternate email address and/or phone number, checks them, and posts them to a
 * contact service. onViewCreated reads the stored session token and wires the views. The apply
 * button runs validateInput and then submitContact, which builds the JSON body and headers from
 * values decrypted out of shared preferences and sends them through RequestHelper under the
 * "my_info" tag. A successful reply shows a confirmation dialog that puts MyInfoFragment2 back
 * into the parent's container. An authentication failure opens TouchIdLoginFragment, whose success
 * callback submits again.
 */
package obronor.elementfleet.tech.obronor.myinformation;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.elementfleet.obronor.R;

import java.util.HashMap;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import obronor.elementfleet.tech.obronor.application.XFDApplication;
import obronor.elementfleet.tech.obronor.login.TouchIdListener;
import obronor.elementfleet.tech.obronor.login.TouchIdLoginFragment;
import obronor.elementfleet.tech.obronor.network.ResponseCallback;
import obronor.elementfleet.tech.obronor.utilities.AesIvCipher;
import obronor.elementfleet.tech.obronor.utilities.AesKeyCipher;
import obronor.elementfleet.tech.obronor.utilities.ProgressDialogHelper;
import obronor.elementfleet.tech.obronor.utilities.RequestHelper;

public class AddAlternateContactFragment extends Fragment implements TouchIdListener {
    private EditText emailInput;
    private EditText phoneInput;
    /**
     * Set from the "oldPhone" argument in onStart and sent as oldPh in the phone entry; stays null
     * when the fragment has no arguments.
     */
    private String oldPhone;
    private SharedPreferences prefs;
    /**
     * Decrypted once in onViewCreated and only compared with "Expired" in the error callback;
     * buildHeaders reads the token from preferences again on each request.
     */
    private String authToken;
    private TextInputLayout emailLayout;
    private TextInputLayout phoneLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.myinfo_addalternatefragment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        prefs = getContext().getSharedPreferences("com.element.xceleratedrivers.sharedprefs", Context.MODE_PRIVATE);
        // Any decryption failure is only logged and authToken stays null, so
        // "Expired".equalsIgnoreCase(authToken) is then false.
        try {
            // Values stored on API 27+ use a different cipher than older releases
            if (Build.VERSION.SDK_INT >= 27) {
                // The preference key is itself the encrypted form of "stToken", so the lookup must
                // encrypt the plain key with the same cipher that decrypts the value; a missing
                // entry passes "" to decryptString.
                authToken = AesIvCipher.decryptString("AES", prefs.getString(AesIvCipher.encryptString("AES", "stToken"), ""));
            } else {
                authToken = AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES", "stToken"), ""));
            }
        } catch (Exception ex) {
            Log.d("DecryptionEx:", ex.toString());
        }
        // Must run after the layout is inflated, because bindViews looks up six view IDs in it.
        bindViews(view);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getArguments() != null) {
            // Read before the user can press apply, so the phone entry built later carries this
            // value.
            oldPhone = getArguments().getString("oldPhone");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Uses the same "my_info" tag that submitContact gives RequestHelper.
        XFDApplication.getInstance().cancelPendingRequests("my_info");
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getView() != null) {
            // The root view has to be focusable and focused to receive key events at all.
            getView().setFocusableInTouchMode(true);
            getView().requestFocus();
            getView().setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Only the release of the back key is consumed: pending transactions of the
                    // parent's child manager run, and returning true keeps the key from going
                    // further; other keys and the key-down event return false.
                    if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                        AddAlternateContactFragment.this.getParentFragment().getChildFragmentManager().executePendingTransactions();
                        return true;
                    }
                    return false;
                }
            });
        }
    }

    private void bindViews(View view){
        prefs = getContext().getSharedPreferences("com.element.xceleratedrivers.sharedprefs", Context.MODE_PRIVATE);

        emailInput = (EditText) view.findViewById(R.id.edt_add_alternate_email);
        phoneInput = (EditText) view.findViewById(R.id.edt_add_alternate_phone);
        Button applyButton = (Button) view.findViewById(R.id.btn_add_alternate_submit);
        TextView cancelButton = (TextView) view.findViewById(R.id.tv_my_info_add_alternate_cancel_btn);
        emailLayout = (TextInputLayout) view.findViewById(R.id.til_add_alternate_email);
        phoneLayout = (TextInputLayout) view.findViewById(R.id.til_add_alternate_phone);

        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing is sent unless validateInput returns true, so submitContact can assume
                // at least one valid value.
                if (validateInput())
                    submitContact();
            }
        });
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Replaces this screen inside the parent fragment's fl_fragment_my_info_profile
                // container with a new MyInfoFragment2; this needs a parent fragment.
                FragmentTransaction ft = getParentFragment().getChildFragmentManager().beginTransaction();
                ft.replace(R.id.fl_fragment_my_info_profile, new MyInfoFragment2());
                ft.commit();
            }
        });
        emailInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Touching either field clears the errors on both layouts; returning false lets
                // the EditText handle the touch as usual.
                emailLayout.setErrorEnabled(false);
                emailInput.setFocusableInTouchMode(true);
                phoneLayout.setErrorEnabled(false);
                phoneInput.setFocusableInTouchMode(true);
                return false;
            }
        });
        phoneInput.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                emailLayout.setErrorEnabled(false);
                emailInput.setFocusableInTouchMode(true);
                phoneLayout.setErrorEnabled(false);
                phoneInput.setFocusableInTouchMode(true);
                return false;
            }
        });
        phoneInput.addTextChangedListener(new TextWatcher() {
            // Reformats the number as XXX-XXX-XXXX while typing
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                try {
                    // The watcher removes itself before setText so the reformat does not call back
                    // into this method, and adds itself back afterwards, also in the catch block,
                    // so formatting goes on after a failure.
                    phoneInput.removeTextChangedListener(this);
                    // Existing dashes are stripped first so the text is formatted again from the
                    // digits alone.
                    String strPhone = phoneInput.getText().toString().replaceAll("-","");
                    if(strPhone != null && !strPhone.equals("")) {
                        if(strPhone.length() > 6) {
                            // Example: "5551234567" has length 10 > 6; inserting at 3 gives
                            // "555-1234567", and inserting at 7 (the first dash counts) gives
                            // "555-123-4567".
                            strPhone = new StringBuilder(strPhone).insert(3,"-").insert(7,"-").toString();
                        } else if(strPhone.length() > 3) {
                            // Example: "55512" becomes "555-12"; three or fewer characters are
                            // left as they are.
                            strPhone = new StringBuilder(strPhone).insert(3,"-").toString();
                        }
                        phoneInput.setText(strPhone);
                    }
                    phoneInput.addTextChangedListener(this);
                    // setText moves the cursor to the start, so it is put back at the end to keep
                    // typing in order.
                    phoneInput.setSelection(phoneInput.getText().toString().length());
                } catch (Exception ex) {
                    phoneInput.addTextChangedListener(this);
                }
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            public void afterTextChanged(Editable s) {
            }
        });
    }

    /**
     * Returns true only when every filled field is valid and at least one field is filled. Both
     * empty puts errors on both layouts; both filled checks both and marks each one that fails;
     * one filled checks only that one. Errors are cleared only on the fields that were checked.
     */
    private boolean validateInput() {
        if(emailInput.getText().length() == 0 && phoneInput.getText().length() == 0) {
            emailLayout.setError(getResources().getString(R.string.my_info_email_error));
            phoneLayout.setError(getResources().getString(R.string.my_info_phone_error));
            return false;
        } else if (emailInput.getText().length() > 0 && phoneInput.getText().length() > 0) {
            if(isEmailValid() && isPhoneValid()){
                emailLayout.setError(null);
                phoneLayout.setError(null);
                return true;
            } else {
                if(!isEmailValid()){
                    emailLayout.setError(getResources().getString(R.string.my_info_email_error));
                }
                if(!isPhoneValid()){
                    phoneLayout.setError(getResources().getString(R.string.my_info_phone_error));
                }
                return false;
            }
        } else if(emailInput.getText().length() > 0){
            if(isEmailValid()){
                emailLayout.setError(null);
                return true;
            } else {
                emailLayout.setError(getResources().getString(R.string.my_info_email_error));
                return false;
            }
        } else if(phoneInput.getText().length() > 0){
            if(isPhoneValid()){
                phoneLayout.setError(null);
                return true;
            } else {
                phoneLayout.setError(getResources().getString(R.string.my_info_phone_error));
                return false;
            }
        }
        return false;
    }

    private boolean isEmailValid() {
        if (TextUtils.isEmpty(emailInput.getText().toString()))
            return false;
        else {
            Pattern emailPattern = Pattern.compile("^[_A-Za-z0-9-]+" + "(\\.[_A-Za-z0-9-]+)*@" + "[A-Za-z0-9]+" + "(\\.[A-Za-z0-9]+)*" + "(\\.[A-Za-z]{2,})$");
            return emailPattern.matcher(emailInput.getText().toString()).matches();
        }
    }

    private boolean isPhoneValid() {
        // Only the length is counted once dashes are removed: "555-123-4567" gives 10 and passes,
        // and "555-1234" gives 7 and fails.
        String newText = phoneInput.getText().toString().replace("-", "");
        if(newText.length()==10)
            return true;
        else
            return false;
    }

    /**
     * The progress dialog opens before the request. onErrorResponse and onBadResponse dismiss it,
     * and onSuccess dismisses it once the response has parsed as JSON.
     */
    private void submitContact() {
        ProgressDialogHelper.getInstance().show(getActivity());
        RequestHelper requestHelper = new RequestHelper("my_info");
        try {
            // Dashes are stripped from the phone number, so the formatting added while typing is
            // not sent.
            requestHelper.requestJsonObject(1, "https://api.contacts.example/v2.0/service/app/personalize/contact", buildRequestBody(emailInput.getText().toString(), phoneInput.getText().toString().replace("-","")), buildHeaders(), new ResponseCallback() {
                @Override
                public void onSuccess(final String response) {
                    String success;
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        success = jsonObject.optString("status");
                        ProgressDialogHelper.getInstance().dismiss();
                        // The success dialog appears only when "status" equals "true" ignoring
                        // case; any other status just leaves the form open.
                        if(success.equalsIgnoreCase("true")) {
                            showSaveSuccess();
                        }
                    } catch (JSONException ex) {
                        Log.d("JsonEx:", ex.toString());
                    }
                }
                @Override
                public void onErrorResponse(String error) {
                    ProgressDialogHelper.getInstance().dismiss();
                    // Re-authentication starts when the error text contains "401" or
                    // "AuthFailureError", or when the stored token is the word "Expired".
                    if (error.contains("401") || error.contains("AuthFailureError") || "Expired".equalsIgnoreCase(authToken)) {
                        showTouchIdPrompt();
                    }
                }
                @Override
                public void onBadResponse() {
                    ProgressDialogHelper.getInstance().dismiss();
                }
            });
        } catch (JSONException ex) {
            Log.d("JsonEx:", ex.toString());
        }
    }

    /**
     * Header values are decrypted on every call. If decryption throws, the rest of the try block
     * is skipped, so X-USER and X-AUTH-ST, or just X-AUTH-ST, are left out, while Content-Type and
     * X-DEVICETYPE are always present.
     */
    private HashMap<String, String> buildHeaders() {
        HashMap<String, String> header = new HashMap<>();
        header.put("Content-Type", "application/json");
        header.put("X-DEVICETYPE", "ANDROID");
        if (prefs != null) {
            try {
                if (Build.VERSION.SDK_INT >= 27) {
                    header.put("X-USER", AesIvCipher.decryptString("AES", prefs.getString(AesIvCipher.encryptString("AES", "login"), "login")));
                    header.put("X-AUTH-ST", AesIvCipher.decryptString("AES", prefs.getString(AesIvCipher.encryptString("AES", "stToken"), "")));
                } else {
                    header.put("X-USER", AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES", "login"), "login")));
                    header.put("X-AUTH-ST", AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES", "stToken"), "")));
                }
            } catch(Exception ex) {
                Log.d("DecryptionEx:", ex.toString());
            }
        }
        return header;
    }

    /**
     * Adds one entry to the "contact" array for each non-empty value, with the email entry first;
     * the email entry has commTypCd "49" and an empty oldPh, and the phone entry has "46" and
     * oldPhone. If both values are empty the result is {}. Any failure is logged and the object
     * built so far is returned.
     */
    private JSONObject buildRequestBody(String email, String phone) {
        JSONObject requestObject = new JSONObject();
        try {
            JSONArray array = new JSONArray();
            if (!email.equalsIgnoreCase("")) {
                JSONObject object = new JSONObject();
                if (prefs != null) {
                    if (Build.VERSION.SDK_INT >= 27) {
                        // A missing login entry passes the default "login" to decryptString.
                        object.put("login", AesIvCipher.decryptString("AES", prefs.getString(AesIvCipher.encryptString("AES", "login"), "login")));
                    } else {
                        object.put("login", AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES", "login"), "login")));
                    }
                }
                object.put("oldPh", "");
                object.put("indicator", "1");
                object.put("commVal", email);
                object.put("commTypCd", "49");
                if (prefs != null) {
                    if (Build.VERSION.SDK_INT >= 27) {
                        object.put("pnsId", AesIvCipher.decryptString("AES", prefs.getString(AesIvCipher.encryptString("AES", "psnID"), "psnID")));
                    } else {
                        object.put("pnsId", AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES", "psnID"), "psnID")));
                    }
                }
                array.put(object);
                // Stores the array under "contact"; the phone branch stores the same array again,
                // so both entries end up in one list.
                requestObject.put("contact", array);
            }
            if (Build.VERSION.SDK_INT >= 27) {
                if (!phone.equalsIgnoreCase("")) {
                    JSONObject object = new JSONObject();
                    if (prefs != null) {
                        object.put("login", AesIvCipher.decryptString("AES", prefs.getString(AesIvCipher.encryptString("AES", "login"), "login")));
                    }
                    // org.json's put with a null value removes the key, so oldPh is left out when
                    // no oldPhone argument was given.
                    object.put("oldPh", oldPhone);
                    object.put("indicator", "1");
                    object.put("commVal", phone);
                    object.put("commTypCd", "46");
                    if (prefs != null) {
                        object.put("pnsId", AesIvCipher.decryptString("AES", prefs.getString(AesIvCipher.encryptString("AES", "psnID"), "psnID")));
                    }
                    array.put(object);
                    requestObject.put("contact", array);
                }
            } else {
                if (!phone.equalsIgnoreCase("")) {
                    JSONObject object = new JSONObject();
                    if (prefs != null) {
                        object.put("login", AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES", "login"), "login")));
                    }
                    object.put("oldPh", oldPhone);
                    object.put("indicator", "1");
                    object.put("commVal", phone);
                    object.put("commTypCd", "46");
                    if (prefs != null) {
                        object.put("pnsId", AesKeyCipher.decryptString("AES", prefs.getString(AesKeyCipher.encryptString("AES", "psnID"), "psnID")));
                    }
                    array.put(object);
                    requestObject.put("contact", array);
                }
            }
        } catch (JSONException ex) {
            Log.d("JsonEx:", ex.toString());
        } catch(Exception ex) {
            Log.d("DecryptionEx:", ex.toString());
        }
        return requestObject;
    }

    private void showSaveSuccess(){
        // A one-element array lets the OK listener, which is created before the dialog, reach the
        // dialog once it is built.
        final AlertDialog[] dialog = new AlertDialog[1];
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getContext(), android.R.style.Theme_Material_Light_Dialog_Alert);
        builder.setMessage("Saved Successfully");
        builder.setCancelable(true);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialog[0].dismiss();
                FragmentTransaction ft = getParentFragment().getChildFragmentManager().beginTransaction();
                // Same return path as the cancel button: a new MyInfoFragment2 goes into the
                // parent's container.
                ft.replace(R.id.fl_fragment_my_info_profile, new MyInfoFragment2());
                ft.commit();
            }
        });
        dialog[0] = builder.create();
        dialog[0].show();
        // getButton returns the button only after show(), which is why the colour is set last.
        dialog[0].getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.text_color_blue, getActivity().getTheme()));
    }

    public void showTouchIdPrompt() {
        ProgressDialogHelper.getInstance().show(getContext());
        // This fragment is passed in as the listener, so the result comes back through
        // onTouchIdSuccess or onTouchIdFailure.
        DialogFragment fragment = TouchIdLoginFragment.newInstance(this);
        fragment.show(getActivity().getSupportFragmentManager(), "TouchID Fragment");
        if (fragment.isVisible()) {
            ProgressDialogHelper.getInstance().dismiss();
        }
    }

    @Override
    public void onTouchIdSuccess() {
        // Sends the request again; buildHeaders reads the token from preferences again, so a token
        // stored during re-login is used.
        submitContact();
    }

    @Override
    public void onTouchIdFailure() {
        if(ProgressDialogHelper.getInstance()!=null) {
            ProgressDialogHelper.getInstance().dismiss();
        }
        // A failure dismisses the progress dialog and prompts again, so the prompt keeps coming
        // back until authentication succeeds.
        showTouchIdPrompt();
    }
}
