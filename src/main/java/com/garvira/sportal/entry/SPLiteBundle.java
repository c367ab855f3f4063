/*
 * Holds string values under keys in insertion order and turns them into a JSONObject. put()
 * returns the bundle so calls can chain. A repeated key replaces the value but keeps its first
 * position.
 */
package com.garvira.sportal.entry;

import com.garvira.comm.utils.SPJSONUtil;

import org.json.JSONObject;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

/** Named string values that travel with a request. */
public class SPLiteBundle implements Serializable {
	private static final long serialVersionUID = 1L;

	private final LinkedHashMap<String, String> values = new LinkedHashMap<String, String>();

	public SPLiteBundle put(String key, String value) {
		values.put(key, value);
		return this;
	}

	public String get(String key) {
		return values.get(key);
	}

	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		for (Map.Entry<String, String> e : values.entrySet()) {
			// Errors from put are swallowed, and a null value leaves the key out of the JSON.
			SPJSONUtil.put(json, e.getKey(), e.getValue());
		}
		return json;
	}
}
