package com.garvira.sportal;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.garvira.sportal.service.PortalSession;
import com.garvira.stubs.gateway.GatewayStandIn;

import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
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
}
