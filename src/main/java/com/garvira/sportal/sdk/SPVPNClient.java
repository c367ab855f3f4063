package com.garvira.sportal.sdk;

/**
 * The SDK's VPN sign-in for apps with their own UI (SPAuthSDKTask runs it).
 */
public class SPVPNClient {
	/**
	 * Sign-in messages: 0 signed in; 17/33 an SMS code is due (33: sent to msgtext), 18/34 the
	 * same by email, 35/36 a token is due, 256 an error (msgtext).
	 */
	public interface OnVPNLoginCallback {
		void onVPNLoginMessage(int msgid, String msgtext);
	}
}
