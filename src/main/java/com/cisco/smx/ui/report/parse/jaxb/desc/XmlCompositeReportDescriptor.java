/*
 * Binds a CompositeReport root element: its naming and layout attributes, plus a list of
 * ReportReference children that each name a report to place in the grid. The constructor
 * overwrites the inherited reportType, so getReportType returns CompositeReport.
 */
package com.cisco.smx.ui.report.parse.jaxb.desc;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement (name="CompositeReport")
public class XmlCompositeReportDescriptor extends XmlReportDescriptor
{
    public XmlCompositeReportDescriptor()
    {
        reportType = "CompositeReport";
    }

    @XmlAttribute (name="reportName")
    public String reportName = null;

    @XmlAttribute (name="description")
    public String description = null;

    @XmlAttribute (name="customizable")
    public boolean customizable = false;

    @XmlAttribute (name="displayName")
    public String displayName = null;

    @XmlAttribute (name="footNote")
    public String footnote = null;

    // rows and columns keep 1 when their attribute is absent, so an undeclared layout is 1 by 1.
    @XmlAttribute (name="rows")
    public int rows = 1;

    @XmlAttribute (name="columns")
    public int columns = 1;

    @XmlAttribute (name="parentReport")
    public String parentReport = null;

    // JAXB leaves this null, not empty, when no ReportReference child is present; otherwise it
    // fills the list in document order.
    @XmlElement (name="ReportReference")
    public List<XmlReportReference> reportReferences = null;
}
