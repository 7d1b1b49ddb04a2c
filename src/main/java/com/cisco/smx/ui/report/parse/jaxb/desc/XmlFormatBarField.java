/*
 * Binds the id attribute of a BarField element inside a Format element.
 */
package com.cisco.smx.ui.report.parse.jaxb.desc;

import javax.xml.bind.annotation.XmlAttribute;

public class XmlFormatBarField
{
    @XmlAttribute (name="id")
    public String barFieldId = null;
}
