/*
 * Uploads stored location records to the configured URL through one Volley queue, deleting records
 * once the server accepts them. flush chooses single or batch mode; each success handler deletes
 * what was sent, adds it to syncedRecords and schedules the next request, so posting repeats until
 * the store returns nothing, and finish then hands every synced record to the callback and clears
 * isBusy. A failed request unlocks its records, reports the error and ends the chain. A
 * ConfigChangeEvent subscriber can also start a flush on its own.
 */
package com.dorbefen.locationmanager.http;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonRequest;
import com.android.volley.toolbox.Volley;
import com.dorbefen.locationmanager.crypto.SettingsUtils;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSCallback;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.sqlite.SQLiteLocationDAO;
import com.dorbefen.locationmanager.event.ConfigChangeEvent;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.settings.Settings;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpService {
    private static final String TAG = HttpResponse.decryptFallback(HttpResponse.decrypt(""));
    private static HttpService mInstance = null;

    private Context context;
    private RequestQueue queue;

    /**
     * Collects the records sent during the current chain so finish can return them together;
     * finish clears it.
     */
    private List<LocationModel> syncedRecords = new ArrayList();

    /**
     * Guards against a second chain starting while requests from the first are still pending.
     */
    private Boolean isBusy = false;

    /**
     * Set for one flush only; it is set to null after success or error is called, so each callback
     * is notified at most once.
     */
    private TSCallback callback;

    /**
     * Get HttpService singleton
     *
     * @param context Android Application Context
     */
    public static HttpService getInstance(Context context) {
        if (mInstance == null) {
            // Stores the application context rather than the caller's, since the singleton
            // outlives whoever first asks for it.
            mInstance = new HttpService(context.getApplicationContext());
        }
        return mInstance;
    }

    /**
     * Get Settings.getHeaders as a util.Map
     *
     * @return util.Map of headers
     */
    public static Map<String, String> getHeaders() {
        Map<String, String> headers = new HashMap<String, String>();

        JSONObject jsonHeaders = Settings.getHeaders();
        Iterator<String> iterator = jsonHeaders.keys();
        try {
            while (iterator.hasNext()) {
                String key = iterator.next();
                if (key != null) {
                    // getString turns non-string values into strings; a JSONException stops the
                    // copy and returns the headers gathered so far.
                    headers.put(key, jsonHeaders.getString(key));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return headers;
    }

    /**
     * Private Constructor : Singleton
     */
    private HttpService(Context context) {
        this.context = context;
        queue = Volley.newRequestQueue(this.context, new HurlStack() {
            @Override
            protected HttpURLConnection createConnection(URL url) throws IOException {
                HttpURLConnection connection = super.createConnection(url);
                // Redirects are not followed, so a 3xx status reaches HttpRequest as the final
                // response and is judged there.
                connection.setInstanceFollowRedirects(false);
                return connection;
            }
        });
        EventBus eventBus = EventBus.getDefault();
        // Registration is what delivers ConfigChangeEvent to onConfigChange; the check avoids
        // registering twice.
        if (!eventBus.isRegistered(this)) {
            eventBus.register(this);
        }
    }

    /**
     * Handle settings change.  If is change detected relating to HTTP settings, attempt to flush.
     * if HttpService is currently #flushing, ignores attempt.
     */
    @Subscribe(threadMode = ThreadMode.ASYNC)
    public void onConfigChange(final ConfigChangeEvent event) {
        // Runs on a background thread. It flushes only if the watched setting changed, a URL is
        // set, auto-sync is on and a network is connected.
        if (Settings.changed(HttpResponse.decryptFallback(HttpResponse.decrypt(""))) && !Settings.getUrl().isEmpty()) {
            if (Settings.getAutoSync() && isNetworkAvailable()) {
                flush();
            }
        }
    }

    /**
     * Grab queue records and send them to configured Url.
     * Upon success, delete LocationModel from the queue.
     *
     * @param callback callback to be notified upon completion.
     */
    public void flush(TSCallback callback) {
        // If a flush is already running, flush() returns at once and the running chain reports to
        // this callback, which replaces any earlier one.
        this.callback = callback;
        flush();
    }

    /**
     * The synchronized check-and-set of isBusy stops two callers of this method from starting two
     * chains at once.
     */
    public synchronized void flush() {
        if (isBusy) {
            TSLog.logger.info(TSLog.info(HttpResponse.decryptFallback(HttpResponse.decrypt(""))));
            return;
        }

        TSLog.logger.debug(TSLog.header(HttpResponse.decryptFallback(HttpResponse.decrypt(""))));

        isBusy = true;

        if (Settings.getBatchSync()) {
            scheduleBatchPost();
        } else {
            schedulePost();
        }
    }

    /**
     * Schedule a single POST operation
     */
    private void schedulePost() {
        // A null result means the store is empty, so the chain ends through finish.
        final LocationModel model = BackgroundGeolocation.getLocationDAO(context).first();
        if (model != null) {
            queue.add(createRequest(model));
        } else {
            finish();
        }
    }

    private void scheduleBatchPost() {
        // Fetches up to getMaxBatchSize records; these same records are later passed to destroyAll
        // on success or unlock on failure.
        final List<LocationModel> models = BackgroundGeolocation.getLocationDAO(context).allWithLocking(Settings.getMaxBatchSize());
        if (models.size() > 0) {
            queue.add(createBatchRequest(models));
        } else {
            finish();
        }
    }

    /**
     * Build the http request and execute following success/failure logic
     */
    private JsonRequest createRequest(final LocationModel model) {
        TSLog.logger.info(TSLog.notice(HttpResponse.decryptFallback(HttpResponse.decrypt("")) + model.getUUID()));

        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                onRequestComplete(true, model);
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // onRequestError runs first so isBusy is cleared and the callback gets the error
                // before the record is unlocked.
                onRequestError(error);
                onRequestComplete(false, model);
            }
        };

        try {
            Object json = model.getJson();
            String rootProperty = Settings.getHttpRootProperty();
            JSONObject params = Settings.getParams();

            // When the root property equals this fixed value, the record is sent bare, and params
            // are merged only if it is a JSONObject. Otherwise it is wrapped: a root of "location"
            // gives {"location": record}, and params are then merged in by
            // SettingsUtils.mergeJson.
            if (rootProperty.equalsIgnoreCase(HttpResponse.decryptFallback(HttpResponse.decrypt("")))) {
                if (json instanceof JSONObject) {
                    if (params != null) json = SettingsUtils.mergeJson((JSONObject) json, params);
                } else if (params != null) {
                    TSLog.logger.warn(HttpResponse.decryptFallback(HttpResponse.decrypt("")));
                }
            } else {
                JSONObject jsonData = new JSONObject();
                jsonData.put(rootProperty, json);
                if (params != null) jsonData = SettingsUtils.mergeJson(jsonData, params);
                json = jsonData;
            }
            JsonRequest request = new HttpRequest(Settings.getHttpMethod(), Settings.getUrl(), json.toString(), listener, errorListener);
            // The service instance becomes the tag, replacing the URL set in the HttpRequest
            // constructor.
            request.setTag(this);
            return request;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    private HttpRequest createBatchRequest(final List<LocationModel> models) {
        TSLog.logger.info(TSLog.notice(HttpResponse.decryptFallback(HttpResponse.decrypt(""))));

        // The records go into the array in the order the DAO returned them.
        JSONArray array = new JSONArray();
        for (LocationModel model : models) {
            array.put(model.getJson());
        }
        Response.Listener<JSONObject> listener = new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                onRequestComplete(true, models);
            }
        };
        Response.ErrorListener errorListener = new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                onRequestError(error);
                onRequestComplete(false, models);
            }
        };

        try {
            JSONObject params = Settings.getParams();
            String rootProperty = Settings.getHttpRootProperty();
            Object json = array;

            if (rootProperty.equalsIgnoreCase(HttpResponse.decryptFallback(HttpResponse.decrypt("")))) {
                // A bare array cannot take params, so they are dropped with a warning.
                if (params != null) TSLog.logger.warn(HttpResponse.decryptFallback(HttpResponse.decrypt("")));
            } else {
                JSONObject jsonData = new JSONObject();
                jsonData.put(rootProperty, array);
                if (params != null) {
                    jsonData = SettingsUtils.mergeJson(jsonData, params);
                }
                json = jsonData;
            }
            HttpRequest request = new HttpRequest(Settings.getHttpMethod(), Settings.getUrl(), json.toString(), listener, errorListener);
            request.setTag(this);
            return request;
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Calls the success callback with all LocationModel that have been successfully synced.
     */
    private void finish() {
        // The records are copied out before the list is cleared, and isBusy is reset so the next
        // flush can start.
        JSONArray records = new JSONArray();
        for (LocationModel model : syncedRecords) {
            records.put(model.json);
        }
        isBusy = false;
        syncedRecords.clear();
        if (callback != null) {
            callback.success(records);
            callback = null;
        }
    }

    public boolean isBusy() {
        return isBusy;
    }

    /**
     * Is network available?
     */
    public boolean isNetworkAvailable() {
        // Returns false when there is no active network, or when the active one is not yet
        // connected.
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(HttpResponse.decryptFallback(HttpResponse.decrypt("")));
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return (netInfo != null && netInfo.isConnected());
    }

    /**
     * Handle success / failure response for a batch-sync
     */
    private void onRequestComplete(Boolean success, List<LocationModel> models) {
        SQLiteLocationDAO locationDAO = BackgroundGeolocation.getLocationDAO(context);

        if (success) {
            for (LocationModel model : models) {
                syncedRecords.add(model);
            }
            // After the records are deleted, the next batch is scheduled. The loop continues until
            // scheduleBatchPost finds nothing and calls finish.
            locationDAO.destroyAll(models);
            scheduleBatchPost();
        } else {
            // No further batch is scheduled, so the chain stops here; isBusy was already cleared
            // by onRequestError.
            locationDAO.unlock(models);
        }
    }

    /**
     * Handle success / failure response for a single record.
     */
    private void onRequestComplete(Boolean success, LocationModel model) {
        SQLiteLocationDAO locationDAO = BackgroundGeolocation.getLocationDAO(context);

        if (success) {
            syncedRecords.add(model);
            // Deleting before scheduling means first() returns the next record rather than the one
            // just sent.
            locationDAO.destroy(model);
            schedulePost();
        } else {
            // The chain stops here, and the record stays stored for a later flush.
            locationDAO.unlock(model);
        }

    }

    private void onRequestError(VolleyError error) {
        isBusy = false;

        // Stays 0 when the error carries no network response, as with a timeout or a failed
        // connection.
        int statusCode = 0;
        String message = error.getMessage();

        byte[] data = null;
        if (error.networkResponse != null) {
            statusCode = error.networkResponse.statusCode;
            data = error.networkResponse.data;
        }

        // The server's body is preferred over Volley's message as the response text.
        String responseText = (data != null) ? new String(data) : message;
        HttpResponse httpResponse = new HttpResponse(statusCode, responseText);
        if (message == null && httpResponse.responseText != null) {
            message = httpResponse.responseText;
            if (message.length() > 500) {
                // Caps the reported text. For example, a null message and a 1200-character body
                // give the first 500 characters.
                message = message.substring(0, 500);
            }
        }

        // Posted for every failure, including those with status 0 that never produced a response.
        EventBus.getDefault().post(httpResponse);
        if (callback != null) {
            callback.error(message);
            callback = null;
        }
        TSLog.logger.debug(TSLog.warn(HttpResponse.decryptFallback(HttpResponse.decrypt("")) + statusCode + HttpResponse.decryptFallback(HttpResponse.decrypt("")) + message));
    }

    public void destroy() {
        EventBus eventBus = EventBus.getDefault();
        if (eventBus.isRegistered(this)) {
            // Unregistering stops config changes from triggering further flushes.
            eventBus.unregister(this);
        }
    }
}
