/*
 * Runs TopNBucketRotator.processRecords twice against a Store whose commit is overridden to
 * capture the reportCompleted property of every commit. The manager holds two engines keyed by
 * different fields, and each one counts the other's key field. Reservations are set before any
 * rotation. The first pass gives the parent an empty record map and passes no child records. The
 * second pass adds eleven records for the child engine. After each pass, the last commit must
 * carry reportCompleted as true.
 */
package com.cisco.smx.reporting.topn;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cisco.smx.common.util.LinuxSystemCommand;
import com.cisco.smx.eventing.engine.store.Store;
import com.cisco.smx.eventing.event.Event;
import com.cisco.smx.eventing.event.QueryRecord;
import com.cisco.smx.reporting.ReportEngineManager;
import com.cisco.smx.reporting.ReportEngineParameters;
import com.cisco.smx.reporting.query.PagenateQuery;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * With reservations set, a rotation marks the report completed, whether or not there are child
 * reports, and a child keyed by another field than its parent is written too.
 */
class TopNBucketRotatorTest {

    @TempDir
    Path dir;

    @Test
    void rotationWithReservationsMarksTheReportCompleted() {
        ReportEngineManager manager = new ReportEngineManager("reports", null, null, null, false,
                new ReportEngineParameters());
        manager.addReportEngine("TopSources", "Flow_SrcIp", Map.of("Flow_Protocol", List.of("count")));
        manager.addReportEngine("TopProtocols", "Flow_Protocol", Map.of("Flow_SrcIp", List.of("count")));
        // Reservations are set before either call to processRecords, so both passes run with them
        // in place.
        manager.setReservations(List.of(new Reservation(10, 2)));
        List<String> completed = new ArrayList<>();
        Store store = new Store("report", dir.toString(), new LinuxSystemCommand(), false, QueryRecord.Type.EVENT,
                null, null, false, false, false) {
            @Override
            public void commit(Properties props) {
                // Null properties are recorded as null, so the list keeps one entry for every
                // commit.
                completed.add(props == null ? null : props.getProperty("reportCompleted"));
                super.commit(props);
            }
        };
        TopNBucketRotator rotator = new TopNBucketRotator(manager, null, null, null);
        Map<String, Map<PagenateQuery.SortByField, List<QueryRecord>>> parents = Map.of("TopSources", Map.of());
        rotator.processRecords(store, manager, parents, Map.of(), new HashMap<>(), List.of());
        // Only the last commit of the pass is checked; earlier commits in the same pass may carry
        // other values.
        assertEquals("true", completed.get(completed.size() - 1));

        // Eleven references to the same Event instance, held in a mutable list.
        List<QueryRecord> childRecords = new ArrayList<>(Collections.nCopies(11, new Event()));
        // The child records are keyed by the child engine's own first driving field.
        PagenateQuery.SortByField sortField = manager.getTopNReportEngine("TopProtocols").getDrivingFields().get(0);
        // Cleared so that the assertion below sees only the commits of the second pass.
        completed.clear();
        rotator.processRecords(store, manager, parents, Map.of("TopProtocols", Map.of(sortField, childRecords)),
                new HashMap<>(), List.of());
        assertEquals("true", completed.get(completed.size() - 1));
    }
}
