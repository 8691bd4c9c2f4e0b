/*
 * Parses a Volley response body as a JSON object and adds every response header to it under
 * "headers". Header names are rewritten by canonicalName, so callers can look them up in one fixed
 * case. An empty or blank body becomes an empty object, so a reply that carries only headers still
 * succeeds. A body that is not a JSON object, or an unknown charset, yields a ParseError instead.
 */
package obronor.elementfleet.tech.obronor.utilities;

import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * A JSON request whose result also carries the response headers, as an object under "headers"
 * (the caller reads, e.g., headers.X-Token).
 */
public class CustomJsonObjectRequest extends JsonObjectRequest {

    public CustomJsonObjectRequest(int method, String url, JSONObject jsonRequest,
                                   Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        try {
            // The charset comes from the Content-Type header, falling back to UTF-8 when none is
            // named.
            String body = new String(response.data, HttpHeaderParser.parseCharset(response.headers, "utf-8"));
            JSONObject result = body.trim().isEmpty() ? new JSONObject() : new JSONObject(body);
            JSONObject headers = new JSONObject();
            if (response.headers != null) {
                for (Map.Entry<String, String> header : response.headers.entrySet()) {
                    if (header.getKey() != null) {
                        // Names that differ only in case map to one key, so the later entry
                        // replaces the earlier one.
                        headers.put(canonicalName(header.getKey()), header.getValue());
                    }
                }
            }
            // A field named "headers" in the body itself is replaced by this object.
            result.put("headers", headers);
            return Response.success(result, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException | JSONException e) {
            return Response.error(new ParseError(e));
        }
    }

    /** Header names are case-insensitive; they are keyed in their usual form, e.g. "X-Token". */
    private static String canonicalName(String name) {
        StringBuilder out = new StringBuilder(name.length());
        boolean upper = true;
        for (char c : name.toCharArray()) {
            out.append(upper ? Character.toUpperCase(c) : Character.toLowerCase(c));
            // Uppercase at the start and after each hyphen, lowercase elsewhere: "x-TOKEN" becomes
            // "X-Token".
            upper = c == '-';
        }
        return out.toString();
    }
}
