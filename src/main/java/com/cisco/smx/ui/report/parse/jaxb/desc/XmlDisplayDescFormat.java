/*
 * Binds a Format element: its formatName plus optional chartdef, field-mappings, BarField,
 * detailReportLink and viewmoreReportLink children, each left null when absent.
 */
package com.cisco.smx.ui.report.parse.jaxb.desc;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

public class XmlDisplayDescFormat
{
    @XmlAttribute (name="formatName")
    public String formatName = null;

    @XmlElement (name="chartdef")
    public XmlFormatChartDef chartdef = null;

    /**
     * Separate from the field-mappings child inside chartdef, although both use
     * XmlFormatFieldMappings, so a format can carry mappings in either place.
     */
    @XmlElement (name="field-mappings")
    public XmlFormatFieldMappings fieldMappings = null;

    @XmlElement (name="BarField")
    public XmlFormatBarField barField = null;

    @XmlElement (name="detailReportLink")
    public XmlFormatDetailReportLink detailReportLink = null;
    
	@XmlElement (name="viewmoreReportLink")
	public XmlFormatViewmoreReportLink viewmoreReportLink = null;
}
