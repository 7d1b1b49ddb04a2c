/*
 * Binds a DetailedReport root element. It carries naming, configuration and handler attributes, a
 * ReportData child describing the query, and a ReportDisplay child describing the format. The
 * constructor overrides the inherited reportType, so getReportType returns DetailedReport.
 */
package com.cisco.smx.ui.report.parse.jaxb.desc;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="DetailedReport")
public class XmlDetailedReportDescriptor extends XmlReportDescriptor
{
    public XmlDetailedReportDescriptor()
    {
        reportType = "DetailedReport";
    }

	@XmlAttribute(name="displayName")
	public String displayName = null;
	
	@XmlAttribute(name="reportName")
	public String reportName = null;	
	
	@XmlAttribute(name="reportConfigName")
	public String reportConfigName = null;
	
	@XmlAttribute(name="fetchHandler")
	public String fetchHandler = null;
	
	@XmlElement(name="ReportData")
	public XmlDataDescriptor ReportData = null;
	
	@XmlAttribute(name="description")
	public String description = null;
	
	/**
	 * Parsed as an XML boolean; false when the attribute is omitted.
	 */
	@XmlAttribute(name="customizable")
	public boolean customizable = false;
	
	@XmlElement(name="ReportDisplay")
	public XmlDisplayDescriptor ReportDisplay = null;

}
