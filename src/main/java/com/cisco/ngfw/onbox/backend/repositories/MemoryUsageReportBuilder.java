/*
 * Turns rows of trending data into a memory-usage TrendingReport. Each row whose
 * "Memory_Usage:avg" value parses as a number becomes a PercentUsageReportItem keyed by its
 * "timestamp". The items are kept in input order, and metadata describes the two item columns.
 * Null input returns null rather than an empty report.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.models.hpm.PercentUsageReportItem;
import com.cisco.ngfw.onbox.models.hpm.ReportItem;
import com.cisco.ngfw.onbox.models.hpm.ReportItemAttribute;
import com.cisco.ngfw.onbox.models.hpm.TrendingReport;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class MemoryUsageReportBuilder implements TrendingReportBuilder {

    /**
     * This is both the key read from each record map and the value returned by getTrendingField.
     */
    public static final String MEMORY_TREND_FIELD = "Memory_Usage:avg";
    private static final Logger logger = LoggerFactory.getLogger(MemoryUsageReportBuilder.class);

    @Override
    public String getReportName() {
        return "memoryUsageTrend";
    }

    @Override
    public String getTrendingField() {
        return MEMORY_TREND_FIELD;
    }

    @Override
    public TrendingReport<? extends ReportItem> buildReportItem(List<Map<String, String>> records) {
        if (records == null) {
            logger.error("Cannot create a trending report for Memory Usage, records is null");
            return null;

        }

        final TrendingReport<PercentUsageReportItem> memoryReport = new TrendingReport<>();
        memoryReport.setName("avg_memory_usage");
        memoryReport.setId("memory");
        memoryReport.setTitle("Average Memory Usage");

        // A LinkedHashSet keeps items in the order the records arrive.
        LinkedHashSet<PercentUsageReportItem> memoryUsageItems = new LinkedHashSet<>();

        for (Map<String, String> memoryMap : records) {
            Double avg;
            // isParsable accepts plain decimal numbers only, so records with no value are
            // skipped, and the inner null branch is never reached.
            if (NumberUtils.isParsable(memoryMap.get(MEMORY_TREND_FIELD))) {
                avg = (NumberUtils.isParsable(memoryMap.get(MEMORY_TREND_FIELD))) ? Double.parseDouble(memoryMap.get(MEMORY_TREND_FIELD)) : null;
                // Worked example: the record {"timestamp":"1000", "Memory_Usage:avg":"42.5"}
                // becomes an item with timestamp 1000 and average 42.5. A missing or non-numeric
                // timestamp makes Long.parseLong throw NumberFormatException, which aborts the
                // whole build.
                memoryUsageItems.add(new PercentUsageReportItem(Long.parseLong(memoryMap.get("timestamp")), avg));
            }
        }
        memoryReport.setItems(memoryUsageItems);
        LinkedHashSet<ReportItemAttribute> itemAttributes = new LinkedHashSet<>();
        itemAttributes.add(new ReportItemAttribute("timestamp", "date", "epoch-ms"));
        itemAttributes.add(new ReportItemAttribute("avgUsage", "float", "percent"));
        // The metadata describes the item columns in order: timestamp as a date in epoch-ms, and
        // avgUsage as a float percent.
        memoryReport.getMetadata().put("itemAttributes", itemAttributes);

        return memoryReport;

    }
}
