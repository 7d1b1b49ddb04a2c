/*
 * JAXB binding for a fields element; each field child becomes one string.
 */
package com.cisco.smx.ui.report.parse.jaxb.catalog;

import java.util.List;

import javax.xml.bind.annotation.XmlElement;

public class XmlFieldDefFields {

    @XmlElement(name = "field")
    public List<String> fields = null;
}
