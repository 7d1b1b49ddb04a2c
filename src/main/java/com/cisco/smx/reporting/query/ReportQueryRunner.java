/*
 * Picks the stored partitions that a report query reads for its time range. The requested range is
 * first widened to whole intervals of the last store. Trend queries (a SummarizePagenateQuery
 * whose queryTrendData is true) choose one store by range length, record it and the ideal
 * timestamps on the task, and narrow the start until some partition turns up. Other queries walk
 * the stores in array order: the first store's partitions are taken where they fit, and gaps, the
 * tail and partly covered partitions are filled recursively from the remaining stores. Each taken
 * partition widens the task's result start and end times.
 */
package com.cisco.smx.reporting.query;

import com.cisco.smx.common.util.Util;
import com.cisco.smx.eventing.engine.store.Partition;
import com.cisco.smx.eventing.event.QueryRecord;
import com.cisco.smx.reporting.store.ReportStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReportQueryRunner extends QueryRunner {
    private static Logger logger = LoggerFactory
            .getLogger(ReportQueryRunner.class);
    private ReportStore[] _stores;

    /**
     * 1*10*60*60*1000 = 36,000,000 ms, ten hours; ranges shorter than this use _stores[3] for
     * trends.
     */
    private long FIVE_MINS_TREND_INTERVAL = 1 * 10 * 60 * 60 * 1000L;
    /**
     * 15 days in ms (1,296,000,000); ranges below this and at least ten hours use _stores[2].
     */
    private long HOURLY_TREND_INTERVAL = 15 * 24 * 60 * 60 * 1000L;
    private long TEN_DAY_INTERVAL = 10 * 24 * 60 * 60 * 1000L;
    /**
     * 100 days (8,640,000,000 ms); ranges below this and at least 15 days use _stores[1], longer
     * ones _stores[0].
     */
    private long DAILY_TREND_INTERVAL = 10 * TEN_DAY_INTERVAL;
    static final String clazz = ReportQueryRunner.class.getName();

    public ReportQueryRunner(QueryTask task, ReportStore stores[]) {
        super(task);
        _stores = stores;
    }

    @Override
    protected List<Partition> getPartitions() {
        // align the requested range to the interval of the last store
        long interval = _stores[_stores.length - 1].getInterval();
        // Start is floored and end is ceiled to the interval, e.g. with interval 3,600,000 a range
        // 5,000,000..5,000,000 becomes 3,600,000..7,200,000.
        long startTime = (_task.getStartTime() / interval) * interval;
        long endTime = ((_task.getEndTime() + interval - 1) / interval)
                * interval;

        List<Partition> ret = new ArrayList<Partition>();

        if (_task instanceof SummarizePagenateQuery
                && ((SummarizePagenateQuery) _task).queryTrendData()) {
            ReportStore storeForTrend = null;
            // When the chosen store yields nothing, getNewStartTime shortens the range so the next
            // pass falls into a finer bracket. The loop stops once partitions are found or start
            // reaches end, and returns the last result even if it is empty.
            do {
                storeForTrend = getReportStoreForTrendData(startTime, endTime);
                logger.debug(clazz, new Object[] { "Store chosen for trend: ",
                        storeForTrend.getFullPath(), null });
                ((SummarizePagenateQuery) _task)
                        .setStoreForTrend(storeForTrend);

                ret = getPartitionsForTrend(storeForTrend, startTime, endTime);
                logger.debug(clazz, new Object[] {
                        "Partition chosen for trend: ", ret, null });
                startTime = getNewStartTime(startTime, endTime);

            } while ((ret == null || ret.isEmpty()) && (startTime < endTime));

            return ret;
        } else {
            getPartitions(startTime, endTime, _stores, ret);
        }

        return ret;
    }

    private long getNewStartTime(long startTime, long endTime) {
        long diff = endTime - startTime;
        long interval = _stores[_stores.length - 1].getInterval();

        if (diff < FIVE_MINS_TREND_INTERVAL) {
            // Already in the finest bracket, so start jumps to end and the trend loop ends.
            startTime = endTime;
        } else if (diff < HOURLY_TREND_INTERVAL) {
            // New length is ten hours minus one interval, just under the threshold, so the next
            // pass selects _stores[3]. Example: 20 days becomes 15 days minus an interval, which
            // moves the range into the hourly bracket.
            startTime = endTime - FIVE_MINS_TREND_INTERVAL + interval;
        } else if (diff < DAILY_TREND_INTERVAL) {
            startTime = endTime - HOURLY_TREND_INTERVAL + interval;
        } else {
            startTime = endTime - DAILY_TREND_INTERVAL + interval;
        }
        return startTime;
    }

    private void getPartitions(long startTime, long endTime,
            ReportStore[] stores, List<Partition> partitions) {
        // Recursion bottoms out here, since Arrays.copyOfRange(stores, 1, 1) on the last store
        // gives an empty array.
        if (stores == null || stores.length == 0) {
            return;
        }
        // When the first store's interval is longer than the whole range, the finer stores are
        // tried first; only if they return nothing does this store get used.
        if (stores[0].getInterval() + startTime > endTime
                && stores.length > 1) {
            getPartitions(startTime, endTime,
                    Arrays.copyOfRange(stores, 1, stores.length), partitions);
            if (!partitions.isEmpty()) {
                return;
            }
        }

        Properties props = new Properties();
        props.setProperty("reportCompleted", "true");

        List<String> dates = stores[0].getDates(startTime, endTime);
        // Marks how far the range is already covered. Every branch below moves it forward so later
        // partitions and the final tail fill only what is still uncovered.
        long prevPartitionTime = startTime;
        for (String date : dates) {
            List<Partition> partitionsInADay = stores[0].getPartitionInADay(
                    date, props, startTime, endTime);
            Iterator<Partition> iter = partitionsInADay.iterator();
            while (iter.hasNext()) {
                Partition partition = iter.next();
                long pStartTime = partition.getPartitionTimeStamp();
                long pEndTime = pStartTime + stores[0].getInterval();

                // This store has no data between the covered mark and this partition, so the
                // remaining stores fill that span before this partition is considered.
                if (pStartTime > prevPartitionTime) {// gap in this store
                    // get partitions from other stores to fill in the gap
                    if (stores.length > 1) {
                        List<Partition> gap = new ArrayList<Partition>();
                        getPartitions(prevPartitionTime, pStartTime,
                                Arrays.copyOfRange(stores, 1, stores.length),
                                gap);
                        partitions.addAll(gap);
                    }
                    prevPartitionTime = pStartTime;
                }

                // The partition lies wholly inside the uncovered part of the range, so it is taken
                // as is.
                if (pStartTime >= prevPartitionTime && pEndTime <= endTime) {
                    // if partition is fully before endTime
                    prevPartitionTime = pEndTime;
                    partitions.add(partition);
                    _task.adjustResultStartTime(pStartTime);
                    _task.adjustResultEndTime(pEndTime);
                } else if (pStartTime < prevPartitionTime
                        && pEndTime > prevPartitionTime) {
                    // if partition crosses prevPartitionTime
                    getPartitionsForOverlapRange(prevPartitionTime, pEndTime,
                            Arrays.copyOfRange(stores, 1, stores.length),
                            pStartTime, pEndTime, partitions, partition);
                    prevPartitionTime = pEndTime;
                } else if (pStartTime < endTime && endTime < pEndTime) {
                    // start before endTime and end after endTime
                    getPartitionsForOverlapRange(pStartTime, endTime,
                            Arrays.copyOfRange(stores, 1, stores.length),
                            pStartTime, pEndTime, partitions, partition);
                    prevPartitionTime = pEndTime;
                } else if (pStartTime > endTime) {
                    // way out of the range
                    break;
                }
            }
        }

        // Covers the tail after this store's last usable partition from the remaining stores.
        if (prevPartitionTime < endTime) {
            List<Partition> back = new ArrayList<Partition>();
            getPartitions(prevPartitionTime, endTime,
                    Arrays.copyOfRange(stores, 1, stores.length), back);
            partitions.addAll(back);
        }

    }

    private void getPartitionsForOverlapRange(long startTime, long endTime,
            ReportStore[] stores, long pStartTime, long pEndTime,
            List<Partition> partitions, Partition biggerPartition) {
        // The finer partitions are used only when some exist and the first starts at or before
        // startTime. Otherwise the whole bigger partition is taken, and the result range is
        // widened to its full span.
        List<Partition> smallerPartitions = new ArrayList<Partition>();
        getPartitions(startTime, endTime, stores, smallerPartitions);
        if (smallerPartitions.isEmpty()
                || smallerPartitions.get(0).getPartitionTimeStamp() > startTime) {
            // get partitions from smaller stores didn't work
            partitions.add(biggerPartition);
            _task.adjustResultStartTime(pStartTime);
            _task.adjustResultEndTime(pEndTime);
        } else {
            partitions.addAll(smallerPartitions);
        }
    }

    @Override
    protected QueryRecord.Type getRecordType() {
        // The record type is read from the first store.
        return _stores[0].getObjectType();
    }

    // Get the appropriate report store based on the requested startTime and
    // endTime
    public ReportStore getReportStoreForTrendData(long startTime, long endTime) {
        // Needs at least four stores. Indexes 3 down to 0 are picked for ever longer ranges.
        if (endTime - startTime < FIVE_MINS_TREND_INTERVAL) {
            // Less than 10 hour -> min
            return _stores[3];
        } else if (endTime - startTime < HOURLY_TREND_INTERVAL) {
            // range between 10 hours & 15 days -> hour
            return _stores[2];
        } else if (endTime - startTime < DAILY_TREND_INTERVAL) {
            // range between 15 days & 100 days -> day
            return _stores[1];
        } else {
            // greater than 100 days
            return _stores[0];
        }
    }

    // Fetch the appropriate partitions using store name
    public ArrayList<Partition> getPartitionsForTrend(
            ReportStore storeForTrend, long startTime, long endTime) {
        ArrayList<Partition> partitionsForTrend = new ArrayList<Partition>();
        long interval = storeForTrend.getInterval();
        // Start is moved back to the store's boundary before the ideal timestamps are computed;
        // the task must be a SummarizePagenateQuery for the cast below.
        startTime = Util.getPreviousBoundaryOfStoreForGivenTime(startTime,
                storeForTrend.get_name());

        Set<Long> idealTimeStamps = Util.getIdealTimeStamps(startTime, endTime,
                interval);
        ((SummarizePagenateQuery) _task)
                .setIdealTimeStampsForTrend(idealTimeStamps);

        // Stepping back one more interval lets the partition just before the first boundary be
        // included.
        startTime = startTime - storeForTrend.getInterval();

        List<String> dates = storeForTrend.getDates(startTime, endTime);

        if (dates != null && dates.size() > 0) {
            for (String date : dates) {
                List<Partition> partitionsOfDay = storeForTrend
                        .getPartitionInADay(date);
                partitionsForTrend.addAll(getPartitionsBtwnStartAndEndtime(
                        partitionsOfDay, startTime, endTime));
            }

        }
        return partitionsForTrend;
    }

    // Filters the out of range partitions
    public Collection<? extends Partition> getPartitionsBtwnStartAndEndtime(
            List<Partition> partitionsOfDay, long startTime, long endTime) {
        List<Partition> validPartitionsList = new ArrayList<Partition>();
        for (Partition partition : partitionsOfDay) {
            // Both bounds are inclusive, so a partition stamped exactly at endTime is kept.
            if (partition.getPartitionTimeStamp() >= startTime
                    && partition.getPartitionTimeStamp() <= endTime) {
                validPartitionsList.add(partition);
            }
        }
        return validPartitionsList;
    }

}
