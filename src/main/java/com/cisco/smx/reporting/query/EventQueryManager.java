/*
 * Query manager that runs tasks against one event store instead of the report stores, by giving
 * each task an EventQueryRunner over that store.
 */
package com.cisco.smx.reporting.query;

import com.cisco.smx.eventing.engine.store.Store;

/**
 * Runs clients' query tasks over the event store.
 */
public class EventQueryManager extends QueryManager {

	private Store _store;

	public EventQueryManager(String name, int maxTask, int maxBufferSize, String cacheDir) {
		super(name, maxTask, maxBufferSize, cacheDir);
	}

	public Store getStore() {
		return _store;
	}

	public void setStore(Store store) {
		_store = store;
	}

	@Override
	protected QueryRunner createRunner(QueryTask task) {
		return new EventQueryRunner(task, _store);
	}
}
