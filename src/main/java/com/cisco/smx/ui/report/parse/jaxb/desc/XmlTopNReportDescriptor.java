/*
 * Binds a TopNReport root element with the same naming, configuration, handler and customizable
 * attributes as the detailed report. It also has ReportData and ReportDisplay children for the
 * query and its presentation. The constructor sets the inherited reportType, so getReportType
 * returns TopNReport.
 */
package com.cisco.smx.ui.report.parse.jaxb.desc;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name="TopNReport")
public class XmlTopNReportDescriptor extends XmlReportDescriptor
{
	public XmlTopNReportDescriptor()
    {
        reportType = "TopNReport";
    }

	@XmlAttribute(name="displayName")
	public String displayName = null;
	
	@XmlAttribute(name="reportName")
	public String reportName = null;
	
	@XmlAttribute(name="reportConfigName" )
	public String reportConfigName = null;

	/**
	 * Parsed as an XML boolean; false when the attribute is omitted.
	 */
	@XmlAttribute(name="customizable")
	public boolean customizable = false;
	
	@XmlAttribute(name="description")
	public String description = null;
	
	@XmlAttribute(name="fetchHandler")
	public String fetchHandler = null;

	@XmlElement(name="ReportDisplay")
	public XmlDisplayDescriptor ReportDisplay = null;

    @XmlElement(name="ReportData")
	public XmlDataDescriptor ReportData = null;
	
}
