/*
 * Runs the power-mode sign-in flow as a controller. Registering opens a username and password
 * dialog, and the entered credentials go to PromotionRepository.powerModeLogin together with the
 * session JSON. The reply then leads either to a second prompt for an MFA code or straight to
 * startIntegration. Cancelling either dialog sends a "pm_action" event and pushes
 * PowerModeSimulateController, and a login error shows a "Failed to Login" dialog whose OK button
 * restarts the matching step. startIntegration sends "pm_start", then hands the response to
 * handleLinkedPromotions or pushes AppIntegration with the integration URL.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONObject;

public class PowerModeLogin extends BasePowerModeController {


    public PowerModeLogin(SdkContext sdk) {
        super(sdk);
    }

    @Override
    public void register() {
        super.register();

        // super.register() runs first, and the credential dialog then appears straight away, so
        // pushing this controller always begins with the login prompt.
        startLogin();
    }

    @Override
    public void unregister() {
        super.unregister();
    }


    /**
     * Builds the MFA prompt in code: a vertical layout holding padded instruction text and a
     * numeric field tinted with the primary color. LOGIN sends the parsed code through
     * submitMfaCode, while Cancel reports the cancel, removes the loader fragment and returns to
     * PowerModeSimulateController.
     */
    private void showMfaDialog() {

        final Activity activity = SdkCore.getInstance().getCurrentActivity();

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, UiConstants.alertDialogTheme);

        builder.setTitle("Multi Factor Authentication");

        LinearLayout rootLayout = new LinearLayout(activity);
        // dpToPx scales the 24dp side padding with screen density, whereas the container padding
        // set below is given in raw pixels.
        int horizontalPadding =  ViewUtils2.dpToPx(24);
        rootLayout.setPadding(horizontalPadding, 0, horizontalPadding, ViewUtils2.dpToPx(8));
        rootLayout.setOrientation(LinearLayout.VERTICAL);

        TextView textView = new TextView(activity);
        textView.setTextSize(15);
        textView.setLineSpacing(1,1);
        textView.setText("Enter the 6-digit MFA code from your Google Authenticator");

        LinearLayout textViewContainer = new LinearLayout(activity);
        textViewContainer.setPadding(4 , 20 , 0 , 20);
        textViewContainer.addView(textView);
        rootLayout.addView(textViewContainer);

        final EditText mfaInput = new EditText(activity);
        // A number input type brings up a digit keyboard, so the click handler normally parses
        // digits only; the empty case is handled there.
        mfaInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        rootLayout.addView(mfaInput);

        ViewUtils2.setCursorColor(mfaInput, Color.GRAY);

        // mutate() gives this field its own drawable state, so the tint does not spread to other
        // views that share the same background drawable.
        mfaInput.getBackground().mutate().setColorFilter(Color.parseColor(UiConstants.colorPrimary),
                PorterDuff.Mode.SRC_ATOP);

        builder.setView(rootLayout);

        builder.setPositiveButton("LOGIN", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // An empty field reopens the prompt and sends nothing. A value too large for an
                // int makes Integer.parseInt throw inside the click handler.
                if (!mfaInput.getText().toString().isEmpty()) {
                    submitMfaCode(Integer.parseInt(mfaInput.getText().toString()));
                    dialog.dismiss();
                } else {
                    showMfaDialog();
                }
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                try {
                    JSONObject eventData = new JSONObject();
                    eventData.put("action", "cancel_pm_menu");
                    eventData.put("origin", "mfa_login");

                    // The "origin" value separates this cancel from the one in the credential
                    // dialog, which sends "login".
                    PowerModeEventTracker.getInstance().sendPowerModeEvent(
                            "pm_action", sdk, eventData);
                } catch (Exception ex) {
                    Logger.error(ex.getMessage());
                }

                removeLoaderFragment();
                dialog.dismiss();

                pushController(new PowerModeSimulateController(sdk));
            }
        });

        showDialog(builder);
    }

    private void startLogin() {
        // onConfirm is invoked by the credential dialog's Cancel button, so it leaves login and
        // goes to the simulate controller.
        showLoginDialog(new DialogFactory.LoginCallback() {
            @Override
            public void onConfirm() {
                try {
                    pushController(new PowerModeSimulateController(sdk));
                } catch (Exception e) {
                    Logger.error("failed to cancelLogin " + e.getMessage());
                }
            }

            @Override
            public void onCredentialsEntered(String username, String password) {

                try{
                    dismissAllCampaigns();

                    doLogin(username, password, new PromotionRepository.CaptureCallback() {
                        @Override
                        public void onError(final Error error) {
                            // Error handling is posted to the main looper so the loader removal
                            // and the dialog run on the UI thread, whichever thread delivers the
                            // callback. A null error gives an empty message, which
                            // showLoginErrorForRetry replaces with "Please try again".
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    Logger.debug("login onLoginErrorResponse");
                                    removeLoaderFragment();

                                    showLoginErrorForRetry(((error != null ? error.getMessage(): "") + ""));
                                }
                            });


                        }

                        @Override
                        public void onResult(final JSONObject result) {
                            Logger.debug("login onLoginSuccessfulResponse");

                            // Runs on the thread that delivers the callback. Of the two branches,
                            // only the MFA one posts its dialog to the main looper.
                            handleLoginResponse(result);

                        }
                    });

                } catch(Exception ex){
                    Logger.error("failed to handle with doLogin " + ex.getMessage());
                }

            }

        });
    }

    /**
     * Sends the MFA payload with the store's instance id as the third argument, where doLogin
     * passes null. With no sdk, nothing is sent and no further dialog appears.
     */
    private void submitMfaCode(int code) {

        if (sdk == null) {
            return;
        }

        PromotionRepository api = new PromotionRepository();

        api.powerModeLogin(buildMfaPayload(code), new PromotionRepository.CaptureCallback() {
            @Override
            public void onError(Error error) {
                removeLoaderFragment();

                Logger.debug("content promotion of id returned empty.");

                // The OK button of this error dialog reopens the MFA prompt, so the user retries
                // the code without entering the credentials again.
                showLoginErrorForMfa((error != null ? error.getMessage(): "") + "");
            }

            @Override
            public void onResult(JSONObject response) {

                startIntegration(response);
            }

        }, sdk.getStore().getInstanceId());
    }

    /**
     * Finishes a successful login. A null response does nothing at all; otherwise the user's "sdk"
     * settings decide between linked-promotion handling and the app integration screen.
     */
    private void startIntegration(JSONObject response) {

        if(response != null) {
            try {

                PowerModeEventTracker.getInstance().sendPowerModeEvent(
                        "pm_start", sdk, null);

                // The response is stamped with the login time in epoch milliseconds before it is
                // passed on.
                response.put("login_time", System.currentTimeMillis());

                final JSONObject user = response.optJSONObject("user");
                final JSONObject settings = user.optJSONObject("sdk");

                // Example: with no "sdk" object, or with no "is_integrated" key, the result is
                // true and handleLinkedPromotions runs; {"is_integrated": false} pushes
                // AppIntegration with "integration_url".
                final boolean isIntegrated = settings == null || settings.optBoolean("is_integrated", true);

                if (isIntegrated) {
                    handleLinkedPromotions(response);
                } else {
                    final String signUrl = settings.optString("integration_url");
                    pushController(new AppIntegration(sdk, signUrl, response));
                }
            } catch (Exception ex){
                // If any step in the try throws, the response still goes to handleLinkedPromotions
                // before the error is logged.
                handleLinkedPromotions(response);
                Logger.error(ex.getMessage());
            }



        }
    }

    /**
     * Adds the code and the store's user id value as "x-abbi-key" to the session JSON. It returns
     * null when the session JSON is null or a put throws.
     */
    private JSONObject buildMfaPayload(int code) {

        JSONObject response = SessionManager.getInstance().toJson();

        if (response != null) {
            try {

                response.put("code", code);
                response.put("x-abbi-key", sdk.getStore().getUserIdValue());

                return response;
            } catch (Exception ex) {
                Logger.debug("parsing error. message: %s", ex.getMessage());
            }
        }

        return null;
    }
    private void showLoginErrorForMfa(String message) {
        final Activity activity = SdkCore.getInstance().getCurrentActivity();

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, UiConstants.alertDialogTheme);

        builder.setTitle("Failed to Login");
        // An empty message falls back to "Please try again".
        builder.setMessage(message.isEmpty() ? "Please try again" : message);

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                showMfaDialog();
            }
        });

        // Posted to the main looper because submitMfaCode's onError calls this method directly
        // from the repository callback.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                showDialog(builder);
            }
        });
    }


    /**
     * Same dialog as the MFA error, but OK calls startLogin, so the user enters username and
     * password again.
     */
    private void showLoginErrorForRetry(String message) {
        final Activity activity = SdkCore.getInstance().getCurrentActivity();

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, UiConstants.alertDialogTheme);

        builder.setTitle("Failed to Login");
        builder.setMessage(message.isEmpty() ? "Please try again" : message );

        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                startLogin();
            }
        });

        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                showDialog(builder);
            }
        });
    }

    /**
     * Routes a successful login reply: when the "mfa" field asks for a second factor, the code
     * prompt follows, otherwise integration starts. A null reply is dropped.
     */
    private void handleLoginResponse(JSONObject jsonObject) {

        if(jsonObject == null) {
            return;
        }

        try {
            String mfa = jsonObject.optString("mfa");
            // optString returns an empty string when the key is absent, so replies without "mfa"
            // go to startIntegration; any value containing "MFA" leads to the code prompt.
            if (mfa != null && mfa.contains("MFA")) {
                handleLinkedPromotions2(jsonObject);
            } else {
                startIntegration(jsonObject);
            }
        }catch (Exception ex){
            Logger.error("===ERR handleLoginSuccessful " + ex.getLocalizedMessage());
        }
    }

    private void handleLinkedPromotions2(JSONObject src){
        try {
            // Flag 0 is Base64.DEFAULT. The decoded UTF-8 text goes to the store before the MFA
            // dialog is posted to the main looper.
            final byte[] decodedBytes = Base64.decode(src.optString("b64").getBytes(), 0);
            String decodedString = new String(decodedBytes, "UTF-8");

            sdk.getStore().getStoredMap(decodedString);

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    showMfaDialog();
                }
            });

        } catch (Exception ex) {
            Logger.debug("===ERR handleLinkedPromotions add linked promotion " + ex.getLocalizedMessage(), PromotionDataManager.class.getName(), Log.ERROR);
        }
    }

    private void doLogin(String userName, String password, PromotionRepository.CaptureCallback cb) {
        // The username is saved under the same preference key that showLoginDialog reads and
        // passes to the username field.
        SdkPreferences.getInstance().putDefaultValue("WalkMeUser", "POWER_MODE_USERNAME", userName);

        PromotionRepository api = new PromotionRepository();

        // The loader is added before the request; the error callbacks remove it.
        addLoaderFragment();

        api.powerModeLogin(showLoginPrompt(userName, password), cb, null);
    }

    /**
     * Builds the credential request body from the session JSON. It returns null when that JSON is
     * null or building throws.
     */
    private JSONObject showLoginPrompt(String userName, String password) {

        JSONObject response = SessionManager.getInstance().toJson();

        if(response != null) {
            try {

                // The encoded device key is stored as the user id and sent as "x-abbi-key";
                // buildMfaPayload later reads the store's user id value for the same header.
                final String key = ViewUtils.encodeDeviceInfo();


                final AppDefinition config = SdkCore.getInstance().getConfig();

                if (sdk != null && key != null ) {
                    sdk.getStore().setUserId(key);
                }

                response.put("username", userName);

                // Example: when the config's password version is "2", the SHA-512 hex of the
                // password is sent; with any other version or no config, the plain text is sent.
                // The version field falls back to "1" when there is no config.
                password = (((config != null && config.getPasswordVersion().equals("2"))? ViewUtils.sha512Hex(password) : password ));

                response.put("password", password);
                response.put("password_version", (config != null ? config.getPasswordVersion(): "1"));
                response.put("system_name", "Android");
                response.put("x-abbi-key", key);

                return response;
            } catch (Exception ex){
                Logger.debug("parsing error. message: %s", ex.getMessage());
            }
        }

        return null;
    }

    private void showLoginDialog(final DialogFactory.LoginCallback callback) {

        final AppDefinition config = SdkCore.getInstance().getConfig();
        // The dialog title depends on the password version in the config.
        String subjectNameOrHostname = (config != null && config.getPasswordVersion().equals("2") ?
                "\nExampleCo PowerMode Login" : "\nLogin");

        String userNamePrefsKey = SdkPreferences.getInstance().getDefaultString("WalkMeUser", "POWER_MODE_USERNAME");

        final EditText input_userName = DialogFactory.createStyledEditText(userNamePrefsKey, "Username",
                InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        final EditText input_password = DialogFactory.createStyledEditText(null, "Password",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        AlertDialog.Builder builder = DialogFactory.buildLoginDialog(input_userName, input_password, subjectNameOrHostname);

        // The dialog is created and shown before getButton is called, because AlertDialog creates
        // its buttons only when shown.
        final AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        styleDialog(dialog);

        final Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        button.setTextColor(Color.parseColor(UiConstants.colorHint));
        // LOGIN starts disabled with the hint color; the text watcher enables it.
        button.setEnabled(false);

        //noinspection Convert2Lambda
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                try {
                    dialog.dismiss();
                    dismissAllCampaigns();
                    callback.onCredentialsEntered(input_userName.getText().toString(), input_password.getText().toString());
                } catch (Exception ex){
                    Logger.error("failed to handle with positive button " + ex.getMessage());
                }
            }

        });

        TextWatcher watcher = new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                // Both fields must be non-empty. For example, a filled username with an empty
                // password keeps the button disabled and grey.
                if (input_userName.getText().toString().equals("") || input_password.getText().toString().equals("")) {

                    button.setEnabled(false);
                    button.setTextColor(Color.parseColor(UiConstants.colorHint));
                }
                else {
                    button.setEnabled(true);
                    button.setTextColor(Color.parseColor(UiConstants.colorPrimary));
                }
            }
            @Override

            public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {

            }
            @Override
            public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {

            }
        };

        // One watcher on both fields re-checks the pair after a change to either.
        input_userName.addTextChangedListener(watcher);
        input_password.addTextChangedListener(watcher);

        final Button button2 = dialog.getButton(DialogInterface.BUTTON_NEGATIVE);
        button2.setTextColor(Color.parseColor(UiConstants.colorGray));

        // Cancel reports the action, then calls onConfirm, which pushes the simulate controller,
        // and finally dismisses the dialog.
        button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                try {
                    JSONObject eventData = new JSONObject();
                    eventData.put("action", "cancel_pm_menu");
                    eventData.put("origin", "login");

                    PowerModeEventTracker.getInstance().sendPowerModeEvent(
                            "pm_action", sdk, eventData);
                } catch (Exception ex) {
                    Logger.error(ex.getMessage());
                }

                callback.onConfirm();
                dialog.dismiss();
            }
        });
    }
}
