package com.cisco.ngfw.onbox.backend.repositories;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cisco.ngfw.onbox.models.hpm.PercentUsageReportItem;
import com.cisco.ngfw.onbox.models.hpm.TrendingReport;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

class CPUReportBuilderTest {

    private static Map<String, String> record(String timestamp, String average) {
        Map<String, String> record = new HashMap<>();
        record.put("timestamp", timestamp);
        record.put(CPUReportBuilder.CPU_TREND_FIELD, average);
        return record;
    }

    @Test
    void fractionalAveragesAreReported() {
        @SuppressWarnings("unchecked")
        TrendingReport<PercentUsageReportItem> report = (TrendingReport<PercentUsageReportItem>) new CPUReportBuilder()
                .buildReportItem(Arrays.asList(record("1000", "12.5"), record("2000", "7")));
        assertEquals(2, report.getItems().size());
    }
}
