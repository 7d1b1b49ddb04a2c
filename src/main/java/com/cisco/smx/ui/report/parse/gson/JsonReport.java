/*
 * Holds one report entry read from the JSON descriptor files: its name, its source type and source
 * name, and its parameter set. ReportDeserializer builds one of these for each report entry and
 * then adds the entry's "params" values to it. A child of a report that is already known starts
 * from a ReportParams built from that parent's parameters.
 */
package com.cisco.smx.ui.report.parse.gson;

public class JsonReport {
    private String reportName;
    private String sourceType;
    private String sourceName;
    private ReportParams reportParams;

    /**
     * Every constructor creates a ReportParams and no setter replaces it, so getReportParams never
     * returns null; this form leaves the three strings null.
     */
    public JsonReport() {
        this.reportParams = new ReportParams();
    }

    /**
     * Child form: the new parameter set is built from the given report's parameters, so values
     * parsed afterwards are added on top of the parent's; report must not be null.
     */
    public JsonReport(JsonReport report, String reportName, String sourceName, String sourceType) {
        this.reportName   = reportName;
        this.sourceName   = sourceName;
        this.sourceType   = sourceType;
        this.reportParams = new ReportParams(report.getReportParams());
    }

    public JsonReport(String reportName, String sourceName, String sourceType) {
        this.reportName   = reportName;
        this.sourceName   = sourceName;
        this.sourceType   = sourceType;
        this.reportParams = new ReportParams();
    }

    public String getReportName() {
        return reportName;
    }

    public void setReportName(String reportName) {
        this.reportName = reportName;
    }

    public String getSourceType() {
        return sourceType;
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    public String getSourceName() {
        return sourceName;
    }

    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }

    public ReportParams getReportParams() {
        return reportParams;
    }

    @Override
    public String toString() {
        return
          "reportName : " + reportName   + "\n" +
          "sourceType : " + sourceType   + "\n" +
          "sourceName : " + sourceName   + "\n" +
          "reportParams : " + reportParams + "\n";
    }
}
