/*
 * Bridges app code to the native secure-portal library. Most operations build a small JSON
 * request, pass it with a command name through a synchronized native call, and optionally parse a
 * JSON reply from a fixed-size byte buffer. SSL fingerprint registration instead posts the command
 * over HTTP to the library's local proxy port. initLibrary must run first: it loads the native
 * libraries, sends device information, and waits for that proxy port. Calls that may be slow spawn
 * a worker thread when made on the main thread and run inline otherwise.
 */
package com.garvira.sportal.jni;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import com.garvira.comm.SPLog;
import com.garvira.comm.app.SPApplication;
import com.garvira.comm.net.SPIPRange;
import com.garvira.comm.net.SPInetAddress;
import com.garvira.comm.utils.SPDeviceUtil;
import com.garvira.comm.utils.SPFileUtil;
import com.garvira.comm.utils.SPIPUtil;
import com.garvira.comm.utils.SPJSONUtil;
import com.garvira.comm.utils.SPNetUtil;
import com.garvira.comm.utils.SPRunnable;
import com.garvira.comm.utils.SPStringUtil;
import com.garvira.comm.utils.SPSystemUtil;
import com.garvira.sportal.entry.IPHost;
import com.garvira.sportal.entry.SPLoadItem;
import com.garvira.sportal.entry.SPMsgRspEmpty;
import com.garvira.sportal.entry.SPProxyServerOption;
import com.garvira.sportal.entry.SPServiceInfo;
import com.garvira.sportal.entry.SPUserPolicy;
import com.garvira.sportal.gateway.GatewayLink;

import java.io.File;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Has only static members, so all callers share one native session and one initialization flag.
 */
public class SPLibBridge
{
	/**
	 * Mode values sent as tunnel_set_option's mode and passed to nativeGetPort; the proxy mode
	 * asks for the local proxy port, the mapping mode asks for a port mapped to a destination.
	 */
	public static final int MODE_RELAY = 0;
	public static final int MODE_PROXY_PROXY = 0x10;
	public static final int MODE_PROXY_MAPPING = 0x11;
	/**
	 * Flag bits for setTunnelOptions: 0x10 selects two-way SSL, and the low four bits carry one of
	 * the SMX values 1 to 4.
	 */
	public static final int SSL_FLAG_TWOWAY = 0x00000010;
	public static final int SSL_FLAG_SMX_SM1 = 0x00000001;
	public static final int SSL_FLAG_SMX_SM2 = 0x00000002;
	public static final int SSL_FLAG_SMX_SM3 = 0x00000003;
	public static final int SSL_FLAG_SMX_SM4 = 0x00000004;
	
	/**
	 * Becomes true on the first initLibrary call, before the background setup has finished.
	 */
	private static AtomicBoolean _initialized = new AtomicBoolean(false);
	
