package com.garvira.sportal.entry;

import com.garvira.comm.utils.SPIPUtil;
import com.garvira.comm.utils.SPJSONUtil;

import org.json.JSONObject;

import java.io.Serializable;

/** A service the user may reach through the gateway: an address range and its ports. */
public class SPServiceInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	public int id;
	public String name = "";
	public long ip_start;
	public long ip_end;
	/** e.g. "tcp:1-65535" */
	public String ports = "";

	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		SPJSONUtil.putStr(json, "id", id);
		SPJSONUtil.put(json, "name", name);
		SPJSONUtil.put(json, "ip_start", SPIPUtil.longToIP(ip_start));
		SPJSONUtil.put(json, "ip_end", SPIPUtil.longToIP(ip_end));
		SPJSONUtil.put(json, "ports", ports);
		return json;
	}
}
