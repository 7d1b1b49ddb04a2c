/*
 * Root JAXB binding for the report configuration file. The two static methods read a catalog from
 * a stream and write one, indented, to a file path.
 */
package com.cisco.smx.reporting.config;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * The report engine configurations of the report engine manager, as read from and saved to its
 * report configuration XML file.
 */
@XmlRootElement(name = "ReportConfigCatalog")
@XmlAccessorType(XmlAccessType.FIELD)
public class XmlReportConfigCatalog {

    @XmlElement(name = "ReportConfig")
    public List<XmlReportConfig> reportConfigs = new ArrayList<XmlReportConfig>();

    public static XmlReportConfigCatalog loadReportConfigCatalog(InputStream in) throws JAXBException {
        // A new JAXBContext is built on each call, and the stream must hold a ReportConfigCatalog
        // root element or unmarshal throws a JAXBException.
        return (XmlReportConfigCatalog) JAXBContext.newInstance(XmlReportConfigCatalog.class).createUnmarshaller()
                .unmarshal(in);
    }

    public static void saveReportConfigCatalog(XmlReportConfigCatalog catalog, String fileName) throws JAXBException {
        Marshaller marshaller = JAXBContext.newInstance(XmlReportConfigCatalog.class).createMarshaller();
        marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
        // Writes to the named file, replacing any earlier content.
        marshaller.marshal(catalog, new File(fileName));
    }
}
