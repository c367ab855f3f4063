package com.garvira.comm.net;

import java.io.Serializable;

/** An inclusive range of IPv4 addresses held as unsigned values. */
public class SPIPRange implements Serializable {
	private static final long serialVersionUID = 1L;

	public long start;
	public long end;

	public SPIPRange(long start, long end) {
		this.start = start;
		this.end = end;
	}
}