	/**
	 * Returns false on the call that starts setup and true on every later call, so the result
	 * means "was already initialized", not success.
	 */
	public static boolean initLibrary(Context context)
	{
		// The check and the set are two separate steps, not one atomic compare-and-set.
		if (! _initialized.get()) {
			_initialized.set(true);
			// The application context is handed to the worker, so the caller's Activity is not
			// held; inside run it is available as mUserObject.
			new Thread(new SPRunnable<Context>(context.getApplicationContext()) {
				@Override
				public void run() {
					LibSecurePortal.systemLoadLibrary("xwalkcore");
					LibSecurePortal.systemLoadLibrary("xwalkdummy");

					// Storage probing failures are ignored so that device info is still sent.
					try { SPFileUtil.probeStorage(mUserObject); } catch (Throwable e) {}
					
					Map<String, String> devinfo = SPDeviceUtil.getDeviceInfo(mUserObject);
					// set information
					JSONObject json = new JSONObject ();
					SPJSONUtil.put(json, "os", "Android");
					SPJSONUtil.put(json, "os_version", Build.VERSION.RELEASE);
					SPJSONUtil.put(json, "dev_model", Build.MODEL);
					SPJSONUtil.put(json, "dev_id", devinfo.get("devid"));
					SPJSONUtil.put(json, "pkgname", LibSecurePortal.jniGetValue(mUserObject, "packagename"));
					SPJSONUtil.put(json, "wifi_mac", LibSecurePortal.jniGetValue(mUserObject, "wifi_mac"));
					SPJSONUtil.put(json, "os_version_code", Build.VERSION.SDK_INT);
					SPJSONUtil.put(json, "android_id", LibSecurePortal.jniGetValue(mUserObject, "android_id"));
					SPJSONUtil.put(json, "app_priv_path", LibSecurePortal.jniGetValue(mUserObject, "private_dir"));
					SPJSONUtil.put(json, "droid_sdcard", SPFileUtil.getSdCardPath());
					SPJSONUtil.put(json, "droid_extsdcard", SPFileUtil.getExtSdCardPath(mUserObject));
					// The device info is sent before the log level is read, because isDebug also
					// asks the native side.
					exeCmd("sys_set_info", json.toString());
					
					SPLog.level = (isDebug() ? SPLog.LEVEL_ALL : SPLog.LEVEL_INFO); // set log level
					
					// A short pause before the fingerprints are registered over the loopback
					// proxy, which may still be starting.
					SPSystemUtil.sleepEx(200);
					String sslconf = SPFileUtil.readAssetsText(mUserObject, "sportal_ssl.conf");
					if (!TextUtils.isEmpty(sslconf)) {
						json = SPJSONUtil.parseObject(sslconf);
						// A config without a fingerprints array registers nothing; an entry that
						// fails to parse or register is skipped without stopping the loop.
						JSONArray jfps = (JSONArray)json.opt("fingerprints");
						for (int i=0; jfps != null && i<jfps.length(); i++) {
							try {
								JSONObject jfp = (JSONObject)jfps.get(i);
								String host = jfp.optString("host");
								// Accepts either "host" or "hostname" as the key, and the port
								// defaults to 443 when absent.
								if (TextUtils.isEmpty(host)) {
									host = jfp.optString("hostname");
								}
								// This runs off the main thread, so putSSLFingerprint registers
								// synchronously here.
								putSSLFingerprint(host, jfp.optInt("port", 443), jfp.optString("fingerprint"));
							} catch (Throwable e) {
							}
						}
					}
				}
			}).start();
			// Gives the worker a head start before polling for the proxy port; the port found is
			// discarded here.
			SPSystemUtil.sleepEx(50);
			getProxyPort();
			return false;
		}
		return true;
	}
	
	/**
	 * Synchronized on the class so native commands from different threads never overlap. A null
	 * buffer is passed with length 0, and the return value is the native status, where 0 means
	 * success.
	 */
	synchronized static public int exeCmd(String cmd, String param, byte[] rspbytes)
	{
		int len = 0;
		if (rspbytes != null) {
			len = rspbytes.length;
		}
		
		// An empty or null param is replaced by "{}" so the native side always gets a JSON object.
		return LibSecurePortal.nativeExeCmd(cmd, TextUtils.isEmpty(param) ? "{}" : param, rspbytes, len);
	}

	
	/**
	 * Gets the error code and message from the JSON reply, not from the native return value.
	 */
	public static SPMsgRspEmpty exeCmdEx(String cmd, JSONObject json)
	{
		SPMsgRspEmpty rsp = new SPMsgRspEmpty ();
		// Replies longer than 10240 bytes do not fit this buffer.
		byte[] rspbytes = new byte[10240];
		rsp.errcode = exeCmd(cmd, json != null ? json.toString() : "{}", rspbytes);
		rsp.json = SPJSONUtil.parseObject(new String(rspbytes));
		// A reply without _errcode gives Integer.MAX_VALUE, so it never reads as 0.
		rsp.errcode = rsp.json.optInt("_errcode", Integer.MAX_VALUE);
		rsp.errmsg = rsp.json.optString("_errmsg");
		return rsp;
	}
	
	static private int exeCmd(String cmd, String param)
	{
		return exeCmd(cmd, TextUtils.isEmpty(param) ? "{}" : param, null);
	}
	
	static private int exeCmd(String cmd)
	{
		return exeCmd(cmd, "{}", null);
	}

	
	/**
	 * Returns the local proxy port, or 0 if the native side has not reported one in time.
	 */
	public static int getProxyPort()
	{
		// Up to 10 tries 20 ms apart means about 200 ms at most before giving up with 0.
		for (int i=0; i<10; i++)
		{
			// request the local proxy port, retrying until the native side is ready
			int port = LibSecurePortal.nativeGetPort(MODE_PROXY_PROXY, "", 0);
			if (port != 0) {
				return port;
			}
			SPSystemUtil.sleepEx(20);
		}
		return 0;
	}
	
