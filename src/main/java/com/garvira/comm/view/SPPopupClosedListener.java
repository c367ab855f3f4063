package com.garvira.comm.view;

import android.content.DialogInterface;

/**
 * Told which button closed a popup; each method does nothing until overridden.
 */
public class SPPopupClosedListener {
	public void onDismissPositive(DialogInterface dialog) {
	}

	public void onDismissNegative(DialogInterface dialog) {
	}

	public void onDismissNeutral(DialogInterface dialog) {
	}
}
