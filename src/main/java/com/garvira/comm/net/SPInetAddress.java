package com.garvira.comm.net;

/** An address with a port range port1-port2. */
public class SPInetAddress {
	public String ip;
	public int port1;
	public int port2;

	public SPInetAddress(String ip, int port1, int port2) {
		this.ip = ip;
		this.port1 = port1;
		this.port2 = port2;
	}
}
