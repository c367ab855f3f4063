/*
 * Stand-in for the system side of VpnService.Builder under Robolectric: it records the interface
 * that SPNCService configures, and establish() opens a TunDevice in place of a tun device, which
 * the host JVM lacks.
 */
package com.garvira.stubs.tun;

import android.app.PendingIntent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
	@RealObject
	private VpnService.Builder realBuilder;
	private final TunDevice.Config config = new TunDevice.Config();

	@Implementation
	protected VpnService.Builder setMtu(int mtu) {
		config.mtu = mtu;
		return realBuilder;
	}

	@Implementation
	protected VpnService.Builder addAddress(String address, int prefixLength) {
		config.addresses.add(address + "/" + prefixLength);
		return realBuilder;
	}

	@Implementation
	protected VpnService.Builder addRoute(String address, int prefixLength) {
		config.routes.add(address + "/" + prefixLength);
		return realBuilder;
	}

	@Implementation
	protected VpnService.Builder addDnsServer(String address) {
		config.dns.add(address);
		return realBuilder;
	}

	@Implementation
	protected VpnService.Builder addAllowedApplication(String packageName) {
		config.allowed.add(packageName);
		return realBuilder;
	}

	@Implementation
	protected VpnService.Builder addDisallowedApplication(String packageName) {
		config.disallowed.add(packageName);
		return realBuilder;
	}

	@Implementation
	protected VpnService.Builder setSession(String session) {
		config.session = session;
		return realBuilder;
	}

	/**
	 * This method, allowFamily and setConfigureIntent ignore their arguments here, unlike Android,
	 * which applies them to the interface it establishes.
	 */
	@Implementation
	protected VpnService.Builder setBlocking(boolean blocking) {
		return realBuilder;
	}

	@Implementation
	protected VpnService.Builder allowFamily(int family) {
		return realBuilder;
	}

	@Implementation
	protected VpnService.Builder setConfigureIntent(PendingIntent intent) {
		return realBuilder;
	}

	@Implementation
	protected ParcelFileDescriptor establish() {
		return TunDevice.open(config);
	}
}
