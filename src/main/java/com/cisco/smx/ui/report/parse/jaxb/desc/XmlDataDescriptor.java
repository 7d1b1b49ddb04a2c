/*
 * Binds a ReportData element into its Query child and the text of its Config child; each is null
 * when absent.
 */
package com.cisco.smx.ui.report.parse.jaxb.desc;

import javax.xml.bind.annotation.XmlElement;

public class XmlDataDescriptor
{

    @XmlElement (name="Query")
    public XmlDataDescQuery query = null;

    @XmlElement (name="Config")
    public String config = null;

}
