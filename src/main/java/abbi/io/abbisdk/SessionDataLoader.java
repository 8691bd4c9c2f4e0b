package abbi.io.abbisdk;

import org.json.JSONObject;

/**
 * Fetch task of the "wd_vars" integration: reads the requested fields from the SDK's own session
 * data (device, app and user fields of SessionManager.toJson) once a session has started.
 */
public class SessionDataLoader extends RetryFetchTask {

    public SessionDataLoader(String[] params, DataCallback callback) {
        super(params, callback);
    }

    @Override
    protected boolean isReady() {
        // fetch waits until a session id exists.
        return SessionManager.getInstance().getSessionId() != null;
    }

    @Override
    protected void fetch() {
        try {
            JSONObject session = SessionManager.getInstance().toJson();
            JSONObject result = new JSONObject();
            for (String param : params) {
                // Null or unknown names are skipped. The result can have fewer keys or none, and
                // it is still delivered.
                if (param != null && session.has(param)) {
                    result.put(param, session.get(param));
                }
            }
            deliver(result);
        } catch (Exception e) {
            // Any failure while reading or building reports failure, not a partial result.
            Logger.error(e.getMessage());
            notifyFailure();
        }
    }
}
