/*
 * Binds a ReportDisplay element to its single Format child, which is null when there is none.
 */
package com.cisco.smx.ui.report.parse.jaxb.desc;

import javax.xml.bind.annotation.XmlElement;

public class XmlDisplayDescriptor
{

    @XmlElement (name="Format")
    public XmlDisplayDescFormat format = null;

}
