/*
 * Keeps one process-wide handler that counts created and started activities to tell when the app
 * moves between foreground and background. Activity callbacks raise or lower the two counters.
 * Whenever the started count crosses between zero and nonzero, updateActivationState flips the
 * flag and notifies activate listeners, and every resume is forwarded to the resume listeners.
 * registerToApplication must run once the Application exists, and it resets the counters before
 * hooking both callback interfaces.
 */
package com.garvira.comm.app;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class SPAppLifecycleHandler implements
		Application.ActivityLifecycleCallbacks,
		ComponentCallbacks2 {

	/**
	 * True while at least one activity is between onStart and onStop.
	 */
	public static boolean isActivated() {
		return instance().mIsActivated;
	}

	public interface OnActivityResumeListener {
		public void onActivityResume(Activity activity);
	}

	public interface OnAppActivateListener {
		public void onAppEnterForeround(Activity activity);
		public void onAppEnterBackground(Context context);
	}

	public static void registerToApplication(Application app) {
		// Unregistering first resets all counters, and it keeps a repeated call from adding the
		// same handler to the application twice.
		unregisterToApplication(app);
		SPAppLifecycleHandler handler = SPAppLifecycleHandler.instance();
		handler.mContext = app.getApplicationContext();
		app.registerActivityLifecycleCallbacks(handler);
		app.registerComponentCallbacks(handler);
	}

	public static void unregisterToApplication(Application app) {
		SPAppLifecycleHandler handler = SPAppLifecycleHandler.instance();
		handler.mActives = 0;
		handler.mAlives = 0;
		handler.mIsAlive = false;
		handler.mIsActivated = false;
		app.unregisterActivityLifecycleCallbacks(handler);
		app.unregisterComponentCallbacks(handler);
	}

	public static void addActivateListener(OnAppActivateListener l) {
		SPAppLifecycleHandler handler = SPAppLifecycleHandler.instance();
		// Duplicates are ignored, so a listener is notified once per transition however often it
		// is added.
		if (!handler.mActivateListeners.contains(l)) {
			handler.mActivateListeners.add(l);
		}
	}

	public static void removeActivateListener(OnAppActivateListener l) {
		SPAppLifecycleHandler.instance().mActivateListeners.remove(l);
	}

	public static void addResumeListener(OnActivityResumeListener l) {
		SPAppLifecycleHandler handler = SPAppLifecycleHandler.instance();
		if (!handler.mResumeListeners.contains(l)) {
			handler.mResumeListeners.add(l);
		}
	}

	public static void removeResumeListener(OnActivityResumeListener l) {
		SPAppLifecycleHandler.instance().mResumeListeners.remove(l);
	}

	private static SPAppLifecycleHandler _instance;
	private static synchronized SPAppLifecycleHandler instance() {
		return _instance == null ? (_instance = new SPAppLifecycleHandler()) : _instance;
	}

	private Context mContext;
	private int mAlives = 0;
	private int mActives = 0;
	private boolean mFirstTime = true;
	private boolean mIsAlive = false;
	private boolean mIsActivated = false;
	private List<OnAppActivateListener> mActivateListeners = new ArrayList<OnAppActivateListener>();
	private List<OnActivityResumeListener> mResumeListeners = new ArrayList<OnActivityResumeListener>();

	private SPAppLifecycleHandler() {
	}

	private void updateAliveState(boolean isAlive, Activity activity) {
		if (mIsAlive != isAlive) {
			mIsAlive = isAlive;
		}
	}

	/**
	 * Listeners are notified only on a real change: foreground passes the activity that was
	 * started, and background passes the stored application context.
	 */
	private void updateActivationState(boolean isActivated, Activity activity) {
		if (mIsActivated != isActivated) {
			mIsActivated = isActivated;
			for (OnAppActivateListener l : mActivateListeners) {
				if (mIsActivated) {
					l.onAppEnterForeround(activity);
				} else {
					l.onAppEnterBackground(mContext);
				}
			}
		}
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle bundle) {
		mAlives++;
		updateAliveState(mAlives > 0, activity);
	}

	@Override
	public void onActivityStarted(Activity activity) {
		// Switching from activity A to B runs B's onStart before A's onStop, so the count goes 1,
		// 2, 1 and no background event fires; only the final stop to 0 reports background.
		mActives++;
		updateActivationState(mActives > 0, activity);
	}

	@Override
	public void onActivityResumed(Activity activity) {
		if (mFirstTime) {
			mFirstTime = false;
		}
		for (OnActivityResumeListener l : mResumeListeners) {
			l.onActivityResume(activity);
		}
	}

	@Override
	public void onActivityPaused(Activity activity) {
	}

	@Override
	public void onActivityStopped(Activity activity) {
		// Clamped at zero so that a stop without a matching start cannot drive the count negative,
		// for example for an activity started before the counters were reset.
		mActives = Math.max(0, mActives - 1);
		updateActivationState(mActives > 0, activity);
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity,
											Bundle bundle) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
		mAlives = Math.max(0, mAlives - 1);
		updateAliveState(mAlives > 0, activity);
	}

	@Override
	public void onConfigurationChanged(Configuration configuration) {
	}

	@Override
	public void onLowMemory() {
	}

	@Override
	public void onTrimMemory(int level) {
	}

	public void onPowerOff(Context context) {
	}
}
