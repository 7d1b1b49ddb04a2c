package com.cisco.smx.ui.report.descriptor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The report descriptors and the field catalogs are parsed from their files.
 */
class ReportDescriptorProviderTest {

    @Test
    @SuppressWarnings("unchecked")
    void descriptorsParsedFromFiles() {
        ReportDescriptorProvider provider = ReportDescriptorProvider.getInstance();

        DetailReportDescriptor detail = (DetailReportDescriptor) provider.getReportDescriptor("TopSources");
        List<String> columns = new ArrayList<String>();
        // Column order follows the descriptor file, with group members in the place of their
        // group.
        for (TableField f : ((TableDisplayDescriptor) detail.getDisplayDescriptor()).getFields()) {
            columns.add(f.getDisplayName());
        }
        // a field, then the members of the field group
        assertEquals(List.of("Connections", "Source", "Destination"), columns);

        CompositeReportDescriptor page = (CompositeReportDescriptor) provider.getReportDescriptor("TrafficOverview");
        // Layout rows are keyed by their number as a string, "1" for the first. Each row maps a
        // report id to its reference.
        Map<String, Object> rows = (Map<String, Object>) page.getReportLayout().get("reports");
        Map<String, Object> ref = ((Map<String, Map<String, Object>>) rows.get("1")).get("TopSources");
        assertEquals("detail", ref.get("type"));

        // from the template, with the params of a definition derived from another
        CompositeReportDescriptor derived = (CompositeReportDescriptor) provider.getReportDescriptor("SourcesByConnections");
        assertEquals("Sources by Connections", derived.getDisplayName());
        assertEquals("TopSources", derived.getReportReferences().get(0).getReportId());
    }
}
