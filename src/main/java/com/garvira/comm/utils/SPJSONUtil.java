package com.garvira.comm.utils;

import org.json.JSONObject;

public class SPJSONUtil {
	private SPJSONUtil() {}

	public static void put(JSONObject json, String key, Object value) {
		try {
			json.put(key, value);
		} catch (Exception ex) { }
	}

	/** Puts the number as a string. */
	public static void putStr(JSONObject json, String key, int value) {
		put(json, key, String.valueOf(value));
	}

	/**
	 * Never null: text that is not an object gives {}. Replies read from fixed byte buffers end in
	 * NUL characters, which are cut off first.
	 */
	public static JSONObject parseObject(String text) {
		if (text != null) {
			int nul = text.indexOf('\0');
			if (nul >= 0) {
				text = text.substring(0, nul);
			}
			try {
				return new JSONObject(text.trim());
			} catch (Exception ex) { }
		}
		return new JSONObject();
	}
}
