/*
 * Loads the TrafficOverview composite descriptor from ReportDescriptorProvider and checks that the
 * metadata entry for its TopSourcesChart sub-report names the Bar2D chart type.
 */
package com.cisco.smx.ui.report.descriptor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The metadata of a composite page describes each of its sub-reports.
 */
class CompositeReportDescriptorTest {

    @Test
    @SuppressWarnings("unchecked")
    void topNReferenceGetsItsChartMetadata() {
        CompositeReportDescriptor page = (CompositeReportDescriptor) ReportDescriptorProvider.getInstance().getReportDescriptor("TrafficOverview");
        // Metadata values come back as plain objects, hence the unchecked cast to a map.
        Map<String, Object> chart = (Map<String, Object>) page.getCompositePageMetadata().get("TopSourcesChart");
        assertEquals("Bar2D", chart.get("chartType"));
    }
}
