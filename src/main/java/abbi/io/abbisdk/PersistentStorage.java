/*
 * Keeps string values encrypted in the SDK preferences and reads them back, optionally parsed as
 * JSON. The single instance creates its CryptoHelper once, from the current activity or else the
 * application context. If neither exists at that moment, crypto stays null for the life of the
 * instance, so writes store null and reads return null. When the config disables promo caching,
 * the keys PROMOTION_CONTENT, PROMOTION_DATA and TRANSLATION_DATA are neither read nor written,
 * though deletes still go through.
 */
package abbi.io.abbisdk;

import android.app.Application;
import android.content.Context;

import org.json.JSONObject;

/**
 * SDK Storage class
 */
public class PersistentStorage {

    private static PersistentStorage instance;
    private CryptoHelper crypto;

    private PersistentStorage() {
        if (getContext() != null) {
            crypto = new CryptoHelper(getContext());
        }
    }

    public static synchronized PersistentStorage getInstance() {
        if (instance == null) {
            instance = new PersistentStorage();
        }
        return instance;
    }

    private  Context getContext() {
        Context context = SdkCore.getInstance().getCurrentActivity();
        if (context == null) {
            Application app = ABBI.getApp();
            if (app != null) {
                context = app.getApplicationContext();
            }
        }

        return context;
    }

    private String getSecuredString(String key) {
        try {
            // The cast throws if the stored object is not a String; that and any decrypt failure
            // are logged and read as null.
            String encryptedKey = (String) SdkPreferences.getInstance().getDefaultObject(
                    SdkPreferences.sdkPrefsName, key);
            // Without a crypto helper the stored value cannot be read
            return crypto != null ? crypto.decrypt(encryptedKey) : null;
        } catch (Exception e) {
            Logger.error("get secured string " + key + " " + e.getLocalizedMessage());
            return null;
        }
    }

    /**
     * Returns null for a blocked key, an absent value, or text that is not a JSON object; parse
     * errors are only logged.
     */
    public JSONObject getJsonFromFile(String fileName) {
        JSONObject jsonObject = null;

        try {
            AppDefinition appDefinition = SdkCore.getInstance().getConfig();
            if (appDefinition != null && appDefinition.isDisablePromoCaching()) {
                if (fileName.equals("PROMOTION_CONTENT") ||
                        fileName.equals("PROMOTION_DATA") ||
                        fileName.equals("TRANSLATION_DATA")) {
                    return null;
                }
            }

            String jsonString = getSecuredString(fileName);
            if (jsonString != null) {
                jsonObject = new JSONObject(jsonString);
            }
        } catch (Exception e) {
            Logger.error("getJsonFromFile " + e.getMessage());
        }

        return jsonObject;
    }

    public void saveSecuredString(String key, String value) {
        try {
            AppDefinition appDefinition = SdkCore.getInstance().getConfig();
            if (appDefinition != null && appDefinition.isDisablePromoCaching()) {
                if (key.equals("PROMOTION_CONTENT") ||
                        key.equals("PROMOTION_DATA") ||
                        key.equals("TRANSLATION_DATA")) {
                    return;
                }
            }

            // Starts null, so without a crypto helper null is written under the key instead of the
            // plain value.
            String encryptedKey = null;

            if (crypto != null) {
                encryptedKey = crypto.encrypt(value);
            }

            SdkPreferences.getInstance().putDefaultValue(SdkPreferences.sdkPrefsName, key, encryptedKey);
        } catch (Exception e) {
            Logger.error("save secured string " + key + e.getLocalizedMessage());
        }
    }

    /**
     * Needs no crypto helper and ignores the promo caching switch.
     */
    public void deleteSecuredString(String key) {
        try {
            SdkPreferences.getInstance().removeDefaultValue(SdkPreferences.sdkPrefsName, key);
        } catch (Exception e) {
            Logger.error("delete secured string " + key + e.getLocalizedMessage());
        }
    }
}
