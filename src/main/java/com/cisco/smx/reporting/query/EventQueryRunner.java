/*
 * Chooses which stored event partitions a query task must search. It starts from the store's
 * partitions for each date between the task's start and end times, and it reports the store's
 * record type for reading them. Together these supply the two hooks that QueryRunner calls before
 * searching.
 */
package com.cisco.smx.reporting.query;

import com.cisco.smx.eventing.engine.store.Partition;
import com.cisco.smx.eventing.engine.store.Store;
import com.cisco.smx.eventing.event.QueryRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EventQueryRunner extends QueryRunner {
	private final String _clazz = EventQueryRunner.class.getName();
	private static Logger logger = LoggerFactory.getLogger(EventQueryRunner.class);
	private Store _store;
	
	public EventQueryRunner(QueryTask task, Store store) {
		super(task);
		_store = store;
	}

	/**
	 * Reads the partition's latestReceivedTime property. A missing, empty or unparseable value
	 * gives Long.MAX_VALUE, so such a partition is never dropped by the start-time check.
	 */
	long getLatestEventReceivedTimestamp(Partition p) {
		Properties pp = p.getProperties();
		if (pp != null) {
			String lrt = pp.getProperty("latestReceivedTime");
			if ((lrt != null) && (!lrt.isEmpty())) {
				try {
					return Long.parseLong(lrt);
				} catch (NumberFormatException nfe) {
					return Long.MAX_VALUE;
				}
			}
		}

		return Long.MAX_VALUE;
	}
	
	@Override
	protected List<Partition> getPartitions() {
		logger.info(_clazz, new Object[] {"QueryRunner started for ", _task.toString(), null});
		List<String> dates = _store.getDates(_task.getStartTime(), _task.getEndTime());
		ArrayList<Partition> partitions = new ArrayList<Partition>();

			for (String date: dates) {
				partitions.addAll(_store.getPartitionInADay(date));
			}

			// With zero or one partition, the time checks are skipped and the list is returned as
			// it is.
			if (partitions.size() <= 1) {
				return partitions;
			}

			List<Partition> ret = new ArrayList<Partition>(partitions.size());

			for (Partition p: partitions) {
				long partitionTimestamp = p.getPartitionTimeStamp();

				// This breaks rather than continues, so the scan stops at the first partition
				// stamped after the end time, dropping it and every partition after it. For
				// example, a window of 100 to 200 with partitions stamped 50 (latest event 80),
				// 120 and 250 leaves only 120.
				if (partitionTimestamp > _task.getEndTime()) {
					break;
				}

				// skip partitions whose latest event was received before the query window
				if (getLatestEventReceivedTimestamp(p) < _task.getStartTime()) {
					continue;
				}

				ret.add(p);
			}
			return ret;
	}

	@Override
	protected QueryRecord.Type getRecordType() {
		return _store.getObjectType();
	}
}
