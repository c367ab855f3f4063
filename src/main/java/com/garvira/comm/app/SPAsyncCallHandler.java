/*
 * Runs ContentResolver.call requests on one shared background thread and reports each result on
 * the thread that created the handler. startQuery wraps the request in WorkerArgs and posts it to
 * the worker with the token as the message's what. The worker fills in result and posts the same
 * object back, and handleMessage passes the token, cookie and result to onCallComplete.
 */
package com.garvira.comm.app;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.garvira.PLog;

import java.lang.ref.WeakReference;

public class SPAsyncCallHandler extends Handler {
	/**
	 * Weak so that a pending call does not keep the resolver alive; if it has been collected, the
	 * request is dropped and onCallComplete is never called.
	 */
	final WeakReference<ContentResolver> mResolver;
	private static Looper sLooper = null;
	private Handler mWorkerThreadHandler;

	public SPAsyncCallHandler(ContentResolver cr)
	{
		mResolver = new WeakReference<ContentResolver>(cr);
		// The worker thread is started once and shared by all instances.
		synchronized (SPAsyncCallHandler.class) {
			if (sLooper == null) {
				HandlerThread thread = new HandlerThread("SPAsyncCallWorker");
				thread.start();
				sLooper = thread.getLooper();
			}
		}
		mWorkerThreadHandler = new WorkerHandler(sLooper);
	}

	protected static final class WorkerArgs {
		public Handler handler;
		public Uri uri;
		public String method;
		public String arg;
		public Bundle extras;
		public Object cookie;
		public Bundle result;
	}

	protected class WorkerHandler extends Handler {

		public WorkerHandler(Looper looper) {
			super(looper);
		}

		@Override
		public void handleMessage(Message msg) {
			ContentResolver resolver = mResolver.get();
			if (resolver == null) return;
			WorkerArgs args = (WorkerArgs) msg.obj;
			try {
				args.result = resolver.call(args.uri, args.method, args.arg, args.extras);
			} catch (Exception ex) {
				// An unknown provider or a failing method completes with a null result.
				PLog.v(ex);
			}
			Message reply = args.handler.obtainMessage(msg.what, args);
			reply.arg1 = msg.arg1;
			reply.sendToTarget();
		}
	}

	public void startQuery(int token, Object cookie, Uri uri, String method, String arg,
						   Bundle extras) {
		WorkerArgs args = new WorkerArgs();
		args.handler = this;
		args.cookie = cookie;
		args.uri = uri;
		args.method = method;
		args.arg = arg;
		args.extras = extras;
		Message msg = mWorkerThreadHandler.obtainMessage(token, args);
		mWorkerThreadHandler.sendMessage(msg);
	}

	public final void cancelOperation(int token) {
		// Removes only the requests still queued under that token; a call already running still
		// reports through onCallComplete.
		mWorkerThreadHandler.removeMessages(token);
	}

	protected void onCallComplete(int token, Object cookie, Bundle response) {
	}

	@Override
	public void handleMessage(Message msg) {
		WorkerArgs args = (WorkerArgs) msg.obj;
		onCallComplete(msg.what, args.cookie, args.result);
	}
}
