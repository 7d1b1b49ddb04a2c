/*
 * Binds the name and value attributes of a custom report Property element; either one stays null
 * when its attribute is absent.
 */
package com.cisco.smx.ui.report.parse.jaxb.desc;

import javax.xml.bind.annotation.XmlAttribute;

public class XmlCustomReportProperty
{
    @XmlAttribute (name="name")
    public String name = null;

    @XmlAttribute (name="value")
    public String value = null;

}
