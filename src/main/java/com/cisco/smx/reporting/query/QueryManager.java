/*
 * Submits each client task to the inherited executor as a runner made by createRunner, which
 * subclasses override to query a different store. It also owns the cache of finished results, with
 * a one-minute idle limit in memory. Finishing a task drops its cached result and interrupts its
 * runner if one is set.
 */
package com.cisco.smx.reporting.query;

import com.cisco.smx.reporting.store.ReportStore;

import java.util.Date;
import java.util.List;
import java.util.concurrent.Future;

/**
 * Runs clients' query tasks over the report stores, each task on its own QueryRunner.
 */
public class QueryManager extends ClientRequestManager {

	private List<ReportStore> _reportStores;
	private QueryCache _queryCache;

	public QueryManager(String name, int maxTask, int maxBufferSize, String cacheDir) {
		super(name, maxTask, maxBufferSize);
		_queryCache = new QueryCache(cacheDir, 60 * 1000L);
	}

	public void setReportStores(List<ReportStore> reportStores) {
		_reportStores = reportStores;
	}

	/**
	 * @return the date of the oldest partition of the report stores, or now when they are empty
	 */
	public Date getOldestStoreDate() {
		// Starting from now means that a store whose oldest date is null or later than now changes
		// nothing.
		Date oldest = new Date();
		// Requires setReportStores to have been called first.
		for (ReportStore store : _reportStores) {
			Date date = store.getOldestDate();
			if (date != null && date.before(oldest)) {
				oldest = date;
			}
		}
		return oldest;
	}

	public QueryCache getQueryCache() {
		return _queryCache;
	}

	protected QueryRunner createRunner(QueryTask task) {
		return new ReportQueryRunner(task, _reportStores.toArray(new ReportStore[_reportStores.size()]));
	}

	@Override
	protected void execute(ClientTask task) {
		executeQuery(task);
	}

	@Override
	public Future<?> executeQuery(ClientTask task) {
		// The cast means that every task given to this manager must be a QueryTask.
		return executorService.submit(createRunner((QueryTask) task));
	}

	@Override
	protected void finishTask(ClientTask task) {
		_queryCache.remove(task.getID());
		QueryRunner runner = ((QueryTask) task).getRunner();
		if (runner != null) {
			runner.interrupt();
		}
	}
}
