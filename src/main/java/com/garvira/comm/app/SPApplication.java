/*
 * Holds the process-wide application context and the selected OEM variant name, and pushes
 * OEM-specific settings to the native library. onCreate calls spInitApp, which stores the context,
 * registers the activity lifecycle handler and initializes SPLibBridge. setOEMName maps short
 * aliases to canonical names and sends a "sys_set_oem" command with a JSON parameter object.
 */
package com.garvira.comm.app;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;
import android.text.TextUtils;

import com.garvira.comm.utils.SPJSONUtil;
import com.garvira.comm.utils.SPStringUtil;
import com.garvira.sportal.jni.SPLibBridge;

import org.json.JSONObject;

public class SPApplication extends Application {
	public static final String OEM_NONE = "";
	public static final String OEM_SINA = "sina";
	public static final String OEM_MPOLICY_ZJ = "mpolicy.zj";
	public static final String OEM_BANKCOMM = "bankcomm";
    public static final String OEM_SINOPEC = "sinopec";
	private static String OEM_NAME = OEM_NONE;

	private static Context appContext = null;

	public static String oemName() {
		return OEM_NAME;
	}

	/*
	 * 设置订制版的名称，
	 * 然后设置专定的参数
	 */
	public static void setOEMName(String name) {
		// An empty name after SPStringUtil.opt leaves the current OEM and the native settings
		// unchanged.
		name = SPStringUtil.opt(name);
		if (name.length() > 0) {
            // "zsh_otp" must match exactly, while the other aliases ignore case. Any other name,
            // such as "sina", is stored as given and sends only the name key.
            if ("zsh_otp".equals(name)) {
                name = OEM_SINOPEC;
            } else if ("zjga".equalsIgnoreCase(name)) {
                name = OEM_MPOLICY_ZJ;
            } else if ("jtyh".equalsIgnoreCase(name)) {
                name = OEM_BANKCOMM;
            }
            
			OEM_NAME = name;
			JSONObject param = new JSONObject();
			SPJSONUtil.put(param, "name", OEM_NAME);
			// The branches test the already mapped name, so setOEMName("ZJGA") stores "mpolicy.zj"
			// and adds the three ssl and tun keys.
			if (isOEM_Sinopec()) {
				SPJSONUtil.put(param, "vpn_host_ttl", "-1");
			} else if (isOEM_MPolicyZJ()) {
				SPJSONUtil.put(param, "no_tun_filter", "1");
				SPJSONUtil.put(param, "ssl_smx_global", "1");
				SPJSONUtil.put(param, "ssl_smx_cipher", "ECC-SM4-SM3");
			} else if (isOEM_Bankcomm()) {
				SPJSONUtil.put(param, "dns_gateway", "1");
			}
			SPLibBridge.exeCmdEx("sys_set_oem", param);
		}
	}

	public static boolean isOEM_None() {
		// "main" counts as no variant, the same as an empty name.
		return TextUtils.isEmpty(OEM_NAME) || "main".equalsIgnoreCase(OEM_NAME);
	}
    public static boolean isOEM_MPolicyZJ() {
        return OEM_MPOLICY_ZJ.equalsIgnoreCase(OEM_NAME);
    }
    public static boolean isOEM_Sina() {
        return OEM_SINA.equalsIgnoreCase(OEM_NAME);
    }
    public static boolean isOEM_Bankcomm() {
        return OEM_BANKCOMM.equalsIgnoreCase(OEM_NAME);
    }
    public static boolean isOEM_Sinopec() {
        return OEM_SINOPEC.equalsIgnoreCase(OEM_NAME);
    }

	@Override
	public void onCreate() {
		super.onCreate();
		spInitApp(this);
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		try {
			// Failures are ignored, so startup continues even if MultiDex cannot install.
			MultiDex.install(this);
		} catch (Throwable e) {
		}
	}

	public static void spInitApp(Application app) {
		if (app != null) {
			appContext = app.getApplicationContext();
			// register application for system lifecycle
			SPAppLifecycleHandler.registerToApplication(app);
			SPLibBridge.initLibrary(app);
		}
	}

	/**
	 * Null until spInitApp or setAppContext has run.
	 */
	public static Context appContext() {
		return appContext;
	}

	public static void setAppContext(Context context) {
		if (context != null) {
			appContext = context.getApplicationContext();
		}
	}

	public static String getPkgName(Context context) {
		return context != null ? context.getPackageName() : "";
	}
}
