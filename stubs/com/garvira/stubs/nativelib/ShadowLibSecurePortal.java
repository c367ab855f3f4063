/*
 * Stand-in for libsecure_portal, the product's native VPN engine, which this project does not hold.
 * A Robolectric shadow serves LibSecurePortal's native methods from SecurePortalEngine.
 */
package com.garvira.stubs.nativelib;

import com.garvira.sportal.jni.LibSecurePortal;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = LibSecurePortal.class, isInAndroidSdk = false)
public class ShadowLibSecurePortal {
	/** The engine is served from here, so there is no library to load. */
	@Implementation
	protected static void __staticInitializer__() {
	}

	@Implementation
	protected static int nativeExeCmd(String cmd, String param, byte[] rspbytes, int rspsize) {
		return SecurePortalEngine.instance().exeCmd(cmd, param, rspbytes, rspsize);
	}

	@Implementation
	protected static int nativeGetPort(int opnum, String serverName, int portNum) {
		return SecurePortalEngine.instance().getPort(opnum, serverName, portNum);
	}
}
