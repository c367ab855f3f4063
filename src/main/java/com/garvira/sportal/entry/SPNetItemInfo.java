package com.garvira.sportal.entry;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageManager;

import com.garvira.comm.utils.SPFileUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A network connection of the device with the app that owns it. */
public class SPNetItemInfo {
	public int uid;
	public int pid;
	public String pkgname = "";

	/**
	 * The TCP connections (and UDP sockets when withUdp) of the device's apps, from /proc/net; a
	 * connection whose owner is no installed app is left out.
	 */
	public static List<SPNetItemInfo> loadNetConnList(Context context, boolean withUdp) {
		List<SPNetItemInfo> list = new ArrayList<SPNetItemInfo>();
		PackageManager pm = context.getPackageManager();
		Map<Integer, Integer> pids = new HashMap<Integer, Integer>();
		try {
			ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			for (ActivityManager.RunningAppProcessInfo p : am.getRunningAppProcesses()) {
				pids.put(p.uid, p.pid);
			}
		} catch (Exception ex) { }
		String[] tables = withUdp ? new String[]{"tcp", "tcp6", "udp", "udp6"} : new String[]{"tcp", "tcp6"};
		for (String table : tables) {
			String[] lines = new String(SPFileUtil.readFile("/proc/net/" + table)).split("\n");
			for (int i = 1; i < lines.length; i++) {
				String[] cols = lines[i].trim().split("\\s+");
				if (cols.length < 8) {
					continue;
				}
				SPNetItemInfo item = new SPNetItemInfo();
				try {
					item.uid = Integer.parseInt(cols[7]);
				} catch (NumberFormatException ex) {
					continue;
				}
				String[] pkgs = pm.getPackagesForUid(item.uid);
				if (pkgs == null || pkgs.length == 0) {
					continue;
				}
				item.pkgname = pkgs[0];
				item.pid = pids.containsKey(item.uid) ? pids.get(item.uid) : 0;
				list.add(item);
			}
		}
		return list;
	}
}
