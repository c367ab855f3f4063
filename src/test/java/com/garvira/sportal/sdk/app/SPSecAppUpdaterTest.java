/*
 * Robolectric tests for the app updater, run against a GatewayStandIn that has bob signed in.
 * SPSecAppUpdater.check shows a checking dialog and then either an update offer or a no-update
 * message. Accepting the offer starts SPSecFileUpdateActivity, which downloads the package into
 * the files directory, launches the package installer and finishes. A failed download shows its
 * error instead and finishes once the error is dismissed. Each test replays the recorded launch
 * intents into newly built activities, one step at a time.
 */
package com.garvira.sportal.sdk.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.garvira.comm.utils.SPFileUtil;
import com.garvira.sportal.TestGateway;
import com.garvira.sportal.entry.SPAppInfo;
import com.garvira.sportal.service.PortalSession;
import com.garvira.stubs.gateway.GatewayStandIn;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SPSecAppUpdaterTest {
	private GatewayStandIn gateway;
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		gateway = TestGateway.start();
		List<String> messages = new ArrayList<String>();
		TestGateway.signIn(gateway.port(), "bob", "bob123", messages);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// Clearing launches that are already recorded means getNextStartedActivity later sees only
		// the updater's own launches.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
	}

	@After
	public void tearDown() {
		gateway.stop();
	}

	/**
	 * Waits until the latest dialog is a showing AlertDialog that has a positive button and whose
	 * title is not the checking-for-updates text. This skips the progress dialog shown while the
	 * check runs.
	 */
	private AlertDialog result() throws Exception {
		assertTrue(TestGateway.waitFor(() -> ShadowDialog.getLatestDialog() != null
				&& ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE) != null
				&& ShadowDialog.getLatestDialog().isShowing()
				&& !"正在检查更新，请稍候".contentEquals(shadowOf(ShadowDialog.getLatestDialog()).getTitle())));
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static String message(AlertDialog dlg) {
		return ((TextView) dlg.findViewById(android.R.id.message)).getText().toString();
	}

	@Test
	public void newerBuildIsFetchedAndInstalled() throws Exception {
		// The check compares the gateway's listing against the session's current app_identify.
		SPSecAppUpdater.check(activity, PortalSession.instance(activity).app_identify);
		AlertDialog offer = result();
		assertEquals("发现更新 SecurePortal 1.1", shadowOf(offer).getTitle().toString());
		offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper lets the click handler's activity launch take place before it is
		// read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent update = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(SPSecFileUpdateActivity.class.getName(), update.getComponent().getClassName());

		Activity updater = Robolectric.buildActivity(SPSecFileUpdateActivity.class, update).setup().get();
		assertTrue(TestGateway.waitFor(updater::isFinishing));
		Intent installer = shadowOf(updater).getNextStartedActivity();
		assertEquals("application/vnd.android.package-archive", installer.getType());
		// The file name joins the package name and the listed build time with a dash.
		File apk = new File(updater.getFilesDir(), "com.garvira.sportal-1765000000.apk");
		assertTrue(installer.getData().toString().endsWith(apk.getName()));
		// The downloaded file must match, byte for byte, the base64 content the gateway serves for
		// the first app entry.
		byte[] served = Base64.getDecoder().decode(gateway.settings().getJSONArray("apps").getJSONObject(0).getString("content"));
		assertArrayEquals(served, SPFileUtil.readFile(apk.getPath()));
	}

	@Test
	public void noUpdateWhenStoreListsNoneOrTheSameBuild() throws Exception {
		// The first case sets the listed build time to 0, and the second empties the list. Both
		// must end in the no-update message.
		gateway.settings().getJSONArray("apps").getJSONObject(0).put("mtime", 0);
		SPSecAppUpdater.check(activity, "");
		assertEquals("没有更新", message(result()));
		// Dismissing this dialog is needed because result() waits for a showing dialog, so the
		// next call returns only the new one.
		result().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		gateway.settings().put("apps", new JSONArray());
		SPSecAppUpdater.check(activity, "");
		assertEquals("没有更新", message(result()));
	}

	@Test
	public void failedFetchShowsItsError() throws Exception {
		SPAppInfo app = new SPAppInfo();
		app.pkgname = "com.garvira.sportal";
		app.mtime = 1765000000;
		app.title = "SecurePortal 1.1";
		// After bob is taken offline, the download is rejected and the gateway's offline message
		// becomes the dialog text.
		gateway.takeOffline("bob");
		Intent update = new Intent(activity, SPSecFileUpdateActivity.class).putExtra(SPSecFileUpdateActivity.EXTRA_APP, app);
		Activity updater = Robolectric.buildActivity(SPSecFileUpdateActivity.class, update).setup().get();
		AlertDialog error = result();
		assertEquals("用户已下线", message(error));
		// A failed download launches no installer.
		assertNull(shadowOf(updater).getNextStartedActivity());
		error.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(updater.isFinishing());
	}
}
