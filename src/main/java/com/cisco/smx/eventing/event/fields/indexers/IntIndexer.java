/*
 * Writes any Number into an int field and builds int range queries over the same key.
 */
package com.cisco.smx.eventing.event.fields.indexers;

import com.cisco.smx.eventing.event.catalog.EvFieldDef;

import org.apache.lucene.document.Field;
import org.apache.lucene.search.NumericRangeQuery;
import org.apache.lucene.search.Query;

public class IntIndexer extends IntBasedIndexer {

    @Override
    public ConstraintType getConstraintType() {
        return ConstraintType.INT;
    }

    @Override
    public void setIndexFieldValue(EvFieldDef.EvFieldType type, Object value, Field indexField) {
        // intValue keeps only the low 32 bits of a Long, so 4294967297L is indexed as 1, and a
        // Double is truncated toward zero.
        int intValue = ((Number) value).intValue();
        indexField.setIntValue(intValue);
    }

    @Override
    public Query constructRangeQuery(String key, EvFieldDef.EvFieldType fieldType, Object startValue, Object endValue,
                                     boolean startInclusive, boolean endInclusive) {
       // Bounds are narrowed the same way as stored values, so a query value and the stored value
       // it should match end up as the same int.
       int start = ((Number)startValue).intValue();
       int end = ((Number)endValue).intValue();
      return  NumericRangeQuery.newIntRange(key,  PRECISION_STEP, start, end, startInclusive, endInclusive);
    }
}
