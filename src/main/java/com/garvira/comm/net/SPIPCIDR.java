/*
 * Holds one IPv4 block as an unsigned start address and prefix length.
 */
package com.garvira.comm.net;

/** An IPv4 block: address/prefix. */
public class SPIPCIDR {
	public long address;
	public int prefix;

	public SPIPCIDR(long address, int prefix) {
		this.address = address;
		this.prefix = prefix;
	}
}
