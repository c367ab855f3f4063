/*
 * Builds the sign-in requests and turns each successful reply into an entry set as the reply's
 * data: SPPortalInfo for the portal, SPUserInfo for login, SPUserDataInfo for user data, and the
 * tunnel's interface config for ncAuthorize. Every call except ncAuthorize uses a one-shot link
 * through GatewayLink.exchange. ncAuthorize uses a link the caller already holds, because the
 * tunnel opens on that link. Failed replies keep their error code and get no data.
 */
package com.garvira.sportal.gateway;

import android.util.Base64;

import com.garvira.comm.net.SPIPRange;
import com.garvira.comm.utils.SPIPUtil;
import com.garvira.sportal.entry.IPHost;
import com.garvira.sportal.entry.SPAuthServerInfo;
import com.garvira.sportal.entry.SPLiteBundle;
import com.garvira.sportal.entry.SPNCIFConfigInfo;
import com.garvira.sportal.entry.SPPortalInfo;
import com.garvira.sportal.entry.SPServiceInfo;
import com.garvira.sportal.entry.SPUserDataInfo;
import com.garvira.sportal.entry.SPUserInfo;
import com.garvira.sportal.entry.SPUserPolicy;
import com.garvira.sportal.gateway.msg.GatewayReq;
import com.garvira.sportal.gateway.msg.GatewayRsp;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Iterator;

/** Sign-in requests; each runs on the caller's thread, which must not be the main thread. */
public class GatewayAgentAuth {

	public static GatewayRsp getPortal(String host, int port, String sni) {
		GatewayRsp rsp = GatewayLink.exchange(host, port, sni, new GatewayReq("portal"));
		// Fields are read with opt calls, so a missing key gives 0, false or an empty string
		// instead of an error.
		if (rsp.errcode == 0) {
			SPPortalInfo portal = new SPPortalInfo();
			portal.carrierTypes = rsp.json.optInt("carrier_types");
			portal.smxCertEnable = rsp.json.optInt("smx_cert_enable") != 0;
			portal.smxAlgCipher = rsp.json.optString("smx_alg_cipher");
			portal.smxContainer = rsp.json.optString("smx_container");
			portal.smxApp = rsp.json.optString("smx_app");
			JSONArray list = rsp.json.optJSONArray("auth_list");
			// A missing auth_list leaves authList empty.
			for (int i = 0; list != null && i < list.length(); i++) {
				JSONObject j = list.optJSONObject(i);
				SPAuthServerInfo svr = new SPAuthServerInfo();
				svr.name = j.optString("name");
				svr.sub_type = j.optInt("sub_type");
				svr.sub_token = j.optInt("sub_token");
				svr.vcode_target = j.optString("vcode_target");
				svr.sub_key_container = j.optString("sub_key_container");
				svr.sub_key_app = j.optString("sub_key_app");
				portal.authList.add(svr);
			}
			rsp.setData(portal);
		}
		return rsp;
	}

	/**
	 * step 0 signs in with the password; a reply with uid below 1 asks for a second step, sent as
	 * step 1 with the code in extras (auth_vcode). The code target the gateway knows for the user
	 * is kept in authsvr.
	 */
	public static GatewayRsp login(String host, int port, String sni, String emark, SPPortalInfo portal,
			SPAuthServerInfo authsvr, String username, String password, int step, SPLiteBundle extras) {
		GatewayReq req = new GatewayReq("login");
		// Extras go in first, each value as a string, such as auth_vcode for step 1. The fixed
		// fields are put after them.
		if (extras != null) {
			JSONObject json = extras.toJSON();
			for (Iterator<String> it = json.keys(); it.hasNext(); ) {
				String key = it.next();
				req.data.put(key, json.optString(key));
			}
		}
		req.data.put("emark", emark == null ? "" : emark);
		// authsvr must not be null: its name selects the auth server, and its vcode_target may be
		// updated from the reply.
		req.data.put("auth_server", authsvr.name);
		req.data.put("username", username == null ? "" : username);
		req.data.put("password", password == null ? "" : password);
		req.data.put("step", String.valueOf(step));
		GatewayRsp rsp = GatewayLink.exchange(host, port, sni, req);
		if (rsp.errcode == 0) {
			SPUserInfo me = new SPUserInfo();
			me.uid = rsp.json.optInt("uid");
			me.ticketstr = rsp.json.optString("ticket");
			// The ticket is kept both as the base64 text sent with later requests and as decoded
			// bytes, which ncAuthorize takes.
			me.ticket = Base64.decode(me.ticketstr, Base64.NO_WRAP);
			// An empty vcode_target in the reply leaves the target already held in authsvr
			// unchanged.
			if (rsp.json.optString("vcode_target").length() > 0) {
				authsvr.vcode_target = rsp.json.optString("vcode_target");
			}
			rsp.setData(me);
		}
		return rsp;
	}

