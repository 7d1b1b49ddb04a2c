/*
 * Lombok generates a getter and a setter for every field; the initializers are the defaults used
 * until a setter is called.
 */
package com.cisco.smx.reporting;

import lombok.Getter;
import lombok.Setter;

/**
 * Tuning of the top-N report engines: the error rate of lossy counting, adaptive pruning with its
 * water marks, the minimum support, the report sizes and the number of threads processing
 * records.
 */
@Getter
@Setter
public class ReportEngineParameters {

    private double defaultErrorRate = 0.001;
    /**
     * False unless set, since it has no initializer.
     */
    private boolean adaptivePrune;
    private double minSupport = 0.0001;
    private int topNReportSize = 10;
    private int topNLowWaterMark = 10;
    private int topNHighWaterMark = 100;
    private int childReportSize = 10;
    private int allRecordReportSize = 1000;
    private int reportProcessingThreadCount = 1;
}
