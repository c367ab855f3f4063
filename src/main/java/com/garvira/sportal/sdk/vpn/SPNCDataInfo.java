package com.garvira.sportal.sdk.vpn;

import com.garvira.comm.net.SPIPRange;
import com.garvira.sportal.entry.SPServiceInfo;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** What SPNCService needs to bring the NC tunnel up. */
public class SPNCDataInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	/** renew the login when the gateway reports the user offline */
	public boolean autoLogin;
	public boolean toastMsg = true;
	public byte[] ticket = new byte[0];
	public String username = "";
	public String vpn_host = "";
	public int vpn_port = 443;
	public List<SPServiceInfo> svcList = new ArrayList<SPServiceInfo>();
	public List<String> allowedPkgNames = new ArrayList<String>();
	public List<String> bypassPkgNames = new ArrayList<String>();
	public List<String> bypassIPs = new ArrayList<String>();
	/** failed connection attempts before giving up; 0 retries for ever */
	public int errorTimes;
	public boolean inetBlockingEnable;
	public List<SPIPRange> inetBlockingBlackList = new ArrayList<SPIPRange>();
}
