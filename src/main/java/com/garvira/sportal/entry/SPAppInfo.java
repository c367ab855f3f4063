package com.garvira.sportal.entry;

import java.io.Serializable;

/** A build of an app in the gateway's app store. */
public class SPAppInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	public String pkgname = "";
	/** build time in seconds */
	public long mtime;
	public String title = "";
	public String comment = "";
}
