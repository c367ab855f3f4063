/*
 * Runs an app-lock gesture check around the app lifecycle. startVerify stores a user id and an
 * idle limit, registers GestureTrigger with the lifecycle handler, and may show a verify popup at
 * once. When the app goes to the background, onAppDeactive closes any popup and stamps the leave
 * time in SPGestureData. When the app returns, onAppActive shows a new verify popup if the absence
 * went past the limit. uid, expireMills and callback are static and shared by every path, so the
 * trigger only acts on what the latest startVerify set.
 */
package com.garvira.sportal.sdk.gesture;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.garvira.comm.app.SPAppLifecycleHandler;
import com.garvira.comm.utils.SPIntentUtil;
import com.garvira.comm.utils.SPRunnable;
import com.garvira.sportal.sdk.app.SPGestureActivity;

public class SPGestureControl {
	
	public static final int POINT_STATE_NORMAL = 0;
	public static final int POINT_STATE_SELECTED = 1;
	public static final int POINT_STATE_WRONG = 2;
	
	private static int uid = 0;
	/**
	 * Idle limit in milliseconds; 0 means the check is off.
	 */
	private static long expireMills = 0;
	private static SPGestureHolder.OnGestureListener callback = null;
	
	public static void configGesture(Context context)
	{
		try {
			Intent intent = new Intent(context, SPGestureActivity.class);
			context.startActivity(intent);
		}catch (Exception e){}
	}
	
	public static void startVerify(Activity activity, int uid, int overTime, boolean verify, SPGestureHolder.OnGestureListener listener){
		
		SPGestureControl.uid = uid;
		// overTime is in seconds, and the long multiplication cannot overflow; negatives clamp to
		// 0, and e.g. 60 gives 60000.
		expireMills = Math.max(0L, 1000L * overTime);
		callback = listener;
		if (expireMills > 0) {
			SPAppLifecycleHandler.addActivateListener(GestureTrigger.instance());
			if (uid > 0 && verify) {
				// Backdates the leave stamp by a full limit, so the timer counts as already
				// expired for replaceVerify's check.
				SPGestureData.setLastTime(System.currentTimeMillis() - expireMills);
				SPGestureHolder holder = SPGestureHolder.build(activity, true, listener);
				holder.popup(activity);
			}
			else if (listener != null){
				try {listener.OnGestureClose(true);}
				catch(Exception e){}
			}
		}
		else {
			// A limit of 0 disables the feature: the timer is reset, the trigger removed and the
			// stored gesture erased.
			SPGestureData.setLastTime(0);
			SPAppLifecycleHandler.removeActivateListener(GestureTrigger.instance());
			SPGestureData.setPassword(activity, null);
		}
	}
	
	public static void replaceVerify(Activity activity, boolean verify, SPGestureHolder.OnGestureListener listener){
		// Runs 100 ms later on the main thread; mUserObject is the activity passed in.
		SPIntentUtil.runOnMainThread(new SPRunnable<Activity>(activity){
			@Override
			public void run() {
				// Verifies if asked, or if the time since the leave stamp has passed the limit.
				boolean _verify = verify || (uid > 0 && expireMills > 0 && SPGestureData.getLastTime() > 0 && System.currentTimeMillis() - SPGestureData.getLastTime() > expireMills);
				SPGestureHolder.replacePopup(mUserObject, _verify, listener);
			}
			
		}, 100);
	}
	
	public static void closePopup() {
		
		SPIntentUtil.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				SPGestureHolder.clearPopup();
			}
			
		}, 0);
	}
	
	/**
	 * Only zeroes the fields; the trigger stays registered, but each check on uid and expireMills
	 * now fails.
	 */
	public static void stopVerify(){

		uid = 0;
		expireMills = 0;
	}
	
	public static boolean isEnabled() {
		return (uid > 0 && expireMills > 0) ? true : false;
	}
	
	public static long getExpireMills() {
		return expireMills;
	}
	
	public static void clearData(Context context) {
		SPGestureData.setLastTime(0);
		SPGestureData.setPassword(context, null);
	}
	
	private static void onAppActive(final Activity activity, final SPGestureHolder.OnGestureListener listener) {
		Intent intent = activity.getIntent();
		// One-shot opt-out: the flag is cleared, so only this return to the foreground skips the
		// check.
		if (intent != null && intent.getBooleanExtra("sp_gesture_disable", false)) {
			intent.putExtra("sp_gesture_disable", false);
			return;
		}
		// E.g. with a 60000 ms limit, leaving at T and returning at T+90 s gives 90000 > 60000 and
		// shows the popup; returning at T+30 s falls to the reset below.
		if (uid > 0 && expireMills > 0 && SPGestureData.getLastTime() > 0 && System.currentTimeMillis() - SPGestureData.getLastTime() > expireMills){
			SPIntentUtil.runOnMainThread(new SPRunnable<Activity>(activity){
				@Override
				public void run() {
					SPGestureHolder holder = SPGestureHolder.build(mUserObject, true, listener);
					holder.popup(mUserObject);
				}
				
			}, 100);
		} else {
			// Back within the time, so the next absence is timed from its own start.
			SPGestureData.setLastTime(0);
		}
	}
	
	private static void onAppDeactive(Context context) {
		
		SPGestureHolder.clearPopup();
		// Only the first leave is stamped; a non-zero stamp, such as the backdated one from
		// startVerify, is kept.
		if (SPGestureData.getLastTime() == 0) {
			SPGestureData.setLastTime((uid > 0 && expireMills > 0) ? System.currentTimeMillis() : 0);
		}
	}
	
	public static class GestureTrigger implements SPAppLifecycleHandler.OnAppActivateListener {

	    private GestureTrigger(){}

	    private static GestureTrigger _instance = null;
	    /**
	     * One shared instance, so the add and remove calls in startVerify act on the same
	     * listener.
	     */
	    private static synchronized GestureTrigger instance() {
	        if (_instance == null) {
	            _instance = new GestureTrigger();
	        }
	        return _instance;
	    }

		@Override
		public void onAppEnterForeround(Activity activity) {
			// Passes whatever listener the latest startVerify stored.
			onAppActive(activity, callback);
		}

		@Override
		public void onAppEnterBackground(Context context) {
			onAppDeactive(context);
		}
		
	}
}
