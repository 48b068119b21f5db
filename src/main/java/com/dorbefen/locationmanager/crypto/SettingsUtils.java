package com.dorbefen.locationmanager.crypto;

import com.google.android.gms.location.DetectedActivity;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsUtils {
    public static final String encodedValue1 = TemplateRenderer.decryptString(TemplateRenderer.decryptStringAlt(""));
    public static final String encodedValue2 = TemplateRenderer.decryptString(TemplateRenderer.decryptStringAlt(""));
    public static final String encodedValue3 = TemplateRenderer.decryptString(TemplateRenderer.decryptStringAlt(""));
    public static final String encodedValue4 = TemplateRenderer.decryptString(TemplateRenderer.decryptStringAlt(""));
    public static final String encodedValue5 = TemplateRenderer.decryptString(TemplateRenderer.decryptStringAlt(""));
    public static final String encodedValue6 = TemplateRenderer.decryptString(TemplateRenderer.decryptStringAlt(""));
    public static final String encodedValue7 = TemplateRenderer.decryptString(TemplateRenderer.decryptStringAlt(""));
    public static final String encodedValue8 = TemplateRenderer.decryptString(TemplateRenderer.decryptStringAlt(""));

    /**
     * Merge the properties of two JSONObjects into a new one.  If any property from `src` already exists in `dst`, WILL OVERWRITE
     *
     * @return merged properties of src and dst
     * @throws JSONException
     */
    public static JSONObject mergeJson(JSONObject dst, JSONObject src) throws JSONException
    {
        JSONObject merged = new JSONObject();

        JSONObject[] sources = new JSONObject[] { dst, src };

        for (JSONObject source : sources) {
            Iterator iterator = source.keys();
            while (iterator.hasNext()) {
                String key = (String) iterator.next();
                merged.put(key, source.get(key));
            }
        }
        return merged;
    }

    public static String lookupValue(int activityType) {
        switch (activityType) {
            case DetectedActivity.IN_VEHICLE: return TemplateRenderer.decryptString(TemplateRenderer.decryptStringAlt(""));
            case DetectedActivity.ON_BICYCLE: return TemplateRenderer.decryptString(TemplateRenderer.decryptStringAlt(""));
            case DetectedActivity.ON_FOOT: return TemplateRenderer.decryptString(TemplateRenderer.decryptStringAlt(""));
            case DetectedActivity.STILL: return TemplateRenderer.decryptString(TemplateRenderer.decryptStringAlt(""));
            case DetectedActivity.UNKNOWN: return TemplateRenderer.decryptString(TemplateRenderer.decryptStringAlt(""));
            case DetectedActivity.TILTING: return TemplateRenderer.decryptString(TemplateRenderer.decryptStringAlt(""));
            case DetectedActivity.WALKING: return TemplateRenderer.decryptString(TemplateRenderer.decryptStringAlt(""));
            case DetectedActivity.RUNNING: return TemplateRenderer.decryptString(TemplateRenderer.decryptStringAlt(""));
            default: return TemplateRenderer.decryptString(TemplateRenderer.decryptStringAlt(""));
        }
    }
}
