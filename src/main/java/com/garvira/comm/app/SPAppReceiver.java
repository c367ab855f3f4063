/*
 * Delivers package install, replace and removal broadcasts to static listeners as a bit flag plus
 * a bare package name. startRecv registers one receiver on the application context, and stopRecv
 * unregisters it and drops all listeners, so listeners must be added again after a restart. Each
 * listener's getAction mask selects which of the three events it receives.
 */
package com.garvira.comm.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.garvira.PLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SPAppReceiver extends BroadcastReceiver {
	/**
	 * The values are distinct bits so a listener can combine them, e.g. ACTION_APP_ADDED |
	 * ACTION_APP_REMOVED = 0x05.
	 */
	public static final int ACTION_APP_ADDED = 0x01;
	public static final int ACTION_APP_REPLACED = 0x02;
	public static final int ACTION_APP_REMOVED = 0x04;

	private static List<OnAppChangedListener> listeners = Collections.synchronizedList(new ArrayList<OnAppChangedListener>());
	public static void addListener(OnAppChangedListener l) {
		if (!listeners.contains(l)) {
			listeners.add(l);
		}
	}
	public static void removeListener(OnAppChangedListener l) {
		listeners.remove(l);
	}
	public static void clearListener() {
		listeners.clear();
	}

	private static SPAppReceiver instance = null;
	public static synchronized void startRecv(Context context) {
		if (instance == null) {
			context = context.getApplicationContext();
			try {
				instance = new SPAppReceiver();
				IntentFilter filter = new IntentFilter();
				filter.addAction(Intent.ACTION_PACKAGE_ADDED);
				filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
				filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
				// Package broadcasts carry a package: URI, so without this data scheme the filter
				// would match none of them.
				filter.addDataScheme("package");
				context.registerReceiver(instance, filter);
			} catch (Exception ex) {
				PLog.v(ex);
				// Not registered, so a later call tries again.
				instance = null;
			}
		}
	}

	public static synchronized void stopRecv(Context context) {
		if (instance != null) {
			context = context.getApplicationContext();
			try {
				context.unregisterReceiver(instance);
			} catch (Exception ex) {
				PLog.v(ex);
			}
			instance = null;
			listeners.clear();
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		int action = 0;
		if (Intent.ACTION_PACKAGE_ADDED.equals(intent.getAction())) {
			action = ACTION_APP_ADDED;
		} else if(Intent.ACTION_PACKAGE_REPLACED.equals(intent.getAction())) {
			action = ACTION_APP_REPLACED;
		} else if (Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction())) {
			action = ACTION_APP_REMOVED;
		}

		String pkgname = intent.getDataString();
		if ((action > 0) && (pkgname != null)) {
			// The data string has the form package:name, and everything after the first colon is
			// kept, so "package:a.b.c" yields "a.b.c".
			int pos = pkgname.indexOf(":");
			if (pos != -1) {
				pkgname = pkgname.substring(pos + 1);
			}
			// A copy, so listeners added or removed meanwhile do not break the loop.
			for (OnAppChangedListener l : listeners.toArray(new OnAppChangedListener[0])) {
				try {
					// A listener with mask 0x05 gets added (0x01) and removed (0x04) but is
					// skipped for replaced, since 0x02 & 0x05 is 0.
					if ((l.getAction() & action) > 0) {
						l.onAppChanged(action, pkgname);
					}
				} catch (Exception ex) {
					PLog.v(ex);
				}
			}
		}
	}


	public interface OnAppChangedListener {
		public int getAction();
		public void onAppChanged(int action, String pkgname);
	}
}
