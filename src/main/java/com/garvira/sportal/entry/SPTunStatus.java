package com.garvira.sportal.entry;

import com.garvira.comm.net.SPIPRouteItem;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/** The NC tunnel as it stands: state, address, routes and traffic. */
public class SPTunStatus {
	public int status;
	public String ipaddr = "";
	public String vpn_host = "";
	public int vpn_port;
	public int mtu;
	/** when the tunnel came up (ms) */
	public long ctime;
	public final List<String> dns = new ArrayList<String>();
	public final List<SPIPRouteItem> routes = new ArrayList<SPIPRouteItem>();
	public final AtomicLong bytesUp = new AtomicLong();
	public final AtomicLong bytesDown = new AtomicLong();

	public void clear() {
		ipaddr = "";
		vpn_host = "";
		vpn_port = 0;
		mtu = 0;
		ctime = 0;
		dns.clear();
		routes.clear();
		bytesUp.set(0);
		bytesDown.set(0);
	}
}
