/*
 * Binds the id attribute of one field_group entry inside an smxevent fields element.
 */
package com.cisco.smx.ui.report.parse.jaxb.desc;

import javax.xml.bind.annotation.XmlAttribute;

public class XmlSmxEventFieldsFieldgroup
{
    @XmlAttribute (name="id")
    public String fieldGroupId = null;
}
