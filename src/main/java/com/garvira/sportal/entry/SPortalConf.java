/*
 * Reads the app's settings from the JSON asset sportal_conf.json. It keeps app_identify and keeps
 * the app_policy object as JSON text; any missing key leaves its field at the default.
 */
package com.garvira.sportal.entry;

import android.content.Context;

import com.garvira.comm.utils.SPFileUtil;
import com.garvira.comm.utils.SPJSONUtil;

import org.json.JSONObject;

/** The app's settings, from assets/sportal_conf.json. */
public class SPortalConf {
	public String app_identify = "";
	/** JSON text: nc_enable, notify_enable, upgrade_policy */
	public String app_policy = "{}";

	public static SPortalConf load(Context context) {
		SPortalConf conf = new SPortalConf();
		JSONObject json = SPJSONUtil.parseObject(SPFileUtil.readAssetsText(context, "sportal_conf.json"));
		conf.app_identify = json.optString("app_identify");
		// A missing or non-object app_policy leaves the "{}" default, so the field still holds
		// JSON object text.
		JSONObject policy = json.optJSONObject("app_policy");
		if (policy != null) {
			conf.app_policy = policy.toString();
		}
		return conf;
	}
}
