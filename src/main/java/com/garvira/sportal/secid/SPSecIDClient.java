package com.garvira.sportal.secid;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.garvira.comm.app.SPAsyncCallHandler;
import com.garvira.comm.utils.SPIntentUtil;
import com.garvira.sportal.sdk.LibSecIDSDKLite;

/**
 * Asynchronous requests to the 360ID app's provider. The reply comes to the callback on the main
 * thread, with its secid_errcode and secid_errmsg.
 */
public class SPSecIDClient {
	public static final String CONTENT_URI = "content://com.garvira.secid.provider";

	public static void request(final Context context, final String cmd, final Bundle data, final LibSecIDSDKLite.OnLibSecIDSDKCallback callback) {
		// The handler takes its replies on the thread that creates it, so it is made on the main thread.
		SPIntentUtil.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				SPAsyncCallHandler handler = new SPAsyncCallHandler(context.getContentResolver()) {
					@Override
					protected void onCallComplete(int token, Object cookie, Bundle response) {
						if (callback == null) {
							return;
						}
						if (response == null) {
							callback.onLibSecIDSDKResponse(LibSecIDSDKLite.ERR_SECID_UNKOWN, "不支持的请求", null);
						} else {
							callback.onLibSecIDSDKResponse(response.getInt(LibSecIDSDKLite.KEY_SECID_ERRCODE, 0),
									response.getString(LibSecIDSDKLite.KEY_SECID_ERRMSG, ""), response);
						}
					}
				};
				handler.startQuery(0, null, Uri.parse(CONTENT_URI), cmd, null, data);
			}
		}, 0);
	}
}
