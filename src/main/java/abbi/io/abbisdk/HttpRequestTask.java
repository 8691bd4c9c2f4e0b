/*
 * Runs one HTTP GET, POST or PUT off the main thread through AsyncTask and hands the outcome to a
 * FetchCallback on the main thread. doInBackground calls runRequest, which picks sendRequestLegacy
 * or sendRequest by fallbackMode; each opens an HttpURLConnection, sends a device key header held
 * in the static apiKey shared by every instance, and returns the response body or null. The
 * request methods leave error, errorResponse and responseHeaders on the instance, and
 * onPostExecute passes the body to handleResponse, which parses it as JSON for onResponse or calls
 * onError with those stored fields. When an override URL is given it receives the request, and the
 * URL that would have been used travels in a WM-Origin-Url header.
 */
package abbi.io.abbisdk;

import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;

/**
 * Raw AsyncTask: doInBackground returns the body String or null, and onPostExecute casts it back
 * to String.
 */
public class HttpRequestTask extends AsyncTask {
    private URL url;
    private String overrideUrl;
    private String originUrl;
    private FetchCallback callback;
    private Object body;
    private HttpMethod method;
    /**
     * Starts as an empty map, so onResponse gets a non-null map on the sendRequest path, where it
     * is never replaced; only sendRequestLegacy swaps in the real headers, and only on a 200 or
     * 201.
     */
    private Map<String, List<String>> responseHeaders = new HashMap<>();
    /**
     * Filled lazily from ViewUtils.encodeDeviceInfo() by the first request of any instance, then
     * reused by all later instances.
     */
    private static String apiKey;
    private boolean fallbackMode;
    private String authToken;
    /**
     * Set by the request methods and read by handleResponse only when the result is null, as the
     * arguments to onError.
     */
    private JSONObject errorResponse = null;
    private Error error = null;

    public enum HttpMethod {
        GET("GET"), POST("POST"), PUT("PUT");

        private String method;

        HttpMethod(String method) {
            this.method = method;
        }

        public String getMethod() {
            return method;
        }
    }

    /**
     * A null overrideUrl sends the request to url; fallbackMode true routes it through
     * sendRequestLegacy instead of sendRequest.
     */
    protected HttpRequestTask(URL url, String overrideUrl, Object body, HttpMethod method, boolean fallbackMode, String authToken, FetchCallback callback) {
        this.body = body;
        this.method = method;
        this.callback = callback;
        this.fallbackMode = fallbackMode;
        this.url = url;
        this.overrideUrl = overrideUrl;
        this.authToken = authToken;
    }

