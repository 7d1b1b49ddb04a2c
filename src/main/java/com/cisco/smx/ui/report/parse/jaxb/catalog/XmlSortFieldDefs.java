/*
 * JAXB binding for the sortFieldDefs wrapper; each sortFieldDef child becomes one XmlSortFieldDef.
 */
package com.cisco.smx.ui.report.parse.jaxb.catalog;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;

public class XmlSortFieldDefs {

    @XmlElement(name="sortFieldDef")
    public List<XmlSortFieldDef> sortFieldDefs =null;

}
