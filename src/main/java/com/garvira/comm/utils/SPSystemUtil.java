/*
 * Static helpers that query the running process and device. They cover thread identity, sleeping
 * and interrupting without checked exceptions, and system properties read through a getprop child
 * process. They also check permissions, find the front task and the current process name, and read
 * package details from PackageManager. Killing tries several routes in turn, each wrapped on its
 * own so one failure does not stop the next. The signature helpers join each signing certificate's
 * char string: getActiveAdmins hashes that per device-admin package, and isLegendsecSignature
 * compares it to a fixed string. Many methods swallow exceptions and return a default such as 0,
 * an empty string, null or an empty list.
 */
package com.garvira.comm.utils;

import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Looper;
import android.text.TextUtils;

import com.garvira.PLog;
import com.garvira.comm.app.SPApplication;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import javax.security.auth.x500.X500Principal;

import org.json.JSONArray;
import org.json.JSONObject;

public class SPSystemUtil
{
    //================================================
    //	系统相关
    //================================================
    /** 是否在主线程中运行 */
    public static boolean isRunInMainThread()
    {
        // True only when the calling thread is the one the main Looper runs on. Comparing thread
        // ids means the caller needs no Looper of its own.
        if( Thread.currentThread().getId() == Looper.getMainLooper().getThread().getId() ) {
            return true;
        }
        return false;
    }
    
    /** 安全睡眠 */
    public static void sleepEx(long millis)
    {
        // An InterruptedException is swallowed here, so an interrupted sleep returns early with
        // the thread's interrupt flag left cleared.
        try {
            Thread.sleep(millis);
        } catch(Exception ex) { }
    }
    
    /**
     * Same as above, with an extra nanosecond part. Thread.sleep rejects nanos outside 0..999999,
     * and that IllegalArgumentException is swallowed as well, so the call then returns at once.
     */
    public static void sleepEx(long millis, int nanos)
    {
        try {
            Thread.sleep(millis, nanos);
        } catch(Exception ex) { }
    }
    
    /** 停止指定线程 */
    public static void stopAndWaitThread(Thread thread, long millis)
    {
        // Interrupting first wakes a thread blocked in sleep, wait or join; join then waits at
        // most millis, and join(0) waits with no limit. A null thread throws NullPointerException,
        // which is swallowed. The thread may still be alive when this returns.
        try {
            thread.interrupt();
            thread.join(millis);
        } catch (Exception ex) { }
    }
    
    /** 获取 Android 系统属性 */
    public static String getProperty(String key)
    {
        Process process = null;
        String value = "";
        try {
            // Only the first line of the command's output is kept. If exec fails the value stays
            // empty; if the output has no line at all, readLine gives null and null is returned.
            process = Runtime.getRuntime().exec("getprop " + key);
            BufferedReader buffer = new BufferedReader(new InputStreamReader(process.getInputStream()));
            value = buffer.readLine();
        } catch (Exception ex) { }
        // The child process is destroyed whether reading succeeded or not.
        if( process != null ) {
            process.destroy();
        }
        return value;
    }
    
    //================================================
    //	Android权限相关
    //================================================
    /** 是否具有单权限 */
    public static boolean hasPermission(Context context, String permission)
    {
        // checkCallingOrSelfPermission checks the IPC caller while a binder call is being handled,
        // and this app itself otherwise.
        int res = context.checkCallingOrSelfPermission(permission);
        if( res == PackageManager.PERMISSION_GRANTED ) {
            return true;
        }
        return false;
    }
    
    /** 是否具有多权限 */
    public static boolean hasPermissions(Context context, String... permissions)
    {
        // Every permission must be granted, and the loop keeps checking after the first miss. With
        // no permissions passed the result is true.
        boolean hasAllPermissions = true;
        for( String permission : permissions ) {
            if( !hasPermission(context, permission) )
                hasAllPermissions = false;
        }
        return hasAllPermissions;
    }
    
    /** 程序是否在后台运行 */
    public static boolean isApplicationBroughtToBackground(final Context context)
    {
        // Looks only at the most recent task. The app counts as in the background when that task's
        // top activity belongs to another package; an empty task list gives false.
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if( !tasks.isEmpty() ) {
            ComponentName topActivity = tasks.get(0).topActivity;
            if( !topActivity.getPackageName().equals(SPApplication.getPkgName(context)) ) {
                return true;
            }
        }
        return false;
    }
    
    /** 获取当前Android程序运行的进程名称 */
    public static String getProcessName(Context context)
    {
        String currentProcName = "";
        try {
            // This process's pid is matched against the running app processes. If none matches, or
            // the lookup throws (for example because the list is null), the empty string is
            // returned.
            int pid = android.os.Process.myPid();
            ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            for( ActivityManager.RunningAppProcessInfo processInfo : manager.getRunningAppProcesses() ) {
                if( processInfo.pid == pid ) {
                    currentProcName = processInfo.processName;
                    break;
                }
            }
        } catch (Exception ex) { }
        return currentProcName;
    }
    
