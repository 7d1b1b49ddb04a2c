package com.cisco.ngfw.onbox.backend.repositories;

import com.cisco.ngfw.onbox.models.hpm.ReportItem;
import com.cisco.ngfw.onbox.models.hpm.TrendingReport;

import java.util.List;
import java.util.Map;

/**
 * Special interface for building READ ONLY REPORTS
 */
public interface TrendingReportBuilder {

    /**
     * This method defines the unique report name to be retrieved
     */
    public String getReportName();

    /**
     * This method defines the field that will be 'averaged'
     */
    public String getTrendingField();

    /**
     * This method returns the report containing report items
     */
    public TrendingReport<? extends ReportItem> buildReportItem(List<Map<String, String>> records);
}
