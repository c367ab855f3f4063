/*
 * Robolectric tests for the gesture lock. They cover configuring a pattern in SPGestureActivity,
 * verifying it on the lock dialog that SPGestureControl.startVerify shows, the lock returning
 * after the app has been away too long, and fingerprint success closing the lock. draw turns a
 * list of pad points into a touch stream on the SPGestureWidget it finds in a view tree.
 * SPGestureControl is used through static calls, so setUp stops verification and clears stored
 * data before each test.
 */
package com.garvira.sportal.sdk.gesture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.garvira.sportal.TestGateway;
import com.garvira.sportal.sdk.app.SPGestureActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SPGestureTest {
	private Application app;
	/**
	 * Records each value passed to the lock's close callback.
	 */
	private final List<Boolean> closed = new ArrayList<Boolean>();

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		SPGestureControl.stopVerify();
		SPGestureControl.clearData(app);
	}

	/**
	 * Depth-first search that returns the first SPGestureWidget in the tree, or null when there is
	 * none.
	 */
	private static SPGestureWidget widget(View root) {
		if (root instanceof SPGestureWidget) return (SPGestureWidget) root;
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				SPGestureWidget w = widget(((ViewGroup) root).getChildAt(i));
				if (w != null) return w;
			}
		}
		return null;
	}

	/** Draws through the points (1 to 9) and lets the pad's states run out. */
	private static void draw(View root, int... points) throws Exception {
		SPGestureWidget w = widget(root);
		// A widget that has not been laid out has zero width, so it is given a 900 by 900 box;
		// otherwise every point would land at 0.
		if (w.getWidth() == 0) {
			w.layout(0, 0, 900, 900);
		}
		// The pad is taken as the largest square centred in the widget.
		float side = Math.min(w.getWidth(), w.getHeight());
		long t = SystemClock.uptimeMillis();
		// The loop runs one step past the points. Step 0 is DOWN at the first point, the middle
		// steps are MOVE, and the extra last step repeats the last point as UP because min clamps
		// the index.
		for (int n = 0; n <= points.length; n++) {
			int i = points[Math.min(n, points.length - 1)] - 1;
			// Point i (0-based) sits at the centre of cell column i%3, row i/3 in a 3 by 3 grid.
			// For point 6 on a 900 box, i=5 gives column 2 and row 1, so x = 5*900/6 = 750 and y =
			// 3*900/6 = 450.
			float x = (w.getWidth() - side) / 2 + (i % 3 * 2 + 1) * side / 6;
			float y = (w.getHeight() - side) / 2 + (i / 3 * 2 + 1) * side / 6;
			int action = n == 0 ? MotionEvent.ACTION_DOWN : n == points.length ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			w.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
		}
		// Idling one second lets the pad's delayed state changes run before the next draw.
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
	}

	private Activity configure() {
		SPGestureControl.configGesture(app);
		// configGesture records a launch, which is replayed into a built SPGestureActivity.
		return Robolectric.buildActivity(SPGestureActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
	}

	@Test
	public void configuringAndChangingTheGesture() throws Exception {
		Activity config = configure();
		View root = config.findViewById(android.R.id.content);
		draw(root, 1, 2, 3);
		// Three points are rejected as too few.
		assertTrue(ShadowToast.showedToast("手势至少需要4个点"));
		draw(root, 1, 2, 3, 6);
		// Two different four-point patterns are rejected, and no password is stored.
		draw(root, 1, 2, 3, 9);
		assertTrue(ShadowToast.showedToast("两次手势不匹配"));
		assertFalse(SPGestureData.hasPassword(app));
		draw(root, 1, 2, 3, 6);
		draw(root, 1, 2, 3, 6);
		assertTrue(config.isFinishing());
		// The stored password is the drawn point digits in order, so 1, 2, 3, 6 becomes "1236".
		assertTrue(SPGestureData.validatePassword(app, "1236"));

		config = configure();
		root = config.findViewById(android.R.id.content);
		// When changing the gesture, the old pattern must be entered first. A wrong one fails,
		// then the correct one is followed by the new pattern twice.
		draw(root, 7, 8, 9, 6);
		assertTrue(ShadowToast.showedToast("手势验证失败"));
		draw(root, 1, 2, 3, 6);
		draw(root, 7, 5, 3, 6);
		draw(root, 7, 5, 3, 6);
		assertTrue(config.isFinishing());
		assertTrue(SPGestureData.validatePassword(app, "7536"));
	}

	private Dialog lock() throws Exception {
		TestGateway.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	@Test
	public void verifyPopsTheLock() throws Exception {
		SPGestureData.setPassword(app, "1236");
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		SPGestureControl.startVerify(activity, 1, 60, true, closed::add);
		Dialog dialog = lock();
		// The lock fills the window rather than floating.
		assertFalse(dialog.getWindow().isFloating());
		draw(dialog.getWindow().getDecorView(), 1, 2, 3, 9);
		assertTrue(dialog.isShowing());
		// A wrong pattern keeps the lock showing and does not call the callback.
		assertTrue(closed.isEmpty());
		draw(dialog.getWindow().getDecorView(), 1, 2, 3, 6);
		// The right pattern closes the lock and reports true.
		assertFalse(dialog.isShowing());
		assertEquals("[true]", closed.toString());
	}

	@Test
	public void returningAfterOverTimePopsTheLock() throws Exception {
		SPGestureData.setPassword(app, "1236");
		ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
		// With the fourth argument false, no lock is shown at the start and the callback reports
		// true at once.
		SPGestureControl.startVerify(controller.get(), 1, 1, false, closed::add);
		assertEquals("[true]", closed.toString());
		for (int i = 0; i < 2; i++) {
			// short absences, with a longer stay between them
			controller.pause().stop();
			controller.restart().resume();
			shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
			// Coming straight back from a short absence must not show the lock.
			assertTrue(ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
			Thread.sleep(1100);
		}

		controller.pause().stop();
		// Being away for 1.1 seconds brings the lock back on resume.
		Thread.sleep(1100);
		controller.restart().resume();
		assertTrue(lock().isShowing());

		SPGestureControl.stopVerify();
		// stopVerify disables the lock, and clearData removes the stored password.
		assertFalse(SPGestureControl.isEnabled());
		SPGestureControl.clearData(app);
		assertFalse(SPGestureData.hasPassword(app));
	}

	@Test
	public void fingerprintSuccessClosesTheLock() throws Exception {
		// The fingerprint shadow is given detected hardware and one enrolled print, and the app is
		// granted the permission, so the lock can use fingerprint.
		ShadowFingerprintManager fm = Shadow.extract(app.getSystemService(Context.FINGERPRINT_SERVICE));
		fm.setIsHardwareDetected(true);
		fm.setDefaultFingerprints(1);
		shadowOf(app).grantPermissions(android.Manifest.permission.USE_FINGERPRINT);
		SPGestureData.setPassword(app, "1236");
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		SPGestureControl.startVerify(activity, 1, 60, true, closed::add);
		Dialog dialog = lock();
		fm.authenticationSucceeds();
		// Idling the main looper delivers the success callback, which must close the lock and
		// report true.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(dialog.isShowing());
		assertEquals("[true]", closed.toString());
	}
}
