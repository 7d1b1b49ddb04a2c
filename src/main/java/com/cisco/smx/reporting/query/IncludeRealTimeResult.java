/*
 * Numbered options for merging real-time records into a query.
 */
package com.cisco.smx.reporting.query;

/**
 * Whether a report query merges in the records the report engines hold since their last rotation
 * (request parameter "include_realtime").
 */
public enum IncludeRealTimeResult {
	INVALID(-1),
	DO_NOT_INCLUDE(0),
	ALWAYS_INCLUDE(1),
	INCLUDE_IF_CURRENT(2);

	private final int _id;

	IncludeRealTimeResult(int id) {
		_id = id;
	}

	public int getId() {
		return _id;
	}

	/**
	 * Maps a numeric option to its constant by a scan; an unknown id, such as 5, yields INVALID
	 * rather than null.
	 */
	public static IncludeRealTimeResult getById(int id) {
		for (IncludeRealTimeResult value : values()) {
			if (value._id == id) {
				return value;
			}
		}
		return INVALID;
	}
}
