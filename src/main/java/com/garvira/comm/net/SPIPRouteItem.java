package com.garvira.comm.net;

/** A route as dotted address and mask. */
public class SPIPRouteItem {
	public String ip;
	public String mask;

	public SPIPRouteItem(String ip, String mask) {
		this.ip = ip;
		this.mask = mask;
	}

	@Override
	public String toString() {
		return ip + "/" + mask;
	}
}
