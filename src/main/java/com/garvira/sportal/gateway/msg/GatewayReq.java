package com.garvira.sportal.gateway.msg;

import com.garvira.comm.utils.SPJSONUtil;
import com.garvira.sportal.entry.SPLiteBundle;

import org.json.JSONObject;

/** A request to the gateway: its message id and named values. */
public class GatewayReq {
	public final String msgid;
	public final SPLiteBundle data = new SPLiteBundle();

	public GatewayReq(String msgid) {
		this.msgid = msgid;
	}

	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		SPJSONUtil.put(json, "msgid", msgid);
		SPJSONUtil.put(json, "data", data.toJSON());
		return json;
	}
}
