/*
 * JAXB binding of one ReportConfig element: its attributes are read straight into the public
 * fields and its child elements into the lists.
 */
package com.cisco.smx.reporting.config;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * One report engine: its name, report type and engine type (numbers of their enums), its fields
 * (key, driving, passenger, virtual), the licenses it needs and the conditions records must
 * match.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class XmlReportConfig {

    @XmlAttribute(name = "name")
    public String name;
    /**
     * Both int attributes stay 0 when they are absent from the XML.
     */
    @XmlAttribute(name = "type")
    public int type;
    @XmlAttribute(name = "engineType")
    public int engineType;
    @XmlAttribute(name = "description")
    public String description;
    @XmlElement(name = "Field")
    public List<XmlReportField> valueFields = new ArrayList<XmlReportField>();
    @XmlElement(name = "License")
    public List<Integer> licenses = new ArrayList<Integer>();
    /**
     * Unlike the other lists it has no initializer, so it is null, not empty, when the XML holds
     * no MatchField element.
     */
    @XmlElement(name = "MatchField")
    public List<XmlMatchField> matchFields;
}
