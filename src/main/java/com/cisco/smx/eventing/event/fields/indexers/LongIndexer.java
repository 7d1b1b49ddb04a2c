/*
 * Stores any Number as a long and matches long ranges on the same key without altering the value.
 */
package com.cisco.smx.eventing.event.fields.indexers;

import com.cisco.smx.eventing.event.catalog.EvFieldDef;

import org.apache.lucene.document.Field;
import org.apache.lucene.search.NumericRangeQuery;
import org.apache.lucene.search.Query;

public class LongIndexer extends LongBasedIndexer {

    @Override
    public ConstraintType getConstraintType() {
        return ConstraintType.LONG;
    }

    @Override
    public void setIndexFieldValue(EvFieldDef.EvFieldType type, Object value, Field indexField) {
        // A value that is not a Number throws ClassCastException. A Double such as 2.9 truncates
        // to 2, and -2.9 truncates to -2.
        long longValue = ((Number) value).longValue();
        indexField.setLongValue(longValue);
    }

    @Override
    public Query constructRangeQuery(String key, EvFieldDef.EvFieldType fieldType, Object startValue, Object endValue,
                                     boolean startInclusive, boolean endInclusive) {
        // Bounds convert exactly as stored values do, so a Double bound of 2.9 becomes 2 and
        // matches a stored 2 when the start is inclusive.
        long start = ((Number) startValue).longValue();
        long end = ((Number) endValue).longValue();
        return NumericRangeQuery.newLongRange(key, PRECISION_STEP, start, end, startInclusive, endInclusive);
    }
}
