/*
 * The SDK started as an app would start it, with Robolectric as its host and the stand-ins of
 * stubs/ as the gateway, the native engine and the tun device. It signs in through SPAuthSDKTask
 * (answering an SMS or email step with the code the gateway stand-in issued, and a token step with
 * the 360ID stand-in's token), brings the NC tunnel
 * up, pings through it, signs out and stops. See README.md for the command.
 */
package com.garvira.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import com.garvira.secid.activity.HomeActivity;
import com.garvira.sportal.sdk.LibSecIDSDKLite;
import com.garvira.sportal.sdk.auth.SPAuthSDKTask;
import com.garvira.sportal.sdk.deprecated.SPLogoutTaskV1;
import com.garvira.sportal.sdk.vpn.SPNCService;
import com.garvira.sportal.service.PortalSession;
import com.garvira.stubs.gateway.GatewayStandIn;
import com.garvira.stubs.secid.SecIDStandIn;
import com.garvira.stubs.tun.TunDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

import android.content.Intent;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.BooleanSupplier;

/**
 * Runs as a JUnit test under Robolectric, so the application, its main looper and the services
 * below all live in this test's process and advance only when loopUntil() idles the looper.
 */
@RunWith(RobolectricTestRunner.class)
public class SecurePortalExample {
	private static void say(String text) {
		System.out.println("[example] " + text);
	}

