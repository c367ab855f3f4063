package com.garvira.sportal.gateway;

import com.garvira.sportal.entry.SPAppInfo;
import com.garvira.sportal.gateway.msg.GatewayReq;
import com.garvira.sportal.gateway.msg.GatewayRsp;
import com.garvira.sportal.service.PortalSession;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** The gateway's app store. */
public class GatewayAgentAppstore {
	/** The builds the store lists for the package; runs on the caller's thread. */
	public static GatewayRsp queryAppList(String host, int port, String ticketstr, String pkgname, String appIdentify) {
		GatewayReq req = new GatewayReq("app_list");
		req.data.put("ticket", ticketstr == null ? "" : ticketstr);
		req.data.put("pkgname", pkgname);
		req.data.put("app_identify", appIdentify == null ? "" : appIdentify);
		GatewayRsp rsp = GatewayLink.exchange(host, port, PortalSession.vpnSNI(), req);
		if (rsp.errcode == 0) {
			List<SPAppInfo> apps = new ArrayList<SPAppInfo>();
			JSONArray list = rsp.json.optJSONArray("apps");
			for (int i = 0; list != null && i < list.length(); i++) {
				JSONObject j = list.optJSONObject(i);
				SPAppInfo app = new SPAppInfo();
				app.pkgname = j.optString("pkgname");
				app.mtime = j.optLong("mtime");
				app.title = j.optString("title");
				app.comment = j.optString("comment");
				apps.add(app);
			}
			rsp.setData(apps);
		}
		return rsp;
	}
}
