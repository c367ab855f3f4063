package com.garvira.sportal.entry;

import com.garvira.comm.net.SPIPRange;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** What the gateway, and the app's own settings, allow the signed-in user. */
public class SPUserPolicy implements Serializable {
	private static final long serialVersionUID = 1L;

	public boolean vspaceEnable;
	public String vspaceAlgo = "";
	/** ';'-separated package names */
	public String vspaceWhiteList = "";
	public String vspaceBlackList = "";
	public boolean vspaceEraseOnRooted;
	public boolean inetBlockingEnable;
	public List<SPIPRange> inetBlockingBlackList = new ArrayList<SPIPRange>();
	public boolean pkgappNCEnable;
	public boolean pkgappNotifyEnable;
	public int pkgappUpgrade;
}
