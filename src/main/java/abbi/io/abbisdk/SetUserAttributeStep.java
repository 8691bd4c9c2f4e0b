/*
 * Applies a step's "set_user_attribute" actions. Each key/value pair of such an action's
 * "attributes" object is copied into the session's user attributes. Actions of any other type are
 * skipped. Completion is reported with a null result once every action has been applied. An
 * exception logs an error and cancels the step. With priority 0, StepRunner then gives up and ends
 * the walkthrough without success.
 */
package abbi.io.abbisdk;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class SetUserAttributeStep implements Trigger {

    @Override
    public int getPriority() {
        return 0;
    }

    @Override
    public int getDelay() {
        return 0;
    }

    @Override
    public void execute(Promotion step, StepRunner.StepCallback callback) {
        try {
            JSONArray actionArray = step.getActions();
            if (actionArray != null) {
                for (int i = 0; i < actionArray.length(); i++) {
                    JSONObject actionJSON = actionArray.getJSONObject(i);

                    // optString returns an empty string for a missing type, which matches no case
                    // and keeps the switch from seeing null.
                    String type = actionJSON.optString("type");

                    switch (type) {
                        case "set_user_attribute":
                            JSONObject attributesJson = actionJSON.optJSONObject("attributes");
                            // An action without an "attributes" object makes attributesJson null;
                            // keys() then throws and the step is cancelled.
                            Iterator<String> attributeKeys = attributesJson.keys();
                            while (attributeKeys.hasNext()) {
                                String key = attributeKeys.next();
                                // Values are stored as strings, so a JSON number 5 becomes "5"; a
                                // repeated key overwrites the earlier value.
                                SessionManager.getInstance().getUserAttributes().setAttribute(key, attributesJson.optString(key));
                            }

                            break;
                    }
                }
            }

            // Reached only after every action has been applied; an exception partway leaves the
            // attributes already set in place.
            callback.onStepResult(null);
        } catch (Exception ex) {
            Logger.error("DataStep exception: " + ex.getMessage());
            if (callback != null) {
                // With priority 0 the runner's count drops from 0 to -1, so there is no retry and
                // the host is told the walkthrough failed.
                callback.onStepCancelled();
            }
        }
    }
}
