/*
 * Runs one query task on its own thread. A subclass picks the partitions and the record type, and
 * this class searches them one by one with a PartitionReader, passing the task itself into each
 * search. run brackets the search with the task's pre and post calls.
 */
package com.cisco.smx.reporting.query;

import com.cisco.smx.eventing.engine.store.Partition;
import com.cisco.smx.eventing.engine.store.PartitionReader;
import com.cisco.smx.eventing.event.QueryRecord;
import com.cisco.smx.eventing.event.fields.constraint.FieldConstraints;

import java.util.Collections;
import java.util.List;

import org.apache.lucene.search.Query;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class QueryRunner extends Thread {
	private static Logger logger = LoggerFactory.getLogger(QueryRunner.class);
	private static String clazz = QueryRunner.class.getName();
	
	protected QueryTask _task;
	
	/**
	 * Registers this runner with the task at construction, so the task already holds it before
	 * start is called.
	 */
	public QueryRunner(QueryTask task) {
		_task = task;
		task.setRunner(this);
	}
	
	//Each QueryRunner is responsible for finding its own partitions.
	protected abstract List<Partition> getPartitions();

	protected abstract QueryRecord.Type getRecordType();

	/**
	 * The loop below walks the list from its end, so without the reversal the last partition is
	 * searched first. With oldest-first search, the list is reversed in place and then walked
	 * backwards, which visits the partitions in their original order.
	 */
	protected void execQuery(List<Partition> partitions) {
		if (_task.isOldestFirstSearch()) {
			Collections.reverse(partitions);
		}
		
		Query query = _task.getQuery();
		FieldConstraints filter = _task.getFilter();
                logger.debug(clazz, "Lucene Query :"+query+"\n Filter constraint :"+filter);
		StringBuilder sb = new StringBuilder();
		sb.append("Query following partitions:");
		for (Partition p : partitions) {
			sb.append("\n").append(p.getFullPath());
		}
		logger.debug(clazz, sb.toString());
		
		// A search that returns false stops the scan, and the remaining partitions in visiting
		// order are never searched.
		for (int j=partitions.size()-1; j>=0; j--) {
                    Partition p = partitions.get(j);
                    //Opens partition in read mode. Searches based on whether query is to get latest X or oldest X.
                    PartitionReader pr = PartitionReader.getReader(p.getLocation(),
                            getRecordType(), p.getDate(), p.getName());
                    if (!pr.search(query, filter, _task.isOldestFirstSearch(), _task, _task.getBufferSize())) {
                        break;
                    }
		}
	}
	
	@Override
	public void run() {
		// pre and post bracket the query; post runs even if the query throws.
		_task.pre();
		try {
			// The elapsed time covers both partition selection and the search. It is logged only
			// when the search returns normally.
			long queryStart = System.currentTimeMillis();
			execQuery(getPartitions());
			logger.debug(QueryRunner.class.getName(), "TIME TAKEN BY QUERY: " + (System.currentTimeMillis() - queryStart) + " milli seconds." + " QUERY: " + _task.toString());
		} finally {
			_task.post();
		}
	}
}
