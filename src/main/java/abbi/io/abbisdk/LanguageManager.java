/*
 * Holds a flat key-to-text map loaded from JSON and answers translation requests from it.
 * translate resolves a label to a node in the given language map, takes that node's "key" and
 * returns the stored text for it. It returns null when the language map, node, key or entry is
 * missing.
 */
package abbi.io.abbisdk;

import android.text.TextUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class LanguageManager {

    private static volatile LanguageManager instance;
    private Map translations = new HashMap();

    public static LanguageManager getInstance() {
        if (instance != null)
            return instance;
        else {
            instance = new LanguageManager();
            return instance;
        }
    }

    private String lookupKey(String key) {

        if (!TextUtils.isEmpty(key) && !translations.isEmpty() && translations.containsKey(key))
            return (String) translations.get(key);
        else
            return null;
    }

    public String translate(JSONObject languageMap, String label) {
        try {
            if (languageMap != null) {
                JSONObject translationNode = languageMap.optJSONObject(label);
                if (translationNode != null) {
                    String key = translationNode.optString("key");
                    return this.lookupKey(key);
                }
            }
        }catch (Exception ex){
            Logger.error("failed to translate" + ex.getMessage());
        }
        return null;
    }


    /**
     * Merges every entry of data into the map, turning values into strings and overwriting keys
     * already present. A null data throws inside and is only logged.
     */
    public void loadTranslations(JSONObject data) {

        try {

            Iterator<String> iter = data.keys();
            while (iter.hasNext()) {
                String key = iter.next();
                String translation = data.optString(key);
                this.translations.put(key, translation);
            }

        } catch (Exception e) {
            Logger.error("Failed to create Language Map" + e.getMessage());
        }
    }
}
