/*
 * JAXB binding for one fieldDef element: its id, display settings, report reference, field list
 * and dataAttribute text; any absent child stays null.
 */
package com.cisco.smx.ui.report.parse.jaxb.catalog;

import javax.xml.bind.annotation.XmlElement;

public class XmlFieldDef {

    @XmlElement(name="id")
    public XmlFieldDefId fieldDefId =null;

    @XmlElement(name = "displayDef")
    public XmlFieldDefDisplayDef displayDef =null;

    @XmlElement(name = "report")
    public XmlFieldDefReport report =null;

    @XmlElement(name = "fields")
    public XmlFieldDefFields fields = null;
    
    @XmlElement(name = "dataAttribute")
    public String dataAttribute = null;
}
