/*
 * Holds a query's time range, constraint set and run state, and splits the constraints in two.
 * getQuery joins a time range clause, the indexed constraints and any subclass clauses into one
 * Lucene query whose parts must all match, while getFilter returns the constraints that a runner
 * checks on each hit. The state moves from CREATED to RUNNING in pre, and to DONE in post unless
 * it was set to DEFUNCT. The result time span starts as the requested range and can only widen.
 */
package com.cisco.smx.reporting.query;

import com.cisco.smx.eventing.engine.store.RecordHandler;
import com.cisco.smx.eventing.event.fields.constraint.FieldConstraint;
import com.cisco.smx.eventing.event.fields.constraint.FieldConstraints;

import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.Query;

/**
 * A query over a time range of a store: a QueryRunner searches the partitions with the Lucene
 * query built from the indexed constraints and hands each hit to processRecord.
 */
public abstract class QueryTask extends ClientTask implements RecordHandler {

	public static class Status {
		public enum State {
			CREATED, RUNNING, DONE, DEFUNCT
		}

		/**
		 * Volatile, so a reader on another thread sees the state changes made by the runner.
		 */
		public volatile State state = State.CREATED;
	}

	protected Status status = new Status();

	private final long _startTime;
	private final long _endTime;
	private long _resultStartTime;
	private long _resultEndTime;
	private final FieldConstraints _condition;
	private final boolean _oldestFirstSearch;
	private QueryRunner _runner;

	protected QueryTask(long startTime, long endTime, FieldConstraints condition, int bufferSize,
			boolean oldestFirstSearch) {
		super(bufferSize);
		_startTime = startTime;
		_endTime = endTime;
		_resultStartTime = startTime;
		_resultEndTime = endTime;
		_condition = condition;
		_oldestFirstSearch = oldestFirstSearch;
	}

	public long getStartTime() {
		return _startTime;
	}

	public long getEndTime() {
		return _endTime;
	}

	public FieldConstraints getCondition() {
		return _condition;
	}

	public boolean isOldestFirstSearch() {
		return _oldestFirstSearch;
	}

	public synchronized long getResultStartTime() {
		return _resultStartTime;
	}

	public synchronized long getResultEndTime() {
		return _resultEndTime;
	}

	/** Widens the time span the result covers to start at the given time. */
	public synchronized void adjustResultStartTime(long time) {
		// A span starting at 100 moves to 80 when adjusted to 80, but stays at 100 when adjusted
		// to 120.
		_resultStartTime = Math.min(_resultStartTime, time);
	}

	/** Widens the time span the result covers to end at the given time. */
	public synchronized void adjustResultEndTime(long time) {
		_resultEndTime = Math.max(_resultEndTime, time);
	}

	public void setRunner(QueryRunner runner) {
		_runner = runner;
	}

	public QueryRunner getRunner() {
		return _runner;
	}

	public Status getStatus() {
		return status;
	}

	public boolean isRunning() {
		// CREATED counts as running, so results are withheld even before the runner starts.
		return status.state == Status.State.RUNNING || status.state == Status.State.CREATED;
	}

	public void pre() {
		status.state = Status.State.RUNNING;
	}

	public void post() {
		// A DEFUNCT task stays DEFUNCT, so a late post cannot revive it.
		if (status.state != Status.State.DEFUNCT) {
			status.state = Status.State.DONE;
		}
	}

	/** The Lucene clause that limits hits to the time range; none by default. */
	protected Query getTimeRangeQuery() {
		return null;
	}

	/** Lets a subclass add its own indexed clauses; each one must match. */
	protected void getSubclassIndexedConstraints(List<Query> queryList) {
	}

	public Query getQuery() {
		List<Query> queryList = new ArrayList<Query>();
		Query timeRange = getTimeRangeQuery();
		if (timeRange != null) {
			queryList.add(timeRange);
		}
		FieldConstraints indexed = _condition == null ? null : _condition.getIndexedConstraints();
		if (indexed != null) {
			BooleanQuery conditionQuery = new BooleanQuery();
			// With AND, every constraint must match. With OR, the constraints become SHOULD
			// clauses inside their own boolean query, of which at least one must match.
			BooleanClause.Occur occur = indexed.isAnd() ? BooleanClause.Occur.MUST : BooleanClause.Occur.SHOULD;
			for (FieldConstraint fc : indexed.getAllIndexedConstraints()) {
				conditionQuery.add(fc.toLuceneQuery(), occur);
			}
			queryList.add(conditionQuery);
		}
		getSubclassIndexedConstraints(queryList);
		if (queryList.isEmpty()) {
			// With no clause at all, every document matches, and filtering is left to getFilter
			// and the record handler.
			return new MatchAllDocsQuery();
		}
		// Each part is added as MUST, so the time range, the conditions and the subclass clauses
		// all have to hold.
		BooleanQuery query = new BooleanQuery();
		for (Query q : queryList) {
			query.add(q, BooleanClause.Occur.MUST);
		}
		return query;
	}

	/** The constraints the index cannot answer, checked on each hit. */
	public FieldConstraints getFilter() {
		return _condition == null ? null : _condition.getNonIndexedConstraints();
	}
}
