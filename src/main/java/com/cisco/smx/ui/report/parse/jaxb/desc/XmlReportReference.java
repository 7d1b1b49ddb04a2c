/*
 * Binds one ReportReference inside a composite report: the referenced report name, its type,
 * product and layout_style, and the row and column it occupies.
 */
package com.cisco.smx.ui.report.parse.jaxb.desc;

import javax.xml.bind.annotation.XmlAttribute;

public class XmlReportReference
{
    @XmlAttribute (name="reportName") 
	public String reportName = null;

    @XmlAttribute (name="type")
    public String type = null;

    /**
     * row and column default to 1 when omitted, matching the composite's default of one row and
     * one column.
     */
    @XmlAttribute (name="column")
    public int column = 1;

    @XmlAttribute (name="row")
    public int row = 1;

    @XmlAttribute (name="layout_style")
    public String layoutStyle = null;

    @XmlAttribute (name="product")
    public String product = null;

}
