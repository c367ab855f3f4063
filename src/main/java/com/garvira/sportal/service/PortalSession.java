package com.garvira.sportal.service;

import android.content.Context;

import com.garvira.PLog;
import com.garvira.comm.utils.SPFileUtil;
import com.garvira.comm.utils.SPIPUtil;
import com.garvira.comm.utils.SPJSONUtil;
import com.garvira.sportal.entry.IPHost;
import com.garvira.sportal.entry.SPAuthServerInfo;
import com.garvira.sportal.entry.SPLiteBundle;
import com.garvira.sportal.entry.SPUserDataInfo;
import com.garvira.sportal.entry.SPUserInfo;
import com.garvira.sportal.entry.SPortalConf;
import com.garvira.sportal.jni.SPLibBridge;
import com.garvira.sportal.sdk.app.SPNotifyManager;
import com.garvira.sportal.sdk.app.SPTunnelService;
import com.garvira.sportal.sdk.vpn.SPNCDataInfo;
import com.garvira.sportal.sdk.vpn.SPNCServiceManagement;

import org.json.JSONObject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The gateway session: its address, the signed-in user and ticket, and the user data, kept in the
 * app's private files so that restore() brings it back after the service restarts.
 */
public class PortalSession implements Serializable {
	private static final long serialVersionUID = 1L;
	private static final String SESSION_FILE = "sportal_session.bin";

	private static PortalSession _instance = null;
	private static transient Context mContext = null;

	public static synchronized PortalSession instance(Context context) {
		if (context != null) {
			mContext = context.getApplicationContext();
		}
		if (_instance == null) {
			_instance = new PortalSession();
		}
		return _instance;
	}

	/** Brings back the session saved before the process ended, and hands it to the native library. */
	public static synchronized void restore(Context context) {
		PortalSession saved = SPFileUtil.readObject(context, SESSION_FILE);
		instance(context);
		if (saved != null) {
			_instance = saved;
			PLog.i("session restored: %s:%d, login=%s", saved.vpn_host, saved.vpn_port, String.valueOf(saved.isLogin()));
			SPLibBridge.setVpnAddress(saved.vpn_host, saved.vpn_port, saved.vpn_sni);
			if (saved.userdata != null) {
				saved.pushUserdata();
			}
		}
	}

	public static String vpnHost() {
		return instance(null).vpn_host;
	}

	public static int vpnPort() {
		return instance(null).vpn_port;
	}

	public static String vpnSNI() {
		return instance(null).vpn_sni;
	}

	/** The gateway to sign in to; the native library is told too. */
	public static void setVpnAddress(String host, int port, String sni) {
		PortalSession session = instance(null);
		session.vpn_host = host;
		session.vpn_port = port;
		session.vpn_sni = sni;
		SPLibBridge.setVpnAddress(host, port, sni);
		session.save();
	}

	private String vpn_host = "";
	private int vpn_port = 443;
	private String vpn_sni = null;

	public String username = "";
	public String password = "";
	public SPAuthServerInfo authsvr = new SPAuthServerInfo();
	public String app_identify = "";

	private SPUserInfo mMe = new SPUserInfo();
	private SPLiteBundle mLoginExtras = new SPLiteBundle();
	private SPUserDataInfo userdata = null;

	private PortalSession() {
		if (mContext != null) {
			app_identify = SPortalConf.load(mContext).app_identify;
		}
	}

	public SPUserInfo me() {
		return mMe;
	}

	public boolean isLogin() {
		return mMe.ticketstr.length() > 0;
	}

	/** Signs the user in with the gateway's ticket; null signs out. */
	public void setLogin(SPUserInfo me, SPLiteBundle extras) {
		if (me == null) {
			mMe = new SPUserInfo();
			userdata = null;
			SPLibBridge.setUserData(0, null, null, null, null, null, null);
			if (mContext != null) {
				SPNCServiceManagement.stopNC(mContext);
				SPNotifyManager.showNotification(mContext, false);
			}
		} else {
			mMe = me;
			mLoginExtras = extras != null ? extras : new SPLiteBundle();
			if (mContext != null) {
				SPTunnelService.spStart(mContext);
			}
		}
		save();
	}

	/** Keeps the user data and hands it to the native library. */
	public void setUserdata(SPUserDataInfo data) {
		userdata = data;
		pushUserdata();
		save();
		if (mContext != null && data.policy.pkgappNCEnable) {
			SPNCServiceManagement.startNC(mContext, makeNCData());
		}
		if (mContext != null && data.policy.pkgappNotifyEnable) {
			SPNotifyManager.showNotification(mContext, true);
		}
	}

	/** The NC tunnel's data for this session. */
	public SPNCDataInfo makeNCData() {
		SPNCDataInfo nc = new SPNCDataInfo();
		nc.autoLogin = true;
		nc.ticket = mMe.ticket;
		nc.username = username;
		nc.vpn_host = vpn_host;
		nc.vpn_port = vpn_port;
		nc.errorTimes = 3;
		if (userdata != null) {
			nc.svcList.addAll(userdata.services);
			nc.inetBlockingEnable = userdata.policy.inetBlockingEnable;
			nc.inetBlockingBlackList.addAll(userdata.policy.inetBlockingBlackList);
		}
		return nc;
	}

	private void pushUserdata() {
		Properties usr = new Properties();
		usr.setProperty("eid", userdata.eid);
		usr.setProperty("auth_type", userdata.authType);
		usr.setProperty("username", username);
		usr.setProperty("ticket", mMe.ticketstr);
		usr.setProperty("login_json", makeLoginJSon());
		usr.setProperty("sslsmx_cipher", userdata.smxAlgCipher == null ? "" : userdata.smxAlgCipher);
		SPLibBridge.setUserData(mMe.uid, usr, userdata.services, userdata.hosts, userdata.policy, null, null);
	}

	/** Resolves the user data's host names again and hands them on when an address changed. */
	public void flushIPHost() {
		if (userdata == null) {
			return;
		}
		boolean changed = false;
		List<IPHost> hosts = new ArrayList<IPHost>();
		for (IPHost h : userdata.hosts) {
			String ip = SPIPUtil.nameToIP(h.host);
			if (ip.length() > 0 && !ip.equals(h.ip)) {
				changed = true;
				h = new IPHost(ip, h.host);
			}
			hosts.add(h);
		}
		if (changed) {
			userdata.hosts = hosts;
			pushUserdata();
			save();
		}
	}

	/** What signs this user in again: credentials, auth server, ticket and the login's extras. */
	public String makeLoginJSon() {
		JSONObject json = mLoginExtras.toJSON();
		SPJSONUtil.put(json, "username", username);
		SPJSONUtil.put(json, "password", password);
		SPJSONUtil.put(json, "auth_server", authsvr.name);
		SPJSONUtil.put(json, "ticket", mMe.ticketstr);
		return json.toString();
	}

	private void save() {
		if (mContext != null) {
			SPFileUtil.writeObject(mContext, SESSION_FILE, this);
		}
	}
}
