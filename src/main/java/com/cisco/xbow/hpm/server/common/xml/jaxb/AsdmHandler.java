/*
 * JAXB binding, with field access, of one handler element. It holds a parsable attribute block and
 * an optional derived one, in that child order, plus required ID, parser and version attributes.
 */
package com.cisco.xbow.hpm.server.common.xml.jaxb;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The device manager handler request of the HPM inventory (firewall devices only).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"parsableAttributes", "simpleDerivedAttributes"})
public class AsdmHandler {

    // propOrder puts ParsableAttributes before SimpleDerivedAttributes. An absent derived block
    // leaves its field null.
    @XmlElement(name = "ParsableAttributes", required = true)
    protected ControlTransaction.ParsableAttributes parsableAttributes;
    @XmlElement(name = "SimpleDerivedAttributes")
    protected ControlTransaction.SimpleDerivedAttributes simpleDerivedAttributes;
    // ID is a primitive int, so a missing attribute reads as 0 rather than null.
    @XmlAttribute(name = "ID", required = true)
    protected int id;
    @XmlAttribute(name = "parser", required = true)
    protected String parser;
    @XmlAttribute(name = "version", required = true)
    protected String version;

    public ControlTransaction.ParsableAttributes getParsableAttributes() {
        return parsableAttributes;
    }

    public ControlTransaction.SimpleDerivedAttributes getSimpleDerivedAttributes() {
        return simpleDerivedAttributes;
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
