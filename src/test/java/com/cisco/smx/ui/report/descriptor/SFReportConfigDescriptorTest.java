/*
 * Builds a detail report descriptor directly from inline XML with JAXB. It checks that the
 * formatted query is named after the reportConfigName attribute rather than reportName. The
 * unmarshaller produces the binding root, DetailReportDescriptor wraps it, and
 * getFormattedQueryParams turns it into composite query data.
 */
package com.cisco.smx.ui.report.descriptor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cisco.smx.ui.report.parse.jaxb.desc.XmlDetailedReportDescriptor;
import com.cisco.smx.ui.report.query.CompositeReportQueryData;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Set;

import javax.xml.bind.JAXBContext;

import org.junit.jupiter.api.Test;

/**
 * A detail report read from its XML alone (as ReportDescriptorProvider reads xml_definitions) queries
 * the report engine that the descriptor names.
 */
class SFReportConfigDescriptorTest {

    @Test
    void detailQueryNamesTheReportEngine() throws Exception {
        // The XML holds a single top-N query grouped by one field. Its reportName, Sources,
        // differs from its reportConfigName, TopSourcesConfig, so the assertions can tell which
        // one is used.
        XmlDetailedReportDescriptor root = (XmlDetailedReportDescriptor) JAXBContext.newInstance(XmlDetailedReportDescriptor.class)
                .createUnmarshaller().unmarshal(new StringReader("<DetailedReport reportName=\"Sources\" reportConfigName=\"TopSourcesConfig\">"
                        + "<ReportDisplay><Format formatName=\"tabular\"/></ReportDisplay><ReportData><Query providerName=\"smxevent\">"
                        + "<smxevent report_type=\"topn\"><fields/><grouped_by><value>SF_Initiator_IP</value></grouped_by></smxevent>"
                        + "</Query></ReportData></DetailedReport>"));
        // The query is built with an empty parameter map and the json format.
        CompositeReportQueryData query = new DetailReportDescriptor(root).getFormattedQueryParams(new HashMap<>(), "json", 0, 100);
        assertEquals("TopSourcesConfig", query.getCompositeReportName());
        // Exactly one sub-report is expected, keyed by the same config name.
        assertEquals(Set.of("TopSourcesConfig"), query.getSubReports().keySet());
    }
}
