/*
 * JAXB binding for the fieldDefs wrapper; each fieldDef child becomes one XmlFieldDef.
 */
package com.cisco.smx.ui.report.parse.jaxb.catalog;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;

public class XmlFieldDefs {

    @XmlElement(name ="fieldDef")
    public List<XmlFieldDef> fieldDefs =null;

}
