/*
 * Binds one ControlTransaction element: a list of CT children, a required ParsableAttributes
 * block, an optional SimpleDerivedAttributes block and three attributes. The getters shield
 * callers from absent optional values: the list getters create empty lists, isPriviledged() reads
 * a missing flag as false and getPollSkipValue() reads it as 0. getParsableAttributes() and
 * getSimpleDerivedAttributes() still return null when their element is missing.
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
 * A control transaction of the HPM inventory: its versions (CT), the device types it applies to,
 * the attributes its response yields and how often it is polled.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"ct", "parsableAttributes", "simpleDerivedAttributes"})
public class ControlTransaction {

    // One entry per CT child in document order; propOrder places the CT elements before
    // ParsableAttributes and SimpleDerivedAttributes when marshalled.
    @XmlElement(name = "CT", required = true)
    protected List<CT> ct;
    @XmlElement(name = "ParsableAttributes", required = true)
    protected ParsableAttributes parsableAttributes;
    @XmlElement(name = "SimpleDerivedAttributes")
    protected SimpleDerivedAttributes simpleDerivedAttributes;
    @XmlAttribute(name = "priviledged")
    protected Boolean priviledged;
    @XmlAttribute(name = "pollSkipValue")
    protected Integer pollSkipValue;
    @XmlAttribute(name = "applicableDeviceType", required = true)
    protected String applicableDeviceType;

    // Returns the live list, so entries added through it become part of this transaction.
    public List<CT> getCT() {
        if (ct == null) {
            ct = new ArrayList<CT>();
        }
        return ct;
    }

    public ParsableAttributes getParsableAttributes() {
        return parsableAttributes;
    }

    public SimpleDerivedAttributes getSimpleDerivedAttributes() {
        return simpleDerivedAttributes;
    }

    // The Boolean field keeps an absent flag apart from false, and this getter folds both into
    // false.
    public boolean isPriviledged() {
        return priviledged != null && priviledged;
    }

    // Returns 0 for a missing pollSkipValue, so callers never unbox null; a stored value of 3
    // comes back as 3.
    public Integer getPollSkipValue() {
        return pollSkipValue == null ? 0 : pollSkipValue;
    }

    public String getApplicableDeviceType() {
        return applicableDeviceType;
    }

    /**
     * The attributes parsed out of a command's response.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class ParsableAttributes {

        @XmlElement(name = "Attribute")
        protected List<AttributeType> attribute;

        public List<AttributeType> getAttribute() {
            if (attribute == null) {
                attribute = new ArrayList<AttributeType>();
            }
            return attribute;
        }
    }

    /**
     * The attributes worked out from the parsed ones of the same command.
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class SimpleDerivedAttributes {

        @XmlElement(name = "Attribute")
        protected List<AttributeType> attribute;

        public List<AttributeType> getAttribute() {
            if (attribute == null) {
                attribute = new ArrayList<AttributeType>();
            }
            return attribute;
        }
    }
}
