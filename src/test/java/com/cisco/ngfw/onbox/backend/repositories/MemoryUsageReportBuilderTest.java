/*
 * Builds one memory trend report item from a single record of string fields and checks the parsed
 * average.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cisco.ngfw.onbox.models.hpm.PercentUsageReportItem;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The memory trend report: an average such as 42.5 percent, the usual form of an average, is a
 * point of the report.
 */
class MemoryUsageReportBuilderTest {

    @Test
    void aDecimalAverageIsReported() {
        Map<String, String> record = new HashMap<>();
        record.put(MemoryUsageReportBuilder.MEMORY_TREND_FIELD, "42.5");
        // Each record carries its time as a string next to the trend value.
        record.put("timestamp", "1600000000000");

        // The report exposes its items as a general collection, so the single item is cast to the
        // percent-usage type to reach its average.
        PercentUsageReportItem item = (PercentUsageReportItem) new MemoryUsageReportBuilder()
                .buildReportItem(Collections.singletonList(record)).getItems().iterator().next();

        assertEquals(42.5, item.getAvgUsage());
    }
}
