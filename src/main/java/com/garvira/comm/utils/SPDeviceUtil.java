/*
 * Collects identity and environment details of the running Android device into a flat string map,
 * and answers smaller yes/no questions about it: emulator build, tablet screen, landscape
 * orientation and signs of root. getDeviceInfo calls getDeviceName, getIMEI, getDevID and isRooted
 * in turn. getDevID keeps its result in the "sportal_devinfo" shared preferences, so later calls
 * return the stored value instead of recomputing it. getDeviceName, getIMEI and the which probe
 * swallow their own failures and fall back to a default.
 */
package com.garvira.comm.utils;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.garvira.PLog;
import com.garvira.comm.app.SPApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

public class SPDeviceUtil {
	private SPDeviceUtil() {}

	/**
	 * A null context is replaced by the application context. Entries are put one at a time, so if
	 * a lookup throws, the exception is logged and the map comes back holding only the keys put
	 * before it; callers cannot assume every key is present.
	 */
	public static Map<String, String> getDeviceInfo(Context context) {
		HashMap<String, String> devinfos = new HashMap<String, String>();
	    try {
		    if ( context == null ) {
		    	context = SPApplication.appContext();
		    }
		    devinfos.put("os",           "Android");
		    devinfos.put("os_version",   Build.VERSION.RELEASE);
		    devinfos.put("model",        Build.MODEL );
		    devinfos.put("product",      Build.PRODUCT);
		    devinfos.put("name",         getDeviceName(context));
		    devinfos.put("wifi_address", SPNetUtil.getWifiMac(context));
		    devinfos.put("imei",         getIMEI(context));
		    devinfos.put("serial",       Build.SERIAL);
		    devinfos.put("manufacturer", Build.MANUFACTURER);
		    devinfos.put("devid",        getDevID(context));
		    devinfos.put("antivirus",    "1");
		    devinfos.put("rooted",       isRooted()?"1":"0");
		    devinfos.put("package_name", SPApplication.getPkgName(context));
	    } catch ( Exception ex ) {
	    	PLog.v(ex);
	    }
	    return devinfos;
	}
	
	/**
	 * 用户没有使用IMEI_Wifi地址前，也可以通过android_id取正式的devid
	 */
	private static String getDevID(Context context) {
		SharedPreferences sp = context.getSharedPreferences("sportal_devinfo", Context.MODE_PRIVATE);
		String devid = sp!=null?sp.getString("devid", ""):"";
		// The stored value is reused only when it is exactly 32 characters long; an empty or
		// differently sized value is rebuilt and overwrites the stored one.
		if ( TextUtils.isEmpty(devid) || devid.length() != 32 ) {
			String wifi = SPNetUtil.getWifiMac(context);
			String imei = getIMEI(context);
			// Android ID becomes the seed only when both IMEI and Wi-Fi MAC are unavailable;
			// otherwise MAC and IMEI are concatenated, so either one alone is enough.
			if ( TextUtils.isEmpty(imei) && SPNetUtil.isEmptyWifiMAC(wifi) ) {
				devid = android.provider.Settings.Secure.getString(
						context.getContentResolver(), 
						android.provider.Settings.Secure.ANDROID_ID);
			} else {
				devid = wifi + imei;
			}
			// The md5 result, not the raw seed, is what gets stored and returned, and commit
			// writes it synchronously before the method returns.
			devid = SPStringUtil.md5(devid);
			SharedPreferences.Editor spe = context.getSharedPreferences("sportal_devinfo", Context.MODE_PRIVATE).edit();
			spe.putString("devid", devid);
			spe.commit();
		}
		return devid;
	}
	
	/**
	 * Sources are tried in order: the Bluetooth adapter name, the "device_name" system setting,
	 * then brand and model joined by a space, e.g. brand "acme" and model "M1" give "acme M1". A
	 * device without Bluetooth gives a null adapter, and the resulting exception is swallowed so
	 * the next source is tried.
	 */
	public static String getDeviceName(Context context) {
		String devname = "";
		try {
		    BluetoothAdapter bta = BluetoothAdapter.getDefaultAdapter();
		    devname = SPStringUtil.opt(bta.getName());
		} catch ( Throwable e ) { }
		
		if ( SPStringUtil.opt(devname).length() < 1 ) {
			try {
				devname = android.provider.Settings.System.getString(
				            context.getContentResolver(), "device_name");
				devname = SPStringUtil.opt(devname);
			} catch ( Throwable e ) { }
		}
		
		devname = SPStringUtil.opt(devname);
		if ( devname.length() > 0 ) {
			return devname;
		}
		return Build.BRAND + " " + Build.MODEL;
	}

	public static String getIMEI(Context context) {
		String imei = "";
		try {
			TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			imei = SPStringUtil.opt(tm.getDeviceId()); 
		} catch (Exception e) {
		}
		return imei;
	}
	
	public static int getSdkVersion() {
		return Build.VERSION.SDK_INT;
	}

	/**
	 * PRODUCT equal to "sdk" or containing "_sdk" or "sdk_" counts, e.g. "x86_sdk" gives true; a
	 * null PRODUCT gives false.
	 */
	public static boolean isEmulator() {
		String product = Build.PRODUCT;
		boolean isEmulator = false;
		if (product != null) {
			isEmulator = product.equals("sdk") || product.contains("_sdk") || product.contains("sdk_");
		}
		return isEmulator;
	}
	
	public static boolean isTablet(Context context) {
	    return (context.getResources().getConfiguration().screenLayout
	            & Configuration.SCREENLAYOUT_SIZE_MASK) >=
	            Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
	
	public static boolean isLandscape(Context context) {
		return context.getResources().getConfiguration().orientation
	            == Configuration.ORIENTATION_LANDSCAPE;
	}
	
	/**
	 * The checks run left to right and stop at the first hit, so the which process is spawned only
	 * when neither file check finds su.
	 */
	public static boolean isRooted() {
		return hasSuperuserApk() 
				   || hasSuBinary() 
				   || whichFindsSu();
	}
	private static boolean hasTestKeys(){
		String buildTags = Build.TAGS;  
		return buildTags != null && buildTags.contains("test-keys");  
	}
	private static boolean hasSuperuserApk(){
		return new File("/system/app/Superuser.apk").exists();
	}
	private static boolean hasSuBinary(){
		String[] paths = new String[]{
			"/sbin/su",
			"/system/bin/su",
			"/system/xbin/su",
			"/data/local/xbin/su",
			"/data/local/bin/su",
			"/system/sd/xbin/su",
			"/system/bin/failsafe/su",
			"/data/local/su"
		}; 
		for (String path : paths) {  
			if (new File(path).exists()){
				return true;
			}
		}  
		return false;  
	}
	/**
	 * Any output line from "which su" counts as found; a missing which binary or any other failure
	 * gives false, and the process is destroyed in every case.
	 */
	private static boolean whichFindsSu(){
		
		Process process = null;
		try {
			process = Runtime.getRuntime().exec(new String[]{"/system/xbin/which", "su"});
			BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
			return in.readLine() != null;
		} catch ( Throwable t ) {
			return false;  
		} finally {
			if ( process != null ) {
				process.destroy();  
			}
		}
		
	}
	
}
