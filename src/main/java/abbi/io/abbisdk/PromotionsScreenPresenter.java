/*
 * Builds the data for the captured-items screen and opens it. The constructor marks the screens
 * the user is currently on and stores them as tips. It then checks each captured element, looking
 * on the current screen either asynchronously for web elements or directly in the current
 * activity. Each element goes into a current-screen or other-screen list. A shared countdown,
 * pendingCount, set before the checks start, makes the last finished check rebuild the element
 * list with section headers, store it and launch the promotions activity. Afterwards, bus events
 * from that activity switch to the recapture, element-overlay or main power-mode controller.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.powermode.ui.testcampaigns.WMPromotionsActivity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

public class PromotionsScreenPresenter extends BasePowerModeController {
    /**
     * Checks still outstanding. processScreens sets it to the element count, and each
     * processPromotion branch decrements it exactly once before testing for zero.
     */
    private int pendingCount;

    public PromotionsScreenPresenter(SdkContext sdk, List<CampaignItem> forms, List<PathInfo> screens) {
        super(sdk);

        try {
            // Screens are stored as tips before any element check starts, independent of whether
            // the element lookups succeed.
            List<ScreenListItem> screensMap = ScreenListItem.fromScreenObjects(screens);

            markActiveTargets(screensMap);

            List<ElementItem> formsMap = ScreenListItem.toScreenItemList(forms);

            processScreens(formsMap);

        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    // Sorts one element into the current (v) or other (h) screen list; the last one to finish shows the lists.
    private synchronized void processPromotion(final ElementItem screen, final List<ElementItem> v, final List<ElementItem> h, final List<ElementItem> screens) {
        try {
            final CampaignItem form = screen.getElement();
            // Elements whose data is missing or whose screen is not the current one go straight to
            // the other-screen list without any lookup.
            if (form != null && form.getData() != null && AnalyticsManager.getInstance().isInScreen(form.getData().getScreen())) {
                if (form.getData() != null && form.getData().hasWebElemDesc()) {
                    // Web elements are located asynchronously, so this branch can finish after
                    // processScreens has returned. The list is then built from the callback.
                    ViewFinder.findElementAsync(form, false, new ViewFinder.FindCallback() {
                        @Override
                        public void onResult(FindResult result) {
                            // A null result is treated like a not-found one: the element still
                            // counts as on the current screen but stays unselected.
                            if (result != null) {
                                if (result.isFound()) {
                                    screen.setSelected(true);
                                }
                                pendingCount--;
                                v.add(screen);

                                if (pendingCount != 0) {
                                    return;
                                }
                                applyElementLists(screens, v, h);
                            } else {
                                pendingCount--;
                                v.add(screen);
                                if (pendingCount != 0) {
                                    return;
                                }
                                applyElementLists(screens, v, h);
                            }
                        }
                    });
                } else {
                    if (screen.getElement() != null) {
                        // The lookup runs against a weak reference to the current activity.
                        // Selection only marks elements actually found there.
                        FindResult result = ViewFinder.findView(new WeakReference<Activity>(SdkCore.getInstance().getCurrentActivity()), screen.getElement(), false, true);
                        if (result != null && result.isFound()) {
                            screen.setSelected(true);
                        }
                    }
                    pendingCount--;
                    v.add(screen);

                    if (pendingCount != 0) {
                        return;
                    }
                    applyElementLists(screens, v, h);
                }
            } else {
                pendingCount--;
                h.add(screen);
                if (pendingCount != 0) {
                    return;
                }
                applyElementLists(screens, v, h);
            }

        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    private void markActiveTargets(List<ScreenListItem> screens) {
        if (screens != null) {
            for (int i = 0; i < screens.size(); i++) {
                if (AnalyticsManager.getInstance().isInScreen(screens.get(i).getId())) {
                    screens.get(i).setSelected(true);
                }
            }

            DataStore.getInstance().setTips(screens);
        }
    }

    /**
     * Rebuilds the given list in place as header, current-screen elements, header, other-screen
     * elements. Two current and one other element give five entries. Headers are ElementItems with
     * id "-1", the marker distinguishing them from real elements.
     */
    private void applyElementLists(List<ElementItem> screens, List<ElementItem> v, List<ElementItem> h) {
        ElementItem header = new ElementItem(null);
        screens.clear();
        header.setId("-1");
        header.setTitle("Current screen elements");
        screens.add(header);
        screens.addAll(v);
        header = new ElementItem(null);
        header.setId("-1");
        header.setTitle("Other screen elements");
        screens.add(header);
        screens.addAll(h);
        // The list is stored before the activity starts so the activity can read it from
        // DataStore.
        DataStore.getInstance().setForms(screens);
        openPromotionsActivity();
    }

    private void processScreens(List<ElementItem> screens) {
        if (screens != null) {
            try {
                LinkedList<ElementItem> v = new LinkedList<>(), h = new LinkedList<>();
                int size = screens.size();
                // The count must be set before the loop, because synchronous checks decrement it
                // during the loop and the last one triggers applyElementLists.
                pendingCount = screens.size();

                if (pendingCount != 0) {
                    for (int i = 0; i < size; i++) {
                        processPromotion(screens.get(i), v, h, screens);
                    }
                } else {
                    // With no elements there is no check to finish, so the list is built here with
                    // just the two headers and the activity still opens.
                    applyElementLists(screens, v, h);
                }
            } catch (Exception e) {
                Logger.error(e.getMessage());
            }
        }
    }

    private void openPromotionsActivity() {
        // Nothing opens without a foreground activity. The stored forms stay in DataStore.
        Context currentActivity = SdkCore.getInstance().getCurrentActivity();
        if (currentActivity == null) {
            return;
        }
        boolean isAllowToEdit = sdk.getStore().hasEditRights();
        Intent intent = new Intent(currentActivity, WMPromotionsActivity.class);
        // State 5 and the edit-rights flag are read by the promotions activity from these extras.
        intent.putExtra("activity_state", 5);
        intent.putExtra("is_allow_to_edit", isAllowToEdit);
        if (currentActivity != null) {
            currentActivity.startActivity(intent);
        }
    }

    @Override
    public void register() {
        super.register();
        // The presenter joins the lazy component and announces preview state only when a
        // power-mode controller exists; otherwise only the base registration happens.
        if (getPowerModeController() != null) {
            sdk.getLazyComponent().register(this);
            dispatchEvent(PreviewStateEvents.createEvent());
        }
    }

    @Override
    public void onEvent(String key, Bundle arg) {
        super.onEvent(key, arg);

        try {
            // Unknown keys fall through with no action. A null arg throws on the getString calls
            // and is logged by the outer catch.
            switch (key) {

                case "walkme.sdk.BUS_KEY_RECAPTURE_SCREEN_CHOSEN":
                    String pscreen = arg.getString("screen");
                    // Opens the save-changes flow for the chosen screen with mode 4 and no other
                    // data.
                    pushController(new SaveChangesPresenter(sdk, pscreen, null, 4, null, null));
                    break;

                case "walkme.sdk.BUS_KEY_PROMOTION_ACTIVITY_GONE":
                    try {
                        JSONObject data = new JSONObject();
                        data.put("action", "close_captured_items");
                        // The tracking event is sent before switching controllers. A failure there
                        // is logged and does not stop the switch back to the main power-mode
                        // controller.
                        PowerModeEventTracker.getInstance().sendPowerModeEvent("pm_action", sdk, data);
                    } catch (Exception e) {
                        Logger.error(e.getMessage());
                    }
                    pushController(new PowerModeController(sdk));
                    break;

                case "walkme.sdk.BUS_KEY_SHOW_ELEMENT_CHOSEN":

                    try {
                        JSONObject data = new JSONObject();
                        data.put("action", "view_element");
                        PowerModeEventTracker.getInstance().sendPowerModeEvent("pm_action", sdk, data);
                    } catch (Exception e) {
                        Logger.error(e.getMessage());
                    }

                    // The chosen element's identifier string comes from the event bundle and is
                    // shown in an overlay pushed as the next controller.
                    String element = arg.getString("element");
                    ElementOverlay overlay = new ElementOverlay(sdk, element);
                    pushController(overlay);
                    break;

            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    @Override
    public void unregister() {
        super.unregister();
    }
}
