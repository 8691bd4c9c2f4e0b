/*
 * Saves captured items to the server. The first constructor opens a name dialog, and its Add
 * button builds a JSON payload with buildSaveJson and passes it to saveChanges. The second
 * constructor serialises an edited walkthrough and saves it straight away with mode 5. The integer
 * mode selects the dialog, the input label, the payload category and type, the analytics action
 * and the server call: 0 and 3 use category "element", 2 and 4 use "view", and 1, 5 and 6 use
 * "walkthrough". saveChanges keeps the payload, the promotion flag and the screenshots in fields
 * so the retry button can resend them. onResult and onError then post to the main thread to show
 * state, upload screenshots and push the next controller.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class SaveChangesPresenter extends BasePowerModeController implements PromotionRepository.CaptureCallback {

    private int mode;
    private CampaignItem stepData;
    /**
     * Used only for its app URL, which is the base of screenshotBaseUrl.
     */
    private ServerConfig pendingStepData = new ServerConfig();
    /**
     * The last payload handed to saveChanges; the retry button in showSaveFailedDialog resends it.
     */
    private JSONObject pendingPayload;
    private PromotionFlow promotionFlow;
    /**
     * Set only by saveChanges. It is true only on the walkthrough-edits path. It chooses
     * promotionSaved over saved and selects the upload branch in onResult.
     */
    private boolean isPromotion;
    private HashMap<String, byte[]> screenshots = new HashMap<>();
    /**
     * Built in saveChanges as the app URL plus "private/screenshot/account/", the account id,
     * "/apps/" and the app id. Element, promotion or step suffixes are appended for each upload.
     */
    private String screenshotBaseUrl;

    /**
     * mode and stepData are set before the dialog is built, because its button handlers read them.
     * isPromotion stays false on this path.
     */
    public SaveChangesPresenter(SdkContext sdkContext, Object clientContext, String path, int mode,
                                CampaignItem stepData, HashMap<String, byte[]> screenshots) {
        super(sdkContext);
        this.mode = mode;
        this.stepData = stepData;
        showNameDialog(clientContext, path, mode, stepData, screenshots);
    }

    /**
     * mode is fixed at 5, which makes saveChanges use sendPromotionResult. The save starts inside
     * the constructor, with no dialog.
     */
    public SaveChangesPresenter(SdkContext sdkContext, String path, long promotionId,
                                PromotionFlow flow, HashMap<String, byte[]> screenshots) {
        super(sdkContext);
        this.promotionFlow = flow;
        this.mode = 5;
        saveWalkthroughEdits(flow, path, promotionId, screenshots);
    }

    /**
     * Only modes 0 and 3 prefill the field with the given path. Null is returned when there is no
     * current activity or the mode is not listed, and showNameDialog then shows no dialog.
     */
    private ViewUtils.InputRow createNameInput(final int mode, String path) {
        Activity activity = SdkCore.getInstance().getCurrentActivity();
        if (activity != null) {
            switch (mode) {
                case 0:
                case 3: {
                    return ViewUtils.createInputRow(activity, "Element name", path);
                }

                case 1:
                case 5:
                case 6: {
                    return ViewUtils.createInputRow(activity, "Walk-Thru name", null);
                }

                case 2:
                case 4: {
                    return ViewUtils.createInputRow(activity, "Screen Name", null);
                }
            }
        }
        return null;
    }

    /**
     * Starts from the app definition's JSON and adds name, value (content) and category. Modes 1
     * and 6 set type 3, with convertToSWT true only for 6; all other modes set type 1. If an
     * exception is thrown midway, it is logged and the partly filled object is returned.
     */
    private JSONObject buildSaveJson(boolean existing, String name, String content, int mode,
                                     Object preview, CampaignItem step) {
        AppDefinition settings = AppDefinition.getInstance();
        JSONObject json = settings.toJsonObject();
        try {
            String category = "";
            switch (mode) {
                case 1: //Walkthru
                case 5:
                case 6: {
                    category = "walkthrough";
                    break;
                }

                case 0: //Element
                case 3: {
                    category = "element";
                    if (step != null) {
                        if (step.getData() != null) {
                            json.put("is_hybrid", step.getData().hasWebElemDesc());
                        }
                        if (step.getId() != null) {
                            // The element id string is parsed as a long. For example, "42" becomes
                            // 42; a non-numeric id throws, so name, value and category are left
                            // out.
                            json.put("_id", Long.valueOf(step.getId()));
                        }
                    }
                    break;
                }
                case 2:// Screen
                case 4: {
                    if (preview != null) {
                        // For screens, preview is read as a numeric id. For example, preview 123
                        // gives "_id" 123; a non-numeric preview throws and the later fields are
                        // left out. The content is always replaced with the current view name.
                        json.put("_id", Long.valueOf(String.valueOf(preview)));
                    }
                    category = "view";
                    content = AnalyticsManager.getInstance().getCurrentView();
                    break;
                }
            }
            json.put("name", name);
            json.put("value", content);
            json.put("category", category);

            if (mode == 1 || mode == 6) {
                json.put("type", 3);
                json.put("convertToSWT", (mode == 6));
            } else {
                json.put("type", 1);
            }

            // client_ctx is sent only for new saves. The edits path passes existing as true and
            // preview as null.
            if (preview != null && !existing) {
                json.put("client_ctx", preview);
            }

        } catch (Exception e) {
            Logger.error("ReportCaptureResults() json exception. message: %s",
                    e.getMessage());
        }
        return json;
    }


    /**
     * The payload is built as mode 1, so its type is 3 and convertToSWT is false. It then gets the
     * promotion id, the flow context and a "content" field holding the UTF-8 Base64 (NO_WRAP) of
     * the serialised flow, alongside "value". isPromotion is true, and the field mode 5 routes the
     * request to sendPromotionResult.
     */
    private void saveWalkthroughEdits(PromotionFlow flow, String path, long promotionId,
                                      HashMap<String, byte[]> screenshots) {
        JSONObject content = flow.serialize();
        JSONObject json = buildSaveJson(true, path, ViewUtils.base64Encode(content.toString()), 1, null, null);
        if (json != null) {
            try {
                json.put("_id", promotionId);
                json.put("context", flow.getContext());
                json.put("content", Base64.encodeToString(content.toString().getBytes("UTF-8"), Base64.NO_WRAP));
                saveChanges(json, true, screenshots);
            } catch (Exception e) {
                Logger.error("Save WT edits exception. message: %s", e.getMessage());
            }
        }
    }

    private void showNameDialog(final Object preview, String pendingName, final int mode,
                                final CampaignItem step, final HashMap<String, byte[]> screenshots) {

        final CaptureDialog dialog = createDialogFor(mode);
        // Names longer than 50 characters are cut. For example, an 80-character view name keeps
        // only its first 50 characters, and a null name becomes "".
        String path = pendingName == null ? "" : (pendingName.length() > 50 ? pendingName.substring(0, 50) : pendingName);
        final ViewUtils.InputRow row = createNameInput(mode, path);
        // Recapture mode 3 shows a confirmation only, with no input field. The Add button still
        // reads the hidden row, which holds the prefilled path.
        if (dialog != null && row != null && this.mode != 3) {
            dialog.setContent(row.getLayout());
        }

        if (dialog != null) {
            dialog.addButton("Add", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // A null row gives a null payload, which saveChanges ignores after the
                    // analytics event is sent. The order is: build the payload, dismiss the
                    // dialog, send analytics, then save.
                    JSONObject json = (row == null) ? null : buildSaveJson(false,
                            row.getEditText().getText().toString(), (preview == null) ? null : ViewUtils.base64Encode(String.valueOf(preview)), mode, preview, step);
                    dialog.dismiss();
                    sendPmAction(preview, true);
                    saveChanges(json, false, screenshots);
                }
            });

            // Cancel reports cancel_pm_menu and then the mode's own cancel action. An element
            // recapture with a known id returns to its element overlay; everything else returns to
            // power mode.
            dialog.addButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    try {
                        JSONObject pmAction = new JSONObject();
                        pmAction.put("action", "cancel_pm_menu");
                        pmAction.put("origin", "save");
                        PowerModeEventTracker.getInstance().sendPowerModeEvent("pm_action", sdk, pmAction);
                    } catch (Exception e) {
                        Logger.error(e.getMessage());
                    }

                    if (sdk != null) {
                        sendPmAction(preview, false);

                        if (SaveChangesPresenter.this.mode == 3 &&
                                step != null && step.getId() != null) {
                            pushController(new ElementOverlay(sdk, step.getId()));
                        } else {
                            pushController(new PowerModeController(sdk));
                        }

                    }
                }
            });
        }

        // The confirm button is enabled only while the name field holds text.
        if (row != null) {
            row.getEditText().addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    if (dialog != null) {
                        if (TextUtils.isEmpty(editable)) {
                            dialog.disableConfirm();
                        } else {
                            dialog.enableConfirm();
                        }
                    }
                }
            });
        }

        if (dialog != null && row != null) {
            // Sets the starting state: confirm is disabled when the prefilled name is empty. The
            // dialog is shown only when the dialog, the row and a builder all exist.
            dialog.setConfirmDisabled(row.getEditText().getText().toString().isEmpty());
            AlertDialog.Builder builder = dialog.getBuilder();
            if (builder != null) {
                showDialog(builder);
            }
        }
    }

    /**
     * Maps mode to an analytics action. Modes 3 and 4 ignore saveAction and report the recapture
     * in both cases. Mode 5 and unlisted modes send nothing. Walkthrough saves also report
     * num_of_steps when preview is a JSONArray.
     */
    private void sendPmAction(Object preview, boolean saveAction) {
        try {
            JSONObject pmAction = new JSONObject();
            switch (mode) {
                case 3:
                    pmAction.put("action", "recapture_element");
                    break;
                case 4:
                    pmAction.put("action", "recapture_screen");
                    break;
                case 0: {
                    pmAction.put("action", saveAction ? "save_element" : "cancel_capture_element");
                    break;
                }
                case 1:
                case 6: {
                    pmAction.put("action", saveAction ? "save_wt" : "cancel_capture_wt");
                    if (preview instanceof JSONArray) {
                        pmAction.put("num_of_steps", ((JSONArray) preview).length());
                    }

                    break;
                }
                case 2: {
                    pmAction.put("action", saveAction ? "save_screen" : "cancel_capture_screen");
                    break;
                }

                default:
                    return;
            }
            PowerModeEventTracker.getInstance().sendPowerModeEvent("pm_action", sdk, pmAction);
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    /**
     * Returns early, before storing any state, when the SDK or the payload is null. The payload,
     * the flag and the screenshots are stored before the request so a retry can resend them. The
     * saving event is dispatched before the capture URL is checked.
     */
    private void saveChanges(final JSONObject json, final boolean isPromotion, HashMap<String, byte[]> screenshots) {
        if (sdk == null) {
            return;
        }

        if (json == null) {
            return;
        }

        dispatchEvent(PreviewStateEvents.saving());
        String url;
        pendingPayload = json;
        this.isPromotion = isPromotion;
        this.screenshots = screenshots;
        screenshotBaseUrl = pendingStepData.getAppUrl() + "private/screenshot/account/" + sdk.getStore().getAccountId() + "/apps/" + sdk.getStore().getAppId();

        final PromotionRepository repository = new PromotionRepository();
        url = sdk.getStore().getCaptureUrl();
        if (url == null) {
            return;
        }

        switch (mode) {
            case 0:
            case 1:
            case 2:
            case 6: {
                repository.sendCaptureResult(url, json, this);
                break;
            }

            case 3:
            case 4: {
                try {
                    // A recapture goes to the existing item. For example, with _id 42,
                    // "segmentations?x" becomes "segmentations/42?x". force is set to true. A
                    // missing _id gives "segmentations/?".
                    url = url.replace("segmentations?", "segmentations/" + json.optString("_id") + "?");
                    json.put("force", true);
                } catch (Exception ignored) {
                }
                repository.sendReCaptureResult(url, json, new PromotionRepository.CaptureCallback() {
                    @Override
                    public void onError(Error error) {
                        // A 403 shows no dialog. Code 101 means the element is used in an active
                        // segment. Any other code, including null or a non-numeric message, offers a
                        // retry.
                        if (error == null || error.getMessage() == null ||
                                !"403".equals(error.getMessage())) {
                            if (error != null && error.getMessage() != null && error.getMessage().equals("101")) {
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showSegmentLockedDialog();
                                    }
                                });
                            } else {
                                new Handler(Looper.getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showSaveFailedDialog();
                                    }
                                });

                            }
                        }
                    }

                    @Override
                    public void onResult(JSONObject json) {
                        // Element recapture uploads each screenshot under "/element/" plus its map
                        // key and marks the state saved. 1000 ms later it opens the element
                        // overlay for stepData if that is set. Screen recapture (mode 4) uses the
                        // shared onResult instead.
                        if (mode == 3) {
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    HashMap<String, byte[]> screenshots = SaveChangesPresenter.this.screenshots;
                                    if (screenshots != null && !screenshots.isEmpty()) {
                                        for (String id : screenshots.keySet()) {
                                            if (sdk == null || sdk.getStore() == null) {
                                                continue;
                                            }

                                            String uploadScreenshotUrl = screenshotBaseUrl + "/element/" + id;

                                            repository.uploadBytes(uploadScreenshotUrl, screenshots.get(id), id, sdk.getStore().getUploadKey(), sdk.getStore().getUploadToken());

                                        }
                                    }
                                    dispatchEvent(PreviewStateEvents.saved());
                                }
                            });

                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (stepData != null) {
                                        pushController(new ElementOverlay(sdk, stepData));
                                    }
                                }
                            }, 1000);
                        } else {
                            SaveChangesPresenter.this.onResult(json);
                        }


                    }
                });


                break;
            }

            case 5: {
                // Walkthrough edits use this object itself as the callback, so onResult runs with
                // isPromotion true.
                repository.sendPromotionResult(url, json, this);
                break;
            }
        }
    }

    /**
     * Returns null for modes without a title here, such as 5 reached through showNameDialog. In
     * that case no dialog or buttons are created.
     */
    private CaptureDialog createDialogFor(final int mode) {
        CaptureDialog dialog = null;
        switch (mode) {
            case 1:
            case 5: {
                dialog = new CaptureDialog("Walk-Thru Recorded");
                break;
            }

            case 2: {
                dialog = new CaptureDialog("Enter your screen name");
                break;
            }

            case 0: {
                dialog = new CaptureDialog("Element Captured", "Edit the element name");
                break;
            }

            case 3: {
                dialog = new CaptureDialog("Element Recaptured", "Are you sure you want to save the changes to element?");
                break;
            }

            case 6: {
                dialog = new CaptureDialog("Smart Walk-Thru Recorded");
                break;
            }

            case 4: {
                dialog = new CaptureDialog("Screen ReCaptured", "Enter your screen name");
                break;
            }
        }
        return dialog;
    }

    /**
     * Sets the state to idle and offers a retry. Retry resends the stored payload, flag and
     * screenshots, and because mode has not changed, the same endpoint is used.
     */
    private void showSaveFailedDialog() {
        dispatchEvent(PreviewStateEvents.idle());
        AlertDialog.Builder builder = new AlertDialog.Builder(SdkCore.getInstance().getCurrentActivity(), UiConstants.alertDialogTheme);
        builder.setTitle("Failed to save changes");
        builder.setMessage("Check your internet connection and try again");

        builder.setPositiveButton("retry", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                saveChanges(pendingPayload, isPromotion, screenshots);
            }
        });

        builder.setNegativeButton("cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                try {
                    JSONObject pmAction = new JSONObject();
                    pmAction.put("action", "cancel_pm_menu");
                    pmAction.put("origin", "save_failed");
                    PowerModeEventTracker.getInstance().sendPowerModeEvent("pm_action", sdk, pmAction);
                } catch (Exception e) {
                    Logger.error(e.getMessage());
                }

                try {
                    pushController(new PowerModeController(sdk));
                    dialogInterface.dismiss();
                } catch (Exception e) {
                    Logger.error(e.getMessage());
                }
            }
        });

        showDialog(builder);
    }

    /**
     * Shown when the server answers "101". Its only button returns to power mode.
     */
    private void showSegmentLockedDialog() {
        dispatchEvent(PreviewStateEvents.idle());
        AlertDialog.Builder builder = new AlertDialog.Builder(SdkCore.getInstance().getCurrentActivity(), UiConstants.alertDialogTheme);
        builder.setTitle("Failed to save changes");
        builder.setMessage("Your account settings don't allow making changes to an element used in an active Segment. \n\nRemove the element from all active segments to edit it.");

        builder.setNegativeButton("ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                try {
                    pushController(new PowerModeController(sdk));
                    dialogInterface.dismiss();
                } catch (Exception e) {
                    Logger.error(e.getMessage());
                }
            }
        });

        showDialog(builder);
    }

    /**
     * Only the dialog path resets the state to idle; a promotion save keeps its current state.
     */
    @Override
    public void register() {
        super.register();
        if (!isPromotion) {
            dispatchEvent(PreviewStateEvents.idle());
        }
    }

    /**
     * Error messages are matched as text: "403" does nothing, "101" shows the segment-locked
     * dialog, and anything else, including a null error or message, shows the retry dialog.
     * Dialogs are posted to the main looper because the callback may arrive on another thread.
     */
    @Override
    public void onError(Error error) {
        if (error == null || error.getMessage() == null ||
                !"403".equals(error.getMessage())) {
            if (error != null && error.getMessage() != null && error.getMessage().equals("101")) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        showSegmentLockedDialog();
                    }
                });
            } else {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        showSaveFailedDialog();
                    }
                });

            }
        }
    }

    /**
     * A null result is ignored. Otherwise the saved or promotion-saved event is posted at once,
     * and the uploads and navigation run 1000 ms later on the main looper.
     */
    @Override
    public void onResult(final JSONObject json) {
        if (json == null) {
            return;
        }
        final PromotionRepository repository = new PromotionRepository();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (isSdkAvailable()) {
                    if (!isPromotion) {
                        dispatchEvent(PreviewStateEvents.saved());
                    } else {
                        dispatchEvent(PreviewStateEvents.promotionSaved());
                    }
                }
            }
        });


        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (!isPromotion) { // Upload the captured screenshots
                        if (screenshots != null && !screenshots.isEmpty()) {
                            String uploadScreenshotUrl;
                            if (mode == 6) {
                                // Smart walkthrough: the first "data" entry is parsed. If it is a
                                // smart walkthrough, step n of the returned flow gets screenshot
                                // key n, counting from 1; for example, the third step uploads the
                                // bytes stored under "3" to its step UUID.
                                WMPromotionObject wmP = PromotionRepository.createPromotion((JSONObject) json.optJSONArray("data").get(0));

                                if (wmP != null && wmP.isSWT()) {
                                    PromotionFlow flow = (PromotionFlow) wmP;
                                    int index = 1; // screenshot keys start at 1
                                    for (Promotion step : flow.getSteps()) {
                                        uploadScreenshotUrl = screenshotBaseUrl + "/promotion/" + wmP.getPromotionId() + "/step/" + step.getStepUuid().toString();
                                        repository.uploadBytes(uploadScreenshotUrl, screenshots.get(Integer.toString(index)), step.getStepUuid().toString(), sdk.getStore().getUploadKey(), sdk.getStore().getUploadToken());
                                        index++;
                                    }
                                }
                            } else if (mode == 0) {
                                // A new element uses the _id of the first "data" entry, or 0 if it
                                // is absent, and uploads only the screenshot stored under "1".
                                String elementId = Long.toString(((JSONObject) json.optJSONArray("data").get(0)).optLong("_id", 0));
                                if (screenshots != null && !screenshots.isEmpty()) {
                                    uploadScreenshotUrl = screenshotBaseUrl + "/" + "element" + "/" + elementId;
                                    repository.uploadBytes(uploadScreenshotUrl, screenshots.get("1"), elementId, sdk.getStore().getUploadKey(), sdk.getStore().getUploadToken());
                                }
                            }
                        }
                        // Reached for every non-promotion mode, whether or not anything was
                        // uploaded, and returns to power mode.
                        pushController(new PowerModeController(sdk));
                    } else {
                        if (json != null) {
                            // For edits, each screenshot key is used directly as the step id in
                            // the URL. The returned flow replaces the stored one, and the preview
                            // opens at its current step. A result that is not a PromotionFlow
                            // pushes no controller.
                            WMPromotionObject wmP = PromotionRepository.createPromotion((JSONObject) json.optJSONArray("data").get(0));
                            if (wmP instanceof PromotionFlow) {
                                if (screenshots != null && !screenshots.isEmpty()) {

                                    // Upload the step screenshots
                                    for (String stepId : screenshots.keySet()) {
                                        String baseUrl = screenshotBaseUrl + "/promotion/"
                                                + wmP.getPromotionId() + "/step/" + stepId;

                                        repository.uploadBytes(baseUrl, screenshots.get(stepId),
                                                stepId, sdk.getStore().getUploadKey(),
                                                sdk.getStore().getUploadToken());
                                    }
                                }
                                DataStore.getInstance().updatePromotion(wmP);
                                promotionFlow = (PromotionFlow) wmP;
                                pushController(new PromotionPreviewPresenter(sdk, promotionFlow, promotionFlow.getCurrentStepId()));
                            }
                        } else {
                            if (promotionFlow != null) {
                                promotionFlow.clearEdits();
                                pushController(new PromotionPreviewPresenter(sdk, promotionFlow, promotionFlow.getCurrentStepId()));
                            }
                        }
                    }

                } catch (Exception e) {
                    // Exceptions are logged and no controller is pushed. For example, a result
                    // with no "data" array fails at get(0).
                    Logger.error(e.getMessage());
                }
            }
        }, 1000);

    }

    @Override
    public void unregister() {
        super.unregister();
    }
}
