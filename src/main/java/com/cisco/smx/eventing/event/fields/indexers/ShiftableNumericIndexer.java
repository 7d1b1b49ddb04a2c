/*
 * Coarsens long and time values by clearing their lowest bits before indexing, so nearby values
 * share one term. Range queries clear the same bits from both bounds so that they line up with
 * what was stored.
 */
package com.cisco.smx.eventing.event.fields.indexers;

import com.cisco.smx.eventing.event.catalog.EvFieldDef;
import com.cisco.smx.eventing.event.fields.constraint.InvalidConstraintException;

import org.apache.lucene.document.Field;
import org.apache.lucene.search.NumericRangeQuery;
import org.apache.lucene.search.Query;

public class ShiftableNumericIndexer extends LongBasedIndexer {

    /**
     * Holds the number of low bits that are cleared, set once by the constructor.
     */
    private byte bitShiftNumer = 0;
    private long shiftBase = -1L; //All bits 1
    /**
     * The constructor derives this by shifting the all-ones base left by n, so n = 3 gives
     * ...11111000.
     */
    private long mask ;

    public ShiftableNumericIndexer(byte bitShiftSize) {
        bitShiftNumer = bitShiftSize;
        // Java uses only the low six bits of a long shift count, so 64 acts like 0 and keeps every
        // bit, and a negative byte such as -1 acts like 63.
        mask = shiftBase << bitShiftNumer;
    }
    
    @Override
    public ConstraintType getConstraintType() {
        return ConstraintType.SHIFTABLE_LONG;
    }

    @Override
    public void setIndexFieldValue(EvFieldDef.EvFieldType type, Object value, Field indexField) {
        // Only LONG and TIME values are accepted, and any other type throws
        // InvalidConstraintException.
        switch (type) {
        case LONG:
        case TIME:
            long longValue = ((Number) value).longValue();
            indexField.setLongValue(getShiftedValue(longValue));
            break;
        default:
            throw new InvalidConstraintException("Field type and Indexer type mismatch. No handling for type"+type);
        }
    }

    private long getShiftedValue(long longValue) {
        // With n = 3, 13 (binary 1101) becomes 8, and every value from 8 to 15 maps to 8. Negative
        // values round down, so -5 becomes -8.
        long shiftedLongValue = longValue & mask;
        return shiftedLongValue;        
    }

    @Override
    public Query constructRangeQuery(String key, EvFieldDef.EvFieldType fieldType, Object startValue, Object endValue,
                                     boolean startInclusive, boolean endInclusive) {
        // With n = 3, bounds 10 and 20 become 8 and 16, so with both ends inclusive every stored
        // value from 8 to 23 matches. No type check is made here.
        long start = ((Number) startValue).longValue();
        long end = ((Number) endValue).longValue();
        //we already shifted the value and indexed them. Now query.
        return NumericRangeQuery.newLongRange(key, PRECISION_STEP, getShiftedValue(start), getShiftedValue(end), 
            startInclusive, endInclusive);
    }

    /**
     * Returns the shift count given to the constructor, not the mask.
     */
    public byte getBitShiftNumer() {
        return bitShiftNumer;
    }
}
