package com.garvira.sportal.entry;

import com.garvira.comm.utils.SPJSONUtil;

import org.json.JSONObject;

/** How the native library's local proxy connects to the gateway. */
public class SPProxyServerOption {
	/** seconds to wait for a connection to the gateway */
	public int connect_timeout;
	/** seconds between keep-alives on an idle link */
	public int keepalive;

	public SPProxyServerOption initialize() {
		connect_timeout = 10;
		keepalive = 60;
		return this;
	}

	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		SPJSONUtil.putStr(json, "connect_timeout", connect_timeout);
		SPJSONUtil.putStr(json, "keepalive", keepalive);
		return json;
	}
}
