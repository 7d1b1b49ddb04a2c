/*
 * JAXB binding for a fieldGroupDef: its id attribute and the text of each field child, in document
 * order.
 */
package com.cisco.smx.ui.report.parse.jaxb.catalog;

import java.util.List;

import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

public class XmlFieldGroupDef {

    @XmlAttribute(name="id")
    public String  fieldGroupId =null;

    @XmlElement(name="field")
    public List<String> fields = null;

}
