/*
 * Copies user fields from external data sources, named in an integrations list, onto the current
 * ABBI user. loadAndApply stores the getter mappings and collects the names of the mappings whose
 * data source is absent or app_api. It then starts one retrying fetch task for each recognised
 * integration. Each task hands its result to a callback from createCallback, which reads the
 * stored mappings at delivery time to choose public or private user attributes.
 */
package abbi.io.abbisdk;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class PluginDataLoader {
    /**
     * Set by loadAndApply and read by every callback when it delivers, so a later loadAndApply
     * call changes the mappings that pending fetches apply.
     */
    private ArrayList<GetterInfo> fieldMappings;

    private DataCallback createCallback() {
        return new DataCallback() {
            @Override
            public void notifyFailure() {
                Logger.error("WMPlugin data-fetching had failed");
            }

            @Override
            public void deliver(JSONObject jsonObject) {
                try {
                    Iterator<String> keys = jsonObject.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        // An id key, in any letter case, sets the user id and is never matched
                        // against the mappings.
                        if (key.equalsIgnoreCase("id")) {
                            ABBI.setUserId(jsonObject.optString(key));
                            continue;
                        }
                        if (fieldMappings == null) {
                            continue;
                        }
                        // Every mapping that matches the key without regard to case is applied,
                        // under the mapping's own spelling: key EMAIL with a public mapping Email
                        // calls setUserAttribute with the name Email and the value as a string.
                        for (GetterInfo fieldMapping : fieldMappings) {
                            String attribute = fieldMapping.getGetterArgument();
                            if (attribute != null) {
                                if (attribute.toLowerCase().equals(key.toLowerCase())) {
                                    if (fieldMapping.isAppPublic()) {
                                        ABBI.setUserAttribute(fieldMapping.getGetterArgument(), jsonObject.optString(key));
                                    } else {
                                        ABBI.setPrivateUserAttribute(fieldMapping.getGetterArgument(), jsonObject.optString(key));
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    // An exception stops the remaining keys, but attributes already set stay set.
                    Logger.error(e.getMessage());
                }
            }
        };
    }

    /**
     * Null getter arguments are kept as null entries here and are skipped later when the query is
     * built.
     */
    private String[] collectAttributeNames(ArrayList<GetterInfo> getterInfoList) {
        ArrayList<String> attributeNames = new ArrayList<>();
        for (GetterInfo getterInfo : getterInfoList) {
            if (getterInfo.getDataSource() != null && !getterInfo.getDataSource().equals("app_api")) {
                continue;
            }
            attributeNames.add(getterInfo.getGetterArgument());
        }
        return attributeNames.toArray(new String[attributeNames.size()]);
    }

    public void loadAndApply(JSONArray integrations, ArrayList<GetterInfo> getterInfoList) {
        // When either list is null or empty, nothing runs and fieldMappings keeps its old value.
        if (getterInfoList == null || getterInfoList.size() <= 0 || integrations == null || integrations.length() <= 0) {
            return;
        }
        this.fieldMappings = getterInfoList;
        try {
            String[] attributeNames = collectAttributeNames(getterInfoList);
            if (attributeNames == null || attributeNames.length == 0) {
                return;
            }
            for (int i = 0; i < integrations.length(); i++) {
                // A non-object entry throws, and the outer catch then ends the loop, so later
                // integrations get no task.
                String name = integrations.getJSONObject(i).optString("name");
                if (name == null) {
                    continue;
                }
                RetryFetchTask ft = null;
                DataCallback callback = createCallback();
                // Only wd_vars and sf_vars start a task, and a repeated name starts another task
                // with its own callback.
                switch (name) {
                    case "wd_vars":
                        ft = new SessionDataLoader(attributeNames, callback);
                        break;
                    case "sf_vars":
                        ft = new SalesforceFetchTask(attributeNames, callback);
                        break;
                }
                if (ft != null) {
                    ft.execute2();
                }
            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }
}
