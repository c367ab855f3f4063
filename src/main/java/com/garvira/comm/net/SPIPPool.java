/*
 * Collects IPv4 ranges as unsigned longs and turns them into routes. Callers push addresses,
 * ranges or CIDR blocks and set exclusions. combine() then sorts and merges the ranges and cuts
 * the exclusions out, and makeRouteTable() splits the result into aligned CIDR blocks. Exclusions
 * are merged when they are set, so combine() can walk them in ascending order.
 */
package com.garvira.comm.net;

import com.garvira.comm.utils.SPIPUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A set of IPv4 ranges with exclusions; combine() merges it and takes the exclusions out, and
 * makeRouteTable() covers it with the fewest CIDR blocks.
 */
public class SPIPPool {
	private List<SPIPRange> mRanges = new ArrayList<SPIPRange>();
	private List<SPIPRange> mExclusions = new ArrayList<SPIPRange>();

	/** The addresses no tunnel may take: this network, loopback, link-local, multicast and reserved. */
	public static SPIPPool exclusionPool() {
		SPIPPool pool = new SPIPPool();
		pool.pushCIDR("0.0.0.0", 8);
		pool.pushCIDR("127.0.0.0", 8);
		pool.pushCIDR("169.254.0.0", 16);
		pool.pushCIDR("224.0.0.0", 4);
		pool.pushCIDR("240.0.0.0", 4);
		return pool;
	}

	private void pushCIDR(String ip, int prefix) {
		long start = SPIPUtil.ipToLong(ip);
		pushIPRange(start, start + (1L << (32 - prefix)) - 1);
	}

	/** An address that does not parse is left out. */
	public void pushIP(String ip) {
		long addr = SPIPUtil.ipToLong(ip);
		// ipToLong gives -1 for text that does not parse, and that value is skipped.
		if (addr >= 0) {
			pushIPRange(addr, addr);
		}
	}

	public void pushIPRange(long start, long end) {
		// A range whose start is after its end is dropped.
		if (start <= end) {
			mRanges.add(new SPIPRange(start, end));
		}
	}

	public void setExclusions(List<SPIPRange> exclusions) {
		// Stores a merged, sorted copy built from new range objects, so the caller's list is not
		// changed.
		mExclusions = merge(exclusions);
	}

	public List<SPIPRange> getIPRanges() {
		return mRanges;
	}

	public SPIPPool combine() {
		List<SPIPRange> merged = merge(mRanges);
		List<SPIPRange> result = new ArrayList<SPIPRange>();
		for (SPIPRange r : merged) {
			long start = r.start;
			for (SPIPRange ex : mExclusions) {
				if (ex.end < start || ex.start > r.end) {
					continue;
				}
				if (ex.start > start) {
					result.add(new SPIPRange(start, ex.start - 1));
				}
				start = ex.end + 1;
			}
			// If an exclusion ran past the range's end, start is beyond r.end and nothing more is
			// added.
			if (start <= r.end) {
				result.add(new SPIPRange(start, r.end));
			}
		}
		mRanges = result;
		return this;
	}

	/** The fewest CIDR blocks that cover the ranges exactly. */
	public List<SPIPCIDR> makeRouteTable() {
		List<SPIPCIDR> table = new ArrayList<SPIPCIDR>();
		for (SPIPRange r : mRanges) {
			long start = r.start;
			while (start <= r.end) {
				int size = 32;
				// The bound stops at /0, the whole address space, where the block size 2^32 still
				// fits in a long.
				while (size > 0) {
					long block = 1L << (33 - size);
					if ((start & (block - 1)) != 0 || start + block - 1 > r.end) {
						break;
					}
					size--;
				}
				table.add(new SPIPCIDR(start, size));
				start += 1L << (32 - size);
			}
		}
		return table;
	}

	public void clear() {
		// Only the ranges are cleared; exclusions set earlier stay.
		mRanges.clear();
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (SPIPRange r : mRanges) {
			if (sb.length() > 0) {
				sb.append(", ");
			}
			sb.append(SPIPUtil.longToIP(r.start)).append('-').append(SPIPUtil.longToIP(r.end));
		}
		return sb.toString();
	}

	private static List<SPIPRange> merge(List<SPIPRange> ranges) {
		List<SPIPRange> sorted = new ArrayList<SPIPRange>(ranges);
		Collections.sort(sorted, new Comparator<SPIPRange>() {
			@Override
			public int compare(SPIPRange a, SPIPRange b) {
				return Long.compare(a.start, b.start);
			}
		});
		List<SPIPRange> merged = new ArrayList<SPIPRange>();
		for (SPIPRange r : sorted) {
			SPIPRange last = merged.isEmpty() ? null : merged.get(merged.size() - 1);
			// Overlapping or adjacent ranges join. For example, 1-5 and 6-9 become 1-9.
			if (last != null && r.start <= last.end + 1) {
				last.end = Math.max(last.end, r.end);
			} else {
				merged.add(new SPIPRange(r.start, r.end));
			}
		}
		return merged;
	}
}
