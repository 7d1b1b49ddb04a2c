/*
 * Binds the id of a field_group entry, which XmlFormatFieldMappings expands into catalog fields.
 */
package com.cisco.smx.ui.report.parse.jaxb.desc;

import javax.xml.bind.annotation.XmlAttribute;

public class XmlFieldMappingsFieldGroup
{
    @XmlAttribute (name="id")
    public String fieldGroupId = null;

}
