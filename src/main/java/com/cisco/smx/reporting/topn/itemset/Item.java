/*
 * Accumulates one value of an item set, record by record. updateValue counts the record, folds in
 * the value through the descriptor's operator, then notifies the descriptor. getValue asks the
 * operator to finish the result from the running value and the count.
 */
package com.cisco.smx.reporting.topn.itemset;

import com.cisco.smx.eventing.event.fields.QueryField;

/**
 * The running value of one value field of an item set, kept with the operator of its descriptor
 * (sum, count, min, max, ...) over the values of the records added.
 */
public class Item {

    final ItemDescriptor itemDesc;
    private long value;
    private long count;
    /** Largest count the item could have missed before it was allocated (lossy counting). */
    final long delta;

    Item(ItemDescriptor itemDesc, long delta) {
        this.itemDesc = itemDesc;
        this.delta = delta;
    }

    public void updateValue(long eventValue) {
        // The count rises before the operator runs, so operate sees a count that includes this
        // value, and the first value is recognised by a count of 1.
        count++;
        if (itemDesc.operator.resultFieldType() == QueryField.Type.COUNT) {
            // a count of events is the number of records; records that carry a count (the stored
            // id of a count, as report rows have) add up their counts
            value = QueryField.Type.getTypeFromId(itemDesc.getFieldId()) == QueryField.Type.COUNT ? value + eventValue : count;
        } else {
            // The first value is taken as is, which seeds min, max or sum without needing an
            // identity value.
            value = count == 1 ? eventValue : itemDesc.operator.operate(value, eventValue, count);
        }
        // Must run after the update; a lossy descriptor advances its seen-value total here.
        itemDesc.itemUpdated(this);
    }

    public long getValue() {
        return itemDesc.operator.getFinalValue(value, count);
    }

    public long getCount() {
        return count;
    }

    /**
     * @return true when the item must stay in the report at this prune
     */
    public boolean preventPrune(ItemDescriptor desc, float boost) {
        return desc.preventPrune(this, boost);
    }

    @Override
    public String toString() {
        return "Item [field=" + itemDesc.getFieldId() + ", value=" + getValue() + ", count=" + count + "]";
    }
}
