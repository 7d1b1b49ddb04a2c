/*
 * A unit of processing work, run with no arguments and no result.
 */
package com.cisco.smx.reporting.monitor.data.processor;

/**
 * Processes one data collection object handed over by the data collection framework.
 */
public interface HPMDataProcessorIf {

    void process();
}
