/*
 * Binds a detailReportLink element: the reportId it targets plus drilldownType and sortBy
 * attributes, each null when its attribute is absent.
 */
package com.cisco.smx.ui.report.parse.jaxb.desc;

import javax.xml.bind.annotation.XmlAttribute;

public class XmlFormatDetailReportLink
{
    @XmlAttribute (name="reportId")
    public String reportId = null;

    @XmlAttribute (name="drilldownType")
    public String drilldownType = null;

    @XmlAttribute (name="sortBy")
    public String sortBy = null;
}
