/*
 * Binds a CustomReport root element with naming attributes and a single Property name/value child.
 * The constructor tags the instance so getReportType returns CustomReport.
 */
package com.cisco.smx.ui.report.parse.jaxb.desc;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement (name="CustomReport")
public class XmlCustomReportDescriptor extends XmlReportDescriptor
{

    public XmlCustomReportDescriptor()
    {
        reportType = "CustomReport";
    }

    @XmlAttribute (name="reportName")
    public String reportName = null;

    @XmlAttribute (name="description")
    public String description = null;

    @XmlAttribute (name="displayName")
    public String displayName = null;

    // Bound to a single object, so it stays null when no Property child is present.
    @XmlElement (name="Property")
    public XmlCustomReportProperty property = null;

}
