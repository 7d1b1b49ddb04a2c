/*
 * A PartitionFlatWriter set up with a single index directory.
 */
package com.cisco.smx.eventing.engine.store;

/**
 * Indexes the records in the caller's thread into the one Lucene index of the partition.
 */
public class PartitionSingleThreadWriter extends PartitionFlatWriter
{
    protected PartitionSingleThreadWriter(Store store, String date, String name, boolean useCompression)
    {
        super(store, date, name, useCompression);
        // INDEX_DIRS lists just this partition's own index directory.
        setProperty(INDEX_DIRS, getIndexDir());
    }
}
