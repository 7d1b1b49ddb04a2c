/*
 * JAXB binding of one MatchField element; with field access, the three public fields map directly
 * to XML attributes.
 */
package com.cisco.smx.reporting.config;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * A condition records must meet to count in a report engine: a field, an operator of MatchField
 * and a comma-separated list of values.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class XmlMatchField {

    /**
     * An attribute missing from the XML leaves its field null.
     */
    @XmlAttribute(name = "fieldName")
    public String fieldName;
    @XmlAttribute(name = "operator")
    public String operator;
    @XmlAttribute(name = "value")
    public String value;
}
