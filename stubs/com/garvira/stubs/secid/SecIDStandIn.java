/*
 * Stand-in for the 360ID companion app (package com.garvira.secid), another program that these
 * machines lack. install() puts its package, HomeActivity and provider into the Robolectric host.
 * The provider answers get_authcode with a code for the package and signature hash it is given, and
 * probe; HomeActivity answers login, logout, generate_token, authorize_app and get_authcode. login
 * keeps the account that generate_token serves when it is given no username, until logout.
 */
package com.garvira.stubs.secid;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.garvira.sportal.sdk.LibSecIDSDKLite;

import org.robolectric.Robolectric;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class SecIDStandIn extends ContentProvider {
	public static final String PKGNAME = "com.garvira.secid";
	public static final String HOME = "com.garvira.secid.activity.HomeActivity";
	public static final String AUTHORITY = "com.garvira.secid.provider";
	/** seconds an auth code lives */
	public static final int AUTHCODE_TTL = 300;
	/** seconds a dynamic token lives */
	public static final int TOKEN_PERIOD = 30;
	private static final byte[] SECRET = "360ID stand-in device secret".getBytes(StandardCharsets.UTF_8);
	private static String account = "";

	public static void install(Application app) {
		account = "";
		PackageInfo pi = new PackageInfo();
		pi.packageName = PKGNAME;
		shadowOf(app.getPackageManager()).installPackage(pi);
		shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName(PKGNAME, HOME));
		Robolectric.setupContentProvider(SecIDStandIn.class, AUTHORITY);
	}

	/** The reply of 360ID to a request, or null for a command it does not know. */
	public static Bundle answer(String cmd, Bundle req) {
		Bundle rsp = new Bundle();
		String user = req.getString(LibSecIDSDKLite.KEY_SECID_USERNAME, "");
		long now = System.currentTimeMillis() / 1000;
		switch (cmd) {
			case "login":
				account = user;
				break;
			case "logout":
				account = "";
				break;
			case "probe":
			case "authorize_app":
				break;
			case "generate_token":
				user = user.isEmpty() ? account : user;
				rsp.putString(LibSecIDSDKLite.KEY_SECID_USERNAME, user);
				rsp.putString(LibSecIDSDKLite.KEY_TOTP_TOKEN, token(user, now / TOKEN_PERIOD));
				rsp.putString(LibSecIDSDKLite.KEY_TOTP_EXPIRES, String.valueOf((now / TOKEN_PERIOD + 1) * TOKEN_PERIOD));
				break;
			case "get_authcode":
				rsp.putString(LibSecIDSDKLite.KEY_SECID_AUTHCODE, authCode(req.getString(LibSecIDSDKLite.KEY_SECID_APP_PKGNAME),
						req.getString(LibSecIDSDKLite.KEY_SECID_APP_SIGHASH), now / AUTHCODE_TTL));
				rsp.putString(LibSecIDSDKLite.KEY_SECID_AUTHCODE_TTL, String.valueOf(AUTHCODE_TTL));
				break;
			default:
				return null;
		}
		rsp.putInt(LibSecIDSDKLite.KEY_SECID_ERRCODE, 0);
		rsp.putString(LibSecIDSDKLite.KEY_SECID_ERRMSG, "");
		return rsp;
	}

	/** The auth code for a package and signature hash in a TTL period. */
	public static String authCode(String pkgname, String sighash, long period) {
		return code("authcode:" + pkgname + ":" + sighash + ":" + period, 16);
	}

	/** The dynamic token of a user in a TOKEN_PERIOD period; the gateway stand-in checks it by this rule. */
	public static String token(String user, long period) {
		return code("totp:" + user + ":" + period, 6);
	}

	private static String code(String text, int digits) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(SECRET, "HmacSHA256"));
			StringBuilder sb = new StringBuilder();
			for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) {
				sb.append((b & 0xFF) % 10);
			}
			return sb.substring(0, digits);
		} catch (Exception ex) {
			throw new IllegalStateException(ex);
		}
	}

	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		return answer(method, extras != null ? extras : new Bundle());
	}

	@Override public boolean onCreate() { return true; }
	@Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
	@Override public String getType(Uri uri) { return null; }
	@Override public Uri insert(Uri uri, ContentValues values) { return null; }
	@Override public int delete(Uri uri, String s, String[] a) { return 0; }
	@Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
}
