/*
 * Binds the id attribute of one field entry inside an smxevent fields element.
 */
package com.cisco.smx.ui.report.parse.jaxb.desc;

import javax.xml.bind.annotation.XmlAttribute;

public class XmlSmxEventFieldsField
{
    @XmlAttribute (name="id")
    public String fieldId = null;
}
