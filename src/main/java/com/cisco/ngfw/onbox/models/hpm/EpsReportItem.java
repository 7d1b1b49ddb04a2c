/*
 * Report item pairing the timestamp handed to ReportItem with a Long average value, readable
 * through getAvgEps and replaceable through setAvgUsage.
 */
package com.cisco.ngfw.onbox.models.hpm;

public class EpsReportItem extends ReportItem{
    Long avgEps;

    public EpsReportItem(Long timestamp, Long avgEps) {
        super(timestamp);
        this.avgEps = avgEps;
    }

    public Long getAvgEps() {
        return avgEps;
    }

    public void setAvgUsage(Long avgEps) {
        this.avgEps = avgEps;
    }
}
