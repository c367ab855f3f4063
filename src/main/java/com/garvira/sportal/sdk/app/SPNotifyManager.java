package com.garvira.sportal.sdk.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.garvira.comm.app.SPResourseKit;
import com.garvira.sportal.service.PortalSession;

/** The ongoing notification that the secure session is on. */
public class SPNotifyManager
{
	private static final int NOTIFY_ID = 0x5350;
	private static final String CHANNEL_ID = "sportal_session";

	/** show: post or update it; otherwise remove it. */
	public static void showNotification(Context context, boolean show)
	{
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		if (!show)
		{
			nm.cancel(NOTIFY_ID);
			return;
		}
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "安全会话", NotificationManager.IMPORTANCE_LOW));
			builder = new Notification.Builder(context, CHANNEL_ID);
		}
		else
		{
			builder = new Notification.Builder(context);
		}
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		if (launch != null)
		{
			builder.setContentIntent(PendingIntent.getActivity(context, 0, launch, PendingIntent.FLAG_IMMUTABLE));
		}
		builder.setSmallIcon(SPResourseKit.getResId(context, "drawable", "sportal_notify_icon"))
				.setContentTitle(context.getApplicationInfo().loadLabel(context.getPackageManager()))
				.setContentText("安全连接已登录：" + PortalSession.instance(context).username)
				.setOngoing(true);
		nm.notify(NOTIFY_ID, builder.build());
	}
}
