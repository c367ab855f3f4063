package com.garvira.sportal.gateway;

import com.garvira.sportal.jni.SPLibBridge;

/**
 * Message link to the gateway.
 */
public class GatewayLink {
	/**
	 * 0 for no SM cipher, else the SSL_FLAG_SMX_* value of the SM algorithm the cipher names,
	 * e.g. 4 for "ECC-SM4-SM3".
	 */
	public static int getSSLSMXVersion(String cipher) {
		if (cipher != null) {
			String[] parts = cipher.toUpperCase().split("-");
			for (int i = 1; i < parts.length; i++) {
				if (parts[i].equals("SM1")) {
					return SPLibBridge.SSL_FLAG_SMX_SM1;
				} else if (parts[i].equals("SM4")) {
					return SPLibBridge.SSL_FLAG_SMX_SM4;
				}
			}
		}
		return 0;
	}
}
