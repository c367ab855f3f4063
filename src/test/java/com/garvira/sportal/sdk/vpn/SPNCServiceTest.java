package com.garvira.sportal.sdk.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.garvira.comm.utils.SPIPUtil;
import com.garvira.sportal.TestGateway;
import com.garvira.stubs.gateway.GatewayStandIn;
import com.garvira.stubs.tun.TunDevice;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SPNCServiceTest {
	private Application app;
	private GatewayStandIn gateway;
	private final List<String> states = new ArrayList<String>();
	private final List<String> messages = new ArrayList<String>();

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		gateway = TestGateway.start();
		// A null prepare result makes VpnService.prepare report that no user consent is needed, so
		// the service can build its tunnel without an activity.
		ShadowVpnService.setPrepareResult(null);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override public void onReceive(Context c, Intent i) {
				String ip = i.getStringExtra("com.garvira.sportal.sdk.vpn.MSG_EXTRA_TUN_IP");
				states.add(i.getIntExtra("com.garvira.sportal.sdk.vpn.MSG_EXTRA_STATE", -1) + (ip != null ? "@" + ip : ""));
			}
		}, new IntentFilter("com.garvira.sportal.sdk.vpn.MSG_ACTION"));
	}

	@After
	public void tearDown() throws Exception {
		TestGateway.stop(gateway);
	}

	private boolean reaches(String state) throws Exception {
		// Returns whatever TestGateway.waitFor reports for the entry appearing.
		return TestGateway.waitFor(() -> states.contains(state));
	}

	@Test
	public void ncComesUpAfterSignInAndCarriesPackets() throws Exception {
		TestGateway.signIn(gateway.port(), "bob", "bob123", messages);
		assertEquals("[0:]", messages.toString());
		SPNCService service = TestGateway.runService(SPNCService.class);
		assertTrue(reaches("2@10.9.0.2"));
		// The first broadcast is state 1, with no address, before the tunnel is up.
		assertEquals("1", states.get(0));
		TunDevice tun = TunDevice.current();
		assertTrue(tun.config.routes.toString(), tun.config.routes.contains("10.8.0.0/16"));
		assertTrue(tun.config.routes.contains("10.8.0.53/32"));
		assertEquals("[10.9.0.2/32]", tun.config.addresses.toString());

		tun.send(TunDevice.echoRequest("10.9.0.2", "10.8.0.1"));
		byte[] reply = tun.receive(10000);
		assertNotNull(reply);
		assertEquals(0, reply[20]);
		assertEquals(10, reply[12]);
		assertEquals(2, reply[19]);

		// a second start replaces the worker and keeps the service
		states.clear();
		// Start id 2 is a second start while the first worker still runs.
		service.onStartCommand(new Intent(SPNCService.START_SERVICE).putExtra(SPNCService.NC_DATA, SPNCServiceManagement.mNCData), 0, 2);
		assertTrue(reaches("2@10.9.0.2"));
		assertFalse(shadowOf(service).isStoppedBySelf());
		// Exactly one thread may have SPNCService.run on its stack, so the old worker must not run
		// beside the new one. Frames of nested classes carry other class names and are not
		// counted.
		assertEquals(1, Thread.getAllStackTraces().values().stream().filter(trace -> Arrays.stream(trace).anyMatch(
				f -> f.getClassName().equals(SPNCService.class.getName()) && f.getMethodName().equals("run"))).count());

		states.clear();
		SPNCServiceManagement.stopNC(app);
		assertTrue(reaches("0"));
		assertEquals(0, SPNCService.getTunState());
	}

	private static boolean covers(List<String> routes, String ip) {
		long addr = SPIPUtil.ipToLong(ip);
		for (String r : routes) {
			String[] parts = r.split("/");
			int prefix = Integer.parseInt(parts[1]);
			long mask = prefix == 0 ? 0 : (0xFFFFFFFFL << (32 - prefix)) & 0xFFFFFFFFL;
			// A route whose address has host bits set never matches. A route without "/" makes the
			// split throw.
			if ((addr & mask) == SPIPUtil.ipToLong(parts[0])) return true;
		}
		return false;
	}

	private void restart(SPNCDataInfo data) throws Exception {
		SPNCServiceManagement.stopNC(app);
		assertTrue(TestGateway.waitFor(() -> SPNCService.getTunState() == 0));
		// Cleared only after the stop has finished, so the stop's own broadcasts cannot satisfy a
		// later reaches("0").
		states.clear();
		if (data != null) {
			SPNCServiceManagement.startNC(app, data);
		}
		TestGateway.runService(SPNCService.class);
	}

	@Test
	public void routesByServicesAndForInternetBlocking() throws Exception {
		// This is set before signIn so that the nc block copied by the gateway on nc_authorize has
		// route_auto. With it, the routes hold the /24 instead of the /16.
		gateway.settings().getJSONObject("nc").put("route_auto", 1);
		TestGateway.signIn(gateway.port(), "bob", "bob123", messages);
		TestGateway.runService(SPNCService.class);
		assertTrue(reaches("2@10.9.0.2"));
		List<String> routes = TunDevice.current().config.routes;
		assertTrue(routes.contains("10.8.0.0/24") && !routes.contains("10.8.0.0/16"));

		// The gateway copies userdata only when asked, so the NC is stopped and bob signs in again
		// to pick up this policy.
		gateway.settings().getJSONObject("userdata").getJSONObject("policy")
				.put("inet_blocking_enable", 1).put("inet_blocking_blacks", new JSONArray().put("8.8.8.0-8.8.8.255"));
		SPNCServiceManagement.stopNC(app);
		assertTrue(reaches("0"));
		states.clear();
		messages.clear();
		TestGateway.signIn(gateway.port(), "bob", "bob123", messages);
		TestGateway.runService(SPNCService.class);
		assertTrue(reaches("2@10.9.0.2"));
		routes = TunDevice.current().config.routes;
		// General internet addresses and the gateway net must go into the tunnel. The blocked
		// range, loopback and multicast must stay outside it.
		assertTrue(covers(routes, "1.2.3.4") && covers(routes, "8.8.9.1") && covers(routes, "10.8.0.1"));
		assertFalse(covers(routes, "8.8.8.8") || covers(routes, "127.0.0.1") || covers(routes, "224.0.0.1"));
	}

	@Test
	public void endedTicketRenewsLoginOrStops() throws Exception {
		TestGateway.signIn(gateway.port(), "bob", "bob123", messages);
		TestGateway.runService(SPNCService.class);
		assertTrue(reaches("2@10.9.0.2"));
		gateway.takeOffline("bob");
		// The gateway reactivates a known ticket on login_renew when the account matches, so with
		// auto-login the NC comes back up.
		restart(SPNCServiceManagement.mNCData);
		assertTrue(reaches("2@10.9.0.2"));

		gateway.takeOffline("bob");
		SPNCDataInfo data = SPNCServiceManagement.mNCData;
		// data is the same object as mNCData, so this also turns auto-login off there.
		data.autoLogin = false;
		restart(data);
		assertTrue(TestGateway.waitFor(() -> ShadowToast.showedToast("连接VPN失败：用户已下线")));
		assertTrue(reaches("0"));
		assertFalse(states.contains("2@10.9.0.2"));
	}

	@Test
	public void retryLimitEndsInState3() throws Exception {
		TestGateway.signIn(gateway.port(), "bob", "bob123", messages);
		SPNCDataInfo data = SPNCServiceManagement.mNCData;
		// The ticket still belongs to bob, and the gateway refuses nc_authorize for any other
		// username, so every attempt fails.
		data.username = "mallory";
		data.errorTimes = 1;
		restart(data);
		// Waits for up to three periods and stops early once state 3 arrives; the assert below
		// decides the result.
		for (int i = 0; i < 3 && !states.contains("3"); i++) {
			reaches("3");
		}
		assertTrue(states.contains("3"));
	}
}
