/*
 * Robolectric tests for the popup dialogs: message box, waiting box, text input box, single-choice
 * list and file chooser. Each popup is shown on a real Activity, and the main looper is idled so
 * the dialog appears. Buttons or list items are then clicked through shadows, and the callbacks
 * append text to events, whose order the assertions check.
 */
package com.garvira.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import com.garvira.comm.utils.SPFileUtil;
import com.garvira.comm.view.SPPopupChoice;
import com.garvira.comm.view.SPPopupClosedListener;
import com.garvira.comm.view.SPPopupInputBox;
import com.garvira.comm.view.SPPopupMsgBox;
import com.garvira.comm.view.SPPopupWaiting;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CommViewTest {
	private Activity activity;
	/**
	 * Collects callback results in call order. JUnit builds a fresh instance for each test, so the
	 * list starts empty every time.
	 */
	private final List<String> events = new ArrayList<String>();

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/**
	 * Idles the main looper first, so that a dialog shown through a posted message exists before
	 * it is fetched.
	 */
	private static AlertDialog latest() {
		shadowOf(Looper.getMainLooper()).idle();
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static void click(AlertDialog dlg, int which) {
		dlg.getButton(which).performClick();
		// Lets the dismissal and listener callbacks posted by the click run before the assertions.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void msgBoxAndWaiting() {
		// Only the negative and neutral callbacks are overridden; clicking the negative button
		// must record no and close the box.
		SPPopupMsgBox box = SPPopupMsgBox.msgbox(activity, "t", "m", new SPPopupClosedListener() {
			@Override public void onDismissNegative(DialogInterface d) { events.add("no"); }
			@Override public void onDismissNeutral(DialogInterface d) { events.add("cancel"); }
		}, "yes", "no", "cancel");
		assertTrue(box.dialog().isShowing());
		click(latest(), DialogInterface.BUTTON_NEGATIVE);
		assertFalse(box.dialog().isShowing());
		assertEquals("[no]", events.toString());

		SPPopupWaiting waiting = SPPopupWaiting.popup(activity, "wait", null, null);
		assertTrue(waiting.dialog().isShowing());
		waiting.close(-1);
		assertFalse(waiting.dialog().isShowing());
	}

	@Test
	public void inputBoxOkAndCancel() {
		SPPopupInputBox.SPInputBoxCallback cb = (text, checked) -> events.add(text + "/" + checked);
		SPPopupInputBox box = SPPopupInputBox.inputBox(activity, "pin", "remember", cb);
		AlertDialog dlg = latest();
		assertSame(dlg, box.dialog());
		EditText edit = firstEdit(dlg.getWindow().getDecorView());
		edit.setText("1234");
		// OK with the unticked remember box reports the typed text and false.
		click(dlg, DialogInterface.BUTTON_POSITIVE);
		// This box has no checkbox label. Cancelling it reports a null text and false, which gives
		// the second event.
		SPPopupInputBox.inputBox(activity, "pin", null, cb);
		click(latest(), DialogInterface.BUTTON_NEGATIVE);
		assertEquals("[1234/false, null/false]", events.toString());
	}

	/**
	 * Depth-first search for the first EditText under a view; returns null when there is none.
	 */
	private static EditText firstEdit(android.view.View v) {
		if (v instanceof EditText) return (EditText) v;
		if (v instanceof android.view.ViewGroup) {
			android.view.ViewGroup g = (android.view.ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				EditText e = firstEdit(g.getChildAt(i));
				if (e != null) return e;
			}
		}
		return null;
	}

	@Test
	public void singleChoiceAndFileChooser() {
		SPPopupChoice.SPChoiceCallback cb = (index, text) -> events.add(index + ":" + text);
		SPPopupChoice.singleChoice(activity, "pick", new CharSequence[]{"a", "b"}, 0, cb);
		// Picks the second item, so the callback receives index 1 and its text b.
		shadowOf(latest()).clickOnItem(1);
		shadowOf(Looper.getMainLooper()).idle();

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File docs = new File(SPFileUtil.getSdCardPath(), "docs");
		docs.mkdirs();
		SPFileUtil.writeFile(docs + "/a.txt", new byte[]{1});
		SPFileUtil.writeFile(docs + "/b.bin", new byte[]{1});
		// Only *.txt files are offered, and directories are listed in brackets, such as [docs].
		SPPopupChoice.choiceFile(activity, new String[]{"*.txt"}, cb);
		AlertDialog root = latest();
		ListView list = root.getListView();
		// The position of [docs] among the card's entries is not fixed, so it is looked up.
		int at = -1;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if ("[docs]".equals(list.getAdapter().getItem(i).toString())) at = i;
		}
		shadowOf(root).clickOnItem(at);
		AlertDialog sub = latest();
		// Inside docs the list holds [..] for the parent and a.txt, with b.bin filtered out. Item
		// 1 is therefore the text file, and its absolute path is reported.
		assertEquals(2, sub.getListView().getAdapter().getCount());
		assertEquals("[..]", sub.getListView().getAdapter().getItem(0).toString());
		shadowOf(sub).clickOnItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[1:b, 1:" + new File(docs, "a.txt").getAbsolutePath() + "]", events.toString());

		// With the storage root pointing at a missing folder, the chooser opens with an empty
		// list.
		ShadowEnvironment.setExternalStorageDirectory(new File(activity.getCacheDir(), "missing").toPath());
		SPPopupChoice.choiceFile(activity, null, cb);
		assertEquals(0, latest().getListView().getAdapter().getCount());
	}
}