    /**
     * Returns the body only for a 200 reply with content; 403, 204 and other statuses return null
     * with error set to the status code, while an exception returns null and leaves error
     * unchanged.
     */
    private String sendRequest() {
        HttpURLConnection connection = null;
        OutputStreamWriter writer = null;
        BufferedReader reader = null;
        InputStream input = null;

        String resultJson = null;

        try {
            StringBuilder data = new StringBuilder();
            String fullUrl = null;
            // In this path a GET with a JSONObject body sends its keys as query parameters; any
            // other GET body sends the URL without a query.
            if (method == HttpMethod.GET) {
                if (body != null && body instanceof JSONObject) {
                    JSONObject json = (JSONObject)body;
                    Iterator<String> iterator = json.keys();
                    while (iterator.hasNext()) {
                        // The first pair gets "?" unless url already has a query; e.g. keys a=1
                        // and b=2 give "?a=1&b=2" on ".../x" but "&a=1&b=2" on ".../x?v=1".
                        data.append(data.length() == 0 && !url.toString().contains("?") ? "?" : "&");
                        String key = iterator.next();
                        try {
                            String encodedValue = URLEncoder.encode(json.get(key).toString(),"utf-8");
                            // URLEncoder turns spaces into "+", so they become %20 here; e.g. "a
                            // b" encodes to "a+b" and is sent as "a%20b".
                            data.append(key).append("=").append(encodedValue.replace("+", "%20"));
                            if (key != null && key.equals("session_id")) {
                                // The crc value is computed over the encoded session id, a ";" and
                                // the current time in milliseconds, so it changes from one request
                                // to the next.
                                data.append("&").append("crc").append("=")
                                        .append(Crc32Util.crc32(encodedValue + ";" + System.currentTimeMillis()));
                            }
                        } catch (Exception e) {
                            // A value that fails to encode is logged and its pair is left out; the
                            // loop goes on with the next key.
                            Logger.error("error when trying to decode: %s\nkey: %s", e.getMessage(), key);
                        }
                    }
                }
                    fullUrl = url.toString() + data.toString();

                    Logger.debug("HTTP " + method.getMethod() + " : " + fullUrl);
                    // Applies to the whole URL, base included; the debug line above shows the URL
                    // before this replacement.
                    fullUrl = fullUrl.replaceAll(" ", "%20").replaceAll("\\+", "%2B");
                    // With an override, the full URL with its query is kept for the WM-Origin-Url
                    // header, and the override is requested as given, with no query appended.
                    if (this.overrideUrl != null) {
                        this.originUrl = fullUrl;
                        fullUrl = this.overrideUrl;
                    }

                    connection = (HttpURLConnection) new URL(fullUrl).openConnection();
            } else {
                // Here the url field itself is replaced, so the logging and the 403 check below
                // see the override URL on non-GET requests.
                if (overrideUrl != null) {
                    originUrl = url.toString();
                    url = new URL(overrideUrl);
                }

                connection = (HttpURLConnection)url.openConnection();
                connection.setDoOutput(true);
            }
            if (connection == null) {
                return null;
            }
            // Redirects are not followed, so a 3xx status reaches the checks below, where a 301
            // body is kept as errorResponse.
            connection.setInstanceFollowRedirects(false);
            connection.setDoInput(true);

            if (apiKey == null) {
                apiKey = ViewUtils.encodeDeviceInfo();
            }

            if (!TextUtils.isEmpty(this.authToken)) {
                connection.setRequestProperty("auth", this.authToken);
            }

            if (!TextUtils.isEmpty(this.originUrl)) {
                connection.setRequestProperty("WM-Origin-Url", this.originUrl);
            }

            connection.setRequestProperty("X-ABBI-KEY", apiKey);
            // Because gzip is requested, the reply is wrapped in a GZIPInputStream when the server
            // reports gzip content encoding.
            connection.setRequestProperty("Accept-Encoding", "gzip");

            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            connection.setRequestMethod(method.getMethod());

            connection.setConnectTimeout(30 * 1000);
            connection.setReadTimeout(30 * 1000);

            connection.connect();

            if (method == HttpMethod.POST || method == HttpMethod.PUT) {
                writer = new OutputStreamWriter(connection.getOutputStream());
                JSONObject uploadJson = new JSONObject();
                // The body is always wrapped under a "data" key; e.g. {"a":1} is sent as
                // {"data":{"a":1}}.
                uploadJson.put("data", body);
                String jsonString = uploadJson.toString();
                writer.write(jsonString);
                writer.flush();
                writer.close();

                Logger.debug("HTTP " + method.getMethod() + " URL: " + url + " JSON: " + jsonString);
            }
            String contentEncoding;
            // The body of a 403 is not read, and the method returns null with error set to "403";
            // URLs containing "whoAmI" skip this branch.
            if (connection.getResponseCode() == 403 && !this.url.toString().contains("whoAmI")) {
                // the token expired: notify listeners so a re-login can take place.
                EventBus.getInstance().send("BUS_KEY_TOKEN_EXPIRED_WITH_RE_LOGIN", null);
                this.error = new Error(String.valueOf(connection.getResponseCode()));
            } else {
                contentEncoding = connection.getContentEncoding();

                // HttpURLConnection throws here for statuses of 400 and above, so those, other
                // than the 403 above, end in the catch block with a null result and no error code.
                input = connection.getInputStream();
                if (contentEncoding != null && contentEncoding.equalsIgnoreCase("gzip")) {
                    input = new GZIPInputStream(input);
                }

                if (input == null) {
                    Logger.error("run() input stream became null. request stopped.");
                    this.error = new Error(String.valueOf(connection.getResponseCode()));
                } else {
                    // A no-content reply reaches the callback through onError, with error carrying
                    // "204".
                    if(connection.getResponseCode() == 204) {
                        Logger.debug("run() http result returned without content.");
                        this.error = new Error(String.valueOf(connection.getResponseCode()));
                        input.close();
                    } else {
                        reader = new BufferedReader(new InputStreamReader(input));
                        StringBuilder result = new StringBuilder();
                        String line = null;
                        // Lines are joined without their line breaks, which JSON parsing does not
                        // need.
                        while ((line = reader.readLine()) != null) {
                            result.append(line);
                        }
                        resultJson = result.toString();
                        input.close();
                        // Parsing comes before error and resultJson are set, so a non-200 body
                        // that is not JSON throws here and the method returns the raw text read
                        // above from the catch path.
                        if (connection.getResponseCode() != 200) {
                            JSONObject parsedErrorJson = new JSONObject(resultJson);
                            Logger.error("run() http result didn't went well. result: %s. request stopped.", connection.getResponseCode());
                            this.error = new Error(String.valueOf(connection.getResponseCode()));
                            // Of the non-200 statuses, only a 301 keeps its parsed body as
                            // errorResponse.
                            if (connection.getResponseCode() == 301) {
                                this.errorResponse = parsedErrorJson;
                            }
                            input.close();
                            resultJson = null;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Logger.logException(e);
            Logger.error("Failed to fetch request url '%s'.\njson: %s.\nerror: %s.", url, body,  e.getMessage());
        } finally {
            // Each close has its own try block so a failure in one does not skip the others; a
            // stream already closed above is closed again without effect.
            if(connection != null) {
                connection.disconnect();
            }
            try {
                if (reader != null) {
                    reader.close();
                }
            }
            catch (Exception ignored) {}

            try {
                if (writer != null) {
                    writer.close();
                }
            }
            catch (Exception ignored) {}

            try {
                if (input != null) {
                    input.close();
                }
            }
            catch (Exception ignored) {}
        }
        return resultJson;
    }

    /**
     * The override is applied before the method is checked, so every method goes to the override
     * URL, and a GET sends no query built from the body. Returns the body for 200 or 201; other
     * statuses read the error stream and keep its JSON, or an empty object, as errorResponse.
     */
    private String sendRequestLegacy() {
        HttpURLConnection connection = null;
        OutputStreamWriter writer = null;
        BufferedReader reader = null;
        InputStream input = null;

        String resultJson = null;

        try {
            if (overrideUrl != null) {
                originUrl = url.toString();
                url = new URL(overrideUrl);
            }

            if (method == HttpMethod.GET) {
                // The body plays no part in a GET on this path.
                connection = (HttpURLConnection)new URL(url.toString()).openConnection();
            } else {
                connection = (HttpURLConnection)url.openConnection();
                connection.setDoOutput(true);
            }

            if (apiKey == null) {
                apiKey = ViewUtils.encodeDeviceInfo();
            }
            if (!TextUtils.isEmpty(this.originUrl)) {
                connection.setRequestProperty("WM-Origin-Url", this.originUrl);
            }

            // No auth or Accept-Encoding header is sent here, so the reply is read as plain text.
            connection.setRequestProperty("X-ABBI-KEY", apiKey);

            connection.setInstanceFollowRedirects(false);
            connection.setDoInput(true);

            connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
            connection.setRequestMethod(method.getMethod());

            connection.setConnectTimeout(30 * 1000); //default is infinite//
            connection.setReadTimeout(30 * 1000);

            connection.connect();

            if (method == HttpMethod.POST || method == HttpMethod.PUT) {
                writer = new OutputStreamWriter(connection.getOutputStream());
                JSONObject uploadJson = new JSONObject();
                uploadJson.put("data", this.body);
                writer.write(uploadJson.toString());
                writer.flush();
                writer.close();

                // A JSONObject body is logged by URL only; any other body type is logged with its
                // JSON.
                if (this.body instanceof JSONObject && ((JSONObject) this.body).optString("password") != null) {
                    Logger.debug("HTTP " + method.getMethod() + " URL: " + url);
                } else {
                    Logger.debug("HTTP " + method.getMethod() + " URL: " + url + " JSON: " + uploadJson);
                }
            }

            int responseCode = connection.getResponseCode();
            // getErrorStream can return null when the server sends no body, which the null check
            // below turns into an error with the status code.
            if (connection.getResponseCode() != 200 && responseCode != 201) {
                input = connection.getErrorStream();
            } else {
                input = connection.getInputStream();
            }
            if (input == null) {
                Logger.error("run() input stream became null. request stopped.");
                this.error = new Error(String.valueOf(connection.getResponseCode()));
            } else {
                reader = new BufferedReader(new InputStreamReader(input));
                StringBuilder result = new StringBuilder();
                String line = null;
                while ((line = reader.readLine()) != null) {
                    result.append(line);
                }
                resultJson = result.toString();

                input.close();
                if (connection.getResponseCode() != 200 && connection.getResponseCode() != 201) {
                    Logger.error("run() http result didn't went well. result: %s. request stopped.", connection.getResponseCode());
                    JSONObject errorJson;
                    try {
                        // A non-JSON error body becomes an empty object, so onError gets a
                        // non-null errorResponse from this branch.
                        errorJson = new JSONObject(resultJson);
                    } catch (Exception e) {
                        errorJson = new JSONObject();
                    }
                    this.errorResponse = errorJson;
                    this.error = new Error(String.valueOf(connection.getResponseCode()));
                    input.close();
                    resultJson = null;
                } else {
                    // Headers are captured only on a 200 or 201, so failed requests keep the
                    // initial empty map.
                    this.responseHeaders = connection.getHeaderFields();
                }
            }
        } catch (Exception e) {
            // Unlike sendRequest, the body is not logged on failure.
            Logger.error("Failed to fetch request url '%s'.\nerror: %s.", url, e.getMessage());
            try {
                this.errorResponse = new JSONObject("");
            } catch (Exception e2) {
                Logger.error(e2.getMessage());
            }
        } finally {
            if(connection != null) {
                connection.disconnect();
            }
            try {
                if (reader != null) {
                    reader.close();
                }
            }
            catch (Exception ignored) {}

            try {
                if (writer != null) {
                    writer.close();
                }
            }
            catch (Exception ignored) {}

            try {
                if (input != null) {
                    input.close();
                }
            }
            catch (Exception ignored) {}
        }
        return resultJson;
    }

    /**
     * The varargs are ignored; any exception that escapes the chosen method is logged and turned
     * into a null result.
     */
    protected String runRequest(Void... voids) {
        try {
            if (fallbackMode) {
                return sendRequestLegacy();
            } else {
                return sendRequest();
            }
        } catch (Exception e) {
            Logger.error("error when trying to inspect dt/rt apis: : %s", e.getMessage());
        }
        return null;
    }



    /**
     * A null result goes to onError with whatever error and errorResponse the request left. On the
     * fallback path a body containing "MFA" is split on "=", so "MFA=abc" becomes
     * {"mfa":"MFA","b64":"abc"}; any other body is parsed as JSON.
     */
    protected void handleResponse(String result) {
        super.onPostExecute(result);
        if(result == null) {
            this.callback.onError(this.errorResponse, this.error);
            return;
        }
        try {
            JSONObject json = null;
            if(this.fallbackMode) {
                if (result.contains("MFA")) {
                    json = new JSONObject();
                    String[] tokens = result.split("=");
                    try {
                        // With no "=" the second index throws; it is caught, and onResponse still
                        // gets an object holding only "mfa".
                        json.put("mfa", tokens[0]);
                        json.put("b64", tokens[1]);
                    } catch (Exception e) {
                        Logger.debug("parsing error. message: %s", e.getMessage());
                    }
                } else {
                    json = new JSONObject(result);
                }
                this.callback.onResponse(json, responseHeaders);
            }
            else {
                json = new JSONObject(result);
                Logger.debug("Finished Request(" + method.getMethod() + ") to " + this.url + " with JSON: " + json.toString());
                this.callback.onResponse(json, responseHeaders);
            }
        } catch (Exception e) {
            // try to conver the string to a base 64 decoding
            try {
                Logger.debug("Failed to parse json. Trying again while treating json as Base64 decoded.\nerror: %s.\noriginal result: %s", e.getMessage(), result);
                // The body is read as Base64, decoded to UTF-8 and parsed; if that also fails
                // onError gets two nulls. Exceptions thrown by onResponse in the try above also
                // land here and start this retry.
                byte[] data = Base64.decode(result.getBytes(), Base64.DEFAULT);
                String decodedJsonString = new String(data, "UTF-8");
                JSONObject json = new JSONObject(decodedJsonString);
                this.callback.onResponse(json, responseHeaders);
            } catch (Exception e1) {
                this.callback.onError((JSONObject)null, (Error)null);
            }
        }
    }

    /**
     * Runs on the AsyncTask worker thread; its return value is what onPostExecute receives.
     */
    @Override
    protected Object doInBackground(Object[] voids) {
        // runRequest takes no execute() arguments.
        return runRequest();
    }


    /**
     * Runs on the main thread, so the callback is called there; the cast holds because runRequest
     * returns only a String or null.
     */
    @Override
    protected void onPostExecute(Object result) {
        handleResponse((String)result);
    }
}
