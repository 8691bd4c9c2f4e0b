/*
 * Wraps Volley requests that are sent through the one RequestQueue owned by XFDApplication. Each
 * request method builds a JSON, string, JSON-array or image request, gives it this helper's tag
 * and retry policy, and adds it to the shared queue. The HTTP methods return at once; results come
 * later through the ResponseCallback or the listener. Success bodies are passed on as strings, and
 * failures as error.toString(). The JSON, string and array methods first clear the queue's whole
 * cache and do nothing at all when the callback is null.
 */
package obronor.elementfleet.tech.obronor.utilities;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.JsonRequest;
import com.android.volley.toolbox.StringRequest;

import java.io.UnsupportedEncodingException;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import obronor.elementfleet.tech.obronor.application.XFDApplication;
import obronor.elementfleet.tech.obronor.network.BitmapLoadListener;
import obronor.elementfleet.tech.obronor.network.ImageLoadListener;
import obronor.elementfleet.tech.obronor.network.ResponseCallback;

public class RequestHelper {

	/**
	 * Every request from this helper carries this tag, so they can be cancelled as a group through
	 * the queue by tag.
	 */
	private String tag = "";
	private int timeoutMs = 20000;
	/**
	 * With timeoutMs 20000 and a backoff multiplier of 1.0, Volley adds the current timeout to
	 * itself on each retry: 20 s, then 40 s, then 80 s, which is three attempts in all.
	 */
	private int maxRetries = 2;
	/**
	 * Kept only as a handle for clearing the cache; requests are added through XFDApplication
	 * directly.
	 */
	private RequestQueue queue;

	public RequestHelper(Context context) {
	}

	public RequestHelper(String url) {
		this.tag = url;
	}

