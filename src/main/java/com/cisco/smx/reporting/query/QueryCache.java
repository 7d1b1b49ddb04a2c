/*
 * Maps task ids to TaskResults, guarded by the object's lock. Each new result triggers a sweep
 * that asks results untouched longer than the idle limit to leave memory. A read of a swapped-out
 * result loads it back before serving the page, so callers cannot tell whether it was on disk.
 */
package com.cisco.smx.reporting.query;

import com.cisco.smx.eventing.event.QueryRecord;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Results of finished event queries by task id, so that later pages are served without running
 * the query again. Results not touched for a while are moved to files under the cache directory.
 */
public class QueryCache {

	/** One page of cached records and the number of records the task found. */
	public static class CachedRecords {
		public List<QueryRecord> records;
		public int total;

		CachedRecords(List<QueryRecord> records, int total) {
			this.records = records;
			this.total = total;
		}
	}

	private final Map<String, TaskResults> _results = new HashMap<String, TaskResults>();
	private final String _cacheDir;
	private final long _maxIdleInMemory;

	public QueryCache(String cacheDir, long maxIdleInMemory) {
		_cacheDir = cacheDir;
		_maxIdleInMemory = maxIdleInMemory;
	}

	public synchronized void cacheResult(String taskId, List<QueryRecord> records) {
		// A second result for the same id replaces the first.
		_results.put(taskId, new TaskResults(taskId, _cacheDir, records));
		swapOutIdle();
	}

	public synchronized CachedRecords getResults(String taskId, int start, int count) {
		TaskResults results = load(taskId);
		// Null when the task id is unknown or removed. The total is the task's full record count,
		// not the size of the page.
		return results == null ? null : new CachedRecords(results.getResults(start, count), results.getTotalRecCount());
	}

	public synchronized CachedRecords getResults(String taskId, List<PagenateQuery.SortByField> sortFields,
			int start, int count) {
		TaskResults results = load(taskId);
		return results == null ? null
				: new CachedRecords(results.getResults(start, count, sortFields), results.getTotalRecCount());
	}

	public synchronized void remove(String taskId) {
		_results.remove(taskId);
	}

	private TaskResults load(String taskId) {
		TaskResults results = _results.get(taskId);
		if (results != null && !results.isInMemory()) {
			results.loadToMemory();
		}
		return results;
	}

	/**
	 * Runs only when a result is cached, so an idle result stays in memory until the next call to
	 * cacheResult.
	 */
	private void swapOutIdle() {
		long now = System.currentTimeMillis();
		for (TaskResults results : _results.values()) {
			if (results.isInMemory() && now - results.getLastTouch() > _maxIdleInMemory) {
				results.removeFromMemory();
			}
		}
	}
}
