/*
 * Turns trending records, each a map from field name to string value, into a CPU usage report
 * whose items pair an epoch-millisecond timestamp with an average usage percentage. A caller first
 * takes the report name and trending field from this builder, queries records with them, then
 * hands the records to buildReportItem. The report id "cpu" is the same key
 * TrendingReportRepository uses to pick this builder.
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

@Component(value = "cpuReportBuilder")
public class CPUReportBuilder implements TrendingReportBuilder {

    /**
     * The same key is returned by getTrendingField for the query and read back from each record,
     * so the requested column and the parsed column always agree.
     */
    public static final String CPU_TREND_FIELD = "Cpu_Usage:avg";
    private static final Logger LOGGER = LoggerFactory.getLogger(CPUReportBuilder.class);

    @Override
    public TrendingReport<? extends ReportItem> buildReportItem(List<Map<String, String>> records) {
        if (records == null) {
            LOGGER.error("Cannot create a trending report for CPU Usage, records is null");
            // A null record list yields no report at all, while an empty list yields a report with
            // no items.
            return null;
        }

        TrendingReport<PercentUsageReportItem> cpuReport = new TrendingReport<>();
        cpuReport.setName("avg_cpu_usage");
        cpuReport.setId("cpu");
        cpuReport.setTitle("Average CPU Usage");

        // Items keep the order of the incoming records; an item equal to one already added, by the
        // item class's equals, is kept only once.
        LinkedHashSet<PercentUsageReportItem> cpuItems = new LinkedHashSet<>();
        for (Map<String, String> cpuMap : records) {
            // isParsable accepts plain decimal numbers such as "12.5", so a non-numeric, empty or
            // missing field is skipped rather than parsed; the inner ternary therefore never yields null.
            if (NumberUtils.isParsable(cpuMap.get(CPU_TREND_FIELD))) {
                Double avg = NumberUtils.isParsable(cpuMap.get(CPU_TREND_FIELD)) ?
                    Double.parseDouble(cpuMap.get(CPU_TREND_FIELD)) : null;
                // The timestamp must be plain long text, or Long.parseLong throws and no report is
                // returned; for example {"timestamp":"1000","Cpu_Usage:avg":"12.5"} becomes an
                // item of 1000 and 12.5.
                cpuItems.add(new PercentUsageReportItem(Long.parseLong(cpuMap.get("timestamp")), avg));
            }
        }
        cpuReport.setItems(cpuItems);
        LinkedHashSet<ReportItemAttribute> itemAttributes = new LinkedHashSet<>();
        // The metadata tells the client the name, type and unit of each item column, in this
        // order.
        itemAttributes.add(new ReportItemAttribute("timestamp", "date", "epoch-ms" /* time unit */));
        itemAttributes.add(new ReportItemAttribute("avgUsage", "float", "percent" /* percent */));
        cpuReport.getMetadata().put(
            "itemAttributes", itemAttributes);
        return cpuReport;
    }

    @Override
    public String getReportName() {
        return "cpuUsageTrend";
    }

    @Override
    public String getTrendingField() {
        return CPU_TREND_FIELD;
    }
}
