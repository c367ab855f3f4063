package com.garvira.sportal.entry;

import java.util.ArrayList;
import java.util.List;

/** What the gateway's portal offers before sign-in. */
public class SPPortalInfo {
	/** networks allowed to sign in, as SPNetUtil's bits; 0 allows any */
	public int carrierTypes;
	public List<SPAuthServerInfo> authList = new ArrayList<SPAuthServerInfo>();
	public boolean smxCertEnable;
	public String smxAlgCipher = "";
	public String smxContainer = "";
	public String smxApp = "";

	/** The network bits (Wi-Fi and the three carriers) that the portal's carrier types allow. */
	public static int terminalMask(int carrierTypes) {
		return carrierTypes & 0x0F;
	}
}
