/*
 * The stand-in server's data: named tables of JSON rows, kept in memory for the JVM's life. Tests and the
 * *Api classes seed and read them; nothing here is canned: each path answers from what is stored.
 */
package stubserver;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

import org.json.JSONObject;

public final class Store {

    private static final Map<String, List<JSONObject>> TABLES = new ConcurrentHashMap<>();

    private Store() {
    }

    public static synchronized List<JSONObject> table(String name) {
        return TABLES.computeIfAbsent(name, k -> new ArrayList<>());
    }

    public static synchronized JSONObject insert(String name, JSONObject row) {
        table(name).add(row);
        return row;
    }

    public static synchronized JSONObject find(String name, Predicate<JSONObject> match) {
        for (JSONObject row : table(name)) {
            if (match.test(row)) {
                return row;
            }
        }
        return null;
    }

    public static synchronized List<JSONObject> findAll(String name, Predicate<JSONObject> match) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject row : table(name)) {
            if (match.test(row)) {
                out.add(row);
            }
        }
        return out;
    }

    public static synchronized boolean remove(String name, Predicate<JSONObject> match) {
        return table(name).removeIf(match);
    }

    /** Whether the row holds exactly this (non-null) value under the key. */
    public static boolean same(JSONObject row, String key, String value) {
        return value != null && value.equals(row.optString(key, null));
    }

    /** Copies a stored row without the given bookkeeping keys. */
    public static JSONObject without(JSONObject row, String... keys) throws Exception {
        JSONObject out = new JSONObject(row.toString());
        for (String key : keys) {
            out.remove(key);
        }
        return out;
    }

    public static synchronized void clear() {
        TABLES.clear();
    }
}
