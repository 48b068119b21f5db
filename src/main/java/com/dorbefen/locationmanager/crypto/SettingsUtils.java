package com.dorbefen.locationmanager.crypto;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsUtils {
    public static final String encodedValue1 = StringDecoder.decryptString(StringDecoder.decryptStringAlt(""));
    public static final String encodedValue2 = StringDecoder.decryptString(StringDecoder.decryptStringAlt(""));
    public static final String encodedValue3 = StringDecoder.decryptString(StringDecoder.decryptStringAlt(""));
    public static final String encodedValue4 = StringDecoder.decryptString(StringDecoder.decryptStringAlt(""));
    public static final String encodedValue5 = StringDecoder.decryptString(StringDecoder.decryptStringAlt(""));
    public static final String encodedValue6 = StringDecoder.decryptString(StringDecoder.decryptStringAlt(""));
    public static final String encodedValue7 = StringDecoder.decryptString(StringDecoder.decryptStringAlt(""));
    public static final String encodedValue8 = StringDecoder.decryptString(StringDecoder.decryptStringAlt(""));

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

    public static String lookupValue(int index) {
        switch (index) {
            case 0:  return StringDecoder.decryptString(StringDecoder.decryptStringAlt(""));
            case 1:  return StringDecoder.decryptString(StringDecoder.decryptStringAlt(""));
            case 2:  return StringDecoder.decryptString(StringDecoder.decryptStringAlt(""));
            case 3:  return StringDecoder.decryptString(StringDecoder.decryptStringAlt(""));
            case 4:  return StringDecoder.decryptString(StringDecoder.decryptStringAlt(""));
            case 5:  return StringDecoder.decryptString(StringDecoder.decryptStringAlt(""));
            case 7:  return StringDecoder.decryptString(StringDecoder.decryptStringAlt(""));
            case 8:  return StringDecoder.decryptString(StringDecoder.decryptStringAlt(""));
            default: return StringDecoder.decryptString(StringDecoder.decryptStringAlt(""));
        }
    }
}
