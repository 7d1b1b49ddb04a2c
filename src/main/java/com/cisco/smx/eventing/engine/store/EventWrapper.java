/*
 * Pairs a queue message kind with an optional record: IndexerThread adds the record for RECORD,
 * commits on COMMIT, and closes its writer and stops on CLOSE.
 */
package com.cisco.smx.eventing.engine.store;

import com.cisco.smx.eventing.event.QueryRecord;

public class EventWrapper
{
    public enum DataType
    {
        RECORD,
        COMMIT,
        CLOSE
    }

    public DataType type;
    public QueryRecord record;

    public EventWrapper(final DataType type, final QueryRecord record)
    {
        this.record = record;
        this.type = type;
    }

    @Override
    public String  toString()
    {
        StringBuilder s = new StringBuilder();

        s.append("key: ");
        s.append(type);
        s.append("\tev: ");
        s.append(record);

        return s.toString();
    }
}
