/*
 * Exact-count variant of the item descriptor. Its items start with no possible missed count and
 * always survive pruning, and it never reports itself full, so it never triggers a prune.
 */
package com.cisco.smx.reporting.topn.itemset;

import com.cisco.smx.eventing.event.fields.operators.FieldOperator;

/**
 * A value counted exactly: its items are never pruned.
 */
public class AccurateItemDescriptor extends ItemDescriptor {

    public AccurateItemDescriptor(long fieldId, boolean driving, FieldOperator operator) {
        super(fieldId, driving, operator);
    }

    @Override
    public Item allocateItem() {
        // A delta of 0 means nothing can have been missed before the item was allocated.
        return new Item(this, 0);
    }

    @Override
    protected boolean preventPrune(Item item, float boost) {
        return true;
    }

    @Override
    public boolean isFull() {
        return false;
    }

    @Override
    public ItemDescriptor blankCopy() {
        return new AccurateItemDescriptor(fieldId, driving, operator);
    }
}
