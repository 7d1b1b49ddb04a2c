/*
 * Keeps the value attribute of an isDefaultReport element as unparsed text; when the attribute is
 * missing, the field keeps its non-null initial value.
 */
package com.cisco.smx.ui.report.parse.jaxb.desc;

import javax.xml.bind.annotation.XmlAttribute;

public class XmlIsDefaultReport
{
    @XmlAttribute(name="value")
    public String isDefault = "";
}
