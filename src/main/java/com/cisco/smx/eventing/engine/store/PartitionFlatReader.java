package com.cisco.smx.eventing.engine.store;

import com.cisco.smx.eventing.event.QueryRecord;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.IndexableField;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * PartitionReader that reads the raw data bytes directly from the
 * document data field.
 */
public class PartitionFlatReader
extends PartitionReader
{
    private static Logger logger = LoggerFactory.getLogger(PartitionFlatReader.class);

    public PartitionFlatReader(final Store store,
                               final String date,
                               final String name)
    {
        super(store, date, name);
    }

    /**
     * Used to read archive files.
     */
    public PartitionFlatReader(final String location,
                               final QueryRecord.Type type,
                               final String date,
                               final String name)
    {
        super(location, type, date, name);
    }

    /**
     * Extracts the byte array containing the raw protocol buffer
     * data from the document data field.
     * @param doc is the document containing the data field.
     * @return the raw protocol buffer data.  Null if the data field is missing.
     */
    @Override
    protected byte [] getDataByteArray(final Document doc)
    {
        // The field name "data" is shared with Partition.DATA_FIELD, which the writer stores.
        final IndexableField dataField = doc.getField(Partition.DATA_FIELD);

        if (dataField == null)
        {
            logger.error("doc decode: not data field in record");
            return null;
        }

        // The whole backing array is returned, ignoring the BytesRef offset and length, which
        // assumes the value fills the array from index 0.
        return dataField.binaryValue().bytes;
    }

    /**
     * Nothing to release.
     */
    @Override
    protected void close() {}
}
