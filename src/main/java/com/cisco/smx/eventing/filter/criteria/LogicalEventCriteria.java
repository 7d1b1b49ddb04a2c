/*
 * Base for criteria that carry a list of long ids next to the field id and operator, with toString
 * and statistics built from them. bbIds is never null after either constructor, since a null
 * argument becomes an empty array.
 */
package com.cisco.smx.eventing.filter.criteria;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Base class for logical criteria (with BBIDs to exec)
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name="LogicalEventCriteria")
public abstract class LogicalEventCriteria extends EventCriteria {
    private static final long serialVersionUID = 1L;
    
    protected long [] bbIds;
    
    protected LogicalEventCriteria() {
        bbIds = new long[0];
    }
    
    public LogicalEventCriteria(int fieldId, EventCriteria.Op op, long [] bbIds) {
        super(fieldId, op);
        this.bbIds = bbIds != null ? bbIds : new long[0];
    }
    
    @Override
    public String toString() {
        StringBuilder b = new StringBuilder(super.toString());
        b.append(" BbIds=[");
        for (long bb : bbIds)
            b.append(bb+ " ");
        b.append("]");
        return b.toString();
    }
    
    @Override
    public void appendStatistics(StringBuilder b) {
        // Don't append any bbids, only their count
        b.append("Criteria(FldId=");
        b.append(fieldId);
        b.append(" count=");
        // Only the count is written, so statistics stay short however many ids there are.
        b.append(bbIds != null ? bbIds.length : 0);
        b.append(") ");
    }
    
    public long [] getBBIds() {
        // Returns the internal array itself, so changes made by a caller change this criteria.
        return bbIds;
    }
}
