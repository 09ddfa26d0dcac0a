/*
 * Converts between flat JSON objects and string maps: createJson serializes a map, and parseJson
 * copies each top-level value as text through getString, throwing JSONException on input that is
 * not a JSON object.
 */
package com.seltebex.texaspoker.aes;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;

public class JsonUtil {
	public static String createJson(HashMap<String, String> map) {
		return new JSONObject(map).toString();
	}

	public static HashMap<String, String> parseJson(String json) throws JSONException {
		JSONObject object = new JSONObject(json);
		HashMap<String, String> map = new HashMap<>();
		Iterator<String> keys = object.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			map.put(key, object.getString(key));
		}
		return map;
	}
}
