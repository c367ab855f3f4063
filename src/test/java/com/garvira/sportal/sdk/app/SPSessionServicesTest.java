/*
 * Robolectric tests for session-bound services and the NC config activity, each run after bob
 * signs in to a GatewayStandIn. They check three things: SPNCConfigActivity's confirmation dialog
 * either starts SPNCService with its data or only finishes; SPTunnelService rebuilds the
 * PortalSession singleton and pushes host entries to the engine; and removing the task stops the
 * tunnel and clears its notification. setPrepareResult(null) makes VpnService.prepare report that
 * no user consent is needed.
 */
package com.garvira.sportal.sdk.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.garvira.sportal.TestGateway;
import com.garvira.sportal.sdk.vpn.SPNCService;
import com.garvira.sportal.sdk.vpn.SPNCServiceManagement;
import com.garvira.sportal.service.PortalSession;
import com.garvira.stubs.gateway.GatewayStandIn;
import com.garvira.stubs.nativelib.SecurePortalEngine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVpnService;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SPSessionServicesTest {
	private Application app;
	private GatewayStandIn gateway;
	private final List<String> messages = new ArrayList<String>();

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		gateway = TestGateway.start();
		ShadowVpnService.setPrepareResult(null);
		TestGateway.signIn(gateway.port(), "bob", "bob123", messages);
	}

	@After
	public void tearDown() throws Exception {
		TestGateway.stop(gateway);
	}

	/**
	 * Opens the config activity, waits for its dialog, and clears recorded service starts so that
	 * only the click's effect is seen. It then clicks the given button and requires the activity
	 * to finish whichever button was pressed.
	 */
	private Activity confirmDialog(int button) throws Exception {
		Activity activity = Robolectric.buildActivity(SPNCConfigActivity.class).setup().get();
		assertTrue(TestGateway.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& ShadowDialog.getLatestDialog().isShowing()));
		shadowOf(app).clearStartedServices();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
		assertTrue(TestGateway.waitFor(activity::isFinishing));
		return activity;
	}

	@Test
	public void configDialogReconnectsOrFinishes() throws Exception {
		confirmDialog(DialogInterface.BUTTON_NEGATIVE);
		// The negative button starts no service.
		assertEquals(null, shadowOf(app).getNextStartedService());
		confirmDialog(DialogInterface.BUTTON_POSITIVE);
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(SPNCService.START_SERVICE, start.getAction());
		// The positive button starts SPNCService with the START_SERVICE action and a serializable
		// NC_DATA extra.
		assertNotNull(start.getSerializableExtra(SPNCService.NC_DATA));
	}

	@Test
	public void tunnelServiceRestoresSessionAndFlushesHosts() throws Exception {
		// The private static singleton is set to null by reflection, so the session read below is
		// the one that starting the service rebuilds.
		Field instance = PortalSession.class.getDeclaredField("_instance");
		instance.setAccessible(true);
		instance.set(null, null);
		Robolectric.buildService(SPTunnelService.class).create().startCommand(0, 1);
		PortalSession session = PortalSession.instance(app);
		assertTrue(session.isLogin());
		assertEquals("bob", session.username);
		// The first hosts entry in the engine's stored userdata must become the localhost line.
		assertTrue(TestGateway.waitFor(() -> "127.0.0.1 localhost".equals(SecurePortalEngine.instance()
				.state("session_set_userdata").optJSONArray("hosts").optString(0))));
	}

	@Test
	public void removedTaskStopsNCAndNotification() throws Exception {
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Exactly one notification is posted before the tunnel is started.
		assertEquals(1, shadowOf(nm).getAllNotifications().size());
		TestGateway.runService(SPNCService.class);
		// The tunnel state must reach 2 before the task is removed and 0 after it.
		assertTrue(TestGateway.waitFor(() -> SPNCService.getTunState() == 2));
		// The SP_LOGIN extra is set to true on the start intent of the service whose task removal
		// is tested.
		SPTunnelService service = Robolectric.buildService(SPTunnelService.class,
				new Intent().putExtra("SP_LOGIN", true)).create().startCommand(0, 1).get();
		service.onTaskRemoved(new Intent());
		assertTrue(TestGateway.waitFor(() -> SPNCService.getTunState() == 0));
		assertEquals(0, shadowOf(nm).getAllNotifications().size());
	}
}
