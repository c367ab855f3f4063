package com.garvira.comm.utils;

/** The outcome of a fingerprint check. */
public interface SPFingerprintCallback {
	void onFPAuthFailed(CharSequence errmsg);

	void onFPAuthSucceeded();
}
