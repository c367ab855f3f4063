/*
 * Keeps the gesture in private shared preferences as a double MD5 hash, and holds the app's leave
 * time in a static field. The leave time is not persisted, so it starts at 0 in each process.
 */
package com.garvira.sportal.sdk.gesture;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.garvira.comm.utils.SPStringUtil;

public class SPGestureData {
	
	private static final String DATA_NAME = "sportal_gesture";
	private static final String KEY_PASSW = "password";
	
	private static long lasttime = 0;
	
	public static boolean hasPassword(Context context){
		
		SharedPreferences sp = context.getSharedPreferences(DATA_NAME, Context.MODE_PRIVATE); 
		// The value is trimmed, so a stored value of only blanks counts as no password.
		String password = sp.getString(KEY_PASSW, "").trim();
		
		return password.length() > 0;
	}
	
	public static boolean validatePassword(Context context, String passw){
		
		if (!TextUtils.isEmpty(passw)) {
			
			// Hashed the same way as in setPassword so the two hashes can be compared directly.
			passw = SPStringUtil.md5(SPStringUtil.md5(passw));

			SharedPreferences sp = context.getSharedPreferences(DATA_NAME, Context.MODE_PRIVATE); 
			String password = sp.getString(KEY_PASSW, "");
			
			return passw.equals(password);
		}
		
		return false;
	}
	
	public static void setPassword(Context context, String passw){
		
		SharedPreferences.Editor sp = context.getSharedPreferences(DATA_NAME, Context.MODE_PRIVATE).edit(); 
		if (!TextUtils.isEmpty(passw)) {
			sp.putString(KEY_PASSW, SPStringUtil.md5(SPStringUtil.md5(passw)));
		}
		else {
			// Null or empty removes the entry, which makes hasPassword return false.
			sp.remove(KEY_PASSW);
		}
		sp.apply();
	}
	
	public static void setLastTime(long time) {
		lasttime = time;
	}
	
	public static long getLastTime() {
		return lasttime;
	}
}
