/*
 * Adapts the event store to report records by keeping the rotation interval vector it hands to the
 * parent store and reading its first entry as the report interval. Reads of a day's partitions can
 * be narrowed to those whose interval window touches a time range. setReportVersion stamps the
 * current partition through the parent's commit of properties.
 */
package com.cisco.smx.reporting.store;

import com.cisco.smx.common.util.SystemCommand;
import com.cisco.smx.eventing.engine.store.Partition;
import com.cisco.smx.eventing.engine.store.Store;
import com.cisco.smx.eventing.event.QueryRecord;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

/**
 * A store of report records: one partition per report interval (the first rotation interval,
 * in milliseconds), each marked with the report version that wrote it.
 */
public class ReportStore extends Store {

    /**
     * This is the reference given to the constructor, and setInterval changes its contents in
     * place.
     */
    private final Vector<Long> interval;

    public ReportStore(String name, String location, SystemCommand cmd, boolean compress,
            QueryRecord.Type objectType, Vector<Long> interval, Vector<Long> offset, boolean selfSpaceChecking) {
        // no partition at construction: the bucket rotators open each one for the period it holds
        super(name, location, cmd, compress, objectType, interval, offset, selfSpaceChecking, false, false, false);
        this.interval = interval;
    }

    /**
     * @return the report interval of the store in milliseconds
     */
    public long getInterval() {
        // A null or empty vector reads as 0. In the range filter that makes each partition a
        // single instant.
        return interval == null || interval.isEmpty() ? 0 : interval.get(0);
    }

    /**
     * Sets the report interval of the store in milliseconds.
     */
    public void setInterval(Long interval) {
        // Clears first, so the vector then holds exactly the one new interval.
        this.interval.clear();
        this.interval.add(interval);
    }

    /**
     * @return the partitions of the day holding the include properties whose report interval
     *         overlaps startTime to endTime
     */
    public List<Partition> getPartitionInADay(String day, Properties includeProps, long startTime, long endTime) {
        List<Partition> ret = new ArrayList<Partition>();
        for (Partition p : getPartitionInADay(day, includeProps)) {
            long pStartTime = p.getPartitionTimeStamp();
            // This is a closed overlap test where touching ends count. With a 300000 ms interval,
            // a partition stamped 1000 is kept for a query from 250000 to 400000, because 1000 <=
            // 400000 and 1000 + 300000 >= 250000.
            if (pStartTime <= endTime && pStartTime + getInterval() >= startTime) {
                ret.add(p);
            }
        }
        return ret;
    }

    /**
     * Marks the current partition with the version of the report configuration.
     */
    public void setReportVersion(String version) {
        Properties props = new Properties();
        // Readers of the partition properties must look up the version under this same key.
        props.setProperty("reportVersion", version);
        commit(props);
    }
}
