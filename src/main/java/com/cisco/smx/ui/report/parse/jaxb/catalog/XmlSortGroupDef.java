/*
 * JAXB binding for a sortGroupDef: its id attribute and the text of each sortField child, in
 * document order.
 */
package com.cisco.smx.ui.report.parse.jaxb.catalog;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

public class XmlSortGroupDef {
    @XmlAttribute(name="id")
    public String sortGroupId =null;

    @XmlElement(name="sortField")
    public List<String> sortFields =null;
}
