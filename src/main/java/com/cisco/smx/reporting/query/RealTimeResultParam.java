/*
 * Decides, from the include option, whether a query also takes the engines' current records.
 */
package com.cisco.smx.reporting.query;

import com.cisco.smx.reporting.topn.TopNReportEngine;

import java.util.List;

/**
 * The real-time part of a report query: the engines whose current records are merged in, and the
 * rotation interval that tells where the stored data ends.
 */
public class RealTimeResultParam {

	private final IncludeRealTimeResult _option;
	private final List<TopNReportEngine> _engines;
	private final long _rotationInterval;

	public RealTimeResultParam(IncludeRealTimeResult option, List<TopNReportEngine> engines, long rotationInterval) {
		_option = option;
		_engines = engines;
		_rotationInterval = rotationInterval;
	}

	public List<TopNReportEngine> getReportEngines() {
		return _engines;
	}

	/**
	 * Start of the current rotation period, that is the time of the last rotation.
	 */
	public long calcLastRotation(long ts) {
		if (_rotationInterval <= 0) {
			// Without an interval, every time counts as its own rotation point.
			return ts;
		}
		// Rounds down to a multiple of the interval: with an interval of 60000, a ts of 125000
		// gives 120000.
		return (ts / _rotationInterval) * _rotationInterval;
	}

	public boolean shouldProcessRecords(long ts, long endTime) {
		switch (_option) {
		case ALWAYS_INCLUDE:
			return true;
		case INCLUDE_IF_CURRENT:
			// Current records are taken only when the query's end reaches the last rotation before
			// ts.
			return endTime >= calcLastRotation(ts);
		default:
			return false;
		}
	}
}
