/*
 * Keeps the SDK's persisted state in Android SharedPreferences: the ids and shared settings live
 * in one default file, and per-user data lives in a file named after the current user id, each
 * stored as JSON objects serialized to strings under a key. A lazily built singleton first
 * migrates legacy files when the default file is empty, then resolves the user and device ids and
 * loads promo states, impression counts and session counters into in-memory maps. Mutators change
 * those maps and persist them through saveMapAsync, which merges them on a background thread under
 * a shared lock. Getters read the maps or re-read stored JSON. Changing the user id either copies
 * string entries to the new user's file or drops the singleton and calls AbbiSdkManager.restart.
 */
package abbi.io.abbisdk;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * Storage layout used throughout: a file named by spName maps an spKey to a JSON object kept as a
 * string, and saveMapAsync nests whole maps inside that object as further strings. For example,
 * saving impressions {5→3} for user id u1 puts, in file u1 under key sdkPrefsName, an object whose
 * impressions entry is the string {"5":3}.
 */
public class SdkPreferences {
    /**
     * These names are public and not final, and every file name and spKey below reads their
     * current value at call time.
     */
    public static String appPackageName = "io.abbi.app";
    public static String sdkPrefsName = "io.abbi.abbisdk";
    public static String defaultPrefsName = "io.abbi.abbisdk.default";
    /**
     * Built by getInstance; setUserId sets it back to null so the next getInstance rebuilds from
     * the stored ids.
     */
    private static SdkPreferences instance;
    private static final Object instanceLock = new Object();
    /**
     * Serializes the background read-merge-write tasks of saveMapAsync, so two saves into the same
     * spKey object do not overwrite each other's merge.
     */
    private static final Object saveLock = new Object();
    /**
     * The default file, reassigned by each new instance. It holds the plain keys userId, uuid and
     * deviceId next to the JSON objects written by putDefaultValue. It is null when no application
     * is available, which turns off migration and id loading.
     */
    private static SharedPreferences prefs;

    /**
     * Set by loadDeviceId; when it comes from the android id it is read but never stored.
     */
    private String deviceId;

    /**
     * Names the per-user file. It may be a simulated id, a set user id or a generated default_ id.
     * While it is null, getJsonObject returns null for every user read.
     */
    private String userId;

    /**
     * In-memory copies keyed by promotion id, loaded at construction and saved whole after each
     * change; promos holds StateRecords and the other two hold counts.
     */
    private Map<Long, StateRecord> promos;
    private Map<Long, Integer> impressions;
    private Map<Long, Integer> sessionsCounter;

    private SdkPreferences() {
        Application app = ABBI.getApp();
        if (app != null) {
            prefs = app.getSharedPreferences(defaultPrefsName, Context.MODE_PRIVATE);
        }

        // The maps must exist before the loaders fill them. Migration runs first because it writes
        // uuid and moves legacy data into the files the loaders read. userId is resolved before
        // the promo loads because they read the file named by it.
        promos = new HashMap<>();
        impressions = new HashMap<>();
        sessionsCounter = new HashMap<>();

        // migrate before all
        migrateOldPrefs();

        // load main data from cache
        loadUserId();
        loadDeviceId();
        loadPromos();
        loadImpressions();
        loadSessionCounters();
    }

    /**
     * Double-checked locking: the check outside the lock skips locking once the instance is built,
     * and the check inside stops two threads that both saw null from building two instances.
     */
    public static SdkPreferences getInstance() {
        final SdkPreferences result;

        if (SdkPreferences.instance == null) {
            synchronized (instanceLock) {
                if (SdkPreferences.instance == null) {
                    SdkPreferences.instance = new SdkPreferences();
                }
                result = SdkPreferences.instance;
            }
        } else {
            result = SdkPreferences.instance;
        }
        return result;
    }

