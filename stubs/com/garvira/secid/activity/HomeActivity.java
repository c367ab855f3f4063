/*
 * Stand-in for the 360ID app's HomeActivity: answers the request it is started with
 * (SecIDStandIn.answer) as its result and finishes.
 */
package com.garvira.secid.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.garvira.sportal.sdk.LibSecIDSDKLite;
import com.garvira.stubs.secid.SecIDStandIn;

public class HomeActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle req = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
		Bundle rsp = SecIDStandIn.answer(req.getString(LibSecIDSDKLite.KEY_REQUEST_CMD, ""), req);
		setResult(rsp != null ? RESULT_OK : RESULT_CANCELED, rsp != null ? new Intent().putExtras(rsp) : null);
		finish();
	}
}
