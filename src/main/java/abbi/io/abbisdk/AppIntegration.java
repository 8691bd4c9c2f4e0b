/*
 * Runs a one-shot app integration flow on top of the power-mode controller base. Registering
 * publishes an active preview state, then on the main thread clears the loader and campaigns and
 * shows a rounded progress dialog that outside touches cannot close. A background thread makes the
 * blocking integration call with the stored integration URL plus the app id, device id and token,
 * and posts the result back to the main looper. Success shows a confirmation, then dismisses and
 * hands the config to handleLinkedPromotions; failure offers a retry of the same flow or a cancel
 * that pushes a controller chosen by whether a config was given.
 */
package abbi.io.abbisdk;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONObject;

public class AppIntegration extends BasePowerModeController {

    /**
     * Appended to the integration URL; when null or empty, the worker thread makes no call and
     * posts no result.
     */
    private String appId;
    private ProgressBar progressBar;
    private TextView statusText;
    /**
     * Passed to handleLinkedPromotions after success, and also picks the controller pushed on
     * cancel: null gives PowerModeController, non-null gives PowerModeSimulateController.
     */
    private JSONObject appConfig;
    
    public AppIntegration(SdkContext sdk, String appId, JSONObject appConfig){
        super(sdk);
        // The progress bar and status text are created once here and reused by every
        // startIntegration run, including retries from the error dialog.
        this.progressBar = new ProgressBar(SdkCore.getInstance().getCurrentActivity(), null, android.R.attr.progressBarStyleSmall);
        this.statusText = new TextView(SdkCore.getInstance().getCurrentActivity());
        this.appConfig = appConfig;
        this.appId = appId;
    }

    private void startIntegration(){
        try {
            // Local copy so the posted runnables below update the same view the dialog was built
            // with.
            final TextView statusText = this.statusText;
            if (statusText == null) return;
            statusText.setText("Integrating App...");
            final AlertDialog dialog = DialogFactory.buildProgressDialog(statusText, progressBar).create();

            GradientDrawable gradientDrawable = new GradientDrawable();
            gradientDrawable.setShape(GradientDrawable.RECTANGLE);
            gradientDrawable.setCornerRadius(50);
            gradientDrawable.setColor(Color.WHITE);
            
            if (dialog.getWindow() != null){
                dialog.getWindow().setBackgroundDrawable(gradientDrawable);
            }

            // The dialog then ends only through the dismiss calls in the posted result handlers.
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            styleDialog(dialog);

            // The network call runs off the main thread; every view change is posted back through
            // a main-looper Handler.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (!TextUtils.isEmpty(appId)) {
                        final boolean success = AnalyticsManager.getInstance().getEventManager().integrateSdk(sdk.getStore().getIntegrationUrl() + appId, sdk.getStore().getDeviceId(), sdk.getStore().getToken());

                        // The result is shown only after a fixed 4000 ms, even if the call returns
                        // sooner; on success a further 3000 ms pass, so about 7 s go by before
                        // finishIntegration.
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (success){
                                    if (progressBar != null) progressBar.setVisibility(View.GONE);
                                    if (statusText != null) statusText.setText("App successfully integrated");

                                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            dialog.dismiss();
                                            finishIntegration();
                                        }
                                    }, 3000);
                                } else {
                                    // Failure closes the progress dialog before the error dialog
                                    // opens, so the two are never shown together.
                                    dialog.dismiss();
                                    showIntegrationError();
                                }
                            }
                        }, 4000);
                    }
                }
            }).start();
        } catch (Exception e){
            Logger.error(e.getMessage());
        } 
    }

    private void finishIntegration(){
        handleLinkedPromotions(appConfig);
    }

    private void showIntegrationError(){
        AlertDialog.Builder builder = new AlertDialog.Builder(SdkCore.getInstance().getCurrentActivity(), UiConstants.alertDialogTheme);
        builder.setPositiveButton("Try Again", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Retry restarts the whole flow with a new progress dialog built from the same
                // views.
                startIntegration();
            }
        });

        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    dialog.dismiss();
                    pushController(appConfig == null ? new PowerModeController(sdk) : new PowerModeSimulateController(sdk));
                } catch (Exception e){
                    Logger.error(e.getMessage());
                }
            }
        });

        showStyledDialog(builder,
                         "Oops! something went wrong.",
                         "Walkme couldn't connect your app to the console. \nPlease check your app settings and internet connection.",
                         Color.parseColor("#f0a7c0"));
    }

    @Override
    public void register() {
        super.register();
        // The active state is dispatched synchronously, before the posted main-thread work below.
        dispatchEvent(PreviewStateEvents.active());
    
        // Posted to the main looper so removeLoaderFragment, dismissAllCampaigns and
        // startIntegration run in that order on the main thread after register returns; any
        // exception among them is logged and stops the rest.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    removeLoaderFragment();
                    dismissAllCampaigns();
                    startIntegration();
                } catch (Exception e){
                    Logger.error(e.getMessage());
                }
            }
        });
    }

    @Override
    public void unregister() {
        super.unregister();
    }
}
