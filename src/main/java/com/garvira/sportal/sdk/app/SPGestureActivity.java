/*
 * Shows the gesture holder's view as the whole screen. When the holder reports that it closed, the
 * activity returns RESULT_OK or RESULT_CANCELED to its caller.
 */
package com.garvira.sportal.sdk.app;

import android.app.Activity;
import android.os.Bundle;

import com.garvira.sportal.sdk.gesture.SPGestureHolder;

/** Sets or changes the gesture; finishes when the holder closes. */
public class SPGestureActivity extends Activity implements SPGestureHolder.OnGestureListener
{
	@Override
	protected void onCreate(Bundle saveInst)
	{
		super.onCreate(saveInst);
		setContentView(SPGestureHolder.build(this, false, this).rootView());
	}

	@Override
	public void OnGestureClose(boolean success)
	{
		setResult(success ? RESULT_OK : RESULT_CANCELED);
		finish();
	}
}
