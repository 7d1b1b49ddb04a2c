/*
 * Exercises Store on a temporary directory in four tests. One writes and commits an event, then
 * searches its partition index by source address. One checks which day directory names an
 * ExpiryChecker treats as expired. One writes EPS samples on either side of midnight. One makes
 * partition creation fail and feeds records anyway. Each test shuts its store down in finally.
 */
package com.cisco.smx.eventing.engine.store;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cisco.smx.common.util.LinuxSystemCommand;
import com.cisco.smx.common.util.Util;
import com.cisco.smx.eventing.event.EvType;
import com.cisco.smx.eventing.event.EvTypeIdUtils;
import com.cisco.smx.eventing.event.Event;
import com.cisco.smx.eventing.event.QueryRecord;
import com.cisco.smx.eventing.event.catalog.EvFieldCatalogConsts;
import com.cisco.smx.eventing.event.fields.IntEvField;
import com.cisco.smx.eventing.event.fields.IpAddressEvField;
import com.cisco.smx.eventing.event.fields.constraint.FieldConstraint.Inclusion;
import com.cisco.smx.eventing.event.fields.constraint.IpAddressConstraint;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * An event written to a store is found through the Lucene index of its partition.
 */
class StoreTest {

    @TempDir
    Path dir;

    @Test
    void storedEventIsFoundByIndexedAddress() throws Exception {
        // This constructor takes ten arguments, and the later tests use eleven. The trailing flags
        // are false throughout.
        Store store = new Store("events", dir.toString(), new LinuxSystemCommand(), false, QueryRecord.Type.EVENT,
                null, null, false, false, false);
        try {
            Event ev = new Event();
            ev.setId(1);
            ev.setRecvTime(System.currentTimeMillis());
            ev.setEventTypeId(EvTypeIdUtils.getEvTypeId(EvType.FALCON_EVENT, 1));
            ev.addField(new IpAddressEvField(EvFieldCatalogConsts.Flow_SrcIp, "10.1.2.3"));
            ev.addField(new IntEvField(EvFieldCatalogConsts.Flow_Protocol, 6));
            store.processQueryRecord(ev);
            // The commit happens before the reader is opened, because the search expects the
            // written event to be in the index.
            store.commit();

            // getFullPath names the partition directory. Its parent's name and its own name are
            // the two keys that PartitionReader.getReader takes.
            File partition = new File(store.getFullPath());
            PartitionReader reader = PartitionReader.getReader(store, partition.getParentFile().getName(),
                    partition.getName());
            List<QueryRecord> found = search(reader, "10.1.2.3");
            assertEquals(1, found.size());
            assertEquals("10.1.2.3", ((IpAddressEvField) found.get(0).getField(EvFieldCatalogConsts.Flow_SrcIp)).getDisplayString());
            assertEquals(6, ((IntEvField) found.get(0).getField(EvFieldCatalogConsts.Flow_Protocol)).getIntValue());
            // A neighbouring address must return no hits, so the query matches only the exact
            // address.
            assertEquals(0, search(reader, "10.1.2.4").size());
        } finally {
            store.stopStore();
        }
    }

    @Test
    void dayDirectoriesExpireAfterRetention() throws Exception {
        // With now at noon and a retention of 3 days, a day directory four days back counts as
        // expired and one three days back does not.
        long now = Util.getTimestampFromDate("2024-01-05 12-00-00");
        Store.ExpiryChecker checker = new Store.ExpiryChecker(now, 3);
        assertTrue(checker.isExpiredDate("2024-01-01"));
        assertFalse(checker.isExpiredDate("2024-01-02"));
        // no retention: nothing expires
        assertFalse(new Store.ExpiryChecker(now, 0).isExpiredDate("2000-01-01"));
    }

    @Test
    void epsSamplesOfTwoDaysKeepTheirSlots() throws Exception {
        Store store = new Store("eps", dir.toString(), new LinuxSystemCommand(), false, QueryRecord.Type.EVENT,
                null, null, false, false, false, false);
        try {
            // The two samples are 30 seconds apart and straddle midnight. Each is written after
            // rotating to its own day's partition.
            long day1 = Util.getTimestampFromDate("2024-01-01 23-59-40");
            long day2 = Util.getTimestampFromDate("2024-01-02 00-00-10");
            store.rotatePartition(day1);
            store.writeEPS(day1, 100, 1);
            store.rotatePartition(day2);
            store.writeEPS(day2, 300, 3);
            // Each row holds a timestamp followed by the two written values. The asserts expect
            // the sample before midnight in row 0 and the one after it in row 3, so the new day's
            // sample must neither overwrite nor shift the earlier one.
            long[][] eps = store.getEPS(day1 - 10000, day2, Store.EPS_INTERVAL, false);
            assertArrayEquals(new long[] {day1, 100, 1}, eps[0]);
            assertArrayEquals(new long[] {day2, 300, 3}, eps[3]);
        } finally {
            store.shutdown();
        }
    }

    @Test
    void recordsAreSkippedWhenNoPartitionCouldBeCreated() {
        Store store = new Store("events", dir.toString(), new LinuxSystemCommand(), false, QueryRecord.Type.EVENT,
                null, null, false, false, false, false) {
            @Override
            protected PartitionWriter createWriter(long timestamp) {
                return null;
            }
        };
        try {
            store.rotatePartition(System.currentTimeMillis());
            // Both records must be dropped without an exception reaching the caller.
            assertDoesNotThrow(() -> store.processQueryRecords(List.of(new Event(), new Event())));
        } finally {
            store.stop();
        }
    }

    /**
     * Builds an include constraint on the source address field, turns it into a Lucene query, and
     * collects every record the reader hands to the handler.
     */
    private static List<QueryRecord> search(PartitionReader reader, String ip) throws Exception {
        List<QueryRecord> hits = new ArrayList<QueryRecord>();
        IpAddressConstraint c = new IpAddressConstraint(EvFieldCatalogConsts.Flow_SrcIp, Inclusion.INCLUDE, InetAddress.getByName(ip));
        reader.search(c.toLuceneQuery(), null, true, new RecordHandler() {
            public boolean processRecord(QueryRecord qrecord) {
                hits.add(qrecord);
                return true;
            }

            public boolean countHit() {
                return true;
            }
        }, 0);
        return hits;
    }
}
