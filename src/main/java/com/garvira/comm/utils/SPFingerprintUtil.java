/*
 * Runs fingerprint checks on the platform FingerprintManager. isAvailable() needs hardware, an
 * enrolled fingerprint and the USE_FINGERPRINT permission, which requestPermission() asks for.
 * authenticate() starts a scan whose outcome goes to an SPFingerprintCallback. One scan is tracked
 * at a time: its CancellationSignal sits in a static field that the synchronized authenticate()
 * and cancel() share.
 */
package com.garvira.comm.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import android.content.pm.PackageManager;

/** Fingerprint checks on the platform's fingerprint service. */
@SuppressWarnings("deprecation")
public class SPFingerprintUtil {
	private static final int REQUEST_FINGERPRINT = 2;
	/**
	 * Null when no scan is tracked.
	 */
	private static CancellationSignal mCancel = null;

	private static FingerprintManager manager(Context context) {
		return (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
	}

	public static boolean isHardwareDetected(Context context) {
		FingerprintManager fm = manager(context);
		return fm != null && fm.isHardwareDetected();
	}

	/** The device has a sensor, a fingerprint is enrolled, and the app may use them. */
	public static boolean isAvailable(Context context) {
		// The checks short-circuit, so enrolment is only asked of a manager that exists and
		// reports hardware.
		return isHardwareDetected(context) && manager(context).hasEnrolledFingerprints()
				&& ContextCompat.checkSelfPermission(context, Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED;
	}

	public static void requestPermission(Activity activity) {
		if (ContextCompat.checkSelfPermission(activity, Manifest.permission.USE_FINGERPRINT) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.USE_FINGERPRINT}, REQUEST_FINGERPRINT);
		}
	}

	/** Waits for a finger; the callback hears the outcome until cancel(). */
	public static synchronized void authenticate(Context context, final SPFingerprintCallback callback) {
		// Any earlier scan is cancelled before the new signal replaces it.
		cancel();
		mCancel = new CancellationSignal();
		// Passes no crypto object, flags 0 and no handler.
		manager(context).authenticate(null, mCancel, 0, new FingerprintManager.AuthenticationCallback() {
			@Override
			public void onAuthenticationError(int errorCode, CharSequence errString) {
				callback.onFPAuthFailed(errString);
			}

			@Override
			public void onAuthenticationFailed() {
				// A finger that does not match is reported as a failure with a fixed message.
				callback.onFPAuthFailed("指纹不匹配");
			}

			@Override
			public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
				callback.onFPAuthSucceeded();
			}
		}, null);
	}

	public static synchronized void cancel() {
		if (mCancel != null) {
			mCancel.cancel();
			mCancel = null;
		}
	}
}
