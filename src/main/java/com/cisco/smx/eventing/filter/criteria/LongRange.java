/*
 * Inclusive range of long values matched against a numeric event field, plus conversion of its
 * bounds into the boxed type a field definition expects. compareTo reads the field value as a
 * Number and reports whether it is below, inside or above the range. Instances cannot change after
 * construction.
 */
package com.cisco.smx.eventing.filter.criteria;

import com.cisco.smx.eventing.event.catalog.EvFieldDef;
import com.cisco.smx.eventing.event.fields.EvField;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;

@XmlAccessorType(XmlAccessType.FIELD)
public final class LongRange implements EventFieldMatcher, Serializable {
    private static final long serialVersionUID = 1L;
    
    private final long start, end;
    
    /**
     * Both final fields must be assigned, so the no-argument constructor gives the range 0-0.
     */
    protected LongRange() {
        start = 0;
        end = 0;
    }
    
    public LongRange(long value) {
        this(value, value);
    }

    public LongRange(long start, long end) {
        this.start = start;
        this.end = end;
    }

    @Override
    public int compareTo(EvField fld, EventCriteria.Op op) {
        // The field value must be a Number or the cast throws; op is not consulted. For the range
        // 5-9, a value of 3 gives -1, 7 gives 0 and 12 gives 1.
        long l = ((Number)fld.getValue()).longValue();
        if (l >= start && l <= end)
            return 0;
        // Bounds are not checked for order: with start 9 and end 5 no value returns 0, and 7
        // returns -1 because it is below start.
        if (l < start)
            return -1;
        return 1;
    }
    
    /**
     * range start or min
     * 
     * @return start
     */
    public long getStart() {
        return start;
    }
    
    /**
     * range end or max
     * 
     * @return end
     */
    public long getEnd() {
        return end;
    }
    
    /**
     * Range start or end converted to the primitive wrapper of the given field type.
     * 
     * @param type BYTE, INT or LONG
     * @param begining true for the start, false for the end
     * @return the boxed value
     */
    public Object toPrimitiveObject(EvFieldDef.EvFieldType type, boolean begining) {
        if (type == EvFieldDef.EvFieldType.BYTE) {
            // Narrowing casts keep only the low bits, so an end of 300 becomes the byte 44.
            return (byte) (begining ? start : end);
        } else if (type == EvFieldDef.EvFieldType.INT) {
            return (int) (begining ? start : end);
        } else if (type == EvFieldDef.EvFieldType.LONG) {
            return begining ? start : end;
        }

        // Any other field type, null included, ends here.
        throw new UnsupportedOperationException();
    }

    @Override
    public String toString() {
        // Prints 7 for a single value and 5-9 for a range.
        return start == end ? "" + start : start + "-" + end;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (int) (end ^ (end >>> 32));
        result = prime * result + (int) (start ^ (start >>> 32));
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (!(obj instanceof LongRange))
            return false;
        LongRange other = (LongRange) obj;
        if (end != other.end)
            return false;
        if (start != other.start)
            return false;
        return true;
    }

}
