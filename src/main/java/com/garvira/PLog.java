package com.garvira;

import com.garvira.comm.SPLog;

/**
 * Static logging facade over SPLog with the default tag.
 */
public class PLog {
	private static final SPLog log = SPLog.getLog(null);

	public static void v(Throwable tr) {
		log.v(tr);
	}

	public static void v(String fmt, Object... args) {
		log.v(fmt, args);
	}

	public static void i(String fmt, Object... args) {
		log.i(fmt, args);
	}
}
