package com.garvira.comm.utils;

import java.security.MessageDigest;
import java.util.Locale;

public class SPStringUtil {
	private SPStringUtil() {}

	/** null becomes "" */
	public static String opt(String s) {
		return s == null ? "" : s;
	}

	/** Lower-case hex MD5 of the UTF-8 bytes; null is hashed as "". */
	public static String md5(String s) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(opt(s).getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format(Locale.ENGLISH, "%02x", b & 0xFF));
			}
			return sb.toString();
		} catch (Exception ex) {
			return "";
		}
	}

	/** Matches name against a pattern where '*' stands for any run of characters and '?' for one. */
	public static boolean wildcardMatches(String name, String pattern) {
		if (name == null || pattern == null) {
			return false;
		}
		int n = 0, p = 0, star = -1, mark = 0;
		while (n < name.length()) {
			if (p < pattern.length() && (pattern.charAt(p) == '?' || pattern.charAt(p) == name.charAt(n))) {
				n++;
				p++;
			} else if (p < pattern.length() && pattern.charAt(p) == '*') {
				star = p++;
				mark = n;
			} else if (star != -1) {
				p = star + 1;
				n = ++mark;
			} else {
				return false;
			}
		}
		while (p < pattern.length() && pattern.charAt(p) == '*') {
			p++;
		}
		return p == pattern.length();
	}

	/** Cuts text longer than max characters and marks the cut with "...". */
	public static String ellipsize(String s, int max) {
		s = opt(s);
		if (s.length() <= max) {
			return s;
		}
		return max > 3 ? s.substring(0, max - 3) + "..." : s.substring(0, Math.max(0, max));
	}
}
