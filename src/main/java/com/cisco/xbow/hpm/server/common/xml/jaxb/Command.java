/*
 * Maps one element to a Command through JAXB field access: the element text fills value, and the
 * ID, parser and version attributes fill the other fields, which are read back through plain
 * getters with no checks.
 */
package com.cisco.xbow.hpm.server.common.xml.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * One version of a polled command of the HPM inventory: the command text, its id, the parser
 * class of its response and the first device version it applies to.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"value"})
public class Command {

    @XmlValue
    protected String value;
    // With no ID attribute, id keeps its default of 0, which getID() returns unchanged.
    @XmlAttribute(name = "ID", required = true)
    protected int id;
    @XmlAttribute(name = "parser", required = true)
    protected String parser;
    @XmlAttribute(name = "version", required = true)
    protected String version;

    public String getValue() {
        return value;
    }

    public int getID() {
        return id;
    }

    public String getParser() {
        return parser;
    }

    public String getVersion() {
        return version;
    }
}
