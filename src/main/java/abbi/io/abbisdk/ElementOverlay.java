/*
 * Draws a spotlight over one captured UI element and offers a menu of actions for it. Construction
 * takes or looks up the element description and starts a main-thread retry loop. Each attempt
 * either resolves a web element asynchronously, when the description has a web descriptor, or
 * searches the native view hierarchy. On success it adds a SpotlightView, inside a full-window
 * RelativeLayout, to the activity's root decor view and dispatches a preview state event. After
 * six failed attempts it dispatches a failure state instead. onResume opens the menu, whose
 * choices remove the overlay and then go back to the list, recapture, refresh (which restarts the
 * loop) or stop.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ElementOverlay extends BasePowerModeController {


    /**
     * Form entry matched by key in DataStore; refreshElement replaces it with a fresh lookup by
     * the element's id.
     */
    private ElementItem registeredItem;
    private RelativeLayout overlayLayout;
    private ViewGroup container;
    /**
     * Description that every lookup attempt uses; while it is null, each attempt counts as a
     * failure.
     */
    private CampaignItem elementInfo;
    /**
     * True while the add of the overlay is queued on the main looper, so a second showHighlight
     * before that runnable runs does not queue another add; the runnable reads the field at run
     * time, so it attaches the newest layout.
     */
    private boolean addPending = false;

    public ElementOverlay(SdkContext sdk,String elementGuid) {
        super(sdk);

        registeredItem = DataStore.getInstance().findFormByKey(elementGuid);
        if (registeredItem != null) {
            elementInfo = registeredItem.getElement();
            // overlayLayout is still null at this point, so the retry loop is always scheduled
            // when the key is found; an unknown key schedules nothing and the overlay never
            // appears.
            if (overlayLayout==null || overlayLayout.getParent() == null)
                scheduleRetry();
        }
    }

    public ElementOverlay(SdkContext sdk, CampaignItem elementItem) {
        super(sdk);

        elementInfo = elementItem;
        // As above, the condition is always true here, so the retry loop always starts.
        if (overlayLayout==null || overlayLayout.getParent() == null)
            scheduleRetry();
    }

    /**
     * bounds are in window coordinates and are modified in place; v is null for web elements, so
     * no parent offset is applied to them.
     */
    private void showHighlight(final RectF bounds,final View v) {
        try {
            final Activity activity = SdkCore.getInstance().getCurrentActivity();
            if (activity == null)
                return;
            // Attaching to the root decor view lets the overlay cover the whole window, including
            // areas outside the content view.
            container = (ViewGroup)ViewUtils2.getRootDecorView(activity);
            if (container == null)
                return;

            overlayLayout = new RelativeLayout(activity);
            overlayLayout.setTag("WALKME_VIEW");
            overlayLayout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

            int containerW = container.getWidth();
            int containerH = container.getHeight();

            // With an offset front view and a native target, the rectangle moves into the parent's
            // space, e.g. left 300 with the parent at window x 100 becomes 200, and the spotlight
            // is sized to the parent instead of the root.
            boolean fixedTarget = ViewUtils2.hasOffsetFrontView();
            if (fixedTarget && v != null) {

                // Express the bounds relative to the target's parent view
                View parent = ViewUtils2.getParentView(v);
                int[] offset = ViewLocator.getWindowLocation(parent);
                bounds.left-= offset[0];
                bounds.right-= offset[0];
                bounds.top-= offset[1];
                bounds.bottom-= offset[1];
                containerW = parent.getWidth();
                containerH = parent.getHeight();

            }
            Rect r = new Rect();
            // Rounds each edge to the nearest integer, e.g. 10.4 to 10 and 10.6 to 11.
            bounds.round(r);
            final SpotlightView spotlight = new SpotlightView(activity,r,containerW,containerH,null,true);
            if (fixedTarget) {
                spotlight.setLayoutParams(new RelativeLayout.LayoutParams(containerW,containerH));
            }

            this.overlayLayout.addView(spotlight);
            // A clickable layout consumes touches, so taps on the dimmed area do not reach the
            // views underneath.
            overlayLayout.setClickable(true);
            if (overlayLayout.getParent() == null && !addPending) {
                addPending = true;
                Handler handler = new Handler(Looper.getMainLooper());
                // Adding the view and starting the animation are posted to the main looper because
                // this method can run from an async find callback; refreshLayout runs only after
                // the add.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (container != null) {
                            container.addView(overlayLayout);
                            spotlight.animateIn();
                            addPending = false;
                            if (fixedTarget)
                                sdk.getLazyComponent().refreshLayout();

                        }
                    }
                });

            }
        } catch (Exception e) {

        }

    }

    /**
     * Converts the view's window position into a rectangle, e.g. a 100x50 view at (40,200) gives
     * 40,200,140,250, and passes it to showHighlight.
     */
    private void fixTextColors(View view) {
        try {
            RectF r = new RectF();
            int[] xy = new int[2];
            view.getLocationInWindow(xy);
            r.set(xy[0],xy[1],xy[0]+view.getWidth(),xy[1]+view.getHeight());
            showHighlight(r,view);
        } catch (Exception e) {

        }

    }

    /**
     * Uses the message as the dialog title with a single OK button; showing the dialog is posted
     * to the main looper.
     */
    private void showErrorDialog(String message) {
        Activity activity = SdkCore.getInstance().getCurrentActivity();

        final AlertDialog.Builder builder = new AlertDialog.Builder(activity,UiConstants.alertDialogTheme);

        builder.setTitle(message);
        builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                showDialog(builder);
            }
        });
    }

    /**
     * Native lookup path: a match counts only when the view exists and is visible. Success
     * highlights it, posts the success state and stops retries. An exception logs the error and
     * stops retries without sending the failure state.
     */
    private void tryShowElement() {
        try {
            if (elementInfo == null) {
                retryOrFail();
                return;
            }
            WeakReference<Activity> activity = new WeakReference<>(SdkCore.getInstance().getCurrentActivity());
            FindResult result = ViewFinder.findView(activity,elementInfo,false,true);
            if (result != null && result.getView() != null && result.isVisible()) {
                fixTextColors(result.getView());
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        dispatchEvent(PreviewStateEvents.create(false,false));
                    }
                });

                // Clearing the task here means later retryOrFail calls cannot repost this attempt.
                cancelRetry();
            } else {
                retryOrFail();
            }
        } catch (Exception ex) {
            Logger.error(ex.toString());
            cancelRetry();
        }

    }

    /**
     * Web lookup path: the callback runs later, so success and failure are both handled inside it.
     */
    private void resolveElement() {
        if (elementInfo == null) {
            retryOrFail();
            return;
        }
        ViewFinder.findElementAsync(elementInfo, false, new ViewFinder.FindCallback() {
            @Override
            public void onResult(FindResult result) {
                try {
                    if (result != null) {
                        CampaignItem elementItem = result.getCampaignItem();
                        // A result without campaign data, or one reported not visible, uses up one
                        // attempt.
                        if (elementItem == null || elementItem.getData() == null || !result.isVisible()) {
                            retryOrFail();
                            return;
                        }
                        // Retries are cancelled before drawing so that a pending attempt cannot
                        // draw a second overlay.
                        cancelRetry();
                        ElementInfo element = elementItem.getData().getWebElemDesc();
                        // Copies the resolved web descriptor into the stored description, so later
                        // attempts and refreshes use the latest frame.
                        if (elementInfo != null) {
                            ElementDescription elementDescription = elementInfo.getData();
                            if (elementDescription != null)
                                elementDescription.setWebElemDesc(element);
                        }
                        // The web frame is drawn without a view, so no parent offset applies to
                        // it.
                        if (element != null)
                            showHighlight(element.getFrame(),null);
                        Handler handler = new Handler(Looper.getMainLooper());
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                dispatchEvent(PreviewStateEvents.create(false,false));
                            }
                        });
                    } else
                        retryOrFail();

                } catch (Exception ex) {
                    Logger.error(ex.toString());
                    retryOrFail();
                }

            }
        });
    }

    /**
     * Sends a tracking event, then shows the menu. Re-Capture appears only with edit rights, so
     * the click handler switches on the label text, not the index, which shifts when that entry is
     * missing.
     */
    private void showElementMenu() {
        try {
            JSONObject data = new JSONObject();
            data.put("action", "open_element_view_menu");
            PowerModeEventTracker.getInstance().sendPowerModeEvent("pm_action", sdk, data);

        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
        try {
            Activity activity = SdkCore.getInstance().getCurrentActivity();
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity, UiConstants.alertDialogTheme);
            final List<String> items = new ArrayList<>();
            items.add("Back to Items List");
            if (sdk.getStore().hasEditRights()) {
                items.add("Re-Capture");
            }
            items.add("Refresh Element");

            items.add("Stop Element View");

            builder.setItems(items.toArray(new CharSequence[]{}), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    try {
                        // Each choice first detaches the current overlay; the chosen action then
                        // draws or pushes whatever comes next.
                        removeOverlay();
                        switch (items.get(which)) {
                            case "Back to Items List":
                            Logger.debug("showElementDialog - Back to Items List");
                            showElementsList();
                            break;
                            case "Re-Capture":
                            if (elementInfo != null) {
                                pushController(new ElementCaptureController(sdk, elementInfo.getId(), true));
                            }
                            break;
                            case "Refresh Element":
                            try {
                                JSONObject data = new JSONObject();
                                data.put("action", "refresh_element");
                                PowerModeEventTracker.getInstance().sendPowerModeEvent("pm_action", sdk, data);

                            } catch (Exception e) {
                                Logger.error(e.getMessage());
                            }
                            // Sends the same state event that register sends, before the new data
                            // arrives.
                            dispatchEvent(PreviewStateEvents.create(false,true));
                            refreshElement();
                            break;
                            case "Stop Element View":
                            try {
                                JSONObject data = new JSONObject();
                                data.put("action", "stop_element_view");
                                PowerModeEventTracker.getInstance().sendPowerModeEvent("pm_action", sdk, data);

                            } catch (Exception e) {
                                Logger.error(e.getMessage());
                            }
                            removeOverlayDelayed(0);
                            pushController(new PowerModeController(sdk));
                            break;
                        }

                        // Refresh reaches scheduleRetry only from its async callback, which
                        // installs a new task, so this cancel does not stop the refreshed loop.
                        cancelRetry();

                        dialog.dismiss();
                    } catch (Exception e) {
                        Logger.error(e.getMessage());
                    }
                }
            });

            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                    dialog.dismiss();
                }
            });
            // The element name is the dialog title, or an empty string when no description is
            // held.
            showTitledDialog(builder,"Element",elementInfo != null?elementInfo.getName():"");

        } catch (Exception e) {
            Logger.error(e.getMessage());
        }

    }

    /**
     * Loads elements and screens for the app and pushes a list presenter; the error dialog is
     * skipped only when the error message is exactly "403".
     */
    private void showElementsList() {
        PromotionRepository repository = new PromotionRepository();
        repository.getSegmentations(sdk.getStore().getAppId(), sdk.getStore().getToken(), new PromotionRepository.SegmentsCallback() {
            @Override
            public void onSegmentsLoaded(final List<CampaignItem> elements, List<PathInfo> screens) {
                PromotionsScreenPresenter presenter = new PromotionsScreenPresenter(sdk,elements, screens);
                pushController(presenter);
            }

            @Override
            public void onError(Error error) {
                // A null error or null message also shows the dialog; only the literal message
                // "403" suppresses it.
                if (error == null || error.getMessage() == null || !"403".equals(error.getMessage())) {
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            showErrorDialog("Failed to get elements and screens list");
                        }
                    });
                }
            }
        });
    }

    /**
     * Main-looper handler that runs the attempts; it is recreated on each scheduleRetry.
     */
    private Handler retryHandler;
    /**
     * Attempts left; retryOrFail sends the failure state when it reaches zero.
     */
    private int retryCount;
    /**
     * Current attempt runnable, or null after cancelRetry.
     */
    private Runnable retryTask;

    // Looks for the element every 500 ms, up to six attempts.
    synchronized private void scheduleRetry() {
        // Each call resets the count, so a refresh starts again with six attempts.
        retryHandler = new Handler(Looper.getMainLooper());
        retryCount = 6;
        retryTask = new Runnable() {
            @Override
            public void run() {
                try {

                    // Elements with a web descriptor are resolved through the async web finder;
                    // all others are searched in the native view tree.
                    if (elementInfo != null && elementInfo.getData() !=null && elementInfo.getData().hasWebElemDesc())
                        resolveElement();
                    else
                        tryShowElement();

                } catch (Exception ex) {
                    Logger.error(ex.toString());
                }
            }
        };
        retryHandler.postDelayed(retryTask, 500);
    }

    /**
     * Idempotent: a second call returns at once because the task is already null.
     */
    private void cancelRetry() {
        if (retryTask == null)
            return;
        if (retryHandler != null)
            retryHandler.removeCallbacks(retryTask);
        retryTask = null;
    }

    /**
     * Counts one failed attempt. With the count at 6, the first failure leaves 5 and reposts the
     * same task 500 ms later; the sixth failure reaches 0, posts the failure state and cancels the
     * loop.
     */
    private void retryOrFail() {
        retryCount--;
        if (retryCount == 0) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    dispatchEvent(PreviewStateEvents.create(true,false));
                }
            });
            cancelRetry();
        } else if (retryHandler != null){
            retryHandler.postDelayed(retryTask, 500);
        }
    }

    /**
     * Reloads all elements, replaces the forms in DataStore and looks up this element again by id.
     * If it is found, the loop restarts; otherwise an error dialog is shown.
     */
    private void refreshElement() {
        if (sdk == null)
            return;
        final PromotionRepository repository = new PromotionRepository();

        repository.getSegmentations(sdk.getStore().getAppId(),
                sdk.getStore().getToken(),
                new PromotionRepository.SegmentsCallback() {

                    @Override
                    public void onSegmentsLoaded(final List<CampaignItem> elements, List<PathInfo> screens)
                    {

                        List<ElementItem> refreshed = ScreenListItem.toScreenItemList(elements);
                        DataStore.getInstance().setForms(refreshed);
                        // With no description, registeredItem keeps its previous value, so the old
                        // entry can be reused.
                        if (elementInfo != null)
                            registeredItem = DataStore.getInstance().findFormByKey(elementInfo.getId());
                        if (registeredItem !=null) {
                            elementInfo = registeredItem.getElement();
                            scheduleRetry();
                        } else
                            showErrorDialog("Element no longer available");

                    }

                    @Override
                    public void onError(Error error) {
                        // As in showElementsList, only an error whose message is exactly "403"
                        // suppresses the dialog.
                        if (error == null || error.getMessage() == null || !"403".equals(error.getMessage())) {
                            showErrorDialog("Element no longer available");
                        }
                    }
                });
    }

    /**
     * Removes the overlay only when it is attached, so repeated calls do nothing.
     */
    private void removeOverlay() {
        if (container != null && overlayLayout != null && overlayLayout.getParent() != null)
            container.removeView(overlayLayout);
    }

    @Override
    public void register() {
        super.register();
        if (getPowerModeController() != null) {
            sdk.getLazyComponent().register(this);
            dispatchEvent(PreviewStateEvents.create(false,true));
        }
    }

    @Override
    public void unregister() {
        super.unregister();
    }

    @Override
    public void onResume() {
        super.onResume();
        showElementMenu();
    }
}
