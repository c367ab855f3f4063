/*
 * Starts a separate app, named by SECID_PKGNAME, to run login, logout, token, app-authorization
 * and auth-code commands. The visible path sends an explicit activity intent. The silent path
 * calls the app's content provider directly. Public entry points cache the caller's application
 * context in mContext. They pack their arguments into a Bundle, filling in blanks or defaults, and
 * pass it to launchSecID, which starts the activity for a result and returns 0 or an ERR_SECID_*
 * code. Visible results come back through the caller's onActivityResult under the REQUEST_CODE_*
 * values. Silent results come back through OnLibSecIDSDKCallback once the work has run on a
 * background thread.
 */
package com.garvira.sportal.sdk;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.garvira.PLog;
import com.garvira.comm.utils.SPIntentUtil;
import com.garvira.comm.utils.SPRunnable;
import com.garvira.comm.utils.SPStringUtil;
import com.garvira.comm.utils.SPSystemUtil;
import com.garvira.sportal.secid.SPSecIDClient;

import java.util.Locale;

public class LibSecIDSDKLite {
	/**
	 * Used both for the installation lookup and as the package of the explicit component that
	 * every visible request targets.
	 */
	public static final String SECID_PKGNAME = "com.garvira.secid";
	private static final String SECID_MAIN_ACTIVITY = "com.garvira.secid.activity.HomeActivity";

	/**
	 * Each command has its own request code, so a returned result can be matched to the call that
	 * caused it. All five values fit in the low 16 bits, which support-library fragments require
	 * of request codes.
	 */
	public static final int REQUEST_CODE_LOGIN = 0x8CB5;
	public static final int REQUEST_CODE_LOGOUT = 0x8CB6;
	public static final int REQUEST_CODE_AUTH_APP = 0x8CB7;
	public static final int REQUEST_CODE_GEN_TOKEN = 0x8CB8;
	public static final int REQUEST_CODE_GET_AUTHCODE = 0x8CB9;

	// 外发请求
	private static final String REQUEST_CMD_LOGIN = "login";
	private static final String REQUEST_CMD_LOGOUT = "logout";
	public static final String REQUEST_CMD_AUTH_APP = "authorize_app";
	public static final String REQUEST_CMD_GEN_TOKEN = "generate_token";
	public static final String REQUEST_CMD_GET_AUTHCODE = "get_authcode";

	// 外发请求访问接口
	public static final String KEY_SECID_ERRCODE = "secid_errcode";
	public static final String KEY_SECID_ERRMSG = "secid_errmsg";
	public static final String KEY_TOTP_TOKEN = "totp_token";
	public static final String KEY_TOTP_EXPIRES = "totp_expires";
	// 内部接口定义
	public static final String KEY_REQUEST_CMD = "secid_requset_cmd";
	/**
	 * launchSecID stores the request time as a long intent extra, while the silent paths store it
	 * as a decimal String.
	 */
	public static final String KEY_REQUEST_TIME = "secid_request_time";
	public static final String KEY_REQUEST_PKGNAME = "secid_requset_pkgname";
	public static final String KEY_SECID_APP_PKGNAME = "secid_app_pkgname";
	public static final String KEY_SECID_APP_SIGHASH = "secid_app_sighash";
	public static final String KEY_SECID_POPUP = "secid_popup";
	public static final String KEY_SECID_HOST = "secid_svr_host";
	public static final String KEY_SECID_PORT = "secid_svr_port";
	public static final String KEY_SECID_USERNAME = "secid_username";
	public static final String KEY_SECID_PASSWORD = "secid_password";
	public static final String KEY_SECID_TOTP_TOKEN = "totp_token";
	public static final String KEY_SECID_TOTP_EXPIRES = "totp_expires";
	public static final String KEY_SECID_VERIFY_CODE = "secid_verify_code";
	public static final String KEY_SECID_APP_QRCODE = "secid_app_qrcode";
	public static final String KEY_SECID_APP_UNAME = "secid_app_uname";
	public static final String KEY_SECID_APP_PASSW = "secid_app_passw";
	public static final String KEY_SECID_AUTHCODE = "secid_authcode";
	public static final String KEY_SECID_AUTHCODE_TTL = "secid_authcode_ttl";

	/**
	 * Launch failed means the app is installed but the intent or provider call could not reach it.
	 * Not installed means the package lookup failed. Unknown covers any other provider failure,
	 * including a null response.
	 */
	public static final int ERR_SECID_LAUNCH_FAILED = 0x0F000201;		// 360ID启动失败
	public static final int ERR_SECID_NOT_INSTALLED = 0x0F000202;		// 360ID未安装
	public static final int ERR_SECID_UNKOWN = 0x0F000203;				// 未知异常

