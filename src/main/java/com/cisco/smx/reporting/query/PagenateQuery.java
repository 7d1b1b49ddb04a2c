/*
 * Collects the records a runner hands it into a synchronized list, capped at the task's buffer
 * size. Once the task stops running, it returns a copy sorted by the first requested sort field
 * and trimmed to the requested size. SortByField and GetParameters carry a client's request, and
 * two sort fields are equal when their id, direction and operator name match.
 */
package com.cisco.smx.reporting.query;

import com.cisco.smx.eventing.event.QueryRecord;
import com.cisco.smx.eventing.event.catalog.EvFieldCatalog;
import com.cisco.smx.eventing.event.catalog.EvFieldDef;
import com.cisco.smx.eventing.event.fields.constraint.FieldConstraints;
import com.cisco.smx.eventing.event.fields.operators.FieldOperator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Query that keeps up to bufferSize of the matching records and hands out pages of them once it
 * has run.
 */
public class PagenateQuery extends QueryTask {

	/**
	 * A field to sort by: its (stored) field id, the operator that computed it (null for a plain
	 * field) and the direction; top-N results sort descending unless ascending is set.
	 */
	public static class SortByField {
		public long id;
		public FieldOperator operator;
		public String name;
		public boolean ascending = false;

		public SortByField(long id, FieldOperator operator) {
			this.id = id;
			this.operator = operator;
			// The catalog id is the low 32 bits of a stored id.
			EvFieldDef def = EvFieldCatalog.getInstance().getEvFieldDef((int) id);
			// When the catalog has no definition, the id's digits serve as the name, so toString
			// and sorting still have a name to use.
			this.name = def != null ? def.getName() : Long.toString(id);
		}

		@Override
		public boolean equals(Object o) {
			if (!(o instanceof SortByField)) {
				return false;
			}
			SortByField other = (SortByField) o;
			String opName = operator == null ? null : operator.getName();
			String otherOpName = other.operator == null ? null : other.operator.getName();
			return id == other.id && ascending == other.ascending
					&& (opName == null ? otherOpName == null : opName.equals(otherOpName));
		}

		@Override
		public int hashCode() {
			// Leaves out the direction that equals compares, so fields differing only in direction
			// share a hash, which keeps hashCode consistent with equals.
			return Long.hashCode(id) * 31 + (operator == null ? 0 : operator.getName().hashCode());
		}

		@Override
		public String toString() {
			// Descending fields print with a leading minus and the operator name after a colon,
			// for example -name:op.
			return (ascending ? "" : "-") + name + (operator == null ? "" : ":" + operator.getName());
		}
	}

	/** What a client asks of a result: how many records, in which order, with totals or not. */
	public static class GetParameters {
		public int size;
		public boolean sizeFixed;
		public List<SortByField> sortByFields;
		public boolean includeTotals;
		public boolean excludeRecWithoutSortField;
	}

	protected final List<QueryRecord> records = new ArrayList<QueryRecord>();

	public PagenateQuery(long startTime, long endTime, FieldConstraints condition, int bufferSize) {
		this(startTime, endTime, condition, bufferSize, false);
	}

	public PagenateQuery(long startTime, long endTime, FieldConstraints condition, int bufferSize,
			boolean oldestFirstSearch) {
		super(startTime, endTime, condition, bufferSize, oldestFirstSearch);
	}

	/**
	 * Keeps an event record received within the time range; returns false once the buffer is full.
	 */
	public boolean processRecord(QueryRecord record) {
		if (record == null) {
			return true;
		}
		// Only EVENT records are checked against the time range; records of other types are kept
		// whatever their timestamp.
		if (record.getRecordType() == QueryRecord.Type.EVENT
				&& (record.getTimestamp() < getStartTime() || record.getTimestamp() > getEndTime())) {
			return true;
		}
		synchronized (records) {
			records.add(record);
			// A buffer size of 0 or less means no cap. With a cap of 3, the third add returns
			// false, which tells the runner to stop.
			return getBufferSize() <= 0 || records.size() < getBufferSize();
		}
	}

	public boolean countHit() {
		return true;
	}

	/**
	 * The kept records, sorted by the first sort field if one is given and cut to params.size; null
	 * while the query runs.
	 */
	public List<QueryRecord> getResult(GetParameters params) {
		if (isRunning()) {
			return null;
		}
		List<QueryRecord> ret;
		synchronized (records) {
			// Copies under the lock, so sorting and trimming never touch the shared list.
			ret = new ArrayList<QueryRecord>(records);
		}
		if (params.sortByFields != null && !params.sortByFields.isEmpty()) {
			SortByField field = params.sortByFields.get(0);
			// Only the first sort field is applied; any further fields are ignored here.
			Collections.sort(ret, new TaskResults.RecordSorting(field.name, field.ascending));
		}
		if (params.size > 0 && ret.size() > params.size) {
			ret = new ArrayList<QueryRecord>(ret.subList(0, params.size));
		}
		return ret;
	}

	public String toString() {
		return "Task ID: " + getID() + " Lucene Query: " + getQuery();
	}
}
