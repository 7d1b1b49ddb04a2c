/*
 * Applies the bucket arithmetic of lossy counting to the values added to its items. Each update
 * advances a seen-value total shared by all items of the descriptor. A new item takes the
 * completed bucket count as the count it may have missed. A prune compares each item's count plus
 * that delta with the buckets completed.
 */
package com.cisco.smx.reporting.topn.itemset;

import com.cisco.smx.eventing.event.fields.operators.FieldOperator;

/**
 * A value counted by lossy counting with the given error rate: values are counted in buckets of
 * 1/errorRate; at each bucket boundary the items whose count plus the count they may have missed
 * is no more than the number of buckets seen are pruned, so that an item is only lost when its
 * count is below errorRate times the values seen. A boost (0 to 1) lowers the bar for items that
 * were in the report before (alumni).
 */
public class LossyItemDescriptor extends ItemDescriptor {

    private final double errorRate;
    private final long bucketWidth;
    private long valuesSeen;

    public LossyItemDescriptor(long fieldId, double errorRate, FieldOperator operator) {
        super(fieldId, true, operator);
        this.errorRate = errorRate;
        // An error rate of 0.25 gives buckets of 4 values; a rate above 1 still gives a width of 1
        // through the max.
        this.bucketWidth = Math.max(1, (long) Math.ceil(1 / errorRate));
    }

    private long currentBucket() {
        // Buckets count from 1: with a width of 4, 0 to 3 values seen is bucket 1 and 4 values
        // seen is bucket 2.
        return valuesSeen / bucketWidth + 1;
    }

    @Override
    public Item allocateItem() {
        return new Item(this, currentBucket() - 1);
    }

    @Override
    protected synchronized void itemUpdated(Item item) {
        valuesSeen++;
    }

    @Override
    protected synchronized boolean preventPrune(Item item, float boost) {
        // With a width of 4 and 8 values seen (bucket 3), an item of count 1 and delta 1 scores 2.
        // That is not above 2, so at boost 0 the item is pruned. At boost 0.5 the bar drops to 1
        // and the item stays.
        return item.getCount() + item.delta > (currentBucket() - 1) * (1 - boost);
    }

    @Override
    public synchronized boolean isFull() {
        // True exactly at a bucket boundary, and only until the next value is added.
        return valuesSeen > 0 && valuesSeen % bucketWidth == 0;
    }

    @Override
    public ItemDescriptor blankCopy() {
        return new LossyItemDescriptor(fieldId, errorRate, operator);
    }
}
