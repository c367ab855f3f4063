package com.garvira.sportal.gateway;

import com.garvira.sportal.gateway.msg.GatewayReq;
import com.garvira.sportal.gateway.msg.GatewayRsp;

/** Session requests of the secure access client. */
public class GatewayBrokerSAC {
	/** Ends the ticket at the gateway; runs on the caller's thread. */
	public static GatewayRsp vpnLogout(String host, int port, String sni, String ticketstr) {
		GatewayReq req = new GatewayReq("logout");
		req.data.put("ticket", ticketstr);
		return GatewayLink.exchange(host, port, sni, req);
	}
}
