/*
 * Binds the reportId attribute of a viewmoreReportLink element, null when absent.
 */
package com.cisco.smx.ui.report.parse.jaxb.desc;

import javax.xml.bind.annotation.XmlAttribute;

public class XmlFormatViewmoreReportLink
{
    @XmlAttribute (name="reportId")
    public String reportId = null;

}
