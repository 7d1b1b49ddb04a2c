/*
 * JAXB binding for a fieldDef's id element: its text goes to value, and the computed and type
 * attributes default to false and 0.
 */
package com.cisco.smx.ui.report.parse.jaxb.catalog;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlValue;

public class XmlFieldDefId {

    @XmlValue
    public String value = null;

    @XmlAttribute(name = "computed")
    public boolean computed = false;

    @XmlAttribute(name = "type")
    public int  type = 0;
}
