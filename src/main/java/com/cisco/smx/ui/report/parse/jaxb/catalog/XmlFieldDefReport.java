/*
 * JAXB binding that holds the id attribute of a fieldDef's report element.
 */
package com.cisco.smx.ui.report.parse.jaxb.catalog;

import javax.xml.bind.annotation.XmlAttribute;

public class XmlFieldDefReport {

    @XmlAttribute(name = "id")
    public String  reportId =null;

}
