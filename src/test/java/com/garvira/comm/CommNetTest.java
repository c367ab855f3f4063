/*
 * Tests two network helpers: building a CIDR route table from an address pool with exclusions, and
 * clamping the MSS option of a TCP SYN in a raw IPv4 packet. Each packet result is checked
 * afterwards with a hand-computed checksum.
 */
package com.garvira.comm;

import static org.junit.Assert.assertEquals;

import com.garvira.comm.net.SPIPCIDR;
import com.garvira.comm.net.SPIPPool;
import com.garvira.comm.utils.SPIPUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CommNetTest {
	/**
	 * Renders each entry as address/prefix so that whole tables compare as text.
	 */
	private static List<String> routes(List<SPIPCIDR> table) {
		List<String> list = new ArrayList<String>();
		for (SPIPCIDR c : table) {
			list.add(SPIPUtil.longToIP(c.address) + "/" + c.prefix);
		}
		return list;
	}

	@Test
	public void routeTableCoversRangesWithoutExclusions() {
		SPIPPool expool = SPIPPool.exclusionPool();
		expool.pushIP("10.0.0.5");
		SPIPPool pool = new SPIPPool();
		pool.setExclusions(expool.getIPRanges());
		pool.pushIPRange(SPIPUtil.ipToLong("10.0.0.0"), SPIPUtil.ipToLong("10.0.0.7"));
		pool.pushIPRange(SPIPUtil.ipToLong("10.0.0.6"), SPIPUtil.ipToLong("10.0.0.9"));
		pool.pushIPRange(SPIPUtil.ipToLong("127.0.0.0"), SPIPUtil.ipToLong("127.0.0.255"));
		// The overlapping pushes join as .0–.9, and excluding .5 leaves .0–.4 and .6–.9. These
		// split into the aligned blocks /30, /32, /31 and /31, while the 127 range is dropped by
		// the default exclusions.
		assertEquals("[10.0.0.0/30, 10.0.0.4/32, 10.0.0.6/31, 10.0.0.8/31]", routes(pool.combine().makeRouteTable()).toString());

		SPIPPool all = new SPIPPool();
		all.setExclusions(SPIPPool.exclusionPool().getIPRanges());
		all.pushIPRange(0L, 4294967295L);
		List<String> table = routes(all.combine().makeRouteTable());
		assertEquals("1.0.0.0/8", table.get(0));
		assertEquals("192.0.0.0/3", table.get(table.size() - 1));
		assertEquals(false, table.contains("127.0.0.0/8"));
	}

	@Test
	public void mssOfTcpSynIsClampedAndChecksumMended() {
		// IPv4 10.1.0.2 -> 10.2.0.1, TCP SYN with MSS 1460
		byte[] pkt = new byte[44];
		int[] ip = {0x45, 0, 0, 44, 0, 1, 0x40, 0, 64, 6, 0, 0, 10, 1, 0, 2, 10, 2, 0, 1};
		// The TCP header is 24 bytes: data offset 6 words, the SYN flag, then the MSS option (kind
		// 2, length 4).
		int[] tcp = {0x9c, 0x40, 0, 80, 0, 0, 0, 1, 0, 0, 0, 0, 0x60, 0x02, 0xff, 0xff, 0, 0, 0, 0, 2, 4, 0x05, 0xb4};
		for (int i = 0; i < 20; i++) pkt[i] = (byte) ip[i];
		for (int i = 0; i < 24; i++) pkt[20 + i] = (byte) tcp[i];
		byte[] framed = new byte[56];
		// Placed at offset 12 so the call must honour its offset argument; the MSS value sits at
		// packet bytes 42–43.
		System.arraycopy(pkt, 0, framed, 12, 44);
		SPIPUtil.fixIPPacketMSS(framed, 12, 44);
		assertEquals(SPIPUtil.TUNNEL_MSS, ((framed[12 + 42] & 0xff) << 8) | (framed[12 + 43] & 0xff));
		// a valid checksum sums (with the pseudo header) to 0xffff
		long sum = 6 + 24;
		for (int a = 12 + 12; a < 12 + 20; a += 2) sum += ((framed[a] & 0xff) << 8) | (framed[a + 1] & 0xff);
		for (int a = 12 + 20; a < 12 + 44; a += 2) sum += ((framed[a] & 0xff) << 8) | (framed[a + 1] & 0xff);
		while ((sum >> 16) != 0) sum = (sum & 0xffff) + (sum >> 16);
		assertEquals(0xffff, sum);

		// a packet that is not a SYN keeps its MSS bytes
		framed[12 + 20 + 13] = 0x10;
		framed[12 + 42] = 0x05;
		framed[12 + 43] = (byte) 0xb4;
		SPIPUtil.fixIPPacketMSS(framed, 12, 44);
		assertEquals(1460, ((framed[12 + 42] & 0xff) << 8) | (framed[12 + 43] & 0xff));
	}
}
