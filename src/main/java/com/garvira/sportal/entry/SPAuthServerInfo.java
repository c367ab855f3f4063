package com.garvira.sportal.entry;

import java.io.Serializable;

/**
 * An authentication server of the gateway. sub_type tells its kind: 0 password, 5 and 19 SM
 * certificate, 9 SMS code, 12 and 16 token, 14 email code.
 */
public class SPAuthServerInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	public String name = "";
	public int sub_type;
	public int sub_token;
	/** where a code goes: a phone number or an email address */
	public String vcode_target = "";
	public String sub_key_container = "";
	public String sub_key_app = "";
}