	/** The host's main loop: runs the app's main thread until the condition holds. */
	private static void loopUntil(BooleanSupplier done) throws InterruptedException {
		// Each round moves the main looper's clock 10 ms and also sleeps 10 ms of real time, so
		// the other threads get up to about 30 seconds in 3000 rounds; the condition is checked
		// once more after the loop, because the last round idles without checking.
		for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			Thread.sleep(10);
		}
		if (!done.getAsBoolean()) {
			throw new AssertionError("timed out");
		}
	}

	@Test
	public void run() throws Exception {
		// Each setting can be overridden with a -D system property; otherwise the defaults are
		// used.
		String user = System.getProperty("sportal.user", "alice");
		String password = System.getProperty("sportal.password", "alice123");
		String authServer = System.getProperty("sportal.auth", "短信认证");
		Application app = RuntimeEnvironment.getApplication();
		GatewayStandIn gateway = GatewayStandIn.start();
		say("gateway stand-in on 127.0.0.1:" + gateway.port());
		ShadowVpnService.setPrepareResult(null);   // the user lets the app run a VPN

		final List<String> messages = new ArrayList<String>();
		// The callback stores each login message as "id:text" in arrival order; the loop below
		// looks only at the newest one.
		SPAuthSDKTask task = new SPAuthSDKTask(app, (id, text) -> {
			say("login message " + id + " " + text);
			messages.add(id + ":" + text);
		});
		Properties params = new Properties();
		params.setProperty("auth_server", authServer);
		params.setProperty("auth_username", user);
		params.setProperty("auth_password", password);
		// vpnAuth returns before sign-in ends; its progress comes back as messages to the callback
		// above, which is why the loop drives the main looper.
		task.vpnAuth("127.0.0.1", gateway.port(), params);
		while (true) {
			// The count is captured first, so the wait is for a message newer than the one just
			// handled, with the task no longer pending.
			final int seen = messages.size();
			loopUntil(() -> messages.size() > seen && !task.isPending());
			String last = messages.get(messages.size() - 1);
			// The id is split off at the first colon, so a text that holds colons stays whole.
			int id = Integer.parseInt(last.substring(0, last.indexOf(':')));
			String text = last.substring(last.indexOf(':') + 1);
			if (id == 0) {
				break;
			} else if (id == 17 || id == 18) {
				// Ids 17 and 18 first send a target, which is a -Dsportal.target value or a
				// default: a number for 17 and the user's address at example.com for 18. The wait
				// then lasts until the gateway has issued a code for that target.
				text = System.getProperty("sportal.target", id == 17 ? "13900000000" : user + "@example.com");
				task.vpnVerifyCode(user, text, "");
				final String target = text;
				loopUntil(() -> gateway.lastCode(target) != null && !task.isPending());
				// Adding 16 turns 17 into 33 and 18 into 34, so the same round falls into the
				// branch below and answers with the issued code for the target now held in text.
				id = id + 16;
			}
			if (id == 33 || id == 34) {
				final String target = text;
				loopUntil(() -> gateway.lastCode(target) != null);
				say("code sent to " + target + ": " + gateway.lastCode(target));
				// The code is sent on its own, with empty user and target.
				task.vpnVerifyCode("", "", gateway.lastCode(target));
			} else if (id == 36) {
				SecIDStandIn.install(app);
				// generateToken starts an activity for a result from this activity; the example
				// takes that intent, runs HomeActivity with it, and reads the token from the
				// result HomeActivity sets.
				Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
				LibSecIDSDKLite.generateToken(activity, "127.0.0.1", gateway.port(), user);
				Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
				Intent answer = shadowOf(Robolectric.buildActivity(HomeActivity.class, request).setup().get()).getResultIntent();
				say("360ID token: " + answer.getStringExtra(LibSecIDSDKLite.KEY_TOTP_TOKEN));
				task.vpnVerifyCode(user, "", answer.getStringExtra(LibSecIDSDKLite.KEY_TOTP_TOKEN));
			} else if (id == 256) {
				// The gateway is stopped before the failure is raised. Any id not handled here
				// leads to another round that waits for the next message.
				gateway.stop();
				throw new AssertionError("sign-in failed: " + text);
			}
		}
		say("signed in as " + user + ", uid " + PortalSession.instance(app).me().uid);

		// The session asked for the NC service; the host starts it.
		Intent start = null;
		// Every started service intent is drained, and the last one naming SPNCService is kept.
		for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
			if (SPNCService.class.getName().equals(next.getComponent().getClassName())) {
				start = next;
			}
		}
		// The service is created and sent one start command with flags 0 and start id 1, as the
		// system would do after startService.
		Robolectric.buildService(SPNCService.class, start).create().startCommand(0, 1);
		loopUntil(() -> SPNCService.getTunState() == 2);
		TunDevice tun = TunDevice.current();
		String ip = SPNCService.tunnelStatus.ipaddr;
		say("NC up: address " + ip + ", routes " + tun.config.routes + ", dns " + tun.config.dns);

		// An echo request goes from the tunnel's own address to 10.8.0.1. A null from receive
		// means no packet came back within the 10000 passed to it.
		tun.send(TunDevice.echoRequest(ip, "10.8.0.1"));
		byte[] reply = tun.receive(10000);
		if (reply == null) {
			throw new AssertionError("no reply through the tunnel");
		}
		// The reply is read as an IPv4 packet: bytes 12 to 15 are the source, 16 to 19 the
		// destination, and byte 20 is the first byte after a 20-byte header, which is the ICMP
		// type.
		say(String.format("ping 10.8.0.1: reply from %d.%d.%d.%d to %d.%d.%d.%d, ICMP type %d",
				reply[12] & 0xFF, reply[13] & 0xFF, reply[14] & 0xFF, reply[15] & 0xFF,
				reply[16] & 0xFF, reply[17] & 0xFF, reply[18] & 0xFF, reply[19] & 0xFF, reply[20]));

		// The ticket is read before logout so the wait below can ask the gateway about it
		// afterwards.
		String ticket = PortalSession.instance(app).me().ticketstr;
		SPLogoutTaskV1.logout(PortalSession.instance(app));
		// Sign-out counts as done only when the tunnel state is back to 0 and the gateway reports
		// the ticket as ended.
		loopUntil(() -> SPNCService.getTunState() == 0 && gateway.ticketState(ticket) == GatewayStandIn.TicketState.ENDED);
		say("signed out; NC down; the gateway ended the ticket");
		gateway.stop();
	}
}