	/**
	 * Returns the local port that nativeGetPort maps to dst_ip:dst_port.
	 */
	public static int openProxyMapping(int svcid, String dst_ip, int dst_port)
	{
		// The svcid argument is not forwarded.
		return LibSecurePortal.nativeGetPort(MODE_PROXY_MAPPING, dst_ip, dst_port);
	}
	
	/**
	 * Sets the gateway host, port and SNI. On the main thread the command runs on a new thread and
	 * the method returns before it completes.
	 */
	public static void setVpnAddress(String hostname, int port, String sni)
	{
		JSONObject json = new JSONObject();
		SPJSONUtil.put(json, "vpn_host", hostname);
		SPJSONUtil.put(json, "vpn_port", port);
		SPJSONUtil.put(json, "vpn_sni", sni);
		
		SPRunnable <String> r = new SPRunnable <String>(json.toString()) {
			@Override
			public void run() {
				exeCmd("session_set_vpn", mUserObject);
			}
		};
		
		if (SPSystemUtil.isRunInMainThread()) {
			new Thread(r).start();
		} else {
			r.run();
		}
	}
	
	/**
	 * Sends address and package bypass lists. Null or empty lists become empty arrays, so a call
	 * with nulls clears both lists on the native side.
	 */
	public static void setBypass(final List<SPInetAddress> addresses, final List<String> pkgnames)
	{
		Thread executor = new Thread() {
			@Override
			public void run() {
				JSONObject json_req = new JSONObject ();
				JSONArray addrList = new JSONArray ();
				if (addresses != null && addresses.size() > 0) {
					for (SPInetAddress addr : addresses)
					{
						JSONObject obj = new JSONObject ();
						SPJSONUtil.put(obj, "ip", addr.ip);
						// Port range text, e.g. port1 80 and port2 443 give "tcp:80-443".
						SPJSONUtil.put(obj, "port", "tcp:"+addr.port1+"-"+addr.port2);
						addrList.put(obj);
					}
				}
				SPJSONUtil.put(json_req, "address", addrList);
				
				JSONArray pkgList = new JSONArray ();
				if (pkgnames != null && pkgnames.size() > 0) {
					for (String pkg : pkgnames)
					{
						pkgList.put(pkg);
					}
				}
				SPJSONUtil.put(json_req, "pkgname", pkgList);
				exeCmd("session_set_bypass", json_req.toString());
			}
		};
		
		// Off the main thread, run() is called directly, so no new thread is started and the
		// command finishes before returning.
		if (SPSystemUtil.isRunInMainThread()) {
			executor.start();
		} else {
			executor.run();
		}
	}
	
