/*
 * Builds the Volley JSON request that carries a prepared body to the configured URL, with a
 * 60-second timeout, no retries and headers taken from HttpService.getHeaders. On each response it
 * posts an HttpResponse on the default EventBus, then turns a non-success status into a
 * VolleyError so the error listener runs. Otherwise it parses the body into a JSONObject for the
 * success listener.
 */
package com.dorbefen.locationmanager.http;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.dorbefen.locationmanager.logger.TSLog;

import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpRequest extends JsonRequest {
    private static final String TAG = HttpResponse.decryptFallback(HttpResponse.decrypt(""));
    /**
     * Creates Volley request
     */
    public HttpRequest(int requestMethod, String url, String requestBody, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(requestMethod, url, requestBody, listener, errorListener);
        // 60000 ms timeout with zero retries, so a failed post is reported once and never resent
        // here; the 1.0 backoff multiplier has no effect without retries.
        setRetryPolicy(new DefaultRetryPolicy(60000, 0, 1.0f));
        // The URL tag is only a default; HttpService replaces it with its own instance after
        // construction.
        setTag(url);
    }

    /**
     * Create Volley response
     */
    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        TSLog.logger.info(TSLog.notice(HttpResponse.decryptFallback(HttpResponse.decrypt("")) + response.statusCode));
        String responseText = (response.data != null) ? new String(response.data) : "";
        HttpResponse httpResponse = new HttpResponse(response.statusCode, responseText);
        // Posted before the success check, so subscribers see every status, failures included.
        EventBus.getDefault().post(httpResponse);
        if (!httpResponse.isSuccess()) {
            if (httpResponse.responseText != null) {
                TSLog.logger.warn(TSLog.warn(HttpResponse.decryptFallback(HttpResponse.decrypt("")) + httpResponse.responseText));
                return Response.error(new VolleyError(HttpResponse.decryptFallback(HttpResponse.decrypt("")) + response.statusCode));
            } else {
                return Response.error(new VolleyError(HttpResponse.decryptFallback(HttpResponse.decrypt(""))));
            }
        }
        // Starts as an empty object, so an empty body or one that is not a JSON object still
        // succeeds. For example, status 200 with body "OK" fails to parse, logs at debug and hands
        // {} to the listener.
        JSONObject jsonResponse = new JSONObject();
        if ((httpResponse.responseText != null) && (httpResponse.responseText.length() > 0)) {
            try {
                jsonResponse = new JSONObject(httpResponse.responseText);
            } catch (JSONException e) {
                TSLog.logger.debug(TSLog.info(HttpResponse.decryptFallback(HttpResponse.decrypt(""))));
            }
        }
        // Cache metadata is derived from the response headers, as Volley expects for a successful
        // Response.
        return Response.success(jsonResponse, HttpHeaderParser.parseCacheHeaders(response));
    }

    /**
     * Overrides default with Settings.getHeaders
     *
     * @see HttpService#getHeaders()
     */
    public Map<String, String> getHeaders() {
        return HttpService.getHeaders();
    }
}
