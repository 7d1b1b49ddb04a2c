/*
 * Builds a VirtualFieldPopulator from an empty list, with an init that does nothing, and attaches
 * it to a report record type that asks for one field. An empty record must then display as an
 * empty result instead of failing.
 */
package com.cisco.smx.eventing.event;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import org.junit.jupiter.api.Test;

/** A report record type built without an event type catalog adds no virtual fields. */
class ReportRecordTypeTest {

    @Test
    void displaysARecordWhoseTypeFoundNoCatalog() throws Exception {
        VirtualFieldPopulator noCatalog = new VirtualFieldPopulator("vfp", Collections.emptyList()) {
            @Override
            protected void init() {
            }
        };
        ReportRecord record = new ReportRecord(Collections.emptySet());
        record.setReportRecordType(
                new ReportRecordType("report", Collections.singleton("Ingress_Interface_Name"), noCatalog));
        assertTrue(record.asDisplayableRec().isEmpty());
    }
}
