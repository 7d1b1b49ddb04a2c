/*
 * Binds one field entry of a field-mappings element. XmlFormatFieldMappings copies its identifier
 * flag and identifierAttr onto the chart or table field it builds.
 */
package com.cisco.smx.ui.report.parse.jaxb.desc;

import javax.xml.bind.annotation.XmlAttribute;

public class XmlFieldMappingsField
{
    @XmlAttribute (name="id")
    public String fieldId = null;

    @XmlAttribute (name="identifier")
    public boolean identifier = false;

    @XmlAttribute (name="identifierAttr")
    public String identifierAttr = null;
}