	public void requestJsonObject(int methodType, String url, JSONObject jObjectRequest, final Map<String, String> headers,
			final ResponseCallback callback) throws JSONException {

		if (callback != null) {
			queue = XFDApplication.getInstance().getRequestQueue();
			// Clearing here empties every cached response in the shared queue, not just this
			// URL's, so the request cannot be answered from an earlier cache entry.
			queue.getCache().clear();
			JsonObjectRequest request = new JsonObjectRequest(methodType, url, jObjectRequest, new Response.Listener() {

				@Override
				public void onResponse(Object arg0) {
					// The response is cast to JSONObject; JsonObjectRequest always delivers that
					// type.
					deliverJson((JSONObject) arg0);
				}

				public void deliverJson(JSONObject result) {
					try {
						if (result != null) {
							// Exceptions thrown by the callback's onSuccess or onBadResponse are
							// logged and swallowed here, so they never reach Volley.
							callback.onSuccess(result.toString());
						} else {
							callback.onBadResponse();
						}
					} catch (JSONException e) {
						Log.d("JsonEx:", e.toString());
					}
				}
			}, new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					// get error from JSON and handle it
					NetworkResponse networkResponse = error.networkResponse;
					// Only a 400 response with a body is searched for a JSON "message" field.
					// After that, every error still goes to onErrorResponse.
					if (networkResponse != null && networkResponse.data != null && networkResponse.statusCode == 400) {
						String jsonError = new String(networkResponse.data);
						String errorInfo = getJsonField(jsonError, "message");
						if (errorInfo != null)
							handleError(errorInfo);

					}
					if (error != null)
						callback.onErrorResponse(error.toString());
				}
			}) {

				@Override
				public Map<String, String> getHeaders() {
					// The caller's map is sent as is, and Volley reads it when it sends the
					// request.
					return headers;
				}
			};
			request.setTag(tag);
			request.setRetryPolicy(new DefaultRetryPolicy(timeoutMs, maxRetries, 1.0F));
			XFDApplication.getInstance().getRequestQueue().add(request);
		}
	}

	/**
	 * get json field value using provided key from json string
	 * 
	 * @param response
	 *            string
	 * @param key
	 *            string
	 * @return null if no key found in json
	 */
	public String getJsonField(String response, String key) {
		try {
			JSONObject obj = new JSONObject(response);
			// getString throws if the key is missing, and so does the constructor if the text is
			// not a JSON object; both cases end in the null return.
			return obj.getString(key); // key is the json object key name eg.
										// username
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return null;
	}

	/**
	 * Downloads a bitmap and reports it to the listener. Unlike the request methods, this does not
	 * clear the cache, so a cached image may be returned.
	 */
	public void loadImage(String url, final BitmapLoadListener listener) {

		ImageRequest imageRequest = new ImageRequest(url, new Response.Listener<Bitmap>() {
			@Override
			public void onResponse(Bitmap response) {
				deliverBitmap(response);
			}

			public void deliverBitmap(Bitmap bm) {
				listener.onBitmapReady(bm);
			}
		}, 0, 0, Bitmap.Config.ARGB_8888, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				listener.onBitmapFailed(error.toString());
			}
		});

		imageRequest.setTag(tag);
		imageRequest.setRetryPolicy(new DefaultRetryPolicy(timeoutMs, maxRetries, 1.0F));
		XFDApplication.getInstance().getRequestQueue().add(imageRequest);
	}

	/**
	 * The index is passed back with the bitmap, so callers can place each image in the right slot
	 * even when responses come back out of order.
	 */
	public void loadIndexedImage(final int index, String url, final ImageLoadListener listener) {

		ImageRequest imageRequest = new ImageRequest(url, new Response.Listener<Bitmap>() {

			@Override
			public void onResponse(Bitmap response) {
				deliverBitmap(response);
			}

			public void deliverBitmap(Bitmap bm) {
				listener.onImageLoaded(bm, index);
			}
		}, 0, 0, Bitmap.Config.ARGB_8888, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				listener.onImageFailed(error.toString());
			}
		});

		imageRequest.setTag(tag);
		imageRequest.setRetryPolicy(new DefaultRetryPolicy(timeoutMs, maxRetries, 1.0F));
		XFDApplication.getInstance().getRequestQueue().add(imageRequest);
	}

	/**
	 * Sends the JSON body and delivers the raw response text. Unlike requestJsonObject, the body
	 * is not parsed, and 400 errors are not searched for a message.
	 */
	public void requestString(int methodType, String url, final JSONObject body, final Map<String, String> headers, final ResponseCallback callback) throws AuthFailureError {

		if (callback != null) {
			queue = XFDApplication.getInstance().getRequestQueue();
			queue.getCache().clear();
			StringRequest request = new StringRequest(methodType, url, new Response.Listener() {

				@Override
				public void onResponse(Object arg0) {
					deliverString((String) arg0);
				}

				public void deliverString(String result) {
					try {
						if (result != null) {
							callback.onSuccess(result);
						} else {
							callback.onBadResponse();
						}
					} catch (JSONException e) {
						Log.d("JsonEx:", e.toString());
					}
				}
			}, new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					if (error != null)
						callback.onErrorResponse(error.toString());
				}
			}) {

				@Override
				public Map<String, String> getHeaders() {
					return headers;
				}

				@Override
				public byte[] getBody() {
					// If body is null, building the request still works, but this line throws when
					// Volley asks for the body during sending.
					byte[] b = new byte[body.toString().length()];
					try {
						// The body is sent as UTF-8 of the JSON text. Volley's default body
						// content type for StringRequest is still used unless getBodyContentType
						// is overridden.
						b = body.toString().getBytes("utf-8");
					} catch (UnsupportedEncodingException e) {
						Log.d("UnsupportedEncoding", e.toString());
					}
					return b;
				}

            };
			request.setTag(tag);
			request.setRetryPolicy(new DefaultRetryPolicy(timeoutMs, maxRetries, 1.0F));
			XFDApplication.getInstance().getRequestQueue().add(request);
		}
	}

	public void requestJsonArray(int methodType, String url, JSONObject jObjectRequest, final Map<String, String> headers,
			final ResponseCallback callback) throws JSONException {
		if (callback != null) {
			queue = XFDApplication.getInstance().getRequestQueue();
			queue.getCache().clear();
			// The body text is taken at build time, so jObjectRequest must not be null here.
			JsonRequest<JSONArray> request = new JsonRequest<JSONArray>(methodType, url, jObjectRequest.toString(), new Response.Listener() {
				@Override
				public void onResponse(Object arg0) {
					deliverArray((JSONArray) arg0);
				}

				public void deliverArray(JSONArray result) {
					try {
						if (result != null) {
							callback.onSuccess(result.toString());
						} else {
							callback.onBadResponse();
						}
					} catch (JSONException e) {
						Log.d("JsonEx:", e.toString());
					}
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					// Any error goes straight to the callback, including the ParseError produced
					// below.
					callback.onErrorResponse(error.toString());
				}
			}) {
				@Override
				public Map<String, String> getHeaders() {
					return headers;
				}

				@Override
				protected Response<JSONArray> parseNetworkResponse(NetworkResponse response) {
					try {
						// The response is decoded with the charset from the response's
						// Content-Type header. Text that is not a JSON array becomes a ParseError,
						// which goes to the error listener instead of onSuccess.
						String parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
						// Passing the parsed cache headers lets Volley cache the response as its
						// headers allow; the next JSON, string or array request clears that cache
						// again.
						return Response.success(new JSONArray(parsed), HttpHeaderParser.parseCacheHeaders(response));
					} catch (UnsupportedEncodingException e) {
						return Response.error(new ParseError(e));
					} catch (JSONException je) {
						return Response.error(new ParseError(je));
					}
				}
			};
			request.setTag(tag);
			request.setRetryPolicy(new DefaultRetryPolicy(timeoutMs, maxRetries, 1.0F));
			XFDApplication.getInstance().getRequestQueue().add(request);
		}
	}

	/**
	 * It goes through the same steps as requestJsonObject, but it uses CustomJsonObjectRequest,
	 * throws no checked exception, and passes errors on without looking for a 400 message.
	 */
	public void requestCustomJsonObject(int methodType, String url, JSONObject jObjectRequest, final Map<String, String> headers,
			final ResponseCallback callback) {
		if (callback != null) {
			queue = XFDApplication.getInstance().getRequestQueue();
			queue.getCache().clear();
			JsonObjectRequest request = new CustomJsonObjectRequest(methodType, url, jObjectRequest, new Response.Listener() {

				@Override
				public void onResponse(Object arg0) {
					deliverJson((JSONObject) arg0);
				}

				public void deliverJson(JSONObject result) {
					try {
						if (result != null) {
							callback.onSuccess(result.toString());
						} else {
							callback.onBadResponse();
						}
					} catch (JSONException e) {
						Log.d("JsonEx:", e.toString());
					}
				}
			}, new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					callback.onErrorResponse(error.toString());
				}
			}) {

				@Override
				public Map<String, String> getHeaders() {
					return headers;
				}
			};
			request.setTag(tag);
			request.setRetryPolicy(new DefaultRetryPolicy(timeoutMs, maxRetries, 1.0F));
			XFDApplication.getInstance().getRequestQueue().add(request);
		}
	}

	/**
	 * called with the "message" field of a 400 error response; does nothing here
	 */
	public void handleError(String error) {

	}

}
