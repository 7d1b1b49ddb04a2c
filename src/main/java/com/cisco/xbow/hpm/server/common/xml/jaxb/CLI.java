/*
 * JAXB binding, with field access, of a CLI element: Command children, a required parsable
 * attribute block and an optional derived one. Its attributes are read through getters that turn a
 * missing value into a default.
 */
package com.cisco.xbow.hpm.server.common.xml.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A CLI command of the HPM inventory: its versions, the device types and VPN configuration it
 * applies to, the attributes its output yields and how often it is polled.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"command", "parsableAttributes", "simpleDerivedAttributes"})
public class CLI {

    @XmlElement(name = "Command", required = true)
    protected List<Command> command;
    @XmlElement(name = "ParsableAttributes", required = true)
    protected ControlTransaction.ParsableAttributes parsableAttributes;
    @XmlElement(name = "SimpleDerivedAttributes")
    protected ControlTransaction.SimpleDerivedAttributes simpleDerivedAttributes;
    @XmlAttribute(name = "priviledged")
    protected Boolean priviledged;
    @XmlAttribute(name = "pollSkipValue")
    protected Integer pollSkipValue;
    @XmlAttribute(name = "applicableDeviceType", required = true)
    protected String applicableDeviceType;
    @XmlAttribute(name = "CLIType")
    protected VPNInfo cliType;

    public List<Command> getCommand() {
        // The list is created on first access, so this getter never returns null and commands
        // added to it belong to this object.
        if (command == null) {
            command = new ArrayList<Command>();
        }
        return command;
    }

    public ControlTransaction.ParsableAttributes getParsableAttributes() {
        return parsableAttributes;
    }

    public ControlTransaction.SimpleDerivedAttributes getSimpleDerivedAttributes() {
        return simpleDerivedAttributes;
    }

    public boolean isPriviledged() {
        // A missing priviledged attribute reads as false.
        return priviledged != null && priviledged;
    }

    public Integer getPollSkipValue() {
        // A missing pollSkipValue reads as 0.
        return pollSkipValue == null ? 0 : pollSkipValue;
    }

    public String getApplicableDeviceType() {
        return applicableDeviceType;
    }

    public VPNInfo getCLIType() {
        // A missing CLIType reads as NOT_APPLICABLE.
        return cliType == null ? VPNInfo.NOT_APPLICABLE : cliType;
    }
}
