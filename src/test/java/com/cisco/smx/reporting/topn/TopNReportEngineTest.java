/*
 * Checks that a newly registered top-N report engine has no previous multi-value top-N results,
 * since no swap has happened yet.
 */
package com.cisco.smx.reporting.topn;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.cisco.smx.reporting.ReportEngineManager;
import com.cisco.smx.reporting.ReportEngineParameters;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class TopNReportEngineTest {

    @Test
    void previousMultiValueTopNIsEmptyBeforeTheFirstSwap() {
        ReportEngineManager manager = new ReportEngineManager("reports", null, null, null, false,
                new ReportEngineParameters());
        // The engine is registered under the name that the lookup on the next line uses, so that
        // lookup finds this engine.
        manager.addReportEngine("TopSources", "Flow_SrcIp", Map.of("Flow_Protocol", List.of("count")));
        // Nothing has been swapped in yet, so a request for the top 10 should yield an empty
        // result.
        assertTrue(manager.getTopNReportEngine("TopSources").getPreviousMultiValueTopN(10).isEmpty());
    }
}
