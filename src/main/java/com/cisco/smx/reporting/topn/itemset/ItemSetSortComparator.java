/*
 * Compares item sets field by field through the sort list. For each field it reads the set's value
 * items and, when the sort field names an operator, takes the item of that operator.
 */
package com.cisco.smx.reporting.topn.itemset;

import com.cisco.smx.reporting.query.PagenateQuery;

import java.util.Comparator;
import java.util.List;

/**
 * Orders item sets by the values of the given sort fields, in turn: largest first unless the
 * field asks for ascending order. A set without a value for a field sorts after those with one;
 * sets equal on every field fall back to their natural (key) order.
 */
public class ItemSetSortComparator implements Comparator<ItemSet> {

	private final List<PagenateQuery.SortByField> _sortFields;

	public ItemSetSortComparator(List<PagenateQuery.SortByField> sortFields) {
		_sortFields = sortFields;
	}

	private static Long getValue(ItemSet itemSet, PagenateQuery.SortByField sortField) {
		// A sort field may carry the stored id of its operator's result; the catalog id is the low
		// 32 bits.
		List<Item> items = itemSet.getValueItem((int) sortField.id);
		if (items == null) {
			return null;
		}
		for (Item item : items) {
			// Without an operator the first item of the field is used; otherwise the operators are
			// matched by name.
			if (sortField.operator == null
					|| item.itemDesc.getOperator().getName().equals(sortField.operator.getName())) {
				return item.getValue();
			}
		}
		return null;
	}

	@Override
	public int compare(ItemSet o1, ItemSet o2) {
		for (PagenateQuery.SortByField sortField : _sortFields) {
			Long v1 = getValue(o1, sortField);
			Long v2 = getValue(o2, sortField);
			if (v1 == null || v2 == null) {
				// When both values are null this field cannot decide, so the next field is tried.
				// When only one is null, that set sorts last in either direction.
				if (v1 != v2) {
					return v1 == null ? 1 : -1;
				}
				continue;
			}
			int cmp = sortField.ascending ? v1.compareTo(v2) : v2.compareTo(v1);
			if (cmp != 0) {
				return cmp;
			}
		}
		// Falls back on ItemSet's own ordering. A result of 0 here makes a TreeSet keep only one
		// of the two sets.
		return o1.compareTo(o2);
	}
}