	public static GatewayRsp getUserdata(String host, int port, String sni, SPLiteBundle extras) {
		GatewayReq req = new GatewayReq("userdata");
		// app_identify is sent only when the extras carry it.
		if (extras != null && extras.get("app_identify") != null) {
			req.data.put("app_identify", extras.get("app_identify"));
		}
		GatewayRsp rsp = GatewayLink.exchange(host, port, sni, req);
		if (rsp.errcode == 0) {
			JSONObject j = rsp.json;
			SPUserDataInfo data = new SPUserDataInfo();
			data.needsBind = j.optInt("needs_bind");
			data.eid = j.optString("eid");
			data.authType = j.optString("auth_type");
			JSONArray svcs = j.optJSONArray("services");
			for (int i = 0; svcs != null && i < svcs.length(); i++) {
				JSONObject s = svcs.optJSONObject(i);
				SPServiceInfo svc = new SPServiceInfo();
				svc.id = s.optInt("id");
				svc.name = s.optString("name");
				// Addresses are stored as numbers through SPIPUtil.ipToLong; SPServiceInfo.toJSON
				// turns them back into text.
				svc.ip_start = SPIPUtil.ipToLong(s.optString("ip_start"));
				svc.ip_end = SPIPUtil.ipToLong(s.optString("ip_end"));
				svc.ports = s.optString("ports");
				data.services.add(svc);
			}
			JSONArray hosts = j.optJSONArray("hosts");
			for (int i = 0; hosts != null && i < hosts.length(); i++) {
				JSONObject h = hosts.optJSONObject(i);
				data.hosts.add(new IPHost(h.optString("ip"), h.optString("host")));
			}
			// Without a policy object, the defaults of the new SPUserPolicy stay in place.
			JSONObject p = j.optJSONObject("policy");
			if (p != null) {
				SPUserPolicy policy = data.policy;
				policy.vspaceEnable = p.optInt("vspace_enable") != 0;
				policy.vspaceAlgo = p.optString("vspace_algo");
				policy.vspaceWhiteList = p.optString("vspace_whites");
				policy.vspaceBlackList = p.optString("vspace_blacks");
				policy.vspaceEraseOnRooted = p.optInt("vspace_erase_on_rooted") != 0;
				policy.inetBlockingEnable = p.optInt("inet_blocking_enable") != 0;
				JSONArray blacks = p.optJSONArray("inet_blocking_blacks");
				for (int i = 0; blacks != null && i < blacks.length(); i++) {
					String[] range = blacks.optString(i).split("-");
					policy.inetBlockingBlackList.add(new SPIPRange(SPIPUtil.ipToLong(range[0]),
							SPIPUtil.ipToLong(range[range.length - 1])));
				}
			}
			rsp.setData(data);
		}
		return rsp;
	}

	/** Binds this device to the signed-in user. */
	public static boolean putHostbind(String host, int port, String sni) {
		// Only the error code is checked; the body of the reply is dropped.
		return GatewayLink.exchange(host, port, sni, new GatewayReq("hostbind")).errcode == 0;
	}

	/** Signs in again with the session's login (PortalSession.makeLoginJSon), keeping its ticket. */
	public static GatewayRsp loginRenew(String host, int port, String sni, String loginJson) {
		GatewayReq req = new GatewayReq("login_renew");
		req.data.put("login_json", loginJson);
		return GatewayLink.exchange(host, port, sni, req);
	}

	/** Opens the NC tunnel on the link; its reply carries the tunnel's interface config. */
	public static GatewayRsp ncAuthorize(GatewayLink link, byte[] ticket, String username) {
		GatewayReq req = new GatewayReq("nc_authorize");
		// The ticket bytes are encoded back to base64 text for the request.
		req.data.put("ticket", Base64.encodeToString(ticket, Base64.NO_WRAP));
		req.data.put("username", username == null ? "" : username);
		GatewayRsp rsp;
		try {
			rsp = link.request(req);
		} catch (IOException ex) {
			// A link failure gives the same connect-failure reply that exchange gives, so callers
			// see one error shape.
			return GatewayRsp.error(req.msgid, 0x0F020001, GatewayErrorText.text(0x0F020001, ""));
		}
		if (rsp.errcode == 0) {
			SPNCIFConfigInfo ifconfig = new SPNCIFConfigInfo();
			ifconfig.ipaddr = rsp.json.optString("ipaddr");
			ifconfig.routeAuto = rsp.json.optInt("route_auto") != 0;
			JSONArray routes = rsp.json.optJSONArray("routes");
			for (int i = 0; routes != null && i < routes.length(); i++) {
				// Each route is a two-item array, kept as a String pair in the order the gateway
				// sent it.
				JSONArray r = routes.optJSONArray(i);
				ifconfig.routes.add(new String[]{r.optString(0), r.optString(1)});
			}
			JSONArray dns = rsp.json.optJSONArray("dns");
			// With no dns array the config gets an empty array, not null.
			ifconfig.dns = new String[dns == null ? 0 : dns.length()];
			for (int i = 0; i < ifconfig.dns.length; i++) {
				ifconfig.dns[i] = dns.optString(i);
			}
			rsp.setData(ifconfig);
		}
		return rsp;
	}
}
