package com.garvira.sportal.entry;

import org.json.JSONObject;

/** A native command's reply: its error code and text, and the whole reply. */
public class SPMsgRspEmpty {
	public int errcode;
	public String errmsg = "";
	public JSONObject json = new JSONObject();
}
