/*
 * Turns trending records into a memory usage report whose items pair an epoch-millisecond
 * timestamp with an average usage percentage. It mirrors the CPU builder: the caller queries with
 * this builder's report name and trending field, then passes the records to buildReportItem. The
 * id "memory" is the key TrendingReportRepository uses to pick it.
 */
package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.models.hpm.PercentUsageReportItem;
import com.cisco.ngfw.onbox.models.hpm.ReportItem;
import com.cisco.ngfw.onbox.models.hpm.ReportItemAttribute;
import com.cisco.ngfw.onbox.models.hpm.TrendingReport;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class MemoryUsageReportBuilder implements TrendingReportBuilder {

    /**
     * The column requested through getTrendingField and read back from each record during parsing.
     */
    public static final String MEMORY_TREND_FIELD = "Memory_Usage:avg";
    private static final Logger LOGGER = LoggerFactory.getLogger(MemoryUsageReportBuilder.class);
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
            LOGGER.error("Cannot create a trending report for Memory Usage, records is null");
            // Null records give a null report; an empty list gives an empty report instead.
            return null;
        }

        TrendingReport<PercentUsageReportItem> memoryReport = new TrendingReport<>();
        memoryReport.setName("avg_memory_usage");
        memoryReport.setId("memory");
        memoryReport.setTitle("Average Memory Usage");

        // Items stay in record order, and an item equal to an earlier one is kept only once.
        LinkedHashSet<PercentUsageReportItem> memoryUsageItems = new LinkedHashSet<>();

        for (Map<String, String> memoryMap : records) {
            // Any parsable number passes, including a decimal usage like "42.7", and is
            // parsed as a double.
            if (NumberUtils.isParsable(memoryMap.get(MEMORY_TREND_FIELD))) {
                Double avg = NumberUtils.isParsable(memoryMap.get(MEMORY_TREND_FIELD)) ?
                    Double.parseDouble(memoryMap.get(MEMORY_TREND_FIELD)) : null;

                // A timestamp that is not plain long text makes Long.parseLong throw, so no report
                // is returned; {"timestamp":"1000","Memory_Usage:avg":"42.7"} yields an item of
                // 1000 and 42.7.
                memoryUsageItems.add(new PercentUsageReportItem(
                    Long.parseLong(memoryMap.get("timestamp")), avg));
            }
        }
        memoryReport.setItems(memoryUsageItems);
        LinkedHashSet<ReportItemAttribute> itemAttributes = new LinkedHashSet<>();
        // These attributes match the CPU report's, so the client can render both usage reports
        // with the same column layout.
        itemAttributes.add(new ReportItemAttribute("timestamp", "date", "epoch-ms" /* time unit */));
        itemAttributes.add(new ReportItemAttribute("avgUsage", "float", "percent" /* percent */));
        memoryReport.getMetadata().put(
            "itemAttributes", itemAttributes);
        return memoryReport;
    }
}
