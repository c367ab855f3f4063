/*
 * Tests the version-1 login and logout tasks and session restore against a local gateway that
 * TestGateway starts before each test and stops after it. loginV1 runs an SPLoginTaskV1 and
 * blocks, spinning the main looper, until the finish callback reports an error text, which is
 * empty on success. The assertions then read the session and the user data the engine holds.
 * Gateway settings are changed between logins to provoke refusals.
 */
package com.garvira.sportal.gateway;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.garvira.sportal.TestGateway;
import com.garvira.sportal.entry.SPAppInfo;
import com.garvira.sportal.sdk.deprecated.SPLoginTaskV1;
import com.garvira.sportal.sdk.deprecated.SPLogoutTaskV1;
import com.garvira.sportal.service.PortalSession;
import com.garvira.stubs.gateway.GatewayStandIn;
import com.garvira.stubs.nativelib.SecurePortalEngine;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class GatewayClientTest {
	private Application app;
	private GatewayStandIn gateway;
	/**
	 * Slot 0 holds the error text from the last login's finish callback, and slot 1 holds its
	 * SPAppInfo.
	 */
	private final Object[] result = new Object[2];
	/**
	 * Mark sent with each login; one test sets it to get past a refusal.
	 */
	private String emark = "";

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		gateway = TestGateway.start();
	}

	@After
	public void tearDown() {
		gateway.stop();
	}

	private String loginV1(String authsvr, String username, String password) throws Exception {
		// Cleared first, because the wait below ends as soon as the slot is non-null; success
		// reports an empty string.
		result[0] = null;
		new SPLoginTaskV1(app, null, emark, authsvr, username, password, "", null, new SPLoginTaskV1.OnLoginListener() {
			public void onLoginBusy(boolean busy) { }
			public void onLoginFinish(String errmsg, SPAppInfo appinfo) {
				result[0] = errmsg;
				result[1] = appinfo;
			}
		}).execute();
		assertTrue(TestGateway.waitFor(() -> result[0] != null));
		return (String) result[0];
	}

	@Test
	public void loginV1SignsInWithUserDataAndFindsUpgrade() throws Exception {
		// A successful login sets the uid to 1001 and pushes the user data, host list included, to
		// the engine.
		assertEquals("", loginV1("本地认证", "alice", "alice123"));
		PortalSession session = PortalSession.instance(app);
		assertTrue(session.isLogin());
		assertEquals(1001, session.me().uid);
		JSONObject user = SecurePortalEngine.instance().state("session_set_userdata");
		assertEquals("1001", user.getString("uid"));
		assertEquals("alice", user.getString("username"));
		assertEquals("10.8.0.10 localhost", user.getJSONArray("hosts").getString(0));
		assertEquals("SecurePortal 1.1", ((SPAppInfo) result[1]).title);

		assertEquals("用户名或密码错误", loginV1("本地认证", "alice", "wrong"));

		// With this setting, a login without a mark is refused, while the same login with mark
		// corp succeeds.
		gateway.settings().put("portal_refused", true);
		assertEquals("不支持的请求", loginV1("本地认证", "bob", "bob123"));
		emark = "corp";
		assertEquals("", loginV1("本地认证", "bob", "bob123"));
		assertEquals(1002, session.me().uid);
	}

	@Test
	public void carrierCheckRefusesNetwork() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		// A connected mobile network with this SIM operator. carrier_types 1|2 refuses it with
		// error 0F000011, and 8 lets the same login through.
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimOperator("46001");
		gateway.settings().put("carrier_types", 1 | 2);
		assertEquals("[0F000011]您所使用的网络『中国联通』不被允许登录。", loginV1("本地认证", "bob", "bob123"));
		gateway.settings().put("carrier_types", 8);
		assertEquals("", loginV1("本地认证", "bob", "bob123"));
	}

	@Test
	public void logoutEndsTicketAtGateway() throws Exception {
		loginV1("本地认证", "bob", "bob123");
		PortalSession session = PortalSession.instance(app);
		String ticket = session.me().ticketstr;
		assertEquals(GatewayStandIn.TicketState.ACTIVE, gateway.ticketState(ticket));
		// Logout clears the session at once, but the gateway ends the ticket later, hence the
		// wait.
		SPLogoutTaskV1.logout(session);
		assertFalse(session.isLogin());
		assertTrue(TestGateway.waitFor(() -> gateway.ticketState(ticket) == GatewayStandIn.TicketState.ENDED));
	}

	@Test
	public void restoreBringsSessionBackAndHostsAreFlushed() throws Exception {
		loginV1("本地认证", "alice", "alice123");
		String ticket = PortalSession.instance(app).me().ticketstr;
		// Dropping the singleton by reflection and resetting the engine's user data to uid 0
		// imitates a fresh process. restore must then rebuild the ticket, port and user data from
		// what it saved.
		Field instance = PortalSession.class.getDeclaredField("_instance");
		instance.setAccessible(true);
		instance.set(null, null);
		SecurePortalEngine.instance().exeCmd("session_set_userdata", "{\"uid\":\"0\"}", null, 0);

		PortalSession.restore(app);
		PortalSession session = PortalSession.instance(app);
		assertTrue(session.isLogin());
		assertEquals(ticket, session.me().ticketstr);
		assertEquals(gateway.port(), PortalSession.vpnPort());
		JSONObject user = SecurePortalEngine.instance().state("session_set_userdata");
		assertEquals("1001", user.getString("uid"));

		session.flushIPHost();
		user = SecurePortalEngine.instance().state("session_set_userdata");
		assertEquals("127.0.0.1 localhost", user.getJSONArray("hosts").getString(0));
	}

	@Test
	public void errorTexts() {
		// A known code renders as eight hex digits in brackets followed by its text; an unknown
		// code gets a fallback text.
		assertEquals("[0F020001]无法连接VPN服务器", GatewayErrorText.getErrMsg(0x0F020001));
		assertEquals("[03000404]用户已下线", GatewayErrorText.getErrMsg(0x03000404));
		assertEquals("[00000001]x", GatewayErrorText.getErrMsg(1, "x"));
		GatewayErrorText.withErrorCode = false;
		assertEquals("服务器应答无效", GatewayErrorText.getErrMsg(Integer.MAX_VALUE));
		// The flag is static, so it is set back for the other tests.
		GatewayErrorText.withErrorCode = true;
	}
}