    /** 杀死一个进程或一个程序 */
    public static void killProcess(Context context, int pid, String pkgname)
    {
        // Each kill route has its own try block, so one failing does not skip the rest. pid and
        // pkgname are handled independently, and either is left out with a pid of 0 or less, or an
        // empty name.
        if( pid > 0 ) {
            try {
                android.os.Process.killProcess(pid);
            } catch (Throwable ignore) { }
            try {
                // The exec result is not waited on, so this returns before the command has run or
                // failed.
                Runtime.getRuntime().exec("su adb shell kill -9 " + pid);
            } catch (Throwable ignore) { }
        }

        if( !TextUtils.isEmpty(pkgname) ) {
            try {
                ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                // killBackgroundProcesses only ends processes that are not in the foreground, and
                // it needs the KILL_BACKGROUND_PROCESSES permission.
                manager.killBackgroundProcesses(pkgname);
            } catch (Throwable ignore) { }
            try {
                Runtime.getRuntime().exec("su adb shell killall " + pkgname);
            } catch (Throwable ignore) { }
            try {
                // Opens a su shell and writes commands to its standard input. Closing the stream
                // ends that input so the shell can exit, and waitFor blocks until it does.
                Process su = Runtime.getRuntime().exec("su");
                DataOutputStream os = new DataOutputStream(su.getOutputStream());
                os.writeBytes("adb shell\n");
                os.flush();
                os.writeBytes("am force-stop " + pkgname + "\n");
                os.flush();
                os.close();
                su.waitFor();
            } catch (Throwable ignore) { }
        }
    }
    
    /** 获取当前程序打包时间 - 通过 classes.dex 文件 */
    public static long getAppPackTime(Context context)
    {
        long time = 0;
        try {
            PackageManager pkgmgr = context.getPackageManager();
            // sourceDir is the path of the installed base APK. A lookup failure is logged and
            // leaves the time at 0.
            ApplicationInfo appi = pkgmgr.getApplicationInfo(SPApplication.getPkgName(context), 0);
            time = SPSystemUtil.getAppPackTimeOfApkFile(appi.sourceDir);
        } catch (Exception ex) {
            PLog.v(ex);
        }
        return time;
    }
    
    /** 获取指定应用的打包时间 - 通过 classes.dex 文件 */
    public static long getAppPackTimeOfApkFile(String apkfile)
    {
        long time = 0;
        ZipFile zfile = null;
        try {
            zfile = new ZipFile(apkfile);
            // A missing classes.dex makes getEntry return null; the NullPointerException that
            // follows is logged and leaves time at 0.
            time = zfile.getEntry("classes.dex").getTime();
            // Drops the milliseconds, so the value is whole seconds: 1234567 becomes 1234000.
            time = time - (time % 1000);
        } catch (Exception ex) {
            PLog.v(ex);
        } finally {
            // The zip is closed on every path, including after an exception.
            try {
                if( zfile != null ) zfile.close();
            } catch (Exception ex) { }
        }
        return time;
    }
    
    /** 获取所有的设备管理器信息 */
    public static JSONArray getActiveAdmins(Context context)
    {
        // getSignature returns null for a package it cannot read, and that null is passed to
        // SPStringUtil.md5 as it is. An exception partway through keeps the objects already added.
        JSONArray jsonArray = new JSONArray();
        try {
            List<String> pkgnames = getActiveAdminPkgnames(context);
            for( String pkgname : pkgnames ) {
                JSONObject js = new JSONObject();
                String sign = getSignature(context, pkgname);
                SPJSONUtil.put(js, "pkgname", pkgname);
                SPJSONUtil.put(js, "sign_hash", SPStringUtil.md5(sign));
                jsonArray.put(js);
            }
        } catch (Exception ex) {
            PLog.v(ex);
        }
        return jsonArray;
    }
    
    /** 获取所有的设备管理器信息 - 包名 */
    public static List<String> getActiveAdminPkgnames(Context context)
    {
        List<String> pkgnames = new ArrayList<String>();
        try {
            DevicePolicyManager dpm = (DevicePolicyManager)context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            // getActiveAdmins returns null when no admin is active, hence the check. A package
            // with several admin components is added once per component.
            List<ComponentName> cnames = dpm.getActiveAdmins();
            if( cnames != null ) {
                for( ComponentName cname : cnames ) {
                    pkgnames.add(cname.getPackageName());
                }
            }
        } catch (Exception ex) {
            PLog.v(ex);
        }
        return pkgnames;
    }
    
