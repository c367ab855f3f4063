/*
 * Writes the stack trace of each uncaught exception to sp_error.txt under the external storage
 * root, and can later upload that file as a form POST. instance() lazily builds one shared
 * handler, which captures the default handler in place at that moment and forwards every crash to
 * it after writing. commitError reads the same path, so an upload sends everything the handler has
 * accumulated; the file is not removed after sending.
 */
package com.garvira.comm.utils;

import android.content.Context;
import android.os.Build;

import com.garvira.PLog;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SPErrorHandler implements Thread.UncaughtExceptionHandler {
	private static SimpleDateFormat FMT_DATETIME = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()); 

	public static SPErrorHandler instance() {
		return _instance == null? (_instance = new SPErrorHandler()) : _instance;
	}
	
	private Thread.UncaughtExceptionHandler mPrevExpHdr;
	private String mErrorFile;
	private static SPErrorHandler _instance = null;
	
	private SPErrorHandler() {
		mPrevExpHdr = Thread.getDefaultUncaughtExceptionHandler();
		mErrorFile = SPFileUtil.getSdCardPath()+"/sp_error.txt"; 
		System.out.println(mErrorFile);
	}

	/**
	 * Appends the stack trace of an uncaught exception to the error file,
	 * starting a new file with device info when it is missing or over 2 MB.
	 */
	@Override
    public void uncaughtException(Thread thread, Throwable ex) {
		try {
			File file = new File(mErrorFile);
			// The size is checked only before a write, so the file can pass the limit by one trace
			// before the next crash starts it over with a fresh device header.
			if ( !file.exists() || file.length() > (1024 << 11) ) {
				file.delete();
				// The parent directories are created first because createNewFile throws when they
				// are missing.
				file.getParentFile().mkdirs();
				file.createNewFile();
				
				StringBuilder sb = new StringBuilder();
				sb.append("\nDISPLAY=" + Build.DISPLAY);
				sb.append("\nPRODUCT=" + Build.PRODUCT);
				sb.append("\nMODEL=" + Build.MODEL);
				sb.append("\nDEVICE=" + Build.DEVICE);
				sb.append("\nMANUFACTURER=" + Build.MANUFACTURER);
				sb.append("\nVERSION=" + Build.VERSION.SDK_INT);

				FileWriter writer = new FileWriter(file);
				writer.write(sb.toString());
				writer.close();
			}
			
			// Append mode keeps the device header and earlier crashes; each crash adds a separator
			// line, a timestamp to the minute and the trace.
			PrintWriter out = new PrintWriter(new BufferedWriter(new FileWriter(mErrorFile, true)));
			out.println("\n\n  ----===================----- ");
			out.println(FMT_DATETIME.format(new Date()));
			ex.printStackTrace(out);
			if ( ex.getCause() != null ) {
			    ex.getCause().printStackTrace(out);
			}
			out.close();
		} catch (Throwable e) { }
		// The handler that was in place before ends or reports the crash as it would have.
		if ( mPrevExpHdr != null ) {
			mPrevExpHdr.uncaughtException(thread, ex);
		}
    }
	
	/**
	 * Nothing happens when the error file is missing. The file bytes are decoded as UTF-8 and both
	 * fields are URL-encoded, e.g. "a b" becomes "a+b". The response code is only logged, and any
	 * failure is logged and dropped.
	 */
	public static void commitError(final Context context,
			final String url, final String custdata) {
		final String path = SPFileUtil.getSdCardPath()+"/sp_error.txt"; 
		File errfile = new File(path);
		if ( !errfile.exists() ) {
			return;
		}
		// The file and custdata go out as a form POST on a worker thread.
		new Thread() {
			public void run() {
				try {
					String body = "custdata=" + URLEncoder.encode(SPStringUtil.opt(custdata), "UTF-8")
							+ "&error=" + URLEncoder.encode(new String(SPFileUtil.readFile(path), "UTF-8"), "UTF-8");
					HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setDoOutput(true);
					conn.setRequestMethod("POST");
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					OutputStream outs = conn.getOutputStream();
					outs.write(body.getBytes("UTF-8"));
					outs.close();
					PLog.v("commitError %s: %d", url, conn.getResponseCode());
					conn.disconnect();
				} catch (Exception ex) {
					PLog.v(ex);
				}
			}
		}.start();
	}
	

}
