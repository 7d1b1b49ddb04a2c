/*
 * Base of the per-value strategies. A subclass decides the starting delta of the items it
 * allocates, whether an item survives a prune and when a prune is due. This class holds the field
 * id, the driving flag and the operator that Item uses to combine and finish values.
 */
package com.cisco.smx.reporting.topn.itemset;

import com.cisco.smx.eventing.event.fields.operators.FieldOperator;

/**
 * Describes one value of an item set: the field it is computed from, the operator that computes
 * it and whether it drives the ranking (a driving field) or only rides along (a passenger).
 */
public abstract class ItemDescriptor {

    protected final long fieldId;
    protected final boolean driving;
    /**
     * Public because Item reads it directly when combining and finishing values.
     */
    public final FieldOperator operator;

    protected ItemDescriptor(long fieldId, boolean driving, FieldOperator operator) {
        this.fieldId = fieldId;
        this.driving = driving;
        this.operator = operator;
    }

    public long getFieldId() {
        return fieldId;
    }

    public boolean drivingField() {
        return driving;
    }

    public FieldOperator getOperator() {
        return operator;
    }

    /**
     * Each call returns a new item bound to this descriptor, with the delta chosen by the
     * subclass.
     */
    public abstract Item allocateItem();

    /**
     * Called after each value added to an item of this descriptor.
     */
    protected void itemUpdated(Item item) {
    }

    /**
     * @return true when the item must stay at a prune, boost raising the bar it must pass
     */
    protected abstract boolean preventPrune(Item item, float boost);

    /**
     * @return true when enough values were added since the last prune that items can be pruned
     */
    public abstract boolean isFull();

    /**
     * @return a descriptor of the same field and operator with no values counted yet
     */
    public abstract ItemDescriptor blankCopy();

    @Override
    public String toString() {
        // A null operator prints as null rather than throwing.
        return getClass().getSimpleName() + " [field=" + fieldId + ", driving=" + driving + ", operator="
                + (operator == null ? null : operator.getName()) + "]";
    }
}
