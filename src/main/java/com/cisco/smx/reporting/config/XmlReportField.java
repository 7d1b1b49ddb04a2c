/*
 * JAXB binding of one Field element of a ReportConfig.
 */
package com.cisco.smx.reporting.config;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * A field of a report engine: its catalog name, its role (number of the field type enum) and the
 * operators computing its values.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class XmlReportField {

    @XmlAttribute(name = "name")
    public String name;
    /**
     * 0 when the attribute is absent.
     */
    @XmlAttribute(name = "type")
    public int type;
    /**
     * Each Operator child element adds one string, in document order; if there are none, the list
     * stays empty.
     */
    @XmlElement(name = "Operator")
    public List<String> operators = new ArrayList<String>();
}
