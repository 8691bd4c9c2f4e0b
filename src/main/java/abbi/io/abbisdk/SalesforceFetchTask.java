/*
 * Reads the requested fields of the signed-in user from the Salesforce Mobile SDK, which is
 * reached only through reflection. isReady reports whether a REST client exists. fetch builds a
 * query, then on a new handler thread it creates a request, sends it and passes the first returned
 * record to deliver, or calls notifyFailure. Most reflective calls first try one method name and,
 * if that throws, a second name with the same arguments.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import java.lang.reflect.Method;

import org.json.JSONArray;
import org.json.JSONObject;

public class SalesforceFetchTask extends RetryFetchTask {
    public SalesforceFetchTask(String[] params, DataCallback callback) {
        super(params, callback);
    }

    private Object createRequest(String query) {
        String apiVersion = "";
        Object request = null;

        try {
            apiVersion = getApiVersion();
            Class<?> clazz = Class.forName("com.salesforce.androidsdk.rest.RestRequest");
            try {
                Method m = clazz.getMethod("getRequestForQuery", String.class, String.class);
                // A static factory that takes the API version and the query. If both names fail,
                // the error is logged and null is returned, which later leads fetch to
                // notifyFailure.
                request = m.invoke(null, apiVersion, query);
            } catch (Exception e) {
                Method m = clazz.getMethod("a", String.class, String.class);
                request = m.invoke(null, apiVersion, query);
            }
        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
        return request;
    }

    /**
     * ID is always selected first, and empty, null and id parameters are skipped. For Email, id
     * and an empty string this yields SELECT ID, Email FROM User WHERE id='<current user id>'.
     * Parameters are inserted as given.
     */
    private String buildQuery(String[] params) {
        StringBuilder queryBuilder = new StringBuilder("SELECT ID");
        for (String param: params) {
            if (TextUtils.isEmpty(param)) {
                continue;
            }
            if (!param.equalsIgnoreCase("id")) {
                queryBuilder.append(", ");
                queryBuilder.append(param);
            }
        }
        queryBuilder.append(" FROM User WHERE id='");
        // If no current user is resolved, the id is null and StringBuilder appends the text null.
        queryBuilder.append(getCurrentUserId());
        queryBuilder.append("'");
        return queryBuilder.toString();
    }

    /**
     * Returns an empty string when neither lookup succeeds, and passes the application from
     * ABBI.getApp as the Context.
     */
    private String getApiVersion() {
        String version = "";
        try {
            Class<?> clazz = Class.forName("com.salesforce.androidsdk.rest.ApiVersionStrings");
            Method m = clazz.getMethod("getVersionNumber", Context.class);
            version = (String) m.invoke(null, ABBI.getApp());
        } catch (Exception e1) {
            Logger.error(e1.getMessage());
            try {
                Class<?> clazz = Class.forName("com.salesforce.androidsdk.rest.ApiVersionStrings");
                Method m = clazz.getMethod("a", Context.class);
                version = (String) m.invoke(null, ABBI.getApp());
            } catch (Exception e2) {
                Logger.error(e2.getMessage());
            }
        }

        return version;
    }

    /**
     * Goes from the SDK manager to the client manager to the client. A null at any step, or a
     * failing getClientManager call, yields null.
     */
    private Object getRestClient() {
        Object restClient = null;
        try {
            Object sdkInstance = getSdkManager();
            Object clientManager = null;
            if (sdkInstance != null) {
                clientManager = sdkInstance.getClass().getMethod("getClientManager").invoke(sdkInstance);
            }
            if (clientManager != null) {
                try {
                    restClient = clientManager.getClass().getMethod("peekRestClient").invoke(clientManager);
                } catch (Exception e) {
                    restClient = clientManager.getClass().getMethod("d").invoke(clientManager);
                }
            }

        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
        return restClient;
    }

    /**
     * Goes from the SDK manager to the user account manager to the current user to the id. It
     * returns null if any link is missing or both names fail.
     */
    private String getCurrentUserId() {
        String userId = null;
        try {
            Object sdkInstance = getSdkManager();
            Object userAccountManager = null;
            if (sdkInstance != null) {
                userAccountManager = sdkInstance.getClass().getMethod("getUserAccountManager").invoke(sdkInstance);
            }

            Object currentAcc = null;
            if (userAccountManager != null) {

                try {
                    currentAcc = userAccountManager.getClass().getMethod("getCurrentUser").invoke(userAccountManager);
                } catch (Exception e) {
                    currentAcc = userAccountManager.getClass().getMethod("c").invoke(userAccountManager);
                }

            }
            if (currentAcc != null) {
                try {
                    userId = (String) currentAcc.getClass().getMethod("getUserId").invoke(currentAcc);
                } catch (Exception e) {
                    userId = (String) currentAcc.getClass().getMethod("v").invoke(currentAcc);
                }
            }

        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
        return userId;
    }


    private Object getSdkManager() {
        Object instance = null;
        Class<?> clazz = null;
        try {
            // Throws when the SDK class is absent. The error is logged and null is returned, so
            // isReady stays false until the retry limit.
            clazz = Class.forName("com.salesforce.androidsdk.app.SalesforceSDKManager");
            if (clazz != null) {
                Method m = clazz.getMethod("getInstance");
                instance = m.invoke(null);
            }

        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
        return instance;
    }


    @Override
    protected boolean isReady() {
        try {
            Object restClient = getRestClient();
            // The client is looked up again inside fetch rather than kept from this check.
            return restClient != null;

        } catch (Exception e) {
            Logger.error(e.getMessage());
        }
        return false;
    }

    @Override
    public void fetch() {
        // The query, with its reflective user-id lookup, is built on the calling thread. The
        // sending runs on a new handler thread.
        final String query = buildQuery(params);
        HandlerThread handlerThread = new HandlerThread("HandlerThread");
        handlerThread.start();
        Handler h = new Handler(handlerThread.getLooper());
        h.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Object request = createRequest(query);

                    Method lreSend = null;
                    Object restClient = getRestClient();
                    if (request != null && restClient != null) {
                        try {
                            // getMethod needs the declared parameter type to equal the request's
                            // runtime class exactly.
                            lreSend = restClient.getClass().getMethod("sendSync", request.getClass());
                        } catch (Exception e) {
                            lreSend = restClient.getClass().getMethod("b", request.getClass());
                        }
                    }
                    Object lre = null;
                    if (lreSend != null) {
                        lre = lreSend.invoke(restClient, request);
                    }
                    JSONObject th = null;
                    if (lre != null) {
                        try {
                            th = (JSONObject) lre.getClass().getMethod("asJSONObject").invoke(lre);
                        } catch (Exception e) {
                            th = (JSONObject) lre.getClass().getMethod("d").invoke(lre);
                        }
                    }
                    JSONArray records = null;
                    if (th != null) {
                        records = th.optJSONArray("records");
                    }
                    // Only the first record is delivered. A missing or empty records array, or a
                    // null earlier in the chain such as a request that could not be built, ends in
                    // notifyFailure.
                    if (records != null && records.length() > 0) {
                        JSONObject jo = records.getJSONObject(0);
                        deliver(jo);
                    } else {
                        notifyFailure();
                    }

                } catch (Exception e) {
                    // Exceptions from the invoked methods also end in notifyFailure, so the
                    // callback learns of each failed fetch.
                    Logger.error(e.getMessage());
                    notifyFailure();
                }
            }
        });

    }
}
