/*
 * Wraps android.util.Log so that each logger carries a fixed tag and an optional bracketed prefix,
 * and printf-style formatting runs only when a message will be emitted. Instances come from
 * getLog, which uses the caller's tag, or getLogp, which uses the default tag plus a prefix. Every
 * logging method compares the one static level with its own severity before calling Log, so
 * setting level to LEVEL_OFF silences all instances at once.
 */
package com.garvira.comm;

import android.text.TextUtils;
import android.util.Log;

import java.util.Formatter;
import java.util.Locale;
import java.util.regex.Pattern;

public class SPLog {
	/**
	 * Severities run from 0 to 5 in order, and a call is emitted when the static threshold is less
	 * than or equal to its severity.
	 */
	public static final int LEVEL_ALL = 0;
	public static final int LEVEL_VERBOSE = LEVEL_ALL+1;
	public static final int LEVEL_DEBUG = LEVEL_VERBOSE+1;
	public static final int LEVEL_INFO = LEVEL_DEBUG+1;
	public static final int LEVEL_WARN = LEVEL_INFO+1;
	public static final int LEVEL_ERROR = LEVEL_WARN+1;
	public static final int LEVEL_OFF = 100;

	/**
	 * Shared by every instance. For example, with level = LEVEL_INFO (3), d checks 3 <= 2 and is
	 * dropped, while w checks 3 <= 4 and is logged.
	 */
	public static int level = LEVEL_ALL;

	protected static final String TAG = "secm";

	public static SPLog getLog(String tag) {
		return new SPLog(tag);
	}

	public static SPLog getLogp(String prefix) {
		return new SPLog(TAG).prefix(prefix);
	}

	protected String _tag;
	protected String _prefix;

	protected SPLog(String tag) {
		_tag = TextUtils.isEmpty(tag) ? TAG : tag;
		_prefix = "";
	}

	public SPLog prefix(String prefix) {
		_prefix = prefix;
		if (!TextUtils.isEmpty(_prefix)) {
			// Wraps the trimmed prefix in brackets and collapses one doubled bracket at each end,
			// so "net" and "[net]" both become "[net] ", with a trailing space before the message.
			_prefix = "[" + _prefix.trim() + "]";
			_prefix = _prefix.replaceAll(Pattern.quote("[["), "[");
			_prefix = _prefix.replaceAll(Pattern.quote("]]"), "]").trim() + " ";
		} else {
			_prefix = "";
		}
		return this;
	}

	private static String format(String fmt, Object[] args) {
		if (fmt == null) {
			return "";
		} else {
			// Without arguments the text is returned as is, so a literal % in it is not parsed as
			// a format specifier.
			if (args == null || args.length == 0) {
				return fmt;
			} else {
				// Only a guess at the initial capacity: the format length plus ten characters per
				// argument.
				int bufferSize = fmt.length() + args.length * 10;
				@SuppressWarnings("resource")
				Formatter formatter = new Formatter(new StringBuilder(bufferSize), Locale.ENGLISH);
				String msg = formatter.format(fmt, args).toString();
				formatter.close();
				return msg;
			}
		}
	}

	public void v(String msg, Object... args) {
		if (level <= LEVEL_VERBOSE) {
			Log.v(_tag, _prefix + format(msg, args));
		}
	}

	public void v(Throwable tr) {
		if (level <= LEVEL_VERBOSE) {
			Log.v(_tag, _prefix, tr);
		}
	}

	public void v(String msg, Throwable tr) {
		if (level <= LEVEL_VERBOSE) {
			// The Throwable overloads skip format and concatenate msg directly, so placeholders
			// stay literal and a null msg prints as "null".
			Log.v(_tag, _prefix + msg, tr);
		}
	}


	public void d(String msg, Object... args) {
		if (level <= LEVEL_DEBUG) {
			Log.d(_tag, _prefix + format(msg, args));
		}
	}

	public void d(Throwable tr) {
		if (level <= LEVEL_DEBUG) {
			Log.d(_tag, _prefix, tr);
		}
	}

	public void d(String msg,  Throwable tr) {
		if (level <= LEVEL_DEBUG) {
			Log.d(_tag, _prefix + msg, tr);
		}
	}

	public void i(String msg, Object... args) {
		if (level <= LEVEL_INFO) {
			Log.i(_tag, _prefix + format(msg, args));
		}
	}

	public void i(Throwable tr) {
		if (level <= LEVEL_INFO) {
			Log.i(_tag, _prefix, tr);
		}
	}

	public void i(String msg, Throwable tr) {
		if (level <= LEVEL_INFO) {
			Log.i(_tag, _prefix + msg, tr);
		}
	}

	public void w(String msg, Object... args) {
		if (level <= LEVEL_WARN) {
			Log.w(_tag, _prefix + format(msg, args));
		}
	}

	public void w(Throwable tr) {
		if (level <= LEVEL_WARN) {
			Log.w(_tag, _prefix, tr);
		}
	}

	public void w(String msg, Throwable tr) {
		if (level <= LEVEL_WARN) {
			Log.w(_tag, _prefix + msg, tr);
		}
	}

	public void e(String msg, Object... args) {
		if (level <= LEVEL_ERROR) {
			Log.e(_tag, _prefix + format(msg, args));
		}
	}

	public void e(Throwable tr) {
		if (level <= LEVEL_ERROR) {
			Log.e(_tag, _prefix, tr);
		}
	}

	public void e(String msg, Throwable tr) {
		if (level <= LEVEL_ERROR) {
			Log.e(_tag, _prefix + msg, tr);
		}
	}
}
