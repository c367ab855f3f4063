package com.garvira.sportal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import com.garvira.sportal.sdk.auth.SPAuthSDKTask;
import com.garvira.sportal.sdk.vpn.SPNCService;
import com.garvira.sportal.sdk.vpn.SPNCServiceManagement;
import com.garvira.sportal.service.PortalSession;
import com.garvira.stubs.gateway.GatewayStandIn;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

/** Starts the gateway stand-in for a test and points a signed-out session at it. */
public class TestGateway {
	public static GatewayStandIn start() throws Exception {
		GatewayStandIn gateway = GatewayStandIn.start();
		PortalSession session = PortalSession.instance(RuntimeEnvironment.getApplication());
		session.setLogin(null, null);
		PortalSession.setVpnAddress("127.0.0.1", gateway.port(), "gw.local");
		return gateway;
	}

	/** Stops the NC tunnel, waits for state 0, and stops the gateway. */
	public static void stop(GatewayStandIn gateway) throws Exception {
		SPNCServiceManagement.stopNC(RuntimeEnvironment.getApplication());
		waitFor(() -> SPNCService.getTunState() == 0);
		gateway.stop();
	}

	/** Plays the host: creates and starts the last service of that class that the app asked to start. */
	public static <T extends Service> T runService(Class<T> cls) {
		Intent intent = null;
		for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
			if (cls.getName().equals(next.getComponent().getClassName())) {
				intent = next;
			}
		}
		return intent == null ? null : Robolectric.buildService(cls, intent).create().startCommand(0, 1).get();
	}

	/** Runs the main looper until the condition holds (10 s at most). */
	public static boolean waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 1000; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			if (done.getAsBoolean()) {
				return true;
			}
			Thread.sleep(10);
		}
		return false;
	}

	/** Signs in through SPAuthSDKTask with the password server; its messages go to the list. */
	public static void signIn(int port, String user, String password, List<String> messages) throws Exception {
		SPAuthSDKTask task = new SPAuthSDKTask(RuntimeEnvironment.getApplication(), (id, text) -> messages.add(id + ":" + text));
		Properties p = new Properties();
		p.setProperty("auth_server", "本地认证");
		p.setProperty("auth_username", user);
		p.setProperty("auth_password", password);
		task.vpnAuth("127.0.0.1", port, p);
		org.junit.Assert.assertTrue(waitFor(() -> !messages.isEmpty()));
	}

}
