/*
 * JAXB binding for the sortGroupDefs wrapper; each sortGroupDef child becomes one XmlSortGroupDef.
 */
package com.cisco.smx.ui.report.parse.jaxb.catalog;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;

public class XmlSortGroupDefs {
    @XmlElement(name = "sortGroupDef")
    public List<XmlSortGroupDef> sortGroupDefs =null;

}
