/*
 * Drives SummarizePagenateQuery through pre() and then post(), and checks two results. The first
 * test checks that the real-time merge step, which reaches the engines through getReportEngines on
 * the RealTimeResultParam, runs while isRunning() still reports true. The second checks that trend
 * rows built for a field list with an empty entry keep the ideal timestamp unchanged. Both queries
 * cover the thirty minutes ending at the current clock time.
 */
package com.cisco.smx.reporting.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cisco.smx.eventing.event.catalog.EvFieldCatalog;
import com.cisco.smx.eventing.event.catalog.EvFieldCatalogConsts;
import com.cisco.smx.reporting.topn.TopNReportEngine;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.junit.jupiter.api.Test;

/** A report query merges the report engines' current records while it still counts as running. */
class SummarizePagenateQueryTest {

    @Test
    void mergesTheCurrentRecordsBeforeItIsDone() {
        // A one-element array lets the anonymous subclass below read the query, which is only
        // assigned after the param object exists.
        SummarizePagenateQuery[] query = new SummarizePagenateQuery[1];
        List<Boolean> runningWhileMerged = new ArrayList<>();
        RealTimeResultParam realTime = new RealTimeResultParam(IncludeRealTimeResult.ALWAYS_INCLUDE, null, 300000L) {
            @Override
            public List<TopNReportEngine> getReportEngines() {
                // Records the running flag at the moment the merge asks for engines; returning
                // null leaves it nothing to merge.
                runningWhileMerged.add(query[0].isRunning());
                return null;
            }
        };
        long now = System.currentTimeMillis();
        // 1800000 ms is thirty minutes before now; the real-time param is passed as the last
        // argument.
        query[0] = new SummarizePagenateQuery(now - 1800000L, now, null, 10, new HashSet<>(), new ArrayList<>(), null,
                false, false, false, realTime);
        query[0].pre();
        query[0].post();
        assertTrue(runningWhileMerged.get(0));
        // Once post() has returned, the query must no longer count as running.
        assertFalse(query[0].isRunning());
    }

    /** Without a single group-by field, and with an empty entry in the field list, points keep their time. */
    @Test
    void trendPointsWithoutGroupByFieldKeepTheirTimestamp() {
        long now = System.currentTimeMillis();
        SummarizePagenateQuery query = new SummarizePagenateQuery(now - 1800000L, now, null, 10, new HashSet<>(),
                new ArrayList<>(), null, true, false, false);
        query.setQueryTrendData(true);
        // Only one ideal timestamp is given, so the first trend row is expected to carry exactly
        // now.
        query.setIdealTimeStampsForTrend(Set.of(now));
        query.pre();
        query.post();
        // The empty middle entry means the list does not name a single group-by field.
        List<Map<String, String>> trend = query.getTrendData("Flow_Protocol,,Flow_Protocol");
        assertEquals("" + now, trend.get(0).get(EvFieldCatalog.getInstance().getEvFieldDef(EvFieldCatalogConsts.timestamp).getName()));
    }
}
