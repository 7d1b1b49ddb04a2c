/*
 * Turns a list of record maps into the average CPU usage trending report. Each record whose
 * "Cpu_Usage:avg" value parses as a number becomes one item pairing its timestamp with that
 * percentage, kept in the order records arrive. Records without a parsable value are skipped. The
 * report's metadata lists the two item attributes so consumers know each field's type and unit.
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

/**
 * CPU Usage Average Report Builder Implementation
 */
@Component("cpuReportBuilder")
public class CPUReportBuilder implements TrendingReportBuilder{

    public static final String CPU_TREND_FIELD = "Cpu_Usage:avg";
    private static final Logger logger = LoggerFactory.getLogger(CPUReportBuilder.class);

    @Override
    public TrendingReport<? extends ReportItem> buildReportItem(List<Map<String, String>> records){
        // A null list yields no report, while an empty list yields a report with no items.
        if (records == null) {
            logger.error("Cannot create a trending report for CPU Usage, records is null");
            return null;
        }
        TrendingReport<PercentUsageReportItem> cpuReport = new TrendingReport<>();
        cpuReport.setName("avg_cpu_usage");
        cpuReport.setId("cpu");
        cpuReport.setTitle("Average CPU Usage");
        // LinkedHashSet keeps items in record order.
        LinkedHashSet<PercentUsageReportItem> cpuItems = new LinkedHashSet<>();
        for (Map<String,String> cpuMap : records) {
           // NumberUtils.isParsable accepts only plain decimal numbers, so values such as "abc" or "" are
           // skipped; the inner ternary therefore never yields null.
           if(NumberUtils.isParsable(cpuMap.get(CPU_TREND_FIELD))){  
               Double avg = NumberUtils.isParsable(cpuMap.get(CPU_TREND_FIELD)) ? Double.parseDouble(cpuMap.get(CPU_TREND_FIELD)) : null;
               // For example, {"timestamp":"1500000000000","Cpu_Usage:avg":"12.5"} becomes an item
               // of (1500000000000, 12.5); a missing or non-numeric timestamp makes Long.parseLong
               // throw and aborts the whole report.
               cpuItems.add(new PercentUsageReportItem(Long.parseLong(cpuMap.get("timestamp")), avg));
           }
        }
        cpuReport.setItems(cpuItems);
        LinkedHashSet<ReportItemAttribute> itemAttributes = new LinkedHashSet<>();
        // Describes the item fields: timestamp as a date in epoch milliseconds and avgUsage as a
        // float percentage.
        itemAttributes.add(new ReportItemAttribute("timestamp", "date", "epoch-ms"));
        itemAttributes.add(new ReportItemAttribute("avgUsage", "float", "percent"));
        cpuReport.getMetadata().put("itemAttributes",itemAttributes);//put in report metaData
        return cpuReport;
    }
    
    @Override
    public String getReportName(){
        // The name this builder is registered under for reports; getTrendingField gives the record
        // key the values are read from.
        return "cpuUsageTrend";
    }

    @Override
    public String getTrendingField() {
      return CPU_TREND_FIELD;
    }
}
