/*
 * Stores any Number as a float in the field, and queries float ranges on the same key with the
 * shared precision step.
 */
package com.cisco.smx.eventing.event.fields.indexers;

import com.cisco.smx.eventing.event.catalog.EvFieldDef;

import org.apache.lucene.document.Field;
import org.apache.lucene.search.NumericRangeQuery;
import org.apache.lucene.search.Query;

public class FloatIndexer extends FloatBasedIndexer {

	@Override
	public ConstraintType getConstraintType() {
		return ConstraintType.FLOAT;
	}

	@Override
	public void setIndexFieldValue(EvFieldDef.EvFieldType type, Object value,
			Field indexField) {
		// A value that is not a Number throws ClassCastException, and null throws
		// NullPointerException. Wider values are rounded to float, so a Long 16777217 is indexed
		// as 16777216.
		float floatValue = ((Number) value).floatValue();
		indexField.setFloatValue(floatValue);
	}

	@Override
	public Query constructRangeQuery(String key,
			EvFieldDef.EvFieldType fieldType, Object startValue, Object endValue,
			boolean startInclusive, boolean endInclusive) {
		// Both bounds are narrowed the same way as indexed values, so a query built from the Long
		// 16777217 also lands on 16777216.
		float start = ((Number) startValue).floatValue();
		float end = ((Number) endValue).floatValue();
		return NumericRangeQuery.newFloatRange(key, PRECISION_STEP, start, end,
				startInclusive, endInclusive);
	}
}
