/*
 * Reads two JSON reports through the custom Gson deserializer and resolves the orphans, then
 * checks that both reports end up under the template source.
 */
package com.cisco.smx.ui.report.parse.gson;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.GsonBuilder;

import org.junit.jupiter.api.Test;

/** A derived report read before its parent is filed under the parent's source once resolved. */
class ReportJsonDataManagerTest {

    @Test
    void orphanIsFiledUnderTheParentsSource() {
        // The manager is a shared singleton, so entries added here stay visible to other tests
        // until they are deleted.
        ReportJsonDataManager manager = ReportJsonDataManager.getInstance();
        // The returned object is discarded. The test relies on deserialization filling the
        // singleton, with "child" appearing before the "parent" it names.
        new GsonBuilder().registerTypeAdapter(ReportJsonDataManager.class, new ReportDeserializer()).create()
                .fromJson("{\"child\":{\"source_type\":\"json_definition\",\"source_name\":\"parent\",\"params\":{}},"
                        + "\"parent\":{\"source_type\":\"template\",\"source_name\":\"tpl.xml\",\"params\":{}}}",
                        ReportJsonDataManager.class);
        manager.resolveOrphanJsonReports();
        // Two means the child and the parent are both filed under the parent's template source.
        assertEquals(2, manager.getJsonReportsBySource("tpl.xml").size());
        // Removes this test's entries so that the singleton's state does not leak into other
        // tests.
        manager.deleteJsonReports("tpl.xml");
    }
}
