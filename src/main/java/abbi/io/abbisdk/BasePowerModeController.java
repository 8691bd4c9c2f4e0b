/*
 * Base behaviour shared by the power-mode controllers. The constructor subscribes to a fixed list
 * of event-bus keys, and onEvent reacts to configuration changes, fetched data, token expiry and
 * foreground changes. Navigation works by building a new controller and handing it to
 * pushController. Dialogs go through showDialog, then showTitledDialog, showStyledDialog and
 * styleDialog, and these keep at most one tracked dialog in currentDialog. Overlay, dialog and
 * loader-fragment work is posted to the main looper. register only adds touch listening, while
 * unregister removes both touch and bus listening and clears the lazy component's listeners.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

/**
 * Touch, bus and bubble callbacks arrive here. Most of them are empty hooks that subclasses
 * override to add their own capture or navigation behaviour.
 */
public abstract class BasePowerModeController implements EventBus.BroadcastListener, TouchEventDispatcher.TouchListener, BubbleActionListener {


    /**
     * Set just before the configuration-change dismiss, so that the dismiss listener keeps
     * currentDialog for re-showing. The listener consumes the flag once.
     */
    private boolean ignoreDismiss = false;
    /**
     * The single red border overlay attached to the current activity's decor view. Each
     * showOverlay call replaces it, and it is detached again by removeOverlayDelayed.
     */
    private View overlayView;
    /**
     * The dialog shown last through styleDialog. It is cleared on dismiss or cancel and re-shown
     * on a configuration change.
     */
    private AlertDialog currentDialog;
    protected SdkContext sdk;
    /**
     * Tag the loader fragment is added under, so that removeLoaderFragment can look the same
     * fragment up again.
     */
    private static String fragmentTag = "WALKME_FRAGMENT_LOADER";

    public BasePowerModeController(SdkContext sdk) {
        this.sdk = sdk;

        // Only five of these keys are acted on in onEvent: configuration changed, data fetched,
        // both token-expiry keys and app foreground. The others reach onEvent with no effect here
        // unless a subclass overrides it.
        EventBus.getInstance().register(this,
                "walkme.sdk.BUS_KEY_CONFIGURATION_CHANGED",
                "walkme.sdk.BUS_KEY_PROMOTION_CHOSEN",
                "walkme.sdk.BUS_KEY_PROMOTION_ACTIVITY_GONE",
                "walkme.sdk.BUS_KEY_SIMULATE_ERROR_MESSAGE",
                "walkme.sdk.KEY_SHOUTOUT_STARTED",
                "walkme.sdk.BUS_KEY_RECAPTURE_SCREEN_CHOSEN",
                "walkme.sdk.BUS_KEY_SHOW_ELEMENT_CHOSEN",
                "BUS_KEY_TOKEN_EXPIRED",
                "walkme.sdk.BUS_KEY_SIMULATE_GOAL_REACHED_MESSAGE",
                "walkme.sdk.KEY_SEND_LOGS",
                "walkme.sdk.DATA_FETCHED",
                "walkme.sdk.KEY_SYNC_APP",
                "walkme.sdk.IS_APP_FOREGROUND",
                "BUS_KEY_TOKEN_EXPIRED_WITH_RE_LOGIN");
    }

