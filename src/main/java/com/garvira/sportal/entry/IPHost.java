package com.garvira.sportal.entry;

import java.io.Serializable;

/** A host name and the address it resolves to. */
public class IPHost implements Serializable {
	private static final long serialVersionUID = 1L;

	public String ip;
	public String host;

	public IPHost(String ip, String host) {
		this.ip = ip;
		this.host = host;
	}
}