	/**
	 * With uid zero or below, only the uid is sent. Otherwise usrinfo, policy, proxySvcList and
	 * iphosts must be non-null because they are dereferenced, while loads and proxyOption may be
	 * null.
	 */
	public static void setUserData(int uid, Properties usrinfo, 
			List<SPServiceInfo> proxySvcList, List<IPHost> iphosts, 
			SPUserPolicy policy, List<SPLoadItem> loads, SPProxyServerOption proxyOption) 
	{
		JSONObject json_req = new JSONObject();
		SPJSONUtil.put(json_req, "uid", Integer.toString(uid));
		
		if (uid > 0) {
			SPJSONUtil.put(json_req, "oem_name", SPApplication.oemName());
			SPJSONUtil.put(json_req, "eid", usrinfo.getProperty("eid", ""));
			SPJSONUtil.put(json_req, "auth_type", usrinfo.getProperty("auth_type", ""));
			SPJSONUtil.put(json_req, "username", usrinfo.getProperty("username", ""));
			SPJSONUtil.put(json_req, "ticket", usrinfo.getProperty("ticket", ""));
			
			String cipher, login_json = usrinfo.getProperty("login_json", "");
			// The login JSON is sent Base64-encoded in one line, or as "" when absent.
			String jstr = TextUtils.isEmpty(login_json) ? "" : Base64.encodeToString(login_json.getBytes(), Base64.NO_WRAP);
			SPJSONUtil.put(json_req, "login_json", jstr);

			SPJSONUtil.put(json_req, "tunnel_block_tlv", usrinfo.getProperty("tunnel_block_tlv", "0"));
			
			// sslsmx
			cipher = usrinfo.getProperty("sslsmx_cipher", "");
			// One value derived from the cipher name fills both sslsmx_enable and sslsmx_version.
			int ssl_smx = GatewayLink.getSSLSMXVersion(cipher);
			SPJSONUtil.put(json_req, "sslsmx_enable", String.valueOf(ssl_smx));
			SPJSONUtil.put(json_req, "sslsmx_version", String.valueOf(ssl_smx));
			SPJSONUtil.put(json_req, "sslsmx_alg_cipher", cipher);
	
			// vspace
			SPJSONUtil.put(json_req, "vspace_enable", policy.vspaceEnable ? "1" : "0");
			SPJSONUtil.put(json_req, "vspace_algo", policy.vspaceAlgo);
			
			SPJSONUtil.put(json_req, "net_hook_enable", usrinfo.getProperty("net_hook_enable", "1"));
			JSONArray json_services = new JSONArray();
			
			for (SPServiceInfo svc : proxySvcList) {
				json_services.put(svc.toJSON());
			}
			SPJSONUtil.put(json_req, "service", json_services);
			
			JSONArray json_iphosts = new JSONArray();
			for (IPHost iphost : iphosts)
			{
				// Each entry is a hosts-file style line, "ip host".
				json_iphosts.put(iphost.ip + " " + iphost.host);
			}
			SPJSONUtil.put(json_req, "hosts", json_iphosts);
			
			SPJSONUtil.put(json_req, "inet_blocking_enable", policy.inetBlockingEnable ? "1" : "0");
			JSONArray json_blacks = new JSONArray();
			for (SPIPRange iprange : policy.inetBlockingBlackList)
			{
				json_blacks.put(SPIPUtil.longToIP(iprange.start)+"-"+SPIPUtil.longToIP(iprange.end));
			}
			SPJSONUtil.put(json_req, "inet_blocking_blacks", json_blacks);
			
			// load items
			JSONArray json_loads = new JSONArray(); {
				if (loads != null) {
					for (SPLoadItem item : loads) {
						JSONObject load = new JSONObject();
						SPJSONUtil.put(load, "host", item.host);
						SPJSONUtil.put(load, "port", String.valueOf(item.port));
						SPJSONUtil.put(load, "load", String.valueOf(item.load));
						json_loads.put(load);
					}
				}
			}
			SPJSONUtil.put(json_req, "loads", json_loads);
			
			// proxy option
			if (proxyOption == null) {
				// A missing proxy option is replaced by a freshly initialized default so
				// proxy_option is always present.
				proxyOption = new SPProxyServerOption().initialize();
			}
			
			SPJSONUtil.put(json_req, "proxy_option", proxyOption.toJSON());
			
			// for vspace
			JSONArray json_vpwhites = new JSONArray(),
					json_vpblacks = new JSONArray();
			// Both lists are sent even when vspace is disabled, but they are then empty.
			if (policy.vspaceEnable) {
				if (policy.vspaceWhiteList != null) {
					// Entries are split on ';', trimmed, and blanks dropped; e.g. " a; ;b" gives
					// ["a","b"].
					for (String item : policy.vspaceWhiteList.split(";")) {
						item = item.trim();
						if (item.length() > 0) {
							json_vpwhites.put(item);
						}
					}
				}
				if (policy.vspaceBlackList != null) {
					for (String item : policy.vspaceBlackList.split(";")) {
						item = item.trim();
						if (item.length() > 0) {
							json_vpblacks.put(item);
						}
					}
				}
			}
			SPJSONUtil.put(json_req, "vspace_whites", json_vpwhites);
			SPJSONUtil.put(json_req, "vspace_blacks", json_vpblacks);
		}
		
		// Sent for every uid, including the bare uid-only request.
		exeCmd("session_set_userdata", json_req.toString());
		
		if (uid > 0) {
			// Erasing runs only after the user data is applied, and only when the policy asks for
			// it on a rooted device.
			if (policy != null && policy.vspaceEraseOnRooted && SPDeviceUtil.isRooted()) {
				eraseVSpace();
			}
		}
	}

