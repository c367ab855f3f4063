/*
 * Helpers for screen metrics and text fields: converting dp to pixels, reading orientation, screen
 * size and status bar height, and turning off the keyboard or editing for an EditText.
 */
package com.garvira.comm.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.EditText;

public class SPViewUtil {
	private SPViewUtil() {}

	public static float dp2px(Context context, float dp) {
		// Multiplies by the display density. For example, 16 dp at density 2.0 gives 32 px.
		return dp * context.getResources().getDisplayMetrics().density;
	}

	/** The keyboard does not pop up by itself for the field. */
	public static void disableAutoKB(Activity activity, EditText edit) {
		activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// Together with the window mode above, focusing the field does not bring up the soft
		// keyboard.
		edit.setShowSoftInputOnFocus(false);
	}

	public static void setTextReadonly(EditText edit, boolean readonly) {
		edit.setFocusable(!readonly);
		edit.setFocusableInTouchMode(!readonly);
		edit.setCursorVisible(!readonly);
	}

	public static boolean isLandscape(Context context) {
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	public static Point screenSize(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return new Point(dm.widthPixels, dm.heightPixels);
	}

	public static int getStatusBarHeight(Context context) {
		// Looks up the system's status_bar_height dimension by name. If it is not found, the
		// result is 0.
		int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
	}
}
