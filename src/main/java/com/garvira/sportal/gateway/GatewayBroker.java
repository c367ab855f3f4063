package com.garvira.sportal.gateway;

import com.garvira.comm.utils.SPIntentUtil;
import com.garvira.sportal.gateway.msg.GatewayReq;
import com.garvira.sportal.gateway.msg.GatewayRsp;

/**
 * Runs one request off the main thread and hands the reply to the callback on the main thread,
 * unless aborted first.
 */
public class GatewayBroker {
	public interface BrokerCallback {
		void onGatewayBrokerRsp(GatewayRsp msgrsp);
	}

	private volatile boolean mAborted = false;
	private volatile boolean mDone = false;

	public GatewayBroker(final String host, final int port, final String sni, final GatewayReq req, final BrokerCallback callback) {
		new Thread("GatewayBroker-" + req.msgid) {
			public void run() {
				final GatewayRsp rsp = GatewayLink.exchange(host, port, sni, req);
				SPIntentUtil.runOnMainThread(new Runnable() {
					public void run() {
						mDone = true;
						if (!mAborted && callback != null) {
							callback.onGatewayBrokerRsp(rsp);
						}
					}
				}, 0);
			}
		}.start();
	}

	public boolean isPending() {
		return !mDone && !mAborted;
	}

	public void abort() {
		mAborted = true;
	}
}