	/**
	 * Sends network-client settings. Null lists become empty arrays, and filter_enable is always
	 * "1".
	 */
	public static void setNCConfig(String vpn_host, int vpn_port, String ip, boolean dns_gateway,
			List<SPServiceInfo> svclist, List<String> dnsList, List<String> routeTable)
	{
		JSONObject json_req = new JSONObject();
		SPJSONUtil.put(json_req, "vpn_host", vpn_host);
		SPJSONUtil.putStr(json_req, "vpn_port", vpn_port);
		SPJSONUtil.put(json_req, "ip", ip);
		SPJSONUtil.put(json_req, "oem_name", SPApplication.oemName());
		SPJSONUtil.put(json_req, "dns_gateway", dns_gateway ? "1" : "0");
		SPJSONUtil.put(json_req, "filter_enable", "1");
		
		JSONArray json_svclist = new JSONArray();
		JSONArray json_dns = new JSONArray();
		
		if (svclist != null) {
			for (SPServiceInfo svc : svclist) {
				json_svclist.put(svc.toJSON());
			}
		}
		if (dnsList != null) {
			for (String dns : dnsList) {
				json_dns.put(dns);
			}
		}
		
		JSONArray json_routes = new JSONArray();
		if (routeTable != null) {
			for (String route : routeTable) {
				json_routes.put(route);
			}
		}
		
		SPJSONUtil.put(json_req, "service", json_svclist);
		SPJSONUtil.put(json_req, "dns", json_dns);
		SPJSONUtil.put(json_req, "route", json_routes);
		exeCmd("session_set_ncdata", json_req.toString());
	}
	
	/**
	 * Returns the native status for installing a Base64 PFX certificate; 0 means success.
	 */
	public static int setSSLCertificate(String cert_base64, String password, int ssl_smx)
	{
		JSONObject json_req = new JSONObject ();
		
		SPJSONUtil.put(json_req, "pfx_base64", cert_base64);
		SPJSONUtil.put(json_req, "password", password);
		SPJSONUtil.put(json_req, "sslsmx_version", String.valueOf(ssl_smx));
		
		return exeCmd("ssl_certificate_set", json_req.toString());
	}

	/**
	 * Registers a pinned fingerprint through the loopback HTTP command, not the native call. On
	 * the main thread it returns 0 at once, and the real result is not reported.
	 */
	public static int putSSLFingerprint(final String host, final int port, final String fingerprint)
	{
		// Values are inserted without JSON escaping; a null host becomes "", but a null
		// fingerprint is formatted as null.
		final String param = String.format(Locale.ENGLISH, 
			"{\"host\":\"%s\", \"port\":\"%d\", \"fingerprint\":\"%s\"}", TextUtils.isEmpty(host) ? "" : host, port, fingerprint);

		if (SPSystemUtil.isRunInMainThread()) {
			new Thread() {
				@Override
				public void run() {
					loopbackExeCmdEx("ssl_fingerprint_put", param);
				}
			}.start();
			return 0;
		} else {
			return loopbackExeCmdEx("ssl_fingerprint_put", param);
		}
	}

	/**
	 * Runs the SPNetUtil main-thread check first, then returns true only when the native check
	 * returns 0.
	 */
	public static boolean checkSSLFingerprint(final String host, final int port, final String servername, final String fingerprint)
	{
		SPNetUtil.networkOnMainThreadException();

		String param = String.format(Locale.ENGLISH, "{\"host\":\"%s\", \"port\":\"%d\", \"servername\":\"%s\", \"fingerprint\":\"%s\"}", 
			TextUtils.isEmpty(host) ? "" : host, port, TextUtils.isEmpty(servername) ? "" : servername, fingerprint);
		
		if (exeCmd("ssl_fingerprint_check", param) == 0) {
			return true;
		}
		return false;
	}

	/**
	 * Returns the parsed native reply, with the error code and message taken from the JSON.
	 */
	public static SPMsgRspEmpty setSSLSMX(String cipher, String container, String app, String pin)
	{
		JSONObject json = new JSONObject ();
		SPJSONUtil.put(json, "cipher", SPStringUtil.opt(cipher));
		SPJSONUtil.put(json, "container", SPStringUtil.opt(container));
		SPJSONUtil.put(json, "app", SPStringUtil.opt(app));
		SPJSONUtil.put(json, "pin", SPStringUtil.opt(pin));
		
		return exeCmdEx("sys_set_ssl_smx", json);
	}

