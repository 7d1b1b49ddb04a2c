/*
 * Common base of the JAXB report descriptors. The subclass constructors overwrite reportType so
 * getReportType names the root element they bind.
 */
package com.cisco.smx.ui.report.parse.jaxb.desc;

public abstract class XmlReportDescriptor
{

    protected String reportType = "ReportDescriptor";

    public String getReportType()
    {
    	return reportType;
    }

}
