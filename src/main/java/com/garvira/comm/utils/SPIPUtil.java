package com.garvira.comm.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;

import com.garvira.comm.app.SPApplication;
import com.garvira.comm.net.SPIPCIDR;
import com.garvira.comm.net.SPIPRouteItem;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.LinkedHashSet;
import java.util.Set;

public class SPIPUtil {
	/** The tunnel's MTU less the IPv4 and TCP headers. */
	public static final int TUNNEL_MSS = 1400 - 40;

	private SPIPUtil() {}

	public static String longToIP(long ip) {
		return ((ip >> 24) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + (ip & 0xFF);
	}

	/** -1 when the text is not a dotted IPv4 address. */
	public static long ipToLong(String ip) {
		if (ip == null) {
			return -1;
		}
		String[] parts = ip.trim().split("\\.");
		if (parts.length != 4) {
			return -1;
		}
		long value = 0;
		try {
			for (String part : parts) {
				int b = Integer.parseInt(part);
				if (b < 0 || b > 255) {
					return -1;
				}
				value = (value << 8) | b;
			}
		} catch (NumberFormatException ex) {
			return -1;
		}
		return value;
	}

	/** The IPv4 address of a host name, or "" when it does not resolve. */
	public static String nameToIP(String host) {
		try {
			for (InetAddress addr : InetAddress.getAllByName(host)) {
				if (addr instanceof Inet4Address) {
					return addr.getHostAddress();
				}
			}
		} catch (Exception ex) { }
		return "";
	}

	/** The DNS servers of the active network; the set may be changed by the caller. */
	public static Set<String> getSystemDnsList() {
		Set<String> list = new LinkedHashSet<String>();
		try {
			Context context = SPApplication.appContext();
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			LinkProperties lp = cm.getLinkProperties(cm.getActiveNetwork());
			for (InetAddress dns : lp.getDnsServers()) {
				if (dns instanceof Inet4Address) {
					list.add(dns.getHostAddress());
				}
			}
		} catch (Exception ex) { }
		return list;
	}

	/** The last address of the block that starts at start with the given mask. */
	public static long getEndAddress(long start, long mask) {
		return (start & mask) | (~mask & 0xFFFFFFFFL);
	}

	public static SPIPRouteItem cidrToRoute(SPIPCIDR cidr) {
		long mask = cidr.prefix == 0 ? 0 : (0xFFFFFFFFL << (32 - cidr.prefix)) & 0xFFFFFFFFL;
		return new SPIPRouteItem(longToIP(cidr.address), longToIP(mask));
	}

	/**
	 * Clamps the MSS option of an IPv4 TCP SYN to TUNNEL_MSS and computes the TCP checksum again.
	 * Any other packet is left as it is.
	 */
	public static void fixIPPacketMSS(byte[] data, int offset, int length) {
		if (length < 20 || (data[offset] & 0xF0) != 0x40 || data[offset + 9] != 6) {
			return;
		}
		int ihl = (data[offset] & 0x0F) * 4;
		int total = Math.min(length, u16(data, offset + 2));
		int tcp = offset + ihl;
		if (total < ihl + 20 || (data[tcp + 13] & 0x02) == 0) {
			return;
		}
		int tcpEnd = offset + total;
		int optEnd = Math.min(tcp + ((data[tcp + 12] & 0xF0) >> 2), tcpEnd);
		for (int i = tcp + 20; i < optEnd; ) {
			int kind = data[i] & 0xFF;
			if (kind == 0) {
				break;
			} else if (kind == 1) {
				i++;
				continue;
			}
			if (i + 1 >= optEnd) {
				break;
			}
			int len = data[i + 1] & 0xFF;
			if (kind == 2 && len == 4 && i + 3 < optEnd) {
				if (u16(data, i + 2) > TUNNEL_MSS) {
					data[i + 2] = (byte) (TUNNEL_MSS >> 8);
					data[i + 3] = (byte) TUNNEL_MSS;
					data[tcp + 16] = 0;
					data[tcp + 17] = 0;
					long sum = 6 + (tcpEnd - tcp);
					for (int a = offset + 12; a < offset + 20; a += 2) {
						sum += u16(data, a);
					}
					for (int a = tcp; a < tcpEnd; a += 2) {
						sum += (a + 1 < tcpEnd) ? u16(data, a) : ((data[a] & 0xFF) << 8);
					}
					while ((sum >> 16) != 0) {
						sum = (sum & 0xFFFF) + (sum >> 16);
					}
					sum = ~sum & 0xFFFF;
					data[tcp + 16] = (byte) (sum >> 8);
					data[tcp + 17] = (byte) sum;
				}
				break;
			}
			if (len < 2) {
				break;
			}
			i += len;
		}
	}

	private static int u16(byte[] data, int at) {
		return ((data[at] & 0xFF) << 8) | (data[at + 1] & 0xFF);
	}
}
