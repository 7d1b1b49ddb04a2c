/*
 * Holds a list of field constraints joined by AND or OR and decides whether a query record
 * satisfies them, calling each constraint's own match in list order and stopping at the first one
 * that settles the result. It can also split itself into two new groups, one with the constraints
 * whose isIndexed() is true and one with the rest, each keeping the same AND/OR mode.
 */
package com.cisco.smx.eventing.event.fields.constraint;

import com.cisco.smx.eventing.event.QueryRecord;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FieldConstraints {

	private List<FieldConstraint> _constraints = null;
	private boolean _isAnd = true;

	public FieldConstraints(List<FieldConstraint> items, boolean isAnd) {
		_constraints = items;
		_isAnd = isAnd;
	}

	public String toString() {
		String ret = "CONSTRAINTS(AND=" + _isAnd + "){";
		Iterator<FieldConstraint> it = _constraints.iterator();
		while (it.hasNext()) {
			FieldConstraint constraint = it.next();
			ret += constraint.toString() + ",";
		}
		ret += "}";
		return ret;
	}

	public boolean isAnd() {
		return _isAnd;
	}

	public FieldConstraints getIndexedConstraints() {
		return getSpecialConstraints(true);
	}

	public FieldConstraints getNonIndexedConstraints() {
		return getSpecialConstraints(false);
	}

	/**
	 * Returns the whole list, indexed or not, as the very list object this group holds.
	 */
	public List<FieldConstraint> getAllIndexedConstraints() {
		return _constraints;
	}

	/**
	 * Keeps only the constraints whose isIndexed() equals the flag; for example [a indexed, b not]
	 * with indexed=true gives a group holding just a. If no constraint qualifies, null is returned
	 * rather than an empty group.
	 */
	private FieldConstraints getSpecialConstraints(boolean indexed) {
		List<FieldConstraint> list = new ArrayList<FieldConstraint>();
		Iterator<FieldConstraint> it = _constraints.iterator();
		while (it.hasNext()) {
			FieldConstraint fc = it.next();
			if (fc.isIndexed() && indexed) {
				list.add(fc);
			} else {
				if (!fc.isIndexed() && !indexed) {
					list.add(fc);
				}
			}
		}
		if (list.size() == 0) {
			return null;
		}

		return new FieldConstraints(list, _isAnd);
	}

	public boolean match(QueryRecord record) {
		// An absent or empty list matches every record, in both AND and OR mode.
		if ((_constraints == null) || (_constraints.size() == 0)) {
			return true;
		}

		if (_isAnd) {
			Iterator<FieldConstraint> it = _constraints.iterator();
			while (it.hasNext()) {
				FieldConstraint fc = it.next();
				if (fc.match(record) == false) {
					return false;
				}
			}
			return true;
		}
		// It has to be OR
		Iterator<FieldConstraint> it = _constraints.iterator();
		while (it.hasNext()) {
			FieldConstraint fc = it.next();
			if (fc.match(record)) {
				return true;
			}
		}
		return false;

	}

}
