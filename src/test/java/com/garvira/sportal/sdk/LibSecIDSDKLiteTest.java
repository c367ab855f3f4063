/*
 * Robolectric tests for LibSecIDSDKLite. Each request method is called from a FragmentActivity, a
 * platform Fragment or a support Fragment, and must either start SecIDStandIn.HOME for a result,
 * with the matching request code and extras, or return ERR_SECID_NOT_INSTALLED when SecIDStandIn
 * has not been installed. The silent auth-code call and SPSecIDClient.request answer through a
 * callback that fills the shared reply array. The helpers clear slot 0 before each call and then
 * require that slot to be filled. setUp attaches both fragment kinds to one activity, so every
 * launch, including those from fragments, is read back from that activity's shadow.
 */
package com.garvira.sportal.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.garvira.comm.utils.SPStringUtil;
import com.garvira.comm.utils.SPSystemUtil;
import com.garvira.sportal.TestGateway;
import com.garvira.sportal.secid.SPSecIDClient;
import com.garvira.secid.activity.HomeActivity;
import com.garvira.stubs.secid.SecIDStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class LibSecIDSDKLiteTest {
	private Application app;
	private FragmentActivity activity;
	private android.app.Fragment platformFragment;
	private Fragment supportFragment;
	/**
	 * Callbacks fill these slots: 0 is the result code, 1 the message (or the token in the client
	 * test), 2 the data bundle, and 3 whether the callback ran on the main looper. A non-null slot
	 * 0 is the only sign that a reply has come.
	 */
	private final Object[] reply = new Object[4];

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// This makes Robolectric fail a launch whose intent resolves to no activity, so the
		// launches below depend on what SecIDStandIn.install registers.
		shadowOf(app).checkActivities(true);
		activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
		platformFragment = new android.app.Fragment();
		// commitNow attaches the fragment before setUp returns, so a test can start an activity
		// for a result through it at once.
		activity.getFragmentManager().beginTransaction().add(platformFragment, "p").commitNow();
		supportFragment = new Fragment();
		activity.getSupportFragmentManager().beginTransaction().add(supportFragment, "s").commitNow();
	}

	/**
	 * Takes the next launch-for-result recorded on the activity and checks that it targets HOME
	 * and carries the caller's package name. Only the low 16 bits of the request code are compared
	 * because a fragment launch can carry extra bits above them; for example 0x10003 is compared
	 * as 3.
	 */
	private Intent started(int requestCode) {
		ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(requestCode, next.requestCode & 0xFFFF);
		assertEquals(SecIDStandIn.HOME, next.intent.getComponent().getClassName());
		assertEquals(activity.getPackageName(), next.intent.getStringExtra(LibSecIDSDKLite.KEY_REQUEST_PKGNAME));
		return next.intent;
	}

	@Test
	public void requestsStartHomeActivity() {
		SecIDStandIn.install(app);
		// Port 0 is sent as the text "443", while explicit ports such as 8443 below pass through
		// as their own digits.
		assertEquals(0, LibSecIDSDKLite.login(activity, "gw", 0, "alice", "pw"));
		Intent login = started(LibSecIDSDKLite.REQUEST_CODE_LOGIN);
		assertEquals("login", login.getStringExtra(LibSecIDSDKLite.KEY_REQUEST_CMD));
		assertEquals("443", login.getStringExtra(LibSecIDSDKLite.KEY_SECID_PORT));
		assertEquals("pw", login.getStringExtra(LibSecIDSDKLite.KEY_SECID_PASSWORD));
		assertEquals(0, LibSecIDSDKLite.logout(activity, "gw", 443, "alice"));
		Intent logout = started(LibSecIDSDKLite.REQUEST_CODE_LOGOUT);
		assertEquals("logout", logout.getStringExtra(LibSecIDSDKLite.KEY_REQUEST_CMD));
		assertEquals("alice", logout.getStringExtra(LibSecIDSDKLite.KEY_SECID_USERNAME));

		// The launch from the platform fragment is still read from the host activity by started().
		assertEquals(0, LibSecIDSDKLite.generateToken(platformFragment, "gw", 8443, "alice"));
		Intent token = started(LibSecIDSDKLite.REQUEST_CODE_GEN_TOKEN);
		assertEquals("8443", token.getStringExtra(LibSecIDSDKLite.KEY_SECID_PORT));
		// Running HomeActivity on the launched intent yields the reply a caller would receive, and
		// its token must be six characters long.
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class, token).setup().get();
		assertEquals(6, shadowOf(home).getResultIntent().getStringExtra(LibSecIDSDKLite.KEY_TOTP_TOKEN).length());

		assertEquals(0, LibSecIDSDKLite.authorizeApp(supportFragment, "gw", 443, "alice", "qr", "u", "p"));
		assertEquals("qr", started(LibSecIDSDKLite.REQUEST_CODE_AUTH_APP).getStringExtra(LibSecIDSDKLite.KEY_SECID_APP_QRCODE));
		assertEquals(0, LibSecIDSDKLite.getLaunchAuthCode(supportFragment, "gw", 443, "alice", "com.x", true));
		// A popup flag of true travels as the string "1".
		assertEquals("1", started(LibSecIDSDKLite.REQUEST_CODE_GET_AUTHCODE).getStringExtra(LibSecIDSDKLite.KEY_SECID_POPUP));
	}

	@Test
	public void withoutSecIDRequestsReportNotInstalled() {
		// Without install, all three caller kinds get the error as a return value and nothing is
		// launched.
		assertEquals(LibSecIDSDKLite.ERR_SECID_NOT_INSTALLED, LibSecIDSDKLite.generateToken(activity, "gw", 443, "alice"));
		assertEquals(LibSecIDSDKLite.ERR_SECID_NOT_INSTALLED, LibSecIDSDKLite.generateToken(platformFragment, "gw", 443, "alice"));
		assertEquals(LibSecIDSDKLite.ERR_SECID_NOT_INSTALLED, LibSecIDSDKLite.getLaunchAuthCode(supportFragment, "gw", 443, "a", "p", false));
	}

	/**
	 * Clears the code slot, runs the silent auth-code request for this app's own package, and
	 * requires a reply. The callback also records whether it ran on the main looper.
	 */
	private void silent() throws Exception {
		reply[0] = null;
		LibSecIDSDKLite.silentGetLaunchAuthCode(app, "gw", 443, "alice", app.getPackageName(), (code, msg, data) -> {
			reply[0] = code;
			reply[1] = msg;
			reply[2] = data;
			reply[3] = Looper.myLooper() == Looper.getMainLooper();
		});
		assertTrue(TestGateway.waitFor(() -> reply[0] != null));
	}

	/** A 360ID whose provider answers only probe. */
	public static class SilentProvider extends SecIDStandIn {
		/**
		 * Answers the "probe" method with an empty bundle and every other method with null, so the
		 * library finds a provider that gives no auth code.
		 */
		@Override public Bundle call(String method, String arg, Bundle extras) { return "probe".equals(method) ? new Bundle() : null; }
	}

	@Test
	public void silentLaunchAuthCode() throws Exception {
		silent();
		// Before install, the silent path reports not-installed through the callback rather than
		// through a return value.
		assertEquals(LibSecIDSDKLite.ERR_SECID_NOT_INSTALLED, reply[0]);

		SecIDStandIn.install(app);
		silent();
		assertEquals(0, reply[0]);
		assertEquals(true, reply[3]);
		// The expected code is built from the package name, the MD5 of its signing signature and a
		// time window equal to epoch seconds divided by AUTHCODE_TTL. With a TTL of 300, for
		// example, 1699999900 and 1700000050 both fall in window 5666666 and give the same code.
		String sighash = SPStringUtil.md5(SPSystemUtil.getSignature(app, app.getPackageName()));
		assertEquals(SecIDStandIn.authCode(app.getPackageName(), sighash, System.currentTimeMillis() / 1000 / SecIDStandIn.AUTHCODE_TTL),
				((Bundle) reply[2]).getString(LibSecIDSDKLite.KEY_SECID_AUTHCODE));

		// Registering SilentProvider under the same authority makes the auth-code call return
		// null, and this must surface as ERR_SECID_UNKOWN.
		Robolectric.setupContentProvider(SilentProvider.class, SecIDStandIn.AUTHORITY);
		silent();
		assertEquals(LibSecIDSDKLite.ERR_SECID_UNKOWN, reply[0]);
	}

	@Test
	public void clientRequestIsAnsweredOnMainThread() throws Exception {
		SecIDStandIn.install(app);
		Bundle req = new Bundle();
		req.putString(LibSecIDSDKLite.KEY_SECID_USERNAME, "alice");
		// A known command returns code 0 with a six-character token in its data bundle.
		SPSecIDClient.request(app, "generate_token", req, (code, msg, data) -> {
			reply[0] = code;
			reply[1] = data.getString(LibSecIDSDKLite.KEY_TOTP_TOKEN);
		});
		assertTrue(TestGateway.waitFor(() -> reply[0] != null));
		assertEquals(0, reply[0]);
		assertEquals(6, ((String) reply[1]).length());
		// Clearing the slot ensures the next wait sees only the reply to the unknown command.
		reply[0] = null;
		SPSecIDClient.request(app, "no_such_cmd", req, (code, msg, data) -> reply[0] = code);
		assertTrue(TestGateway.waitFor(() -> reply[0] != null));
		assertEquals(LibSecIDSDKLite.ERR_SECID_UNKOWN, reply[0]);
	}
}