	/**
	 * Application context saved by each public Activity or Fragment entry point;
	 * getLaunchAuthCodeImpl needs it for the signature lookup, so it must be set before that
	 * method runs.
	 */
	private static Context mContext = null;

	/**
	 * 实时检测是否安装 360ID
	 * @param context
	 * @return
	 */
	private static boolean secIDInstalled(Context context) {
		// Any installed package with this name counts; NameNotFoundException is the only failure
		// turned into false.
		try {
			context.getPackageManager().getPackageInfo(SECID_PKGNAME, PackageManager.GET_ACTIVITIES);
			return true;
		}catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * 实时检测360ID是否正在运行
	 * @param context
	 * @return
	 */
	private static boolean secIDRunning(Context context) {
		final String CONTENT_URI_360ID = "content://com.garvira.secid.provider";

		Uri uri = Uri.parse(CONTENT_URI_360ID);
		try {
			// 如果360ID未运行, 会抛出IllegalArgumentException异常
			context.getContentResolver().call(uri, "probe", null, null);

		}catch (IllegalArgumentException ex) {
			if (ex.getMessage().startsWith("Unknown URI content://"))
				return false;
		}
		return true;
	}

	private static int launchSecID(Object reqObj, String cmd, Bundle data, int requestCode) {
		boolean hasv4 = true;
		Activity activity = null;

		try {
			// Records whether reqObj is a support-library Fragment; if the check throws an
			// Exception it is treated as false.
			hasv4 = reqObj instanceof Fragment;
		} catch (Exception e) {
			hasv4 = false;
		}

		Context context = null;

		// Only an Activity, a platform Fragment or a support Fragment can start a request; any
		// other object returns ERR_SECID_LAUNCH_FAILED without launching anything.
		if (reqObj instanceof Activity) {
			activity = (Activity) reqObj;
			context = activity;
		} else if (reqObj instanceof android.app.Fragment) {
			activity = ((android.app.Fragment)reqObj).getActivity();
			context = activity;
		} else if (hasv4 && (reqObj instanceof Fragment)) {
			activity = ((Fragment)reqObj).getActivity();
			context = activity;
		} else {
			return ERR_SECID_LAUNCH_FAILED;
		}

		try {
			Intent intent = new Intent();

			intent.setComponent(new ComponentName(SECID_PKGNAME, SECID_MAIN_ACTIVITY));
			// Caller data goes in first so that the command, time and package name put below
			// replace any same-named keys in it.
			if (data != null) {
				intent.putExtras(data);
			}
			
			intent.putExtra(KEY_REQUEST_CMD, cmd);
			intent.putExtra(KEY_REQUEST_TIME, System.currentTimeMillis());
			intent.putExtra("package_name", activity.getPackageName());
			intent.putExtra(KEY_REQUEST_PKGNAME, activity.getPackageName());
			// A fragment starts the intent itself so that its own onActivityResult gets the
			// result; otherwise the host activity does.
			if (reqObj instanceof android.app.Fragment) {
				((android.app.Fragment)reqObj).startActivityForResult(intent, requestCode);
			} else if (hasv4 && (reqObj instanceof Fragment)) {
				((Fragment)reqObj).startActivityForResult(intent, requestCode);
			} else {
				activity.startActivityForResult(intent, requestCode);
			}

			// Reached only when startActivityForResult returned without throwing; 0 means
			// launched, not that the command succeeded.
			return 0;
		} catch (Exception ignored) {
		}

		// After any launch exception the install check picks the code: an installed app gives
		// launch failed, a missing one gives not installed.
		if (secIDInstalled(context)) {
			return ERR_SECID_LAUNCH_FAILED;
		}
		return ERR_SECID_NOT_INSTALLED;
	}

	private static void putBundleStr(Bundle bundle, String key, String val) {
		// Null becomes an empty string, so the receiving app always finds the key.
		bundle.putString(key, val != null ? val : "");
	}

	private static void putBundleInt(Bundle bundle, String key, int val, String defval) {
		// Non-positive values fall back to defval; for example, port 0 or -1 becomes "443" and
		// 8443 becomes "8443".
		bundle.putString(key, val > 0 ? String.valueOf(val) : defval);
	}

	private static String formatUserID(String svr_host, int svr_port, String username) {
		// Missing parts become empty and a non-positive port becomes 443; for example, username u,
		// host h and port 0 give u@h:443.
		return String.format(Locale.ENGLISH, "%s@%s:%d", username != null ? username : "", svr_host != null ? svr_host : "", svr_port > 0 ? svr_port : 443);
	}

	private static int generateTokenImpl(Object reqObj, String svr_host, int svr_port, String username) {
		Bundle data = new Bundle();
		putBundleStr(data, KEY_SECID_HOST, svr_host);
		putBundleInt(data, KEY_SECID_PORT, svr_port, "443");
		putBundleStr(data, KEY_SECID_USERNAME, username);

		// Runs with the host, port and username only; the token and its expiry come back in the
		// result intent.
		return launchSecID(reqObj, REQUEST_CMD_GEN_TOKEN, data, REQUEST_CODE_GEN_TOKEN);
	}

	private static int authorizeAppImpl(Object reqObj, String svr_host, int svr_port, String username, String qrcode, String app_uname, String app_passw) {
		Bundle data = new Bundle();
		putBundleStr(data, KEY_SECID_HOST, svr_host);
		putBundleInt(data, KEY_SECID_PORT, svr_port, "443");
		putBundleStr(data, KEY_SECID_USERNAME, username);
		putBundleStr(data, KEY_SECID_APP_QRCODE, qrcode);
		putBundleStr(data, KEY_SECID_APP_UNAME, app_uname);
		putBundleStr(data, KEY_SECID_APP_PASSW, app_passw);

		return launchSecID(reqObj, REQUEST_CMD_AUTH_APP, data, REQUEST_CODE_AUTH_APP);
	}

	private static int getLaunchAuthCodeImpl(Object reqObj, String svr_host, int svr_port, String username, String pkgname, boolean popup) {
		Bundle data = new Bundle();
		putBundleStr(data, KEY_SECID_HOST, svr_host);
		putBundleInt(data, KEY_SECID_PORT, svr_port, "443");
		putBundleStr(data, KEY_SECID_USERNAME, username);
		putBundleStr(data, KEY_SECID_APP_PKGNAME, pkgname);
		// Uses mContext, not reqObj, to read the signature of pkgname, and sends its MD5 hash
		// alongside the package name.
		putBundleStr(data, KEY_SECID_APP_SIGHASH, SPStringUtil.md5(SPSystemUtil.getSignature(mContext, pkgname)));
		// Sent as the string "1" or "0", not as a boolean extra.
		putBundleStr(data, KEY_SECID_POPUP, popup ? "1" : "0");

		return launchSecID(reqObj, REQUEST_CMD_GET_AUTHCODE, data, REQUEST_CODE_GET_AUTHCODE);
	}

	public static int login(Activity activity, String svr_host, int svr_port, String username, String password) {
		// Login and logout accept only an Activity, so their results always go to that activity's
		// onActivityResult.
		mContext = activity.getApplicationContext();
		Bundle data = new Bundle();
		putBundleStr(data, KEY_SECID_HOST, svr_host);
		putBundleInt(data, KEY_SECID_PORT, svr_port, "443");
		putBundleStr(data, KEY_SECID_USERNAME, username);
		putBundleStr(data, KEY_SECID_PASSWORD, password);
		// Always sent empty from here.
		putBundleStr(data, KEY_SECID_VERIFY_CODE, "");

		return launchSecID(activity, REQUEST_CMD_LOGIN, data, REQUEST_CODE_LOGIN);
	}

	public static int logout(Activity activity, String svr_host, int svr_port, String username) {
		mContext = activity.getApplicationContext();
		Bundle data = new Bundle();
		putBundleStr(data, KEY_SECID_HOST, svr_host);
		putBundleInt(data, KEY_SECID_PORT, svr_port, "443");
		putBundleStr(data, KEY_SECID_USERNAME, username);

		return launchSecID(activity, REQUEST_CMD_LOGOUT, data, REQUEST_CODE_LOGOUT);
	}

	public static int generateToken(Activity activity, String svr_host, int svr_port, String username) {
		mContext = activity.getApplicationContext();
		return generateTokenImpl(activity, svr_host, svr_port, username);
	}

	public static int generateToken(android.app.Fragment fragment, String svr_host, int svr_port, String username) {
		// The fragment must be attached, because its activity supplies the application context.
		mContext = fragment.getActivity().getApplicationContext();
		return generateTokenImpl(fragment, svr_host, svr_port, username);
	}

	public static int generateToken(Fragment fragment, String svr_host, int svr_port, String username) {
		mContext = fragment.getActivity().getApplicationContext();
		return generateTokenImpl(fragment, svr_host, svr_port, username);
	}

	public static int authorizeApp(android.app.Fragment fragment, String svr_host, int svr_port, String username, String qrcode, String app_uname, String app_passw) {
		mContext = fragment.getActivity().getApplicationContext();
		return authorizeAppImpl(fragment, svr_host, svr_port, username, qrcode, app_uname, app_passw);
	}

	public static int authorizeApp(Fragment fragment, String svr_host, int svr_port, String username, String qrcode, String app_uname, String app_passw) {
		mContext = fragment.getActivity().getApplicationContext();
		return authorizeAppImpl(fragment, svr_host, svr_port, username, qrcode, app_uname, app_passw);
	}

	public static int authorizeApp(Activity activity, String svr_host, int svr_port, String username, String qrcode, String app_uname, String app_passw) {
		mContext = activity.getApplicationContext();
		return authorizeAppImpl(activity, svr_host, svr_port, username, qrcode, app_uname, app_passw);
	}

	public static int getLaunchAuthCode(android.app.Fragment fragment, String svr_host, int svr_port, String username, String pkgname, boolean popup) {
		mContext = fragment.getActivity().getApplicationContext();
		return getLaunchAuthCodeImpl(fragment, svr_host, svr_port, username, pkgname, popup);
	}

	public static int getLaunchAuthCode(Fragment fragment, String svr_host, int svr_port, String username, String pkgname, boolean popup) {
		mContext = fragment.getActivity().getApplicationContext();
		return getLaunchAuthCodeImpl(fragment, svr_host, svr_port, username, pkgname, popup);
	}

	public static int getLaunchAuthCode(Activity activity, String svr_host, int svr_port, String username, String pkgname, boolean popup) {
		mContext = activity.getApplicationContext();
		return getLaunchAuthCodeImpl(activity, svr_host, svr_port, username, pkgname, popup);
	}

	/**
	 * openAPI回调接口
	 */
	public interface OnLibSecIDSDKCallback {
		/**
		 * openAPI回调
		 * @param errcode 错误码
		 * @param errmsg  错误消息
		 * @param rspdata 附加数据
		 */
		abstract void onLibSecIDSDKResponse(int errcode, String errmsg, Bundle rspdata);
	}

	/**
	 * Unlike silentInvoke, this takes context and username through SPStringUtil.opt and adds the
	 * caller's data last, so data can replace the standard keys. It also reports only the
	 * not-installed case itself and leaves every other result to SPSecIDClient.request.
	 */
	private static void silentInvokeMsg(final Context context, final String cmd, final String svr_host, final int svr_port, final String username, final Bundle data, final OnLibSecIDSDKCallback callback) {
		if (!secIDInstalled(context)) {
			if (callback != null) {
				callback.onLibSecIDSDKResponse(ERR_SECID_NOT_INSTALLED, "请安装并运行 360ID", null);
			}
		} else {
			if (!secIDRunning(context)) {
				// If the probe reports the app is not running, the app is started and this thread
				// blocks for 2000 before the request is sent.
				SPIntentUtil.loadApp(context, SECID_PKGNAME, SECID_MAIN_ACTIVITY, null);
				// 等待启动
				SPSystemUtil.sleepEx(2000);
			}
			final Bundle reqdata = new Bundle();
			reqdata.putString(LibSecIDSDKLite.KEY_SECID_HOST, SPStringUtil.opt(svr_host));
			// Only a negative port becomes "443"; 0 is sent as "0", unlike the launchSecID path
			// where 0 also becomes 443.
			reqdata.putString(LibSecIDSDKLite.KEY_SECID_PORT, svr_port < 0 ? "443" : String.valueOf(svr_port));
			reqdata.putString(LibSecIDSDKLite.KEY_SECID_USERNAME, SPStringUtil.opt(username));
			reqdata.putString(LibSecIDSDKLite.KEY_REQUEST_CMD, SPStringUtil.opt(cmd));
			reqdata.putString(LibSecIDSDKLite.KEY_REQUEST_TIME, String.valueOf(System.currentTimeMillis()));
			reqdata.putString(LibSecIDSDKLite.KEY_REQUEST_PKGNAME, context.getPackageName());
			if (data != null) {
				reqdata.putAll(data);
			}

			// The blocking client request is moved to a new thread when called on the main thread;
			// otherwise it runs on the calling thread.
			if (SPSystemUtil.isRunInMainThread()) {
				new Thread() {
					public void run() {
						SPSecIDClient.request(context, reqdata.getString(LibSecIDSDKLite.KEY_REQUEST_CMD), reqdata, callback);
					}
				}.start();
			} else {
				SPSecIDClient.request(context, reqdata.getString(LibSecIDSDKLite.KEY_REQUEST_CMD), reqdata, callback);
			}
		}
	}

	private static void silentInvoke(final Context context, final String cmd, final String svr_host, final int svr_port, final String username, final Bundle data, final OnLibSecIDSDKCallback callback) {
		// On the main thread the whole method, including the probe and the 2000 wait, is
		// re-entered on a new thread, so the rest below always runs off the main thread.
		if (SPSystemUtil.isRunInMainThread()) {
			new Thread() {
				public void run() {
					silentInvoke(context, cmd, svr_host, svr_port, username, data, callback);
				}
			}.start();
		} else {
			final SilentResult result = new SilentResult();
			if (!secIDInstalled(context)) {
				result.errcode = ERR_SECID_NOT_INSTALLED;
				result.errmsg = "请安装并运行 360ID";
			} else {
				if (!secIDRunning(context)) {
					SPIntentUtil.loadApp(context, SECID_PKGNAME, SECID_MAIN_ACTIVITY, null);
					// 等待启动
					SPSystemUtil.sleepEx(2000);
				}

				try {
					// Caller data is copied first and then overwritten by the standard keys, so it
					// cannot change host, port, username, command, time or package.
					Bundle reqdata = new Bundle();
					if (data != null) {
						reqdata.putAll(data);
					}
					reqdata.putString(KEY_SECID_HOST, SPStringUtil.opt(svr_host));
					reqdata.putString(KEY_SECID_PORT, svr_port < 0 ? "443" : String.valueOf(svr_port));
					reqdata.putString(KEY_SECID_USERNAME, username);
					reqdata.putString(KEY_REQUEST_CMD, cmd);
					reqdata.putString(KEY_REQUEST_TIME, String.valueOf(System.currentTimeMillis()));
					reqdata.putString(KEY_REQUEST_PKGNAME, context.getPackageName());

					final String CONTENT_URI_360ID = "content://com.garvira.secid.provider";

					ContentResolver resolver = context.getContentResolver();
					Uri uri = Uri.parse(CONTENT_URI_360ID);
					// The command string is the provider method name, and reqdata is passed as its
					// extras.
					result.rspdata = resolver.call(uri, cmd, null, reqdata);

					// A null response is turned into an exception so that it takes the
					// unknown-error branch.
					if (result.rspdata == null) {
						throw new Exception("不支持的请求");
					}

					result.errcode = result.rspdata.getInt(LibSecIDSDKLite.KEY_SECID_ERRCODE, 0);
					result.errmsg = result.rspdata.getString(LibSecIDSDKLite.KEY_SECID_ERRMSG, "");

				} catch (Exception e) {
					PLog.v(e);

					// The same Unknown URI message that secIDRunning checks maps to launch failed.
					// Everything else, including a null message from another exception type, maps
					// to unknown with the exception text.
					if (e instanceof IllegalArgumentException && e.getMessage().startsWith("Unknown URI content://")) {
						result.errcode = ERR_SECID_LAUNCH_FAILED;
						result.errmsg = "请先运行 360ID";
					} else {
						result.errcode = ERR_SECID_UNKOWN;
						result.errmsg = "未知错误[" + e.getLocalizedMessage() + "]";
					}
				}
			}

			// The result is wrapped in an SPRunnable and handed to SPIntentUtil.runOnMainThread
			// with 10. Without a callback the result is dropped.
			if (callback != null) {
				SPIntentUtil.runOnMainThread(new SPRunnable<SilentResult>(result) {
					@Override
					public void run() {
						callback.onLibSecIDSDKResponse(mUserObject.errcode, mUserObject.errmsg, mUserObject.rspdata);
					}
				}, 10);
			}
		}
	}

	/** 不打开360ID界面, 静默获取登录码 */
	public static void silentGetLaunchAuthCode(Context context, String svr_host, int svr_port, String username, String pkgname, OnLibSecIDSDKCallback callback) {
		// Uses the given context directly for the signature hash and does not set mContext.
		Bundle data = new Bundle();
		putBundleStr(data, KEY_SECID_APP_PKGNAME, pkgname);
		putBundleStr(data, KEY_SECID_APP_SIGHASH, SPStringUtil.md5(SPSystemUtil.getSignature(context, pkgname)));

		silentInvoke(context, REQUEST_CMD_GET_AUTHCODE, svr_host, svr_port, username, data, callback);
	}

	/**
	 * Holds the outcome of silentInvoke until the callback reads it as mUserObject. Its defaults
	 * mean a success response without error keys reports 0 and an empty message.
	 */
	private static class SilentResult {
		int errcode = 0;
		String errmsg = "";
		Bundle rspdata = null;
	}
}