    /**
     * Reads the JSON object under spKey in file spName and returns the raw value at key. A value
     * whose string form is empty comes back as null, like a missing one. Errors are logged and
     * also give null.
     */
    private Object getJsonValue(String spName, String spKey, String key) {
        try {
            JSONObject object = getJsonObject(spName, spKey);

            if (object != null && !TextUtils.isEmpty(object.optString(key))) {
                return object.opt(key);

            } else {
                return null;
            }
        } catch (Exception e) {
            Logger.error(String.format("Failed to get object : %s : %s , %s ", spKey, key, e.getMessage()));
        }
        return null;
    }

    /**
     * Copies only String entries and adds them to the second file without clearing it; other types
     * are skipped. Every JSON object this class writes is stored as a string, so all of them are
     * carried over.
     */
    private void copyStringPrefs(SharedPreferences sharedPreferences1, SharedPreferences sharedPreferences2) {
        SharedPreferences.Editor editor = sharedPreferences2.edit();

        for (Map.Entry<String, ?> entry : sharedPreferences1.getAll().entrySet()) {
            Object v = entry.getValue();
            String key = entry.getKey();

            if (v instanceof String) {
                editor.putString(key, (String) v);
            }
        }

        editor.apply();
    }

    /**
     * Read-modify-write of one entry: loads the spKey object or starts an empty one, sets key, and
     * stores the whole object back as a string. A null value removes key because org.json's put
     * drops a mapping given null, and removeDefaultValue relies on this.
     */
    private void putJsonValue(String spName, String spKey, String key, Object value) {
        try {
            JSONObject object;
            if (getJsonObject(spName, spKey) != null) {
                object = getJsonObject(spName, spKey);
            } else {
                object = new JSONObject();
            }

            Application app = ABBI.getApp();
            if (app != null) {
                SharedPreferences sp = app.getSharedPreferences(spName, Context.MODE_PRIVATE);

                if (object != null) {
                    object.put(key, value);
                    sp.edit().putString(spKey, object.toString()).apply();
                }
            }

        } catch (Exception e) {
            Logger.error("something went wrong. spName: %s. key: %s. value: %s error: %s", spKey, key, value, e.getMessage());
        }
    }

    /**
     * Same lookup as getJsonValue but always returns the string form, so a stored number 3 reads
     * as "3" and a boolean as "true". An empty or missing value gives null.
     */
    private String getJsonString(String spName, String spKey, String key) {
        try {
            JSONObject object = getJsonObject(spName, spKey);

            if (object != null && !TextUtils.isEmpty(object.optString(key))) {
                return object.optString(key);

            } else {
                return null;
            }
        } catch (Exception e) {
            Logger.error(String.format("Failed to get String : %s : %s , %s ", spName, key, e.getMessage()));
        }
        return null;
    }

    /**
     * Parses a map that saveMapAsync nested, as a string, under this name inside the sdkPrefsName
     * object of the current user's file. Returns null when userId is null, the entry is absent or
     * empty, or parsing fails.
     */
    private JSONObject loadJsonObject(String defaultValue) {
        try {
            JSONObject object = getJsonObject(userId, sdkPrefsName);
            if (object != null) {
                String source = object.optString(defaultValue, "");
                if (!TextUtils.isEmpty(source)) {
                    return new JSONObject(source);
                }
            }
        } catch (Exception e) {
            Logger.error(String.format("Failed to load data from shared preferences : %s", e.getMessage()));
        }

        return null;
    }

