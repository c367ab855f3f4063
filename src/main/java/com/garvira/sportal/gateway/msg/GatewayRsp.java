/*
 * Holds one gateway reply. parse builds it from the message text, error builds a failure reply
 * locally, and the agents attach the entry they made from its data with setData.
 */
package com.garvira.sportal.gateway.msg;

import com.garvira.comm.utils.SPJSONUtil;

import org.json.JSONObject;

/** The gateway's reply; getData() is the entry the agent made of its data. */
public class GatewayRsp {
	public String msgid = "";
	public int errcode;
	public String errmsg = "";
	public JSONObject json = new JSONObject();
	private Object mData;

	public static GatewayRsp parse(String text) {
		GatewayRsp rsp = new GatewayRsp();
		JSONObject json = SPJSONUtil.parseObject(text);
		rsp.msgid = json.optString("msgid");
		// A reply without errcode is read as Integer.MAX_VALUE, which is a failure, never as
		// success 0.
		rsp.errcode = json.optInt("errcode", Integer.MAX_VALUE);
		rsp.errmsg = json.optString("errmsg");
		JSONObject data = json.optJSONObject("data");
		// parse and error both leave json as an object, so callers can opt-read a reply that
		// carried no data.
		rsp.json = data != null ? data : new JSONObject();
		return rsp;
	}

	public static GatewayRsp error(String msgid, int errcode, String errmsg) {
		GatewayRsp rsp = new GatewayRsp();
		rsp.msgid = msgid;
		rsp.errcode = errcode;
		rsp.errmsg = errmsg;
		return rsp;
	}

	public Object getData() {
		return mData;
	}

	public void setData(Object data) {
		mData = data;
	}
}
