/*
 * Stand-in for a tun device on the Robolectric host. It is a regular file, which a host JVM reads
 * like Android reads a non-blocking tun (-1 or 0 when nothing is there, where a non-blocking
 * descriptor would throw). send() appends a packet that an app sends; receive() returns the next
 * packet that the VPN service wrote back. One packet is in flight at a time.
 */
package com.garvira.stubs.tun;

import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public class TunDevice {
	/** The interface as the service configured it. */
	public static class Config {
		public int mtu;
		public String session = "";
		public final List<String> addresses = new ArrayList<String>();
		public final List<String> routes = new ArrayList<String>();
		public final List<String> dns = new ArrayList<String>();
		public final List<String> allowed = new ArrayList<String>();
		public final List<String> disallowed = new ArrayList<String>();
	}

	private static volatile TunDevice current;

	public final Config config;
	private final File file;
	/** [start, end) spans of the file that send() wrote */
	private final List<long[]> sent = new ArrayList<long[]>();
	private long scan = 0;

	private TunDevice(Config config, File file) {
		this.config = config;
		this.file = file;
	}

	/** The device the service established last, or null. */
	public static TunDevice current() {
		return current;
	}

	static ParcelFileDescriptor open(Config config) {
		try {
			File file = File.createTempFile("tun", ".dev");
			file.deleteOnExit();
			ParcelFileDescriptor pfd = ParcelFileDescriptor.open(file,
					ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE);
			current = new TunDevice(config, file);
			return pfd;
		} catch (Exception ex) {
			return null;
		}
	}

	/** An IPv4 ICMP echo request (id 7), as an app's ping would send it. */
	public static byte[] echoRequest(String src, String dst) {
		byte[] p = new byte[28];
		p[0] = 0x45;
		p[3] = 28;
		p[8] = 64;
		p[9] = 1;
		String[] s = src.split("\\."), d = dst.split("\\.");
		for (int i = 0; i < 4; i++) {
			p[12 + i] = (byte) Integer.parseInt(s[i]);
			p[16 + i] = (byte) Integer.parseInt(d[i]);
		}
		p[20] = 8;
		p[25] = 7;
		return p;
	}

	/** A packet that an app sends into the tunnel. */
	public synchronized void send(byte[] packet) throws Exception {
		try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
			long at = raf.length();
			raf.seek(at);
			raf.write(packet);
			sent.add(new long[]{at, at + packet.length});
		}
	}

	/** The next IPv4 packet the service wrote to the device, or null when none came in time. */
	public byte[] receive(long timeoutMs) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while (System.currentTimeMillis() < end) {
			synchronized (this) {
				for (long[] span : sent) {
					if (scan >= span[0] && scan < span[1]) {
						scan = span[1];
					}
				}
				try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
					if (raf.length() >= scan + 20) {
						raf.seek(scan + 2);
						int total = raf.readUnsignedShort();
						if (raf.length() >= scan + total) {
							byte[] packet = new byte[total];
							raf.seek(scan);
							raf.readFully(packet);
							scan += total;
							return packet;
						}
					}
				}
			}
			Thread.sleep(10);
		}
		return null;
	}
}
