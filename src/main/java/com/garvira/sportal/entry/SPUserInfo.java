package com.garvira.sportal.entry;

import java.io.Serializable;

/** The signed-in user: uid below 1 while a second step is due. */
public class SPUserInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	public int uid;
	public byte[] ticket = new byte[0];
	/** the ticket as the gateway sends it (base64) */
	public String ticketstr = "";
}
