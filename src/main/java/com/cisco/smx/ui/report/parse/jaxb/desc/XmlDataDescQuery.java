/*
 * Binds a Query element: the providerName attribute and an optional smxevent child holding the
 * query definition, which is null when that child is missing.
 */
package com.cisco.smx.ui.report.parse.jaxb.desc;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

public class XmlDataDescQuery
{
    @XmlAttribute (name="providerName")
    public String providerName = null;

    @XmlElement (name="smxevent")
    public XmlQuerySmxEvent smxEvent = null;
}
