package com.garvira.sportal.entry;

import java.io.Serializable;

/** The load a gateway node reports, for picking the least busy one. */
public class SPLoadItem implements Serializable {
	private static final long serialVersionUID = 1L;

	public String host;
	public int port;
	public int load;
}
