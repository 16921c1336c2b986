/*
 * Converts between Android Bundles and org.json values. A Bundle becomes a JSON object
 * recursively, with nested Bundles, collections and arrays turned into JSON, while the reverse
 * direction flattens an object's values to strings.
 */
package com.talvitec.davinci.util;

import android.os.Bundle;
import android.text.TextUtils;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtil {
  public static JSONObject jsonFromBundle(Bundle bundle) throws JSONException {
    JSONObject json = new JSONObject();
    for (String key : bundle.keySet()) {
      json.put(key, toJson(bundle.get(key)));
    }
    return json;
  }

  /**
   * Order matters: a Collection first becomes an array so that the array branch handles both, and
   * everything else, null included, goes to JSONObject.wrap.
   */
  private static Object toJson(Object value) throws JSONException {
    if (value instanceof Bundle) {
      return jsonFromBundle((Bundle) value);
    }
    if (value instanceof Collection) {
      value = ((Collection<?>) value).toArray();
    }
    if (value != null && value.getClass().isArray()) {
      JSONArray array = new JSONArray();
      for (int i = 0; i < Array.getLength(value); i++) {
        array.put(toJson(Array.get(value, i)));
      }
      return array;
    }
    return JSONObject.wrap(value);
  }

  public static JSONArray wrap(ArrayList<JSONObject> objects) {
    return new JSONArray(objects);
  }

  public static String joinFields(List<String> fields) {
    return TextUtils.join(",", fields);
  }

  public static Bundle toBundle(JSONObject json) throws JSONException {
    Bundle bundle = new Bundle();
    JSONArray names = json.names();
    for (int i = 0; names != null && i < names.length(); i++) {
      String key = names.getString(i);
      // getString turns any value into text, so {"n": 1} gives the string "1" and a nested object
      // is stored as its JSON text.
      bundle.putString(key, json.getString(key));
    }
    return bundle;
  }
}
