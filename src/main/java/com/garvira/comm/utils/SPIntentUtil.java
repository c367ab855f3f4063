/*
 * Helpers for posting work to the main thread, sending broadcasts inside this app, and opening an
 * activity of another app. Posted runnables go through one shared Handler on the main looper, so
 * removeMainCallbacks() can drop those that runOnMainThread() posted.
 */
package com.garvira.comm.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

public class SPIntentUtil {
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());

	private SPIntentUtil() {}

	public static void runOnMainThread(Runnable r, long delayMs) {
		// A negative delay is clamped to 0.
		mainHandler.postDelayed(r, Math.max(0, delayMs));
	}

	public static void removeMainCallbacks(Runnable r) {
		if (r != null) {
			mainHandler.removeCallbacks(r);
		}
	}

	/** Delivered to receivers of this app only. */
	public static void sendLocalBroadcast(Context context, String action, Bundle extras) {
		Intent intent = new Intent(action);
		if (extras != null) {
			intent.putExtras(extras);
		}
		LocalBroadcastManager.getInstance(context.getApplicationContext()).sendBroadcast(intent);
	}

	/** Starts the named activity of another app. */
	public static void loadApp(Context context, String pkgname, String activityClass, Bundle extras) {
		Intent intent = new Intent();
		intent.setComponent(new ComponentName(pkgname, activityClass));
		// NEW_TASK lets a context that is not an activity start the activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if (extras != null) {
			intent.putExtras(extras);
		}
		context.startActivity(intent);
	}
}
