/*
 * JAXB binding for the fieldGroupDefs wrapper; each fieldGroupDef child becomes one
 * XmlFieldGroupDef.
 */
package com.cisco.smx.ui.report.parse.jaxb.catalog;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;

public class XmlFieldGroupDefs {

    @XmlElement(name="fieldGroupDef")
    public List<XmlFieldGroupDef> fieldGroupDefs =null;

}
