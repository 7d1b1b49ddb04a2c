/*
 * Binds the ComplexDerivedAttributes element, whose FWDerivedAttributes, IPSDerivedAttributes and
 * VPNDerivedAttributes children may appear in any order and number and all land in one Object
 * list. Each child wraps exactly one DerivedAttribute, so a reader takes an entry, tells it apart
 * from the others with instanceof against the three nested classes, and calls
 * getDerivedAttribute().
 */
package com.cisco.xbow.hpm.server.common.xml.jaxb;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElements;
import javax.xml.bind.annotation.XmlType;

/**
 * The complex derived attributes of the HPM inventory, one entry per device kind.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"fwDerivedAttributesOrIPSDerivedAttributesOrVPNDerivedAttributes"})
public class ComplexDerivedAttributes {

    // The element name picks the class each entry is built as, and the list keeps document order
    // across the three kinds; children FW, VPN, FW give three entries in that order.
    @XmlElements({
        @XmlElement(name = "FWDerivedAttributes", type = FWDerivedAttributes.class),
        @XmlElement(name = "IPSDerivedAttributes", type = IPSDerivedAttributes.class),
        @XmlElement(name = "VPNDerivedAttributes", type = VPNDerivedAttributes.class)
    })
    protected List<Object> fwDerivedAttributesOrIPSDerivedAttributesOrVPNDerivedAttributes;

    // Lazily created and returned live, so the result is never null.
    public List<Object> getFWDerivedAttributesOrIPSDerivedAttributesOrVPNDerivedAttributes() {
        if (fwDerivedAttributesOrIPSDerivedAttributesOrVPNDerivedAttributes == null) {
            fwDerivedAttributesOrIPSDerivedAttributesOrVPNDerivedAttributes = new ArrayList<Object>();
        }
        return fwDerivedAttributesOrIPSDerivedAttributesOrVPNDerivedAttributes;
    }

    // The three nested wrappers have the same shape, and only their class tells the device kind
    // apart; getDerivedAttribute() is null when the DerivedAttribute child was absent.
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class FWDerivedAttributes {
        @XmlElement(name = "DerivedAttribute", required = true)
        protected DerivedAttribute derivedAttribute;

        public DerivedAttribute getDerivedAttribute() {
            return derivedAttribute;
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class IPSDerivedAttributes {
        @XmlElement(name = "DerivedAttribute", required = true)
        protected DerivedAttribute derivedAttribute;

        public DerivedAttribute getDerivedAttribute() {
            return derivedAttribute;
        }
    }

    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "")
    public static class VPNDerivedAttributes {
        @XmlElement(name = "DerivedAttribute", required = true)
        protected DerivedAttribute derivedAttribute;

        public DerivedAttribute getDerivedAttribute() {
            return derivedAttribute;
        }
    }
}
