/*
 * Report item pairing the timestamp handed to ReportItem with a Double average usage value that
 * can be read and replaced after construction.
 */
package com.cisco.ngfw.onbox.models.hpm;

public class PercentUsageReportItem extends ReportItem{
    Double avgUsage;

    public PercentUsageReportItem(Long timestamp, Double avgUsage) {
        super(timestamp);
        this.avgUsage = avgUsage;
    }

    public Double getAvgUsage() {
        return avgUsage;
    }

    public void setAvgUsage(Double avgUsage) {
        this.avgUsage = avgUsage;
    }
}
