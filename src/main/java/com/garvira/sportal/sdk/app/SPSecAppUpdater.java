/*
 * Checks the app store behind the VPN gateway for a newer build of this app and offers to install
 * it. check fills an AsyncTask with the context and app id before starting it, and onPreExecute
 * shows a waiting popup. In the background, the store is queried with the VPN host, port, session
 * ticket, package name and app id. An entry comes back only when it matches this package and its
 * mtime differs from the local pack time in seconds. onPostExecute closes the popup and shows
 * either an update dialog, whose confirm button starts the install, or a "no update" notice.
 */
package com.garvira.sportal.sdk.app;

import android.content.Context;
import android.os.AsyncTask;

import com.garvira.PLog;
import com.garvira.comm.app.SPApplication;
import com.garvira.comm.utils.SPSystemUtil;
import com.garvira.comm.view.SPPopupClosedListener;
import com.garvira.comm.view.SPPopupMsgBox;
import com.garvira.comm.view.SPPopupWaiting;
import com.garvira.sportal.entry.SPAppInfo;
import com.garvira.sportal.gateway.GatewayAgentAppstore;
import com.garvira.sportal.gateway.msg.GatewayRsp;
import com.garvira.sportal.service.PortalSession;

import java.util.List;

public class SPSecAppUpdater
{
	public static void check(Context context, String app_identify)
	{
		// The fields are set before execute because onPreExecute and doInBackground read them.
		CheckTask task = new CheckTask();
		task.context	= context;
		task.appID		= app_identify;
		task.execute();
	}

	static	class CheckTask extends AsyncTask<String, String, SPAppInfo>
	{
	private CheckTask() {}

	@Override
	protected SPAppInfo doInBackground(String ... params)
	{
		String	addr	= PortalSession.vpnHost();
		int		port	= PortalSession.vpnPort();
		String	ticket	= PortalSession.instance(context).me().ticketstr;
		String	pkgname	= SPApplication.getPkgName(context);

		GatewayRsp	rsp	= GatewayAgentAppstore.queryAppList(addr, port, ticket, pkgname, appID);
		if (0 == rsp.errcode)
		{
			// Only the first entry in the returned list is compared.
			List<SPAppInfo>	apps = (List<SPAppInfo>) rsp.getData();
			if (!apps.isEmpty())
			{
				SPAppInfo	store_app	= apps.get(0);
				// Pack time is in milliseconds and is cut to seconds to match the store's mtime.
				// For example, 5999 ms becomes 5, so a store mtime of 5 means no update. Any
				// difference, newer or older, counts as an update.
				long		local_time	= SPSystemUtil.getAppPackTime(context) / 1000;
				PLog.v("Check Update: local_time=" + local_time + ", store_time=" + store_app.mtime);
				if (pkgname.equals(store_app.pkgname) && (local_time != store_app.mtime))
				{
					return	store_app;
				}
			}
		}

        return null;
	}

	@Override
	protected void onPreExecute()
	{
		waiting = SPPopupWaiting.popup(context, "正在检查更新，请稍候", null, null);
		super.onPreExecute();
	}

	@Override
	protected void onPostExecute(SPAppInfo result)
	{
		waiting.close(-1);

		if (result != null)
		{
			SPPopupMsgBox.msgbox(context
					, "发现更新 " + result.title	//	title
					, result.comment	//	msg
					, new SPPopupClosedListener()
					{
						public void onDismissPositive(android.content.DialogInterface dialog)
						{
		                	super.onDismissPositive(dialog);
		                	// Confirming hands the store entry to the install helper with the app
		                	// target.
		                	SPInstallHelper.instance(context).startInstall(result, SPSecFileUpdateActivity.TARGET_APP);
						}
					}
					, "下载并更新" //	btn1
					, "放弃"     //	btn2
					, null           //	btn3
				);
		}
		else
		{
			SPPopupMsgBox.popup(context, "提示", "没有更新");
		}
		super.onPostExecute(result);
	}

	Context context;
	private String appID;
	private SPPopupWaiting waiting;
	}
}
