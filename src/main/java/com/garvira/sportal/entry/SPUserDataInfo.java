package com.garvira.sportal.entry;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** The user's data from the gateway: services, hosts and policy. */
public class SPUserDataInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	/** not 0: the device must be bound to the user (putHostbind) first */
	public int needsBind;
	public String eid = "";
	public String authType = "";
	public String smxAlgCipher = "";
	public List<SPServiceInfo> services = new ArrayList<SPServiceInfo>();
	public List<IPHost> hosts = new ArrayList<IPHost>();
	public SPUserPolicy policy = new SPUserPolicy();
}
