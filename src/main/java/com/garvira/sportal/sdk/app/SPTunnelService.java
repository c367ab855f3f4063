/*
 * Runs a background service started for the VPN portal session. spStart launches it with SP_LOGIN
 * set. Any start without that flag, such as a sticky restart by the system, restores the session
 * first. Each start posts two messages to a handler on a private background thread. The handlers
 * keep these as repeating timers by removing pending copies and re-posting: one every minute, and
 * a DNS flush every 1800 ms that runs only while the session is logged in. Removing the app's task
 * stops NC and updates the notification, and onDestroy ends the thread.
 */
package com.garvira.sportal.sdk.app;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.garvira.PLog;
import com.garvira.comm.utils.SPNetUtil;
import com.garvira.sportal.sdk.vpn.SPNCServiceManagement;
import com.garvira.sportal.service.PortalSession;

public class SPTunnelService extends Service
{
    /**
     * A failure to start the service is only logged, so callers are never thrown an exception.
     */
    public static void spStart(Context ctx)
    {
    	try
    	{
            PLog.v("Starting SPTunnelService");
    		Intent intent = new Intent(ctx, SPTunnelService.class);
    		intent.putExtra("SP_LOGIN", true);
    		ctx.startService(intent);
    	}
    	catch(Exception ex)
    	{
    		PLog.v(ex);
    	}
    }

	@Override
	public IBinder onBind(Intent intent)
	{
		return	null;
	}

    @Override
    public void onCreate()
    {
        PLog.v("SPTunnelService.onCreate()");

        // The periodic work runs on this background thread, not on the main thread.
        HandlerThread thread = new HandlerThread("ServiceStartArguments", android.os.Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();

        mServiceLooper = thread.getLooper();
        mServiceHandler = new ServiceHandler(mServiceLooper);

        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
		PLog.v("SPTunnelService.onStartCommand(), pid=%d, flags=%d, startId=%d", android.os.Process.myPid(), flags, startId);

		boolean	success = false;
		try
		{
			// After a sticky restart the intent can be null. The exception is swallowed, success
			// stays false, and the session is restored.
			success = intent.getBooleanExtra("SP_LOGIN", false);
		}
		catch(Exception ex)	{}
		if (!success)
			PortalSession.restore(this);	//restore session when sp-service restart

       	// Each start posts both timers. Repeated starts do not multiply them, because every
       	// handled message first removes pending copies of its kind.
       	mServiceHandler.sendEmptyMessageDelayed(WHAT_HOOK_HELPER, 200);
		mServiceHandler.sendEmptyMessageDelayed(WHAT_FLUSH_DNS, 1800);

        return START_STICKY;
    }

	private final class ServiceHandler extends Handler
    {
        public ServiceHandler(Looper looper)
        {
            super(looper);
        }

		@Override
        public void handleMessage(Message msg)
        {
        	if (msg.what == WHAT_HOOK_HELPER)
        	{
            	// Removing and then re-posting keeps exactly one pending message of this kind,
            	// repeating every TIMER_PERIOD.
            	mServiceHandler.removeMessages(WHAT_HOOK_HELPER);
	            	mServiceHandler.sendEmptyMessageDelayed(WHAT_HOOK_HELPER, TIMER_PERIOD);
        	}
        	else if (msg.what == WHAT_FLUSH_DNS)
        	{
            	mServiceHandler.removeMessages(WHAT_FLUSH_DNS);
				// The DNS flush repeats every 1800 ms whether or not the session is logged in, and
				// does work only when it is.
				mServiceHandler.sendEmptyMessageDelayed(WHAT_FLUSH_DNS, 1800);
    			PortalSession	session = PortalSession.instance(SPTunnelService.this);
    			if (session.isLogin())
    			{
					session.flushIPHost();
					SPNetUtil.isNetworkAvailable(SPTunnelService.this);
    			}
        	}
        }
    }

    @Override
    public void onDestroy()
    {
        PLog.v("SPTunnelService.onDestroy()");
        // Quitting the looper ends the background thread and drops any messages still pending.
        mServiceLooper.quit();
    }

    @Override
    public void onTaskRemoved(Intent aRootIntent)
    {
        PLog.v("SPTunnelService.onTaskRemoved()");

			// Removing the app's task stops NC and calls showNotification with false.
			SPNCServiceManagement.stopNC(this);

		SPNotifyManager.showNotification(this, false);

        super.onTaskRemoved(aRootIntent);
    }

    private Looper mServiceLooper;
    private ServiceHandler mServiceHandler;
	private static final int 	WHAT_HOOK_HELPER	= 0x556E5655;
	private static final int 	WHAT_FLUSH_DNS		= 0x55596A00;

	/**
	 * One minute, or 60,000 ms.
	 */
	private static final long TIMER_PERIOD = 1 * 60 * 1000;
}
