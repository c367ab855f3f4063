/*
 * Bridges Java and the native library "secure_portal". The static initializer loads the library
 * when the class is first initialized, so it runs before any native method can be called.
 * jniGetValue answers lookups of device and storage values by name. jniNotifyCallback forwards
 * topic/content pairs to the app as local broadcasts on ACTION_SESSION_NOTIFY.
 */
package com.garvira.sportal.jni;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;

import com.garvira.PLog;
import com.garvira.comm.app.SPApplication;
import com.garvira.comm.utils.SPFileUtil;
import com.garvira.comm.utils.SPIntentUtil;
import com.garvira.comm.utils.SPStringUtil;

public class LibSecurePortal {
    public static final String ACTION_SESSION_NOTIFY = "com.garvira.sdk.session.notification";
    
    static {
        // If loading fails, the error is only printed, and later calls to the native methods would
        // throw UnsatisfiedLinkError.
        loadLib();
    }
    
    private static boolean vspaceHooked = false;
    private static boolean tunnelHooked = false;
    
    
    public static native int nativeExeCmd(String cmd, String param, byte[] rspbytes, int rspsize);
    public static native int nativeGetPort(int opnum, String serverName, int portNum);
    public static native void nativeVSpaceControl(String instanceName, String paramValue);
    public static native int nativeTunnelHook(int opnum);
    
    
    
    /**
     * Unknown names yield "", and so does any exception in a branch (for example a null WiFi
     * manager), because the catch resets ret.
     */
    public static String jniGetValue(Context context, String name) {
        String ret = "";
        try {
            if (name.equals("packagename")) {
                ret = SPApplication.getPkgName(context);
            } else if (name.equals("android_id")) {
                ret = Settings.Secure.getString(context.getContentResolver(),
                        Settings.Secure.ANDROID_ID);
            } else if (name.equals("wifi_mac")) {
                WifiManager wimanager = (WifiManager) context.getSystemService(
                        Context.WIFI_SERVICE);
                String macAddress = wimanager.getConnectionInfo().getMacAddress();
                // Separators are rewritten so that "a1:b2:c3" becomes "a1-b2-c3".
                macAddress = macAddress.replace(':', '-');
                ret = macAddress;
            } else if (name.equals("private_dir")) {
                // This returns directly rather than through ret; the catch still covers it.
                return context.getFilesDir().getAbsolutePath();
            } else if (name.equals("sdcard")) {
                String state = Environment.getExternalStorageState();
                // A read-only mount still yields the path; any other state leaves ret as "".
                if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
                    ret = Environment.getExternalStorageDirectory().getAbsolutePath();
                }
            } else if (name.equals("extsdcard")) {
                String extsdcard = SPFileUtil.getExtSdCardPath(context);
                ret = SPStringUtil.opt(extsdcard);
            }
        } catch (Exception ee) {
            ret = "";
        }
        
        return ret;
    }

    public static void jniNotifyCallback(String topic, String content) {
        PLog.v("LibSecurePortal.jniNotifyCallback topic=%s, content=%s", topic, content);
        // The do/while(false) lets break skip the broadcast when no application context exists
        // yet.
        do {
            Context context = SPApplication.appContext();
            if(context == null) {
                break;
            }
            
            Bundle extras = new Bundle();
            extras.putString("topic", topic);
            extras.putString("content", content);
            SPIntentUtil.sendLocalBroadcast(context, ACTION_SESSION_NOTIFY, extras);
        } while (false);
        
    }
    
    
    
    public static void systemLoadLibrary(String libname) {
        // Every Throwable is swallowed, so a caller cannot tell whether the library loaded.
        try {
            System.loadLibrary(libname);
        } catch (Throwable e) {

        }
    }
    
    /**
     * Being synchronized on the class serializes concurrent load attempts.
     */
    private synchronized static void loadLib() {
        try {
            System.loadLibrary("secure_portal");
        } catch(Throwable ex) {
            ex.printStackTrace();
        }
    }


}
