package com.garvira.sportal.sdk.app;

import android.content.Context;
import android.content.Intent;

import com.garvira.sportal.entry.SPAppInfo;

/** Installs builds from the gateway's app store through SPSecFileUpdateActivity. */
public class SPInstallHelper
{
	private static SPInstallHelper _instance = null;
	private final Context mContext;

	public static synchronized SPInstallHelper instance(Context context)
	{
		if (_instance == null)
			_instance = new SPInstallHelper(context.getApplicationContext());
		return _instance;
	}

	private SPInstallHelper(Context context)
	{
		mContext = context;
	}

	/** Fetches the build and hands it to the system's installer (target: what it updates). */
	public void startInstall(SPAppInfo app, int target)
	{
		Intent intent = new Intent(mContext, SPSecFileUpdateActivity.class);
		intent.putExtra(SPSecFileUpdateActivity.EXTRA_APP, app);
		intent.putExtra(SPSecFileUpdateActivity.EXTRA_TARGET, target);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		mContext.startActivity(intent);
	}
}