	/**
	 * The flags are split into two fields; e.g. SSL_FLAG_TWOWAY|SSL_FLAG_SMX_SM2 = 0x12 gives
	 * two_way 1 and ssl_smx 2.
	 */
	public static int setTunnelOptions(int mode, int app_port, int flags, byte[] authdata)
	{
		JSONObject json = new JSONObject();
		
		SPJSONUtil.putStr(json, "mode", mode);
		SPJSONUtil.putStr(json, "app_port", app_port);
		SPJSONUtil.putStr(json, "two_way", (flags & SSL_FLAG_TWOWAY) > 0 ? 1 : 0);
		SPJSONUtil.putStr(json, "ssl_smx", flags & 0x0f);
		// svcid is always sent as 0 here.
		SPJSONUtil.putStr(json, "svcid", 0);
		SPJSONUtil.put(json, "auth", authdata != null ? Base64.encodeToString(authdata, Base64.NO_WRAP) : "");
		
		return exeCmd("tunnel_set_option", json.toString());
	}
	
	/**
	 * Returns the native command's result directly.
	 */
	public static int getWhoami()
	{
		return exeCmd("session_get_whoami");
	}

	/**
	 * On the main thread the erase runs on a new thread and this returns at once.
	 */
	public static void eraseVSpace()
	{
		if (SPSystemUtil.isRunInMainThread()) {
			new Thread() {
				@Override
				public void run() {
					exeCmd("vspace_erase");
				}
			}.start();
		} else {
			exeCmd("vspace_erase");
		}
	}

