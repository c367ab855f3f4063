package com.garvira.sportal.sdk.vpn;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;

import com.garvira.PLog;

/** Starts and stops the NC tunnel service. */
public class SPNCServiceManagement {
	/** the data of the last start, for a reconnect */
	public static SPNCDataInfo mNCData = null;

	/**
	 * Starts SPNCService with the data. While the user has not yet let this app run a VPN, the
	 * system's consent screen is shown instead and nothing starts.
	 */
	public static boolean startNC(Context context, SPNCDataInfo ncdata) {
		mNCData = ncdata;
		Intent consent = VpnService.prepare(context);
		if (consent != null) {
			PLog.i("startNC: VPN consent needed");
			consent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(consent);
			return false;
		}
		Intent intent = new Intent(context, SPNCService.class);
		intent.setAction(SPNCService.START_SERVICE);
		intent.putExtra(SPNCService.NC_DATA, ncdata);
		context.startService(intent);
		return true;
	}

	/** Ends the tunnel's worker, which then closes the tunnel and reports state 0. */
	public static void stopNC(Context context) {
		SPNCService.setRunning(false);
		context.stopService(new Intent(context, SPNCService.class));
	}
}