    /**
     * Walks the view tree depth first. Each TextView whose colour is exactly white turns black,
     * and on API 17 and later it is forced left-to-right. Groups recurse into every child, and all
     * other views are left alone.
     */
    private void fixTextColors(View fragment) {
        if (fragment instanceof TextView) {
            try {
                TextView tv = (TextView) fragment;
                // Only the exact opaque white value matches, so near-white or translucent white
                // text keeps its colour.
                if (tv.getCurrentTextColor() == Color.WHITE) {
                    tv.setTextColor(Color.BLACK);
                }
                if (Build.VERSION.SDK_INT >= 17) {
                    tv.setTextDirection(View.TEXT_DIRECTION_LTR);
                    tv.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                }
            } catch (Throwable e) {
                // A failure is logged and does not stop the walk, so the recursion still continues
                // with the sibling views.
                Logger.error(e.getMessage() + "");

            }
        } else if (fragment instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) fragment).getChildCount(); i++) {
                fixTextColors(((ViewGroup) fragment).getChildAt(i));
            }
        }
    }

    /**
     * Builds a Cancel/Login dialog on the current activity. Login pushes a fresh PowerModeLogin
     * controller, and Cancel only dismisses. Because it goes through showDialog, it also replaces
     * any dialog already tracked.
     */
    private void showLoginPrompt(String title, String message) {
        try {
            Activity activity = SdkCore.getInstance().getCurrentActivity();
            AlertDialog.Builder dialog = new AlertDialog.Builder(activity,UiConstants.alertDialogTheme);
            dialog.setTitle(title);
            dialog.setMessage(message);
            dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            dialog.setPositiveButton("Login", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    PowerModeLogin loginController = new PowerModeLogin(sdk);
                    pushController(loginController);
                }
            });
            showDialog(dialog);
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }

    }

    /**
     * Bus registration already happened in the constructor. After unregister, calling register
     * again restores touch events but not bus events.
     */
    public void register() {
        TouchEventDispatcher.getInstance().addListener(this);
    }

    /**
     * Runs on the main looper after delay milliseconds. An overlay that is not attached to a
     * parent is left referenced rather than cleared.
     */
    protected void removeOverlayDelayed(int delay) {
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (overlayView != null) {
                        if (overlayView.getParent() != null) {
                            ((ViewGroup) overlayView.getParent()).removeView(overlayView);
                            overlayView = null;
                        }
                    }

                } catch (Exception e) {
                    Logger.error(e.toString());
                }
            }
        }, delay);
    }

    /**
     * Preview state is forwarded to the lazy component and silently dropped when no lazy component
     * exists.
     */
    protected void dispatchEvent(PreviewEvent event) {
        if (sdk != null && isSdkAvailable()) {
            sdk.getLazyComponent().setViewRegistrar(event);
        }
    }

    /**
     * Back pressed while this controller is in charge; true when it handled it. Nothing to close
     * here.
     */
    public boolean onBackPressed() {
        return false;
    }

    /**
     * A tap on the floating bubble's main button: nothing here; the controllers that act on it
     * override this and call it first.
     */
    @Override
    public void openEditor() {
    }

    /**
     * A failed push is only logged, so the current controller stays in charge.
     */
    protected void pushController(BasePowerModeController newController) {
        try {
            if (sdk != null) {
                sdk.getSdk().pushController(newController);
            }
        } catch (Exception e) {
            Logger.error(e.getMessage() + "");
        }
    }

    /**
     * Passes no custom title, so the builder's own title and message are used as they are.
     */
    protected void showDialog(final AlertDialog.Builder dialog) {
        showTitledDialog(dialog, null, null);
    }

    protected void showTitledDialog(final AlertDialog.Builder dialog,
                                    final String title,
                                    final String message) {
        // The custom title, when present, defaults to black.
        showStyledDialog(dialog, title, message, Color.BLACK);
    }

    /**
     * Shows the builder's dialog in place of any tracked one, styles its list and buttons, and
     * optionally replaces its title area. Any exception is logged and no dialog is tracked.
     */
    protected void showStyledDialog(final AlertDialog.Builder dialog,
                                    final String title,
                                    final String message, final int titleColor) {
        try {
            // Dismissing the old dialog runs its dismiss listener, which clears currentDialog
            // unless ignoreDismiss is set.
            if (currentDialog != null && currentDialog.isShowing()) {
                currentDialog.dismiss();
            }
            final AlertDialog alert = dialog.create();
            // A list view exists only for dialogs built with items. In that case it gets LTR
            // direction and a 2-pixel light-gray divider.
            ListView listView = alert.getListView();
            if (listView != null) {
                try {
                    if (Build.VERSION.SDK_INT >= 17) {
                        listView.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                        listView.setTextDirection(View.TEXT_DIRECTION_LTR);
                    }
                } catch (Throwable e) {
                    Logger.error(e.getMessage() + "");

                }
                listView.setDivider(new ColorDrawable(Color.parseColor(UiConstants.colorLightGray)));
                listView.setDividerHeight(2);
            }
            // With both flags off, back and outside taps do nothing, so the dialog closes only
            // through its buttons or a dismiss call.
            alert.setCanceledOnTouchOutside(false);
            alert.setCancelable(false);
            alert.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface arg0) {
                    // Button colours are applied in onShow because the buttons are only available
                    // from the shown dialog.
                    currentDialog = alert;
                    Button btnNegative = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
                    if (btnNegative != null) {
                        btnNegative.setTextColor(Color.parseColor(UiConstants.colorGray));
                    }
                    Button btnPositive = alert.getButton(DialogInterface.BUTTON_POSITIVE);
                    if (btnPositive != null) {
                        btnPositive.setTextColor(Color.parseColor(UiConstants.colorPrimary));
                    }
                }
            });

            // The custom title bar is built only for a non-empty title. A message without a title
            // is therefore ignored, and the builder's own message stays in use.
            if (!TextUtils.isEmpty(title)) {

                final LinearLayout titleBar = new LinearLayout(SdkCore.getInstance().getCurrentActivity());
                try {
                    if (Build.VERSION.SDK_INT >= 17) {
                        titleBar.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                        titleBar.setTextDirection(View.TEXT_DIRECTION_LTR);
                    }
                } catch (Throwable e) {
                    Logger.error(e.getMessage() + "");

                }
                int padding = ViewUtils2.dpToPx(5);
                titleBar.setPadding(padding, padding, padding, padding);
                titleBar.setOrientation(LinearLayout.VERTICAL);
                final LinearLayout title_linear_layout = new LinearLayout(SdkCore.getInstance().getCurrentActivity());
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                padding = ViewUtils2.dpToPx(5);
                // Margins are 10dp on the left and 5dp on the other three sides. The outer bar
                // adds another 5dp of padding on every side.
                params.setMargins(ViewUtils2.dpToPx(10), padding, padding, padding);
                title_linear_layout.setLayoutParams(params);
                title_linear_layout.setOrientation(LinearLayout.VERTICAL);
                final TextView titleView = new TextView(SdkCore.getInstance().getCurrentActivity());
                titleView.setTextSize(20);
                titleView.setLineSpacing(1, 1);
                titleView.setText(title);
                titleView.setTypeface(null, Typeface.BOLD);
                titleView.setTextColor(titleColor);
                title_linear_layout.addView(titleView);

                if (!TextUtils.isEmpty(message)) {
                    final TextView messageView = new TextView(SdkCore.getInstance().getCurrentActivity());
                    messageView.setTextSize(18);
                    messageView.setLineSpacing(1, 1);
                    messageView.setText(message);
                    title_linear_layout.addView(messageView);
                }
                titleBar.addView(title_linear_layout);
                alert.setCustomTitle(titleBar);
            }
            // styleDialog runs after show so that the window's decor view exists when
            // peekDecorView is called.
            alert.show();
            styleDialog(alert);

        } catch (Exception e) {
            Logger.error("setDialogStyle " + e.getMessage());
        }
    }

    /**
     * Tags the decor view, recolours the text 50 ms later, records the dialog as current, and
     * installs dismiss and cancel listeners that clear currentDialog.
     */
    protected void styleDialog(final AlertDialog dialog) {
        try {
            View view = dialog.getWindow().peekDecorView();
            if (view != null) {
                view.setTag("WALKME_VIEW");
            }
            // Posted with a 50 ms delay, so the text walk runs after show has returned and the
            // dialog's views are in place.
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        View mainView = dialog.getWindow().peekDecorView();
                        if (mainView != null) {
                            View rootView = ViewUtils2.findDialogLayout(new WeakReference<View>(mainView));
                            if (rootView != null) {
                                fixTextColors(rootView);
                            }
                        }
                    } catch (Exception e) {
                        Logger.error(e.getMessage() + "");
                    }
                }
            }, 50);

            currentDialog = dialog;

            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // During a configuration change, this dismiss keeps currentDialog so that
                    // onEvent can show it again. The flag is then reset for the next dismiss.
                    if (ignoreDismiss) {
                        ignoreDismiss = false;
                    } else {
                        currentDialog = null;
                    }
                }
            });

            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Since styleDialog's callers make dialogs non-cancelable, this runs only on
                    // explicit cancel calls.
                    currentDialog = null;
                }
            });

        } catch (Exception e) {
        }
    }

    /**
     * Posted to the main thread. It detaches any attached previous overlay, then adds a new red
     * border of width 10 around r to the activity's decor view.
     */
    protected void showOverlay(final RectF r) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    Activity act = SdkCore.getInstance().getCurrentActivity();
                    if (act != null) {
                        View rootView = act.getWindow().peekDecorView();
                        if (rootView != null) {
                            ViewGroup group = (ViewGroup) rootView;

                            if (overlayView != null) {
                                if (overlayView.getParent() != null) {
                                    ((ViewGroup) overlayView.getParent()).removeView(overlayView);
                                    overlayView = null;
                                }
                            }

                            overlayView = ViewUtils2.createBorderOverlay(r, Color.parseColor(UiConstants.colorRed), 10);
                            group.addView(overlayView);
                        }
                    }
                } catch (Exception e) {
                    Logger.error(e.toString());
                }
            }
        });

    }

    /**
     * False on tablets, as judged by ViewUtils2 for the current activity.
     */
    protected boolean shouldShowOverlay() {
        return !ViewUtils2.isTablet(SdkCore.getInstance().getCurrentActivity());
    }

    @Override
    public void onDispatchedTouch(MotionEvent e) {

    }

    @Override
    public void onEvent(String event, Bundle args) {
        // On rotation or other configuration changes, the tracked dialog is dismissed and shown
        // again.
        if ("walkme.sdk.BUS_KEY_CONFIGURATION_CHANGED".equals(event)) {
            try {
                if (currentDialog != null) {
                    // Dismiss and re-show the dialog so it survives the configuration change
                    try {
                        ignoreDismiss = true;
                        currentDialog.dismiss();
                    } catch (Exception e) {
                        Logger.error("focus change on presented alert: " + " " + e);
                    } finally {
                        // show sits in finally, so the dialog is re-shown even when dismiss
                        // throws.
                        currentDialog.show();
                    }
                }
            } catch (Exception e) {
                Logger.error("something went wrong with configuration change " + e.getMessage());
            }
        }
        // Acts only while the state manager is busy and not in error. It drops the loaded
        // promotions and then tears down the campaigns.
        if ("walkme.sdk.DATA_FETCHED".equals(event) && SdkStateManager.getInstance().isBusy() && !SdkStateManager.getInstance().isErrorState()) {
            PromotionManager2 pmManager = PromotionDataManager.getInstance().getPromoData();
            if (pmManager != null) {
                pmManager.clearPromotions();
            }
            dismissAllCampaigns();
        }
        // Both token-expiry keys tear down the campaigns and leave power mode, but only while
        // busy. The re-login variant then prompts on top of the simulate controller that
        // exitPowerMode pushed.
        if ("BUS_KEY_TOKEN_EXPIRED".equals(event) && SdkStateManager.getInstance().isBusy()) {
            dismissAllCampaigns();
            exitPowerMode();
        }
        if ("BUS_KEY_TOKEN_EXPIRED_WITH_RE_LOGIN".equals(event) && SdkStateManager.getInstance().isBusy()) {
            dismissAllCampaigns();
            exitPowerMode();
            showLoginPrompt("Token Expired", "Your login has expired. Please re-login in order to continue using Power Mode");
        }
        if ("walkme.sdk.IS_APP_FOREGROUND".equals(event)) {
            // A bundle without the flag counts as foreground, because the default is true.
            onForegroundChanged(args.getBoolean("walkme.sdk.IS_APP_FOREGROUND", true));
        }
    }

    /**
     * The app came back to the foreground (true) or went to the background (false); a change of the
     * window's focus, such as a dialog opening over the app, is onFocusChanged.
     */
    public void onForegroundChanged(boolean foreground) {
    }

    @Override
    public void onVisibilityChanged2(boolean visible) {

    }

    /**
     * Undoes both the constructor's bus registration and register's touch listener. It also clears
     * the bubble and precise-capture listeners that subclasses set.
     */
    public void unregister() {
        TouchEventDispatcher.getInstance().removeListener(this);
        EventBus.getInstance().unregister(this);
        if (sdk != null && isSdkAvailable()) {
            sdk.getLazyComponent().setBubbleActionListener(null);
            sdk.getLazyComponent().setPreciseCaptureListener2(null);
        }
    }

    /**
     * Stores the response, clears promotions, simulation preferences and goal names, hides the
     * loader, dismisses campaigns, and finally pushes a PowerModeController. An exception at any
     * step skips the remaining steps.
     */
    protected void handleLinkedPromotions(JSONObject response) {
        try {
            if (sdk != null) {
                if (response != null) {
                    sdk.getStore().updateFromJson(response);
                }
            }
            ABBI.setFlag(1739);
            PromotionManager2 pmManager = PromotionDataManager.getInstance().getPromoData();
            if (pmManager != null) {
                pmManager.clearPromotions();
            }
            SdkPreferences sdkPrefs = SdkPreferences.getInstance();
            // Removes the three simulation values and the goal names, so that the next controller
            // starts with none of the previous simulated state.
            sdkPrefs.removeDefaultValue("WalkMeUser", "POWER_MODE_SIMULATE_DEVICE_ID");
            sdkPrefs.removeDefaultValue("WalkMeUser", "POWER_MODE_SIMULATE_PROMOTIONS");
            sdkPrefs.removeDefaultValue("WalkMeUser", "POWER_MODE_SIMULATE_GOALS_IDS");
            sdkPrefs.removeGoalNames();
            removeLoaderFragment();
            dismissAllCampaigns();
            if (sdk != null) {
                PowerModeController powerModeController = new PowerModeController(sdk);
                pushController(powerModeController);
            }
        } catch (Exception e) {
            Logger.debug("===ERR handleLinkedPromotions add linked promotion " + e.getLocalizedMessage(), PromotionDataManager.class.getName(), Log.ERROR);
        }
    }

    @Override
    public void onFocusChanged(boolean hasFocus) {
        // A focus change triggers a layout refresh, but only when the lazy component exists and
        // the state manager is busy.
        if (sdk != null && isSdkAvailable() && SdkStateManager.getInstance().isBusy()) {
            sdk.getLazyComponent().refreshLayout();
        }
    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    /**
     * Returns whatever dismissPopup on the lazy component returns. When that component is absent,
     * the result is false and dismissPopup is not called.
     */
    public boolean isPowerModeActive() {
        boolean activated = false;
        if (isSdkAvailable()) {
            activated = sdk != null && sdk.getLazyComponent().dismissPopup();
        }
        return activated;
    }

    /**
     * True only when sdk is set and it reports a lazy component.
     */
    protected boolean isSdkAvailable() {
        boolean available = false;
        if (sdk != null && sdk.hasLazyComponent()) {
            available = true;
        }
        return available;
    }

    /**
     * Unlike isSdkAvailable, this does not check hasLazyComponent before fetching the component.
     */
    protected FloatingBubbleController getPowerModeController() {
        if (sdk != null) {
            return sdk.getLazyComponent();
        }
        return null;

    }

    /**
     * Clears the pending promotions and walkthrough first, then broadcasts DESTROY_ALL_CAMPAIGNS
     * with no arguments. If one step throws, the later steps are skipped.
     */
    protected void dismissAllCampaigns() {
        try {
            PromotionDataManager.getInstance().clearPendingPromotion();
            PromotionDataManager.getInstance().clearPendingLauncherPromotion();
            PromotionManager.getInstance().clearCurrent();
            PromotionManager.getInstance().clearPendingWalkthrough();
            EventBus.getInstance().send("walkme.sdk.DESTROY_ALL_CAMPAIGNS", null);
        } catch (Exception e) {
            Logger.error("dismissAllActiveCampaigns " + e.getMessage());
        }
    }

    /**
     * Posted to the main thread. It does nothing when there is no current activity, and otherwise
     * places a LoadingFragment over the activity's content view.
     */
    protected void addLoaderFragment() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    Activity activity = SdkCore.getInstance().getCurrentActivity();
                    if (activity == null) {
                        return;
                    }
                    Fragment myFragment = new LoadingFragment();
                    android.app.FragmentManager fragmentManager = activity.getFragmentManager();
                    android.app.FragmentTransaction ft = fragmentManager.beginTransaction();
                    ft.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
                    // The fragment is added under fragmentTag, which is the tag
                    // removeLoaderFragment searches for.
                    fragmentManager.beginTransaction().add(android.R.id.content, myFragment, fragmentTag).commit();
                    ft.commitAllowingStateLoss();
                } catch (Exception e) {
                    Logger.error(" addLoaderFragment failed : " + " " + e.getMessage());
                }
            }
        });
    }

    /**
     * Posted to the main thread. It removes the fragment found under fragmentTag, with a fade.
     * After two adds, one call removes only one of the fragments.
     */
    void removeLoaderFragment() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    Activity activity = SdkCore.getInstance().getCurrentActivity();
                    if (activity == null) {
                        return;
                    }
                    android.app.FragmentManager fragmentManager = activity.getFragmentManager();
                    Fragment loader = fragmentManager.findFragmentByTag(fragmentTag);
                    if (loader != null) {
                        android.app.FragmentTransaction ft = fragmentManager.beginTransaction();
                        ft.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
                        Logger.debug("remove fragment with tag  = ");
                        ft.remove(loader).commit();
                    }
                } catch (Exception e) {
                    Logger.error(" removeLoaderFragment failed : " + " " + e.getMessage());
                }
            }
        });
    }

    protected void exitPowerMode() {
        if (sdk != null) {
            // The exit event is sent while the lazy component and token still exist. After it, the
            // component is released, the saved token is cleared and the simulate controller takes
            // over.
            PowerModeEventTracker.getInstance().sendPowerModeEvent("pm_exit", sdk, null);
            sdk.releaseLazyComponent();
            sdk.getStore().clearSavedToken();
            pushController(new PowerModeSimulateController(sdk));
        }
    }


}