    /** 获取指定应用程序的签名 */
    public static String getSignature(Context context, String pkgname)
    {
        String sign = null;
        try {
            PackageManager pkgmgr = context.getPackageManager();
            // GET_SIGNATURES fills signatures with the signing certificates. Their char strings
            // are joined without separators, in array order; an unknown package gives null.
            PackageInfo pi = pkgmgr.getPackageInfo(pkgname, PackageManager.GET_SIGNATURES);
            StringBuilder builder = new StringBuilder();
            for (Signature signature : pi.signatures) {
                builder.append(signature.toCharsString());
            }
            sign = builder.toString();
        } catch (Exception ex) { }
        return sign;
    }
    
    /** 本程序是否为指定的发布签名 */
    public static boolean isLegendsecSignature(Context context)
    {
        boolean islegend = false;
        String legendsec = "308203833082026ba003020102020437b4c4ba300d06092a864886f70d01010b05003072310c300a06035504061303303836310e300c060355040813056368696e613110300e060355040713076368656e67647531123010060355040a13096c6567656e6473656331163014060355040b130d6c6567656e64736563206e6574311430120603550403130b66796e6167206368656e67301e170d3134303630363038343033365a170d3234303630333038343033365a3072310c300a06035504061303303836310e300c060355040813056368696e613110300e060355040713076368656e67647531123010060355040a13096c6567656e6473656331163014060355040b130d6c6567656e64736563206e6574311430120603550403130b66796e6167206368656e6730820122300d06092a864886f70d01010105000382010f003082010a02820101008425b63df87ea2ea6948c3f16c4bd8b19ac3ead1195e6784e1fdc3814a4cba1b2108c5ecb15b556259ef4f02c0130c04a65eb66b12ab6f614882aad2c2635e7b9ce65d25aacde2497f1b4ef0ba725297720f2ac1a68cf1af4dd336fc69aa2c675e68e30fee1c0aff77bd8e69c47be41d6d43ea05372536cbd1d6f600c36b5839e3d4ac68d23fe8a995fb566ecf5a6e02418d3ae9c210f4c884f87e66301f305bb38a76d650ca8382056d39af1744bced46cbca3fc6c171f2bea3ad272e382831be2db3fd287d2a9ced56e2971642d4365a8a45de2ef3a860fbce8ed03a77bfbe3c2dbad266ec03d1fe00c180e1a060cd2580588125a8559ba45a75fc5d01557f0203010001a321301f301d0603551d0e04160414964e5cd8f76413f4a9e4648a14bd831e1df9819d300d06092a864886f70d01010b050003820101006cf8263135cd4bc15d9a2c804d7b3af0cb00addf51450ee979f25d79cee75b806cde5642d9da73543fbbdfbb13ab92bd4e10a1724c5539098a16c1ff92836ced103b7de3946703b2b8c7c5341f0d3bf4c3aea45337f312035b716bc4c5fedb59facc9e57d2704bbac13de0a0d132c4cf73ee8cc8bb783eb1d903c3a09759683947d3b5fd1715e56d3fe6c001856b53e5e246f7546020edd4a3b4ee983251d35d55ad0c374c5a8c5099af53262c4e5a5d4e9199515c3c552e800e55227fe72c220978dedb236978daa910a2b83237a4073d81b2adb1c5742cfb1b9710b8f24ee77e291d0ca977e8522f689dbadc54f3c90c218597e66f5377c15f0cf77eafe8b4";
        String sign = SPSystemUtil.getSignature(context, context.getPackageName());
        // The comparison ignores case. A null signature, from an unreadable package, makes
        // equalsIgnoreCase return false.
        if( legendsec.equalsIgnoreCase(sign) ) {
            islegend = true;
        }
        return islegend;
    }
    
    /** 本程序是否为 Debug 签名 */
    public static boolean isDebugSignature(Context context)
    {
        boolean isdebug = false;
        try {
            PackageManager pkgmgr = context.getPackageManager();
            PackageInfo pinfo =  pkgmgr.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            // Each signature is parsed as an X.509 certificate, and its subject is compared with
            // the name the Android SDK gives its generated debug key. The first match ends the
            // loop; any parse or lookup failure is logged and gives false.
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            X500Principal debugDN = new X500Principal("CN=Android Debug,O=Android,C=US");
            for( Signature sig : pinfo.signatures ) {
                ByteArrayInputStream stream = new ByteArrayInputStream(sig.toByteArray());      
                X509Certificate cert = (X509Certificate)cf.generateCertificate(stream);      
                isdebug = cert.getSubjectX500Principal().equals(debugDN);
                if (isdebug) {
                    break;
                }
            }
        } catch (Exception ex) {
            PLog.v(ex);
        }
        return isdebug;
    }
    
    /** 遍历所有已安装的应用程序 */
    public static void getInstalledApps(Context context)
    {
        PackageManager pm = context.getPackageManager();
        // GET_META_DATA asks PackageManager to fill each ApplicationInfo's metaData bundle.
        List<ApplicationInfo> appInfos = pm.getInstalledApplications(PackageManager.GET_META_DATA);
        for( ApplicationInfo packageInfo:appInfos ) {
        }
    }
}
