/*
 * Creates a report engine manager with two processing threads, marks it stopped, and then hands it
 * three events. The whole handover must finish within ten seconds, and the preemptive timeout
 * turns any wait inside enqueueEvent into a failure instead of a hung test.
 */
package com.cisco.smx.reporting;

import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.cisco.smx.eventing.event.Event;

import java.time.Duration;

import org.junit.jupiter.api.Test;

/** With several processing threads, records still handed over after a stop do not block the reader. */
class ReportEngineManagerTest {

    @Test
    void recordsHandedOverAfterStopDoNotBlock() {
        ReportEngineParameters rep = new ReportEngineParameters();
        rep.setReportProcessingThreadCount(2);
        ReportEngineManager manager = new ReportEngineManager("reports", null, null, null, false, rep);
        manager.setStop();
        assertTimeoutPreemptively(Duration.ofSeconds(10), () -> {
            for (int i = 0; i < 3; i++) {
                manager.enqueueEvent(new Event());
            }
        });
    }
}
