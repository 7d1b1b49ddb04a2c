/*
 * Immutable pair of a rank bound and a per-record slot count, stored exactly as given with no
 * range check.
 */
package com.cisco.smx.reporting.topn;

/**
 * One tier of top-N slot reservations: the records of a parent report up to rank "end" reserve
 * "entries" slots each for their key in the child reports.
 */
public class Reservation {

	private final int _end;
	private final int _entries;

	public Reservation(int end, int entries) {
		_end = end;
		_entries = entries;
	}

	public int getEnd() {
		return _end;
	}

	public int getEntries() {
		return _entries;
	}
}
