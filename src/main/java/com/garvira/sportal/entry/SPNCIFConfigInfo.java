package com.garvira.sportal.entry;

import com.garvira.comm.net.SPIPCIDR;

import java.util.ArrayList;
import java.util.List;

/** The NC tunnel's interface as the gateway assigns it. */
public class SPNCIFConfigInfo {
	public String ipaddr = "";
	/** {ip, mask} pairs */
	public List<String[]> routes = new ArrayList<String[]>();
	public List<SPIPCIDR> routeList = new ArrayList<SPIPCIDR>();
	public String[] dns = new String[0];
	/** routes by the services instead of the gateway's routes */
	public boolean routeAuto;
}
