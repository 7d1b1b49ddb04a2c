/*
 * Unmarshals a minimal top-N report definition with JAXB, wraps it in a TopNReportDescriptor and
 * fills a page map from it. It then checks that the formatted query parameters are keyed by the
 * report's own name. The XML defines a Bar2D chart labelled by SF_Initiator_IP and an smxevent
 * topn query grouped by that same field, with an empty field list.
 */
package com.cisco.smx.ui.report.descriptor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.cisco.smx.ui.report.parse.jaxb.desc.XmlTopNReportDescriptor;

import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.xml.bind.JAXBContext;

import org.junit.jupiter.api.Test;

/**
 * A top-N report read from its XML alone (as ReportDescriptorProvider reads xml_definitions) is
 * queried on a composite page like one built from a template.
 */
class TopNReportDescriptorTest {

    @Test
    void xmlTopNReportIsQueried() throws Exception {
        XmlTopNReportDescriptor root = (XmlTopNReportDescriptor) JAXBContext.newInstance(XmlTopNReportDescriptor.class)
                .createUnmarshaller().unmarshal(new StringReader("<TopNReport reportName=\"SourcesChart\" reportConfigName=\"TopSourcesConfig\">"
                        + "<ReportDisplay><Format formatName=\"chart\"><chartdef type=\"Bar2D\" label_field=\"SF_Initiator_IP\"><chart/></chartdef>"
                        + "</Format></ReportDisplay><ReportData><Query providerName=\"smxevent\">"
                        + "<smxevent report_type=\"topn\"><fields/><grouped_by><value>SF_Initiator_IP</value></grouped_by></smxevent>"
                        + "</Query></ReportData></TopNReport>"));
        TopNReportDescriptor chart = new TopNReportDescriptor(root);
        Map<String, ReportDescriptor> page = new HashMap<String, ReportDescriptor>();
        // Passes the descriptor both as the receiver and as the first argument, so the page map is
        // filled before any query is formatted.
        chart.constructDescriptorMap(chart, page, null);
        // The key set must hold only the reportName given in the XML.
        assertEquals(Set.of("SourcesChart"), chart.getFormattedQueryParams(page, new HashMap<>(), "json", 0, 100, false).keySet());
    }
}
