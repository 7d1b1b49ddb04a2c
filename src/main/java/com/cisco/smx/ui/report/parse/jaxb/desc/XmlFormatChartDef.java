/*
 * Binds a chartdef element. It holds type, colour, label_field and identifier_field attributes, an
 * integer height, a nested chart element with captions and axis names, and its own field-mappings
 * child that XmlFormatFieldMappings resolves into catalog fields.
 */
package com.cisco.smx.ui.report.parse.jaxb.desc;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

public class XmlFormatChartDef
{
    @XmlAttribute (name="color")
    public String color = null;

    @XmlAttribute (name="type")
    public String type = null;

    @XmlAttribute (name="label_field")
    public String labelField = null;

    /**
     * Keeps 1 when the height attribute is absent.
     */
    @XmlAttribute (name="height")
    public int height = 1;

    @XmlElement (name="chart")
    public XmlChartDefChart chart = null;

    @XmlElement (name="field-mappings")
    public XmlFormatFieldMappings fieldMappings = null;

    @XmlAttribute (name="identifier_field")
    public String identifierField = null;
}