    /**
     * Returns all entries of the named file. With no application or on error it returns null; a
     * file that does not exist yet gives an empty map.
     */
    private Map<String, ?> getAllPrefs(String prefsName) {
        try {
            Application app =  ABBI.getApp();

            if (app != null) {
                SharedPreferences sp = app.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
                if (sp != null) {
                    return sp.getAll();
                }
            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
        return null;
    }

    /**
     * Replaces any record for the id with a new one that has only its time set. A status set
     * earlier by setPromoStatus is therefore dropped from the map and, after the save, from disk.
     */
    private void markPromoSeen(Long promotionId) {
        StateRecord state = new StateRecord();
        state.setTime(new Date().getTime());

        promos.put(promotionId, state);

        saveMapAsync(userId, sdkPrefsName, "ABBI_SDK_PROMOS", promos);
    }

    private void resetSessionCounter(Long promotionId) {
        sessionsCounter.put(promotionId, 0);
        saveMapAsync(userId, sdkPrefsName, "ABBI_SDK_PROMOTIONS_SESSIONS_COUNTER", sessionsCounter);
    }

    /**
     * Returns null when spName is null or the file has no spKey. It returns an empty object when
     * there is no application, the stored value is not a string, or the value fails to parse.
     * putJsonValue and saveMapAsync treat that empty object as existing and write into it,
     * replacing the unreadable value.
     */
    private JSONObject getJsonObject(String spName, String spKey) {
        if (spName == null) return null;
        JSONObject object = new JSONObject();

        try {
            Application app = ABBI.getApp();

            if (app != null) {
                SharedPreferences sp = app.getSharedPreferences(spName, Context.MODE_PRIVATE);

                if (sp.contains(spKey)) {
                    Object o = sp.getAll().get(spKey);

                    if (o instanceof String) {
                        object = new JSONObject((String) o);
                    }

                } else {
                    return null;
                }
            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }

        return object;
    }

    private void migrateOldPrefs() {
        try {
            // Runs only while the default file is empty, that is, on the first build. uuid is
            // applied before the copy loop, so the file is no longer empty afterwards and a
            // migration that stops part way is not started again.
            if (prefs != null && prefs.getAll().isEmpty()) {
                Application app = ABBI.getApp();

                if (app != null) {
                    SharedPreferences old = app.getSharedPreferences("WalkMeUser", Context.MODE_PRIVATE);

                    userId = old.getString("APP_USER_ID", "");
                }

                SharedPreferences.Editor editor = prefs.edit();

                // With no legacy id, or no application, a default_ id is generated and also stored
                // as deviceId. userId must be set before the copy loop because putValue writes
                // into the file named by it.
                if (TextUtils.isEmpty(userId)) {
                    userId = "default_" + UUID.randomUUID().toString();
                    editor.putString("deviceId", userId);
                }

                // apply updates the in-memory file at once, so the loadUserId call right after
                // sees this uuid unless a simulated id or userId takes precedence.
                editor.putString("uuid", userId);
                editor.apply();

                // map between old and new sp
                ArrayList<String> listSp = new ArrayList<>(Arrays.asList(
                        sdkPrefsName,
                        "WalkMeUser",
                        UserAttributes.PUBLIC_ATTRIBUTE_KEY,
                        appPackageName,
                        "APP_URL_REDIRECT_GDPR",
                        "ABBI_SDK_PROMOS_SEEN_TIMESTAMP",
                        CtaTracker.STORE_NAME,
                        "OFFLINE_MODE_SP_NAME",
                        appPackageName + ".fonts.cache",
                        appPackageName + ".assets.cache",
                        GoalsManager.goalsManagerKey
                ));

                // Keys of the legacy user file that go to the default file instead of the user's
                // file.
                ArrayList<String> listPowerMode = new ArrayList<>(Arrays.asList(
                        "POWER_MODE_SIMULATE_PROMOTIONS",
                        "POWER_MODE_SIMULATE_GOALS_IDS",
                        "POWER_MODE_SIMULATE_GOALS_NAMES",
                        "POWER_MODE_SIMULATE_DEVICE_ID",
                        "debug_from_pm",
                        "POWER_MODE_USERNAME"
                ));

                // Keys of the sdkPrefsName file that go to the default file instead of the user's
                // file.
                ArrayList<String> listDefault = new ArrayList<>(Arrays.asList(
                        "APP_DEF",
                        "PROMOTION_DATA",
                        "PROMOTION_CONTENT",
                        "POWER_MODE_TOKEN"
                ));

                // Each legacy file becomes one JSON object stored under its own name as spKey. For
                // example, a legacy file X holding a="b" ends up in the user's file under key X as
                // {"a":"b"}. Values keep their JSON type, so a legacy int stays a number.
                for (String sp : listSp) {
                    Map<String, ?> map = getAllPrefs(sp);

                    if (map != null && !map.isEmpty()) {
                        for (String key : map.keySet()) {
                            if (sp.equals("WalkMeUser") && listPowerMode.contains(key) ||
                                    (sp.equals(sdkPrefsName) && listDefault.contains(key))) {
                                // save in default sp
                                putDefaultValue(sp, key, map.get(key));
                            } else {
                                // save in user sp
                                putValue(sp, key, map.get(key));
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.error("failed to copy old sp to new sp " + e.getMessage());
        }
    }

    /**
     * Precedence: a simulated id in the default file, then a stored userId, then uuid. With none
     * of these, a new default_ id is generated and saved as both uuid and deviceId. With prefs
     * null, userId keeps whatever it already held.
     */
    private void loadUserId() {
        if (prefs != null) {
            // power mode update
            if (!TextUtils.isEmpty(getDefaultString("WalkMeUser", "POWER_MODE_SIMULATE_DEVICE_ID"))) {
                userId = getDefaultString("WalkMeUser", "POWER_MODE_SIMULATE_DEVICE_ID");
            } else {
                if (prefs.contains("userId")) {
                    userId = prefs.getString("userId", "");
                } else if (prefs.contains("uuid")) {
                    userId = prefs.getString("uuid", "");
                } else {
                    // generate new id
                    SharedPreferences.Editor editor = prefs.edit();
                    userId = "default_" + UUID.randomUUID().toString();
                    editor.putString("uuid", userId);
                    editor.putString("deviceId", userId);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Precedence: userId, then deviceId, then the android id, which is not saved and so is read
     * again on each build. A set user id therefore also becomes the device id on the next build;
     * the simulated id is not consulted.
     */
    private void loadDeviceId() {
        try {
            if (prefs != null) {
                if (prefs.contains("userId")) {
                    deviceId = prefs.getString("userId", "");
                } else if (prefs.contains("deviceId")) {
                    deviceId = prefs.getString("deviceId", "");
                } else {
                    Application app = ABBI.getApp();
                    if (app == null) return;

                    deviceId = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
                }
            }
        } catch (Exception e) {
            Logger.error("failed to update device id " + e.getMessage());
        }
    }

    /**
     * Each stored value is a StateRecord that saveMapAsync serialized to a string, hence the
     * second parse. Keys must be numeric: a key Long.valueOf cannot parse throws, the catch ends
     * the loop, and entries read before it stay loaded. Entries are merged into the existing map,
     * which is never cleared.
     */
    private void loadPromos() {
        try {
            JSONObject object = loadJsonObject("ABBI_SDK_PROMOS");

            if (object != null) {
                Iterator<String> keys = object.keys();

                while(keys.hasNext()) {
                    String key = keys.next();

                    // if its a String, parse to state record
                    if (object.opt(key) instanceof String) {
                        JSONObject jObj = new JSONObject(object.opt(key).toString());
                        StateRecord record = new StateRecord();
                        record.fromJson(jObj);

                        promos.put(Long.valueOf(key), record);
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(String.format("Failed to load data from shared preferences : %s", e.getMessage()));
        }
    }

    /**
     * Keeps only values org.json parsed as Integer, so a count stored as a string is dropped. Keys
     * follow the same numeric rule as loadPromos.
     */
    private void loadImpressions() {
        try {
            JSONObject object = loadJsonObject("ABBI_SDK_PROMOTIONS_IMPRESSION");

            if (object != null) {
                Iterator<String> keys = object.keys();

                while(keys.hasNext()) {
                    String key = keys.next();
                    // keep only Integer values
                    if (object.opt(key) instanceof Integer) {
                        impressions.put(Long.valueOf(key), (Integer) object.opt(key));
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(String.format("Failed to load data from shared preferences : %s", e.getMessage()));
        }
    }

    /**
     * Same rules as loadImpressions, applied to the per-promotion session counts.
     */
    private void loadSessionCounters() {
        try {
            JSONObject object = loadJsonObject("ABBI_SDK_PROMOTIONS_SESSIONS_COUNTER");

            if (object != null) {
                Iterator<String> keys = object.keys();

                while(keys.hasNext()) {
                    String key = keys.next();
                    // keep only Integer values
                    if (object.opt(key) instanceof Integer) {
                        sessionsCounter.put(Long.valueOf(key), (Integer) object.opt(key));
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(String.format("Failed to load data from shared preferences : %s", e.getMessage()));
        }
    }

    /**
     * Example: an impression count of 2 for id 7 becomes 3, the promo record for 7 is replaced
     * with a time-only one, and its session counter goes to 0. Each of the three steps schedules
     * its own background save.
     */
    public void incrementImpression(Long id) {
        int current = getImpressions(id);
        impressions.put(id, current + 1);

        saveMapAsync(userId, sdkPrefsName, "ABBI_SDK_PROMOTIONS_IMPRESSION", impressions);

        markPromoSeen(id);
        resetSessionCounter(id);
    }

    /**
     * status must not be null, because status.equals would throw and nothing here catches it. For
     * the maybe status string the time is PeriodHelper.computeExpiry() instead of now; any other
     * status stores the current time.
     */
    public void setPromoStatus(Long id, String status) {
        StateRecord state = new StateRecord();
        state.setState(status);

        // maybe status uses a computed expiry time
        state.setTime(status.equals("abbi://maybe") ? PeriodHelper.computeExpiry() : Long.valueOf(new Date().getTime()));

        promos.put(id, state);

        Logger.debug("Shared Preferences key updated promotionId: " + id + " promoStatus : " + state);

        saveMapAsync(userId, sdkPrefsName, "ABBI_SDK_PROMOS", promos);
    }

    /**
     * Acts only when there is a default file, no simulated id, and a non-empty id that differs
     * from the current one. The new id is written as userId first. If an earlier userId existed,
     * the singleton is dropped and the manager restarted, and this object's fields stay unchanged.
     * On the first set, the string entries of the current user's file are copied into the new id's
     * file before userId switches.
     */
    public void setUserId(String userIdParam) {
        try {
            if (prefs != null && TextUtils.isEmpty(getDefaultString("WalkMeUser", "POWER_MODE_SIMULATE_DEVICE_ID")) && !TextUtils.isEmpty(userIdParam) && !userIdParam.equals(userId)) {
                Logger.debug("set new user id " + userIdParam);

                SharedPreferences.Editor editor = prefs.edit();
                String oldUserId = prefs.getString("userId", "");

                editor.putString("userId", userIdParam);
                editor.apply();

                if (!TextUtils.isEmpty(oldUserId)) {
                    // not first time
                    instance = null;
                    // With instance cleared, the next getInstance rebuilds from the stored ids,
                    // which now resolve to the new userId.
                    AbbiSdkManager.restart(false);
                } else {
                    // move user properties
                    Application app = ABBI.getApp();
                    if (app != null) {
                        SharedPreferences oldSp = app.getSharedPreferences(userId, Context.MODE_PRIVATE);
                        SharedPreferences newSp = app.getSharedPreferences(userIdParam, Context.MODE_PRIVATE);

                        // The old file stays in place. The in-memory maps are not reloaded, and
                        // deviceId keeps its earlier value until the next build.
                        copyStringPrefs(oldSp, newSp);
                    }

                    // set user id
                    userId = userIdParam;
                }
            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    /**
     * Removes a whole top-level key, meaning an entire stored JSON object rather than one entry
     * inside it. A null spName targets the current user's file.
     */
    public void removeKey(String spName, String key) {
        try {
            if (spName == null) spName = userId;
            Application app = ABBI.getApp();

            if (app != null) {
                SharedPreferences.Editor editor = app.getSharedPreferences(spName, Context.MODE_PRIVATE).edit();
                editor.remove(key);
                editor.apply();
            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    /**
     * spKey selects the JSON object in the user's file, and key the entry inside it.
     */
    public void putValue(String spKey, String key, Object value) {
        putJsonValue(userId, spKey, key, value);
    }

    /**
     * Runs on BackgroundExecutor, so the write happens later than the call. The live map is iterated on
     * that thread, which means a caller can still be mutating it at that time. Entries are merged
     * into the stored object, so keys removed from the map stay on disk. A null map removes the
     * key.
     */
    public void saveMapAsync(String spName, String spKey, String key, Map objectToWrite) {
        // The base object is read from disk when the task runs, not when the call is made. Under
        // saveLock, each save of a different key into the same spKey object therefore merges onto
        // the latest stored version.
        BackgroundExecutor.executeParallel(new Runnable() {
            @Override
            public void run() {
                synchronized (saveLock) {
                try {

                    JSONObject object;
                    if (getJsonObject(spName, spKey) != null) {
                        object = getJsonObject(spName, spKey);
                    } else {
                        object = new JSONObject();
                    }

                    JSONObject newObject;
                    // The existing nested map is the base of the merge. If its stored string
                    // cannot be parsed, this throws and the catch skips the whole write.
                    if (object != null && object.opt(key) != null) {
                        newObject = new JSONObject(object.opt(key).toString());
                    } else {
                        newObject = new JSONObject();
                    }

                    Application app = ABBI.getApp();
                    if (app != null) {
                        SharedPreferences.Editor editor = app.getSharedPreferences(spName, Context.MODE_PRIVATE).edit();

                        if (objectToWrite != null) {

                            // Promo records are nested as JSON strings, which loadPromos parses
                            // back. Other maps keep their values as they are, so Integers stay
                            // numbers for loadImpressions. Keys become strings, so promotion id 7
                            // becomes "7".
                            if (key.equals("ABBI_SDK_PROMOS")) {
                                for (Object k : objectToWrite.keySet()) {
                                    // all stateMap's values should be StateRecords
                                    if (objectToWrite.get(k) instanceof StateRecord) {
                                        newObject.put(k.toString(), ((StateRecord) objectToWrite.get(k)).toJson().toString());
                                    }
                                }

                            } else {
                                for (Object k : objectToWrite.keySet()) {
                                    newObject.put(k.toString(), objectToWrite.get(k));
                                }
                            }

                            // The merged map is stored as a string inside the spKey object, which
                            // is itself stored as a string.
                            if (object != null) {
                                object.put(key, newObject.toString());
                                editor.putString(spKey, object.toString());
                            }

                        } else {
                            // remove data
                            if (object != null) {
                                object.put(key, null);
                                editor.putString(spKey, object.toString());
                            }
                        }

                        editor.apply();
                    }

                } catch (Exception e) {
                    Logger.error(" key: " + key + " spKey: " + spKey + " objectToWrite: " + objectToWrite + e.getMessage());
                }
                }
            }
        });
    }

    /**
     * The try covers only scheduling; failures during the background write are logged inside
     * saveMapAsync.
     */
    public void savePromotionForGroup(Map<String, String> value) {
        try {
            saveMapAsync(userId, sdkPrefsName, "ABBI_SDK_PROMOTION_FOR_GROUP", value);
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    /**
     * Stored as a JSON boolean in the sdkPrefsName object of the user's file. getStoredObject
     * returns it as a Boolean, and getUserString returns "true" or "false".
     */
    public void setAppInBackground(boolean backgroundFlag) {
        try {
            putValue(sdkPrefsName, "APP_IN_BACKGROUND", backgroundFlag);
        } catch (Exception e) {
            Logger.error("Failed to write data to shared preferences");
        }
    }

    public Object getStoredObject(String spKey, String key) {
        return getJsonValue(userId, spKey, key);
    }

    /**
     * Reads the persisted ids rather than the field. It ignores a simulated id and shows a userId
     * written by setUserId before a rebuilt instance has picked it up. It falls back to the field
     * when there is no default file or neither key exists.
     */
    public String getUserIdValue() {
        if (prefs != null) {
            if (prefs.contains("userId")) {
                return prefs.getString("userId", "");
            } else if (prefs.contains("uuid")) {
                return prefs.getString("uuid", "");
            }
        }

        return userId;
    }

    /**
     * The in-memory id, possibly the simulated one; it names the file that every user read and
     * save goes to.
     */
    public String getUserId() {
        return userId;
    }

    /**
     * Reloads the promo states and counters from the file of the current user id.
     */
    public void initialize() {
        // The maps are not cleared first, so ids missing from the file keep their in-memory values
        // and loading merges rather than replaces.
        loadPromos();
        loadImpressions();
        loadSessionCounters();
    }

    /**
     * Returns the top-level entries of the spKey object in the user's file, with values as
     * org.json holds them, so maps nested by saveMapAsync come back as strings. Null when the key
     * is absent, empty when the stored value is unreadable.
     */
    public Map<String, ?> getStoredMap(String spKey) {
        try {
            Map<String, Object> map = new HashMap<>();

            JSONObject object = getJsonObject(userId, spKey);
            if (object == null) return null;
            Iterator<String> keys = object.keys();

            while(keys.hasNext()) {
                String key = keys.next();
                map.put(key, object.opt(key));
            }
            return map;
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }

        return null;
    }

    /**
     * Floors at zero: 3 becomes 2, and 0 stays 0. Unlike incrementImpression, it leaves the promo
     * record and the session counter alone.
     */
    public void decrementImpression(Long id) {
        int current = getImpressions(id);
        impressions.put(id, (current > 0 ? current - 1 : 0));

        saveMapAsync(userId, sdkPrefsName, "ABBI_SDK_PROMOTIONS_IMPRESSION", impressions);
    }

    /**
     * Writes into the shared default file, whose data does not depend on the current user id.
     */
    public void putDefaultValue(String spKey, String key, Object value) {
        putJsonValue(defaultPrefsName, spKey, key, value);
    }

    public Object getDefaultObject(String spKey, String key) {
        return getJsonValue(defaultPrefsName, spKey, key);
    }

    public String getDeviceId() {
        return deviceId;
    }

    /**
     * Null for ids with no record. A record made by markPromoSeen has no state set here, so it
     * returns whatever a new StateRecord holds.
     */
    public String getPromoStatus(Long id) {
        if (promos.containsKey(id)) {
            return promos.get(id).getState();
        }

        return null;
    }

    /**
     * Returns 0 for ids never counted.
     */
    public int getImpressions(Long id) {
        if (impressions.containsKey(id)) {
            return impressions.get(id);
        }
        return 0;
    }

    /**
     * Unlike the other readers, this returns a raw entry from any named file with no JSON parsing.
     * It gives null when the entry is absent, on error, or with no application.
     */
    public Object getStoredValue(String prefsName, String key) {
        try {
            Application app = ABBI.getApp();

            if (app != null) {
                SharedPreferences sp = app.getSharedPreferences(prefsName, Context.MODE_PRIVATE);

                if (sp.contains(key)) {
                    return sp.getAll().get(key);
                } else {
                    return null;
                }
            }
        } catch (Exception e) {
            Logger.error(String.format("Failed to get object : %s : %s , %s ", prefsName, key, e.getMessage()));
        }
        return null;
    }

    /**
     * Only ids already in the map advance, so counting for a promotion starts once
     * incrementImpression has reset it to 0. Example: {7→0, 9→2} becomes {7→1, 9→3}. A put on an
     * existing key is not a structural change, so updating while iterating keySet is allowed.
     */
    public void incrementSessionCounters() {
        for (Long id : sessionsCounter.keySet()) {
            Integer count = sessionsCounter.get(id);
            if (count == null) {
                count = 0;
            }
            sessionsCounter.put(id, count + 1);
        }
        saveMapAsync(userId, sdkPrefsName, "ABBI_SDK_PROMOTIONS_SESSIONS_COUNTER", sessionsCounter);
    }

    /**
     * Returns the live map, not a copy; changes made through it are written with the next save of
     * promos.
     */
    public Map<Long, StateRecord> getPromos() {
        return promos;
    }

    public String getUserString(String spKey, String key) {
        return getJsonString(userId, spKey, key);
    }

    /**
     * Returns the live map, not a copy; changes made through it are written with the next counter
     * save.
     */
    public Map<Long, Integer> getSessionCounters() {
        return sessionsCounter;
    }

    public String getDefaultString(String spKey, String key) {
        return getJsonString(defaultPrefsName, spKey, key);
    }

    /**
     * Read from disk on each call and not cached, keeping only String values. Returns an empty
     * map, never null, when nothing is stored or reading fails.
     */
    public Map<String, String> getPromotionForGroup() {
        Map<String, String> map = new HashMap<>();

        try {
            JSONObject object = loadJsonObject("ABBI_SDK_PROMOTION_FOR_GROUP");

            if (object != null) {
                Iterator<String> keys = object.keys();

                while(keys.hasNext()) {
                    String key = keys.next();

                    // keep only String values
                    if (object.opt(key) instanceof String) {
                        map.put(key, object.optString(key));
                    }
                }
            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }

        return map;
    }

    public void removeDefaultValue(String spKey, String key) {
        try {
            // A null value removes the entry through putJsonValue.
            putDefaultValue(spKey, key, null);
        } catch (Exception e) {
            Logger.error(String.format("Failed to remove String : %s : %s , %s ", spKey, key, e.getMessage()));
        }
    }

    /**
     * Goal names are a nested JSON string inside the default file's sdkPrefsName object. An empty
     * map means none are stored. A non-numeric key makes Long.valueOf throw, and the method then
     * returns null.
     */
    public HashMap<Long, String> getGoalNames() {
        try {
            HashMap<Long, String> map = new HashMap<>();

            JSONObject object = getJsonObject(defaultPrefsName, sdkPrefsName);

            JSONObject tempObject = null;

            if (object != null) {
                String tempStringObject = object.optString("POWER_MODE_SIMULATE_GOALS_NAMES", "");

                if (!TextUtils.isEmpty(tempStringObject)) {
                    tempObject = new JSONObject(tempStringObject);
                }
            }

            if (tempObject != null) {
                Iterator<String> keys = tempObject.keys();

                while(keys.hasNext()) {
                    String key = keys.next();
                    // if its a String, parse
                    if (tempObject.opt(key) instanceof String) {
                        map.put(Long.valueOf(key), (String) tempObject.opt(key));
                    }
                }
            }

            return map;
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }

        return null;
    }

    public void removeGoalNames() {
        try {
            removeDefaultValue(sdkPrefsName, "POWER_MODE_SIMULATE_GOALS_NAMES");
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
    }

    /**
     * Acts only when a simulated id is stored in the default file; it then clears the file
     * of that name and reloads userId from the stored keys.
     */
    public void clearSimulateData() {
        // The file cleared is the one whose name is the simulated id, which serves as the user
        // file while that id is active. loadUserId then resolves userId again, but the promo maps
        // are not reloaded.
        if (!TextUtils.isEmpty(getDefaultString("WalkMeUser", "POWER_MODE_SIMULATE_DEVICE_ID"))) {
            try {
                Application app = ABBI.getApp();
                if (app != null) {
                    SharedPreferences.Editor editor = app.getSharedPreferences(getDefaultString("WalkMeUser", "POWER_MODE_SIMULATE_DEVICE_ID"), Context.MODE_PRIVATE).edit();
                    editor.clear();
                    editor.apply();

                    loadUserId();
                }
            } catch (Exception e) {
                Logger.error("failed to clean simulate sp " + e.getMessage());
            }
        }
    }
}
