/*
 * Robolectric checks of the comm helpers: SPLog filtering by level and adding its prefix,
 * SPAppReceiver delivering package broadcasts by listener mask, SPAsyncCallHandler bringing
 * provider replies (a failed call included) to the main looper, and SPResourseKit lookups by
 * resource name.
 */
package com.garvira.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;

import com.garvira.comm.app.SPAppReceiver;
import com.garvira.comm.app.SPAsyncCallHandler;
import com.garvira.comm.app.SPResourseKit;
import com.garvira.stubs.secid.SecIDStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CommAppTest {
	@Test
	public void logHonoursLevelAndPrefix() {
		ShadowLog.clear();
		SPLog log = SPLog.getLogp("[net]");
		// At INFO the debug line is dropped; the "%%" shows that messages pass through format, and
		// each one is logged under the tag "secm" with the prefix and a space in front.
		SPLog.level = SPLog.LEVEL_INFO;
		log.d("hidden %d", 1);
		log.i("shown %d%%", 2);
		log.w("warn");
		// OFF drops even errors; the level is set back to ALL afterwards because it is static and
		// would otherwise carry into other tests.
		SPLog.level = SPLog.LEVEL_OFF;
		log.e("off");
		SPLog.level = SPLog.LEVEL_ALL;
		List<String> msgs = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("secm")) {
			msgs.add(item.msg);
		}
		assertEquals("[[net] shown 2%, [net] warn]", msgs.toString());
	}

	@Test
	public void packageChangeReachesListener() {
		Context ctx = RuntimeEnvironment.getApplication();
		final List<String> got = new ArrayList<String>();
		SPAppReceiver.startRecv(ctx);
		SPAppReceiver.addListener(new SPAppReceiver.OnAppChangedListener() {
			// Only added and removed are requested, so the replaced broadcast must not arrive; the
			// expected codes are 1 for added and 4 for removed.
			public int getAction() { return SPAppReceiver.ACTION_APP_ADDED | SPAppReceiver.ACTION_APP_REMOVED; }
			public void onAppChanged(int action, String pkgname) { got.add(action + ":" + pkgname); }
		});
		ctx.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.example.a")));
		ctx.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.example.b")));
		ctx.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.example.c")));
		// Broadcasts are delivered through the main looper, so it must run before the list is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		SPAppReceiver.stopRecv(ctx);
		assertEquals("[1:com.example.a, 4:com.example.c]", got.toString());
	}

	/** A provider whose method fails. */
	public static class FailingProvider extends SecIDStandIn {
		/**
		 * Throwing from call makes the handler report a null response, which appears as "null" in
		 * the expected string.
		 */
		@Override public Bundle call(String method, String arg, Bundle extras) { throw new IllegalStateException(method); }
	}

	@Test
	public void asyncCallBringsProviderReplyToMainThread() throws Exception {
		SecIDStandIn.install(RuntimeEnvironment.getApplication());
		Robolectric.setupContentProvider(FailingProvider.class, "failing");
		final List<String> results = new ArrayList<String>();
		SPAsyncCallHandler handler = new SPAsyncCallHandler(RuntimeEnvironment.getApplication().getContentResolver()) {
			@Override protected void onCallComplete(int token, Object cookie, Bundle response) {
				results.add(token + ":" + cookie + ":" + (response == null ? null : response.getString("totp_token").length())
						+ "@" + (Looper.myLooper() == Looper.getMainLooper()));
			}
		};
		Bundle extras = new Bundle();
		extras.putString("secid_username", "alice");
		handler.startQuery(7, "cookie", Uri.parse("content://" + SecIDStandIn.AUTHORITY), "generate_token", null, extras);
		handler.startQuery(8, "failed", Uri.parse("content://failing"), "generate_token", null, extras);
		// Replies are posted to the main looper from another thread, so the test sleeps and idles
		// it up to 200 times, about 2 s, until both have arrived.
		for (int i = 0; i < 200 && results.size() < 2; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Token 7's reply carries a 6-character totp_token, and both replies report that they ran
		// on the main looper.
		assertEquals("[7:cookie:6@true, 8:failed:null@true]", results.toString());
	}

	@Test
	public void resourcesAreFoundByName() {
		Context ctx = RuntimeEnvironment.getApplication();
		assertEquals("SecurePortal", SPResourseKit.getString(ctx, "app_name"));
		assertNotEquals(0, SPResourseKit.getResId(ctx, "string", "app_name"));
		// An unknown name yields 0 rather than an exception.
		assertEquals(0, SPResourseKit.getId(ctx, "no_such_view"));
		assertTrue(SPResourseKit.getPkgNameForObtainResource(ctx).startsWith("com.garvira"));
	}
}
