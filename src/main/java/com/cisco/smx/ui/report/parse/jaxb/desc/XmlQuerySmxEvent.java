/*
 * Binds an smxevent query definition: its report_type and default_count attributes, plus optional
 * children for the selected fields, grouping, sorting, constraints and the default-report flag.
 * Each child is null when absent.
 */
package com.cisco.smx.ui.report.parse.jaxb.desc;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

public class XmlQuerySmxEvent
{
    @XmlAttribute (name="report_type")
    public String reportType = null;

    /**
     * Stays -1 when default_count is omitted, which is distinct from any non-negative count
     * written in the XML.
     */
    @XmlAttribute (name="default_count")
    public int defaultCount = -1;

    @XmlElement (name="fields")
    public XmlSmxEventFields fields = null;

    @XmlElement (name="grouped_by")
    public XmlSmxEventGroupedBy groupedBy = null;

    @XmlElement (name="sort_fields")
    public XmlSmxEventSortFields sortFields = null;

    @XmlElement (name="constraints")
    public XmlSmxEventConstraints constraints = null;

    @XmlElement (name="isDefaultReport")
    public XmlIsDefaultReport isDefaultReport = null;

}
