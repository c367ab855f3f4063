/*
 * Reads the device's network state: the Wi-Fi MAC, whether a network is connected, and its kind as
 * one NET_ value. The service lookups catch exceptions, so a missing service or a failure shows up
 * as null, an empty string or 0 rather than as a throw. networkOnMainThreadException() lets
 * callers fail early when network work would run on the main thread.
 */
package com.garvira.comm.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.NetworkOnMainThreadException;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

public class SPNetUtil {
	/**
	 * Each value is a single bit, so they can be combined into masks; getActiveNetInfo() returns
	 * one of them, or 0.
	 */
	public static final int NET_WIFI = 0x01;
	public static final int NET_CHINA_MOBILE = 0x02;
	public static final int NET_CHINA_TELECOM = 0x04;
	public static final int NET_CHINA_UNICOM = 0x08;
	/** A connected network that the carrier check does not apply to. */
	public static final int NET_OTHER = 0x0100;

	private SPNetUtil() {}

	public static String getWifiMac(Context context) {
		try {
			WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			return SPStringUtil.opt(wm.getConnectionInfo().getMacAddress());
		} catch (Exception ex) {
			return "";
		}
	}

	/** Empty, or one of the placeholders the system gives when the MAC is hidden. */
	public static boolean isEmptyWifiMAC(String mac) {
		return TextUtils.isEmpty(mac) || "02:00:00:00:00:00".equals(mac) || "00:00:00:00:00:00".equals(mac);
	}

	public static void networkOnMainThreadException() {
		// Throws the platform's own exception type, the one strict mode raises for network calls
		// on the main thread.
		if (SPSystemUtil.isRunInMainThread()) {
			throw new NetworkOnMainThreadException();
		}
	}

	public static boolean isNetworkAvailable(Context context) {
		NetworkInfo info = activeNetwork(context);
		return info != null && info.isConnected();
	}

	/** The connected network as bits: Wi-Fi, the SIM operator of mobile data, or NET_OTHER. */
	public static int getActiveNetInfo(Context context) {
		NetworkInfo info = activeNetwork(context);
		if (info == null || !info.isConnected()) {
			// 0 means no connected network. Mobile data whose operator code matches no pattern
			// below also gives 0.
			return 0;
		}
		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			return NET_WIFI;
		}
		if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
			return NET_OTHER;
		}
		String op = "";
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			op = SPStringUtil.opt(tm.getSimOperator());
		} catch (Exception ex) { }
		// The SIM operator string is matched whole. For example, "46002" gives NET_CHINA_MOBILE,
		// "46011" NET_CHINA_TELECOM, and "46009" NET_CHINA_UNICOM.
		if (op.matches("4600[0247]|46008")) {
			return NET_CHINA_MOBILE;
		} else if (op.matches("4600[35]|46011")) {
			return NET_CHINA_TELECOM;
		} else if (op.matches("4600[169]")) {
			return NET_CHINA_UNICOM;
		}
		return 0;
	}

	private static NetworkInfo activeNetwork(Context context) {
		try {
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			return cm.getActiveNetworkInfo();
		} catch (Exception ex) {
			return null;
		}
	}
}
