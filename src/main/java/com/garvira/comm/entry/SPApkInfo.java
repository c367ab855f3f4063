package com.garvira.comm.entry;

import android.graphics.drawable.Drawable;

/** What an APK file tells of its app. */
public class SPApkInfo {
	public String apkpath;
	public String pkgname;
	public String appname;
	public Drawable icon;
	public CharSequence desc;
}