	/**
	 * True only when the reply's "net" field is positive; a missing or unparsable field gives
	 * false.
	 */
	public static boolean isNetHooking()
	{
		byte[] rsp = new byte[128];
		exeCmd("sys_get_hook", "{}", rsp);
		JSONObject json = SPJSONUtil.parseObject(new String(rsp));
		
		if (json.optInt("net") > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Queries the state by sending session_set_tunnel with set_tunnel_state "0", then reads
	 * tunnel_enable from the reply.
	 */
	public static boolean isTunnelEnabled()
	{
		byte[] rsp = new byte[128];
		exeCmd("session_set_tunnel", "{\"set_tunnel_state\":\"0\"}", rsp);
		
		JSONObject json = SPJSONUtil.parseObject(new String(rsp));
		if (json.optInt("tunnel_enable") > 0) {
			return true;
		}
		return false;
	}
	
	public static boolean setTunnelEnabled(boolean b)
	{
		byte[] rsp = new byte[128];
		// State 1 enables the tunnel and 2 disables it.
		String param = String.format(Locale.ENGLISH, "{\"state\":\"%d\"}", b ? 1 : 2);
		exeCmd("session_set_tunnel", param, rsp);
		
		JSONObject json = SPJSONUtil.parseObject(new String(rsp));
		// Returns the tunnel state reported afterwards, so setTunnelEnabled(false) returns false
		// when disabling worked.
		if (json.optInt("tunnel_enable") > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Any nonzero native result counts as debug.
	 */
	public static boolean isDebug()
	{
		if (exeCmd("get_debug") != 0) { // 0: release, otherwise debug
			return true;
		}
		return false;
	}

	/**
	 * Encrypts or decrypts srcfile in place or into dstfile. A side file, named by the MD5 of the
	 * path, keeps the cipher tail that decryption needs, and srcfile is restored from a
	 * timestamped copy if the native call fails.
	 */
	public static boolean encryptFile(boolean enc, String srcfile, String dstfile, String passw)
	{
		boolean ret = false;
		byte[] rsp = new byte[128];
		
		String dir = SPFileUtil.getSdCardPath() + "/Android/data/.secureportal/encrypt";
		new File(dir).mkdirs();
		
		// backup the srcfile
		File backup = new File(srcfile + "." + System.currentTimeMillis());
		SPFileUtil.copyFile(new File(srcfile), backup);
		
		// real path
		srcfile = SPFileUtil.realpath(srcfile);
		dstfile = SPFileUtil.realpath(dstfile);
		// An empty destination, or one equal to the source ignoring case, means the file is
		// processed in place.
		if (TextUtils.isEmpty(dstfile) || dstfile.equalsIgnoreCase(srcfile)) {
			dstfile = srcfile;
		}
		
		String cipher_file = "", cipher = "";
		// Encryption keys the tail file by the destination and decryption keys it by the source,
		// so decrypting path X reads the tail saved when X was produced.
		if (enc) {
			cipher_file = dir + "/" + SPStringUtil.md5(dstfile);
		} else {
			cipher_file = dir + "/" + SPStringUtil.md5(srcfile);
			cipher = new String(SPFileUtil.readFile(cipher_file));
		}
		
		JSONObject json_req = new JSONObject();
		SPJSONUtil.put(json_req, "encrypt", (enc ? "1" : "0"));
		SPJSONUtil.put(json_req, "src_file", srcfile);
		SPJSONUtil.put(json_req, "dst_file", dstfile);
		SPJSONUtil.put(json_req, "password", Base64.encodeToString(passw.getBytes(), Base64.NO_WRAP));
		SPJSONUtil.put(json_req, "cipher_tail", cipher);
		
		// On success, encryption stores the returned cipher_tail and decryption deletes the stored
		// tail.
		if (exeCmd("vspace_crypt_file", json_req.toString(), rsp) == 0)
		{
			if (enc) {
				JSONObject json = SPJSONUtil.parseObject(new String(rsp));
				cipher = json.optString("cipher_tail");
				SPFileUtil.writeFile(cipher_file, cipher.getBytes());
			} else {
				new File(cipher_file).delete();
			}
			ret = true;
		}
		
		if (ret) { // remove the backup
			backup.delete();
		} else { // restore from backup
			new File(srcfile).delete();
			SPFileUtil.copyFile(backup, new File(srcfile));
		}
		
		return ret;
	}
	
	/**
	 * Encryption sends the text as Base64 and returns Base64 ciphertext. Decryption expects Base64
	 * input and returns decoded text.
	 */
	public static String encryptString(boolean enc, String data, String password, String algo)
	{ 
		JSONObject json_req = new JSONObject();
		SPJSONUtil.put(json_req, "encrypt", (enc ? "1" : "0"));
		SPJSONUtil.put(json_req, "password", password);
		if (!TextUtils.isEmpty(algo)) {
			SPJSONUtil.put(json_req, "algorithm", algo);
		}
		if (enc) {
			SPJSONUtil.put(json_req, "base64", Base64.encodeToString(data.getBytes(), Base64.NO_WRAP));
		} else {
			SPJSONUtil.put(json_req, "base64", data);
		}
		
		// Results whose JSON reply exceeds 64 KB do not fit this buffer.
		byte[] rsp = new byte[65536]; // 64KB
		if (exeCmd("vspace_crypt_buffer", json_req.toString(), rsp) == 0)
		{
			JSONObject json = SPJSONUtil.parseObject(new String(rsp));
			String ret = json.optString("base64");
			return (enc ? ret : new String(Base64.decode(ret, Base64.NO_WRAP)));
		}
		
		// On failure the input is returned unchanged, so callers cannot tell failure from success
		// by the result type.
		return data;
	}
	
	/**
	 * Returns the _errcode from the loopback reply, where 0 means success.
	 */
	public static int loopbackExeCmdEx(String cmd, String param) {
		String rsp = loopbackExeCmd(cmd, param);
		JSONObject json = SPJSONUtil.parseObject(rsp);
		// A failed request gives "{}", which has no _errcode and so is not read as success.
		return json.optInt("_errcode", Integer.MAX_VALUE);
	}
	
	/**
	 * Sends a command as a POST body to the native proxy's /_inner/ path and returns the reply
	 * body, or "{}" on any exception.
	 */
	private static String loopbackExeCmd(String cmd, String param) {
		SPNetUtil.networkOnMainThreadException();
		
		try {
			// The port comes from getProxyPort; if it is 0, the connection fails and "{}" is
			// returned.
			URL url = new URL("http://127.0.0.1:"+getProxyPort()+"/_inner/"+cmd);
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(1000);
			conn.setReadTimeout(2000);
			
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			// The length counts bytes in the default charset, matching what the writer sends.
			conn.setRequestProperty("Content-Length", String.valueOf(param.getBytes().length));
			
			conn.connect();
			
			OutputStreamWriter writer = new OutputStreamWriter(conn.getOutputStream());
			writer.write(param);
			writer.close();
			
			// Reads exactly Content-Length bytes; if the length is unknown (-1), creating the
			// array throws and the method returns "{}".
			byte[] bytes = new byte[conn.getContentLength()];
			int left = bytes.length;
			int offset = 0;
			
			// Stops early at end of stream, leaving any unread tail of the array as zero bytes.
			while (left > 0) {
				int count = conn.getInputStream().read(bytes, offset, left);
				if (count < 0) {
					break;
				}
				left -= count;
				offset += count;
			}
			conn.getInputStream().close();
			conn.disconnect();
			return new String(bytes);
		} catch (Exception ex) {
			return "{}";
		}
	}
}
